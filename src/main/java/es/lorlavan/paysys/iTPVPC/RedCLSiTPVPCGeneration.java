/*
 * Builds the signed XML request strings for the iTPVPC terminal protocol, plus a tax-free message,
 * a receipt query and a reference payment. The constructor configures an instance once with
 * merchant, terminal, PIN pad and key data. Most message methods then require setIdSesion to have
 * been called, and throw error 1013 while idSesion is null. Each message method formats its
 * inputs, collects the values to sign into a String array, and writes the XML through an
 * XmlSerializer into a StringWriter, with generacionFirmaHexSHA of that array as the Firma text.
 * secretKey, firmaUnica, idTerminal, terminalKey and osName are static, so all instances and the
 * static methods share whatever was stored last; serializer failures are logged and yield an empty
 * string.
 */
package es.lorlavan.paysys.iTPVPC;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * Esta clase proporciona toda la generaci&oacute;n de mensajes xml iTPVPC
 *
 */
public class RedCLSiTPVPCGeneration {

	/**
	 * Tipo operacion PAGO
	 */
	public final static int TIPO_OPERACION_PAGO			= 1;

	/**
	 * Tipo operacion PREAUTORIZACION
	 */
	public final static int TIPO_OPERACION_PREAUTORIZACION	= 2;

	/**
	 * Tipo operacion PREAUTORIZACION REEMPLAZO
	 */
	public final static int TIPO_OPERACION_PREAUT_REEMPLAZO = 3;

	/**
	 * Tipo operacion ANULACION
	 */
	public final static int TIPO_OPERACION_ANULACION			= 4;

	/**
	 * Tipo operacion CONFIRMACION
	 */
	public final static int TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION			= 5;

	/**
	 * Tipo operacion ANULACION PREAUTORIZACION
	 */
	public final static int TIPO_OPERACION_PREAUTORIZACION_ANULACION			= 6;

	/**
	 * Tipo operacion DEVOLUCION
	 */
	public final static int TIPO_OPERACION_DEVOLUCION		= 7;

	/**
	 * Written as the version attribute of every Peticion root through version + "", so a null
	 * value appears as the text "null" rather than failing.
	 */
	private String version = null;

	/**
	 * Read by appendOperativaAdicional on every message to get the client app version; the
	 * constructor also uses it for the app version and to derive osName from the package name.
	 */
	private Context context;

	/**
	 * Id sesion
	 */
	private String idSesion = null;

	/**
	 * C&oacute;digo Comercio
	 */
	private String fuc = null;

	/**
	 * Número de terminal
	 */
	private String numTerminal = null;

	/**
	 * Version del PIN-PAD
	 */
	private String verPup = null;

	/**
	 * Descripcion del PIN-PAD
	 */
	private String tagName = null;

	/**
	 * N&uacute;mero de serie del PIN-PAD
	 */
	private String encodedSerial;

	/**
	 * Static, so each constructor call and each msgConsultaBoleta call replaces the value for
	 * every instance at once.
	 */
	private static String terminalKey;

	/**
	 * Static and package-visible; it is the last element of every signature array but is never
	 * written into any XML. Because it is shared, constructing a second instance or calling
	 * msgConsultaBoleta changes the key used by all existing instances.
	 */
	static String secretKey;

	/**
	 * Static; written as the FirmaUnica (or firmaUnica) element and placed just before secretKey
	 * in every signature array. MSG_TAXFREE, being static, depends on this having been stored by a
	 * constructor or msgConsultaBoleta.
	 */
	private static String firmaUnica;

	/**
	 * Static and optional. When null, the idTerminal element is left out of the XML and "" takes
	 * its place in the signature, so both sides stay aligned. msgConsultaBoleta fills it only
	 * while it is still null.
	 */
	private static String idTerminal;

	/**
	 * Version de la aplicacion
	 */
	private String verApp;

	/**
	 * Static, so the last constructor call sets it for all instances; it starts as "Android" and
	 * is replaced by "Android-" plus the shortened package name.
	 */
	private static String osName = "Android";


	/**
	 * Constructor de la clase. Recibe como parametros los campos de
	 * la cabecera del mensaje comunes a todos los mensajes que genera la clase.
	 *
	 *
	 */
	public RedCLSiTPVPCGeneration(String version, String fuc, String numTerminal, String verPup, String deviceDescription, String deviceSerial, String secretKey, Context context, String terminalKey, String firmaUnica, String idTerminal) {
		// Plain copies of the header values shared by all messages; tagName is later used as an
		// XML element name, not as text.
		this.version = version;
		this.fuc = fuc;
		this.numTerminal = numTerminal;
		this.verPup = verPup;
		this.tagName = deviceDescription;
		// firmaUnica, terminalKey, secretKey and idTerminal are static, so these assignments
		// through this overwrite the values seen by every other instance and by the static
		// methods.
		this.firmaUnica=firmaUnica;
		// The serial is converted once here with the platform default charset and reused unchanged
		// as the text of the tagName element and as the fourth signature value in most messages.
		this.encodedSerial = RedCLSiTPVPCUtils.bytetoHex(deviceSerial.getBytes());
		this.terminalKey = terminalKey;
		this.secretKey = secretKey;
		this.idTerminal = idTerminal;
		this.context = context;
		// Keeps only the text before the first hyphen, so an app version "2.3.1-beta" is stored as
		// "2.3.1"; a version without a hyphen is kept whole. The signature arrays use this field,
		// while appendOperativaAdicional recomputes the same value for the XML.
		verApp = RedCLSClientServicesSSMUtils.getVerApp(this.context).split("-")[0];
		// The regex collapses each dotted segment that is followed by a lowercase segment to its
		// first letter. For example, "com.example.app": "om.e" becomes ".e", then "xample.a"
		// becomes ".a", leaving "c.e.app" and osName "Android-c.e.app". The last segment is never
		// shortened because no dot follows it.
		osName = "Android-"+context.getPackageName().replaceAll("\\B\\w+(\\.[a-z])","$1");
	}

	/**
	 * Static builder for the tax-free Operaciones document, built only from taxfreeData plus the
	 * static firmaUnica and secretKey. It needs no idSesion and no instance state. It returns ""
	 * when the serializer throws, and the error is only logged.
	 */
	public static String MSG_TAXFREE (RedCLSTaxfreeData taxfreeData){

		String result = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			serializer.startTag("", "Operaciones");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "operacion");
			serializer.startTag("", "detalleCompra");
				// Each product becomes a producto element with description, quantity and VAT type
				// as attributes and the amount as text. The signature loop further down walks the
				// same list in the same order, so the two stay matched.
				for (RedCLSTaxfreeProduct taxfreeProduct : taxfreeData.getProducts()) {
					serializer.startTag("", "producto");

					serializer.attribute("", "descripcion", taxfreeProduct.getDescripcion());
					serializer.attribute("", "cantidad", taxfreeProduct.getCantidad());
					serializer.attribute("", "tipoIva", taxfreeProduct.getTipoIva());
					serializer.text("" + taxfreeProduct.getImporte());

					serializer.endTag("", "producto");
				}
				// A null paisTitular is written as "", as the signature array takes it.
				serializer.startTag("", "paisTitular");
				serializer.text(taxfreeData.getPaisTitular() == null ? "" : taxfreeData.getPaisTitular());
				serializer.endTag("", "paisTitular");
			serializer.endTag("", "detalleCompra");
			serializer.startTag("", "datosCompra");
				serializer.startTag("", "identificadorRTS");
				serializer.text(taxfreeData.getIdentificadorRTS());
				serializer.endTag("", "identificadorRTS");
				serializer.startTag("", "comercio");
				serializer.text(taxfreeData.getComercio());
				serializer.endTag("", "comercio");
				serializer.startTag("", "terminal");
				serializer.text(taxfreeData.getTerminal());
				serializer.endTag("", "terminal");
				serializer.startTag("", "importe");
				serializer.text(taxfreeData.getImporte());
				serializer.endTag("", "importe");
				serializer.startTag("", "moneda");
				serializer.text(taxfreeData.getMoneda());
				serializer.endTag("", "moneda");
			serializer.endTag("", "datosCompra");

			// No locale is passed and the pattern has a space between date and time, so this
			// timestamp is 15 characters long. The same Date object is formatted again for the
			// signature, so the element and the signed value are identical.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
			Date date = new Date();
			serializer.startTag("", "timestamp");
			serializer.text(sdf.format(date));
			serializer.endTag("", "timestamp");

			String[] fields;

			// Starts empty so that concatArrays can grow it product by product.
			fields = new String[0];

			// Adds four values per product in attribute order and then the amount. With two
			// products the array holds 8 entries before the nine trailing values are added, 17 in
			// all.
			for (int i = 0; i < taxfreeData.getProducts().size(); i++) {
				RedCLSTaxfreeProduct taxfreeProduct = taxfreeData.getProducts().get(i);
				String[] fieldsAux = { taxfreeProduct.getDescripcion(), taxfreeProduct.getCantidad(),
						taxfreeProduct.getTipoIva(), "" + taxfreeProduct.getImporte() };

				fields = concatArrays(fields, fieldsAux);
			}
			// The trailing signed values in order: holder country (or ""), RTS identifier,
			// merchant, terminal, amount, currency, timestamp, firmaUnica and secretKey. Changing
			// this order or these values changes the firma text.
			String[] fieldsAux = {
					taxfreeData.getPaisTitular() == null ? "" : taxfreeData.getPaisTitular(),
					taxfreeData.getIdentificadorRTS(), taxfreeData.getComercio(),
					taxfreeData.getTerminal(), taxfreeData.getImporte(), taxfreeData.getMoneda(),
					sdf.format(date), firmaUnica, secretKey
			};

			fields = concatArrays(fields, fieldsAux);

			// FirmaUnica goes before firma; the signature covers firmaUnica, but secretKey is only
			// signed and never written.
			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
			serializer.endTag("", "firma");

			serializer.endTag("", "operacion");
			serializer.endTag("", "Operaciones");

			// endDocument closes the output and flushes it into writer, so the StringWriter
			// content is complete only after this call.
			serializer.endDocument();

			result = writer.toString();

		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}

		return result;
	}

	/**
	 * Maps an operation constant to the TipoOper text. Only 2, 3, 4, 6 and 7 have their own case;
	 * 4 and 6 yield "ANULACION", and every other value, including 1 and 5 or any unknown number,
	 * falls to "PAGO".
	 */
	private String operationName(int tipoOperacion) {
		String operationName;

		switch (tipoOperacion) {
			case TIPO_OPERACION_PREAUTORIZACION:
				operationName = "PREAUTORIZACION";
				break;
			case TIPO_OPERACION_PREAUT_REEMPLAZO:
				operationName = "PREAUT_REEMPLAZO";
				break;
			case TIPO_OPERACION_ANULACION:
			case TIPO_OPERACION_PREAUTORIZACION_ANULACION:
				operationName = "ANULACION";
				break;
			case TIPO_OPERACION_DEVOLUCION:
				operationName = "DEVOLUCION";
				break;
			// For example, TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION (5) is sent as "PAGO" by
			// this default.
			default:
				operationName = "PAGO";
				break;
		}
		return operationName;
	}

	/**
	 * Une dos arrays de String y los devuelve en un único array de Strings
	 * @param array1 primer array
	 * @param array2 segundo array, que se a&ntilde;ade tras el primero
	 * @return array con los elementos de ambos
	 */
	private static String[] concatArrays(String[] array1, String[] array2) {
		// Neither input is changed; passing null for either array throws NullPointerException on
		// length.
		int lengthArray1 = array1.length;
		int lengthArray2 = array2.length;

		// The result holds array1 first and then array2. For lengths 8 and 9 it has 17 slots, and
		// array2 begins at index 8.
		String[] array3 = new String[lengthArray1 + lengthArray2];
		System.arraycopy(array1, 0, array3, 0, lengthArray1);
		System.arraycopy(array2, 0, array3, lengthArray1, lengthArray2);

		return array3;
	}

	/**
	 * Writes the OperativaAdicional block and returns the same serializer so callers can reassign
	 * it. It must be called while the root element is open. Every Peticion message calls it after
	 * DatIni/PinPad/DatosEntrada and before TimeStamp. Its four values appear in the same order
	 * near the end of each signature array.
	 */
	private XmlSerializer appendOperativaAdicional(Context context, XmlSerializer serializer) throws IOException {
		serializer.startTag("", "OperativaAdicional");
			serializer.startTag("", "SistemaOperativo");
			serializer.text(osName);
			serializer.endTag("", "SistemaOperativo");
			serializer.startTag("", "VersSO");
			// Android's OS release string; the signature arrays read Build.VERSION.RELEASE again,
			// so both carry the same value.
			serializer.text(Build.VERSION.RELEASE);
			serializer.endTag("", "VersSO");
			serializer.startTag("", "VersLib");
			serializer.text(RedCLSConfigurationLibrary.getVerSDKCompilation());
			serializer.endTag("", "VersLib");
			// Recomputed from the context argument rather than the verApp field, using the same
			// text before the first hyphen.
			String verApp = RedCLSClientServicesSSMUtils.getVerApp(context).split("-")[0];
			serializer.startTag("", "VerAPPClient");
			serializer.text(verApp);
			serializer.endTag("", "VerAPPClient");
		serializer.endTag("", "OperativaAdicional");
		return serializer;
	}

	/**
	 * Generaci&oacute;n del mensaje 0020_0100_0210_deferPayment xml
	 * @param accion C&oacute;digo de acci&oacute;n requerida por el PinPad (0x00,0x01,0x02, ...). {@code null} en caso de no incluir la acci&oacute;n
	 * @param msgPinPad Mensaje resultante de invocar a processGETPINResponse
	 * @param data Objeto de tipo RedCLSOperativeWithCardData. Su función es contener información específica de la operativa.
	 * @param tipoOperacion PAGO, PREAUTORIZACION, etc.
	 * @param currency C&oacute;digo ISO 4217 de la currency
	 * @param aplazamiento Opci&oacute;n de pago
	 * @return Xml con el MSG_iTPVPC_0020_0100_0210_deferPayment
	 * @throws RedCLSProcesoErroneoException cuando el m&oacute;dulo no se ha inicializado
	 */
	public String MSG_iTPVPC_0020_0100_0210_deferPayment(Integer accion, String msgPinPad, RedCLSOperativeWithCardData data, int tipoOperacion, int currency, String aplazamiento) throws RedCLSProcesoErroneoException {

		// Verificar que se ha inicializado el idSesion
		if (idSesion == null)
			throw RedCLSErrorCodes
					.getExceptionFromCode(1013,
										"RedCLSiTPVPC(MSG_iTPVPC_deferPayment): Se ha intentado generar un mensaje sin haber fijado previamente el idSesion");

		// Stays null when accion is null; otherwise it is the decimal digits of accion passed
		// through completarCerosIzquierda with width 2. The null state decides both the signature
		// layout and whether PinPad is written.
		String accion_hex = null;
		if(accion != null) 
			accion_hex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);

		// msgPinPad must be non-null; its bytes in the default charset go through bytetoHex, and
		// the same text is used for the MsgPinPad element and the signature.
		String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
		
		// The amount is formatted with two decimals in the device locale, and commas then become
		// dots. For example, 12.5 becomes "12,50" under a comma-decimal locale and ends as
		// "12.50".
		String importe       = String.format(Locale.getDefault(), "%.02f", data.getAmount()).replace(",", ".");
		// operationName's default means types without their own case are sent as "PAGO".
		String tipoOper      = operationName(tipoOperacion);
		// The numeric currency code is sent as plain digits, for example 978 becomes "978".
		String moneda        = String.valueOf(currency);

		// Local time in 14 digits with no separator; the same timeStamp string is used for both
		// the element and the signature.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Date date = new Date();
		//Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
        String idTerminal_ = idTerminal != null ? idTerminal : "";
		// Formatted once so the TimeStamp element and the signed value cannot differ.
		String timeStamp   = sdf.format(date);
		String[] fields;

		// Signed values with accion: the header values, accion_hex, MsgPinPad hex, payment option,
		// amount, type, currency, invoice, proprietary data or "", "S" or "" for partial
		// authorisation, the four OperativaAdicional values, timestamp, firmaUnica and secretKey.
		fields = new String[]{
				fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal_, accion_hex, msgPinPad_hex,
				aplazamiento, importe, tipoOper, moneda, data.getInvoice(),
				data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
				data.isOpcionAutorizacionParcial() ? "S":"", osName,
				Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSDKCompilation(), verApp,
				timeStamp, firmaUnica, secretKey
		};
		if (accion == null) {
			// Without accion, accion_hex, the seventh, is dropped, as the PinPad element is.
			fields = ArrayUtils.remove(fields, 6);
		}


		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String result = "";

		try {
			serializer.setOutput(writer);
			serializer.startTag("",  "Peticion");
				// version is sent as an attribute; a null version becomes "null" through the
				// concatenation.
				serializer.attribute("",  "version", version + "");
				serializer.startTag("",  "DatIni");
					serializer.startTag("",  "Fuc");
					serializer.text(fuc);
					serializer.endTag("",  "Fuc");
					serializer.startTag("",  "NumTerm");
					serializer.text(numTerminal);
					serializer.endTag("",  "NumTerm");
					serializer.startTag("",  "VerPup");
					serializer.text(verPup);
					serializer.endTag("",  "VerPup");
					// The element name comes from tagName as given to the constructor, and its
					// text is the hex serial.
					serializer.startTag("",  tagName + "");
					serializer.text(encodedSerial);
					serializer.endTag("",  tagName + "");
					serializer.startTag("",  "IdSesion");
					serializer.text(idSesion);
					serializer.endTag("",  "IdSesion");
                    // idTerminal is written only when set; the signature uses "" in that case.
                    if (idTerminal != null) {
                        serializer.startTag("",  "idTerminal");
                        serializer.text(idTerminal);
                        serializer.endTag("",  "idTerminal");
                    }

				serializer.endTag("",  "DatIni");
				
				// PinPad is written exactly when the accion branch of fields was chosen, so the
				// XML and the signed values stay in step.
				if (accion != null) {
					serializer.startTag("",  "PinPad");
						serializer.startTag("",  "Accion");
						serializer.text(accion_hex);
						serializer.endTag("",  "Accion");
					serializer.endTag("",  "PinPad");
				}
			
				serializer.startTag("",  "DatosEntrada");
					serializer.startTag("",  "MsgPinPad");
					serializer.text(msgPinPad_hex);
					serializer.endTag("",  "MsgPinPad");
					// aplazamiento is written and signed as given, without a null substitute.
					serializer.startTag("",  "OpcionPago");
					serializer.text(aplazamiento);			
					serializer.endTag("",  "OpcionPago");
			
					serializer.startTag("",  "Importe");
					serializer.text(importe);
					serializer.endTag("",  "Importe");
					serializer.startTag("",  "TipoOper");
					serializer.text(tipoOper);
					serializer.endTag("",  "TipoOper");
					serializer.startTag("",  "Moneda");
					serializer.text(moneda);
					serializer.endTag("",  "Moneda");
					serializer.startTag("",  "Factura");
					serializer.text(data.getInvoice());
					serializer.endTag("",  "Factura");
					// Optional element; when absent, the signature still carries "" in its slot.
					if(data.getPropietaryExtraData()!=null){
						serializer.startTag("",  "DatosPropietarios");
						serializer.text(data.getPropietaryExtraData());
						serializer.endTag("",  "DatosPropietarios");
					}
					// Written only as "S" when partial authorisation is requested, matching the
					// "S"/"" entry in fields.
					if(data.isOpcionAutorizacionParcial()){
						serializer.startTag("",  "opcionAutorizacionParcial");
                        serializer.text("S");
						serializer.endTag("",  "opcionAutorizacionParcial");
					}
				serializer.endTag("",  "DatosEntrada");

				// Must come after DatosEntrada and before TimeStamp; its values were already
				// placed in fields.
				serializer = appendOperativaAdicional(context, serializer);

				serializer.startTag("",  "TimeStamp");
				serializer.text(timeStamp);
				serializer.endTag("",  "TimeStamp");

				serializer.startTag("",  "FirmaUnica");
				serializer.text(firmaUnica);
				serializer.endTag("",  "FirmaUnica");

				serializer.startTag("",  "Firma");
				// The signature is computed from fields, which was built before serialization
				// began; any element added to the XML is covered by Firma only if it is also added
				// to fields.
				serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
				serializer.endTag("",  "Firma");

			serializer.endTag("",  "Peticion");
			serializer.endDocument();
		
			result = writer.toString();
			
		} catch (IllegalArgumentException e) {
			// The exception is logged and result stays "", so callers must treat an empty string
			// as failure.
			Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		}
		
		// This info log is written even when an exception left result empty.
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0020_0100_0210_deferPayment");
		
		return result;

	}

	/**
	 * Generaci&oacute;n del mensaje 0100_0200_0010_0102 xml
	 * @param accion accion requerida por el PinPad (0x00,0x01,0x02, ...). {@code Null} en caso de no incluir la acci&oacute;n
	 * @param msgPinPad Mensaje resultante de la llamada al processGETPINResponse
	 * @param data Objeto de tipo RedCLSOperativeWithCardData. Su función es contener información específica de la operativa.
	 * @param tipoOperacion PAGO, PREAUTORIZACION, etc.
	 * @param currency Código ISO 4217 de la currency
	 * @return Xml con el MSG_iTPVPC_0100_0200_0010_0102
	 * @throws RedCLSProcesoErroneoException cuando el módulo no se ha inicializado
	 */
	public String MSG_iTPVPC_0100_0200_0010_0102_0060(Integer accion, String msgPinPad, RedCLSOperativeWithCardData data, int tipoOperacion, int currency, String idRTS, AFTData aftData) throws RedCLSProcesoErroneoException {

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null)
            throw RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado");

        // Same rule as in the deferred-payment message: null accion leaves PinPad out and selects
        // the shorter signature array.
        String accion_hex = null;
        if(accion != null)
            accion_hex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);

        // msgPinPad must be non-null; its hex form is used for both the element and the signature.
        String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
        // Two decimals, comma turned into dot, for example 7 becomes "7.00".
        String importe = String.format(Locale.getDefault(), "%.02f", data.getAmount()).replace(",", ".");
        String tipoOper = operationName(tipoOperacion);

        String moneda = String.valueOf(currency);

        // 14-digit local timestamp, formatted once and shared by the element and the signature.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        //Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
        String timeStamp = sdf.format(date);
        String[] fields;

        // Signed order with accion: header values, accion_hex, MsgPinPad hex, amount, type,
        // currency, invoice, AFT signature data or "", proprietary data or "", "TRUE" or "" for
        // recurrence, aplazamiento or "", idRTS or "", partial flag, the four OperativaAdicional
        // values, timestamp, firmaUnica and secretKey.
        if(accion != null) {
            fields = new String[] {
                    fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                    accion_hex, msgPinPad_hex, importe, tipoOper, moneda,
                    data.getInvoice(), aftData!= null ? aftData.getDatosFirma() : "", data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
                    data.getIsRecurrente() ? "TRUE" : "", data.getAplazamiento() != null ? data.getAplazamiento() : "",
                    idRTS != null ? idRTS : "", data.isOpcionAutorizacionParcial() ? "S":"", osName, Build.VERSION.RELEASE,
                    RedCLSConfigurationLibrary.getVerSDKCompilation(), verApp, timeStamp, firmaUnica , secretKey
            };

        } else {
            // Identical to the accion branch except that accion_hex is left out, which shifts
            // every later value one slot earlier.
            fields = new String[] {
                    fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                    msgPinPad_hex, importe, tipoOper, moneda,
                    data.getInvoice(), aftData!= null ? aftData.getDatosFirma() : "", data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
                    data.getIsRecurrente() ? "TRUE" : "", data.getAplazamiento() != null ? data.getAplazamiento() : "",
                    idRTS != null ? idRTS : "",
                    data.isOpcionAutorizacionParcial() ? "S":"",
                    osName,
                    Build.VERSION.RELEASE,
                    RedCLSConfigurationLibrary.getVerSDKCompilation(),
                    verApp,
                    timeStamp,
                    firmaUnica,
                    secretKey
            };
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String result = "";
        try {
            serializer.setOutput(writer);
            serializer.startTag("",  "Peticion");
            serializer.attribute("",  "version", "" + version);
            serializer.startTag("",  "DatIni");
            serializer.startTag("",  "Fuc");
            serializer.text(fuc);
            serializer.endTag("",  "Fuc");
            serializer.startTag("",  "NumTerm");
            serializer.text(numTerminal);
            serializer.endTag("",  "NumTerm");
            serializer.startTag("",  "VerPup");
            serializer.text(verPup);
            serializer.endTag("",  "VerPup");
            serializer.startTag("",  tagName + "");
            serializer.text(encodedSerial);
            serializer.endTag("",  tagName + "");
            serializer.startTag("",  "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("",  "IdSesion");

            // Optional, with "" as its signature placeholder when absent.
            if (idTerminal != null) {
                serializer.startTag("",  "idTerminal");
                serializer.text(idTerminal);
                serializer.endTag("",  "idTerminal");
            }

            serializer.endTag("",  "DatIni");

            // Present only when accion is not null, in step with the choice of fields.
            if(accion != null) {
                serializer.startTag("",  "PinPad");
                serializer.startTag("",  "Accion");
                serializer.text(accion_hex);
                serializer.endTag("",  "Accion");
                serializer.endTag("",  "PinPad");
            }

            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex);
            serializer.endTag("",  "MsgPinPad");
            serializer.startTag("",  "Importe");
            serializer.text(importe);
            serializer.endTag("",  "Importe");
            serializer.startTag("",  "TipoOper");
            serializer.text(tipoOper);
            serializer.endTag("",  "TipoOper");
            serializer.startTag("",  "Moneda");
            serializer.text(moneda);
            serializer.endTag("",  "Moneda");
            serializer.startTag("",  "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("",  "Factura");
            // aftData.getDatosFirma() is both written here and signed; without aftData the element
            // is omitted and "" is signed.
            if(aftData!= null){
                serializer.startTag("",  "datosAFT");
                serializer.text(aftData.getDatosFirma());
                serializer.endTag("",  "datosAFT");
            }
            if(data.getPropietaryExtraData() != null){
                serializer.startTag("",  "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("",  "DatosPropietarios");
            }
            // The recurrence flag is sent only as "TRUE"; false writes nothing and signs "".
            if (data.getIsRecurrente()) {
                serializer.startTag("", "Recurrente");
                serializer.text("TRUE");
                serializer.endTag("", "Recurrente");
            }
            // data.getAplazamiento() is written under this element name and signed in the same
            // slot, or "" when null.
            if(data.getAplazamiento() != null){
                serializer.startTag("",  "FraccionamientoCaixaZD");
                serializer.text(data.getAplazamiento());
                serializer.endTag("",  "FraccionamientoCaixaZD");
            }
            // idRTS is carried in the MsgPinOn element when given; the signature slot holds idRTS
            // or "".
            if(idRTS != null) {
                serializer.startTag("",  "MsgPinOn");
                serializer.text(idRTS);
                serializer.endTag("",  "MsgPinOn");
            }
            // Partial authorisation is written as "S" only when requested.
            if(data.isOpcionAutorizacionParcial()){
                serializer.startTag("",  "opcionAutorizacionParcial");
                serializer.text("S");
                serializer.endTag("",  "opcionAutorizacionParcial");
            }

            serializer.endTag("",  "DatosEntrada");

            // Adds OS, library and app versions after DatosEntrada, matching their place near the
            // end of fields.
            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");
            // Signature over fields; keep fields and the optional elements above in the same order
            // when changing either.
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
            result = writer.toString();
        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return result;
    }

    /**
     * Generacion del mensaje 0101_0040 xml
     * @param msgPinPad Mensaje resultante de la llamada al processGETPINResponse
     * @param idRTS Id RTS (s&oacute;lo en pagos mediante referencia)
     * @param data Objeto de tipo RedCLSOperativeWithCardData. Su función es contener información específica de la operativa.
     * @param tipoOperacion PAGO, PREAUTORIZACION, etc.
     * @param currency Código ISO 4217 de la currency
     * @return Xml con el MSG_iTPVPC_0101
     * @throws RedCLSProcesoErroneoException cuando el m&oacute;dulo no se ha inicializado
     */
    public String MSG_iTPVPC_0101(String msgPinPad, String idRTS, RedCLSOperativeWithCardData data, int tipoOperacion, int currency) throws RedCLSProcesoErroneoException {
        // Shortcut that always passes null datosAdicionales and accion 5, so the Accion element is
        // "5" and the amount-based DatosEntrada layout is used.
        return MSG_iTPVPC_0101_0040(msgPinPad, idRTS, data, tipoOperacion, currency, null, 5);
    }

    /**
     * Generación del mensaje 0101_0040 xml
     * @param msgPinPad Mensaje resultante de la llamada al processGETPINResponse
     * @param idRTS Id RTS (s&oacute;lo en pagos mediante referencia)
     * @param data Objeto de tipo RedCLSOperativeWithCardData. Su función es contener información específica de la operativa.
     * @param tipoOperacion PAGO, PREAUTORIZACION, etc.
     * @param currency Código ISO 4217 de la currency
     * @param datosAdicionales cadena opcional; si no est&aacute; vac&iacute;a sustituye a los datos de importe, tipo de operaci&oacute;n, moneda y factura
     * @param accion c&oacute;digo de acci&oacute;n del PinPad
     * @return Xml con el MSG_iTPVPC_0101_0040
     * @throws RedCLSProcesoErroneoException cuando el m&oacute;dulo no se ha inicializado
     */
    public String MSG_iTPVPC_0101_0040(String msgPinPad, String idRTS, RedCLSOperativeWithCardData data,
                                       int tipoOperacion, int currency, String datosAdicionales, int accion ) throws RedCLSProcesoErroneoException {

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null) {
            // Error 1013 is thrown before anything is built when setIdSesion has not been called.
            throw RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0101_0040):" +
                    " Se intentado generar un mensaje 0101 sin haber fijado previamente el idSesion");
        }

        // msgPinPad must be non-null; its hex form is reused in both signature branches.
        String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
        // For example, 3.456 formats to "3.46" with two decimals after the comma-to-dot
        // replacement.
        String importe = String.format(Locale.getDefault(), "%.02f", data.getAmount()).replace(",", ".");
        String tipoOper = operationName(tipoOperacion);

        String moneda = String.valueOf(currency);

        // Unlike the other messages, accion is turned into text directly without
        // completarCerosIzquierda, so 5 is sent and signed as "5".
        String accion_hex = ""+accion;

        // The pattern has a space between date and time, giving 15 characters instead of the 14
        // used by most Peticion messages.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
        Date date = new Date();
        String timeStamp = sdf.format(date);
        String[] fields;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String result = "";
        try {
            serializer.setOutput(writer);
            serializer.startTag("",  "Peticion");
            serializer.attribute("",  "version", "" + version);
            serializer.startTag("",  "DatIni");
            serializer.startTag("",  "Fuc");
            serializer.text(fuc);
            serializer.endTag("",  "Fuc");
            serializer.startTag("",  "NumTerm");
            serializer.text(numTerminal);
            serializer.endTag("",  "NumTerm");
            serializer.startTag("",  "VerPup");
            serializer.text(verPup);
            serializer.endTag("",  "VerPup");
            serializer.startTag("",  tagName + "");
            serializer.text(encodedSerial);
            serializer.endTag("",  tagName + "");

            serializer.startTag("",  "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("",  "IdSesion");

            if (idTerminal != null) {
                serializer.startTag("",  "idTerminal");
                serializer.text(idTerminal);
                serializer.endTag("",  "idTerminal");
            }

            serializer.endTag("",  "DatIni");

            // PinPad/Accion is always present here, because accion is a primitive int.
            serializer.startTag("",  "PinPad");
            serializer.startTag("",  "Accion");
            serializer.text(accion_hex);
            serializer.endTag("",  "Accion");
            serializer.endTag("",  "PinPad");

            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex);
            serializer.endTag("",  "MsgPinPad");
            // The IdentificadorRTS element is written only when idRTS is non-null; the signature
            // slot always takes idRTS as given.
            if(idRTS != null){
                serializer.startTag("",  "IdentificadorRTS");
                serializer.text(idRTS);
                serializer.endTag("",  "IdentificadorRTS");
            }

            // A non-empty datosAdicionales replaces the whole amount block; an empty string counts
            // as absent and falls back to amount, type, currency and invoice.
            if (datosAdicionales != null && datosAdicionales.length() > 0) {
                serializer.startTag("", "DatosAdicionales");
                serializer.text(datosAdicionales);
                serializer.endTag("", "DatosAdicionales");
            } else {
                serializer.startTag("", "Importe");
                serializer.text(importe);
                serializer.endTag("", "Importe");
                serializer.startTag("", "TipoOper");
                serializer.text(tipoOper);
                serializer.endTag("", "TipoOper");
                serializer.startTag("", "Moneda");
                serializer.text(moneda);
                serializer.endTag("", "Moneda");
                serializer.startTag("", "Factura");
                serializer.text(data.getInvoice());
                serializer.endTag("", "Factura");

                if (data.getPropietaryExtraData() != null) {
                    serializer.startTag("", "DatosPropietarios");
                    serializer.text(data.getPropietaryExtraData());
                    serializer.endTag("", "DatosPropietarios");
                }
                if (data.isOpcionAutorizacionParcial()) {
                    serializer.startTag("", "opcionAutorizacionParcial");
                    serializer.text("S");
                    serializer.endTag("", "opcionAutorizacionParcial");
                }
            }

            serializer.endTag("",  "DatosEntrada");

            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            // The Firma element is opened before fields is built, and the branch below must test
            // the same condition as the DatosEntrada branch above.
            serializer.startTag("",  "Firma");

            // Con datos adicionales la firma no incluye importe, tipo de operacion, moneda ni factura
            if (datosAdicionales != null && datosAdicionales.length() > 0) {
                // With datosAdicionales the signed values are the header values, accion_hex,
                // MsgPinPad hex, idRTS and datosAdicionales, then proprietary data or "", the
                // partial flag, the four OperativaAdicional values, timestamp, firmaUnica and
                // secretKey.
                fields = new String[]{
                        fuc,
                        numTerminal,
                        verPup,
                        encodedSerial,
                        idSesion,
                        idTerminal != null ? idTerminal : "",
                        accion_hex,
                        msgPinPad_hex,
                        idRTS,
                        datosAdicionales,
                        data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
                        data.isOpcionAutorizacionParcial() ? "S" : "",
                        osName,
                        Build.VERSION.RELEASE,
                        RedCLSConfigurationLibrary.getVerSDKCompilation(),
                        verApp,
                        timeStamp,
                        firmaUnica,
                        secretKey};
                serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            } else {
                // Without datosAdicionales, amount, type, currency and invoice take the place of
                // datosAdicionales, right after idRTS.
                fields = new String[] {
                        fuc,
                        numTerminal,
                        verPup,
                        encodedSerial,
                        idSesion,
                        idTerminal != null ? idTerminal : "",
                        accion_hex,
                        msgPinPad_hex,
                        idRTS,
                        importe,
                        tipoOper,
                        moneda,
                        data.getInvoice(),
                        data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
                        data.isOpcionAutorizacionParcial() ? "S" : "",
                        osName,
                        Build.VERSION.RELEASE,
                        RedCLSConfigurationLibrary.getVerSDKCompilation(),
                        verApp,
                        timeStamp,
                        firmaUnica,
                        secretKey};
                serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            }
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
            result = writer.toString();
        } catch (IllegalArgumentException e) {
            // Logs and leaves result as "".
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return result;
    }

    /**
     * Generacion del mensaje 0200_0100_0010_monedaTitular xml
     * @param accion El c&oacute;digo de acci&oacute;n requerido por el PinPad (0x00,0x01,0x02, ...). {@code null} en caso de no incluir la acci&oacute;n
     * @param msgPinPad El mensaje resultante de invocar a processGETPINResponse.
     * @param data Operative data
     * @param tipoOperacion PAGO, PREAUTORIZACION, etc.
     * @param currency C&oacute;digo ISO 4217 de la currency
     * @param monedaTitular  C&oacute;digo ISO 4217 de la currency
     * @return Xml con el MSG_iTPVPC_0200_0100_0010_monedaTitular
     * @throws RedCLSProcesoErroneoException cuando el m&oacute;dulo no se ha inicializado
     */
    public String MSG_iTPVPC_0200_0100_0010_monedaTitular(Integer accion, String msgPinPad, RedCLSOperativeWithCardData data, int tipoOperacion, int currency, String monedaTitular, RedCLSDccSelectionData dccData, AFTData aftData) throws RedCLSProcesoErroneoException {

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null)
            throw RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0200_0100_0010_monedaTitular): Se ha intentado generar un mensaje 0101 sin haber fijado previamente el idSesion");

        // accion_hex stays null without accion, which leaves out PinPad and selects the shorter
        // signature array.
        String accion_hex = null;
        if(accion != null) 
        	accion_hex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
        
        // msgPinPad must be non-null; its hex form is used for both the element and the signature.
        String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
        // Amount formatted as in the other payment messages, for example 20 becomes "20.00".
        String importe       = String.format(Locale.getDefault(), "%.02f", data.getAmount()).replace(",", ".");
        String tipoOper      = operationName(tipoOperacion);
        String moneda        = String.valueOf(currency);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        //Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
        String timeStamp   = sdf.format(date);
        String[] fields;

        // Each currency-conversion value is signed when the Divisas block is written (dccData with
        // a conversion-rate decimal count) and that value is set, as its element is; otherwise ""
        // fills the slot. dccData is read only in that case, since && stops at the first false test.
        boolean divisas = dccData != null && dccData.getDecTasaConversion() != null;
        fields = new String[]{
                fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                accion_hex, msgPinPad_hex, monedaTitular, importe, tipoOper, moneda,
                data.getInvoice(), aftData!= null ? aftData.getDatosFirma() : "",
                divisas && dccData.getOriginalAmount() != null ? dccData.getOriginalAmount() : "",
                divisas && dccData.getCurrencyChangeAmount() != null ? dccData.getCurrencyChangeAmount() + "" : "",
                divisas && dccData.getCurrencyChangeCode() != null ? dccData.getCurrencyChangeCode() : "",
                divisas && dccData.getOriginalCurrency() != null ? dccData.getOriginalCurrency() : "",
                divisas && dccData.getDecTasaConversion() != null ? dccData.getDecTasaConversion() + "" : "",
                divisas && dccData.getBanco() != null ? dccData.getBanco() : "",
                divisas && dccData.getDiferencialCambio() != null ? dccData.getDiferencialCambio() : "",
                divisas && dccData.getTasaConversion() != null ? dccData.getTasaConversion() : "",
                data.getPropietaryExtraData() != null ? data.getPropietaryExtraData() : "",
                data.isOpcionAutorizacionParcial() ? "S":"", osName, Build.VERSION.RELEASE,
                RedCLSConfigurationLibrary.getVerSDKCompilation(), verApp, timeStamp, firmaUnica , secretKey
        };
        if (accion == null) {
            // Without accion, the same values without accion_hex, the seventh.
            fields = ArrayUtils.remove(fields, 6);
        }
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String result = "";
        try {
            serializer.setOutput(writer);
            serializer.startTag("",  "Peticion");
            serializer.attribute("",  "version",  version + "");
            serializer.startTag("",  "DatIni");
            serializer.startTag("",  "Fuc");
            serializer.text(fuc);
            serializer.endTag("",  "Fuc");
            serializer.startTag("",  "NumTerm");
            serializer.text(numTerminal);
            serializer.endTag("",  "NumTerm");
            serializer.startTag("",  "VerPup");
            serializer.text(verPup);
            serializer.endTag("",  "VerPup");
            serializer.startTag("",  tagName + "");
            serializer.text(encodedSerial);
            serializer.endTag("",  tagName + "");
            serializer.startTag("",  "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("",  "IdSesion");
            if (idTerminal != null) {
                serializer.startTag("",  "idTerminal");
                serializer.text(idTerminal);
                serializer.endTag("",  "idTerminal");
            }

            serializer.endTag("",  "DatIni");
            
            if(accion != null) {
            	serializer.startTag("",  "PinPad");
            	serializer.startTag("",  "Accion");
            	serializer.text(accion_hex);
            	serializer.endTag("",  "Accion");
            	serializer.endTag("",  "PinPad");
            }
            
            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex);
            serializer.endTag("",  "MsgPinPad");
            // monedaTitular is written and signed as given, with no null substitute.
            serializer.startTag("",  "MonedaTitular");
            serializer.text(monedaTitular);
            serializer.endTag("",  "MonedaTitular");
            serializer.startTag("",  "Importe");
            serializer.text(importe);
            serializer.endTag("",  "Importe");
            serializer.startTag("",  "TipoOper");
            serializer.text(tipoOper);
            serializer.endTag("",  "TipoOper");
            serializer.startTag("",  "Moneda");
            serializer.text(moneda);
            serializer.endTag("",  "Moneda");
            serializer.startTag("",  "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("",  "Factura");
            // Optional AFT element; "" is signed in its slot when aftData is null.
            if(aftData!= null){
                serializer.startTag("",  "datosAFT");
                serializer.text(aftData.getDatosFirma());
                serializer.endTag("",  "datosAFT");
            }
            // Divisas is written only when dccData exists and has a conversion-rate decimal count;
            // inside it each element depends on its own value being set.
            if (dccData != null && dccData.getDecTasaConversion() != null) {
                serializer.startTag("",  "Divisas");

                if (dccData.getOriginalAmount() != null) {
                    serializer.startTag("",  "ImporteOriginal");
                    serializer.text(dccData.getOriginalAmount());
                    serializer.endTag("",  "ImporteOriginal");
                }
                if (dccData.getCurrencyChangeAmount() != null) {
                    serializer.startTag("",  "ImporteDivisa");
                    // The currency-change amount is turned into text by concatenation, the same
                    // way as in the signature array.
                    serializer.text(dccData.getCurrencyChangeAmount() + "");
                    serializer.endTag("",  "ImporteDivisa");
                }
                if (dccData.getCurrencyChangeCode() != null) {
                    serializer.startTag("",  "CodigoDivisa");
                    serializer.text(dccData.getCurrencyChangeCode() + "");
                    serializer.endTag("",  "CodigoDivisa");
                }
                if (dccData.getOriginalCurrency() != null) {
                    serializer.startTag("",  "MonedaOriginal");
                    serializer.text(dccData.getOriginalCurrency());
                    serializer.endTag("",  "MonedaOriginal");
                }
                if (dccData.getDecTasaConversion() != null) {
                    serializer.startTag("",  "DecTasaDivisa");
                    serializer.text(dccData.getDecTasaConversion() + "");
                    serializer.endTag("",  "DecTasaDivisa");
                }
                if (dccData.getBanco() != null) {
                    serializer.startTag("",  "Banco");
                    serializer.text(dccData.getBanco());
                    serializer.endTag("",  "Banco");
                }
                if (dccData.getDiferencialCambio() != null) {
                    serializer.startTag("",  "DiferencialCambio");
                    serializer.text(dccData.getDiferencialCambio());
                    serializer.endTag("",  "DiferencialCambio");
                }
                if (dccData.getTasaConversion() != null) {
                    serializer.startTag("",  "TasaCambio");
                    serializer.text(dccData.getTasaConversion());
                    serializer.endTag("",  "TasaCambio");
                }

                serializer.endTag("",  "Divisas");
            }
            // Proprietary data comes after the Divisas block and is also the last value of the DCC
            // group in fields.
            if(data.getPropietaryExtraData()!=null){
                serializer.startTag("",  "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("",  "DatosPropietarios");
            }
            if(data.isOpcionAutorizacionParcial()){
                serializer.startTag("",  "opcionAutorizacionParcial");
                serializer.text("S");
                serializer.endTag("",  "opcionAutorizacionParcial");
            }
            serializer.endTag("",  "DatosEntrada");

            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");
            // Signature over fields, built before serialization; keep it aligned with any change
            // to the elements above.
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
            result = writer.toString();

        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        }
        
        // Logged whether or not serialization succeeded.
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0200_0100_0010_monedaTitular");
        return result;

    }

    /**
     * Generacion del mensaje 0300  xml
     * @param msgPinPad Mensaje resultante de la llamada al processGETPINResponse
     * @throws RedCLSProcesoErroneoException cuando el m&oacute;dulo no se ha inicializado
     */
    public String MSG_iTPVPC_0300(String msgPinPad) throws RedCLSProcesoErroneoException {

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null)
            throw RedCLSErrorCodes
                    .getExceptionFromCode(1013,
                            "Pinpad No inicializado");

        // msgPinPad must be non-null and is sent as hex.
        String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        //Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
        String timeStamp = sdf.format(date);
        String[] fields;

        // Signed values: header values, MsgPinPad hex, the fixed type "LECTURAPRIVADA", the four
        // OperativaAdicional values, timestamp, firmaUnica and secretKey; there is no accion or
        // amount.
        fields = new String[]{
                fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                msgPinPad_hex, "LECTURAPRIVADA", osName, Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSDKCompilation(),
                verApp, timeStamp, firmaUnica , secretKey
        };

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String result = "";
        try {
            serializer.setOutput(writer);
            serializer.startTag("",  "Peticion");
            serializer.attribute("",  "version",  version + "");
            serializer.startTag("",  "DatIni");
            serializer.startTag("",  "Fuc");
            serializer.text(fuc);
            serializer.endTag("",  "Fuc");
            serializer.startTag("",  "NumTerm");
            serializer.text(numTerminal);
            serializer.endTag("",  "NumTerm");
            serializer.startTag("",  "VerPup");
            serializer.text(verPup);
            serializer.endTag("",  "VerPup");
            serializer.startTag("",  tagName + "");
            serializer.text(encodedSerial);
            serializer.endTag("",  tagName + "");
            serializer.startTag("",  "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("",  "IdSesion");
            if (idTerminal != null) {
                serializer.startTag("",  "idTerminal");
                serializer.text(idTerminal);
                serializer.endTag("",  "idTerminal");
            }
            serializer.endTag("",  "DatIni");

            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex);
            serializer.endTag("",  "MsgPinPad");
            // The operation type is the fixed literal, the same one placed in fields.
            serializer.startTag("",  "TipoOper");
            serializer.text("LECTURAPRIVADA");
            serializer.endTag("",  "TipoOper");
            serializer.endTag("",  "DatosEntrada");

            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
            result = writer.toString();

        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }

        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return result;

    }

    /**
     * Generaci&oacute;n del mensaje 2010.
     *
     * @param accion C&oacute;digo de acci&oacute;n requerida por el PinPad (0x00,0x01,0x02, ...). Puede ser {@code null}.
     * @return Xml con el MSG_iTPVPC_2010.
     */
    public String MSG_iTPVPC_2010(Integer accion) {

        String result = "";

        // Only message without an idSesion check: neither the XML nor the signature contains
        // IdSesion.
        SimpleDateFormat sdf        = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date timestampDate          = new Date();
        XmlSerializer serializer    = Xml.newSerializer();
        StringWriter writer         = new StringWriter();
      
        //Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
        String timeStamp = sdf.format(timestampDate);

		try {
			serializer.setOutput(writer);
			serializer.startTag("",  "Peticion");
			serializer.attribute("",  "version", version + "");
            serializer.startTag("",  "DatIni");
				serializer.startTag("",  "Fuc");
				serializer.text(fuc);
				serializer.endTag("",  "Fuc");
				serializer.startTag("",  "NumTerm");
				serializer.text(numTerminal);
				serializer.endTag("",  "NumTerm");
				serializer.startTag("",  "VerPup");
				serializer.text(verPup);
				serializer.endTag("",  "VerPup");
				serializer.startTag("",  tagName + "");
				serializer.text(encodedSerial);
				serializer.endTag("",  tagName + "");
                // idTerminal is written only when set; the signature uses "" otherwise.
                if (idTerminal != null) {
                    serializer.startTag("",  "idTerminal");
                    serializer.text(idTerminal);
                    serializer.endTag("",  "idTerminal");
                }
            serializer.endTag("",  "DatIni");
            // PinPad
            if(accion != null) {
            	
                // The decimal digits of accion go through completarCerosIzquierda with width 2;
                // the same call is repeated for the signature, so both produce the same text.
                String accion_hex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
            	
                serializer.startTag("",  "PinPad");
                	serializer.startTag("",  "Accion");
                	serializer.text(accion_hex);
                	serializer.endTag("",  "Accion");
                serializer.endTag("",  "PinPad");
            } 

            // No DatosEntrada here; OperativaAdicional follows DatIni or PinPad directly.
            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

			serializer.startTag("",  "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");

			// Signed values: fuc, terminal, PIN pad version, serial hex, idTerminal or "", accion
			// text or "" when null, the four OperativaAdicional values, timestamp, firmaUnica and
			// secretKey.
			String[] fields = new String[]{
					fuc,
					numTerminal,
					verPup,
					encodedSerial,
					idTerminal != null ? idTerminal : "",
					accion != null ? RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2) : "",
					osName,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					secretKey
			};
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
              
            result = writer.toString();
            
		} catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2010");
		return result;
	}
	
	/**
	 * Generaci&oacute;n del mensaje 2012_2013 en xml
	 * @return String con el mensaje en formato XML
	 */
	public String MSG_iTPVPC_2012_2013(Integer accion, String msgPinPad) throws RedCLSProcesoErroneoException {

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null)
            throw RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_2012_2013): Se ha intentado generar un mensaje sin haber fijado previamente el idSesion");

		// accion is used without a null test, so this message always carries PinPad/Accion.
		String accion_hex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
		
		// An empty msgPinPad stays "" instead of being converted, and that empty string is what
		// gets signed.
		String msgPinPad_hex = msgPinPad;
		
		if (!msgPinPad.isEmpty()) {
			msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Date timestampDate   = new Date();
		//Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
		String timeStamp     = sdf.format(timestampDate);
        String[] fields;

        // Signed values: header values, accion_hex, MsgPinPad hex or "", the four
        // OperativaAdicional values, timestamp, firmaUnica and secretKey.
        fields = new String[]{
                fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                accion_hex, msgPinPad_hex, osName, Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSDKCompilation(),
                verApp, timeStamp, firmaUnica, secretKey
        };

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer      = new StringWriter();
		
		String result = "";
		
		try {
			serializer.setOutput(writer);
			serializer.startTag("",  "Peticion");
			serializer.attribute("",  "version", version + "");
			serializer.startTag("",  "DatIni");
				serializer.startTag("",  "Fuc");
				serializer.text(fuc);
				serializer.endTag("",  "Fuc");
				serializer.startTag("",  "NumTerm");
				serializer.text(numTerminal);
				serializer.endTag("",  "NumTerm");
				serializer.startTag("",  "VerPup");
				serializer.text(verPup);
				serializer.endTag("",  "VerPup");
				serializer.startTag("",  tagName + "");
				serializer.text(encodedSerial);
				serializer.endTag("",  tagName + "");
				serializer.startTag("",  "IdSesion");
				serializer.text(idSesion);
				serializer.endTag("",  "IdSesion");
                if (idTerminal != null) {
                    serializer.startTag("",  "idTerminal");
                    serializer.text(idTerminal);
                    serializer.endTag("",  "idTerminal");
                }

            serializer.endTag("",  "DatIni");
			
			serializer.startTag("",  "PinPad");
				serializer.startTag("",  "Accion");
				serializer.text(accion_hex);
				serializer.endTag("",  "Accion");
			serializer.endTag("",  "PinPad");
			
			// DatosEntrada is written only for a non-empty PIN pad message, while the signature
			// keeps its slot either way.
			if(msgPinPad_hex.length() > 0){
				serializer.startTag("",  "DatosEntrada");
					serializer.startTag("",  "MsgPinPad");
					serializer.text(msgPinPad_hex);
					serializer.endTag("",  "MsgPinPad");
				serializer.endTag("",  "DatosEntrada");
			}

            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("",  "TimeStamp");

			serializer.startTag("",  "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("",  "FirmaUnica");

			serializer.startTag("",  "Firma");
			// Signature over the fields built before serialization.
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
			serializer.endTag("",  "Firma");

			serializer.endTag("",  "Peticion");
			serializer.endDocument();
		
			result = writer.toString();
			
		} catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
		
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2012/2013");
		
		return result;

	}

	/**
	 * Generaci&oacute;n del mensaje de telecarga 4011_4012 xml
     *
	 * @param msgPinPad Mensaje resultante de invocar a processGETPINResponse
     *
	 * @return Xml con el MSG_iTPVPC_4011_4012
	 */
	public String MSG_iTPVPC_4011_4012(String msgPinPad) throws RedCLSProcesoErroneoException {
		String result = "";

        // Verificar que se ha inicializado el idSesion
        if (idSesion == null)
            throw RedCLSErrorCodes
                    .getExceptionFromCode(1013,
                            "RedCLSiTPVPC(MSG_iTPVPC_4011_4012): Se intentado generar un mensaje de telecarga sin haber fijado previamente el idSesion");

        // msgPinPad must be non-null; its hex form goes into both MsgPinPad and the signature.
        String msgPinPad_hex = RedCLSiTPVPCUtils.bytetoHex(msgPinPad.getBytes());

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer      = new StringWriter();
        String[] fields;
		    	
		try {
			serializer.setOutput(writer);
			serializer.startTag("",  "Peticion");
			serializer.attribute("",  "version", version + "");
			serializer.startTag("",  "DatIni");
				serializer.startTag("",  "Fuc");
				serializer.text(fuc);
				serializer.endTag("",  "Fuc");
				serializer.startTag("",  "NumTerm");
				serializer.text(numTerminal);
				serializer.endTag("",  "NumTerm");
				serializer.startTag("",  "VerPup");
				serializer.text(verPup);
				serializer.endTag("",  "VerPup");
				serializer.startTag("",  tagName + "");
				serializer.text(encodedSerial);
				serializer.endTag("",  tagName + "");
				serializer.startTag("",  "IdSesion");
				serializer.text(idSesion);
				serializer.endTag("",  "IdSesion");

                if (idTerminal != null) {
                    serializer.startTag("",  "idTerminal");
                    serializer.text(idTerminal);
                    serializer.endTag("",  "idTerminal");
                }

            serializer.endTag("",  "DatIni");
            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex);
            serializer.endTag("",  "MsgPinPad");
            serializer.endTag("",  "DatosEntrada");

            // OperativaAdicional follows DatosEntrada as in the other Peticion messages.
            serializer = appendOperativaAdicional(context, serializer);

            //Sobre TimeStamp: UTILIZAR LA HORA LOCAL DEL PAIS DONDE SE GENERE LA OPERACION
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // This timestamp is taken inside the try block, just before use, and shared by the
            // element and the signature.
            String timeStamp = sdf.format(new Date());

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");

            // Signed values: header values, MsgPinPad hex, the four OperativaAdicional values,
            // timestamp, firmaUnica and secretKey.
            fields = new String[]{
                    fuc, numTerminal, verPup, encodedSerial, idSesion, idTerminal != null ? idTerminal : "",
                    msgPinPad_hex, osName, Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSDKCompilation(),
                    verApp, timeStamp, firmaUnica, secretKey};
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));

            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();
		
			result = writer.toString();
			
		} catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
		return result;
	}
	
	/**
	 * Obtiene su contexto.
     *
	 * @return un Context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * &Uacute;ltimo idSesion.
     *
	 * @return el &uacute;ltimo idSesion utilizado, o {@code null} si no ha sido utilizado previamente.
	 */
	public String getIdSesion() {
		// Returns null until setIdSesion has been called.
		return idSesion;
	}
	
	/**
	 * Generacion msg pago para operaciones offline.
	 * @param data Datos del terminal
	 * @param ticketData Ticket data
	 * @param offlineData Datos recogidos durante el proceso de pago en tarjeta del modo offline
	 * @return Xml con el MSG_iTPVPC_offline_payment xml
	 */
	public String msgOperacionOffline(RedCLSTerminalData data, String ticketData, String offlineData) throws RedCLSProcesoErroneoException{
		
		// offlineData: importe [0,13), fecha [13,21), pedido [21,31), numAuto [31,37), idRTS [37,61), msgPinPad [67,...)
		
		// Verificar que se ha inicializado el idSesion
		if (idSesion == null)
			throw RedCLSErrorCodes
					.getExceptionFromCode(1013,
											"RedCLSiTPVPC(MSG_iTPVPC_0100_0200_0010_0102): Se intentado generar un mensaje 0100 sin haber fijado previamente el idSesion");

        // offlineData must be at least 67 characters long, or one of these substring calls throws
        // StringIndexOutOfBoundsException.
        String importe  = offlineData.substring(0, 13);
        offlineData.substring(13, 21);
        String pedido   = offlineData.substring(21, 31);
        String numAuto  = offlineData.substring(31, 37);
        String idRTS    = offlineData.substring(37, 61);
        String msgPinPad = offlineData.substring(67);
        // The currency comes from the terminal data, not from a parameter.
        String moneda	= String.valueOf(data.getCurrency());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String timeStamp = sdf.format(date);
        String[] fields;

		// Leading zeros are removed, so "0000000001250" becomes "1250"; an all-zero field becomes
		// "".
		importe = StringUtils.stripStart(importe, "0");

		// Here ticketData, not the constructor's serial, supplies the text of the tagName element
		// and the fourth signature value, using convertToHex.
		String ticketData_hex = RedCLSiTPVPCUtils.convertToHex(ticketData.getBytes()); 
		// The PIN pad part of offlineData goes into MsgPinPad after convertToHex.
		String msgPinPad_hex_offline = RedCLSiTPVPCUtils.convertToHex(msgPinPad.getBytes());

		// Merchant and terminal come from data rather than from the instance fields. Type "PAGO"
		// and invoice "factura-Off" are fixed, and the offline order, authorisation number and RTS
		// id are signed after them.
		fields = new String[]{ data.getFuc(), data.getTerminal(), verPup, ticketData_hex, idSesion, idTerminal != null ? idTerminal : "",
                msgPinPad_hex_offline, importe, "PAGO", moneda, "factura-Off",
				pedido, numAuto, idRTS, osName, Build.VERSION.RELEASE , RedCLSConfigurationLibrary.getVerSDKCompilation(), verApp,
				timeStamp, firmaUnica , secretKey };

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String result = "";

        try {

            serializer.setOutput(writer);
            serializer.startTag("",  "Peticion");
            serializer.attribute("",  "version", "" + version);
            serializer.startTag("",  "DatIni");
            serializer.startTag("",  "Fuc");
            // Matches the first signature value; the instance fuc is not used in this message.
            serializer.text(data.getFuc());
            serializer.endTag("",  "Fuc");
            serializer.startTag("",  "NumTerm");
            serializer.text(data.getTerminal());
            serializer.endTag("",  "NumTerm");
            serializer.startTag("",  "VerPup");
            serializer.text(verPup);
            serializer.endTag("",  "VerPup");
            serializer.startTag("",  tagName + "");
            serializer.text(ticketData_hex);
            serializer.endTag("",  tagName + "");
            serializer.startTag("",  "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("",  "IdSesion");
            if (idTerminal != null) {
                serializer.startTag("",  "idTerminal");
                serializer.text(idTerminal);
                serializer.endTag("",  "idTerminal");
            }

            serializer.endTag("",  "DatIni");

            serializer.startTag("",  "DatosEntrada");
            serializer.startTag("",  "MsgPinPad");
            serializer.text(msgPinPad_hex_offline);
            serializer.endTag("",  "MsgPinPad");
            serializer.startTag("",  "Importe");
            serializer.text(importe);
            serializer.endTag("",  "Importe");
            serializer.startTag("",  "TipoOper");
            serializer.text("PAGO");
            serializer.endTag("",  "TipoOper");
            serializer.startTag("",  "Moneda");
            serializer.text(moneda);
            serializer.endTag("",  "Moneda");
            serializer.startTag("",  "Factura");
            serializer.text("factura-Off");
            serializer.endTag("",  "Factura");
            // The three offline values are written in the same order in which they are signed.
            serializer.startTag("",  "PedidoOffline");
            serializer.text(pedido);
            serializer.endTag("",  "PedidoOffline");
            serializer.startTag("",  "NumAutoOffline");
            serializer.text(numAuto);
            serializer.endTag("",  "NumAutoOffline");
            serializer.startTag("",  "IdRTSOffline");
            serializer.text(idRTS);
            serializer.endTag("",  "IdRTSOffline");
            serializer.endTag("",  "DatosEntrada");

            serializer = appendOperativaAdicional(context, serializer);

            serializer.startTag("",  "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("",  "TimeStamp");

            serializer.startTag("",  "FirmaUnica");
            serializer.text(firmaUnica);
            serializer.endTag("",  "FirmaUnica");

            serializer.startTag("",  "Firma");
            // Signature over fields; the XML above must keep the same values for them to match.
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
            serializer.endTag("",  "Firma");

            serializer.endTag("",  "Peticion");
            serializer.endDocument();

            result = writer.toString();
        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }

        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return result;
    }

	/**
	 * Static query builder with side effects: it overwrites the shared terminalKey, secretKey and
	 * firmaUnica used by every instance. It returns text wrapped in a CDATA section, built by
	 * placeholder replacement rather than by the serializer.
	 */
	public static String msgConsultaBoleta(String idRTS, RedCLSTerminalData data, String terminal, String secretKey){

		RedCLSiTPVPCGeneration.terminalKey = terminal;
		RedCLSiTPVPCGeneration.secretKey = secretKey;
		// The firma value is converted with String.valueOf, so a non-string value becomes its text
		// form before being shared.
		RedCLSiTPVPCGeneration.firmaUnica = String.valueOf(data.getFirmaUnica());
		// No locale is given and a space separates date and time, giving a 15-character timestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
		String timeStamp = sdf.format(new Date());

		// Fills idTerminal only when no value is stored yet, so a value from a constructor or an
		// earlier call takes precedence.
		if(RedCLSiTPVPCGeneration.idTerminal==null){
			RedCLSiTPVPCGeneration.idTerminal = data.getIdTerminalE();
		}

		// Signed order: idRTS, merchant, terminal, idTerminal or "", timestamp, firmaUnica and
		// secretKey.
		String[] fields = {idRTS,data.getFuc(),data.getTerminal(),RedCLSiTPVPCGeneration.idTerminal==null?"":RedCLSiTPVPCGeneration.idTerminal,timeStamp,RedCLSiTPVPCGeneration.firmaUnica,RedCLSiTPVPCGeneration.secretKey};
		String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields);

		String msg = "<![CDATA[<Consultas version='1.0'><consultaBoletas>" +
				"<operacion><identificadorRTS>#idRTS</identificadorRTS></operacion>" +
				"<comercio>#comercio</comercio>" +
				"<idTerminal>#idTerminal</idTerminal>" +
				"<terminal>#terminal</terminal>" +
				"<timestamp>#timestamp</timestamp>" +
				"<firmaUnica>#firmaUnica</firmaUnica>" +
				"<firma>#firma</firma>" +
				"</consultaBoletas></Consultas> ]]>";

		// Each replacement value goes through replaceAll, which treats $ and \ in it as group
		// references and escapes.
		msg = msg.replaceAll("#comercio", data.getFuc()).replaceAll("#terminal",data.getTerminal()).replaceAll("#idRTS",idRTS).replaceAll("#timestamp",timeStamp);
		// "#firmaUnica" must be replaced before "#firma", because "#firma" is a prefix of it. In
		// the other order the firmaUnica placeholder would be left as the signature followed by
		// "Unica".
		msg = msg.replaceAll("#idTerminal", RedCLSiTPVPCGeneration.idTerminal==null?"":RedCLSiTPVPCGeneration.idTerminal).replaceAll("#firmaUnica", RedCLSiTPVPCGeneration.firmaUnica).replaceAll("#firma", firma);

		return msg;
	}

	public String msgPagoReferencia(String idRTS, String importe,String moneda, String idTerminalS) {
		// Same reference payment without proprietary data; that slot then signs "".
		return msgPagoReferencia(idRTS, importe, moneda, idTerminalS, null);
	}

	/**
	 * Builds a token payment Operaciones document with the fixed version "6.0". It does not check
	 * idSesion and uses the instance fuc, numTerminal and the shared idTerminal and firmaUnica.
	 */
	public String msgPagoReferencia(String idRTS, String importe,String moneda, String idTerminalS, String propietaryData) {
		String result = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "Operaciones");
			serializer.attribute("", "version", "6.0");
			serializer.startTag("", "operacion");
				serializer.startTag("", "datosPago");
					serializer.startTag("", "datosPagoToken");
					serializer.startTag("", "token");
					serializer.text(idRTS);
					serializer.endTag("", "token");
					// Tid carries the idTerminalS argument, while the idTerminal element and the
					// signature use the shared static idTerminal.
					if (idTerminalS != null) {
						serializer.startTag("", "Tid");
						serializer.text(idTerminalS);
						serializer.endTag("", "Tid");
					}
					serializer.endTag("", "datosPagoToken");
				serializer.endTag("", "datosPago");
				serializer.startTag("", "datosCompra");
					serializer.startTag("", "moneda");
					serializer.text(moneda);
					serializer.endTag("", "moneda");
					serializer.startTag("", "importe");
					serializer.text(importe);
					serializer.endTag("", "importe");
					serializer.startTag("", "comercio");
					serializer.text(fuc);
					serializer.endTag("", "comercio");
					serializer.startTag("", "terminal");
					serializer.text(numTerminal);
					serializer.endTag("", "terminal");
					if (idTerminal != null) {
						serializer.startTag("", "idTerminal");
						serializer.text(idTerminal);
						serializer.endTag("", "idTerminal");
					}
					serializer.startTag("", "tipoPago");
					serializer.text("PAGO");
					serializer.endTag("", "tipoPago");

					if(propietaryData!=null) {
						serializer.startTag("", "DatosPropietarios");
						serializer.text(propietaryData);
						serializer.endTag("", "DatosPropietarios");
					}
				serializer.endTag("", "datosCompra");
				// Space-separated 15-character timestamp, formatted once for both the signature
				// and the timestamp element.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
				String timeStamp = sdf.format(new Date());
				// firma is written before timestamp and firmaUnica, but it is computed from the
				// same timeStamp, so element order does not affect the signed values.
				serializer.startTag("", "firma");

				// Signed order: "PAGO", idRTS, amount, currency, merchant, terminal, idTerminal or
				// "", timestamp, firmaUnica, proprietary data or "", and secretKey.
				String[] fields = {"PAGO",idRTS ,importe, moneda, fuc, numTerminal, idTerminal == null?"":idTerminal, timeStamp,firmaUnica,propietaryData == null?"" : propietaryData,secretKey};
				serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields));
				serializer.endTag("", "firma");
				serializer.startTag("", "timestamp");
				serializer.text(timeStamp);
				serializer.endTag("", "timestamp");

				serializer.startTag("", "firmaUnica");
				serializer.text(firmaUnica);
				serializer.endTag("", "firmaUnica");
			serializer.endTag("", "operacion");
			serializer.endTag("", "Operaciones");

			serializer.endDocument();

			result = writer.toString();

		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		}

		return result;
	}

	/**
	 * Guarda el &uacute;ltimo idSesion utilizado.
	 * @param idSesion idSesion utilizado.
	 */
	public void setIdSesion(String idSesion) {
		// Setting a non-null value enables every message method that checks idSesion; setting null
		// again makes them throw error 1013.
		this.idSesion = idSesion;
	}


}
