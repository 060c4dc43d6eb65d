/*
 * Coordinates card operations between a pin pad device and a remote payment host: device messages
 * are wrapped and sent to the host, and the host's replies carry a hex MsgPinPad payload that is
 * decoded and forwarded back to the device. The constructor picks the physical link once,
 * registers Bluetooth listeners that close connections when a device drops, and resolves an
 * offline storage directory. processAuthorizationResponse overwrites the per-operation fields
 * rtsId, orderId, status and result, and resetOperationFields clears them. expectedCodes is one
 * shared list: each exchange clears it and adds the single reply code it waits for before calling
 * sendAndReceive. processMsg1004 runs a 1004/1014 exchange and then branches on the host's Accion
 * and the operation indicator, processEmvOffline acts on the EMV 9F27 outcome, and
 * buildOfflineLine formats an offline record while updating stored preferences.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * manager para gestionar operativas de pinpad
 *
 */
public class RedCLSPinPadManager {

	private int 						operationCounter;
	private int 						operationState;
	private RedCLSiTPVPCGeneration 		generation;
	private RedCLSiTPVPCConection		iTPVPCConnection;
	private int 						messageCounter;
	private boolean 					processing;
	private String 						lastMessage;
	private String 						operationReference;
	private String 						pendingData;
	private File 						logFile;
	private final String 				tag 						= getClass().getName();
	/**
	 * Reused by every exchange, so it must be cleared before refilling; otherwise codes awaited by
	 * an earlier step would still be accepted.
	 */
	private ArrayList<Integer>			expectedCodes 				= new ArrayList<>();
	private final int 					retryLimit;
	private RedCLSTerminalData 			terminalData;
	private String 						arcValue;
	private RedCLSDccSelectionData		dccSelection;
	private String 						rtsId;
	private String	 					orderId;
	private String 						status;
	private String	 					result;
	private String 						invoiceNumber;
	private final BroadcastReceiver 	bluetoothReceiver;
	int 								idleStateValue;
	int 								closeResult;
	private final ReentrantLock 		operationLock;
	/**
	 * Starts at -99 in the constructor; idleStateValue and closeResult start at -2.
	 */
	int 								ackCounter;
	private final RedCLSPinPadInterface	pinPadInterface;
	/**
	 * Chosen once in the constructor from the configured physical connection and never replaced,
	 * so every exchange in this class uses the same link.
	 */
	private final RedCLSConnectionPinPad connectionPinPad;
	private final File 					offlineDirectory;

	/**
	 * @param pinpadInterface pinpad interface
	 * @param shopPreferences Shop Configuration
	 * @param terminalData Terminal Settings
	 */
	public RedCLSPinPadManager(RedCLSPinPadInterface pinpadInterface, RedCLSConfigurationPinPadData shopPreferences, RedCLSTerminalData terminalData)
	{
		retryLimit = 2;
		// Cleared here; the constructor argument is handed to setTermData further down.
		this.terminalData = null;
		arcValue = null;
		dccSelection = null;
		rtsId = "";
		orderId = "";
		status = "";
		result = "";
		invoiceNumber = "";
		// Runs on the looper of the dedicated HandlerThread created below, not on the main thread.
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
					String message;
					// Integer.MIN_VALUE is the fallback when the extra is missing, so it lands in
					// default and logs nothing; 10 to 13 are the Android adapter states off,
					// turning on, on and turning off.
					switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
					case 10:
						message = "Bluetooth off";
						Log.i("BluetoothAdapter", message);
						break;
					case 11:
						message = "Turning Bluetooth on...";
						Log.i("BluetoothAdapter", message);
						break;
					case 12:
						message = "Bluetooth on";
						Log.i("BluetoothAdapter", message);
						break;
					case 13:
						message = "Turning Bluetooth off...";
						Log.i("BluetoothAdapter", message);
						break;
					default:
						break;
					}
				}
				// A separate if, not an else-if, because a state-change intent never carries
				// either connection action.
				if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
					Log.i("BluetoothAdapter.ACTION_ACL_CONNECTED",
							"Device connected");
				} else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
					Log.w("BluetoothAdapter.BluetoothAdapter.ACTION_ACL_DISCONNECTED",
							"Device disconnected");
					// Any device disconnect closes the connections, and this call runs on the
					// handler thread.
					RedCLSPinPadManager.this.cerrarConexiones();
				}
			}
		};
		idleStateValue = -2;
		closeResult = -2;
		operationLock = new ReentrantLock();
		ackCounter = -99;
		this.pinPadInterface = pinpadInterface;
		this.setTermData(terminalData);

		// Gives the receiver its own thread and looper, so broadcast handling does not block the
		// caller's thread.
		HandlerThread handlerThread = new HandlerThread("Handler");
		handlerThread.start();
		Looper myLooper = handlerThread.getLooper();
		Handler myHandler = new Handler(myLooper);
		try {
			// The permission argument means only broadcasters holding it are delivered. All three
			// registrations share one try block, so if one fails the later ones are skipped and
			// only a warning is logged.
			pinpadInterface.getContext().registerReceiver(bluetoothReceiver,
					new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"),
					"permission.ALLOW_BROADCAST", myHandler);
			pinpadInterface.getContext().registerReceiver(bluetoothReceiver,
					new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"),
					"permission.ALLOW_BROADCAST", myHandler);
			pinpadInterface.getContext().registerReceiver(bluetoothReceiver,
					new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),
					"permission.ALLOW_BROADCAST", myHandler);
		} catch (Exception e) {
			Log.w("Exception Registering receivers",
					"Cannot register bluetooth receiver");
		}

		// 0 -> Bluetooth, 1 -> USB, 2 -> WiFi; cualquier otro valor -> Bluetooth
		int physicalConnection = shopPreferences.getPhysicalConnection();
		// Read the nested ternary inside out: 0 gives Bluetooth, 1 USB, 2 WiFi, and any other
		// value such as 5 reaches the innermost branch and also gives Bluetooth.
		this.connectionPinPad = physicalConnection != 0
				? physicalConnection != 1
				? physicalConnection != 2 ? new RedCLSConnectionPinPadBluetooth(pinpadInterface, shopPreferences)
				: new RedCLSConnectionPinPadWifi(pinpadInterface, shopPreferences) : new RedCLSConnectionPinPadUsb(pinpadInterface, shopPreferences)
				: new RedCLSConnectionPinPadBluetooth(pinpadInterface, shopPreferences);

		// Android returns null here when shared storage is unavailable, so code that uses this
		// field must allow for null.
		this.offlineDirectory = pinpadInterface.getContext().getExternalFilesDir("mPosOfflineOperations");
	}

	/**
	 * Devuelve el campo "id" de la respuesta, o -1 si no existe o no es numerico
	 */
	private static int parseMessageId(String response) {
		// contains("id") is only a cheap substring check before the real parse. Only
		// NumberFormatException is caught: "0100" returns 100, and "ab" falls through to -1.
		try {
			if (response != null && response.contains("id") && RedCLSXmlParser.parserCampoRespuesta(response, "id") != null) {
				String id = RedCLSXmlParser.parserCampoRespuesta(response, "id");
				Objects.requireNonNull(id);
				return Integer.parseInt(id);
			}
		} catch (NumberFormatException e) {}
		return -1;
	}

	/**
	 * Genera la linea de una operacion offline y actualiza las preferencias asociadas
	 */
	private String buildOfflineLine(double amount, String lineData, int offlineCount) {
		StringBuilder line = new StringBuilder();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		SimpleDateFormat timeFormat = new SimpleDateFormat("MMddHHmms", Locale.getDefault());
		LTPreferences preferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
		// The leading separator is added only while offlineCount is below the stored limit; for
		// example, count 3 with limit 5 starts the line with "|".
		if (offlineCount < preferences.getOno()) {
			line.append("|");
		}
		// The decimal separator is forced to '.' whatever the device locale, so 12.5 formats as
		// "12.50" before being padded to width 13 by completarCerosIzquierda.
		DecimalFormat amountFormat = new DecimalFormat("0.00");
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setDecimalSeparator('.');
		amountFormat.setDecimalFormatSymbols(symbols);
		Date now = new Date();
		// The same nine-character timestamp, prefixed with "2", is saved via saveOO and written
		// into the line, so the stored value and the record always match.
		String timeStamp = timeFormat.format(now).substring(0, 9);
		preferences.saveOO("2" + timeStamp);
		// Adds this amount to the running offline total kept in preferences.
		preferences.saveOtia(preferences.getOtia() + amount);
		// Drops the first two digits of the 14-character year-to-second stamp, leaving 12
		// characters.
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()).substring(2);
		// operationReference must be non-null and at least 19 characters long, or this throws;
		// characters 15 to 18 go into the offline RTS id.
		String referencePart = operationReference.substring(15, 19);
		// saveOic's value is left-padded with zeros to two characters, so 7 becomes "07"; values
		// above 99 keep all their digits.
		String counter = String.format("%2s", Integer.valueOf(preferences.saveOic())).replace(' ', '0');
		// This id is saved with saveOrts before the line is built, so preferences already hold it
		// even if a later append fails.
		String offlineRtsId = preferences.getCiersIdRTS() + dateTime + referencePart + counter;
		preferences.saveOrts(offlineRtsId);
		line.append(RedCLSPupUtils.completarCerosIzquierda(amountFormat.format(amount), 13));
		line.append(dateFormat.format(now));
		line.append("2" + timeStamp);
		line.append(preferences.getONA());
		line.append(offlineRtsId);
		// Fixed six-space filler between the RTS id and the caller's line data.
		line.append("      ");
		line.append(lineData);
		Logger.writeToFile("A\u00f1adida linea offline: " + line.toString());
		return line.toString();
	}

	/**
	 * Records the host identifiers, then, only if the reply carries MsgPinPad, sends it to the
	 * device as 0110 and either captures a signature or calls finishOperation. Without MsgPinPad
	 * the response comes back unchanged.
	 */
	private String processAuthorizationResponse(String response, RedCLSOperativeWithCardData currentTransaction) throws RedCLSProcesoErroneoException {
		// Overwritten on every call, so these fields always reflect the latest host reply; rtsId
		// alone is read with parserCampoRespuesta2.
		rtsId = RedCLSXmlParser.parserCampoRespuesta2(response, "IdentificadorRTS");
		orderId = RedCLSXmlParser.parserCampoRespuesta(response, "Pedido");
		status = RedCLSXmlParser.parserCampoRespuesta(response, "estado");
		result = RedCLSXmlParser.parserCampoRespuesta(response, "resultado");
		if (response.contains("MsgPinPad")) {
			String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad");
			Objects.requireNonNull(msgPinPad);
			byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(),
					RedCLSiTPVPCUtils.hexToString(msgPinPad));
			// A failed 0110 send is only logged and processing continues, because the host has
			// already completed the operation.
			try {
				connectionPinPad.sendMessage(msg0110);
			} catch (RedCLSProcesoErroneoException e) {
				Log.w("operativaConTarjeta_TransaccionEmvContactless",
						"Error in sending 0110 in Contactless but the operation is finished - Return the response.");
			}
			boolean requiresSignature = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(response, "RequiereFirma"));
			boolean contactless = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(response, "OperContactLess"));
			String pinPadMessage = RedCLSiTPVPCUtils.hexToString(msgPinPad);
			try {
				// Characters 8 to 11 hold a length and the four-character indicator follows it:
				// "0020" gives fieldStart 32 and reads characters 32 to 35. A non-numeric
				// indicator counts as 2.
				int fieldStart = Integer.parseInt(pinPadMessage.substring(8, 12)) + 12;
				int fieldEnd = fieldStart + 4;
				int indicator = RedCLSiTPVPCUtils.isNumeric(pinPadMessage.substring(fieldStart, fieldEnd)) ? Integer.parseInt(pinPadMessage.substring(fieldStart, fieldEnd)) : 2;
				// Signature is requested only when required and the indicator is not 2 or the card
				// was contactless; for example, indicator 2 without contactless goes to
				// finishOperation.
				if (requiresSignature && (indicator != 2 || contactless)) {
					byte[] msg0030 = RedCLSPupGenerationManager.MSG0030(connectionPinPad.getConfigurationPinPad(), null);
					expectedCodes.clear();
					expectedCodes.add(Integer.valueOf(40));
					byte[] signatureResponse = sendAndReceive(msg0030, expectedCodes);
					String signatureLength = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
							signatureResponse), "longitudFirma");
					response.indexOf("<PinPad>");
					int pinPadEnd = response.indexOf("</PinPad>");
					// A missing or zero length (such as "0000" or "00") marks the signature as
					// cancelled; otherwise the signature is sent to the host as 0101 and the
					// host's reply replaces the response.
					if (signatureLength != null && !signatureLength.equals("0000") && Integer.parseInt(signatureLength) != 0) {
						String additionalData = RedCLSXmlParser.parserCampoRespuesta(response, "DatosAdicionales");
						String msg0101 = generation.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(signatureResponse), rtsId, currentTransaction,
								currentTransaction.getTipoPago(), messageCounter, additionalData, 10);
						Log.e("id sesion itpvpcgnrator", generation.getIdSesion());
						Log.e("id sesion xml", RedCLSXmlParser.parserCampoRespuesta(response, "IdSesion"));
						String signatureResult = sendToTpvpc("trataOperacionPinPad", "datosOperXML", msg0101, generation.getIdSesion());
						// 9 is the length of "</PinPad>", so the marker tag is inserted right
						// after the closing PinPad tag; the cancelled branch below uses the same
						// offset.
						int insertPosition = signatureResult.indexOf("</PinPad>") + 9;
						String head = signatureResult.substring(0, insertPosition) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
						response = head + signatureResult.substring(insertPosition);
					} else {
						pinPadEnd += 9;
						String head = response.substring(0, pinPadEnd) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>";
						response = head + response.substring(pinPadEnd);
					}
				} else {
					// On all-in-one devices a required signature delays finishing by ten seconds.
					if (RedCLSConstantes.isAllinOneDevice() && requiresSignature) {
						try {
							Thread.sleep(10000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					response = finishOperation(response, currentTransaction);
				}
			} catch (Exception e) {
				throw new RedCLSProcesoErroneoException("RedCLSPinpadManager. Error al continuar el mensaje", 1008);
			}
		}
		return response;
	}

	/**
	 * Sends 1004 to the device, checks the 1014 indicator, reports to the host with type 24, then
	 * branches on the indicator taken from the decoded MsgPinPad: "00" goes to typed handling, and
	 * other values go through a 0110/0100 round trip and the host's Accion.
	 */
	private String processMsg1004(String response, RedCLSOperativeWithCardData currentTransaction, AFTData aftData) throws RedCLSProcesoErroneoException {
		String finalResponse = response;
		String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad");
		Objects.requireNonNull(msgPinPad);
		String pinPadMessage = RedCLSiTPVPCUtils.hexToString(msgPinPad);
		// Everything from index 18 to the end; it must equal "00", "01" or "02" exactly, otherwise
		// no branch matches and the host reply is returned as is.
		String operationIndicator = pinPadMessage.substring(18);
		byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), pinPadMessage);
		expectedCodes.clear();
		expectedCodes.add(Integer.valueOf(1014));
		byte[] msg1014 = sendAndReceive(msg1004, expectedCodes);
		String processIndicatorValue = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
				msg1014), "indicadorproceso");
		Objects.requireNonNull(processIndicatorValue);
		int processIndicator = Integer.parseInt(processIndicatorValue);
		// 0 continues, while 1, 2 and 9 throw 1009; any other nonzero value throws nothing and the
		// original response is returned unchanged.
		if (processIndicator != 0) {
			if (processIndicator == 1) {
				throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
						1009);
			}
			if (processIndicator == 2) {
				throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO",
						1009);
			}
			if (processIndicator == 9) {
				throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
			}
		} else {
			String responseITPVPC = sendToTpvpc("trataOperacionPinPad", "datosOperXML",
					generation.MSG_iTPVPC_0100_0200_0010_0102_0060(Integer.valueOf(24),
					RedCLSPupUtils.recuperaMsgSinCabeceras(msg1014), currentTransaction, currentTransaction.getTipoPago(), messageCounter, "", aftData),
					generation.getIdSesion());
			String accion = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "Accion");
			// A missing Accion or the value 99 aborts with error 1021 before any further pin pad
			// traffic.
			if (accion == null || accion.equalsIgnoreCase("99")) {
				throw RedCLSErrorCodes.getExceptionFromCode(1021, "La respuesta del servidor contiene un error");
			}
			if (operationIndicator.equalsIgnoreCase("00")) {
				finalResponse = processTypedResponse(responseITPVPC, Integer.valueOf(24), currentTransaction, aftData);
				String sendPinPadResponse = RedCLSXmlParser.parserCampoRespuesta(finalResponse, "EnvRespPinPad");
				// Only an explicit "true" forwards the next payload as 0110 and finishes;
				// otherwise the typed response is returned without contacting the device.
				if (sendPinPadResponse != null && sendPinPadResponse.equals("true")) {
					RedCLSConfigurationPinPadData configurationPinPad = connectionPinPad.getConfigurationPinPad();
					String nextMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(finalResponse, "MsgPinPad");
					Objects.requireNonNull(nextMsgPinPad);
					byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad,
							RedCLSiTPVPCUtils.hexToString(nextMsgPinPad));
					connectionPinPad.sendMessage(msg0110);
					return finishOperation(finalResponse, currentTransaction);
				}
			} else {
				RedCLSConfigurationPinPadData configurationPinPad = connectionPinPad.getConfigurationPinPad();
				String nextMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "MsgPinPad");
				Objects.requireNonNull(nextMsgPinPad);
				byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad, RedCLSiTPVPCUtils.hexToString(nextMsgPinPad));
				expectedCodes.clear();
				expectedCodes.add(Integer.valueOf(100));
				byte[] msg0100 = sendAndReceive(msg0110, expectedCodes);
				String parsedMsg0100 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg0100);
				int messageId = parseMessageId(parsedMsg0100);
				int pinPadState = 0;
				// An unparseable id comes back as -1 and is rejected here like any other wrong
				// message.
				if (messageId != 100) {
					throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
							1009);
				}
				// Only these PUP versions report estado; for others pinPadState stays 0, so the
				// cancellation check below never fires.
				if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
						|| connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
					String stateValue = RedCLSXmlParser.parserCampoRespuesta(parsedMsg0100, "estado");
					Objects.requireNonNull(stateValue);
					pinPadState = Integer.parseInt(stateValue);
				}
				if (pinPadState == 2) {
					throw new RedCLSProcesoErroneoException("0100 - Operaci\u00f3n cancelada", 1005);
				}
				finalResponse = sendToTpvpc("trataOperacionPinPad", "datosOperXML",
						generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msg0100), currentTransaction,
						currentTransaction.getTipoPago(), messageCounter, null, aftData), generation.getIdSesion());
				String nextAccion = RedCLSXmlParser.parserCampoRespuesta(finalResponse, "Accion");
				int accionValue = Integer.parseInt(nextAccion);
				// Accion 7 is checked before the indicator, so it goes to processPendingAction for
				// both "01" and "02".
				if (accionValue == 7) {
					return processPendingAction(finalResponse, accionValue, msg0100, currentTransaction, aftData);
				}
				// For "01", Accion 5 returns the operation result and any other numeric Accion
				// goes through processAuthorizationResponse; for "02", Accion 6 starts an
				// additional request and anything else returns the operation result.
				if (operationIndicator.equalsIgnoreCase("01")) {
					if (nextAccion != null && !nextAccion.equals("") && RedCLSiTPVPCUtils.isNumeric(nextAccion)) {
						if (accionValue == 5) {
							return processOperationResult(finalResponse, currentTransaction);
						}
						return processAuthorizationResponse(finalResponse, currentTransaction);
					}
				} else if (operationIndicator.equalsIgnoreCase("02")) {
					if (accionValue == 6) {
						return processAdditionalRequest(finalResponse, parsedMsg0100, msg0100, currentTransaction, aftData);
					}
					return processOperationResult(finalResponse, currentTransaction);
				}
			}
		}
		return finalResponse;
	}

	private String processEmvOffline(byte[] message, RedCLSOperativeWithCardData currentTransaction, AFTData aftData) throws RedCLSProcesoErroneoException {
		// Three outcomes: null when the 9F27 tag is absent (0111 is sent to the device, then error
		// 1011), true to continue with the host, and false for a denial (0112, then error 1006).
		Boolean approved = RedCLSiTPVPCUtils.analizarTagEmv9F27(message);
		if (approved == null) {
			byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, currentTransaction.getProprietaryData());
			connectionPinPad.sendMessage(msg0111);
			Log.i(tag, "RedCLSOperativa: No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.");
			throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_EMVOffline): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.",
					1011);
		}
		if (approved) {
			Log.i(tag, "tagEMV9F27 TRUE");
			String responseITPVPC = sendToTpvpc("trataOperacionPinPad", "datosOperXML",
					generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(message), currentTransaction,
					currentTransaction.getTipoPago(), messageCounter, null, aftData), generation.getIdSesion());
			DebugLogger.log(tag, "respuestaiTPVPC0102:" + responseITPVPC);
			String accion = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "Accion");
			// Only Accion 0 sends anything back to the device: the host's MsgPinPad as 0110 when
			// present, otherwise sendErrorMessage. Any other Accion skips the device and goes
			// straight to finishOperation.
			if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion) && Integer.parseInt(accion) == 0) {
				if (responseITPVPC.contains("MsgPinPad")) {
					RedCLSConfigurationPinPadData configurationPinPad = connectionPinPad.getConfigurationPinPad();
					String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "MsgPinPad");
					Objects.requireNonNull(msgPinPad);
					byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad,
							RedCLSiTPVPCUtils.hexToString(msgPinPad));
					connectionPinPad.sendMessage(msg0110);
				} else {
					sendErrorMessage();
				}
				Log.i(tag, "Se ha enviado MSG0112-ERROR");
			}
			return finishOperation(responseITPVPC, currentTransaction);
		}
		Log.i(tag, "tagEMV9F27 FALSE");
		Log.i(tag, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacci\u00f3n EMV OFFLINE finalizada.");
		// The device is notified with 0112 before the exception, so the pin pad learns of the
		// denial even though the caller only sees the exception.
		byte[] msg0112 = RedCLSPupGenerationManager.MSG0112(connectionPinPad.getConfigurationPinPad(), 0, "");
		connectionPinPad.sendMessage(msg0112);
		throw new RedCLSProcesoErroneoException("EMVOffline denied by TAGEMV9F27 - Send MSG0112-ERROR", 1006);
	}

	/**
	 * Clears the four fields written by processAuthorizationResponse; invoiceNumber, arcValue and
	 * dccSelection are left untouched.
	 */
	private void resetOperationFields() {
		rtsId = "";
		orderId = "";
		status = "";
		result = "";
	}

	/**
	 * Devuelve el campo "seleccionrealizada" de la respuesta, o 0 si no se puede leer
	 */
	private static int parseSelectionDone(String response) {
		// Catching every Exception sends both a missing field (via requireNonNull) and text like
		// "x" to 0, so a returned 0 cannot be told apart from a real "0"; "1" returns 1.
		String selection = RedCLSXmlParser.parserCampoRespuesta(response, "seleccionrealizada");
		try {
			Objects.requireNonNull(selection);
			return Integer.parseInt(selection);
		} catch (Exception e) {
			return 0;
		}
	}
}
