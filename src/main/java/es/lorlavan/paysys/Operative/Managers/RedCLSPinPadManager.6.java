/*
 * Drives a card pinpad through a shared connection, exchanging numbered messages and turning each
 * reply into a tagged text response whose fields are read by name. Nearly every exchange goes
 * through sendAndAwaitResponse, which allows two attempts and needs the caller to have refilled
 * the shared expectedCodes list with the reply ids it accepts. Offline initialization reads the
 * device's identity and key storage ("cajones") from the 2010 reply; when O3 parameters are
 * already stored, it first resends them and then runs once more with forceIdle set.
 * saveOfflineParams stores O3 before sending it, which is what lets that later resend happen. The
 * signature and DCC paths forward pinpad replies to the iTPVPC service and merge markers into the
 * XML, and they share the per-transaction fields (status, result, arcValue, dccSelection,
 * displayMessage), which clearTransactionFields resets.
 */
package es.lorlavan.paysys.Operative.Managers;
import android.os.Build;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeoutException;

/** Manages connectivity with the pinpad.
 * Encodes and decodes requests to and responses from the pinpad. */
public class RedCLSPinPadManager {
	/**
	 * Used as the log tag and in exception text.
	 */
	private final String className = getClass().getName();
	/**
	 * Reply ids that the current exchange accepts. Every caller clears and refills it just before
	 * sending, except processDccEmv when tagIsoEmv is false, which reuses whatever the previous
	 * exchange left in it.
	 */
	private ArrayList<Integer> expectedCodes = new ArrayList<Integer>();
	/** Pinpad interface giving access to the context. */
	private final RedCLSPinPadInterface pinPadInterface;
	/** Connection to pinPAd. */
	private final RedCLSConnectionPinPad connectionPinPad;
	/** File to have access to storage. */
	private final File offlineDirectory;
	/** Last processed response of the pinpad initialization. */
	private String lastResponse;
	/** Response for init pinpad. */
	private String initMessage;
	/** Pending pinpad message (hex) sent after the signature step. */
	private String displayMessage;
	/** File to get info in offline. */
	private File logFile;
	/** Currency set up for which send messages to iTPVPC. */
	private int currency;
	int ackCounter;
	int closeResult;
	/** Status after request. */
	private String status;
	/** Result after transaction. */
	private String result;
	/** value for arc response in transactions that needs it */
	private String arcValue;
	/** DCC selection added to the responses */
	private RedCLSDccSelectionData dccSelection;
	/** order id */
	private String orderId;
	/** True if can operate in offline. */
	private boolean canOperateOffline;
	/**  iTPVPC connection. */
	private RedCLSiTPVPCConection iTPVPCConnection;
	/** iTPVPC generation. */
	private RedCLSiTPVPCGeneration generation;

	/** Initializes pinpad in offline mode.
	 * @param forceIdle forces the offline initialization even when O3 params are stored
	 * @return the response of initialization to pinpad.
	 */

	private RedCLSInitPinPadResponse initializeOffline(boolean forceIdle) {
		Logger.writeToFile("No hay conectividad, llamamos a inicializacion offline");
		// 2000 - inicializar pinpad
		try {
			// Builds the 2000 request with empty data; the only acceptable reply is 2010.
			byte[] initMsg = RedCLSPupGenerationManager.MSG2000(this.connectionPinPad.getConfigurationPinPad(), "");
			expectedCodes.clear();
			expectedCodes.add(2010);
			// Throws if no 2010 arrives within two attempts; the outer catch turns that into a
			// 1009 response instead of passing the exception on.
			byte[] response = sendAndAwaitResponse(initMsg, expectedCodes);
			// The headerless reply is kept as initMessage and sets the PUP version before
			// responseProcess parses the raw bytes.
			initMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(response);
			setPupVersionFromResponse(initMessage);
			String respuesta = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), response);
			lastResponse = respuesta;
			// A null parse result becomes a 1009 error response rather than an exception.
			if (respuesta == null)
				return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));

			String strAux = RedCLSXmlParser.parserCampoRespuesta(respuesta, "id");
			// A missing id field throws NullPointerException here, which the outer catch reports
			// as a 1009 response.
			Objects.requireNonNull(strAux);
			int id = Integer.parseInt(strAux);

			if (id != 2010) {
				return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Mensaje no esperado, Se ha recibido un " + id, 1009));

			} else {
				// The pinpad's buffer size comes from the "buffer" field and is stored in the
				// shared configuration.
				this.connectionPinPad.getConfigurationPinPad().setSizeBufferPinPad(
						Integer.parseInt(
								Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "buffer"))));
				// these pinpad versions keep their configured PUP version, the others take it from the response
				if (this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 184 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 185 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 186 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 187 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 190 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 191 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 202 &&
						this.connectionPinPad.getConfigurationPinPad().getPupVersion() != 171)
					this.connectionPinPad.getConfigurationPinPad().setPupVersion(
							Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionpup"))));
				LTPreferences ltPreferences = LTPreferences.getInstance(pinPadInterface.getContext());
				// The full offline result is built only when no O3 parameters are stored or
				// forceIdle is set; otherwise the stored O3 is resent first.
				if (ltPreferences.getO3() == null || forceIdle) {
					try {
						// The log file is created only on writable external storage;
						// NoClassDefFoundError is caught so that failing to name the file never
						// aborts the initialization.
						if (RedCLSiTPVPCUtils.isExternalStorageAvailable() && !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
							logFile = new File(offlineDirectory.getPath(), buildFileName());
							Logger.writeToFile("creamos fichero off:" + logFile.getPath());
						}

					} catch (java.lang.NoClassDefFoundError e) {
						Log.w("getFileName", "Cannot get filename");
						Logger.writeToFile("getFileName Cannot get filename" + e.getMessage());
					}


					// A successful result: response "0" with status 0, filled in below from the
					// 2010 fields and the device's Build values.
					RedCLSInitPinPadResponse respuesta2 = new RedCLSInitPinPadResponse(Integer.toString(0));
					respuesta2.setStatus(0);
					/*Data we need from the pinpad response*/

					respuesta2.setPinPadManufacturer(RedCLSXmlParser.parserCampoRespuesta(respuesta, "fabricante"));
					// Falls back to the brand when the manufacturer is reported as "unknown".
					respuesta2.setDeviceManufacturer(Build.MANUFACTURER.equalsIgnoreCase("unknown") ? Build.BRAND : Build.MANUFACTURER);

					String simpleTerminalModel = RedCLSXmlParser.parserCampoRespuesta(respuesta, "modelo");
					respuesta2.setPinPadModel(simpleTerminalModel);

					// Models of 25 characters or more are cut to their first 24: a 30-character
					// model keeps 24 characters, while a 24-character model stays whole.
					respuesta2.setDeviceModel((Build.MODEL.length() >= 25) ? Build.MODEL.substring(0, 24) : Build.MODEL);
					respuesta2.setSerialNumber(RedCLSXmlParser.parserCampoRespuesta(respuesta, "numserie"));
					respuesta2.setSoftwareVersion(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionsoft"));
					/*Data we put from config*/
					respuesta2.setSdkVersion(RedCLSConfigurationLibrary.getVerSdk());
					String clavePublicaOk = RedCLSXmlParser.parserCampoRespuesta(respuesta, "clavepublica");
					// A value of "000" sets status 0 and returns error 1019 at once; any other
					// value gives status 1. A missing field throws here and ends as a 1009
					// response.
					respuesta2.setPublicKeyStatus((!clavePublicaOk.equals("000")) ? 1 : 0);
					if (clavePublicaOk.equals("000")) {
						RedCLSProcesoErroneoException e = new RedCLSProcesoErroneoException("Terminal no Operativo. Sin Claves Simetricas", 1019);
						return new RedCLSInitPinPadResponse(e);
					}
					// Maps the physical connection to a response code: 0 to 3, 1 to 2, 2 to 4, and
					// anything else to -1.
					switch (this.connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
						case 0:
							respuesta2.setConnectionType(3);
							break;
						case 1:
							respuesta2.setConnectionType(2);
							break;
						case 2:
							respuesta2.setConnectionType(4);
							break;
						default:
							respuesta2.setConnectionType(-1);
							break;

					}
					/*Manage the cajones if present*/
					int cajones = 0;
					// When the field is absent the count stays 0 and no cajon list is set.
					String cajonesResp = RedCLSXmlParser.parserCampoRespuesta(respuesta, "cajones");
					if (cajonesResp != null) cajones = Integer.parseInt(cajonesResp);

					if (cajones > 0) {
						List<RedCLSInitPinPadResponse.Cajon> cajonList = new ArrayList<RedCLSInitPinPadResponse.Cajon>();
						for (int i = 0; i < cajones; i++) {
							// Cajon is an inner class, so a throwaway outer response is created
							// only to construct it.
							RedCLSInitPinPadResponse.Cajon cajon = new RedCLSInitPinPadResponse().new Cajon();
							// Per-cajon fields carry the loop index as a suffix: with cajones=2
							// the code reads numcajon0 and numcajon1, VCCdelaCI0 and VCCdelaCI1,
							// and so on.
							cajon.setNumCajon(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "numcajon" + i))));
							cajon.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionCI" + i));
							cajon.setKeyVersion(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionCI" + i));
							cajon.setVccCI(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCI" + i));
							cajon.setVccCA(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCA" + i));
							cajon.setVccCTC(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCTC" + i));
							cajon.setVccClavePin(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdeClavePin" + i));
							if (RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin") != null && RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin")))
								cajon.setIndiceClavePin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin" + i)));
							// Status 0 when a CA value is present, 1 when it is null.
							cajon.setValorCAStatus((cajon.getValorCA() != null) ? 0 : 1);
							cajonList.add(cajon);
						}
						respuesta2.setCajones(cajonList);
					}
					// Offline operation is enabled only on this successful path.
					canOperateOffline = true;

					return respuesta2;
				} else { // resend the stored O3 params and retry the initialization

					// Resends the stored O3 bytes as they are; the only acceptable reply is 3010.
					byte[] msgO3 = ltPreferences.getO3();
					expectedCodes.clear();
					expectedCodes.add(3010);
					response = sendAndAwaitResponse(msgO3, expectedCodes);
					respuesta = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), response);

					strAux = RedCLSXmlParser.parserCampoRespuesta(respuesta, "id");
					Objects.requireNonNull(strAux);
					id = Integer.parseInt(strAux);
					if (id == 3010) {
						// The update flag must equal 1; the 1016 exception thrown otherwise is
						// caught below and returned as a 1009 response carrying its message.
						if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "datosActualizados"))) != 1)
							throw RedCLSErrorCodes.getExceptionFromCode(1016, "Error en la carga de parámetros");
						// The second pass has forceIdle set, so it skips this branch and cannot
						// recurse again.
						return initializeOffline(true);

					}


				}
				// Reached when the reply to the resent O3 is not a 3010.
				Logger.writeToFile("No se ha podido inicializar el pinpad en offline");
				return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));

			}

		} catch (Exception e) {
			// Writes the stack trace to the log file; every exception in this method becomes a
			// 1009 response, so callers always get a response object.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Logger.writeToFile("" + sw);
			return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException(e.getMessage(), 1009));
		}

	}

	/**
	 * Completes a DCC operation, adding the ARC value and the DCC selection to the response.
	 */
	private String processDccOperation(String request, int operationCode, byte[] message, RedCLSOperativeWithCardData data, AFTData aftData)
			throws RedCLSProcesoErroneoException {
		String dccAccepted;
		// The selection result is passed on as the acceptance flag and also kept to decide below
		// whether dccSelection is dropped.
		String dccState = dccAccepted = requestDccSelection(request, true);
		String operationResponse = completeDccOperation(operationCode, message, data, dccAccepted, aftData);
		// Read after completeDccOperation has run, so an ARC value set during that call is
		// appended as an ARC element.
		String arcValue = this.arcValue;
		if (arcValue != null) {
			operationResponse = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(operationResponse, "ARC", arcValue);
		}
		// When the selection was "false", addDccData receives null instead of the stored
		// selection.
		if (dccState.equals("false")) {
			dccSelection = null;
		}
		return addDccData(operationResponse, dccSelection);
	}

	/**
	 * Requests the signature on the pinpad when the response asks for it and marks the response
	 * as signed or cancelled.
	 */
	private String processPinPadSignature(String xmlResponse, RedCLSOperativeWithCardData data) throws RedCLSProcesoErroneoException {
		String accion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");
		String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad");
		String finalResponse;
		// The signature step runs when MsgPinPad is longer than 4 characters and starts with
		// "0030", or longer than 9 and starts with "30303330"; any other response is returned
		// unchanged.
		if (accion != null && accion.equals(10) || msgPinPad != null && (msgPinPad.length() > 4 && msgPinPad.substring(0, 4).equals("0030")
				|| msgPinPad.length() > 9 && msgPinPad.substring(0, 8).equals("30303330"))) {
			// MsgPinPad is converted from hex and wrapped without headers; the only acceptable
			// reply is 40.
			byte[] msgSignature = RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connectionPinPad.getConfigurationPinPad(),
					RedCLSiTPVPCUtils.hexToString(msgPinPad));
			expectedCodes.clear();
			expectedCodes.add(40);
			byte[] signatureResponse = sendAndAwaitResponse(msgSignature, expectedCodes);
			String signatureLength = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(),
					signatureResponse), "longitudFirma");
			int pinPadStart = xmlResponse.indexOf("<PinPad>");
			// Adding 9, the length of "</PinPad>", puts the end index just past the closing tag: a
			// tag found at index 100 gives an end of 109.
			int pinPadEnd = xmlResponse.indexOf("</PinPad>") + 9;
			String pinPadBlock = xmlResponse.substring(pinPadStart, pinPadEnd);
			// A signature counts as captured only when its length is present, not empty, not
			// "0000" and not numerically zero.
			if (signatureLength != null && !signatureLength.equalsIgnoreCase("") && !signatureLength.equals("0000") && Integer.parseInt(signatureLength) != 0) {
				String idRTS = RedCLSXmlParser.parserCampoRespuesta(pinPadBlock, "IdentificadorRTS");
				String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "DatosAdicionales");
				String signatureMsg = RedCLSPupUtils.recuperaMsgSinCabeceras(signatureResponse);
				// Sends the signature to iTPVPC together with the RTS id from the PinPad block and
				// the additional data.
				String resoperacion = dispatchOperation("trataOperacionPinPad", "datosOperXML",
						generation.MSG_iTPVPC_0101_0040(signatureMsg, idRTS, data, data.getTipoPago(), currency, datosAdicionales, 10), generation.getIdSesion());
				// The signed marker goes right after the closing PinPad tag of the iTPVPC reply,
				// not of the original response.
				int insertIndex = resoperacion.indexOf("</PinPad>") + 9;
				String signedHead = resoperacion.substring(0, insertIndex) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
				finalResponse = signedHead + resoperacion.substring(insertIndex);
				// On this path the pending pinpad message is sent after the iTPVPC call; on the
				// cancelled path it is sent before the marker is added.
				if (displayMessage != null) {
					sendMessageToPinPad(finalResponse, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connectionPinPad.getConfigurationPinPad(),
							RedCLSiTPVPCUtils.hexToString(displayMessage)), data);
				}
			} else {
				if (displayMessage != null) {
					sendMessageToPinPad(xmlResponse, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connectionPinPad.getConfigurationPinPad(),
							RedCLSiTPVPCUtils.hexToString(displayMessage)), data);
				}
				// The cancelled marker goes after the PinPad block of the original response, and
				// the response has no iTPVPC round trip.
				String cancelledHead = xmlResponse.substring(0, pinPadEnd) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>";
				finalResponse = cancelledHead + xmlResponse.substring(pinPadEnd);
			}
		} else {
			finalResponse = xmlResponse;
		}
		// Runs on every normal return, including when no signature was needed, so no transaction
		// field carries over to the next operation.
		clearTransactionFields();
		return finalResponse;
	}

	private void processOfflineData(RedCLSOperativeWithCardData data, byte[] response) {
		// Passes false as the third argument of processOfflineResponse.
		processOfflineResponse(data, response, false);
	}

	private byte[] sendAndAwaitResponse(byte[] msg, List<Integer> expectedIds) throws RedCLSProcesoErroneoException {

		// checks the id of the response to retry the message
		byte[] response = null;
		// Counts failed attempts; the loop allows at most two sends.
		int retries = 0;
		do {
			// validates that the outgoing message has a numeric id
			Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(msg));
			connectionPinPad.sendMessage(msg);
			try {
				// A timeout counts as a failed attempt and resends the same message.
				response = connectionPinPad.readStreamTimeOut();
			} catch (TimeoutException e) {
				Log.e(this.getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible " + retries);
				retries++;
				continue;
			}
			int id;
			try {
				// A non-numeric reply id ends the loop at once, and that reply is returned without
				// being checked against the expected ids.
				id = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
			} catch (NumberFormatException e) {
				Log.e(this.className, "NumberFormatException in getting ID msg.", e);
				e.printStackTrace();
				break;
			}
			// An unexpected id counts as a failed attempt. Example: a wrong id and then a timeout
			// bring retries to 2 and lead to the errors below.
			if (expectedIds.contains(id)) break;
			retries++;
		} while (retries < 2);

		// after two failed attempts a pending 0110 message is handled apart
		if (retries == 2) {
			// When the headerless message starts with four digits equal to 110, a 1005 is thrown;
			// before that, buildAbortError runs if the status is "F" and the result is
			// "autorizada", and a Bluetooth link is marked disconnected. Any other message gets a
			// 1009.
			if (RedCLSiTPVPCUtils.isNumeric(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) && Integer.parseInt(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) == 110) {
				if (status != null && status.equals("F") && result.equalsIgnoreCase("autorizada")) {
					buildAbortError();
				}
				if (connectionPinPad instanceof RedCLSConnectionPinPadBluetooth)
					((RedCLSConnectionPinPadBluetooth) connectionPinPad).setIsConnected(false);
				throw new RedCLSProcesoErroneoException("Class:" + this.getClass().getName() + "Operacion anulada por no poder comunicarse con el pinpad", 1005);

			} else
				throw new RedCLSProcesoErroneoException("Class:" + this.getClass().getName() + " No more retries possible, the expected response msg can not be read in 2attempts", 1009);

		}

		// Returns only after an accepted id or a non-numeric reply id.
		return response;
	}

	/**
	 * send to pinpad the offline data .
	 *
	 * @param o3 the fragment od o3 received from the server.
	 * @throws RedCLSProcesoErroneoException when can not load the params in pinpad.
	 */
	private void saveOfflineParams(String o3) throws RedCLSProcesoErroneoException {
		// MSG O3 to pinPAd
		byte[] msgO3 = RedCLSPupGenerationManager.MSG3000(this.connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(o3, "MsgPinPad"))));
		// O3 is saved before the pinpad answers, so it stays stored even if loading fails, and
		// initializeOffline will later resend it.
		LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
		// guardamos el O3 obtenido
		ltPreferences.saveO3(msgO3);
		expectedCodes.clear();
		expectedCodes.add(3010);
		byte[] response = sendAndAwaitResponse(msgO3, expectedCodes);
		String respuesta = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), response);
		// A reply other than 3010 passes without error; only a 3010 whose update flag is not 1
		// throws 1016.
		int id = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "id")));
		if (id == 3010) {
			if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "datosActualizados"))) != 1)
				throw RedCLSErrorCodes.getExceptionFromCode(1016, "Error en la carga de parámetros");
		}
	}

	private String processDccEmv(String sDataIn, RedCLSOperativeWithCardData operativeWithCardData, boolean tagIsoEmv) throws RedCLSProcesoErroneoException {
		// 0110 - peticion aceptacion DCC
		RedCLSConfigurationPinPadData configurationPinPad = this.connectionPinPad.getConfigurationPinPad();
		// Wraps the hex MsgPinPad of the input as a 0110 request.
		byte[] msg110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad, RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(sDataIn, "MsgPinPad"))));
		// When tagIsoEmv is false, the ids left in expectedCodes by the previous exchange are used
		// unchanged.
		if (tagIsoEmv) {
			expectedCodes.clear();
			expectedCodes.add(101);
		}
		byte[] responseMsgAceptaDcc = sendAndAwaitResponse(msg110, expectedCodes);
		String responseProcessed0101 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), responseMsgAceptaDcc);
		if (parseIdField(responseProcessed0101) != 101) {
			throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseIdField(responseProcessed0101) + " donde se espera un 0101", 1009);
		} else {
			Log.i(className, "(DCC)Estado 0101:" + RedCLSXmlParser.parserCampoRespuesta(responseProcessed0101, "estado"));
			// check 9F27 tag to continue operation
			Boolean result9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(responseMsgAceptaDcc);
			if (result9F27 == null) {
				byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
				this.connectionPinPad.sendMessage(msg0111);
				throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_TransaccionEmvDccAplicacion): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.", 1011);
			} else if (result9F27) {
				Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
				String tipoIS = RedCLSXmlParser.parserCampoRespuesta(responseProcessed0101, "tipoinformacion");
				// Only an empty tipoinformacion sends 1; a null or non-empty value sends 2.
				if (tipoIS != null && tipoIS.equals("")) {
					Log.i(className, "No se ha encontrado firma digitalizada. Transaccion finalizada.");
					byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 1, operativeWithCardData.getProprietaryData());
					this.connectionPinPad.sendMessage(msg0111);
				} else {
					Log.i(className, "Se ha encontrado informacion sobre la firma.");
					byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 2, operativeWithCardData.getProprietaryData());
					this.connectionPinPad.sendMessage(msg0111);
				}
			} else {
				Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transaccón finalizada.");
				byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
				this.connectionPinPad.sendMessage(msg0111);
				// The 0101 reply, without headers, is forwarded to iTPVPC with the RTS id taken
				// from the input.
				String resoperacion = dispatchOperation("trataOperacionPinPad", "datosOperXML",
						generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(responseMsgAceptaDcc), RedCLSXmlParser.parserCampoRespuesta(sDataIn, "IdentificadorRTS"), operativeWithCardData, operativeWithCardData.getTipoPago(), currency),
						generation.getIdSesion());
				DebugLogger.info(className, "respuestaiTPVPC0101:" + resoperacion);
				return resoperacion;

			}

			// Reached on the true path only; returns the input XML unchanged.
			return sDataIn;
		}
	}

	/**
	 * Sends a request to iTPVPC; a transmission error (1010) in "trataOperacionPinPad" aborts the operation.
	 */
	private String sendITPVPCRequest(String method, String format, String param, String id, boolean sendIdTransOtpVFirstTime) throws RedCLSProcesoErroneoException {
		String resoperacion = "";
		// Fails with 1004 before any request when the device has no connectivity.
		if (!RedCLSiTPVPCUtils.isConnected(this.pinPadInterface.getContext()))
			throw new RedCLSProcesoErroneoException("No existe conectividad.", 1004);

		try {
			resoperacion = iTPVPCConnection.peticioniTPVPC(method, format, param, id, sendIdTransOtpVFirstTime);
		} catch (RedCLSProcesoErroneoException e) {
			// Error 1010 on "trataOperacionPinPad" throws the exception that buildAbortError
			// returns; 1010 on any other method is swallowed and "" is returned. All other codes
			// are rethrown.
			if (e.getErrorCode() == 1010 && !"".toLowerCase(Locale.ROOT).contains("denegada")) {
				if (method.equalsIgnoreCase("trataOperacionPinPad")) {
					throw buildAbortError();
				}
			} else
				throw e;


		}
		return resoperacion;
	}

	private void sendIdleMessage() throws RedCLSProcesoErroneoException {
		// Clears the queue first, so stale messages are not read as the 2011 reply.
		this.connectionPinPad.cleanQueue();
		byte[] msgToSend = RedCLSPupGenerationManager.MSG2001(this.connectionPinPad.getConfigurationPinPad(), "");
		try {
			// Waits 300 ms before sending; an interruption is logged and the send goes ahead.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
		}
		expectedCodes.clear();
		expectedCodes.add(2011);
		byte[] response = sendAndAwaitResponse(msgToSend, expectedCodes);
		// A reply other than 2011 throws 1009.
		int id = parseIdField(RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), response));
		if (id != 2011)
			throw RedCLSErrorCodes.getExceptionFromCode(1009, "Mensaje recibido no esperado, se esperaba un 2011");
	}

	private String nextOfflineNumber(){

		// Obtenemos el ultimo numero offline que hemos usado
		int lastIntNum = 0;
		String ontNum = "";

		LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
		String onaNumStr = ltPreferences.getONA();
		if (onaNumStr != null) {
			// Increments the stored number and wraps past 500000 to 1, padded to six digits:
			// "000041" becomes "000042", and "500000" becomes "000001".
			lastIntNum = Integer.parseInt(ltPreferences.getONA()) + 1;
			ontNum = "" + ((lastIntNum <= 500000) ? lastIntNum : 1);
			ontNum = RedCLSPupUtils.completarCerosIzquierda(ontNum, 6);
			// lo guardamos en user_prefs
			ltPreferences.saveONA(ontNum);
			Logger.writeToFile("offline num auto with ONA: " + ontNum);
		} else {
			// With nothing stored, takes a random number from 1 to 499999 using the absolute value
			// modulo 499999 plus one: r=-1000000 gives 1000000 % 499999 = 2, then 3, then
			// "000003".
			int r = new Random().nextInt();
			// 000000 no valido; el numero queda entre 1 y 499999
			ontNum = "" + (((r < 0) ? (r * -1) : r) % 499999 + 1);
			ontNum = RedCLSPupUtils.completarCerosIzquierda(ontNum, 6);
			// lo guardamos en user_prefs
			ltPreferences.saveONA(ontNum);

			Log.e("Num aleatorio generado", ontNum);
			Logger.writeToFile("offline num aleatorio generado: " + ontNum);

		}

		// Both branches save the padded number before returning it, so the next call increments
		// from it.
		return ontNum;
	}

}
