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
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the state of a single PIN pad operation, so an instance's fields describe whatever
 * operation last wrote them.
 */
public class RedCLSPinPadManager {
    /**
     * Application class name.
     */
    private final String className = getClass().getName();

    /**
     * Interface of communications with the PIN PAD.
     */
    private final RedCLSPinPadInterface pinPadInterface;

    /**
     * Object used to establish communications with the PIN PAD.
     */
    private final RedCLSConnectionPinPad connectionPinPad;

    /**
     * Generator of the iTPVPC messages.
     */
    private RedCLSiTPVPCGeneration generation;

    /**
     * Currency passed unchanged to every iTPVPC message generator call in this class.
     */
    private int currency;

    /**
     * List of expected ID messages.
     */
    private ArrayList<Integer> expectedCodes = new ArrayList<>();

    /**
     * ARC value of EMV tag.
     */
    private String arcValue;

    /**
     * Selected currency values.
     */
    private RedCLSDccSelectionData dccSelection;

    /**
     * RTS identifier of the operation.
     */
    private String rtsId;
    /**
     * Together with status and result, overwritten from the latest host reply each time a reply is
     * parsed, so they always reflect the most recent step.
     */
    private String orderId;
    private String status;
    private String result;

    int stateCode;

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
            // this branch then builds the operation response and returns through finishOperation
            // instead of returning the raw host reply.
            String xmlMsg200 = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(respuestaiTPVPC0100, "MsgPinPad"));
            this.arcValue = xmlMsg200;
            String mTR = buildOperationResponse(respuestaiTPVPC0100, integrationData, true);
            return finishOperation(mTR, integrationData);
        } else if ((action != null) && action.equals("16") && (endPinPad != null) && endPinPad.equals("true")) {
            respuestaiTPVPC0100 = continueWithPinPadMessage(respuestaiTPVPC0100, integrationData);
        } else if ((action != null) && action.equals("24")) {
            respuestaiTPVPC0100 = runPinPadTransaction(respuestaiTPVPC0100, integrationData, aftData);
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
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "ImporteDivisa", dccSelection.getImporteEnDivisa());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "CodigoDivisa", dccSelection.getCurrencyChangeCode());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "CodigoDivisa", dccSelection.getCodISODivisa());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "NombreDivisa", dccSelection.getCurrencyChangeName());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "SimboloDivisa", dccSelection.getCurrencyChangeSymbol());
            respuestaAux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(respuestaAux, "PorcentajeComision", dccSelection.getPercentageCommission());
            if (dccSelection.getPercentageCommission() == null) {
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
     * @param mTTR             iTPVPC response carrying the 0110 message.
     * @param integrationData Operation data.
     * @return The XML generated from all the operations performed.
     * @throws RedCLSProcesoErroneoException Failure in the process.
     */
    private String processPinPadMessage0110(String mTTR, RedCLSOperativeWithCardData integrationData) throws RedCLSProcesoErroneoException {
        // Refreshes the shared identifiers from the reply that carried the 0110, before any PIN
        // pad exchange.
        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(mTTR, "IdentificadorRTS");
        this.orderId = RedCLSXmlParser.parserCampoRespuesta(mTTR, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(mTTR, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(mTTR, "resultado");

        RedCLSConfigurationPinPadData configurationPinPad = this.connectionPinPad.getConfigurationPinPad();
        String msgPinPad = RedCLSXmlParser.parserCampoRespuesta(mTTR, "MsgPinPad");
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
        byte[] bytes0101 = exchangeMessage(msgByte0110, this.expectedCodes);

        // Method that processes the request received.
        String xmlResp = RedCLSPupProcessingManager.responseProcess(this.connectionPinPad.getConfigurationPinPad(), bytes0101);

        // We recover the id.
        int id = parseIdField(xmlResp);

        // Any reply other than 0101 ends the operation with error 1009.
        if (id == 101) {
            // The result has three states: null when tag 9F27 is missing, true when the cryptogram
            // is accepted, and false when it is declined. Each state sends a 0111 with a different
            // value.
            Boolean checkTagCryptogramFlag9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(bytes0101);

            // Missing tag: the PIN pad is told to stop, the 0101 is still forwarded to the host,
            // and the host reply is returned directly without passing through finishOperation.
            if (checkTagCryptogramFlag9F27 == null) {
                Log.i(this.className, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacci\u00f3n.");
                // Sending Msg0111.
                byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, integrationData.getProprietaryData());
                this.connectionPinPad.sendMessage(msg0111);
                this.rtsId = RedCLSXmlParser.parserCampoRespuesta(mTTR, "IdentificadorRTS");
                this.status = RedCLSXmlParser.parserCampoRespuesta(mTTR, "estado");
                this.result = RedCLSXmlParser.parserCampoRespuesta(mTTR, "resultado");

                String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), this.rtsId, integrationData, integrationData.getTipoPago(), this.currency);
                return dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());
            } else {
                String respuestaiTPVPC0101;
                // Position of the closing PinPad tag in the incoming reply, used to insert a flag
                // element. Adding 9, the length of "</PinPad>", places the insertion just after
                // the tag: if the tag starts at index 40, the text is split at 49.
                int indicadorRTS1 = mTTR.indexOf("</PinPad>");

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
                        // cancelled-signature flag added, goes on to finishOperation.
                        mTTR = mTTR.substring(0, indicadorRTS1 + 9) + firmaPinPadCancelada + mTTR.substring(indicadorRTS1 + 9);
                    } else {
                        Log.i(this.className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        // Sending Msg0111.
                        byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 2, integrationData.getProprietaryData());
                        this.connectionPinPad.sendMessage(msg0111);
                        this.rtsId = RedCLSXmlParser.parserCampoRespuesta(mTTR, "IdentificadorRTS");
                        this.status = RedCLSXmlParser.parserCampoRespuesta(mTTR, "estado");
                        this.result = RedCLSXmlParser.parserCampoRespuesta(mTTR, "resultado");
                        // With a signature present, the 0101 is forwarded to the host, and the
                        // flag is inserted into the host's reply rather than into the incoming
                        // one.
                        String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), this.rtsId, integrationData, integrationData.getTipoPago(), this.currency);
                        respuestaiTPVPC0101 = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());

                        // The tag is looked up again because the insertion now applies to the
                        // host's reply, whose layout differs from mTTR.
                        int indicadorRTS0 = respuestaiTPVPC0101.indexOf("</PinPad>");
                        String firmaPinpadRealizada = "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
                        mTTR = respuestaiTPVPC0101.substring(0, indicadorRTS0 + 9) + firmaPinpadRealizada + respuestaiTPVPC0101.substring(indicadorRTS0 + 9);
                    }
                } else {
                    // Declined cryptogram: the 0111 is sent with the same value as the missing-tag
                    // case, but here the host's reply to the 0101 goes on to finishOperation.
                    Log.i(this.className, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");
                    // Sending Msg0111.
                    byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(this.connectionPinPad.getConfigurationPinPad(), 0, integrationData.getProprietaryData());
                    this.connectionPinPad.sendMessage(msg0111);

                    String xmlMsg0101 = this.generation.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(bytes0101), RedCLSXmlParser.parserCampoRespuesta(mTTR, "IdentificadorRTS"), integrationData, integrationData.getTipoPago(), this.currency);
                    mTTR = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0101, this.generation.getIdSesion());
                }
            }
        } else {
            throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + id + " donde se espera un 0101", 1009);
        }

        // Receives whichever XML the branch produced: the flagged original reply, the flagged host
        // reply, or the plain host reply.
        return finishOperation(mTTR, integrationData);
    }

    /**
     * Always passes true as the last argument of dispatchOperationResult, so every host call in
     * this class uses that mode.
     */
    private String dispatchOperation(String metodo, String nombreParametro, String xmlRequest, String idSesion) throws RedCLSProcesoErroneoException {
        return dispatchOperationResult(metodo, nombreParametro, xmlRequest, idSesion, true);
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
            String xml1 = RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteOriginal");
            dccSelection.setOriginalCurrency(xml1);

        }

        dccSelection.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(xml, "ImporteDivisa"));
        dccSelection.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(xml, "ImporteDivisa"));
        dccSelection.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(xml, "CodigoDivisa"));
        dccSelection.setCodISODivisa(dccSelection.getCurrencyChangeCode());
        // Currency code and ISO code fall back together to the codMoneda attribute when the
        // element is missing or empty, so the two stay equal.
        if ((dccSelection.getCurrencyChangeCode() == null) || dccSelection.getCurrencyChangeCode().isEmpty()) {
            String codMoneda = RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteDivisa");
            dccSelection.setCurrencyChangeCode(codMoneda);
            dccSelection.setCodISODivisa(codMoneda);
        }
        if (dccSelection.getCodISODivisa() == null) {
            String codISO = RedCLSXmlParser.parserAtributte(xml, "codMoneda", "ImporteDivisa");
            dccSelection.setCodISODivisa(codISO);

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
        if (valuesDeferPayment.isInvalidOption(selectionDeferPayment)) {
            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + selectionDeferPayment + " el cual no esta entre los posibles.", 1026);
        } else {
            // The user's choice is sent in a type 20 message built from the last exchanged PIN pad
            // message with its headers removed.
            String xmlMsg0020 = this.generation.MSG_iTPVPC_0020_0100_0210_deferPayment(20, RedCLSPupUtils.recuperaMsgSinCabeceras(msgExchange), operativeData, operativeData.getTipoPago(), this.currency, selectionDeferPayment);
            xmlResponse = dispatchOperation("trataOperacionPinPad", "datosOperXML", xmlMsg0020, this.generation.getIdSesion());
            String action = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");

            // Only Accion 16 leads to continueWithPinPadMessage. A missing, empty, non-numeric or
            // other numeric Accion goes to processPinPadMessage0110.
            if ((action == null) || action.equals("")) {
                xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
            } else if (RedCLSiTPVPCUtils.isNumeric(action)) {
                if (Integer.parseInt(action) == 16) {
                    xmlResponse = continueWithPinPadMessage(xmlResponse, operativeData);
                } else {
                    xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
                }
            } else {
                xmlResponse = processPinPadMessage0110(xmlResponse, operativeData);
            }
        }
        return xmlResponse;
    }

}
