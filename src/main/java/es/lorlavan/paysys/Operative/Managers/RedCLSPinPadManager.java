/*
 * Coordinates card operations between a pin pad device and a remote payment host: device messages
 * are wrapped and sent to the host, and the host's replies carry a hex MsgPinPad payload that is
 * decoded and forwarded back to the device. The constructor picks the physical link once,
 * registers Bluetooth listeners that close connections when a device drops, and resolves an
 * offline storage directory. processAuthorizationResponse overwrites the per-operation fields
 * rtsId, orderId, status and result, and resetOperationFields clears them. expectedCodes is one
 * shared list: each exchange clears it and adds the single reply code it waits for before calling
 * sendAndAwaitResponse. processMsg1004 runs a 1004/1014 exchange and then branches on the host's Accion
 * and the operation indicator, processEmvOffline acts on the EMV 9F27 outcome, and
 * buildOfflineLine formats an offline record while updating stored preferences.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * manager para gestionar operativas de pinpad
 *
 * One instance holds the state of one operation at a time: fields such as rtsId, orderId, status,
 * result, displayMessage and dccSelection are overwritten as the exchange advances.
 *
 * Holds the state of a single PIN pad operation, so an instance's fields describe whatever
 * operation last wrote them.
 *
 * Manages connectivity with the pinpad.
 * Encodes and decodes requests to and responses from the pinpad.
 *
 * Holds the state that one initialization run shares between its steps: the pad connection and its
 * configuration, the terminal data, the message generator with its session id, and the last
 * decoded pad replies.
 *
 * Gestionador de las operaciones para el manejo de un terminal PinPad
 */
public class RedCLSPinPadManager {

	private int 						operationCounter;
	private int 						operationState;
	/**
	 * Builds every server message and supplies the session id; the methods here dereference it
	 * directly, and only cancelPinPadOperation checks it for null, answering with error 1013.
	 *
	 * Built lazily by the first processOperationResponse call and reused afterwards, so later
	 * responses keep the session created from the first one.
	 *
	 * Generator of the iTPVPC messages.
	 *
	 * iTPVPC generation.
	 *
	 * Provides message builders and the session id for host calls; cerrarConexiones resets it to
	 * null, after which operations report the pad as not initialised.
	 *
	 * Rebuilt from every 2010 reply. The session id of the previous instance is copied into the
	 * new one, so retries in a run keep one session.
	 *
	 * Stays null until built here or by inicializarPinPad; lecturaTaps refuses to run while it is
	 * null.
	 */
	private RedCLSiTPVPCGeneration 		generation;
	/**
	 * Used only to build the cancellation message; the request itself goes through a separate
	 * connection created in cancelPinPadOperation.
	 *
	 * iTPVPC connection.
	 *
	 * Created in connectWithPinPad; if creation throws, it keeps its previous value.
	 *
	 * Handed the generator built from each 2010 reply before that attempt makes its first web
	 * service call.
	 */
	private RedCLSiTPVPCConection		iTPVPCConnection;
	/**
	 * Passed unchanged into every server message built here.
	 *
	 * Currency passed unchanged to every iTPVPC message generator call in this class.
	 *
	 * Currency code passed unchanged to every iTPVPC message that processOperation builds.
	 *
	 * Currency set up for which send messages to iTPVPC.
	 *
	 * Filled by setTermData and later sent as a decimal string in the reference-payment request.
	 */
	private int currency;
	private boolean 					processing;
	private String 						lastMessage;
	private String 						operationReference;
	private String 						pendingData;
	/**
	 * Current offline record file; writeOfflineEntry appends to it and replaces it when it is
	 * full, and its line count numbers the next record.
	 *
	 * File to get info in offline.
	 *
	 * Stays unset when external storage is missing or read-only, or when checking it raises
	 * NoClassDefFoundError.
	 */
	private File 						logFile;
	private final String 				tag 						= getClass().getName();
	/**
	 * Reused by every exchange, so it must be cleared before refilling; otherwise codes awaited by
	 * an earlier step would still be accepted.
	 *
	 * Message codes sendAndAwaitResponse should accept; every caller clears it and adds one code, 60
	 * or 1012, right before sending, so no code from an earlier exchange remains. Being shared,
	 * two exchanges on one instance must not overlap.
	 *
	 * Identificadores de codigos esperados
	 *
	 * List of expected ID messages.
	 *
	 * Shared list of pin pad reply codes passed to sendAndAwaitResponse; it is cleared before each
	 * fill, so it only holds the codes of the latest read.
	 *
	 * Reply ids that the current exchange accepts. Every caller clears and refills it just before
	 * sending, except processDccEmv when tagIsoEmv is false, which reuses whatever the previous
	 * exchange left in it.
	 *
	 * Shared scratch list of accepted message ids. It is cleared and refilled before every wait so
	 * that ids from an earlier step are not accepted by a later one.
	 *
	 * Reply ids the next pad send accepts. Each exchange clears it and adds exactly one id (2010,
	 * 2012, 2013, 4011, 4012 or 4013), so no id from an earlier step leaks into a later one.
	 *
	 * Shared list of reply message ids that the send/read helpers wait for; each exchange clears
	 * and refills it first, so ids from an earlier exchange are never carried over.
	 *
	 * Respuesta esperada de la operaciones
	 */
	private ArrayList<Integer>			expectedCodes 				= new ArrayList<>();
	private final int 					retryLimit;
	/**
	 * Source of the FUC, terminal id, merchant and signature keys passed to the generator, and of
	 * the permission check done before any pad traffic.
	 */
	private RedCLSTerminalData 			terminalData;
	/**
	 * ARC taken from the server's MsgPinPad in action 5; it is never reset here, so a value kept
	 * from an earlier call is also added to the result of action 20.
	 *
	 * ARC value of EMV tag.
	 *
	 * value for arc response in transactions that needs it
	 *
	 * Cleared to an empty string at the start of every card operation.
	 */
	private String 						arcValue;
	/**
	 * Filled by parseDccSelection from a server reply and passed to addDccData; set to null when
	 * the cardholder rejects the offered currency, so the later reply carries no currency
	 * identifier.
	 *
	 * Selected currency values.
	 *
	 * Currency-conversion data sent with the monedaTitular requests and merged into results by
	 * addDccData; processOperation sets it to null whenever the cardholder keeps the non-converted
	 * choice, so addDccData then receives null.
	 *
	 * DCC selection added to the responses
	 *
	 * Receives the currency-selection literals copied in parseOperativeWithCardResponse, so it
	 * must be non-null before that method runs.
	 *
	 * Reset to null at the start of each card operation; when it is non-null after processing, the
	 * response takes the parseOperativeWithCardResponse path.
	 */
	private RedCLSDccSelectionData		dccSelection;
	/**
	 * These four are set in the action 11 branch from the IdentificadorRTS, Pedido, estado and
	 * resultado fields of the server reply.
	 *
	 * RTS identifier of the operation.
	 */
	private String 						rtsId;
	/**
	 * Together with status and result, overwritten from the latest host reply each time a reply is
	 * parsed, so they always reflect the most recent step.
	 *
	 * order id
	 */
	private String	 					orderId;
	/**
	 * Status after request.
	 */
	private String 						status;
	/**
	 * Result after transaction.
	 */
	private String	 					result;
	/**
	 * Compared case-insensitively with the invoice of the queried operation; cancelPinPadOperation
	 * cancels only on a match.
	 */
	private String 						invoiceNumber;
	/**
	 * Unregistered as the first step of cerrarConexiones.
	 */
	private final BroadcastReceiver 	bluetoothReceiver;
	/**
	 * Result of checkIdleState: 0 allows closing the connection, and -2 keeps the wait loop in
	 * cerrarConexiones spinning.
	 */
	int 								idleStateValue;
	/**
	 * Set only when the close actually runs; otherwise it keeps its earlier value, which is why
	 * the final check also requires idleStateValue 0.
	 */
	int 								closeResult;
	private final ReentrantLock 		operationLock;
	/**
	 * Starts at -99 in the constructor; idleStateValue and closeResult start at -2.
	 *
	 * Reset to -99 before each send in sendOfflineOperation, written by the worker thread and polled
	 * by the calling thread, where -99 means no result yet; the worker sets 3 for an authorized
	 * resend, 4 otherwise, 1 when the resend fails, or the value returned by sendJson.
	 */
	volatile int 						sendResult;
	/**
	 * Interface of communications with the PIN PAD.
	 *
	 * Pinpad interface giving access to the context.
	 *
	 * Supplies the Android Context used for unregistering the receiver, for offline authorization
	 * checks and for refund requests.
	 */
	private final RedCLSPinPadInterface	pinPadInterface;
	/**
	 * Chosen once in the constructor from the configured physical connection and never replaced,
	 * so every exchange in this class uses the same link.
	 *
	 * Object used to establish communications with the PIN PAD.
	 *
	 * Connection to pinPAd.
	 *
	 * Objeto PinPad que tiene todas las conexiones y los distintos tipos de conexiones al PinPad
	 */
	private final RedCLSConnectionPinPad connectionPinPad;
	/**
	 * Folder where writeOfflineEntry creates a new offline file once the current logFile holds 100
	 * or more lines.
	 *
	 * File to have access to storage.
	 *
	 * Parent directory of logFile; it is read only when external storage is available and
	 * writable.
	 *
	 * Ruta del directorio
	 */
	private final File 					offlineDirectory;
	/**
	 * Takes the MensajeSalida field when a reply has Accion 10 and contains DatosVisor; otherwise
	 * keeps its earlier value.
	 *
	 * When non-null, sendPinPadMsg0070 forwards the pad's own 0070 bytes instead of building one;
	 * that method resets it to null after each use.
	 *
	 * Holds MensajeSalida from a service reply whose Accion is 10 and that carries DatosVisor;
	 * nothing else is done with that reply here.
	 *
	 * Pending pinpad message (hex) sent after the signature step.
	 */
	private String displayMessage;
	/**
	 * Runtime class name, used as the log tag in several methods.
	 *
	 * Application class name.
	 *
	 * Log tag for every DebugLogger and Log call in this class.
	 *
	 * Used as the log tag and in exception text.
	 *
	 * Runtime class name, used as the tag for the Log calls in this class.
	 *
	 * Used as the log tag in the warning and error paths.
	 */
	private final String className = this.getClass().getName();
	/**
	 * Physical connection from the configuration, as the constructor read it to pick the link.
	 */
	private final int pinPadMode;
	/**
	 * Header line written first into every new or empty offline file.
	 *
	 * Response for init pinpad.
	 *
	 * Converted to hex and sent with the taps query as the first message payload.
	 *
	 * Stays null until the terminal has been initialised. The PIN request refuses to run while it
	 * is null, and its hex form is both sent to the server and included in the signature.
	 */
	private String initMessage;
	/**
	 * When false, every branch of processOperationResponse goes online whatever the connectivity;
	 * offline handling needs this true and no connection.
	 *
	 * Set from LTPreferences.getOE() in buildInitResponse; it decides whether stored offline
	 * operations are sent after init.
	 *
	 * True if can operate in offline.
	 */
	private boolean canOperateOffline;
	/**
	 * Outcome of the offline decision; 0 together with canAuthorizeOffline == 0 makes
	 * processOfflineResponse write a record and makes buildOfflineFinalMsg send the accepted
	 * message. The shown code also sets -9, -10 and -17.
	 *
	 * Outcome of the last offline authorization, where 0 means authorized; each path of
	 * sendOfflineAuthorization overwrites it.
	 *
	 * Takes priority over canAuthorizeOffline whenever it is non-zero; for example, 0 here and 1
	 * there gives an authorization of 1.
	 */
	private int authorizationResult;
	/**
	 * Result of TpvLibUtils.canAuthorizeOffline for the current amount; 0 is the value the
	 * record-writing step and buildOfflineFinalMsg test for.
	 *
	 * Passed unchanged to TpvLibUtils.isOperationAuthorizedOffline to decide whether an offline
	 * result counts as authorized.
	 *
	 * When authorizationResult is zero, this value is used instead as the authorization passed to
	 * the card response.
	 */
	private int canAuthorizeOffline;
	int pinPadState;
	int connectionState;
	int stateCode;
	int operationStatus;
	/**
	 * Last processed response of the pinpad initialization.
	 *
	 * Earlier pad response; devolucionSinOriginal reads numserie, fabricante and clavepista from
	 * it, so it must already hold that response before a refund.
	 *
	 * lastResponse keeps the decoded 2010 reply for the accion 3 completion path, which runs after
	 * psString has been overwritten several times. initMessage keeps the 2010 message without
	 * headers.
	 */
	private String lastResponse;
	private String divisasConfirmed;
	int retryCounter;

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
		sendResult = -99;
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
		this.pinPadMode = physicalConnection;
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
		SimpleDateFormat timeFormat = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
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
		// Characters 15 to 18 of operationReference (set by setTermData: the last four digits of
		// the terminal number) go into the offline RTS id.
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
	 * device as 0110 and either captures a signature or calls processPinPadSignature. Without MsgPinPad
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
				// processPinPadSignature.
				if (requiresSignature && (indicator != 2 || contactless)) {
					byte[] msg0030 = RedCLSPupGenerationManager.MSG0030(connectionPinPad.getConfigurationPinPad(), null);
					expectedCodes.clear();
					expectedCodes.add(Integer.valueOf(40));
					byte[] signatureResponse = sendAndAwaitResponse(msg0030, expectedCodes);
					String signatureLength = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
							signatureResponse), "longitudFirma");
					int pinPadEnd = response.indexOf("</PinPad>");
					// A missing or zero length (such as "0000" or "00") marks the signature as
					// cancelled; otherwise the signature is sent to the host as 0101 and the
					// host's reply replaces the response.
					if (signatureLength != null && !signatureLength.equals("0000") && Integer.parseInt(signatureLength) != 0) {
						String additionalData = RedCLSXmlParser.parserCampoRespuesta(response, "DatosAdicionales");
						String msg0101 = generation.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(signatureResponse), rtsId, currentTransaction,
								currentTransaction.getTipoPago(), currency, additionalData, 10);
						Log.e("id sesion itpvpcgnrator", generation.getIdSesion());
						Log.e("id sesion xml", RedCLSXmlParser.parserCampoRespuesta(response, "IdSesion"));
						String signatureResult = dispatchOperation("trataOperacionPinPad", "datosOperXML", msg0101, generation.getIdSesion());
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
					response = processPinPadSignature(response, currentTransaction);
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
		byte[] msg1014 = sendAndAwaitResponse(msg1004, expectedCodes);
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
			String responseITPVPC = dispatchOperation("trataOperacionPinPad", "datosOperXML",
					generation.MSG_iTPVPC_0100_0200_0010_0102_0060(Integer.valueOf(24),
					RedCLSPupUtils.recuperaMsgSinCabeceras(msg1014), currentTransaction, currentTransaction.getTipoPago(), currency, "", aftData),
					generation.getIdSesion());
			String accion = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "Accion");
			// A missing Accion or the value 99 aborts with error 1021 before any further pin pad
			// traffic.
			if (accion == null || accion.equalsIgnoreCase("99")) {
				throw RedCLSErrorCodes.getExceptionFromCode(1021, "La respuesta del servidor contiene un error");
			}
			if (operationIndicator.equalsIgnoreCase("00")) {
				finalResponse = processActionResponse(responseITPVPC, Integer.valueOf(24), currentTransaction, aftData);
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
					return processPinPadSignature(finalResponse, currentTransaction);
				}
			} else {
				RedCLSConfigurationPinPadData configurationPinPad = connectionPinPad.getConfigurationPinPad();
				String nextMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "MsgPinPad");
				Objects.requireNonNull(nextMsgPinPad);
				byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad, RedCLSiTPVPCUtils.hexToString(nextMsgPinPad));
				expectedCodes.clear();
				expectedCodes.add(Integer.valueOf(100));
				byte[] msg0100 = sendAndAwaitResponse(msg0110, expectedCodes);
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
				finalResponse = dispatchOperation("trataOperacionPinPad", "datosOperXML",
						generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msg0100), currentTransaction,
						currentTransaction.getTipoPago(), currency, null, aftData), generation.getIdSesion());
				String nextAccion = RedCLSXmlParser.parserCampoRespuesta(finalResponse, "Accion");
				int accionValue = RedCLSiTPVPCUtils.isNumeric(nextAccion) ? Integer.parseInt(nextAccion) : -1;
				// Accion 7 is checked before the indicator, so it goes to processDccOperation for
				// both "01" and "02".
				if (accionValue == 7) {
					return processDccOperation(finalResponse, accionValue, msg0100, currentTransaction, aftData);
				}
				// For "01", Accion 5 returns the operation result and any other numeric Accion
				// goes through processAuthorizationResponse; for "02", Accion 6 starts an
				// additional request and anything else returns the operation result.
				if (operationIndicator.equalsIgnoreCase("01")) {
					if (nextAccion != null && !nextAccion.equals("") && RedCLSiTPVPCUtils.isNumeric(nextAccion)) {
						if (accionValue == 5) {
							return processPinPadSignature(finalResponse, currentTransaction);
						}
						return processAuthorizationResponse(finalResponse, currentTransaction);
					}
				} else if (operationIndicator.equalsIgnoreCase("02")) {
					if (accionValue == 6) {
						return handleCurrencyChoice(finalResponse, parsedMsg0100, msg0100, currentTransaction, aftData);
					}
					return processPinPadSignature(finalResponse, currentTransaction);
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
			String responseITPVPC = dispatchOperation("trataOperacionPinPad", "datosOperXML",
					generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(message), currentTransaction,
					currentTransaction.getTipoPago(), currency, null, aftData), generation.getIdSesion());
			DebugLogger.info(tag, "respuestaiTPVPC0102:" + responseITPVPC);
			String accion = RedCLSXmlParser.parserCampoRespuesta(responseITPVPC, "Accion");
			// Only Accion 0 sends anything back to the device: the host's MsgPinPad as 0110 when
			// present, otherwise sendErrorMessage. Any other Accion skips the device and goes
			// straight to processPinPadSignature.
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
			return processPinPadSignature(responseITPVPC, currentTransaction);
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
	 * Tells the pin pad that the operation ended in error: MSG0112 with code 0.
	 */
	private void sendErrorMessage() throws RedCLSProcesoErroneoException {
		byte[] msg0112 = RedCLSPupGenerationManager.MSG0112(connectionPinPad.getConfigurationPinPad(), 0, "");
		connectionPinPad.sendMessage(msg0112);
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

    /*
     * Drives a card operation between a pinpad, the payment server and the host app, relaying messages
     * in both directions. handlePinPadResponse sends the message read from the pinpad to the server
     * through dispatchOperation. It then branches on the numeric Accion field of the reply: it may ask
     * the pinpad for a currency choice, send continue or result 0020 messages, ask the app for a
     * deferred-payment choice, or cancel. handleCurrencyChoice and processActionResponse repeat parts
     * of that exchange, and cancelPinPadOperation cancels on the server the last authorised operation
     * matching the stored invoice. All share the generation, terminal data, transaction type,
     * expectedCodes list and DCC selection held in fields, so generation must be set before any of
     * them runs.
     */

    /**
     * Returns, rather than throws, the exception that describes the outcome, so the caller decides
     * what to do with it: code 1005 when the server authorises the cancellation, 1008 when it
     * refuses or no matching operation is found, 1013 when generation is null.
     */
    private RedCLSProcesoErroneoException cancelPinPadOperation() throws RedCLSProcesoErroneoException {

        try {
            // Waits three seconds before querying; an interrupt only logs a warning and the query
            // still runs.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.w("Error general", "Error al anular la operación");
        }

        Calendar cal = Calendar.getInstance();
        Date currentTime = Calendar.getInstance().getTime();
        cal.setTime(currentTime);
        // The query window starts 15 minutes before now: at 10:30 it covers 10:15 up to the moment
        // the query data is built.
        cal.add(Calendar.MINUTE, -15);
        Date hace15min = cal.getTime();

        // Peticion consulta por fecha, para saber el ultimo identificador antes de la ultima operacion
        final RedCLSQueryData queryData = new RedCLSQueryData(terminalData, hace15min, new Date());

        final RedCLSDateQueryResponse queryRes = RedCLSQueryManager.peticionConsultaFecha(pinPadInterface.getContext(), queryData);

        // With a null list or no transactions in the window, control falls through to the 1008
        // result.
        if (queryRes.getTransactionDataList() != null && queryRes.getTransactionDataList().size() > 0) {

            // Anulamos la ultima transacción realizada
            RedCLSTransactionData lastOperation = queryRes.getTransactionDataList().get(0);

            // The first entry of the list is cancelled only if it has the stored invoice, state F
            // and result AUTORIZADA, all compared ignoring case, so an operation that was not
            // authorised is left untouched.
            if (lastOperation.getInvoice().equalsIgnoreCase(invoiceNumber) && lastOperation.getState().equalsIgnoreCase("F") && lastOperation.getResult().equalsIgnoreCase("AUTORIZADA")) {

                if (generation == null) {
                    return RedCLSErrorCodes.getExceptionFromCode(1013, "operativaConTarjeta: No se ha realizado una inicilización antes de realizar la operativa");
                }
                // Built from the RTS id and order of the queried operation, not from the rtsId and
                // orderId fields of this instance.
                final String petAnulacion = iTPVPCConnection.msgAnulacion(4, lastOperation.getIdentifierRTS(), lastOperation.getOrder(), terminalData);

                Log.d("peticion anulacion", "" + petAnulacion);
                // A fresh connection to the SOAP WSDL endpoint sends the cancellation, independent
                // of iTPVPCConnection.
                final RedCLSiTPVPCConection iTPVPCConnectionTmp = new RedCLSiTPVPCConection(Endpoints.getSoapWsdlUrl(), "http://ws.payments.example/", terminalData);

                try {
                    String response = iTPVPCConnectionTmp.peticionAnulacion(Endpoints.getSoapWsdlUrl(), petAnulacion);
                    Log.i("Operacion anulada", "" + response);

                    // Only a resultado of Autorizada, in any case, counts as a successful
                    // cancellation; a null or any other value yields 1008.
                    String resultado = RedCLSXmlParser.parserCampoRespuesta(response, "resultado");

                    if (resultado != null && resultado.equalsIgnoreCase("Autorizada")) {
                        Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");
                        Logger.writeToFile("Operacion anulada por no poder comunicarse con el pinpad");
                        return new RedCLSProcesoErroneoException("Operacion anulada", 1005);
                    } else {
                        return RedCLSErrorCodes.getExceptionFromCode(1008, "Error al anular la operación");
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    // A failed cancellation request clears the operation fields and ends in 1008.
                    resetOperationFields();
                    return RedCLSErrorCodes.getExceptionFromCode(1008, "Error al anular la operación");
                }
            }
        }

        return RedCLSErrorCodes.getExceptionFromCode(1008, "El numero de factura no coincide con la ultima operacion y no se puede anular");
    }

    // Envía al pinpad el mensaje 0050 recibido del servidor y remite su respuesta 0060
    private String processActionResponse(String xmlRespuesta, Integer accion, RedCLSOperativeWithCardData operData, AFTData aftData) throws RedCLSProcesoErroneoException {

        // The server's MsgPinPad field arrives hex-encoded and is turned back into a string before
        // MSG0050 wraps it for the pinpad.
        byte[] byteMsgRespPinPad = RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(xmlRespuesta, "MsgPinPad")));

        // Only a pinpad message with code 60 is awaited.
        expectedCodes.clear();
        expectedCodes.add(60);
        final byte[] msg0060 = sendAndAwaitResponse(byteMsgRespPinPad, expectedCodes);
        // The pinpad reply is stripped of its headers and hex-encoded for the server; the
        // header-free bytes are also passed unencoded below.
        final String respuestaPinPad0050 = RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0060));

        // With action 24 the hex reply is replaced by null, so only the raw message reaches the
        // generator; the method returns the server's reply to this message.
        String mensajeProcesado = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(msg0060), operData, operData.getTipoPago(), currency, accion == 24 ? null : respuestaPinPad0050, aftData);

        return dispatchOperation("trataOperacionPinPad", "datosOperXML", mensajeProcesado, generation.getIdSesion());
    }

    // Pide al titular la elección de moneda en el pinpad y envía la selección al servidor
    private String handleCurrencyChoice(String respuestaiTPVPCC0020, String respuestaPinPad, byte[] msgRecuperado,
                                        RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {

        RedCLSConfigurationPinPadData configurationPinPadData = connectionPinPad.getConfigurationPinPad();
        String msg1002CurrencyChoice = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPCC0020, "MsgPinPad");

        // MSG1002 carries the server's hex MsgPinPad, decoded to a string, to the pinpad, and the
        // answer must have code 1012.
        byte[] msgSeleccionMoneda = RedCLSPupGenerationManager.MSG1002(configurationPinPadData, RedCLSiTPVPCUtils.hexToString(msg1002CurrencyChoice));

        expectedCodes.clear();
        expectedCodes.add(1012);

        byte[] respPinPadMonedaTitularNegocio = sendAndAwaitResponse(msgSeleccionMoneda, expectedCodes);

        String respuesta = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadMonedaTitularNegocio);

        // A seleccionrealizada of 3 aborts with error 1005; parseSelectionDone returning 1
        // means the entity's currency was chosen, any other value means it was rejected. A
        // non-numeric value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "seleccionrealizada")) == 3) {
            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
        }

        boolean monedaEntidadSeleccionada = parseSelectionDone(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadMonedaTitularNegocio)) == 1;

        parseDccSelection(respuestaiTPVPCC0020, false);

        // Action 6 goes with the choice as the string true or false and with the current
        // dccSelection, which is not yet cleared here, so the server receives the selection data
        // either way.
        String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(6, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData,
                operativeData.getTipoPago(), currency, monedaEntidadSeleccionada + "", dccSelection, aftData);

        String respuestaiTPVPC0010 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());

        // Si se ha rechazado no enviamos el identificador de moneda
        if (!monedaEntidadSeleccionada) dccSelection = null;

        // After a rejection addDccData gets null instead of the selection.
        String respuestaiTPVPC0010Dcc = addDccData(respuestaiTPVPC0010, dccSelection);

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion");

        // Accion 16 continues through processAuthorizationResponse and 24 through
        // processMsg1004; any other number, or an empty, missing or non-numeric Accion, goes
        // to processPinPadMessage0110.
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            int action = Integer.parseInt(accion);
            if (action == 16) {
                return processAuthorizationResponse(respuestaiTPVPC0010Dcc, operativeData);
            } else if (action == 24) {
                return processMsg1004(respuestaiTPVPC0010Dcc, operativeData, aftData);
            } else {
                return processPinPadMessage0110(respuestaiTPVPC0010Dcc, operativeData);
            }
        } else {
            return processPinPadMessage0110(respuestaiTPVPC0010Dcc, operativeData);
        }
    }

    // Envía al servidor el mensaje leído del pinpad, sin acción ni datos AFT
    private String dispatchPinPadMessage(byte[] msgRecuperado, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        // Action, pinpad response and AFT data are all null, and the reply is returned without
        // looking at its Accion.
        final String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, null, null);
        return dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());
    }

    // Envía al servidor el mensaje leído del pinpad y trata la acción que devuelve
    private String handlePinPadResponse(byte[] msgRecuperado, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        // llamada típica donde se envía el mensaje pinpad
        final String xmlDatosOper0100_0200 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, null, aftData);

        // Every branch below starts from this first reply; a reply without a numeric Accion ends
        // in error 1010 at the end of the method.
        final String respuestaiTPVPC0010 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOper0100_0200, generation.getIdSesion());

        DebugLogger.info(className + " lectura banda", "respuestaiTPVPC0010:" + respuestaiTPVPC0010);

        // A plain substring test on the raw reply, done before the field is parsed.
        if (respuestaiTPVPC0010.contains("Accion")) {
            final String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Accion");

            if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {

                int action = Integer.parseInt(accion);

                switch (action) {

                    case 0: {
                        // Any Resultado other than Denegada counts as approved: Autorizada gives
                        // 1, Denegada gives 0.
                        final int resultado = !RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Resultado").equalsIgnoreCase("Denegada") ? 1 : 0;

                        // Only pinpads with PUP version above 16 get the outcome through MSG0020;
                        // older ones get nothing here, and the raw reply goes back to the caller.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), resultado, "");
                            connectionPinPad.sendMessage(msg);
                        }

                        return respuestaiTPVPC0010;
                    }

                    case 8: {   // hay que enviar mensaje continuar a pinpad

                        byte[] bytesMsgContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        // Pinpads at PUP version 16 or below get the continue message, code 1,
                        // before the server is called; newer ones instead receive the final result
                        // after the reply, below.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgContinua);
                        }

                        // The same pinpad message is sent again with action 8, and this second
                        // reply drives the rest of the branch.
                        final String respuestaiTPVPC0010_8 = dispatchOperation("trataOperacionPinPad", "datosOperXML", generation.MSG_iTPVPC_0100_0200_0010_0102_0060(action, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, null, aftData), generation.getIdSesion());

                        Log.i(className, "Envio 0010 con acción 8");
                        DebugLogger.info(className, "respuestaiTPVPC0010_8:" + respuestaiTPVPC0010_8);

                        if (!"0".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion"))) {
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                final String resultado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Resultado");
                                byte[] bytesMsgRespuestaOperacion;
                                // A missing Resultado is reported to the pinpad as 0, the same as
                                // Denegada; any other value gives 1.
                                if (resultado == null) {
                                    bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                                } else {
                                    int result = resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                    bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                }
                                connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                            }
                        }

                        // Accion 17 triggers sendPinPadMsg0070; Accion 10 stores the text to show
                        // only when the reply contains DatosVisor.
                        if ("17".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion"))) {
                            sendPinPadMsg0070(respuestaiTPVPC0010_8, msgRecuperado, operativeData);
                        } else if ("10".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "Accion"))) {
                            if (respuestaiTPVPC0010_8.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010_8, "MensajeSalida");
                            }
                        }

                        // processPinPadSignature receives the second reply, not the first.
                        return processPinPadSignature(respuestaiTPVPC0010_8, operativeData);
                    }

                    case 9: { // elección de moneda

                        // Same currency-choice exchange as handleCurrencyChoice, but the selection
                        // is sent with action 9 and the pinpad continue or result messages are
                        // sent from this branch.
                        byte[] msgSeleccionMoneda = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "MsgPinPad")));

                        expectedCodes.clear();
                        expectedCodes.add(1012);

                        byte[] respPinPadEleccionMoneda = sendAndAwaitResponse(msgSeleccionMoneda, expectedCodes);

                        String respuesta = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), respPinPadEleccionMoneda);

                        // A 3 from the pinpad cancels with error 1005 before any continue message
                        // is sent.
                        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "seleccionrealizada")) == 3) {
                            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                        }

                        boolean seleccion = parseSelectionDone(respuesta) == 1;

                        parseDccSelection(respuestaiTPVPC0010, false);

                        // On PUP version 16 or below the continue message goes after the
                        // cardholder's choice but before the server call.
                        byte[] bytesMsgContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgContinua);
                        }

                        parseDccSelection(respuestaiTPVPC0010, false);

                        String xmlDatosOperMoneda = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(9, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, seleccion + "", dccSelection, aftData);
                        String respuestaMoneda = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperMoneda, generation.getIdSesion());

                        // Si se ha rechazado no enviamos el identificador de moneda
                        if (!seleccion) dccSelection = null;

                        // With the choice rejected, addDccData receives null.
                        String xmlDatosOper0100_0200_0010_resp = addDccData(respuestaMoneda, dccSelection);

                        if (xmlDatosOper0100_0200_0010_resp != null) {
                            if (!"0".equals(RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion"))) {
                                if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                    final String resultado = RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Resultado");
                                    // Unlike the action 8 branch, a missing Resultado sends no
                                    // result message to the pinpad.
                                    if (resultado != null) {
                                        int result = resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                        byte[] bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                        connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                                    }
                                }
                            }

                            if ("17".equals(RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion"))) {
                                sendPinPadMsg0070(xmlDatosOper0100_0200_0010_resp, msgRecuperado, operativeData);
                            } else if ("10".equals(RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion"))) {
                                if (xmlDatosOper0100_0200_0010_resp.contains("DatosVisor")) {
                                    displayMessage = RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "MensajeSalida");
                                }
                            } else if ("24".equals(RedCLSXmlParser.parserCampoRespuesta(xmlDatosOper0100_0200_0010_resp, "Accion"))) {
                                // Accion 24 replaces the reply with the result of
                                // processMsg1004, which processPinPadSignature then receives.
                                xmlDatosOper0100_0200_0010_resp = processMsg1004(xmlDatosOper0100_0200_0010_resp, operativeData, aftData);
                            }
                        }

                        return processPinPadSignature(xmlDatosOper0100_0200_0010_resp, operativeData);
                    }

                    case 11: { // visualización de moneda
                        // Continue is sent first on older pinpads; parseDccSelection with true
                        // returns the view flag that travels with the server message.
                        byte[] bytesMsgViewMoneyContinua = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(bytesMsgViewMoneyContinua);
                        }

                        String dccViewMoney = parseDccSelection(respuestaiTPVPC0010, true);

                        String xmlDatosOperMoneda = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(action, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, dccViewMoney, dccSelection, aftData);

                        String respuestaMoneda = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperMoneda, generation.getIdSesion());

                        // These identifiers are kept from this reply; lowercase estado and
                        // resultado are read into fields, while the capitalised Resultado is what
                        // the pinpad result uses.
                        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "IdentificadorRTS");
                        this.orderId = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "Pedido");
                        this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "estado");
                        this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaMoneda, "resultado");

                        // Si se ha rechazado no enviamos el identificador de moneda
                        if (dccViewMoney.equals("false")) dccSelection = null;

                        String respuestaiTPVPC0010Dcc = addDccData(respuestaMoneda, dccSelection);

                        // Accion 99 sends MSG0020 with 0 whatever the PUP version.
                        if ("99".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion"))) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            connectionPinPad.sendMessage(msg);
                        } else {
                            if (!"0".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion"))) {
                                if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {

                                    String resultado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Resultado");
                                    // Denegada or a missing Resultado maps to 0, anything else to 1.
                                    int result = resultado == null || resultado.equalsIgnoreCase("Denegada") ? 0 : 1;
                                    byte[] bytesMsgRespuestaOperacion = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                                    connectionPinPad.sendMessage(bytesMsgRespuestaOperacion);
                                }
                            }
                        }
                        // con acción 10 se obtiene el mensaje de <MensajeSalida>
                        if ("17".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion"))) {
                            sendPinPadMsg0070(respuestaiTPVPC0010Dcc, msgRecuperado, operativeData);
                        } else if ("10".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion"))) {
                            if (respuestaiTPVPC0010Dcc.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "MensajeSalida");
                            }
                        } else if ("24".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010Dcc, "Accion"))) {
                            respuestaiTPVPC0010Dcc = processMsg1004(respuestaiTPVPC0010Dcc, operativeData, aftData);
                        }

                        return processPinPadSignature(respuestaiTPVPC0010Dcc, operativeData);
                    }

                    case 12: { // se envía al pinpad el mensaje 0020 con código 3
                        // The code 3 message goes to the pinpad unconditionally, before the reply
                        // is inspected further.
                        byte[] msgCancel = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 3, "");
                        connectionPinPad.sendMessage(msgCancel);

                        String envResp = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "EnvRespPinPad");
                        // Only when EnvRespPinPad is exactly true is the server's pinpad message
                        // relayed through processActionResponse with action 12; otherwise the
                        // first reply is returned as is.
                        if (envResp != null && envResp.equals("true")) {

                            String respuestaAccion = processActionResponse(respuestaiTPVPC0010, action, operativeData, aftData);

                            String acc = RedCLSXmlParser.parserCampoRespuesta(respuestaAccion, "Accion");
                            // The null checks cover a relayed reply without Accion.
                            if (acc != null && acc.equals("17")) {
                                sendPinPadMsg0070(respuestaAccion, msgRecuperado, operativeData);
                            } else if (acc != null && acc.equals("10")) {
                                if (respuestaAccion.contains("DatosVisor")) {
                                    displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaAccion, "MensajeSalida");
                                }
                            }
                            return processPinPadSignature(respuestaAccion, operativeData);
                        }
                        return respuestaiTPVPC0010;
                    }

                    case 21: {     // aplazamiento
                        // The first server reply is wrapped with 2 and handed to the app through
                        // pinPadInterface, which returns the chosen code; a code the data object
                        // rejects raises error 1026 naming that code.
                        RedCLSDeferPaymentData deferPaymentData = new RedCLSDeferPaymentData(respuestaiTPVPC0010, 2);
                        final String deferPayment = pinPadInterface.selectionDeferPayment(deferPaymentData);

                        if (deferPaymentData.isInvalidSelection(deferPayment)) {
                            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferPayment + " el cual no esta entre los posibles.", 1026);
                        }
                        String xmlDatosOperAplazamiento = generation.MSG_iTPVPC_0020_0100_0210_deferPayment(21, RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecuperado), operativeData, operativeData.getTipoPago(), currency, deferPayment);

                        String xmlRespuestaDiferPayment = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlDatosOperAplazamiento, generation.getIdSesion());

                        // Here the continue message for PUP version 16 or below is sent after the
                        // server reply, unlike actions 8, 9 and 11; newer pinpads get 0 for
                        // Denegada or a missing Resultado and 1 otherwise.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(msg);
                        } else {
                            String resultDifElem = RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Resultado");
                            int result = resultDifElem == null || resultDifElem.equalsIgnoreCase("Denegada") ? 0 : 1;
                            final byte[] msg = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), result, "");
                            connectionPinPad.sendMessage(msg);
                        }

                        DebugLogger.info(className, "respuestaiTPVPC0010_21:" + xmlRespuestaDiferPayment);

                        if ("17".equals(RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Accion"))) {
                            sendPinPadMsg0070(xmlRespuestaDiferPayment, msgRecuperado, operativeData);
                        } else if ("10".equals(RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "Accion"))) {
                            if (xmlRespuestaDiferPayment.contains("DatosVisor")) {
                                displayMessage = RedCLSXmlParser.parserCampoRespuesta(xmlRespuestaDiferPayment, "MensajeSalida");
                            }
                        }
                        return processPinPadSignature(xmlRespuestaDiferPayment, operativeData);
                    }
                    default:

                        try {
                            // Any other action, including 16 and 24 at this point, releases the
                            // pinpad and returns the first reply; a failure to release is only
                            // logged.
                            sendIdleMessage();
                        } catch (RedCLSProcesoErroneoException e) {
                            Log.w(className, "Can't put PinPad down");
                        }
                        return respuestaiTPVPC0010;
                }
            }
        }

        // Reached when the reply has no Accion or a non-numeric one: Codigo 9999 with Descripcion
        // Error becomes the message 9999: Error of error 1010.
        final String descripcion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Descripcion");
        final String codigo = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0010, "Codigo");
        throw new RedCLSProcesoErroneoException(codigo + ": " + descripcion, 1010);
    }

    /*
     * Runs the PIN pad side of a card operation: it reads the pad's reply, branches on its numeric
     * message id, and either forwards the data to an iTPVPC server or, when offline work is allowed
     * and there is no connection, decides locally and appends a record to an offline file. Replies are
     * awaited through helpers that read or resend at most twice and then throw error 1009. Several
     * fields are shared across methods: expectedCodes is cleared and refilled before each exchange,
     * generation is built from the first response read, and logFile changes when a file fills up.
     * processOfflineResponse must set authorizationResult and canAuthorizeOffline before
     * buildOfflineFinalMsg reads them to choose between the accepted and the denied message.
     */

    /**
     * Completes an offline operation from the pad's reply: it computes both offline result fields,
     * answers the pad according to the message type (0100, 0200, 0010 or 0102), and writes a
     * record when both results are 0. Protocol errors are logged and swallowed, so callers read
     * the outcome only from authorizationResult.
     */
    private void processOfflineResponse(RedCLSOperativeWithCardData operation,
                                        byte[] response, boolean isPinCheckNeeded) {
        // The header-less text; its first four characters choose the branch below.
        String msgSinCabeceras = RedCLSPupUtils.recuperaMsgSinCabeceras(response);

        try {
            String byPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
            //calculamos la respuesta a partir de los datos para ver si podemos hacer operación off:
            canAuthorizeOffline = TpvLibUtils.canAuthorizeOffline(
                    pinPadInterface.getContext(),
                    operation.getAmount(),
                    logFile);
            // First computed with the caller's isPinCheckNeeded; the 0100 branch without a PIN
            // check recomputes it with false, and the 0102 branch with true.
            authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                    pinPadInterface.getContext(),
                    byPinPad,
                    canAuthorizeOffline, isPinCheckNeeded);

            Logger.writeToFile("canAuthorizeOffline: " + canAuthorizeOffline + " isOpAuthorizedoffline:" + authorizationResult);
            if (msgSinCabeceras.startsWith("0100")) {
                //validamos campo pin:
                boolean isOldSap = false;
                // Character at index 8 of the header-less message; '1', '2' or '5' set isOldSap.
                // For example "0100abcd1…" has '1' there.
                String campoPin = msgSinCabeceras.substring(8, 9);
                if (campoPin.equalsIgnoreCase("1") || campoPin.equalsIgnoreCase("2") ||
                        campoPin.equalsIgnoreCase("5")) {
                    isOldSap = true;
                }

                String bloquePin = RedCLSXmlParser.parserCampoRespuesta(byPinPad,
                        "bloquepincifrado");

                // isOldSap with an encrypted PIN block sends an offline authorization with the
                // amount in cents padded to ten digits (12.34 becomes 1234, then "0000001234") and
                // handles the reply recursively with isPinCheckNeeded true. The return stops this
                // call from writing a second record; if the reply is null, the code continues to
                // the record step with the results computed above.
                if (isOldSap && bloquePin != null) {
                    byte[] offlineAuthResponse = sendOfflineAuthorization(
                            RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(operation.getAmount() * 100)), 10));
                    if (offlineAuthResponse != null) {
                        this.processOfflineResponse(operation, offlineAuthResponse, true);
                        return;
                    }
                } else {
                    // Runs only when no PIN check is needed, so inside the recursive call nothing
                    // is sent to the pad from this branch.
                    if (!isPinCheckNeeded) {
                        authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                                pinPadInterface.getContext(),
                                byPinPad,
                                canAuthorizeOffline, false);
                        // The 0110 answer; buildOfflineFinalMsg picks the accepted or denied form
                        // from the two result fields just computed.
                        byte[] trama = buildOfflineFinalMsg(response);

                        if (!isOldSap && authorizationResult == 0) {
                            /* Si no es sap viejo, y estamos autorizando offline, contestamos 0110.
                             * En funcion del 101msg que nos responda la tarjeta, debemos o no finalizar la transaccion.
                             * */
                            expectedCodes.clear();
                            expectedCodes.add(101);

                            // The pad's 101 reply decides the outcome, and validateOffline101 also
                            // sends the matching 0111 back to it.
                            byte[] response101 = sendAndAwaitResponse(
                                    trama,
                                    expectedCodes
                            );

                            String estado = RedCLSXmlParser.parserCampoRespuesta(
                                    validateOffline101(response101, operation), "estado");
                            // A missing estado throws NullPointerException, which the catch below
                            // does not handle.
                            Objects.requireNonNull(estado);
                            if (Integer.parseInt(estado) != 0) {
                                // A non-zero estado changes the result to -10, so the
                                // record-writing step below is skipped.
                                authorizationResult = -10;
                            }
                        } else {
                            /* Si es sap viejo, o no estamos autorizando offline,
                             * enviamos al PinPad la trama de finalización correcta o incorrecta,
                             * pero sin esperar ninguna respuesta.
                             * */
                            connectionPinPad.sendMessage(trama);
                        }
                    }
                }
            } else if (msgSinCabeceras.startsWith("0200")) {
                //Respondemos con el 0210:
                byte[] finalizar = RedCLSPupGenerationManager.MSG0210(
                        connectionPinPad.getConfigurationPinPad(),
                        1, "");
                // A 0200 is answered with 0210 and leaves both result fields as computed above.
                connectionPinPad.sendMessage(finalizar);
            } else if (msgSinCabeceras.startsWith("0010")) {
                //Respondemos con el 0020:
                byte[] finalizar = RedCLSPupGenerationManager.MSG0020(
                        connectionPinPad.getConfigurationPinPad(),
                        0, "");
                // A 0010 is answered with 0020, again without changing the result fields.
                connectionPinPad.sendMessage(finalizar);
            } else if (msgSinCabeceras.startsWith("0102")) {
                String estado = RedCLSXmlParser.parserCampoRespuesta(byPinPad, "estado");
                Objects.requireNonNull(estado);
                // For 0102 the pad's estado decides: non-zero sends one finish frame and sets -17,
                // which blocks the record; zero recomputes the result with the PIN check and sends
                // the other frame.
                if (Integer.parseInt(estado) != 0) {
                    byte[] finalizar = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000",
                            false);
                    connectionPinPad.sendMessage(finalizar);
                    authorizationResult = -17;
                } else {
                    authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(
                            pinPadInterface.getContext(),
                            byPinPad,
                            canAuthorizeOffline, true);
                    byte[] finalizar = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000",
                            false);
                    connectionPinPad.sendMessage(finalizar);
                }
            }

            //Escribimos la entrada offline:
            if ((canAuthorizeOffline == 0) && (authorizationResult == 0)) {
                //Calculamos el número de operaciones en el fichero:
                int numEntriesInFile = TpvLibUtils.readFileNumberLines(logFile);
                // The line count both numbers the new record and, through writeOfflineEntry,
                // triggers a new file at 100 lines.
                Logger.writeToFile("numEntriesInFile:" + numEntriesInFile);

                String entry;
                // An empty file first gets initMessage; both writes pass 0, so neither starts a
                // new file.
                if (numEntriesInFile == 0) {
                    this.writeOfflineEntry(initMessage, numEntriesInFile);
                    entry = buildOfflineLine(operation.getAmount(), msgSinCabeceras, numEntriesInFile);
                } else {
                    entry = buildOfflineLine(operation.getAmount(), msgSinCabeceras, numEntriesInFile);
                }
                writeOfflineEntry(entry, numEntriesInFile);
            }
        } catch (RedCLSProcesoErroneoException e) {
            // The operation is considered finished; the failure's code becomes the result, so an
            // operation whose record was not written is not reported as authorised.
            authorizationResult = e.getErrorCode();
            Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is finished - Return the response.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.writeToFile("Transaccion Offline fallida: " + errors);
        }
    }

    /**
     * Shows a message on the pad and waits for its 80 reply. Without a pad-supplied 0070, the text
     * comes from the hex MsgPinPad field of the server response, which must be present or
     * requireNonNull throws.
     */
    private void sendPinPadMsg0070(String operationResponse, byte[] response0070, RedCLSOperativeWithCardData operation) {
        try {
            byte[] finalizar;
            if (displayMessage != null) {
                //si ha llegado un un mensaje 070, lo mostramos
                finalizar = response0070;
            } else {

                /* Si no ha llegado un mensaje 070,
                 * adaptamos la operativa para mostrar algo al usuario en cualquier caso.
                 * */
                String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(operationResponse, "MsgPinPad");
                Objects.requireNonNull(msgPinPad);
                finalizar = RedCLSPupGenerationManager.MSG0070(
                        connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msgPinPad));
            }
            // The shared list is reset so only id 80 counts as the awaited reply.
            expectedCodes.clear();
            expectedCodes.add(80);

            finalizar = sendAndAwaitResponse(finalizar, expectedCodes);

            RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(finalizar));
            // Cleared so the next call builds its message from the server text unless a new 0070
            // arrives.
            displayMessage = null;

        } catch (RedCLSProcesoErroneoException e) {
            // Protocol errors are only printed; the caller gets no signal of failure.
            e.printStackTrace();
        }
    }

    /**
     * Reads replies until one carries an id in the given list, with at most two reads; any read or
     * parse exception is logged and counts as a read.
     */
    private byte[] readExpectedMessage(List<Integer> expectedListResponseByPinPad)
            throws RedCLSProcesoErroneoException {
        int recievedMsg = 0;
        byte[] response = null;
        int readCount = 0;

        do {
            try {
                response = connectionPinPad.readStreamTimeOut();
                String stringIDMsg = RedCLSPupUtils.recuperaStringIdMsg(response);

                // If parsing fails, recievedMsg keeps its last value, starting at 0, which is in
                // none of the lists used here.
                recievedMsg = Integer.parseInt(stringIDMsg);
            } catch (Exception e) {
                Log.e(getClass().getName(), "" + e.getLocalizedMessage());
            }

            readCount++;
        } while (!expectedListResponseByPinPad.contains(recievedMsg)
                && readCount < 2);

        // When neither read gave an expected id, it throws 1009 with the last id read; otherwise it
        // returns the last raw reply.
        if (!expectedListResponseByPinPad.contains(recievedMsg)) {
            throw new RedCLSProcesoErroneoException(
                    "The expected msg ( " + recievedMsg
                            + ")can not be read in " + 2
                            + "attempts", 1009);
        }

        return response;
    }

    /**
     * Checks that the pad is idle: it clears pending messages, sends 2001 and expects 2011.
     * Returns 0 only when the parsed reply id is 2011; an interrupted sleep, any protocol error or
     * another id gives -1.
     */
    private int checkIdleState() {
        byte[] response;

        //Limpiar la cola de mensajes.
        connectionPinPad.cleanQueue();
        try {
            byte[] estadoReposo = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(),
                    "");

            try {
                // A 300 ms pause between building the 2001 message and sending it.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(this.className, "Interrupted Exception in sleep (estadoReposo)");
                return -1;
            }

            expectedCodes.clear();
            expectedCodes.add(2011);

            response = sendAndAwaitResponse(
                    estadoReposo,
                    expectedCodes);

            String trama = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
                    response);

            if (parseMessageId(trama) == 2011) {
                return 0;
            }
        } catch (RedCLSProcesoErroneoException e) {
            // Ignore
        }
        return -1;
    }

    /**
     * Maps the numeric version held in the pad configuration to the version string given to
     * RedCLSiTPVPCGeneration. For example 185 gives "8.1"; any code not listed, including the 16
     * set by setPupVersionFromResponse, gives "6.1".
     */
    private String getPupVersionForCode(int responseCode) {
        switch (responseCode) {
            case 14:
                return "4.1";
            case 15:
                return "5.1";
            case 171:
                return "7.1";
            case 184:
            case 185:
            case 186:
            case 187:
            case 190:
            case 191:
            case 202:
                return "8.1";
            default:
                return "6.1";
        }
    }

    /**
     * Reads the pad's first reply to an operation and routes it by id. It returns the server
     * result, a "||"-joined card string for plain or secured-BIN data, the parsed reply for
     * offline handling, or null when no case returns a value; card refusals and unexpected ids
     * throw.
     */
    private String processOperationResponse(RedCLSOperativeWithCardData operation,
                                            AFTData aftData) throws RedCLSProcesoErroneoException {
        // A local list, separate from the shared expectedCodes, of the ids allowed as a first
        // reply.
        ArrayList<Integer> expectedRecievedMsg = new ArrayList<Integer>();

        expectedRecievedMsg.add(100);
        expectedRecievedMsg.add(10);
        expectedRecievedMsg.add(102);
        expectedRecievedMsg.add(200);
        expectedRecievedMsg.add(300);
        expectedRecievedMsg.add(400);

        byte[] response = this.readExpectedMessage(expectedRecievedMsg);
        // Parsed form of the reply, used both for the id and for every field read below.
        String responseXml = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(),
                response);
        // Identificador de mensaje recibido:
        int receivedtID = parseMessageId(responseXml);

        // The raw header-less reply is passed as the Msg2010 argument of the generation built
        // here.
        if (generation == null) {
            // Inicializamos la clase iTPVPC Generation
            generation = new RedCLSiTPVPCGeneration(
                    connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                    getTerminalData().getFuc(),
                    getTerminalData().getTerminal(),
                    getPupVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()),
                    "Msg2010",
                    RedCLSPupUtils.recuperaMsgSinCabeceras(response),
                    getTerminalData().getMerchantKey(),
                    pinPadInterface.getContext(), getTerminalData().getTerminalKey(), getTerminalData().getFirmaUnica(),
                    getTerminalData().getIdTerminalE());
        }

        switch (receivedtID) {
            case 100:
                String estado = RedCLSXmlParser.parserCampoRespuesta(responseXml, "estado");
                Objects.requireNonNull(estado);
                int estadoInt =  Integer.parseInt(estado);
                // estado 0 and 4 continue; 1, 2 and 3 throw with codes 1024, 1005 and 1025; any
                // other value breaks out and the method returns null.
                switch (estadoInt) {
                    case 4:
                    case 0:
                        // Comprobar si la terminal tiene capacidad para trabajar en
                        // modo offline y si tiene conexión.
                        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
                        Logger.writeToFile("canOperateoffline:" + canOperateOffline + " has connection:" + hasConnection);
                        // Goes online when offline work is not allowed or a connection exists; the
                        // offline path needs both canOperateOffline and no connection.
                        if (!canOperateOffline || hasConnection) {
                            //Establecemos conexión con iTPVPC
                            String respuestaServer = dispatchOperation(
                                    "trataOperacionPinPad",
                                    "datosOperXML",
                                    generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null,
                                            RedCLSPupUtils.recuperaMsgSinCabeceras(response),
                                            operation, operation.getTipoPago(), currency,
                                            null, aftData),
                                    generation.getIdSesion());
                            // The server's numeric action decides the next step.
                            String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaServer, "Accion");

                            //Si accion es nula es porque la respuesta no corresponde a la esperada, se tiene que cancelar la transacción
                            if (accion == null || accion.equals("") || !RedCLSiTPVPCUtils.isNumeric(accion)) {
                                return respuestaServer;
                            }
                            // Procesar tratamiento de la operación
                            // Se devuelve la acción resultante del tratamiento iTPVPC
                            int resultOpe = Integer.parseInt(accion);
                            // Action codes 5, 6, 7, 16, 20 and 24 each hand off to a helper; any
                            // other code, and action 5 without MsgPinPad, breaks and leads to the
                            // final return of null.
                            switch (resultOpe) {
                                case 5:
                                    if (respuestaServer.contains("MsgPinPad")) {
                                        String msgPinPad =
                                                RedCLSXmlParser.parserCampoRespuesta(
                                                        respuestaServer, "MsgPinPad");
                                        // The ARC is taken from the pad message before
                                        // processPinPadSignature runs and, when found, added to its
                                        // result.
                                        arcValue = RedCLSiTPVPCUtils.analizarTagEmv8AARC(
                                                msgPinPad);
                                        String resultado = processPinPadSignature(respuestaServer, operation);
                                        if (arcValue != null) {
                                            resultado = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resultado, "ARC", arcValue);
                                        }
                                        return resultado;
                                    }
                                    break;
                                case 6:
                                    return handleCurrencyChoice(
                                              respuestaServer,
                                              responseXml,
                                              response,
                                              operation,
                                              aftData);
                                case 7:
                                    return processDccOperation(
                                              respuestaServer,
                                              resultOpe,
                                              response,
                                              operation,
                                              aftData);
                                case 16:
                                    return processAuthorizationResponse(respuestaServer,
                                              operation);
                                case 20:      // Aplazamiento del pago
                                    String resultado =
                                            handleDeferPayment(respuestaServer, response, operation);
                                    if (arcValue != null) {
                                        resultado = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resultado, "ARC", arcValue);
                                    }
                                    return resultado;
                                case 24:
                                    return processMsg1004(respuestaServer, operation,
                                              aftData);
                            }
                        } else {
                            // Operar en offline
                            if (aftData != null){
                                // Operations with AFT data are refused offline: the result becomes
                                // -9, the refusal is logged and null is returned.
                                authorizationResult = TpvLibUtils.DENEGADA_OPERACION_NO_PERMITIDA;
                                Logger.writeToFile("Operacion OFF con datos AFT no permitida");
                                return null;
                            }
                            // Offline handling runs on the raw reply, and the parsed reply is
                            // returned to the caller.
                            processOfflineData(operation, response);
                            Logger.writeToFile("Resultado operacion off lectura MSG0100: " + responseXml);
                            return responseXml;
                        }

                        break;
                    case 2: // Operación cancelada
                        throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                    case 3: // Aplicación incorrecta
                        throw new RedCLSProcesoErroneoException("0100 - Aplicación incorrecta",
                                1025);
                    case 1: // Tarjeta no válida
                        throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }
                break;
            case 200:
                String cifradoTarjeta = RedCLSXmlParser.parserCampoRespuesta(responseXml, "cifradotarjeta");
                Objects.requireNonNull(cifradoTarjeta);
                // A cifradotarjeta of 0 means plain card data, returned as "1||pan||caducidad"; a
                // non-numeric value throws NumberFormatException.
                if (Integer.valueOf(cifradoTarjeta) == 0) {
                    // Datos de tarjeta sin cifrar
                    String tipoOperacion = "1";

                    String pan =
                            RedCLSXmlParser.parserCampoRespuesta(responseXml, "numerotarjeta");
                    String caducidad = RedCLSXmlParser.parserCampoRespuesta(responseXml, "caducidad");
                    return tipoOperacion + "||" + pan + "||" + caducidad;
                } else {
                    // Petición de respuesta cifrada al servidor iTPVPC
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        //Operativa normal on-line
                        return processOperation(response, operation, aftData);
                    } else {
                        // operar en offline
                        processOfflineData(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0200: " + responseXml);
                        return responseXml;
                    }
                }
            case 400:
                // Secured BIN cards are returned directly as a "||"-joined string instead of going
                // to the server.
                if (isSecuredBin(responseXml)) {
                    //Parámetros a enviar.
                    String tipoOperacion = "3";
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista2");
                    String tipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(responseXml, "tipotarjeta");
                    // tipotarjeta maps as follows: "1" gives "4", "3" gives "2", "4" keeps "3",
                    // and any other value is used as it is (for example "2" gives
                    // "2||pista1||pista2"). A missing tipotarjeta makes the switch throw
                    // NullPointerException.
                    switch (tipoTarjeta) {
                        case "1":
                            tipoOperacion = "4";
                            break;
                        case "3":
                            tipoOperacion = "2";
                            break;
                        case "4":
                            break;
                        default:
                            tipoOperacion = tipoTarjeta;
                            break;
                    }
                    try {
                        // Se añade el id de peticion si viene en la respuesta
                        if (responseXml != null && responseXml.contains("peta")) {
                            String idPeticion = RedCLSXmlParser.parserCampoRespuesta(responseXml, "peta");
                            return tipoOperacion + "||" + pista1 + "||" + pista2 + "||" +
                                    idPeticion;
                        }
                    } catch (NullPointerException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Logger.writeToFile("Excepcion al obtener tags EMV: " + errors.toString());
                    }
                    return tipoOperacion + "||" + pista1 + "||" + pista2;
                } else {
                    //tomamos la respuesta. la enviamos a TPVPC y nos dará la respuesta.
                    //Operativa normal on-line
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        return dispatchPinPadMessage(response, operation);
                    } else {
                        processOfflineData(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0400: " + responseXml);
                        return responseXml;
                    }
                }
            case 102:
                // Obtenemos el estado de la respuesta
                String estadoNVRAM = RedCLSXmlParser.parserCampoRespuesta(responseXml, "estado");
                Objects.requireNonNull(estadoNVRAM);
                // A 0102 with estado 1 is a refused card; any other estado goes on to the online
                // or offline handling.
                if (Integer.parseInt(estadoNVRAM) == 1) {
                    // Tarjeta no válida
                    throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }
                if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    return processEmvOffline(response, operation,
                            aftData);
                } else {
                    processOfflineData(operation, response);
                    Logger.writeToFile("Lectura offline MSG0102: devolvemos null");
                    return responseXml;
                }
            case 10:
                if (isSecuredBin(responseXml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(responseXml, "pista2");
                    String contactless = RedCLSXmlParser.parserCampoRespuesta(responseXml, "contactless");
                    String tipoOperacion = "3";

                    // El valor 1 de contactless se trata igual que el valor 4
                    if (contactless.equalsIgnoreCase("1")) {
                        contactless = "4";
                    }
                    if (!contactless.equalsIgnoreCase("4")) {
                        tipoOperacion = contactless;
                    }

                    return tipoOperacion + "||" + pista1 + "||" + pista2;
                } else {
                    if (!canOperateOffline || RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        //Operativa normal on-line
                        return handlePinPadResponse(response, operation,
                                aftData);
                    } else {
                        processOfflineData(operation, response);
                        Logger.writeToFile("Resultado operacion off lectura MSG0010: " + responseXml);
                        return responseXml;
                    }
                }
            // Also reached by id 300, which readExpectedMessage accepts but no case handles.
            default: // Respuesta incorrecta
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(responseXml)
                        + ") no esperado, se esperaba un 0100 o 0200",
                        1009);
        }
        // Reached only when the 100 branch breaks without returning.
        return null;
    }

    /**
     * Valida el MSG0101 recibido en la operativa offline y envía al PinPad el MSG0111 correspondiente.
     * @param msgFromPinPad Mensaje recibido del PinPad
     * @param operation Operación a realizar
     * @return La trama procesada del mensaje recibido, o null si no se ha podido procesar
     */
    private String validateOffline101(byte[] msgFromPinPad, RedCLSOperativeWithCardData operation) {
        String trama = null;

        try {
            trama = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msgFromPinPad);
            // Only id 101 causes a 0111 to be sent; any other id returns the parsed message
            // without answering the pad.
            int receivedtID = parseMessageId(trama);

            //validación MSG0101
            if (receivedtID == 101) {
                //Comprobamos los tags
                boolean checkEMV = Boolean.TRUE.equals(RedCLSiTPVPCUtils.analizarTagEmv9F27(msgFromPinPad));

                // A TC cryptogram with a non-empty tipoinformacion (a digitised signature) gets
                // 0111 mode 2; a TC cryptogram without it, any other cryptogram and a missing 9F27
                // tag get mode 1.
                if (checkEMV) {
                    //El criptograma es de tipo TC y se procede a comprobar la firma
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                    //Comprobar firma
                    String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(trama, "tipoinformacion");
                    if (tipoInformacion != null && !tipoInformacion.equals("")) {
                        // Enviar MSG0111 con parametros 2 mostrando firma al usuario
                        Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                                connectionPinPad.getConfigurationPinPad(),
                                2, operation.getProprietaryData());
                        connectionPinPad.sendMessage(finalizar);
                    } else {
                        // Enviar MSG0111 con parametros 1 para finalización de transacción
                        Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                        byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                                connectionPinPad.getConfigurationPinPad(),
                                1, operation.getProprietaryData());
                        connectionPinPad.sendMessage(finalizar);
                    }
                } else {
                    //El criptograma no es de tipo TC, finalizamos transacción
                    byte[] finalizar = RedCLSPupGenerationManager.MSG0111(
                            connectionPinPad.getConfigurationPinPad(),
                            1, operation.getProprietaryData());
                    connectionPinPad.sendMessage(finalizar);
                }
            }

        } catch (RedCLSProcesoErroneoException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            // If parsing failed, trama stays null; if the send failed, the already parsed message
            // is returned.
            Logger.writeToFile("validate offline 101 exception: " + errors);
        }

        return trama;
    }

    /**
     * Sets the configured pad version from a reply string. Characters 56 to 58 are compared with
     * 171, 184–187, 190, 191 and 202 when the length exceeds 59; for example a 60-character reply
     * with "185" at index 56 sets 185. Otherwise, two '0' characters at indexes 42 and 43 (with
     * length over 44) set 16, and any other reply leaves the version unchanged.
     */
    private void setPupVersionFromResponse(String response8001) {
        // Asignamos la version de PUP en run time a partir de la respuesta
        if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("171")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(171);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("184")) {
        	connectionPinPad.getConfigurationPinPad().setPupVersion(184);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("185")) {
        	connectionPinPad.getConfigurationPinPad().setPupVersion(185);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("186")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(186);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("187")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(187);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("190")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(190);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("191")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(191);
        } else if (response8001.length() > 59 && response8001.substring(56, 59).equalsIgnoreCase("202")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(202);
        } else if (response8001.length() > 44 &&
                response8001.charAt(42) == '0' &&
                response8001.charAt(43) == '0') {
            connectionPinPad.getConfigurationPinPad().setPupVersion(16);
        }
    }

    /**
     * Appends one record to logFile. At 100 or more existing lines it first switches to a new file
     * in offlineDirectory and writes initMessage there with a count of 0, so the header line comes
     * before the entry.
     */
    private void writeOfflineEntry(String entry, int numEntriesInFile) {
        if (numEntriesInFile >= 100) {
            Logger.writeToFile("Hay mas de 100 registros offline, creamos nuevo fichero");
            String offlineFileName = buildFileName();
            logFile = new File(offlineDirectory.getPath(), offlineFileName);
            Logger.writeToFile("WriteToFile creamos un fichero nuevo porque ya hemos completado todas las lineas de uno");
            writeOfflineEntry(initMessage, 0);
        }

        // Append mode keeps earlier records; write errors are logged and the entry is lost without
        // telling the caller.
        try (FileOutputStream output = new FileOutputStream(logFile, true)) {
            output.write(entry.getBytes());
        } catch (Exception e) {
            Log.e("exception writing file", "cannot write offline operation");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.writeToFile("cannot write offline operation: " + errors);
        }
    }

    /**
     * Sends a message, split into fragments when needed, and reads one reply, resending up to two
     * times in all. It returns at once on an expected id and also on a non-numeric id (that reply
     * is returned without a retry); a timeout or an unexpected id triggers a resend.
     */
    private byte[] sendMessageAndReadExpected(
            String message, List<Integer> expectedListResponseByPinPad,
            int fractionManagementId)
            throws RedCLSProcesoErroneoException {

        byte[] response = null;
        int intentos = 0;

        // Enviar por Bluetooth, si es necesario fraccionaremos el mensaje a enviar.
        do {
            connectionPinPad.sendMessageFractionated(connectionPinPad, message,
                    fractionManagementId);

            try {
                response = connectionPinPad.readStreamTimeOut();
                //Comprobamos si el mensaje recibido es uno de los esperados en esta cola
                int msgReceived;
                try {
                    msgReceived = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e) {
                    Log.w(className, "NumberFormatException in getting ID msg in sendMsgWithExpectedListResponseAndRetryMsgFraccionated.");
                    // The break exits before the counter is incremented, so a reply read on the
                    // second attempt still reaches the return.
                    break; //No nos intentamos recuperar en caso de error por lectura del mensaje.
                }
                if (expectedListResponseByPinPad.contains(msgReceived)) {
                    break;
                }
            } catch (TimeoutException e) {
                Log.e(getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible");
            }
            intentos++;
        } while (intentos < 2);  // Si el mensaje recibido no es el esperado en maximo 2 intentos
        // se retorna error.
        if (intentos == 2) {
            // After two failed attempts the pad is put down before error 1009 is thrown; a failure
            // there is only logged.
            try {
                sendIdleMessage();
            } catch (RedCLSProcesoErroneoException pinPadDwnException) {
                Log.w(className, "Can't put PinPad down");
            }

            throw new RedCLSProcesoErroneoException(
                    "Class:" + this.getClass().getName() +
                            " No more retries possible, the expected response msg can not be read in "
                            + 2 + "attempts", 1009);
        }
        return response;
    }

    /**
     * Builds the 0110 answer without headers. The accepted form, used only when both result fields
     * are 0, embeds an authorization code derived from the header-less reply and the next offline number;
     * anything else gets the fixed denied frame.
     */
    private byte[] buildOfflineFinalMsg(byte[] response) {
        String responseAsStringWithoutHeader = RedCLSPupUtils.recuperaMsgSinCabeceras(response);
        String dataToSend;
        if ((authorizationResult == 0) && (canAuthorizeOffline == 0)) {
                              /* 0110006000248A0259338906375158 */
            dataToSend = "0110006000248A0259338906"
                    + RedCLSiTPVPCUtils.generateCodAut(responseAsStringWithoutHeader) + "00030003%ACEPTADA"
                    + nextOfflineNumber() + "%@000";
        } else {
            // Operación denegada
                      /* 011000260008 8A023035 %%@ */
            dataToSend = "0110002600088A023035%%@000";
        }

        return RedCLSPupGenerationManager.finalizacionMSGSinCabecera(dataToSend, false);
    }

    /*
     * Runs the PIN pad side of a card payment by relaying messages between the PIN pad and the iTPVPC
     * host, and acting on the host's XML replies. Each step wraps the PIN pad bytes into an iTPVPC XML
     * request, sends it through dispatchOperation, and reads the reply's Accion and related fields to
     * choose the next step. The steps share mutable state: the host identifiers (rtsId, orderId,
     * status, result) are overwritten on every parsed reply, and dccSelection set by parseDccSelection
     * is later read by processPinPadResponse0100 and addDccData. parseDccSelection must therefore run
     * first for currency data to reach those steps; until then dccSelection stays null and addDccData
     * leaves responses unchanged.
     */

    private RedCLSConnectionPinPad getConnectionPinPad() {
        return this.connectionPinPad;
    }

    // Processes and performs operations related to a message type 0100.
    private String processPinPadResponse0100(int messageId, byte[] message, RedCLSOperativeWithCardData integrationData, String tipoEntidad, AFTData aftData) throws RedCLSProcesoErroneoException {
        String respuestaiTPVPC0100;
        // Wraps the PIN pad message, stripped of its headers, into an iTPVPC request together with
        // the operation data, payment type, currency, the current dccSelection (null when no
        // currency choice was made) and the AFT data.
        String xmlMsg100 = this.generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(messageId, RedCLSPupUtils.recuperaMsgSinCabeceras(message), integrationData, integrationData.getTipoPago(), this.currency, tipoEntidad, this.dccSelection, aftData);
        // Every host call in this class uses the same remote method and parameter name plus the
        // generator's session id, so the host ties the request to the ongoing session.
        respuestaiTPVPC0100 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg100, this.generation.getIdSesion());
        DebugLogger.info(this.className, "respuestaiTPVPC0100moneda:" + respuestaiTPVPC0100);

        // Stored in fields rather than locals so that later steps, such as
        // processPinPadMessage0110, start from the host's latest identifiers.
        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "IdentificadorRTS");
        this.orderId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "resultado");
        String action = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "Accion");
        String endPinPad = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "EnvRespPinPad");

        // Accion is accepted as "05" or "5", so a numeric code with or without its leading zero
        // takes this branch; EnvRespPinPad must also be exactly the string "true".
        if ((action != null) && (action.equals("05") || action.equals("5")) && (endPinPad != null) && endPinPad.equals("true")) {
            // Extracts the ARC from EMV tag 8A of the MsgPinPad field and keeps it in arcValue;
            // this branch then builds the operation response and returns through processPinPadSignature
            // instead of returning the raw host reply.
            this.arcValue = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "MsgPinPad"));
            String dccResponse = processDccEmv(respuestaiTPVPC0100, integrationData, true);
            return processPinPadSignature(dccResponse, integrationData);
        } else if ((action != null) && action.equals("16") && (endPinPad != null) && endPinPad.equals("true")) {
            respuestaiTPVPC0100 = processAuthorizationResponse(respuestaiTPVPC0100, integrationData);
        } else if ((action != null) && action.equals("24")) {
            respuestaiTPVPC0100 = processMsg1004(respuestaiTPVPC0100, integrationData, aftData);
        }

        // For any other Accion, or when Accion is missing, the host reply is returned exactly as
        // received.
        return respuestaiTPVPC0100;
    }

    /**
     * Add DCC information data to the response to be displayed in the details.
     *
     * @param xmlresp     XML response to modify.
     * @param dccSelection DCC information.
     * @return The modified XML response (includes the DCC information).
     */
    private String addDccData(String xmlresp, RedCLSDccSelectionData dccSelection) {
        // Add data DCC.
        String respuestaAux = xmlresp;

        // With no currency selection recorded, the response is returned untouched, so operations
        // without DCC pass straight through.
        if (dccSelection == null) {
            return xmlresp;
        }

        try {
            // Each addition takes the previous call's output as input, so the fields are chained
            // in this order into a single XML string.
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(xmlresp, "ImporteOriginal", dccSelection.getOriginalAmount());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "MonedaOriginal", dccSelection.getOriginalCurrency());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "ImporteDivisa", dccSelection.getCurrencyChangeAmount());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "ImporteDivisa", dccSelection.getCurrencyChangeAmount());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "CodigoDivisa", dccSelection.getCurrencyChangeCode());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "CodigoDivisa", dccSelection.getCurrencyChangeCode());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "NombreDivisa", dccSelection.getCurrencyChangeName());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "SimboloDivisa", dccSelection.getCurrencyChangeSymbol());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "PorcentajeComision", dccSelection.getPercentageCommission());
            if (dccSelection.getPercentageCommission() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "PocentajeComision", dccSelection.getPercentageCommission());
            }
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "TasaDivisaConComision", dccSelection.getCurrencyRateWithCommission());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "TasaDivisaSinComision", dccSelection.getCurrencyRateWithOutCommission());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "NombreEntTermAct", dccSelection.getNameEntTermAct());
            // Optional values are appended only when present, so their elements are missing from
            // the response instead of being written empty.
            if (dccSelection.getDecTasaConversion() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "DecTasaDivisa", dccSelection.getDecTasaConversion() + "");
            }
            if (dccSelection.getBanco() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "Banco", dccSelection.getBanco());
            }
            if (dccSelection.getDiferencialCambio() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "DiferencialCambio", dccSelection.getDiferencialCambio());
            }
            if (dccSelection.getTasaConversion() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "TasaCambio", dccSelection.getTasaConversion());
            }
            if (dccSelection.getFechaValidezCambio() != null) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "FechaValidezCambio", dccSelection.getFechaValidezCambio());
            }
            // PorcentajeECB is written only when true, so its element is either absent or carries
            // the text "true".
            if (dccSelection.isPorcentajeECB()) {
                respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "PorcentajeECB", dccSelection.isPorcentajeECB() + "");
            }
        } catch (RedCLSProcesoErroneoException e) {
        }
        // If any addition throws, the later additions are skipped and the XML extended up to that
        // point is returned instead of the exception.
        return respuestaAux;
    }

    /**
     * Processes and performs operations related to type 0110 message.
     * Send message 0111.
     *
     * @param respuestaiTPVPC iTPVPC response carrying the 0110 message.
     * @param integrationData Operation data.
     * @return The XML generated from all the operations performed.
     * @throws RedCLSProcesoErroneoException Failure in the process.
     */
    private String processPinPadMessage0110(String respuestaiTPVPC, RedCLSOperativeWithCardData integrationData) throws RedCLSProcesoErroneoException {
        // Refreshes the shared identifiers from the reply that carried the 0110, before any PIN
        // pad exchange.
        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "IdentificadorRTS");
        this.orderId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "resultado");

        RedCLSConfigurationPinPadData configurationPinPad = this.connectionPinPad.getConfigurationPinPad();
        String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "MsgPinPad");
        // MsgPinPad is required here: a reply without it stops with a NullPointerException before
        // anything is sent to the PIN pad.
        Objects.requireNonNull(msgPinPad);
        // MsgPinPad arrives hex-encoded and is converted with hexToString before the 0110 bytes
        // are built with the PIN pad configuration.
        byte[] msgByte0110 = RedCLSPupGenerationManager.MSG0110(configurationPinPad, RedCLSiTPVPCUtils.hexToString(msgPinPad));

        // Send message 0110 and receive response.
        this.expectedCodes.clear();
        // The expected list is cleared first so that only 101 is awaited, and codes left over from
        // a previous exchange are not accepted.
        this.expectedCodes.add(101);

        // Send and received data Msg0101.
        byte[] bytes0101 = sendAndAwaitResponse(msgByte0110, this.expectedCodes);

        // Method that processes the request received.
        String xmlResp = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), bytes0101);

        // We recover the id.
        int id = parseMessageId(xmlResp);

        // Any reply other than 0101 ends the operation with error 1009.
        if (id == 101) {
            // The result has three states: null when tag 9F27 is missing, true when the cryptogram
            // is accepted, and false when it is declined. Each state sends a 0111 with a different
            // value.
            Boolean checkTagCryptogramFlag9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(bytes0101);

            // Missing tag: the PIN pad is told to stop, the 0101 is still forwarded to the host,
            // and the host reply is returned directly without passing through processPinPadSignature.
            if (checkTagCryptogramFlag9F27 == null) {
                Log.i(this.className, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacci\u00f3n.");
                // Sending Msg0111.
                byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, integrationData.getProprietaryData());
                this.connectionPinPad.sendMessage(msg0111);
                this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "IdentificadorRTS");
                this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "estado");
                this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "resultado");

                String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), this.rtsId, integrationData, integrationData.getTipoPago(), this.currency);
                return dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());
            } else {
                String respuestaiTPVPC0101;
                // Position of the closing PinPad tag in the incoming reply, used to insert a flag
                // element. Adding 9, the length of "</PinPad>", places the insertion just after
                // the tag: if the tag starts at index 40, the text is split at 49.
                int pinPadEnd = respuestaiTPVPC.indexOf("</PinPad>");

                // Unboxing is safe here because the null case was handled above.
                if (checkTagCryptogramFlag9F27) {
                    Log.i(this.className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");

                    // xmlResp is reused to hold only the tipoinformacion value from the processed
                    // 0101. An empty or missing value is treated as no captured signature.
                    xmlResp = RedCLSXmlParser.parserCampoRespuesta(xmlResp, "tipoinformacion");
                    if ((xmlResp == null) || xmlResp.equals("")) {
                        Log.i(this.className, "No se ha encontrado firma digitalizada. Transacci\u00f3n finalizada.");
                        // Sending Msg0111.
                        byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 1, integrationData.getProprietaryData());
                        this.connectionPinPad.sendMessage(msg0111);
                        String firmaPinPadCancelada = "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>";
                        // On this path the host is not contacted, and the original reply, with the
                        // cancelled-signature flag added, goes on to processPinPadSignature.
                        respuestaiTPVPC = respuestaiTPVPC.substring(0, pinPadEnd + 9) + firmaPinPadCancelada + respuestaiTPVPC.substring(pinPadEnd + 9);
                    } else {
                        Log.i(this.className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        // Sending Msg0111.
                        byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 2, integrationData.getProprietaryData());
                        this.connectionPinPad.sendMessage(msg0111);
                        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "IdentificadorRTS");
                        this.status = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "estado");
                        this.result = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "resultado");
                        // With a signature present, the 0101 is forwarded to the host, and the
                        // flag is inserted into the host's reply rather than into the incoming
                        // one.
                        String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), this.rtsId, integrationData, integrationData.getTipoPago(), this.currency);
                        respuestaiTPVPC0101 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());

                        // The tag is looked up again because the insertion now applies to the
                        // host's reply, whose layout differs from respuestaiTPVPC.
                        int replyPinPadEnd = respuestaiTPVPC0101.indexOf("</PinPad>");
                        String firmaPinpadRealizada = "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
                        respuestaiTPVPC = respuestaiTPVPC0101.substring(0, replyPinPadEnd + 9) + firmaPinpadRealizada + respuestaiTPVPC0101.substring(replyPinPadEnd + 9);
                    }
                } else {
                    // Declined cryptogram: the 0111 is sent with the same value as the missing-tag
                    // case, but here the host's reply to the 0101 goes on to processPinPadSignature.
                    Log.i(this.className, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");
                    // Sending Msg0111.
                    byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, integrationData.getProprietaryData());
                    this.connectionPinPad.sendMessage(msg0111);

                    String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "IdentificadorRTS"), integrationData, integrationData.getTipoPago(), this.currency);
                    respuestaiTPVPC = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());
                }
            }
        } else {
            throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + id + " donde se espera un 0101", 1009);
        }

        // Receives whichever XML the branch produced: the flagged original reply, the flagged host
        // reply, or the plain host reply.
        return processPinPadSignature(respuestaiTPVPC, integrationData);
    }

    /**
     * Always passes true as the last argument of sendITPVPCRequest, so every host call in
     * this class uses that mode.
     */
    private String dispatchOperation(String metodo, String nombreParametro, String xmlRequest, String idSesion) throws RedCLSProcesoErroneoException {
        return sendITPVPCRequest(metodo, nombreParametro, xmlRequest, idSesion, true);
    }

    /**
     * Process the different values received from the currency change code if PIN PAD provides.
     *
     * @param xml      XML with currency data.
     * @param showAlert Determines whether the user is asked to select the currency.
     * @return Selected currency value (PIN PAD).
     */
    private String parseDccSelection(String xml, boolean showAlert) throws RedCLSProcesoErroneoException {
        // Stays null when no alert is shown. It is only filled from the user's choice.
        String currencyChangeId = null;

        // Replaces any earlier selection, so later calls to addDccData and
        // processPinPadResponse0100 see only the data parsed here.
        dccSelection = new RedCLSDccSelectionData();

        // Each value is read first from its own element. When that is absent, most values fall
        // back to an attribute of the ImporteDivisa element, and the original currency falls back
        // to one on ImporteOriginal.
        dccSelection.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(xml, "ImporteOriginal"));
        // The presence checks search the raw XML text, so a tag name appearing anywhere in it
        // counts as present.
        if (!xml.contains("ImporteOriginal")) {
            // Amount getter.
            dccSelection.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(xml, "Importe"));
        }

        dccSelection.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(xml, "MonedaOriginal"));
        if (!xml.contains("MonedaOriginal")) {
            dccSelection.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(xml, "Moneda"));
        }
        if (dccSelection.getOriginalCurrency() == null) {
            dccSelection.setOriginalCurrency(RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteOriginal"));

        }

        dccSelection.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(xml, "ImporteDivisa"));
        dccSelection.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(xml, "ImporteDivisa"));
        dccSelection.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(xml, "CodigoDivisa"));
        dccSelection.setCurrencyChangeCode(dccSelection.getCurrencyChangeCode());
        // Currency code and ISO code fall back together to the codMoneda attribute when the
        // element is missing or empty, so the two stay equal.
        if ((dccSelection.getCurrencyChangeCode() == null) || dccSelection.getCurrencyChangeCode().isEmpty()) {
            String codMoneda = RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteDivisa");
            dccSelection.setCurrencyChangeCode(codMoneda);
            dccSelection.setCurrencyChangeCode(codMoneda);
        }
        if (dccSelection.getCurrencyChangeCode() == null) {
            String codISO = RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteDivisa");
            dccSelection.setCurrencyChangeCode(codISO);

        }
        if (xml.contains("NombreDivisa")) {
            dccSelection.setCurrencyChangeName(RedCLSXmlParser.parserCampoRespuesta(xml, "NombreDivisa"));
        }
        if (dccSelection.getCurrencyChangeName() == null) {
            String nombre = RedCLSXmlParser.parserAtributte(xml, "nombreMoneda", "ImporteDivisa");
            dccSelection.setCurrencyChangeName(nombre);
        }
        // Some presence checks ignore case by lowercasing both sides with the default locale,
        // while others such as NombreDivisa are case-sensitive.
        if (xml.toLowerCase(Locale.getDefault()).contains("SimboloDivisa".toLowerCase(Locale.getDefault()))) {
            dccSelection.setCurrencyChangeSymbol(RedCLSXmlParser.parserCampoRespuesta(xml, "SimboloDivisa"));
        }
        if ((dccSelection.getCurrencyChangeSymbol() == null) || dccSelection.getCurrencyChangeSymbol().isEmpty()) {
            String simbolo = RedCLSXmlParser.parserAtributte(xml, "simboloDivisa", "ImporteDivisa");
            dccSelection.setCurrencyChangeSymbol(simbolo);
        }

        if (xml.contains("TasaDivisaSinComision")) {
            dccSelection.setCurrencyRateWithOutCommission(RedCLSXmlParser.parserCampoRespuesta(xml, "TasaDivisaSinComision"));
        }
        if ((dccSelection.getCurrencyRateWithOutCommission() == null) || dccSelection.getCurrencyRateWithOutCommission().isEmpty()) {
            String sinComision = RedCLSXmlParser.parserAtributte(xml, "tasaDivisaSinComision", "ImporteDivisa");
            dccSelection.setCurrencyRateWithOutCommission(sinComision);
        }
        if (xml.contains("TasaDivisaConComision")) {
            dccSelection.setCurrencyRateWithCommission(RedCLSXmlParser.parserCampoRespuesta(xml, "TasaDivisaConComision"));
        }
        if ((dccSelection.getCurrencyRateWithCommission() == null) || dccSelection.getCurrencyRateWithCommission().isEmpty()) {
            String conComision = RedCLSXmlParser.parserAtributte(xml, "tasaDivisaConComision", "ImporteDivisa");
            dccSelection.setCurrencyRateWithCommission(conComision);
        }

        // PorcentajeComision takes priority. The PocentajeComision element is read only when the
        // first is absent.
        if (!xml.contains("PorcentajeComision")) {
            if (xml.contains("PocentajeComision")) {
                dccSelection.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(xml, "PocentajeComision"));
            }
        } else {
            dccSelection.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(xml, "PorcentajeComision"));
        }
        if (xml.toLowerCase(Locale.getDefault()).contains("NombreEntTermAct".toLowerCase(Locale.getDefault()))) {
            dccSelection.setNameEntTermAct(RedCLSXmlParser.parserCampoRespuesta(xml, "NombreEntTermAct"));
        }
        if (xml.contains("DecTasaDivisa")) {
            dccSelection.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(xml, "DecTasaDivisa"));
        }
        if (xml.toLowerCase(Locale.getDefault()).contains("Banco".toLowerCase(Locale.getDefault()))) {
            dccSelection.setBanco(RedCLSXmlParser.parserCampoRespuesta(xml, "Banco"));
        }
        if (xml.toLowerCase(Locale.getDefault()).contains("DiferencialCambio".toLowerCase(Locale.getDefault()))) {
            dccSelection.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(xml, "DiferencialCambio"));
        }
        if (xml.toLowerCase(Locale.getDefault()).contains("TasaCambio".toLowerCase(Locale.getDefault()))) {
            dccSelection.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(xml, "TasaCambio"));
        }
        // When the element is present, Boolean.parseBoolean gives true only for the text "true" in
        // any case; any other value, or a null field, gives false.
        if (!xml.contains("PorcentajeECB")) {
            dccSelection.setPorcentajeECB(false);
        } else {
            dccSelection.setPorcentajeECB(Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(xml, "PorcentajeECB")));
        }
        if (xml.contains("FechaValidezCambio")) {
            dccSelection.setFechaValidezCambio(RedCLSXmlParser.parserCampoRespuesta(xml, "FechaValidezCambio"));
        }
        if (dccSelection.getFechaValidezCambio() == null) {
            String exchangeDate = RedCLSXmlParser.parserAtributte(xml, "fechaValidezCambio", "ImporteDivisa");
            dccSelection.setFechaValidezCambio(exchangeDate);

        }


        // Without an alert, the method only fills dccSelection and returns an empty string.
        if (showAlert) {
            // Ask the user to choose the currency of the payment.
            currencyChangeId = pinPadInterface.seleccionMonedaPagoDCC(dccSelection);

            // A null selection means the operation has been cancelled.
            if (currencyChangeId == null) {
                // Throw an exception to cancel the operation.
                throw new RedCLSProcesoErroneoException(getClass().getName() + ": No ha seleccionado ninguna moneda, se cancela la operaci\u00f3n: ", 1015);
            }

            // The choice is returned as text: "true" when the user picked the converted currency,
            // "false" when they picked the original one. For example, if CodigoDivisa holds code A
            // and the user returns A, the result is "true".
            if (currencyChangeId.equals(dccSelection.getCurrencyChangeCode())) {
                return "true";
            } else if (currencyChangeId.equals(dccSelection.getOriginalCurrency())) {
                return "false";
            } else {
                // A code that matches neither currency cancels the operation with the same error
                // code as an empty selection, 1015.
                throw new RedCLSProcesoErroneoException(getClass().getName() + ": El valor de la moneda utilizada no es v\u00e1lido" + currencyChangeId, 1015);
            }
        } else {
            return "";
        }
    }

    /**
     * Method that manages the steps if the DEFERRED PAYMENT operation is performed.
     *
     * @param xmlRequest  XML with the deferred payment options.
     * @param msgExchange Last message exchanged.
     * @param operativeData   Operation data.
     * @return Response with the operation response data (saved in a String).
     * @throws RedCLSProcesoErroneoException Failure in the process.
     */
    private String handleDeferPayment(String xmlRequest, byte[] msgExchange, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        String xmlResponse;
        // The deferred-payment options are parsed from the host XML, and the user's choice is then
        // checked against those same options.
        RedCLSDeferPaymentData valuesDeferPayment = new RedCLSDeferPaymentData(xmlRequest, 1);
        String selectionDeferPayment = pinPadInterface.selectionDeferPayment(valuesDeferPayment);

        // A choice outside the offered options stops the operation with error 1026 before anything
        // is sent to the host.
        if (valuesDeferPayment.isInvalidSelection(selectionDeferPayment)) {
            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + selectionDeferPayment + " el cual no esta entre los posibles.", 1026);
        } else {
            // The user's choice is sent in a type 20 message built from the last exchanged PIN pad
            // message with its headers removed.
            String xmlMsg0020 = this.generation.MSG_iTPVPC_0020_0100_0210_deferPayment(20, RedCLSPupUtils.recuperaMsgSinCabeceras(msgExchange), operativeData, operativeData.getTipoPago(), this.currency, selectionDeferPayment);
            xmlResponse = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0020, this.generation.getIdSesion());
            String action = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");

            // Only Accion 16 leads to processAuthorizationResponse. A missing, empty, non-numeric or
            // other numeric Accion goes to processPinPadMessage0110.
            if ((action == null) || action.equals("")) {
                xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
            } else if (RedCLSiTPVPCUtils.isNumeric(action)) {
                if (Integer.parseInt(action) == 16) {
                    xmlResponse = processAuthorizationResponse(xmlResponse, operativeData);
                } else {
                    xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
                }
            } else {
                xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
            }
        }
        return xmlResponse;
    }

    /*
     * Runs card operations between a pin pad and a remote iTPVPC service, and builds the pin pad's
     * init response. processOperation sends the pin pad's data to the service, then branches on the
     * numeric "Accion" field of the reply. Depending on that value it asks the cardholder for deferred
     * payment or currency choices, acknowledges the pin pad, sends follow-up requests with the same
     * session id from generation, and ends in processPinPadSignature. isSecuredBin optionally sends a
     * closing message to the pin pad before checking the card bin. buildInitResponse fills a
     * RedCLSInitPinPadResponse from the pin pad's reply, releases operationLock and, when offline
     * operation is enabled, sends stored offline operations; sendOfflineOperation handles one such
     * send on a worker thread.
     */

    /**
     * Returns the service's final XML reply. The first request carries a null action, and each
     * follow-up carries the action being answered (22, 13, 14 or 15) and reuses generation's
     * session id. A reply with a missing, empty or non-numeric Accion throws code 1010 with the
     * text "Codigo: Descripcion" taken from that reply.
     */
    private String processOperation(byte[] paddedPinPadMsg, final RedCLSOperativeWithCardData operativeParams, AFTData aftData) throws RedCLSProcesoErroneoException {

        String oper_iTPVPC_return;
        final String initDataXML = RedCLSPupUtils.recuperaMsgSinCabeceras(paddedPinPadMsg);

        String MSG_iTPVPC_0200_opt = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(null, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, null, aftData);
        String respuestaiTPVPC_0200_opt = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_opt, generation.getIdSesion());
        String accion = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Accion");

        if ((accion != null) && (!accion.equalsIgnoreCase("")) && (RedCLSiTPVPCUtils.isNumeric(accion))) {
            int actionValue = Integer.parseInt(accion);

            DebugLogger.info(className, "respuestaiTPVPC0200 con accion : " + actionValue + "  " + respuestaiTPVPC_0200_opt);
            switch (actionValue) {
                // Deferred payment: the cardholder's choice comes from pinPadInterface, and an
                // invalid choice throws 1026 before any further request is sent to the service.
                case 22:
                    RedCLSDeferPaymentData deferpaymentData = new RedCLSDeferPaymentData(respuestaiTPVPC_0200_opt, 3);
                    String deferResponse = pinPadInterface.selectionDeferPayment(deferpaymentData);
                    if (deferpaymentData.isInvalidSelection(deferResponse)) {
                        throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferResponse + " el cual no esta entre los posibles.", 1026);
                    }
                    String MSG_iTPVPC_0200_22 = generation.MSG_iTPVPC_0020_0100_0210_deferPayment(22, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, deferResponse);
                    String respuestaiTPVPC_0200_22 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_22, generation.getIdSesion());
                    // The pin pad gets MSG0210 only after the service has answered the
                    // deferred-payment request.
                    byte[] PINPADmsg0021O = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021O);
                    // In every branch, Accion 17 forwards the reply to the pin pad through
                    // sendPinPadMsg0070, and Accion 10 with DatosVisor only stores the output
                    // message.
                    if("17".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "Accion"))) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_22,paddedPinPadMsg,operativeParams);
                    } else if("10".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "Accion"))) {
                        if(respuestaiTPVPC_0200_22.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_22, "MensajeSalida");
                        }
                    }
                    // Each branch passes its last reply through processPinPadSignature; case 22 and
                    // default break to the shared return, while 13, 14 and 15 return directly.
                    respuestaiTPVPC_0200_22 = processPinPadSignature(respuestaiTPVPC_0200_22, operativeParams);
                    DebugLogger.info(className, "respuestaiTPVPC0200_22:" + respuestaiTPVPC_0200_22);
                    oper_iTPVPC_return = respuestaiTPVPC_0200_22;
                    break;

                case 13:
                    // Here the pin pad is acknowledged before the action-13 request is sent, the
                    // reverse of the order in case 22.
                    byte[] clickPinPad = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(clickPinPad);

                    String MSG_iTPVPC_0200_13 = generation.MSG_iTPVPC_0100_0200_0010_0102_0060(13, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, null, aftData);
                    String respuestaiTPVPC_0200_13 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_13, generation.getIdSesion());
                    if("17".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "Accion"))) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_13,paddedPinPadMsg,operativeParams);
                    } else if("10".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "Accion"))) {
                        if(respuestaiTPVPC_0200_13.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_13, "MensajeSalida");
                        }
                    }
                    return processPinPadSignature(respuestaiTPVPC_0200_13, operativeParams);

                // Currency choice on the pin pad: MsgPinPad arrives as hex, is turned into text,
                // sent as MSG1002, and only reply code 1012 is accepted.
                case 14:
                    String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "MsgPinPad");
                    msgPinPad = RedCLSiTPVPCUtils.hexToString(msgPinPad);
                    byte[] PINPADmsg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), msgPinPad);
                    expectedCodes.clear();
                    expectedCodes.add(1012);
                    byte[] response = sendAndAwaitResponse(PINPADmsg1002, expectedCodes);
                    String responsePup = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
                    // A non-numeric or missing seleccionrealizada makes Integer.parseInt throw
                    // NumberFormatException; selection 3 cancels the operation with code 1005.
                    int operElegida = Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(responsePup, "seleccionrealizada"));

                    if (operElegida == 3) {
                        throw new RedCLSProcesoErroneoException("Seleccion moneda - Operaci\u00f3n cancelada", 1005);
                    }

                    // Only a selection of 1 sends "true" as the cardholder currency flag; any
                    // other value that is not a cancellation, such as 2, sends "false".
                    boolean monedaTitular = false;
                    if (parseSelectionDone(responsePup) == 1) {
                        monedaTitular = true;
                    }

                    // The string result is unused in this case; the variable is declared here and
                    // is assigned again in case 15, because both cases share the switch block's
                    // scope.
                    String dccChoice = parseDccSelection(respuestaiTPVPC_0200_opt, false);

                    byte[] PINPADmsg0021C = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021C);
                    String MSG_iTPVPC_0200_14 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(14, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, String.valueOf(monedaTitular), dccSelection, aftData);

                    // The request built above still carries dccSelection; clearing it afterwards
                    // means only the returned reply is left without DCC data when the cardholder
                    // kept the non-converted choice.
                    if(!monedaTitular){
                        dccSelection = null;
                    }
                    String respuestaiTPVPC_0200_14 = addDccData(dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_14, generation.getIdSesion()), dccSelection);
                    if ("17".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion"))) {
                        sendPinPadMsg0070(respuestaiTPVPC_0200_14, paddedPinPadMsg, operativeParams);
                    } else if ("10".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion"))) {
                        if (respuestaiTPVPC_0200_14.contains("DatosVisor")) {
                            // No hay que hacer nada aqui, solo almacenamos el mensaje
                            displayMessage = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "MensajeSalida");
                        }
                    } else if ("24".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_14, "Accion")) ) {
                        //hay qu realizar la lectura del pinpad
                        respuestaiTPVPC_0200_14 = processMsg1004(respuestaiTPVPC_0200_14, operativeParams, aftData);
                    }
                    respuestaiTPVPC_0200_14 = processPinPadSignature(respuestaiTPVPC_0200_14, operativeParams);

                    return respuestaiTPVPC_0200_14;

                // Acknowledges the pin pad first, then sends the "true" or "false" text from
                // parseDccSelection as the cardholder currency flag; when it is "false",
                // dccSelection is cleared before addDccData, so the result has no DCC data.
                case 15:
                    byte[] PINPADmsg0021D = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(PINPADmsg0021D);

                    dccChoice = parseDccSelection(respuestaiTPVPC_0200_opt, true);

                    String MSG_iTPVPC_0200_15 = generation.MSG_iTPVPC_0200_0100_0010_monedaTitular(15, initDataXML, operativeParams, operativeParams.getTipoPago(), currency, dccChoice,dccSelection, aftData);

                    String respuestaiTPVPC_0200_15 = dispatchOperation("trataOperacionPinPad", "datosOperXML", MSG_iTPVPC_0200_15, generation.getIdSesion());
                    DebugLogger.info(className,"respuestaiTPVPC0200_15:"+respuestaiTPVPC_0200_15);
                    //hay que comprobar si viene ok o si hace falta hacer PIN
                    if("24".equals(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_15, "Accion")) ){
                        //hay qu realizar la lectura del pinpad
                        respuestaiTPVPC_0200_15 = processMsg1004(respuestaiTPVPC_0200_15, operativeParams, aftData);
                    }
                    respuestaiTPVPC_0200_15 = processPinPadSignature(respuestaiTPVPC_0200_15, operativeParams);

                    if(dccChoice.equals("false")){
                        dccSelection = null;
                    }
                    return addDccData(respuestaiTPVPC_0200_15, dccSelection);

                // Any other numeric Accion returns the first reply unchanged after trying to put
                // the pin pad down; a failure there is only logged.
                default:
                    try {
                        sendIdleMessage();
                    } catch (RedCLSProcesoErroneoException e) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    oper_iTPVPC_return = respuestaiTPVPC_0200_opt;
                    break;

            }
        } else {
            String mensaje = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Descripcion");
            String codigo = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC_0200_opt, "Codigo");
            throw new RedCLSProcesoErroneoException(codigo + ": " + mensaje,  1010);
        }
        return oper_iTPVPC_return;
    }

    /**
     * Parses cifrado with Integer.parseInt, which throws on non-numeric text. Only for 0 it first
     * sends a closing message to the pin pad: MSG0410 when the id field is 400, otherwise MSG0020,
     * and send failures are only logged. It then returns true only when the bin exactly equals one
     * of the two listed values.
     */
    private boolean isSecuredBin(String respuestaiTPVPC) {
        String cifrado = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "cifrado");
        switch (Integer.parseInt(cifrado))
        {
            case 0:
                try {
                    if (parseMessageId(respuestaiTPVPC) == 400) {
                        byte[] pinPadMessage = RedCLSPupGenerationManager.MSG0410(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(pinPadMessage);
                    }else{
                       byte[] pinPadMessage = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(pinPadMessage);
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    Log.w(className, "Can't put PinPad down");
                }
                break;
        }

        String respBin = RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC, "bin");

        boolean onSSMlist = false;

        if (respBin.equals("600833") || respBin.equals("600841")) {
            onSSMlist = true;
        }
        return onSSMlist;
    }

    private int sendOfflineOperation(
            String url,
            String operacion,
            String uuidOffline,
            File fOffline,
            RedCLSTerminalData terminal,
            String datosEncrypt,
            String datosEncrypt2,
            String datosTarjEnc,
            String uuid,
            String hashCodeTarjeta,
            File file,
            boolean isByHttp)
    {
        // A LinkedHashMap keeps the insertion order fileName, fileContent, timestamp, firma when
        // JSONObject copies it.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("fileName", operacion);
        params.put("fileContent", uuidOffline);
        // The timestamp uses date and time joined by one space; the same string goes into both the
        // JSON and the signed text, so they stay consistent.
        String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());
        params.put("timestamp", timestamp);
        String sign = "";
        try {
            // firma is the SHA-256 of operacion, uuidOffline, timestamp and the merchant key,
            // joined in that order; if hashing throws, only a log line is written and firma keeps
            // its initial value.
            sign = CifradoUtil.sha256(operacion + uuidOffline + timestamp + terminal.getMerchantKey());
        } catch (Exception e) {
            Log.e("Cannot calculate sign", "sha256 no calculated");
        }
        params.put("firma",sign);
        final JSONObject json = new JSONObject(params);
        // The worker thread either posts the JSON through sendJson or resends the encrypted card
        // data through peticioniTPVPC, where any reply containing "Autorizada" counts as 3,
        // anything else as 4 and a failed request as 1; the JSON is built in both cases but only
        // used by the HTTP path.
        Thread httpPetition = new Thread(() -> {
            if(isByHttp){
                String texto = json.toString();
                Logger.writeToFile("petition offline: "+texto);//JSON PETITION TO SEND
                sendResult = RedCLSHttpPetition.sendJson(pinPadInterface.getContext(), url, texto);
            }else{
                try {
                    String response = iTPVPCConnection.peticioniTPVPC(datosEncrypt, datosEncrypt2, datosTarjEnc, uuid, false);
                    Logger.writeToFile("Respuesta envio op offline: "+response);// Success o no
                    if (response.contains("Autorizada")) {
                        sendResult = 3;
                    } else {
                        Logger.writeToFile("Operacion offline no procesada online");
                        sendResult = 4;
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    // A failed send keeps the file in place, as sendJson's 1 does.
                    Logger.writeToFile("Operacion offline no enviada: " + e.getMsgReturn());
                    sendResult = 1;
                }
            }
        });
        sendResult = -99;
        httpPetition.start();

        int res;
        do {
            res = sendResult;
        }
        while (res==-99);// NOT EXECUTED YET

           // The result decides what happens to the stored data: 3 removes this card's entry (by
           // hashCodeTarjeta) from file, 0 deletes the offline file, 1 leaves everything in place,
           // and any other value, such as 4, moves the file to the error directory.
           if(res == 3){
               //AUTHORIZED -> delete op from offline file
               TpvLibUtils.deleteOperationFromOfflineFile(file, hashCodeTarjeta);
           }else if(res == 0) {
               TpvLibUtils.deleteOfflineFile(fOffline, operacion);
           }else if(res != 1) {
               TpvLibUtils.moveFileToErrorDirectory(pinPadInterface.getContext(), fOffline, operacion);
           }
        return sendResult;
    }

    /**
     * Status is always 0 here; the fields come from the pin pad's XML reply and from
     * android.os.Build.
     */
    private RedCLSInitPinPadResponse buildInitResponse(String request, String resp) {

        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(0));

        initPinPadResponse.setStatus(0);

        initPinPadResponse.setFabricantePinPad(RedCLSXmlParser.parserCampoRespuesta(resp, "fabricante"));

        // Falls back to BRAND when MANUFACTURER is "unknown" in any letter case.
        initPinPadResponse.setFabricanteDispositivo(android.os.Build.MANUFACTURER.equalsIgnoreCase("unknown") ? android.os.Build.BRAND : android.os.Build.MANUFACTURER);

        initPinPadResponse.setModeloPinPad(RedCLSXmlParser.parserCampoRespuesta(resp, "modelo"));

        // Models of 25 or more characters are cut to their first 24, so a 30-character model
        // becomes 24 characters, while a 24-character model stays whole.
        initPinPadResponse.setModeloDispositivo(android.os.Build.MODEL.length() >= 25 ? android.os.Build.MODEL.substring(0, 24) : android.os.Build.MODEL);

        initPinPadResponse.setNumSerie(RedCLSXmlParser.parserCampoRespuesta(resp, "numserie"));

        initPinPadResponse.setVersionSoft(RedCLSXmlParser.parserCampoRespuesta(resp, "versionsoft"));

        initPinPadResponse.setVersionSdk(RedCLSConfigurationLibrary.getVerSdk());

        String clavePublica_SSM_3DES = RedCLSXmlParser.parserCampoRespuesta(resp, "clavepublica");

        // The public key counts as present unless the field is absent or exactly "000".
        initPinPadResponse.setTieneClavePublica(clavePublica_SSM_3DES != null && !clavePublica_SSM_3DES.equals("000") ? 1 : 0);

        // Physical connection maps 0 to 3, 1 to 2 and 2 to 4; any other value reports -1.
        switch (connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
            case 0:
                initPinPadResponse.setTipoConexion(3);
                break;

            case 1:
                initPinPadResponse.setTipoConexion(2);
                break;

            case 2:
                initPinPadResponse.setTipoConexion(4);
                break;

            default:
                initPinPadResponse.setTipoConexion(-1);
                break;
        }

        // When cajones is absent the count stays 0, and no drawer list is set on the response.
        String nDrawersS = RedCLSXmlParser.parserCampoRespuesta(resp, "cajones");
        int nDrawers = 0;
        if (nDrawersS != null) {
            nDrawers = Integer.parseInt(nDrawersS);
        }

        if (nDrawers > 0) {
            List<RedCLSInitPinPadResponse.Cajon> listDrawers = new ArrayList<RedCLSInitPinPadResponse.Cajon>();
            RedCLSInitPinPadResponse.Cajon drawer;

            for (int i = 0; i < nDrawers; i++) {
                // Cajon is an inner class, so it needs an enclosing instance; a new throwaway
                // RedCLSInitPinPadResponse is created for that purpose each time instead of using
                // initPinPadResponse.
                drawer = new RedCLSInitPinPadResponse().new Cajon();
                // Per-drawer fields carry the loop index as a suffix, e.g. drawer 0 reads
                // numcajon0 and VCCdelaCI0; a non-numeric numcajon throws NumberFormatException.
                drawer.setNumCajon(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resp, "numcajon" + i)));
                drawer.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(resp, "versionCI" + i));
                drawer.setVersionCISecundaria(RedCLSXmlParser.parserCampoRespuesta(resp, "versionCI" + i));
                drawer.setVccCI(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCI" + i));
                drawer.setVccCA(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCA" + i));
                drawer.setVccCTC(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdelaCTC" + i));
                drawer.setVccClavePin(RedCLSXmlParser.parserCampoRespuesta(resp, "VCCdeClavePin" + i));

                if (RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin" + i) != null &&
                        RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin" + i))) {

                    drawer.setIndiceClavePin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resp, "indiceCPin" + i)));
                }

                // sinValorCA is 0 when the drawer has a valorCA and 1 when it is null.
                drawer.setSinValorCA(drawer.getVccCA() != null ? 0 : 1);
                listDrawers.add(drawer);
            }

            initPinPadResponse.setCajones(listDrawers);
        }

        // The offline flag is read on every init, so a change in preferences takes effect at the
        // next init.
        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        canOperateOffline = prefs.getOE();
        // Releasing operationLock here, if it is held, lets the next operation start.
        if (operationLock.isLocked()) {
            operationLock.unlock();
        }
        // The result of sending the offline files is only logged; the init response is returned
        // either way.
        if (canOperateOffline) {
            int sendOfOperation = sendOffOperationFiles();
            Logger.writeToFile("Resultado envio operaciones off: "+sendOfOperation);
        }
        return initPinPadResponse;
    }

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
	 * displayMessage), of which resetOperationFields resets status and result.
	 */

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

			String idField = RedCLSXmlParser.parserCampoRespuesta(respuesta, "id");
			// A missing id field throws NullPointerException here, which the outer catch reports
			// as a 1009 response.
			Objects.requireNonNull(idField);
			int id = Integer.parseInt(idField);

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

					respuesta2.setFabricantePinPad(RedCLSXmlParser.parserCampoRespuesta(respuesta, "fabricante"));
					// Falls back to the brand when the manufacturer is reported as "unknown".
					respuesta2.setFabricanteDispositivo(Build.MANUFACTURER.equalsIgnoreCase("unknown") ? Build.BRAND : Build.MANUFACTURER);

					String simpleTerminalModel = RedCLSXmlParser.parserCampoRespuesta(respuesta, "modelo");
					respuesta2.setModeloPinPad(simpleTerminalModel);

					// Models of 25 characters or more are cut to their first 24: a 30-character
					// model keeps 24 characters, while a 24-character model stays whole.
					respuesta2.setModeloDispositivo((Build.MODEL.length() >= 25) ? Build.MODEL.substring(0, 24) : Build.MODEL);
					respuesta2.setNumSerie(RedCLSXmlParser.parserCampoRespuesta(respuesta, "numserie"));
					respuesta2.setVersionSoft(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionsoft"));
					/*Data we put from config*/
					respuesta2.setVersionSdk(RedCLSConfigurationLibrary.getVerSdk());
					String clavePublicaOk = RedCLSXmlParser.parserCampoRespuesta(respuesta, "clavepublica");
					// A value of "000" sets status 0 and returns error 1019 at once; any other
					// value gives status 1. A missing field throws here and ends as a 1009
					// response.
					respuesta2.setTieneClavePublica((!clavePublicaOk.equals("000")) ? 1 : 0);
					if (clavePublicaOk.equals("000")) {
						RedCLSProcesoErroneoException e = new RedCLSProcesoErroneoException("Terminal no Operativo. Sin Claves Simetricas", 1019);
						return new RedCLSInitPinPadResponse(e);
					}
					// Maps the physical connection to a response code: 0 to 3, 1 to 2, 2 to 4, and
					// anything else to -1.
					switch (this.connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
						case 0:
							respuesta2.setTipoConexion(3);
							break;
						case 1:
							respuesta2.setTipoConexion(2);
							break;
						case 2:
							respuesta2.setTipoConexion(4);
							break;
						default:
							respuesta2.setTipoConexion(-1);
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
							cajon.setVersionCISecundaria(RedCLSXmlParser.parserCampoRespuesta(respuesta, "versionCI" + i));
							cajon.setVccCI(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCI" + i));
							cajon.setVccCA(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCA" + i));
							cajon.setVccCTC(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdelaCTC" + i));
							cajon.setVccClavePin(RedCLSXmlParser.parserCampoRespuesta(respuesta, "VCCdeClavePin" + i));
							if (RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin" + i) != null && RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin" + i)))
								cajon.setIndiceClavePin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin" + i)));
							// Status 0 when a CA value is present, 1 when it is null.
							cajon.setSinValorCA((cajon.getVccCA() != null) ? 0 : 1);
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

					idField = RedCLSXmlParser.parserCampoRespuesta(respuesta, "id");
					Objects.requireNonNull(idField);
					id = Integer.parseInt(idField);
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
		String dccState = dccAccepted = parseDccSelection(request, true);
		String operationResponse = processPinPadResponse0100(operationCode, message, data, dccAccepted, aftData);
		// Read after processPinPadResponse0100 has run, so an ARC value set during that call is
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
					sendPinPadMsg0070(finalResponse, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connectionPinPad.getConfigurationPinPad(),
							RedCLSiTPVPCUtils.hexToString(displayMessage)), data);
				}
			} else {
				if (displayMessage != null) {
					sendPinPadMsg0070(xmlResponse, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connectionPinPad.getConfigurationPinPad(),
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
		resetOperationFields();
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
			// before that, cancelPinPadOperation runs if the status is "F" and the result is
			// "autorizada", and a Bluetooth link is marked disconnected. Any other message gets a
			// 1009.
			if (RedCLSiTPVPCUtils.isNumeric(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) && Integer.parseInt(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) == 110) {
				if (status != null && status.equals("F") && result.equalsIgnoreCase("autorizada")) {
					cancelPinPadOperation();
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
		if (parseMessageId(responseProcessed0101) != 101) {
			throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseMessageId(responseProcessed0101) + " donde se espera un 0101", 1009);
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
				String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(responseProcessed0101, "tipoinformacion");
				// Only an empty tipoinformacion sends 1; a null or non-empty value sends 2.
				if (tipoInformacion != null && tipoInformacion.equals("")) {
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
			// Error 1010 on "trataOperacionPinPad" throws the exception that cancelPinPadOperation
			// returns; 1010 on any other method is swallowed and "" is returned. All other codes
			// are rethrown.
			if (e.getErrorCode() == 1010 && !e.getMessage().toLowerCase(Locale.ROOT).contains("denegada")) {
				if (method.equalsIgnoreCase("trataOperacionPinPad")) {
					throw cancelPinPadOperation();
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
		int id = parseMessageId(RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), response));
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

    /*
     * Drives a card pin pad through request and reply message exchanges. Each operation builds a
     * message with RedCLSPupGenerationManager and loads the message ids it will accept into the shared
     * expectedCodes list. It then sends and waits with sendAndAwaitResponse or readExpectedMessage, decodes
     * the reply with responseProcess and parseMessageId, and branches on numeric state fields. When a
     * host decision is needed, card data goes to remote calls: RedCLSRefundManager, or
     * dispatchOperation with the session from generation. A null generation makes public operations
     * return code 1013, and cerrarConexiones resets it to null. Failures come back inside response
     * objects carrying a coded exception instead of being thrown.
     */

    /**
     * Concatenates the FUC, the terminal id and the PUP version (passed through
     * completarCerosIzquierda with widths 2 and 3) and a yyMMddHHmm timestamp. For example,
     * terminal "1" and version 202 give fuc + "01" + "202" + ten digits + ".txt".
     */
    private String buildFileName() {
        int pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
        // The timestamp only goes down to the minute, so two names built within the same minute
        // for the same terminal and version are identical.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
        Date currentDate = new Date();
        return terminalData.getFuc() + RedCLSPupUtils.completarCerosIzquierda(terminalData.getTerminal(), 2) + RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pupVersion), 3) + formatter.format(currentDate) + ".txt";
    }

    /**
     * Gets the total offline operations num pending
     *
     * @param context Calling activity's context
     *
     * @return pending operations counter
     */
    public static int getNumberOfPendingOfflineOperations(Context context) {

        // Every line of every file in the app's external "mPosOfflineOperations" folder counts as
        // one pending operation, so an empty folder gives 0.
        int counterOfflineOperations = 0;
        String folderPath = "mPosOfflineOperations";
        // getExternalFilesDir creates the app-specific folder if it does not exist yet.
        File folderOfflineOperations = context.getExternalFilesDir(folderPath);
        File[] listFiles = RedCLSiTPVPCUtils.getListFiles(folderOfflineOperations);

        for (File file : listFiles
        ) {
            // Adds each file's line count to the running total; for example, files with 3 and 5
            // lines give 8.
            counterOfflineOperations += TpvLibUtils.readFileNumberLines(file);
        }
        return counterOfflineOperations;
    }

    private RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    /**
     * Wraps dataField between fixed text, sends it as MSG1004 and waits for 1014. It then sends a
     * fixed headerless reply and reads either a 100 or a 102 and finishes the matching exchange.
     * Returns the received 100/102 message only when authorizationResult ends at 0, otherwise
     * null, so callers must check for null.
     */
    private byte[] sendOfflineAuthorization(String dataField) throws RedCLSProcesoErroneoException {

        String authData = "10040020" + dataField + "02";
        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), authData);

        // Only 1014 is accepted while waiting for the reply to MSG1004.
        expectedCodes.clear();
        expectedCodes.add(1014);
        sendAndAwaitResponse(msg1004, expectedCodes);

        // Sent without waiting, because its answer is collected by the readExpectedMessage call
        // below.
        String data = "0110002200000001%%@000";
        byte[] authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
        connectionPinPad.sendMessage(authenticationResponseMessage);

        expectedCodes.clear();
        // ACK
        expectedCodes.add(100);
        expectedCodes.add(102);
        // Only reads and does not send, because the message it answers was already sent just
        // above.
        byte[] mensajeRecibido = readExpectedMessage(expectedCodes);
        String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
        int idMsgRcv = parseMessageId(strMsgRsp);

        // The two reply ids need different endings: 100 needs a final message answered by 101 plus
        // a 0111 acknowledgement, while 102 is closed with a single fixed reply.
        if (idMsgRcv == 100) {
            byte[] enviarMensaje;
            // requireNonNull throws an unchecked NullPointerException when the field is missing,
            // and that exception is not covered by the method's declared exception.
            String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estado"));
            // estado 0 only means the pad accepted; isOperationAuthorizedOffline still decides the
            // result, so authorizationResult can be non-zero here, and any other estado gives
            // 1005.
            if (Integer.parseInt(estado) == 0) {
                //Authorization ACK
                authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), strMsgRsp, canAuthorizeOffline, true);
                // The final offline message is built from the 100 message just received.
                enviarMensaje = buildOfflineFinalMsg(mensajeRecibido);

                //Sending offline final message
                expectedCodes.clear();
                expectedCodes.add(101);
                // The pad must answer with 101 before the payment acknowledgement is sent.
                sendAndAwaitResponse(enviarMensaje, expectedCodes);
                // Payment ACK
                enviarMensaje = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(enviarMensaje);
            } else {
                authorizationResult = 1005;
            }
        } else if (idMsgRcv == 102) {
            String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estado"));
            if (Integer.parseInt(estado) == 0) {
                //Authorization ACK
                authorizationResult = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), strMsgRsp, canAuthorizeOffline, true);
                // Accepted case; this reply differs from the rejection reply below in a single
                // digit.
                data = "011200160001@000";
                authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
                connectionPinPad.sendMessage(authenticationResponseMessage);

            } else {
                data = "011200160000@000";
                authenticationResponseMessage = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(data, false);
                connectionPinPad.sendMessage(authenticationResponseMessage);
                // A rejection on the 102 path is recorded as -17, which makes the method return
                // null.
                authorizationResult = -17;
            }
        }
        return authorizationResult == 0 ? mensajeRecibido : null;

    }

    /**
     * Copies each currency-selection literal from the response XML into dccSelection, then builds
     * the response from the same string.
     */
    private RedCLSOperativeWithCardResponse parseOperativeWithCardResponse(String response) {

        dccSelection.setLiteralLinLitTrans(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitTrans"));
        dccSelection.setLiteralLinMarkUp(RedCLSXmlParser.parserCampoRespuesta(response, "LinMarkUp"));
        dccSelection.setLiteralLinCambio(RedCLSXmlParser.parserCampoRespuesta(response, "LinCambio"));
        dccSelection.setLiteralLinLitComision(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitComision"));
        dccSelection.setLiteralLinMarca(RedCLSXmlParser.parserCampoRespuesta(response, "LinMarca"));
        dccSelection.setLiteralLinLitEntidad(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitEntidad"));
        dccSelection.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitInfCambio"));
        dccSelection.setLiteralLinLitDivisa(RedCLSXmlParser.parserCampoRespuesta(response, "LinLitDivisa"));
        dccSelection.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(response, "DecTasaDivisa"));
        dccSelection.setBanco(RedCLSXmlParser.parserCampoRespuesta(response, "Banco"));
        dccSelection.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(response, "DiferencialCambio"));
        dccSelection.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(response, "TasaCambio"));
        dccSelection.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(response, "ImporteDivisa"));
        dccSelection.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(response, "CodigoDivisa"));

        // The logged object is a separate instance from the one returned, and both are parsed from
        // the same response.
        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(response).toString());
        return new RedCLSOperativeWithCardResponse(response);
    }

    /**
     * Stops the receiver and checks the idle state on a worker thread. join waits for that thread,
     * so idleStateValue holds its result before the loop below runs. Returns "0" only when the pad
     * is idle and the close succeeds, otherwise "-1".
     */
    public RedCLSCloseConnectionPinPadResponse cerrarConexiones() {
        Logger.writeToFile("CerrarConexiones");
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; the catch below then skips the idle check, and idleStateValue keeps its
            // earlier value.
            pinPadInterface.getContext().unregisterReceiver(bluetoothReceiver);
            Thread idleStateChecker = new Thread(() -> idleStateValue = checkIdleState());
            idleStateChecker.start();
            try {
                idleStateChecker.join();
            } catch (InterruptedException e) {
                Log.e("Thread interrupted", e.getMessage());
            }
        } catch (Exception exception) {
            Log.e("Exception closing connection", exception.getMessage(), exception);
            Logger.writeToFile("Exception closing connection");
        }
        // Clearing generation makes later operations return 1013 until the pad is initialised
        // again.
        generation = null;
        resetOperationFields();
        long timeoutMillis = 5000;
        long startTime = System.currentTimeMillis();
        // Spins only while idleStateValue is -2, and gives up after 5000 ms.
        while (idleStateValue == -2 ) {
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                Log.e("Timeout", "estadoReposoValue no cambió en el tiempo esperado");
                Logger.writeToFile("estadoReposoValue no cambió en el tiempo esperado");
                break;
            }
        }

        // The connection is closed only when the pad reports idle (0).
        if (connectionPinPad != null && idleStateValue == 0) {
            closeResult = connectionPinPad.closeConnection();
        } else {
            Log.e("Connection error", "conectionPinPad es null o estadoReposoValue no es 0");
            Logger.writeToFile("conectionPinPad es null o estadoReposoValue no es 0");
        }

        RedCLSCloseConnectionPinPadResponse response;
        // Both values must be 0; for example, idle 0 with closeResult 3 gives "-1".
        if (closeResult == 0 && idleStateValue == 0) {
            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        } else {
            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(-1));
        }
        Log.e("close response", response.toString());
        Logger.writeToFile("cerrarConexiones: " + response.toString());
        return response;
    }

    /**
     * Connection with PinPad
     */
    public void connectWithPinPad() {
        // Builds the iTPVPC connection from the endpoint URLs and terminalData (which must be set
        // beforehand) before the device link opens, since a link may report the connection, and
        // the caller start the initialisation that uses it, at once. A failure there is only
        // logged.
        try {
            iTPVPCConnection = new RedCLSiTPVPCConection(Endpoints.getITPVPCUrl().toString(), Endpoints.getNameSpaceUrl().toString(), terminalData);
        } catch (RedCLSProcesoErroneoException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            Logger.writeToFile("Exception connecting pinpad: " + stackTrace);
            Log.e(this.className, e.getMsgReturn());
        }
        connectionPinPad.connectWithDevice();
    }

    /**
     * Sends a refund without an original operation request
     * @param amount refund amount
     * @param invoice refund invoice num
     * @return refund request response
     */
    public RedCLSRefundResponse devolucionSinOriginal(final double amount, final String invoice) {

        // A null generation means no initialisation has happened since the last close, so no
        // message is sent.
        if (generation == null) {
            return new RedCLSRefundResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        RedCLSProcesoErroneoException error = null;
        byte[] mensajeRecibido;
        byte[] enviarMensaje;

        try {

            //Sends a new order to the PinPad
            enviarMensaje = RedCLSPupGenerationManager.MSG1001(connectionPinPad.getConfigurationPinPad(), 1, String.valueOf(Math.round(amount * 100)), "");
            expectedCodes.clear();
            expectedCodes.add(1011);
            // Only 1011 is accepted; any other id skips the switch and ends in the generic 1008
            // failure.
            mensajeRecibido = sendAndAwaitResponse(enviarMensaje, expectedCodes);
            String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
            int idMsgRcv = parseMessageId(strMsgRsp);

            if (idMsgRcv == 1011) {

                String state = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estadolectura"));

                // A non-numeric reading state is reported as an unexpected message with code 1009.
                if (!RedCLSiTPVPCUtils.isNumeric(state)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(strMsgRsp) + ") no esperado, se esperaba un 1010", 1009);
                }

                int estado = Integer.parseInt(state);
                int iTmp;
                int pinpadVersion;
                String xmlTmp = "";


                // Only 0 goes on to read the card; 1, 2, 3 and 9 set specific 1009 errors. Any
                // other value leaves error null, which leads to the 1008 response.
                switch (estado) {
                    case 0:
                        //Estado OK
                        expectedCodes = new ArrayList<>();
                        expectedCodes.clear();
                        expectedCodes.add(300);
                        expectedCodes.add(200);
                        // 300 is a card read and 200 is manual entry, the only two replies handled
                        // here.
                        mensajeRecibido = readExpectedMessage(expectedCodes);

                        String strMsgRecibido = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
                        idMsgRcv = parseMessageId(strMsgRecibido);

                        switch (idMsgRcv) {
                            case 300:
                                //Se ha recibido por parte del PinPad el Id 300 (TARJETA LEIDA)
                                iTmp = 0;

                                pinpadVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                                // Only these PUP versions carry an estado field on the 300
                                // message; for all others iTmp stays 0 and the default branch
                                // runs.
                                if ((pinpadVersion == 184)
                                        || (pinpadVersion == 185)
                                        || (pinpadVersion == 186)
                                        || (pinpadVersion == 187)
                                        || (pinpadVersion == 190)
                                        || (pinpadVersion == 191)
                                        || (pinpadVersion == 202)) {
                                    xmlTmp = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "estado"));
                                    iTmp = Integer.parseInt(xmlTmp);
                                }
                                // The default branch (including 0) acknowledges and builds the
                                // refund; 1 is an invalid card and 2 a cancellation, and both put
                                // the pad down.
                                switch (iTmp) {
                                    default:
                                        // The 300 message is acknowledged with 0310 before the
                                        // refund data is built.
                                        enviarMensaje = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                                        connectionPinPad.sendMessage(enviarMensaje);

                                        pinpadVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                                        iTmp = pinpadVersion;

                                        // Picks the version tag: 18 for this group, 20 for 202,
                                        // and the raw version for anything else. Version 202
                                        // therefore adds "0220" to the data, and version 150 adds
                                        // "02150".
                                        if ((pinpadVersion == 184)
                                                || (pinpadVersion == 185)
                                                || (pinpadVersion == 186)
                                                || (pinpadVersion == 187)
                                                || (pinpadVersion == 190)
                                                || (pinpadVersion == 191)) {
                                            iTmp = 18;
                                        }
                                        if (pinpadVersion == 202) {
                                            iTmp = 20;
                                        }
                                        // The refund data is numserie, fabricante and clavepista
                                        // from lastResponse, then "02" and the tag, then the hex
                                        // of the 300 message without its headers.
                                        xmlTmp = RedCLSXmlParser.parserCampoRespuesta(lastResponse, "numserie")
                                                + RedCLSXmlParser.parserCampoRespuesta(lastResponse, "fabricante")
                                                + RedCLSXmlParser.parserCampoRespuesta(lastResponse, "clavepista")
                                                + "02" + iTmp
                                                +
                                                RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(mensajeRecibido));

                                        RedCLSTransactionData transactionData = new RedCLSTransactionData();
                                        transactionData.setAmount(amount);
                                        transactionData.setInvoice(invoice);
                                        RedCLSRefundData refundData = new RedCLSRefundData(terminalData, transactionData, xmlTmp);
                                        // The host's refund result is returned directly.
                                        return RedCLSRefundManager.peticionDevolucionSinOriginal(pinPadInterface.getContext(), refundData);


                                    case 1:
                                        error = new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                                        sendIdleMessage();
                                        return new RedCLSRefundResponse(error);

                                    case 2:
                                        error = new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005);
                                        sendIdleMessage();
                                        return new RedCLSRefundResponse(error);
                                }
                            // Manual entry is acknowledged with 0210 and then refused with 1009,
                            // which the catch below turns into the response.
                            case 200:
                                enviarMensaje = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                                connectionPinPad.sendMessage(enviarMensaje);

                                error = new RedCLSProcesoErroneoException("Actualmente no se permite la entrada manual para este tipo de operativa", 1009);
                                throw error;
                        }
                        // Reached only when the reply is neither 300 nor 200.
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        break;
                    case 1:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        break;
                    case 2:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                        break;
                    case 3:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                        break;
                    case 9:
                        error = new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                        break;
                }
            }
        } catch (RedCLSProcesoErroneoException exception) {
            // Every coded failure, including those thrown by the send and read helpers, becomes
            // the refund response instead of escaping.
            error = exception;
        }
        if (error != null) {
            return new RedCLSRefundResponse(error);
        }
        // Reached when the reply was not 1011 or its reading state was not one of the listed
        // values.
        return new RedCLSRefundResponse(RedCLSErrorCodes.getExceptionFromCode(1008, "No se ha podido realizar la devolución"));
    }

    /**
     * Sends MSG1003 with the store's proprietary data and the timeout, then waits for 1013 and the
     * 320 card message. Specific unencrypted BINs are answered locally from the track data; all
     * other cards go to the host, and success there depends on the host reply containing Pista2.
     */
    public RedCLSReadPrivateCardResponse identificacionTarjetaPrivada(final int timeoutSeconds, final RedCLSOperativeWithCardData store) {

        if (generation == null) {
            return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        try {

            byte[] enviarMensaje = RedCLSPupGenerationManager.MSG1003(connectionPinPad.getConfigurationPinPad(), store.getProprietaryData(), timeoutSeconds, null);
            expectedCodes.clear();
            expectedCodes.add(1013);
            byte[] mensajeRecibido = sendAndAwaitResponse(enviarMensaje, expectedCodes);
            String strMsgRsp = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), mensajeRecibido);
            int idMsgRcv = parseMessageId(strMsgRsp);

            // Any id other than 1013 is thrown as 1009 and turned into the response by the catch
            // at the end.
            if (idMsgRcv != 1013) {
                Logger.writeToFile("El mensaje recibido no es el esperado: " + parseMessageId(strMsgRsp));
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(strMsgRsp) + ") no esperado, se esperaba un 1010", 1009);
            }

            String state = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRsp, "estadolectura"));

            // A non-numeric reading state is treated as an invalid card (1024), not as a message
            // error.
            if (!RedCLSiTPVPCUtils.isNumeric(state)) {
                return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            int estado = Integer.parseInt(state);
            // Only 0 goes on; 1, 3 and 9 map to their 1009 errors, and every other value maps to
            // 1024.
            switch (estado) {
                case 0:
                    break;
                case 1:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009));
                case 3:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009));
                case 9:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009));
                default:
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            // Waits for the card read message from the PinPad
            ArrayList<Integer> expectedFields = new ArrayList<>();
            expectedFields.clear();
            expectedFields.add(320);
            byte[] cardMessage = readExpectedMessage(expectedFields);
            String strMsgRecibido = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), cardMessage);
            if (parseMessageId(strMsgRecibido) != 320) {
                return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
            }

            String cardState = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "estado"));
            int intEstado = Integer.parseInt(cardState);
            // State 1 acknowledges with 0330 and rejects the card; state 2 is a cancellation;
            // every other state acknowledges and continues.
            switch (intEstado) {
                case 1:
                    enviarMensaje = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(enviarMensaje);
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));

                case 2:
                    // A failure to put the pad down is only logged, so the cancellation result is
                    // still returned.
                    try {
                        sendIdleMessage();
                    } catch (RedCLSProcesoErroneoException exception) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("LecturaPrivada - Operación cancelada", 1005));
                default:
                    enviarMensaje = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(enviarMensaje);
            }

            // cifrado and bin must both be present and cifrado must be numeric, otherwise an
            // unchecked exception escapes the catch below.
            String cifrado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "cifrado"));
            int intCifrado = Integer.parseInt(cifrado);
            String cardBin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "bin"));
            // The pad is put down before either the local or the host path runs; a failure here is
            // only logged.
            try {
                sendIdleMessage();
            } catch (RedCLSProcesoErroneoException exception) {
                Log.w(className, "Can't put PinPad down");
            }
            int tipoTarjeta = 0;
            // Unencrypted cards with one of these two BINs are answered locally with code "099",
            // without any host call.
            if ((intCifrado == 0) && (cardBin.equals("600833") || cardBin.equals("600841"))) {
                String pista1Tmp = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "pista1");
                String pista2Tmp = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "pista2");
                String tipoTarjetaTexto = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "tipotarjeta");
                if (RedCLSiTPVPCUtils.isNumeric(tipoTarjetaTexto)) {
                    tipoTarjeta = Integer.parseInt(tipoTarjetaTexto);
                }

                // Remaps tipotarjeta: 3 becomes 2, 4 becomes 3 and 1 becomes 4, and other values
                // stay unchanged. A non-numeric value stays 0; for example, "4" gives 3.
                if (tipoTarjeta == 3) {
                    tipoTarjeta = 2;
                } else if (tipoTarjeta == 4) {
                    tipoTarjeta = 3;
                } else if (tipoTarjeta == 1) {
                    tipoTarjeta = 4;
                }

                // contains matches the text anywhere in the message, not only a field named peta.
                if (strMsgRecibido.contains("peta")) {
                    String peta = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "peta");
                    Map<String, String> tags = new TagsEMVParser().parse(peta);
                    // An empty tag map is only logged; the response is still built with empty EMV
                    // data.
                    if (tags.isEmpty()) {
                        Logger.writeToFile("No estan llegando tagsEMV.");
                    }
                    RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(tags);
                    RedCLSReadPrivateCardResponse respuestaLecturaTarjetaPrivadaEMV = new RedCLSReadPrivateCardResponse("099", pista1Tmp, pista2Tmp, true, false, tipoTarjeta, datosEMV);
                    Logger.writeToFile("respuesta lectura tarjeta privada: " + respuestaLecturaTarjetaPrivadaEMV.toString());
                    return respuestaLecturaTarjetaPrivadaEMV;
                }

                RedCLSReadPrivateCardResponse respuestaLecturaTarjetaPrivada = new RedCLSReadPrivateCardResponse("099", pista1Tmp, pista2Tmp, true, false, tipoTarjeta);
                Logger.writeToFile("respuesta lectura tarjeta privada: " + respuestaLecturaTarjetaPrivada.toString());
                return respuestaLecturaTarjetaPrivada;
            }

            // Host path: the card message without headers is wrapped in an iTPVPC 0300 request and
            // sent with the current session id.
            String oper = generation.MSG_iTPVPC_0300(RedCLSPupUtils.recuperaMsgSinCabeceras(cardMessage));
            String responseInternalPrivateCard = dispatchOperation("trataOperacionPinPad", "datosOperXML", oper, generation.getIdSesion());

            if (responseInternalPrivateCard.contains("Pista2")) {
                // Prefixing "" turns a missing field into the text "null" instead of a null
                // reference.
                String Pista1tmp = "" + RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "Pista1");
                String Pista2tmp = "" + RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "Pista2");
                String ECI = RedCLSXmlParser.parserCampoRespuesta(responseInternalPrivateCard, "TarjetaPrivadaECI");

                // Unlike the local path, tipotarjeta is passed on here without remapping.
                String tipoTarjetaTexto = RedCLSXmlParser.parserCampoRespuesta(strMsgRecibido, "tipotarjeta");
                if (RedCLSiTPVPCUtils.isNumeric(tipoTarjetaTexto)) {
                    tipoTarjeta = Integer.parseInt(tipoTarjetaTexto);
                }

                RedCLSReadPrivateCardResponse responseReadPrivateCard = new RedCLSReadPrivateCardResponse(ECI, Pista1tmp, Pista2tmp, true, true, tipoTarjeta);
                Logger.writeToFile("respuesta lectura tarjeta privada: " + responseReadPrivateCard.toString());
                return responseReadPrivateCard;

            }

        } catch (RedCLSProcesoErroneoException exception) {
            return new RedCLSReadPrivateCardResponse(exception);
        }
        // Reached when the host reply has no Pista2, which is reported as an invalid card.
        RedCLSProcesoErroneoException error = new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
        return new RedCLSReadPrivateCardResponse(error);
    }

    public RedCLSInitPinPadResponse inicializarPinPad() {
        // Delegates to the overload with an empty string.
        return inicializarPinPad("");
    }

    /*
     * Initializes a payment pin pad for one terminal. It checks terminal permissions, prepares a log
     * file and either initializes offline or sends a 2000 request to the pad. The pad's 2010 answer is
     * relayed to the validaConfiguracionPinPad web service, whose Accion field chooses one of four
     * paths: completion, a parameter update, loading symmetric keys, or a software download. Every pad
     * exchange fills the shared expectedCodes list with the one reply id it accepts and then calls
     * sendAndAwaitResponse. Each web service reply is parsed with RedCLSXmlParser to build the next pad
     * message. Up to three attempts are made, and the pad is put down before a retry or an error
     * result.
     */

    /**
     * Runs the initialization and always reports its outcome as a RedCLSInitPinPadResponse, not as
     * a RedCLSProcesoErroneoException. Success paths return the result of buildInitResponse,
     * or status 4013 after a software download. Web service codes map to statuses 33, 1019 or
     * 1013. Failures carry codes such as 1016, 1017, 1018 or 1027.
     */
    public RedCLSInitPinPadResponse inicializarPinPad(String cardReadIndicator) {
        // Connectivity is sampled once, before any other work. A network change during the
        // exchange does not switch the run to the offline path.
        boolean isConnected = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse();

        // When the permission check fails, the same response object it was given is returned,
        // carrying whatever the check stored in it. The pad is never contacted.
        if (!Endpoints.checkTerminalPermissions(terminalData, initPinPadResponse)) return initPinPadResponse;

        try {
            // The log file is only placed in offlineDirectory when storage is both mounted and
            // writable. Otherwise logFile keeps any earlier value.
            if (RedCLSiTPVPCUtils.isExternalStorageAvailable() && !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
                // obtenemos el nombre del fichero
                final String nameFile = buildFileName();
                this.logFile = new File(offlineDirectory.getPath(), nameFile);
            }
        } catch (java.lang.NoClassDefFoundError							ncdfe) {
            Log.w("getFileName", "Cannot get filename");
            Logger.writeToFile("getFileName Cannot get filename" + ncdfe.getMessage());
        }
        // Offline initialization is used only when there is no connection and the Oinit preference
        // is set. Without the preference, the run still tries the online exchange.
        LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
        if (!isConnected && ltPreferences.getOinit()){
            return initializeOffline(false);
        }

        String response = null;
        // The loop runs while no usable reply exists and fewer than three attempts were made.
        // Retry paths reset response to null before continue. A decoded reply whose id is not 2010
        // leaves response non-null, so the loop ends and the 1018 result at the bottom is
        // returned.
        for (int intento = 0; response == null && intento < 3; intento++) {
            try {
                // MSG2000 is built outside the inner try. A failure here reaches the outer catch
                // and is returned at once, without putting the pad down or retrying.
                byte[] petition2000 = RedCLSPupGenerationManager.MSG2000(this.connectionPinPad.getConfigurationPinPad(), cardReadIndicator);
                byte[] pupResponse;
                String psString;

                try {
                    // The current session id is read before this attempt replaces the generator,
                    // so the rebuilt generator can reuse it.
                    String sessionId = null;
                    if (this.generation != null) {
                        sessionId = this.generation.getIdSesion();
                    }
                    this.expectedCodes.clear();
                    this.expectedCodes.add(2010);
                    pupResponse = sendAndAwaitResponse(petition2000, this.expectedCodes);
                    // The headerless copy of the 2010 message is stored and processed before
                    // decoding, so initMessage reflects this attempt even if decoding later fails.
                    this.initMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponse);
                    setPupVersionFromResponse(this.initMessage);
                    // If decoding yields null, response stays null and the loop makes another
                    // attempt without contacting the web service.
                    response = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pupResponse);
                    this.lastResponse = response;
                    if (response != null) {
                        String id = RedCLSXmlParser.parserCampoRespuesta(response, "id"); //id respuesta
                        // requireNonNull turns a missing id into a NullPointerException. That is
                        // not a RedCLSProcesoErroneoException, so neither catch block handles it.
                        Objects.requireNonNull(id);
                        if (Integer.parseInt(id) == 2010) {
                            // The buffer size the pad reports is stored in the configuration. The
                            // 4012 loop later passes it to sendMessageAndReadExpected as the size
                            // for sending download data.
                            this.connectionPinPad.getConfigurationPinPad().setSizeBufferPinPad(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "buffer"))));
                            // When the configured PUP version is one of the listed values, that
                            // version is kept. Otherwise it is replaced by the versionpup field of
                            // the 2010 reply.
                            if(this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(184) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(185) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(186) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(187) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(190) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(191) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(202) &&
                                    this.connectionPinPad.getConfigurationPinPad().getPupVersion()!=(171))
                            {
                                this.connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "versionpup"))));
                            }
                            String nameSoftPinPad;
                            // The software name is kept for the software download path, where the
                            // value APPPUP01 selects the longer wait after the update.
                            nameSoftPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "nombresoft");

                            // The generator is built from the headerless 2010 message, the PUP
                            // version label for the current code and the terminal's keys and ids.
                            // Every later web service request in this attempt comes from it.
                            this.generation = new RedCLSiTPVPCGeneration(
                                    this.connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                                    getTerminalData().getFuc(),
                                    getTerminalData().getTerminal(),
                                    getPupVersionForCode(this.connectionPinPad.getConfigurationPinPad().getPupVersion()), "Msg2010",
                                    RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponse),
                                    getTerminalData().getMerchantKey(), this.pinPadInterface.getContext(), getTerminalData().getTerminalKey(), getTerminalData().getFirmaUnica(), getTerminalData().getIdTerminalE());
                            // Restores the session id saved before this attempt. A first run, with
                            // no earlier generator, keeps whatever session the new generator
                            // created.
                            if (sessionId != null) {
                                this.generation.setIdSesion(sessionId);
                            }
                            this.iTPVPCConnection.setiTPVPCGenerator(this.generation);
                            // The 2010 data goes to the web service. Its Accion field must be a
                            // non-empty number to pick a path; anything else takes the error
                            // branch at the end of the 2010 handling.
                            psString = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2010(null), this.generation.getIdSesion());
                            String action = RedCLSXmlParser.parserCampoRespuesta(psString, "Accion"); //accion
                            if (action != null && !action.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(action)) {
                                int accion = Integer.parseInt(action);
                                switch (accion) {
                                    case 1:
                                        // Accion 1 means the configuration is accepted. The web
                                        // service reply and the decoded 2010 reply are handed to
                                        // buildInitResponse, whose result is returned as is.
                                        return buildInitResponse(psString, response);
                                    case 2:
                                        // Accion 2 updates the stored parameters, then restarts
                                        // initialization through the overload without a card read
                                        // indicator. The outcome of that call is the outcome of
                                        // this one.
                                        saveOfflineParams(psString);
                                        return inicializarPinPad();
                                    case 3:
                                        Log.d(this.className, "Se inicia la actulización de claves simétricas");
                                        String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(psString, "EnvRespPinPad");
                                        // Key loading needs EnvRespPinPad to be exactly "true".
                                        // Otherwise the pad is put down and a 1017 result is
                                        // returned.
                                        if (envRespPinPad != null && envRespPinPad.equals("true")) {
                                            // MsgPinPad in the web service reply is hex. It is
                                            // converted with hexToString and wrapped in a 2002
                                            // message; the pad must answer with 2012.
                                            byte[] msgPup2002 = RedCLSPupGenerationManager.MSG2002(this.connectionPinPad.getConfigurationPinPad(),
                                                    RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                            this.expectedCodes.clear();
                                            this.expectedCodes.add(2012);
                                            byte[] msgPup2012 = sendAndAwaitResponse(msgPup2002, this.expectedCodes);
                                            psString = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup2012);
                                            // A reply id other than 2012 puts the pad down and
                                            // returns 1017, with the id received included in the
                                            // message.
                                            if (parseMessageId(psString) == 2012) {
                                                String ente2012 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup2012);
                                                // The pad's 2012 answer goes back to the web service
                                                // with action 3. That reply must again allow a pad
                                                // response and supply the data for the 2003 message.
                                                psString = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ente2012), this.generation.getIdSesion());
                                                envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(psString, "EnvRespPinPad");
                                                if (envRespPinPad != null && envRespPinPad.equals("true")) {
                                                    byte[] msgPinPad2003 = RedCLSPupGenerationManager.MSG2003(this.connectionPinPad.getConfigurationPinPad(),
                                                            RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                                    this.expectedCodes.clear();
                                                    this.expectedCodes.add(2013);
                                                    byte[]msgPup2013 = sendAndAwaitResponse(msgPinPad2003, this.expectedCodes);
                                                    // The decoded 2013 reply is kept apart from psString
                                                    // because its indicadorproceso is checked only after
                                                    // the 2013 data has already been sent to the web
                                                    // service.
                                                    String response2013 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup2013);
                                                    ente2012 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup2013);
                                                    psString = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ente2012), this.generation.getIdSesion());
                                                    String resultado = RedCLSXmlParser.parserCampoRespuesta(response2013, "indicadorproceso");
                                                    // Any indicadorproceso other than "000" throws 1017.
                                                    // The inner catch then puts the pad down and
                                                    // retries, or returns the error on the third
                                                    // attempt.
                                                    if (resultado != null && !resultado.equals("000")) {
                                                        String msgAux = "Error en la carga de claves";
                                                        throw RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                    }
                                                    // A web service reply without Accion after the 2013
                                                    // step is resolved here. If it still carries
                                                    // MsgPinPad, initialization restarts. Otherwise the
                                                    // web service is asked again with empty data to get
                                                    // an action.
                                                    if (!psString.contains("Accion")) {
                                                        if (psString.contains("MsgPinPad")) {
                                                            return inicializarPinPad();
                                                        }

                                                        psString = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_2012_2013(3, ""), this.generation.getIdSesion());
                                                        action = RedCLSXmlParser.parserCampoRespuesta(psString, "Accion"); //accion
                                                        if (action != null && !action.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(action)) {
                                                            int accion1 = Integer.parseInt(action);
                                                            Logger.writeToFile("Estado reposo accion: " + accion1);
                                                            // The pad is put down before acting on the follow-up
                                                            // action. Accion 2 updates parameters and falls
                                                            // through to a retry. Accion 1 restarts
                                                            // initialization. Accion 3 completes with the saved
                                                            // 2010 reply, because psString now holds a web
                                                            // service reply.
                                                            sendIdleMessage();
                                                            if (accion1 == 2) {
                                                                Logger.writeToFile("Actualización params");
                                                                saveOfflineParams(psString);
                                                            } else {
                                                                if (accion1 == 1) {
                                                                    return inicializarPinPad();
                                                                }

                                                                if (accion1 == 3) {
                                                                    return buildInitResponse(psString, this.lastResponse);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // When the web service reply already had Accion, or
                                                    // the follow-up led to no return, the loop starts a
                                                    // new attempt with a fresh 2000 request. That uses
                                                    // up one of the three attempts.
                                                    response = null;
                                                    continue;
                                                } else {
                                                    String msgAux = "Error en la carga de claves";
                                                    RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                    sendIdleMessage();
                                                    return new RedCLSInitPinPadResponse(redCLSException);
                                                }
                                            } else {
                                                String msgAux = "Se esperaba un 2012 y se ha recibido un mensaje: " + parseMessageId(psString);
                                                RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                                sendIdleMessage();
                                                return new RedCLSInitPinPadResponse(redCLSException);
                                            }
                                        } else {
                                            String msgAux = "Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC";
                                            RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1017, msgAux);
                                            sendIdleMessage();
                                            return new RedCLSInitPinPadResponse(redCLSException);
                                        }
                                    case 4:
                                        Log.i(this.className, "Se inicia la actualización de software");
                                        // Accion 4 starts a software download. The web service's
                                        // MsgPinPad, converted from hex, becomes a 4001 message,
                                        // and the pad must answer with 4011.
                                        byte[] msgPup4001 = RedCLSPupGenerationManager.MSG4001(this.connectionPinPad.getConfigurationPinPad(),
                                                RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(psString, "MsgPinPad"))));
                                        this.expectedCodes.clear();
                                        this.expectedCodes.add(4011);
                                        byte[] msgPup4011 = sendAndAwaitResponse(msgPup4001, this.expectedCodes);
                                        response = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), msgPup4011);
                                        String estado4011 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "estado"));
                                        // The estado of the 4011 reply decides the path. Values 0
                                        // and 1 run the download, 2 continues the loop, 3 means
                                        // the request was rejected (code 1027), and any other
                                        // value gives 1016.
                                        switch (Integer.parseInt(estado4011)) {
                                            case 0:
                                            case 1:
                                                try {
                                                    String pup4011 = RedCLSPupUtils.recuperaMsgSinCabeceras(msgPup4011);
                                                    String pup4011Action = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_4011_4012(pup4011), this.generation.getIdSesion());
                                                    int estado4012;
                                                    // Download blocks flow between the web service and
                                                    // the pad until the pad's 4012 estado is 0. Each
                                                    // pass sends the current MsgPinPad in chunks of the
                                                    // pad's buffer size and relays the pad's 4012
                                                    // answer, which yields the next MsgPinPad. The final
                                                    // web service reply supplies the 4003 data.
                                                    do {
                                                        String msgPinpad4012 = RedCLSXmlParser.parserCampoRespuesta(pup4011Action, "MsgPinPad");
                                                        this.expectedCodes.clear();
                                                        this.expectedCodes.add(4012);
                                                        byte[] pinPadResponse4012 = sendMessageAndReadExpected(msgPinpad4012, this.expectedCodes, this.connectionPinPad.getConfigurationPinPad().getSizeBufferPinPad());
                                                        String uncoded4012 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pinPadResponse4012);
                                                        estado4012 = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(uncoded4012, "estado")));
                                                        String ente4012 = RedCLSPupUtils.recuperaMsgSinCabeceras(pinPadResponse4012);
                                                        pup4011Action = dispatchOperation("validaConfiguracionPinPad", "datosConfXML", this.generation.MSG_iTPVPC_4011_4012(ente4012), this.generation.getIdSesion());
                                                    }
                                                    while (estado4012 != 0);
                                                    String pinPad4013MsgPinPad = RedCLSXmlParser.parserCampoRespuesta(pup4011Action, "MsgPinPad");
                                                    byte[] pupPadMsg4003 = RedCLSPupGenerationManager.MSG4003(this.connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(pinPad4013MsgPinPad)));
                                                    this.expectedCodes.clear();
                                                    this.expectedCodes.add(4013);
                                                    byte[] pupPadMsg4013 = sendAndAwaitResponse(pupPadMsg4003, this.expectedCodes);
                                                    String response4013 = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), pupPadMsg4013);
                                                    String id4013 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013, "id"));
                                                    // A 4013 reply with a confirmation other than 1
                                                    // returns 1016 without putting the pad down. A reply
                                                    // with a different id skips the confirmation check
                                                    // and goes straight to the wait.
                                                    if (Integer.parseInt(id4013) == 4013) {
                                                        String confirmation4013 = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013, "confirmation"));
                                                        if (Integer.parseInt(confirmation4013) != 1) {
                                                            RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1016, "Actualizacion de software incorrecta");
                                                            return new RedCLSInitPinPadResponse(redCLSException);
                                                        } else {
                                                            Log.i(this.className, "Actualizacion de software correcta");
                                                        }
                                                    }
                                                    try {
                                                        // The wait after a successful update is 55 seconds
                                                        // for the APPPUP01 software and 10 seconds
                                                        // otherwise. An interrupt only shortens the wait and
                                                        // is logged, and success is still reported.
                                                        if(nameSoftPinPad != null && nameSoftPinPad.equalsIgnoreCase("APPPUP01")){
                                                                Thread.sleep(55000);
                                                        }
                                                        else{
                                                            Thread.sleep(10000);
                                                        }
                                                    } catch (InterruptedException ie) {
                                                        Log.w("InterruptedException", ie.getMessage());
                                                    }
                                                    // Success of a software download is reported as
                                                    // result "0" with status 4013. No
                                                    // buildInitResponse is run in this call.
                                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(0));
                                                    redCLSInitPinPadResponse.setStatus(4013);
                                                    return redCLSInitPinPadResponse;
                                                } catch (RedCLSProcesoErroneoException updateException) {
                                                    try {
                                                        sendIdleMessage();
                                                    } catch (RedCLSProcesoErroneoException e) {
                                                        Log.w(this.className, "Can't put PinPad down");
                                                    }
                                                    return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Problem in initialization / "
                                                            + updateException.getMsgReturn(), updateException.getErrorCode()));
                                                }
                                            case 2:
                                                // This continue goes to the next pass of the attempt
                                                // loop; response is cleared so the loop condition
                                                // allows it.
                                                response = null;
                                                continue;
                                            case 3:
                                                try {
                                                    sendIdleMessage();
                                                } catch (RedCLSProcesoErroneoException e) {
                                                    Log.w(this.className, "Can't put PinPad down");
                                                }
                                                RedCLSProcesoErroneoException rejectedException = RedCLSErrorCodes.getExceptionFromCode(1027, "Solicitud de telecarga rechazada");
                                                return new RedCLSInitPinPadResponse(rejectedException);
                                            default:
                                                try {
                                                    sendIdleMessage();
                                                } catch (RedCLSProcesoErroneoException e) {
                                                    Log.w(this.className, "Can't put PinPad down");
                                                }
                                                RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1016, "Telecarga de software incorrecta");
                                                return new RedCLSInitPinPadResponse(redCLSException);
                                        }
                                    // Accion 99 puts the pad down and maps the web service Codigo
                                    // to a result. TPC0957 gives status 33 with the Descripcion
                                    // text as msgKO, TPV-PC_EMV0006 gives 1019, and any other or absent
                                    // code gives 1013.
                                    case 99:
                                        Logger.writeToFile("Estado reposo, accion recibida 99:  " + psString);
                                        try {
                                            sendIdleMessage();
                                        } catch (RedCLSProcesoErroneoException e) {
                                            Log.w(this.className, "Can't put PinPad down");
                                        }
                                        String codigo = RedCLSXmlParser.parserCampoRespuesta(psString, "Codigo");
                                        RedCLSInitPinPadResponse redCLSInitPinPadResponse;
                                        if ("TPC0957".equalsIgnoreCase(codigo)) {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(33));
                                            redCLSInitPinPadResponse.setStatus(33);
                                            psString = RedCLSXmlParser.parserCampoRespuesta(psString, "Descripcion");
                                            redCLSInitPinPadResponse.setMsgKO(psString);

                                        } else if ("TPV-PC_EMV0006".equals(codigo)) {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                            redCLSInitPinPadResponse.setStatus(1019);
                                            redCLSInitPinPadResponse.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                                        } else {
                                            redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                            redCLSInitPinPadResponse.setStatus(1013);
                                        }
                                        Logger.writeToFile("InitPinpadResponse: " + redCLSInitPinPadResponse.toString());
                                        return redCLSInitPinPadResponse;
                                    default:
                                        // An unknown numeric Accion, such as 5, puts the pad down
                                        // and starts another attempt. If it keeps recurring for
                                        // all three attempts, the loop ends with the 1018 result.
                                        Log.i(this.className, "RedCLSOperativa: Accion erronea -> " + accion);
                                        try {
                                            sendIdleMessage();
                                        } catch (RedCLSProcesoErroneoException e) {
                                            Log.w(this.className, "Can't put PinPad down");
                                        }
                                        response = null;
                                        continue;
                                }
                            } else {
                                // A missing, empty or non-numeric Accion ends the run. Codigo
                                // TPV-PC_EMV0006 gives 1019, and any other or absent Codigo gives
                                // 1013.
                                Log.i(this.className, "RedCLSOperativa: Accion erronea " + action);
                                try {
                                    sendIdleMessage();
                                } catch (RedCLSProcesoErroneoException e) {
                                    Log.w(this.className, "Can't put PinPad down");
                                }
                                String codigo = RedCLSXmlParser.parserCampoRespuesta(psString, "Codigo");
                                if (codigo != null && codigo.equals("TPV-PC_EMV0006")) {
                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                    redCLSInitPinPadResponse.setStatus(1019);
                                    redCLSInitPinPadResponse.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                                    return redCLSInitPinPadResponse;
                                } else {
                                    RedCLSInitPinPadResponse redCLSInitPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                    redCLSInitPinPadResponse.setStatus(1013);
                                    return redCLSInitPinPadResponse;
                                }
                            }
                        }
                    }
                } catch (RedCLSProcesoErroneoException ex) {
                    // The full stack trace goes to the file logger so the cause of every failed
                    // attempt is kept, including attempts that are later retried.
                    final StringWriter writer = new StringWriter();
                    ex.printStackTrace(new PrintWriter(writer));
                    Logger.writeToFile(writer.toString());
                    // Codes 33 and 1009 end the run at once, without putting the pad down or
                    // retrying.
                    if (ex.getErrorCode() == 33 || ex.getErrorCode() == 1009) {
                        return new RedCLSInitPinPadResponse(ex);
                    }

                    Log.e(className, "RedCLSProcesoErroneoException: " + ex.getMessage() + "->Se reintenta el envio del mensaje");
                    try {
                        sendIdleMessage();
                    } catch (RedCLSProcesoErroneoException e) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    // On the third attempt (intento 2), the last exception is returned instead of
                    // retrying. Earlier attempts reset response so the loop condition allows
                    // another pass.
                    if (intento == 2) {
                        return new RedCLSInitPinPadResponse(ex);
                    }
                    response = null;
                    continue;
                }
            } catch (RedCLSProcesoErroneoException ex) {
                final StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                Logger.writeToFile("error envío MSG2000 " + writer.toString());
                return new RedCLSInitPinPadResponse(ex);
            }
        }

        // Reached when all attempts were used up without a result, or when a decoded pad reply was
        // not a 2010. Either case is reported as code 1018.
        String msgAux = "Pinpad no inicializado";
        RedCLSProcesoErroneoException redCLSException = RedCLSErrorCodes.getExceptionFromCode(1018, msgAux);
        return new RedCLSInitPinPadResponse(redCLSException);
    }

	/*
	 * Runs card operations on a connected pin pad and on a remote payment service. Each operation
	 * builds a protocol message, sends it over the pin-pad connection and waits for specific reply
	 * message ids. It then reads fields from the reply text and wraps the result, or any
	 * RedCLSProcesoErroneoException, in a response object instead of throwing. State is shared across
	 * calls: setTermData supplies terminalData and currency, and generation is created or initialized
	 * lazily when it is null. Per-operation fields such as invoiceNumber, arcValue and dccSelection
	 * are reset at the start of each card operation and read afterwards.
	 */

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
			byte[] responseBytes = sendAndAwaitResponse(readMessage, expectedCodes);
			String responseString = RedCLSPupProcessingManager.responseProcess(
				connectionPinPad.getConfigurationPinPad(),
				responseBytes
			);
			// Any other id skips all processing and ends in the generic 1008 response at the
			// bottom of the method.
			if (parseMessageId(responseString) == 1011) {
				String statusField = RedCLSXmlParser.parserCampoRespuesta(responseString, "estadolectura");
				Objects.requireNonNull(statusField);
				// A non-numeric read state throws 1009, which the catch below turns into a
				// response.
				if (!RedCLSiTPVPCUtils.isNumeric(statusField)) {
					throw new RedCLSProcesoErroneoException(
						"Mensaje recibido (" + parseMessageId(responseString) + ") no esperado, se esperaba un 1011",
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
						if (parseMessageId(responseString) != 300) {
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
			byte[] responseBytes = sendAndAwaitResponse(transactionRequest, expectedCodes);
			String responseString = RedCLSPupProcessingManager.responseProcess(
				connectionPinPad.getConfigurationPinPad(),
				responseBytes
			);
			if (parseMessageId(responseString) != 1010 && parseMessageId(responseString) != 1011) {
				throw new RedCLSProcesoErroneoException(
					"Mensaje recibido ("
						+ parseMessageId(responseString)
						+ ") no esperado, se esperaba un 1010",
					1009
				);
			}
			String statusField = RedCLSXmlParser.parserCampoRespuesta(responseString, "estadolectura");
			Objects.requireNonNull(statusField);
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
							sendIdleMessage();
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
						sendIdleMessage();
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
				if (parseMessageId(responseData) > 0) {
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
						sendIdleMessage();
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
					sendIdleMessage();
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
				sendIdleMessage();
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
				getTerminalData().getMerchantKey(),
				pinPadInterface.getContext(),
				getTerminalData().getTerminalKey(),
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
						getTerminalData().getMerchantKey(),
						pinPadInterface.getContext(),
						getTerminalData().getTerminalKey(),
						getTerminalData().getFirmaUnica(),
						getTerminalData().getIdTerminalE()
					);
					inicializarPinPad();
				}
				operationLock.lock();
				if (terminalData.getFuc().equalsIgnoreCase(fileName.substring(0, 9))) {
					// The file is split on '|': element 0 is a header passed with every line, and
					// lines are sent starting at index 1. The method releases the lock and returns
					// as soon as one line has been sent.
					String[] lines = TpvLibUtils.readFile(file).split("\\|");
					Logger.writeToFile("Numero de lineas en el fichero off a enviar:" + lines.length);
					int i = 1;
					while (i < lines.length) {
						try {
							String offlineMessage = generation.msgOperacionOffline(terminalData, lines[0], lines[i]);
							int sent = sendOfflineOperation(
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
							operationLock.unlock();
							return sent;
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
		// FUC and terminal number padded to 10 digits; buildOfflineLine takes the terminal's last
		// four digits from it.
		operationReference = terminalData.getFuc() + RedCLSPupUtils.completarCerosIzquierda("" + terminalData.getTerminal(), 10);
		// When the terminal data has no currency, 978 is used instead.
		currency = terminalData.getCurrency() != null ? terminalData.getCurrency().intValue() : 978;
	}

    /*
     * Requests an encrypted card PIN through a PinPad terminal and passes it to a remote service.
     * solicitudPinTarjeta first checks that the terminal has been initialised. It then sends a fixed
     * PUP request over the connection and reads the tipoinformacion field from the processed reply.
     * When that field reports correct information, it builds a signed JSON petition and posts it to
     * the PIN generation endpoint. The server's JSON reply is mapped by Gson into
     * RedCLSPinTarjetaResponse, and failures are turned into responses with error codes. initMessage
     * must be set before a call, and expectedCodes is shared state that each operation overwrites.
     */

    /**
     * Solicita la obtencion del pin
     * @param des identificador del terminal que se envia en la peticion
     * @param terminalData datos del terminal (comercio, terminal, firma unica y clave)
     * @return Un objeto RedCLSPinTarjetaResponse con el pin cifrado.
     *
     *
     *   Valor tipoInformacion devuelto en la respuesta
     *
     *   0: Transacción cancelada
     *   1: No existe PIN, se ha cancelado la introducción del PIN.
     *   2: Tipo de información correcta
     */
    public RedCLSPinTarjetaResponse solicitudPinTarjeta(String des, RedCLSTerminalData terminalData) {
        // Without the init message neither the payload nor the signature can be built, so code
        // 1013 is returned and the PinPad is never contacted.
        if (initMessage == null) {
            return new RedCLSPinTarjetaResponse(
                    "1013", "Es necesario inicializar el terminal", null, null, null, null, 0);
        } else {

            // The fixed ASCII command is hex-encoded and then converted back with hexToString
            // before MSG0050 wraps it with the connection's configuration.
            String messageHex = RedCLSiTPVPCUtils.asciiToHex("0050002202@008DF010101");

            // This request accepts only reply code 60.
            expectedCodes.clear();
            expectedCodes.add(60);

            try {
                byte responsePinPad[] = sendAndAwaitResponse(RedCLSPupGenerationManager.MSG0050(
                        this.connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(messageHex)),
                        this.expectedCodes);

                // responseProcess gives a string whose fields are read by name with
                // RedCLSXmlParser. The raw reply, with its headers removed, is hex-encoded
                // separately because that exact form is what the server receives.
                String pupResponse = RedCLSPupProcessingManager.responseProcess(
                        this.connectionPinPad.getConfigurationPinPad(), responsePinPad);

                String messageHexa = RedCLSiTPVPCUtils.asciiToHex(
                        RedCLSPupUtils.recuperaMsgSinCabeceras(responsePinPad));

                String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(pupResponse, "tipoinformacion");

                // Any value other than 0, 1 or 2 leaves the switch and reaches the generic 1008
                // response at the end of the method.
                switch (Integer.parseInt(tipoInformacion)) {
                    case 0:
                        return new RedCLSPinTarjetaResponse("1005",
                                "Transacci\u00f3n cancelada", null, null, null, null, 0);
                    case 1:
                        return new RedCLSPinTarjetaResponse("1005",
                                "No existe PIN, se ha cancelado la introducci\u00f3n del PIN.", null, null, null,
                                null, 0);
                    case 2:
                        // The timestamp uses the device's default locale and time zone. It is
                        // computed once because the same string must appear in both the payload
                        // and the signature.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
                        String timestamp = dateFormat.format(new Date());
                        LinkedHashMap<String, String> jsonParams = new LinkedHashMap<String, String>();

                        jsonParams.put("comercio", terminalData.getFuc());
                        jsonParams.put("terminal", terminalData.getTerminal());
                        jsonParams.put("idTerminal", des);
                        jsonParams.put("versionPUP", "8.1");
                        jsonParams.put("mensajeIniPUP", RedCLSiTPVPCUtils.asciiToHex(initMessage));
                        jsonParams.put("mensajePinPUP", messageHexa);
                        jsonParams.put("timestamp", timestamp);
                        jsonParams.put("firmaUnica", terminalData.getFirmaUnica());

                        //Calculo de la firma
                        String signMessage = null;
                        try {
                            // The signature is a SHA-256 hash of the payload values, concatenated
                            // in the same order as they were put in the map, with the terminal key
                            // appended. The key is used only here and is never sent. If hashing
                            // throws, the error is logged and the petition goes out with a null
                            // firma.
                            signMessage = CifradoUtil.sha256(
                                    terminalData.getFuc() +
                                            terminalData.getTerminal() +
                                            des + "8.1" +
                                            RedCLSiTPVPCUtils.asciiToHex(initMessage) +
                                            messageHexa +
                                            timestamp +
                                            terminalData.getFirmaUnica() +
                                            terminalData.getTerminalKey());
                        } catch (Exception e) {
                            Log.e("Cannot calculate sign", "sha256 no calculated");
                        }

                        jsonParams.put("firma", signMessage);
                        JSONObject jsonObject = new JSONObject(jsonParams);

                        String petition = jsonObject.toString();

                        // Only the commerce and terminal identifiers are logged, never the PIN
                        // data.
                        Log.e("peticion solicitud pin", "comercio: " + terminalData.getFuc()
                                + ", terminal: " + terminalData.getTerminal());
                        Logger.writeToFile("peticion solicitud pin: comercio " + terminalData.getFuc()
                                + ", terminal " + terminalData.getTerminal());

                        JSONObject jsonReply = RedCLSHttpPetition.sendJsonString(Endpoints.getStorePinGenerateUrl(),
                                petition);

                        // A null reply from the HTTP call is reported as code 1008.
                        if (jsonReply != null) {
                            Log.d("respuesta solicitud pin", "respuesta recibida");
                            Logger.writeToFile("respuesta solicitud pin: respuesta recibida");
                            Gson prettyGson = new Gson();
                            // Gson fills RedCLSPinTarjetaResponse by matching the reply's field
                            // names.
                            return prettyGson.fromJson(jsonReply.toString(),
                                    RedCLSPinTarjetaResponse.class);
                        } else {
                            Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado");
                            return new RedCLSPinTarjetaResponse("1008",
                                    "ERROR: No se ha podido recuperar el pin solicitado", null, null, null,
                                    null, 0);
                        }
                }
            } catch (RedCLSProcesoErroneoException e) {
                // A RedCLSProcesoErroneoException from sending or processing the PinPad message is
                // logged to file and reported as the same 1008 response.
                Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado. Error al analizar respuesta");
                return new RedCLSPinTarjetaResponse("1008",
                        "ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
            }
            return new RedCLSPinTarjetaResponse("1008",
                    "ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
        }
    }
}
