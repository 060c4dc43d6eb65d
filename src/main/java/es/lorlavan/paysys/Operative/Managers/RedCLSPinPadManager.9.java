/*
 * Runs card operations on a connected pin pad and on a remote payment service. Each operation
 * builds a protocol message, sends it over the pin-pad connection and waits for specific reply
 * message ids. It then reads fields from the reply text and wraps the result, or any
 * RedCLSProcesoErroneoException, in a response object instead of throwing. State is shared across
 * calls: setTermData supplies terminalData and currency, and generation is created or initialized
 * lazily when it is null. Per-operation fields such as invoiceNumber, arcValue and dccSelection
 * are reset at the start of each card operation and read afterwards.
 */
package es.lorlavan.paysys.Operative.Managers;
import android.util.Base64;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class RedCLSPinPadManager {

	/**
	 * Used as the log tag in the warning and error paths.
	 */
	private final String className = getClass().getName();
	private final RedCLSPinPadInterface pinPadInterface;
	private final File offlineDirectory;
	private final ReentrantLock operationLock;
	private final int retryLimit;
	private final RedCLSConnectionPinPad connectionPinPad;
	/**
	 * Filled by setTermData and later sent as a decimal string in the reference-payment request.
	 */
	private int currency;
	private RedCLSTerminalData terminalData;
	/**
	 * Stays null until built here or by inicializarPinPad; lecturaTaps refuses to run while it is
	 * null.
	 */
	private RedCLSiTPVPCGeneration generation;
	/**
	 * Shared list of reply message ids that the send/read helpers wait for; each exchange clears
	 * and refills it first, so ids from an earlier exchange are never carried over.
	 */
	private ArrayList<Integer> expectedCodes = new ArrayList<>();
	int ackCounter;
	int retryCounter;
	/**
	 * When authorizationResult is zero, this value is used instead as the authorization passed to
	 * the card response.
	 */
	private int canAuthorizeOffline;
	/**
	 * Takes priority over canAuthorizeOffline whenever it is non-zero; for example, 0 here and 1
	 * there gives an authorization of 1.
	 */
	private int authorizationResult;
	private String orderId;
	private String invoiceNumber;
	private String lastResponse;
	/**
	 * Cleared to an empty string at the start of every card operation.
	 */
	private String arcValue;
	/**
	 * Reset to null at the start of each card operation; when it is non-null after processing, the
	 * response takes the parseOperativeWithCardResponse path.
	 */
	private RedCLSDccSelectionData dccSelection;
	/**
	 * Converted to hex and sent with the taps query as the first message payload.
	 */
	private String initMessage;

	public boolean isPinPadConnected() {
		return getConnectionPinPad().isDeviceConnected();
	}

	/**
	 * Checks the date range, then asks the pin pad to read (MSG1001) and requires a 1011 reply. On
	 * read state 0 it waits for a 300 message, closes the exchange with MSG0310 and hands the 300
	 * payload to the remote taps query. Every failure comes back inside the response, never as a
	 * thrown exception.
	 */
	public RedCLSQueryTapsResponse lecturaTaps(RedCLSQueryTapsData tapsRequestData) {
		// Whole days come from integer division of the millisecond difference by 86,400,000. For
		// example, 7 days and 23 hours gives 7 and passes, while 8 days gives 8 and is rejected
		// with code 1008.
		if ((tapsRequestData.getFinalDate().getTime() - tapsRequestData.getInitDate().getTime()) / 86400000L
			> 7L) {
			return new RedCLSQueryTapsResponse(
				new RedCLSProcesoErroneoException("No se puede hacer una consulta de más de una semana", 1008)
			);
		}

		// Rejected with code 1013 before anything is sent to the device.
		if (generation == null) {
			return new RedCLSQueryTapsResponse(
				RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado")
			);
		}

		try {
			byte[] readMessage = RedCLSPupGenerationManager.MSG1001(
				connectionPinPad.getConfigurationPinPad(),
				2,
				"0",
				""
			);
			// Only a reply whose id is 1011 is accepted for this request.
			expectedCodes.clear();
			expectedCodes.add(1011);
			byte[] responseBytes = sendAndReadExpected(readMessage, expectedCodes);
			String responseString = RedCLSPupProcessingManager.responseProcess(
				connectionPinPad.getConfigurationPinPad(),
				responseBytes
			);
			// Any other id skips all processing and ends in the generic 1008 response at the
			// bottom of the method.
			if (parseIdField(responseString) == 1011) {
				String statusField = RedCLSXmlParser.parserCampoRespuesta(responseString, "estadolectura");
				Objects.requireNonNull(statusField);
				String statusString = (String) statusField;
				// A non-numeric read state throws 1009, which the catch below turns into a
				// response.
				if (!RedCLSiTPVPCUtils.isNumeric(statusField)) {
					throw new RedCLSProcesoErroneoException(
						"Mensaje recibido (" + parseIdField(responseString) + ") no esperado, se esperaba un 1011",
						1009
					);
				} else {
					int statusCode = Integer.parseInt(statusField);
					// Read states other than 0, 1, 2, 3 and 9 leave the switch and also end in the
					// generic 1008 response.
					switch (statusCode) {
					case 0:
						expectedCodes = new ArrayList<>();
						expectedCodes.clear();
						expectedCodes.add(300);
						responseBytes = readExpectedMessage(expectedCodes);
						responseString = RedCLSPupProcessingManager.responseProcess(
							connectionPinPad.getConfigurationPinPad(),
							responseBytes
						);
						// The message used here is the processed 300 reply, so its id must be 300.
						if (parseIdField(responseString) != 300) {
							throw new RedCLSProcesoErroneoException(
								"RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
								1009
							);
						}
						int tapsStatus = 0;
						// Only these PUP versions carry an "estado" field. For any other version
						// tapsStatus stays 0 and the code goes straight to closing and querying.
						if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
							|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
							statusField = RedCLSXmlParser.parserCampoRespuesta(responseString, "estado");
							Objects.requireNonNull(statusField);
							statusString = (String) statusField;
							tapsStatus = Integer.parseInt(statusField);
						}
						if (tapsStatus == 1) {
							return new RedCLSQueryTapsResponse(
								new RedCLSProcesoErroneoException("Tarjeta no válida", 1024)
							);
						} else if (tapsStatus == 2) {
							return new RedCLSQueryTapsResponse(
								new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005)
							);
						} else {
							// The close message is sent without waiting for a reply. responseBytes
							// now holds the 300 message, and that payload, minus its headers, is
							// what gets hex-encoded for the query.
							byte[] closePetition = RedCLSPupGenerationManager.MSG0310(
								connectionPinPad.getConfigurationPinPad(),
								1,
								""
							);
							connectionPinPad.sendMessage(closePetition);
							return RedCLSQueryManager.queryTaps(
								tapsRequestData,
								getPupVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()),
								RedCLSiTPVPCUtils.asciiToHex(initMessage),
								RedCLSiTPVPCUtils.asciiToHex(
									RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes)
								)
							);
						}
					case 1:
						throw new RedCLSProcesoErroneoException(
							"RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
							1009
						);
					case 2:
						throw new RedCLSProcesoErroneoException(
							"RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO",
							1009
						);
					case 3:
						throw new RedCLSProcesoErroneoException(
							"RedCLSOperativa: El PinPad no ha sido inicializado.",
							1009
						);
					case 9:
						throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
					}
				}
			}
		} catch (RedCLSProcesoErroneoException ex) {
			// Exceptions thrown by the switch cases and by the send/read helpers are all returned
			// here as a failed response.
			return new RedCLSQueryTapsResponse(ex);
		}

		return new RedCLSQueryTapsResponse(
			RedCLSErrorCodes.getExceptionFromCode(1008, "No se ha podido realizar la lectura de taps")
		);
	}

	/**
	 * Reads a private card by running a card operation with a nominal amount of 0.01. For the
	 * listed PUP versions it delegates to identificacionTarjetaPrivada with mode 2. Otherwise it
	 * runs operativaConTarjeta and copies the track, capture mode and EMV data from the result.
	 */
	public RedCLSReadPrivateCardResponse lecturaTarjetaPrivada() {
		Logger.writeToFile("entra en Lectura Tarjeta privada");
		RedCLSOperativeWithCardData data = new RedCLSOperativeWithCardData(0.01, "");
		RedCLSReadPrivateCardResponse response = null;
		if (getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 184
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 185
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 186
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 187
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 190
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 191
			|| getConnectionPinPad().getConfigurationPinPad().getPupVersion() == 202) {
			response = identificacionTarjetaPrivada(2, data);
		} else {
			RedCLSOperativeWithCardResponse privateCardResponse = operativaConTarjeta(data);
			String pista1 = "";
			String pista2 = "";
			String typeCard = "";
			String emvData = "";
			int captureMode = 0;
			// Success requires transaction data that carries a private card type. A status of 1005
			// passes its own message through, and every other outcome becomes code 1024.
			if (privateCardResponse.getTransactionData() != null
				&& privateCardResponse.getTransactionData().getTipoTarjetaPrivada() != null) {
				pista1 = privateCardResponse.getTransactionData().getPista1();
				pista2 = privateCardResponse.getTransactionData().getPista2();
				typeCard = privateCardResponse.getTransactionData().getTipoTarjetaPrivada();
				captureMode = privateCardResponse.getTransactionData().getModoCaptura();
				emvData = privateCardResponse.getTransactionData().getEMVData();
				TagsEMVParser parser = new TagsEMVParser();
				// The raw EMV string is split into tags by TagsEMVParser before it is wrapped into
				// RedCLSDatosEMV.
				RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(parser.parse(emvData));
				response = new RedCLSReadPrivateCardResponse(
					typeCard,
					pista1,
					pista2,
					true,
					true,
					captureMode,
					datosEMV
				);
				response.setPista1(pista1);
				response.setPista2(pista2);
				Logger.writeToFile("Lectura Tarjeta privada correcta: " + response.toString());
			} else if (privateCardResponse.getStatus() == 1005) {
				Logger.writeToFile("Lectura Tarjeta privada erronea: " + "1005");
				response = new RedCLSReadPrivateCardResponse(
					new RedCLSProcesoErroneoException(
						privateCardResponse.getMsgKO(),
						privateCardResponse.getStatus()
					)
				);
			} else {
				Logger.writeToFile("Lectura Tarjeta privada: " + privateCardResponse.getStatus());
				response = new RedCLSReadPrivateCardResponse(
					RedCLSErrorCodes.getExceptionFromCode(1024, "La tarjeta utilizada no es válida")
				);
			}
		}

		return response;
	}

	/**
	 * Same as the full form with no AFT data.
	 */
	public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData data) {
		return operativaConTarjeta(data, null);
	}

	/**
	 * Sends a MSG1000 transaction request and accepts a 1010 or 1011 reply. On read state 0 it
	 * runs processOperationResponse and then maps the resulting text to a response. Along the way
	 * it handles an error action, an empty result, the DCC path, a proper operation message and
	 * the null case. Offline files are flushed when preferences allow it and a network connection
	 * exists.
	 */
	public RedCLSOperativeWithCardResponse operativaConTarjeta(
		RedCLSOperativeWithCardData data,
		AFTData aftData
	) {
		invoiceNumber = data.getInvoice();
		arcValue = "";
		String operationResponse = null;
		RedCLSOperativeWithCardResponse response = null;
		dccSelection = null;

		// Initialization is attempted only when a network connection is available; otherwise the
		// operation continues with generation still null.
		if (generation == null) {
			if (RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
				inicializarPinPad();
			}
		}

		// Any amount of 123,456,789.01 or more is rejected with code 602 before any message is
		// built.
		if (data.getAmount() >= 1.2345678901E8) {
			return new RedCLSOperativeWithCardResponse(
				RedCLSErrorCodes.getExceptionFromCode(602, null)
			);
		}

		try {
			byte[] transactionRequest = RedCLSPupGenerationManager.MSG1000(
				connectionPinPad.getConfigurationPinPad(),
				data.getAmount(),
				data.getProprietaryData()
			);
			// Either reply id is accepted; anything else throws 1009 below.
			expectedCodes.clear();
			expectedCodes.add(1010);
			expectedCodes.add(1011);
			byte[] responseBytes = sendAndReadExpected(transactionRequest, expectedCodes);
			String responseString = RedCLSPupProcessingManager.responseProcess(
				connectionPinPad.getConfigurationPinPad(),
				responseBytes
			);
			if (parseIdField(responseString) != 1010 && parseIdField(responseString) != 1011) {
				throw new RedCLSProcesoErroneoException(
					"Mensaje recibido ("
						+ parseIdField(responseString)
						+ ") no esperado, se esperaba un 1010",
					1009
				);
			}
			String statusField = RedCLSXmlParser.parserCampoRespuesta(responseString, "estadolectura");
			Objects.requireNonNull(statusField);
			String statusString = (String) statusField;
			// A non-numeric read state skips the switch. operationResponse then stays null, and
			// the code ends in the null branch that returns 1008.
			if (RedCLSiTPVPCUtils.isNumeric(statusField)) {
				int statusCode = Integer.parseInt(statusField);
				switch (statusCode) {
				case 0:
					try {
						// If processing fails, the code tries to put the pin pad down and ignores
						// any error from that. It then returns the original processing error.
						operationResponse = processOperationResponse(data, aftData);
					} catch (RedCLSProcesoErroneoException ex) {
						try {
							putPinPadDown();
						} catch (RedCLSProcesoErroneoException e) {
							Log.w(getClass().getName(), "Exception in estadoResposo, not critically");
						}
						return new RedCLSOperativeWithCardResponse(ex);
					}
					break;
				case 1:
					throw new RedCLSProcesoErroneoException(
						"RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
						1009
					);
				case 2:
					throw new RedCLSProcesoErroneoException(
						"RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO",
						1009
					);
				case 3:
					throw new RedCLSProcesoErroneoException(
						"RedCLSOperativa: El PinPad no ha sido inicializado.",
						1009
					);
				case 9:
					throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
				}
			}
			String statusText = "Error respuesta operación";
			int statusId = 1008;
			// An Accion field of 99 marks an error reply. Codigo decides the status: 1055 for
			// TPV-PC0055, 33 for TPC0957, and 1008 for anything else.
			if (operationResponse != null && operationResponse.contains("Accion")) {
				String actionField = RedCLSXmlParser.parserCampoRespuesta(operationResponse, "Accion");
				if (actionField != null
					&& !actionField.equals("")
					&& RedCLSiTPVPCUtils.isNumeric(actionField)) {
					int actionCode = Integer.parseInt(actionField);
					if (actionCode == 99) {
						// Concatenating a null field with "" gives the text "null". A missing
						// Codigo therefore matches neither code, and the status stays 1008.
						String descripcion = "" + RedCLSXmlParser.parserCampoRespuesta(operationResponse, "Descripcion");
						String codigo = "" + RedCLSXmlParser.parserCampoRespuesta(operationResponse, "Codigo");
						if (codigo.equalsIgnoreCase("TPV-PC0055")) {
							statusId = 1055;
						} else if (codigo.equalsIgnoreCase("TPC0957")) {
							statusId = 33;
						}
						putPinPadDown();
						return new RedCLSOperativeWithCardResponse(
							new RedCLSProcesoErroneoException(descripcion, statusId)
						);
					}
				}
			}
			String responseData = operationResponse;
			// An empty result is replaced by the text "1005" before it is parsed.
			if (operationResponse != null && operationResponse.equals("")) {
				responseData = Integer.toString(1005);
			}
			LTPreferences ltPreferences = LTPreferences.getInstance(pinPadInterface.getContext());
			// When a DCC selection was recorded during processing, the offline files are flushed
			// first and the response is then parsed directly from the text.
			if (dccSelection != null) {
				if (ltPreferences.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
					Logger.writeToFile(
						"Resultado envio operaciones off en venta: " + sendOffOperationFiles()
					);
				}
				return parseOperativeWithCardResponse(responseData);
			}
			if (responseData != null) {
				// A positive parsed id means a proper operation message; it is built together with
				// the last raw response, the amount, the terminal data and the chosen
				// authorization.
				if (parseIdField(responseData) > 0) {
					int authorization = authorizationResult != 0 ? authorizationResult : canAuthorizeOffline;
					response = new RedCLSOperativeWithCardResponse(
						pinPadInterface.getContext(),
						responseData,
						lastResponse,
						data.getAmount(),
						terminalData,
						authorization
					);
				} else {
					// A process-error reply puts the pin pad down before the error response is
					// built.
					if (responseData.contains("ErrorProceso")) {
						putPinPadDown();
					}
					if (ltPreferences.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
						sendOffOperationFiles();
					}
					response = new RedCLSOperativeWithCardResponse(responseData);
					Logger.writeToFile(
						"RedCLSOperativeWithCardResponse: " + response.toString()
					);
				}
			} else {
				// A null result means processing never produced a reply. The pin pad is put down,
				// any failure to do so is only logged, and code 1008 is returned.
				try {
					putPinPadDown();
				} catch (RedCLSProcesoErroneoException e) {
					Log.w(className, "Can't put PinPad down");
				}
				if (ltPreferences.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
					sendOffOperationFiles();
				}
				response = new RedCLSOperativeWithCardResponse(
					new RedCLSProcesoErroneoException(statusText, statusId)
				);
			}
		} catch (RedCLSProcesoErroneoException ex) {
			try {
				// Every exception thrown in the try block ends here, after a best-effort attempt
				// to put the pin pad down.
				putPinPadDown();
			} catch (RedCLSProcesoErroneoException e) {
				Log.w(className, "Can't put PinPad down");
			}
			response = new RedCLSOperativeWithCardResponse(ex);
			Logger.writeToFile(
				"RedCLSOperativeWithCardResponse: " + response.toString()
			);
		}

		return response;
	}

	/**
	 * Delegates with no merchant data and no additional data.
	 */
	public RedCLSOperativeWithCardResponse pagoConReferencia(String reference, double amount) {
		return pagoConReferencia(reference, amount, null);
	}

	/**
	 * Delegates with no additional data.
	 */
	public RedCLSOperativeWithCardResponse pagoConReferencia(String reference, double amount, String merchantData) {
		return pagoConReferencia(reference, amount, merchantData, null);
	}

	/**
	 * Builds a reference-payment request through generation, creating generation when it is null,
	 * and posts it to the TPV-PC service. A reply containing "Error" becomes code 1008 with the
	 * reply's "mensaje" field. A connection failure becomes a generic 1005.
	 */
	public RedCLSOperativeWithCardResponse pagoConReferencia(
		String reference,
		double amount,
		String merchantData,
		String additionalData
	) {
		if (generation == null) {
			generation = new RedCLSiTPVPCGeneration(
				connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
				getTerminalData().getFuc(),
				getTerminalData().getTerminal(),
				"",
				"",
				"",
				getTerminalData().merchantKey,
				pinPadInterface.getContext(),
				getTerminalData().terminalKey,
				getTerminalData().getFirmaUnica(),
				getTerminalData().getIdTerminalE()
			);
		}
		// DecimalFormat follows the default locale, so a comma decimal separator is swapped for a
		// dot. For example, 12.5 formats as "12,50" and is sent as "12.50".
		String formattedAmount = new DecimalFormat("0.00").format(amount).replace(",", ".");
		String request = generation.msgPagoReferencia(reference, formattedAmount, "" + currency, merchantData, additionalData);
		Log.d("Peticion pagoref", "" + request);
		Logger.writeToFile("peticion pago referencia: " + request);
		try {
			String responseText = new RedCLSiTPVPCConection(
				PinPadUrls.getTpvPcUrl(),
				"http://webservices.tpvpc.example/",
				terminalData
			).peticionPagoReferencia(PinPadUrls.getTpvPcUrl(), request);
			Log.d("respuesta pagoref", "" + responseText);
			Logger.writeToFile("respuesta pago referencia: " + responseText);
			String message = RedCLSXmlParser.parserCampoRespuesta(responseText, "mensaje");
			// Built before the check but only used when the reply contains "Error", a
			// case-sensitive substring match anywhere in the text.
			RedCLSProcesoErroneoException error = new RedCLSProcesoErroneoException(message, 1008);
			if (responseText.contains("Error")) {
				Logger.writeToFile(
					"RedCLSOperativeWithCardResponse Error: " + new RedCLSOperativeWithCardResponse(error).toString()
				);
				return new RedCLSOperativeWithCardResponse(error);
			}
			Logger.writeToFile(
				"RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(responseText).toString()
			);
			return new RedCLSOperativeWithCardResponse(responseText);
		} catch (RedCLSProcesoErroneoException ex) {
			Log.e(className, ex.getMessage());
			return new RedCLSOperativeWithCardResponse(
				new RedCLSProcesoErroneoException(
					"Pago con Referencia: No se ha podido realizar la operación",
					1005
				)
			);
		}
	}

	/**
	 * Walks the offline directory and sends at most one file, because every send path returns
	 * immediately. It returns the result of sendOfflineOperation, or -99 when no file and no line
	 * was sent.
	 */
	public int sendOffOperationFiles() {
		for (File file : RedCLSiTPVPCUtils.getListFiles(offlineDirectory)) {
			// Only files whose name starts with this merchant's FUC are sent
			if (file.exists() && terminalData.getFuc().equalsIgnoreCase(file.getName().substring(0, 9))) {
				String fileContent = Base64.encodeToString(RedCLSiTPVPCUtils.getFileBytes(file), Base64.NO_WRAP);
				// File name without its extension
				String fileName = Pattern.compile("(?<=.)\\.[^.]+$").matcher(file.getName()).replaceAll("");
				// With Ont equal to 0, the whole Base64 file is sent as is, with no per-line
				// message and the final flag set to true.
				if (LTPreferences.getInstance(pinPadInterface.getContext()).getOnt() == 0) {
					return sendOfflineOperation(
						PinPadUrls.getOfflineOperationsUrl(),
						fileName,
						fileContent,
						offlineDirectory,
						terminalData,
						null,
						null,
						null,
						null,
						null,
						file,
						true
					);
				}
				// Builds generation from the terminal data and initializes the pin pad before the
				// per-line messages are generated.
				if (generation == null) {
					generation = new RedCLSiTPVPCGeneration(
						connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
						getTerminalData().getFuc(),
						getTerminalData().getTerminal(),
						"",
						"",
						"",
						getTerminalData().merchantKey,
						pinPadInterface.getContext(),
						getTerminalData().terminalKey,
						getTerminalData().getFirmaUnica(),
						getTerminalData().getIdTerminalE()
					);
					inicializarPinPad();
				}
				operationLock.lock();
				if (terminalData.getFuc().equalsIgnoreCase(fileName.substring(0, 9))) {
					// The file is split on '|': element 0 is a header passed with every line, and
					// lines are sent starting at index 1. The method returns as soon as one line
					// has been sent.
					String[] lines = TpvLibUtils.readFile(file).split("\\|");
					Logger.writeToFile("Numero de lineas en el fichero off a enviar:" + lines.length);
					int i = 1;
					while (i < lines.length) {
						try {
							String offlineMessage = generation.msgOperacionOffline(terminalData, lines[0], lines[i]);
							return sendOfflineOperation(
								PinPadUrls.getOfflineOperationsUrl(),
								fileName,
								fileContent,
								offlineDirectory,
								terminalData,
								"trataOperacionPinPad",
								"datosOperXML",
								offlineMessage,
								generation.getIdSesion(),
								lines[i],
								file,
								false
							);
						} catch (RedCLSProcesoErroneoException ex) {
							// Error 1013 re-initializes the pin pad, locks again and moves on to
							// the next line. Any other error releases the lock and is rethrown
							// unchecked.
							if (ex.getErrorCode() == 1013) {
								inicializarPinPad();
								operationLock.lock();
								i++;
								continue;
							}
							if (operationLock.isLocked()) {
								operationLock.unlock();
							}
							throw new RuntimeException(ex);
						}
					}
					if (operationLock.isLocked()) {
						operationLock.unlock();
					}
				}
			}
		}
		// Reached only when no file matched, or when a matching file had no lines after its
		// header.
		return -99;
	}

	public void setTermData(RedCLSTerminalData terminalData) {
		this.terminalData = terminalData;
		// When the terminal data has no currency, 978 is used instead.
		currency = terminalData.getCurrency() != null ? terminalData.getCurrency().intValue() : 978;
	}

}
