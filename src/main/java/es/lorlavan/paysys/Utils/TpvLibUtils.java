/*
 * Decides whether a card payment may be approved offline and maintains the files of pending
 * offline operations. canAuthorizeOffline checks counts and amounts against limits held in
 * LTPreferences. isOperationAuthorizedOffline parses the request through RedCLSXmlParser and
 * TagsEMVParser and runs a fixed sequence of card, country, AID, CVM and TVR bit checks. It
 * returns 0 to approve, or a negative code for the first rule that failed. Offline files store
 * operations separated by '|', so readFileNumberLines counts separators and
 * deleteOperationFromOfflineFile removes one entry by name, deleting the file once it is empty. A
 * singleton exists only to reach the instance-level CVM helpers.
 */
package es.lorlavan.paysys.Utils;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TpvLibUtils {

	/**
	 * Created on the first getInstance call and used only to call the non-static CVM checks
	 * matchesCvmPattern and isMobileOperationAuthenticated.
	 */
	private static TpvLibUtils instance;

	/**
	 * Result codes returned by canAuthorizeOffline and isOperationAuthorizedOffline; each negative
	 * value identifies the rule that denied the operation.
	 */
	public static final int DENEGADA_OFF_IMPORTE_0 = -27;
	public static final int DENEGADA_OFF_PAIS_O_MONEDA_EXTRANJERO = -1;
	public static final int DENEGADA_OFF_LIMITE_OPERACIONES_SUPERADO =  -4;
	public static final int DENEGADA_OFF_LIMITE_IMPORTE_SUPERADO = -3;
	public static final int DENEGADA_OFF_LIMITE_OPERACIONES_ACUMULADAS_SUPERADO = -15;
	public static final int DENEGADA_OFF_LIMITE_IMPORTE_ACUMULADO_SUPERADO = -14;
	public static final int DENEGADA_OPERACION_NO_PERMITIDA = -9;
	public static final int DENEGADA_APLICACION_NO_PERMITIDA = -8;

	public static final int DENEGADA_9F27                                        = -10;
	public static final int DENEGADA_TARJETA_PRIVADA                             = -11;
	public static final int DENEGADA_OPERACION_MOVIL_NO_AUTENTICADA              = -12;

	public static final int DENEGADA_OPERACION_NO_AUTENTICADA                    = -13;
	public static final int DENEGADA_PIN_OFF_EXCEDIDO                            = -16;
	public static final int DENEGADA_BYPASS_PIN                                  = -17;
	public static final int DENEGADA_SDA_FALLIDA                                 = -18;
	public static final int DENEGADA_DDA_FALLIDA                                 = -19;
	public static final int DENEGADA_APP_CADUCADA                                = -20;
	public static final int DENEGADA_APP_NO_EFECTIVA                             = -21;
	public static final int DENEGADA_SERV_NO_PERMITIDO                           = -22;
	public static final int DENEGADA_VERIF_ERR_TITULAR                           = -23;
	public static final int DENEGADA_PIN_NO_PINPAD                               = -24;
	public static final int DENEGADA_FALLBACK                                    = -25;
	public static final int DENEGADA_LISTANEGRA 								 = -26;

	/**
	 * Used with validate, which matches the whole value ignoring case, so letters in these
	 * patterns match either case.
	 */
	public static final String PATTERN_IPV4 = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
	public static final String PATTERN_JSESSIONID = "JSESSIONID=[0-9A-Za-z:\\-_]*";
	public static final String PATTERN_DEVICE = "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*,mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*,mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}";

	/**
	 * The character at index POS_PTO_SERV_FALL_BACK of the string passed to esFallBack is compared
	 * against these two values.
	 */
	public static final String PTO_SERV_FALL_BACK1 = "S";
	public static final String PTO_SERV_FALL_BACK2 = "T";

	/**
	 * Masks applied to the CVR byte, which is characters 4-5 of the issuer application data;
	 * either bit confirms the PIN-try-limit flag of the TVR.
	 */
	public static final int LIM_PIN_OFF_EXCED_CVR1 =  0x02;
	public static final int LIM_PIN_OFF_EXCED_CVR2 = 0x40;

	/**
	 * Single-bit masks tested against one hex byte of the TVR string. SERV_NO_PERMITIDO and
	 * PIN_REQ_SIN_PINPAD share 0x08 but are applied to different bytes: characters 2-3 versus 4-5.
	 */
	public static final int BY_PASS_PIN = 0x10;
	public static final int POS_PTO_SERV_FALL_BACK = 6;
	public static final int PIN_REQ_SIN_PINPAD = 0x08;
	public static final int SERV_NO_PERMITIDO = 0x08;
	public static final int APP_CADUCADA = 0x02;
	public static final int APP_NO_EFECTIVA = 0x04;
	public static final int VERIF_ERR_TITULAR = 0x01;


	public static TpvLibUtils getInstance() {
		if (instance == null) {
			instance = new TpvLibUtils();
		}

		return instance;
	}

	private TpvLibUtils() {
	}

	/**
	 * Takes characters 0-1 as the method and everything from index 4 as the condition, skipping
	 * the middle byte. It is true for method 1F with condition 00, or method 1F or 5F with
	 * condition 02. For example, "1F0002" gives true and "5F0000" gives false. A string shorter
	 * than 4 characters makes substring throw.
	 */
	private boolean matchesCvmPattern(String cvm)
	{
		String authMethod = cvm.substring(0, 2);
		String condition = cvm.substring(4);

		return (authMethod.equalsIgnoreCase("1F") || authMethod.equalsIgnoreCase("5F"))
				&& (condition.equals("00") && authMethod.equalsIgnoreCase("1F")
						|| condition.equals("02"));
	}

	/**
	 * Parses characters 4-5 of the TVR hex string and tests bit 0x10. For example, "000010" gives
	 * 0x10 & 0x10, which is true.
	 */
	private static boolean hasBypassPin(String tvr) {

		int mask = BY_PASS_PIN;

		int lastByte = Integer.parseInt(tvr.substring(4, 6), 16);

		int pos4 = lastByte & mask;

		return pos4 != 0;

	}

	/**
	 * Parses characters 0-1 of the TVR and tests bit 0x02. For example, "020000" gives true.
	 */
	private static boolean isSdaFailed(String tvr) {

		int mask = 2;

		int firstByte = Integer.parseInt(tvr.substring(0, 2), 16);

		int pos2 = firstByte & mask;

		return pos2 != 0;
	}

	// Third TVR byte flags the offline PIN try limit; the CVR byte of the issuer data must confirm it
	private static boolean isPinOfflineExceeded(String tvr, String issuerAppData) {

		int mask = 0x04;

		String tvrByte = tvr.substring(4, 6);
		String cvrByte = issuerAppData.substring(4, 6);

		int state4FourthByte = Integer.parseInt(tvrByte, 16) & mask;

		// Both sides must hold. A TVR byte of 0x04 with a CVR byte of 0x40 gives true; the same
		// TVR byte with a CVR byte of 0x00 gives false. issuerAppData needs at least 6 characters.
		return (state4FourthByte != 0
				&& ((Integer.parseInt(cvrByte, 16) & LIM_PIN_OFF_EXCED_CVR1) != 0
						|| (Integer.parseInt(cvrByte, 16) & LIM_PIN_OFF_EXCED_CVR2) != 0));

	}

	/**
	 * Logs only when delete succeeds; a failed delete is not reported and the file stays in place.
	 */
	public static void deleteOfflineFile(File offlineFile) {
		if (offlineFile.delete()) {
			Log.i("deleted file", offlineFile.getName());
		}
	}

	/**
	 * Matches files by name with the last extension stripped, ignoring case, so "OP1.txt" and
	 * "op1.dat" both match "op1". A name like ".op1" keeps its dot because pos must be above 0.
	 * Every match is deleted.
	 */
	public static void deleteOfflineFile(File offlineFilesDir, String strFileName)
	{
		File [] filesFound = RedCLSiTPVPCUtils.getListFiles(offlineFilesDir);

		for (File file : filesFound) {
			String filename = file.getName();
			int pos = filename.lastIndexOf(".");

			if (pos > 0) filename = filename.substring(0, pos);

			if (filename.equalsIgnoreCase(strFileName))
				TpvLibUtils.deleteOfflineFile(file);
		}
	}

	/**
	 * Removes an entry by deleting every occurrence of "|" + name from the file text. It then
	 * rewrites the file, recounts the entries and deletes the file when none remain. readFile
	 * drops line terminators, so the rewritten file is a single line.
	 */
	public static void deleteOperationFromOfflineFile(File offReadFile, String strFileName)
	{


		String readFile = TpvLibUtils.readFile(offReadFile);

		if (readFile != null && readFile.contains(strFileName))
		{
			// The leading '|' is removed along with the name, so the separator count that
			// readFileNumberLines returns drops by one for each removed entry.
			String newFile = readFile.replace("|" + strFileName, "");

			// append is false, so the file is truncated before the new text is written.
			try(FileOutputStream fos = new FileOutputStream(offReadFile, false)) {

				String emptyFile = "";
				fos.write(emptyFile.getBytes());
				fos.write(newFile.getBytes());

				// FileOutputStream is unbuffered, so the text is already in the file when
				// readFileNumberLines reopens it here.
				int remainingOperations = TpvLibUtils.readFileNumberLines(offReadFile);

				if (remainingOperations == 0)
				{
					TpvLibUtils.deleteOfflineFile(offReadFile);
				}

			} catch (Exception e) {
				Log.e("exception writing file",	"cannot write offline operation");
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Logger.writeToFile("cannot delete offline operation: " + sw);
			}
		}

	}

	/**
	 * True only for an exact, case-insensitive match with one of four fixed CVM values. A null cvm
	 * gives false, since equalsIgnoreCase on the literal returns false for null.
	 */
	private boolean isMobileOperationAuthenticated(String cvm)
	{
		boolean bResult = false;
		try{
			boolean esApp1 = "30FF02".equalsIgnoreCase(cvm);
			boolean esApp2 = "01FF02".equalsIgnoreCase(cvm) || "3F0002".equalsIgnoreCase(cvm);
			boolean esApp3 = "010002".equalsIgnoreCase(cvm);



			bResult = esApp1 || esApp2 || esApp3 ;

		}
		catch(Exception e)
		{
			bResult = false;
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Error en validacion de movil: " + sw);
		}
		return bResult;
	}

	/**
	 * Checks limits in a fixed order and returns the first failure: the file already holding
	 * getOno() entries, a non-positive amount, an amount above getOi(), pending operations at or
	 * above getOtno(), or an accumulated amount getOtia() at or above getOti(). For example, with
	 * getOno() = 5 and five entries in the file, it returns -4 whatever the amount.
	 */
	public static int canAuthorizeOffline(Context context,double dImporte, File file) {
		int iResultado = 0;

		int iNumLines = readFileNumberLines(file);
		LTPreferences preferences = LTPreferences.getInstance(context);
		// Includes the operation being authorized; used only in the log lines.
		int iNumOperations = iNumLines + 1;




		Log.e("NumEntries ", (iNumOperations) + " - de  " + preferences.getOno());
		Logger.writeToFile("NumEntries "+ (iNumOperations) + " - de  " + preferences.getOno());
		// The pending total across offline operations as reported by RedCLSPinPadManager, separate
		// from this file's entry count.
		int iNumOperationsAcum = RedCLSPinPadManager.getNumberOfPendingOfflineOperations(context);

		if (iNumLines == preferences.getOno()) {
			iResultado = DENEGADA_OFF_LIMITE_OPERACIONES_SUPERADO;
			Logger.writeToFile("Se ha alcanzado el maximo numero de operaciones off");
			Logger.writeToFile("Hay: " + iNumLines + " operaciones a\u00f1adidas de un total de " + preferences.getOno());
		}
		else if(dImporte <= 0) {
			iResultado = DENEGADA_OFF_IMPORTE_0;

			Logger.writeToFile("El importe " + dImporte + "no puede ser 0 o negativo");
		}
		else if (dImporte > preferences.getOi()) {
			iResultado = DENEGADA_OFF_LIMITE_IMPORTE_SUPERADO;

			Logger.writeToFile("El importe " + dImporte + " es superior al permitido (" + preferences.getOi() + ")");
		}
		else if (iNumOperationsAcum >= preferences.getOtno()) {
			iResultado = DENEGADA_OFF_LIMITE_OPERACIONES_ACUMULADAS_SUPERADO;

			Logger.writeToFile("El numero de operaciones " + iNumOperationsAcum + " es superior al permitido (" + preferences.getOtno() + ")");
		}
		else if (preferences.getOtia() >= preferences.getOti()) {
			iResultado = DENEGADA_OFF_LIMITE_IMPORTE_ACUMULADO_SUPERADO;

			Logger.writeToFile("El importe de las operaciones acumuladas" + preferences.getOtia() + " es superior al permitido ("+preferences.getOti()+")");
		}

		return iResultado;
	}

	/**
	 * Prefixes each line with a newline, splits on '|' and returns the number of separators. For
	 * example, a file holding "|a|b" becomes "\n|a|b", giving 3 tokens and a result of 2. An empty
	 * file gives 0. Any exception, including a missing file, also yields 0.
	 */
	public static int readFileNumberLines(File file)
	{
		int result = 0;
		StringBuilder text = new StringBuilder();

		try {
			InputStream inputStream = new FileInputStream(file);
			try (DataInputStream in = new DataInputStream(inputStream);
				 BufferedReader br = new BufferedReader(new InputStreamReader(in))) {

				String strLine;
				if(file.exists()) {
					while ((strLine = br.readLine()) != null) {
						text.append("\n");
						text.append(strLine);
					}

					// Operations are stored separated by '|'
					String[] tokens = text.toString().split("\\|", -1);

					// n separators give n+1 tokens, hence the -1. The limit -1 passed to split
					// keeps the empty token after a trailing '|', so that separator is still
					// counted.
					result = tokens.length - 1 ;
				} else 	{
					Logger.writeToFile("no existe el fichero " + file);

				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Cannot read offline file: " + e.getMessage());
			Log.w("Exception reading off file", "Cannot read offline file");
		}

		return result;
	}



	/**
	 * Concatenates lines with their terminators dropped. It returns null when opening or reading
	 * fails, which deleteOperationFromOfflineFile checks before using the text.
	 */
	public static String readFile(File file)
	{
		StringBuilder text = new StringBuilder();

		try {
			InputStream inputStream = new FileInputStream(file);
			try (DataInputStream in = new DataInputStream(inputStream);
				 BufferedReader br = new BufferedReader(new InputStreamReader(in))) {

				String strLine;
				if(file.exists()) {
					while ((strLine = br.readLine()) != null) {
						text.append(strLine);
					}
				} else 	{
					Logger.writeToFile("no existe el fichero " + file);
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Cannot read offline file: " + e.getMessage());
			return null;
		}

		return text.toString();

	}


	/**
	 * Dispatches on the message id: "0100" runs the offline checks, "0010" returns -5, "0200"
	 * returns -6, and any other id gives DENEGADA_OPERACION_NO_PERMITIDA. For "0100" the checks
	 * run in order: a BIN starting with 9, expiry before the transaction date (-7) and an AID
	 * outside the preference list. Then, only when ourIin is 0, come a PIN block on a contact read
	 * (-2), an unauthenticated mobile payment above 50, the BIN limit in Logger, contactless CVM,
	 * and the country and TVR checks.
	 */
	public static int isOperationAuthorizedOffline(Context context,String inputString, int ourIin, boolean bypass
	) {
		int offline_result = 0;
		LTPreferences preferences = LTPreferences.getInstance(context);

		String checkID = RedCLSXmlParser.parserCampoRespuesta(inputString, "id");

		if (checkID.equalsIgnoreCase("0100")) {
			String pinBlock = null, cifPin = null, contactLess = null;
			String bin = null;
			String cvm = null;
			String amountValue = null;
			String tvr = null;
			String issuerAppData = null;

			String issuerCountry = null;
			String terminalCountry = null;

			Map<String, String> emvTags = null;

			String aidValue = null;

			boolean bCurrencyIsSpain;
			boolean bStateIsSpain;
			boolean bIssuerContrySpain;

			pinBlock = RedCLSXmlParser.parserCampoRespuesta(inputString, "bloquepincifrado");
			cifPin = RedCLSXmlParser.parserCampoRespuesta(inputString, "peta");
			contactLess = RedCLSXmlParser.parserCampoRespuesta(inputString, "contactless");
			// contactless is true for field values 1, 2 or 5; bIsMobile only for 5.
			boolean contactless = contactLess != null && (contactLess.equalsIgnoreCase("1")
					|| contactLess.equalsIgnoreCase("2")
					|| contactLess.equalsIgnoreCase("5"));
			boolean bIsMobile = "5".equalsIgnoreCase(contactLess);
			bin = RedCLSXmlParser.parserCampoRespuesta(inputString, "bin");
			boolean bIsMillionBank = bin.startsWith("9");

			if (bIsMillionBank) {
				return DENEGADA_TARJETA_PRIVADA;
			}else if (cifPin != null) {
				// Parses the field into a tag-to-value map; get returns null for tags that are
				// absent.
				emvTags = new TagsEMVParser().parse(cifPin);
				Date eDate = null;
				String sEDate = null;
				Date tDate = null;
				String sTDate = null;

				try {
					cvm = emvTags.get("9F34");
					amountValue = emvTags.get("9F02");
					tvr = emvTags.get("95");
					issuerAppData = emvTags.get("9F10");
					sEDate = emvTags.get("5F24");
					sTDate = emvTags.get("9A");
					// Both dates are parsed as yyMMdd. A transaction date after the expiry date
					// returns -7 at once, while a parse failure only logs and the checks continue.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());

					if (sEDate != null && sTDate != null) {
						eDate = simpleDateFormat.parse(sEDate);
						tDate = simpleDateFormat.parse(sTDate);
						assert tDate != null;
						if (tDate.compareTo(eDate) > 0) {
							Logger.writeToFile("hoy es: " + sTDate + " y la fecha de caducidad de la tarjeta: " + sEDate);
							return -7;
						}
					}
				} catch (ParseException e) {
					Logger.writeToFile("No se ha podido formatear la fecha de caducidad de la tarjeta");
				}

				// The currency check passes only when tag 5F2A is present and equals "0978"; an
				// absent tag fails it.
				bCurrencyIsSpain = emvTags.containsKey("5F2A")
						&& emvTags.get("5F2A").equalsIgnoreCase("0978");
				bStateIsSpain = false;

				// The terminal country passes when its value contains any entry of
				// getPaisesList(); an absent tag or an empty list leaves it false.
				if (emvTags.containsKey("9F1A")) {
					terminalCountry = emvTags.get("9F1A");
					for (String pais : preferences.getPaisesList()) {

						assert terminalCountry != null;
						bStateIsSpain = terminalCountry.contains(pais);
						if (bStateIsSpain) {
							break;
						}
					}
				}

				// Defaults to true, so an absent issuer-country tag or an empty country list
				// passes; a present tag must contain a listed country.
				bIssuerContrySpain = true;

				if (emvTags.containsKey("5F28")) {
					issuerCountry = emvTags.get("5F28");
					for (String pais : preferences.getPaisesList()) {

						assert issuerCountry != null;
						bIssuerContrySpain = issuerCountry.contains(pais);
						if (bIssuerContrySpain) {
							break;
						}
					}
				}

				boolean bAidOk = false;

				// The AID is taken from tag 9F06, or else from tag 84.
				if (emvTags.containsKey("9F06") && emvTags.get("9F06") != null)
					aidValue = emvTags.get("9F06");
				else if (emvTags.containsKey("84") && emvTags.get("84") != null)
					aidValue = emvTags.get("84");
				// Accepts the AID when it contains or starts with a listed entry. An empty AID
				// list, or a card without AID, leaves bAidOk false and denies with
				// DENEGADA_APLICACION_NO_PERMITIDA.
				for (String aid : preferences.getAidList())
				{
					bAidOk = aidValue != null && (aidValue.contains(aid) || aidValue.startsWith(aid));
					if (bAidOk) {
						break;
					}

				}

				if (!bAidOk) {
					Logger.writeToFile("El AID " + aidValue + "no est\u00e1 en la lista de AIDs admitidos");
					return DENEGADA_APLICACION_NO_PERMITIDA;
				}

			}
			else{
				// Without the peta field the currency flag is false, so the later country and
				// currency rule cannot pass.
				bCurrencyIsSpain = false;
				bStateIsSpain = false;
				bIssuerContrySpain = true;

			}

			// Amount comes in cents; without it (no peta field, or no tag 9F02) the operation is denied
			if (amountValue == null) {
				return DENEGADA_OPERACION_NO_PERMITIDA;
			}
			double amount = Double.parseDouble(amountValue) / 100.0;

			if (ourIin == 0) {




				// A PIN block on a contact read sets -2 and skips every remaining check.
				if(!contactless && pinBlock != null){
					offline_result = -2;

				}else {

					// A mobile payment above 50 must carry one of the CVM values that
					// isMobileOperationAuthenticated accepts.
					if (bIsMobile && amount > 50 && !getInstance().isMobileOperationAuthenticated(cvm)){
						return DENEGADA_OPERACION_MOVIL_NO_AUTENTICADA;
					}else if (!Logger.canAcceptBinOfflineByAmount(bin, amount)) {
				        offline_result = DENEGADA_LISTANEGRA;

					}else if(tvr != null) {

						if(contactless) {
							// Contactless passes when the CVM matches matchesCvmPattern, when
							// bypass is set, or when it is a mobile payment with an accepted CVM.
							if(!getInstance().matchesCvmPattern(cvm) && (!bypass && (!bIsMobile || !getInstance().isMobileOperationAuthenticated(cvm)))) {
								offline_result = DENEGADA_OPERACION_NO_AUTENTICADA;
							}
						}

						if (offline_result == 0) {
							if (bCurrencyIsSpain && bStateIsSpain && bIssuerContrySpain) {

								// The TVR checks run in a fixed order, and only the first
								// condition found is reported.
								if (isPinOfflineExceeded(tvr, issuerAppData)) {
									offline_result = DENEGADA_PIN_OFF_EXCEDIDO;

								}
								else if (hasBypassPin(tvr)) {
									offline_result = DENEGADA_BYPASS_PIN;
								}

								else if (isSdaFailed(tvr)) {
									offline_result = DENEGADA_SDA_FALLIDA;
								}
								else if (esDDAFallida(tvr)) {
									offline_result = DENEGADA_DDA_FALLIDA;
								}
								else if (esAppCaducada(tvr)) {
									offline_result = DENEGADA_APP_CADUCADA;

								}
								else if (esAppNoEfectiva(tvr)) {
									offline_result = DENEGADA_APP_NO_EFECTIVA;
								}
								else if (esServNoPermitido(tvr)) {
									offline_result = DENEGADA_SERV_NO_PERMITIDO;
								}
								else if (esVerifErrTitular(tvr)) {
									offline_result = DENEGADA_VERIF_ERR_TITULAR;
								}
								else if (esFallBack(tvr)) {
									offline_result = DENEGADA_FALLBACK;
								}

								else if (esPinReqSinPinpad(tvr)) {
									offline_result = DENEGADA_PIN_NO_PINPAD;
								}
							} else {
								offline_result = DENEGADA_OFF_PAIS_O_MONEDA_EXTRANJERO;
							}
						}
					}
				}
			} else {
				// A non-zero ourIin is returned unchanged as the result.
				offline_result = ourIin;
			}

		} else if (checkID.equalsIgnoreCase("0010")) {
			offline_result = -5;

		} else if (checkID.equalsIgnoreCase("0200")) {
			offline_result = -6;

		} else {
			offline_result = DENEGADA_OPERACION_NO_PERMITIDA;
		}

		return offline_result;
	}

	/**
	 * Copies the file into the directory in 1 KB chunks, then deletes the source. A failure before
	 * that delete leaves the source in place, and any exception is only logged. A same-named file
	 * in the target is overwritten.
	 */
	public static void moveErrorFile(File newPrincipalDir, File origen) {
		try {

			if (!newPrincipalDir.exists()) {
				newPrincipalDir.mkdirs();

			}
			InputStream in = new FileInputStream(origen.getPath());
			OutputStream out = new FileOutputStream(newPrincipalDir + File.separator + origen.getName());
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
			out.flush();
			out.close();
			TpvLibUtils.deleteOfflineFile(origen);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tag", e.getMessage());
		}
	}


	/**
	 * Moves every file whose name, without its extension, matches case-insensitively into the
	 * app's external files directory "mPosOfflineErrorOperations".
	 */
	public static void moveFileToErrorDirectory(Context context, File offlineDir, String offlineFilename)
	{
		File [] filesFound = RedCLSiTPVPCUtils.getListFiles(offlineDir);

		for (File file : filesFound) {
			String filename = file.getName();
			int pos = filename.lastIndexOf(".");

			if (pos > 0) filename = filename.substring(0, pos);

			if (filename.equalsIgnoreCase(offlineFilename))
				TpvLibUtils.moveErrorFile(context.getExternalFilesDir("mPosOfflineErrorOperations"), file);
		}

	}

	/**
	 * Formats with at most two decimals and turns a locale comma into a dot. For example, 3.456
	 * becomes "3.46" and 2.0 becomes "2". DecimalFormat rounds HALF_EVEN by default.
	 */
	public static String roundDoubleTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		String result = twoDForm.format(d);
		return result.replace(",", ".");

	}

	/**
	 * The full-string match ignores case; a mismatch throws IOException.
	 */
	public static void validate(String value, String pattern) throws IOException {
		if (!Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).matches()) {
			throw new IOException("- - - FORGING ATTEMPT IN MSG - - -");
		}
	}

	/**
	 * Parses characters 2-3, the second TVR byte, and tests APP_CADUCADA. For example, "000200"
	 * gives true.
	 */
	public static boolean esAppCaducada(String tag95) {
		boolean esAppCaducada = false;
		int valueTag95 = Integer.parseInt(tag95.substring(2, 4), 16);
		int appCaducada = valueTag95 & APP_CADUCADA;
		if (appCaducada != 0) {
			esAppCaducada = true;

		}

		return esAppCaducada;
	}

	/**
	 * Tests APP_NO_EFECTIVA on the same second byte, characters 2-3.
	 */
	public static boolean esAppNoEfectiva(String tag95) {
		boolean esAppNoEfectiva = false;
		int valueTag95 = Integer.parseInt(tag95.substring(2, 4), 16);

		int appNoEfectiva = valueTag95 & APP_NO_EFECTIVA;
		if (appNoEfectiva != 0) {

			esAppNoEfectiva = true;

		}

		return esAppNoEfectiva;

	}

	/**
	 * Compares the single character at index 6 with "S" or "T". The caller passes the TVR string,
	 * so this reads one hex character, not a parsed byte.
	 */
	public static boolean esFallBack(String tag95) {
		String ptoServ = tag95.substring(POS_PTO_SERV_FALL_BACK, POS_PTO_SERV_FALL_BACK + 1);
		return PTO_SERV_FALL_BACK1.equals(ptoServ) || PTO_SERV_FALL_BACK2.equals(ptoServ);
	}

	/**
	 * Parses characters 4-5, the third byte, and tests PIN_REQ_SIN_PINPAD. For example, "000008"
	 * gives true.
	 */
	public static boolean esPinReqSinPinpad(String tag95) {
		boolean esPinReqSinPinpad = false;

		int valueTag95 = Integer.parseInt(tag95.substring(4, 6), 16);


		int pinReqSinPinpad = valueTag95 & PIN_REQ_SIN_PINPAD;

		if (pinReqSinPinpad != 0) {

			esPinReqSinPinpad = true;

		}

		return esPinReqSinPinpad;
	}

	/**
	 * Tests 0x08 on the second byte, characters 2-3, unlike esPinReqSinPinpad, which tests the
	 * same mask on the third byte.
	 */
	public static boolean esServNoPermitido(String tag95) {
		boolean esServNoPermitido = false;
		int valueTag95 = Integer.parseInt(tag95.substring(2, 4), 16);

		int servNoPermitido = valueTag95 & SERV_NO_PERMITIDO;
		if (servNoPermitido != 0) {
			esServNoPermitido = true;

		}

		return esServNoPermitido;
	}

	/**
	 * Tests bit 0x01 of the third byte, characters 4-5.
	 */
	public static boolean esVerifErrTitular(String tag95) {
		boolean esVerifErrTitular = false;
		int valueTag95 = Integer.parseInt(tag95.substring(4, 6), 16);

		int verifErrTitular = valueTag95 & VERIF_ERR_TITULAR;
		if (verifErrTitular != 0) {

			esVerifErrTitular = true;

		}

		return esVerifErrTitular;
	}

	/**
	 * Tests bit 0x10 of the first byte, characters 0-1. For example, "100000" gives true.
	 */
	public static boolean esDDAFallida(String tag95) {
		boolean esDDAFallida = false;
		int valueTag95 = Integer.parseInt(tag95.substring(0, 2), 16);
		int ddaFallida = valueTag95 & 0x10;
		if (ddaFallida != 0) {
			esDDAFallida = true;

		}

		return esDDAFallida;
	}



}
