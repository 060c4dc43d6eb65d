/*
 * Result of a Servired operation, with the fields its receipts print. The String getters the
 * activity reads give "" for a field never set, never null.
 */
package icg.es.redsystef.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain holder filled field by field through setters; there is no constructor logic or validation,
 * so values are stored exactly as received.
 */
public class TransactionResponse {

    private String appId;
    private String appLbl;
    private String appliedRate;
    private String authorizationId;
    private String authorizationNumber;
    private String cardBin;
    private String cardBrand;
    private String cardHolder;
    private String cardNumber;
    private String cashback;
    private String city;
    private String commerceCode;
    private String commerceFiscalId;
    private String commerceName;
    private String commission;
    private String customerCountry;
    private String dccTotalAmount;
    private String fechaOperacion;
    private String hostRefNum;
    private String invoiceNumber;
    private String linCambio;
    private String linLitComision;
    private String linLitDivisa;
    private String linLitEntidad;
    private String linLitInfo;
    private String linLitTransaction;
    private String linMarca;
    private String linMarkUp;
    private String literalPinAuth;
    private String orderNumber;
    private String province;
    private String puntosCaixa;
    private String resVerification;
    private String response;
    private String resultTxt;
    private String street;
    private String subtotal;
    private String tax;
    private String terminalNumber;
    private String timeStamp;
    /**
     * Amounts such as totalAmount, subtotal, tax, cashback, commission and dccTotalAmount are kept
     * as text, so converting them is left to whoever reads them.
     */
    private String totalAmount;
    private String transCount;
    private String transactionCity;
    private String transactionCurrencyISO;
    private String transactionDate;
    private String transactionId;
    private String transactionTime;
    private String transactionType;
    private String zipCode;
    /**
     * The six flags start false, so each reads false until its setter runs; isDCC, isTaxFree and
     * isPremiaResponse are not derived from any other field.
     */
    private boolean dcc, reciboSoloCliente, contactless, isPinAuthenticated, taxFree, premiaResponse;
    /**
     * Stored by reference in setLiterals, so later changes the caller makes to that list show
     * through here.
     */
    private List<String> literals;
    /**
     * Unlike the String fields, this stays null until setTaxFreeProducts runs, and
     * getTaxFreeProducts returns it as is, so readers must check for null even when isTaxFree is
     * true.
     */
    private List<ResponseProduct> taxFreeProducts;
    /**
     * Custom receipt lines by section (a ComerciaReceiptSections ordinal).
     */
    private final Map<Integer, List<ReceiptPrintLine>> customReceiptPrintLines = new HashMap<>();

    /**
     * With the null check, an unset field and one set to "" read the same; a caller that must know
     * whether a value was sent can only test isEmpty, and setting null later makes it read ""
     * again.
     */
    public String getAppId() { return appId == null ? "" : appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppLbl() { return appLbl == null ? "" : appLbl; }
    public void setAppLbl(String appLbl) { this.appLbl = appLbl; }
    public void setAppliedRate(String appliedRate) { this.appliedRate = appliedRate; }
    /**
     * authorizationId and authorizationNumber are separate fields; setting one leaves the other
     * reading "".
     */
    public String getAuthorizationId() { return authorizationId == null ? "" : authorizationId; }
    public void setAuthorizationId(String authorizationId) { this.authorizationId = authorizationId; }
    public String getAuthorizationNumber() { return authorizationNumber == null ? "" : authorizationNumber; }
    public void setAuthorizationNumber(String authorizationNumber) { this.authorizationNumber = authorizationNumber; }
    public String getCardBin() { return cardBin == null ? "" : cardBin; }
    public void setCardBin(String cardBin) { this.cardBin = cardBin; }
    /**
     * Codes such as "VI" can go to APIUtils.getDescriptionCardBrand to get "VISA"; an unset brand
     * reads "", which that method returns unchanged because "" is not one of its codes.
     */
    public String getCardBrand() { return cardBrand == null ? "" : cardBrand; }
    public void setCardBrand(String cardBrand) { this.cardBrand = cardBrand; }
    public String getCardHolder() { return cardHolder == null ? "" : cardHolder; }
    public void setCardHolder(String cardHolder) { this.cardHolder = cardHolder; }
    public String getCardNumber() { return cardNumber == null ? "" : cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getCashback() { return cashback == null ? "" : cashback; }
    public void setCashback(String cashback) { this.cashback = cashback; }
    public void setCity(String city) { this.city = city; }
    public String getCommerceCode() { return commerceCode == null ? "" : commerceCode; }
    public void setCommerceCode(String commerceCode) { this.commerceCode = commerceCode; }
    public void setCommerceFiscalId(String commerceFiscalId) { this.commerceFiscalId = commerceFiscalId; }
    public void setCommerceName(String commerceName) { this.commerceName = commerceName; }
    public String getCommission() { return commission == null ? "" : commission; }
    public void setCommission(String commission) { this.commission = commission; }
    public String getCustomerCountry() { return customerCountry == null ? "" : customerCountry; }
    public void setCustomerCountry(String customerCountry) { this.customerCountry = customerCountry; }
    /**
     * Nothing ties this to isDCC, so the flag can be true while this still reads "" if only the
     * flag was set.
     */
    public String getDccTotalAmount() { return dccTotalAmount == null ? "" : dccTotalAmount; }
    public void setDccTotalAmount(String dccTotalAmount) { this.dccTotalAmount = dccTotalAmount; }
    public String getFechaOperacion() { return fechaOperacion == null ? "" : fechaOperacion; }
    public void setFechaOperacion(String fechaOperacion) { this.fechaOperacion = fechaOperacion; }
    public void setHostRefNum(String hostRefNum) { this.hostRefNum = hostRefNum; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
    public String getLinCambio() { return linCambio == null ? "" : linCambio; }
    public void setLinCambio(String linCambio) { this.linCambio = linCambio; }
    public String getLinLitComision() { return linLitComision == null ? "" : linLitComision; }
    public void setLinLitComision(String linLitComision) { this.linLitComision = linLitComision; }
    public String getLinLitDivisa() { return linLitDivisa == null ? "" : linLitDivisa; }
    public void setLinLitDivisa(String linLitDivisa) { this.linLitDivisa = linLitDivisa; }
    public String getLinLitEntidad() { return linLitEntidad == null ? "" : linLitEntidad; }
    public void setLinLitEntidad(String linLitEntidad) { this.linLitEntidad = linLitEntidad; }
    public String getLinLitInfo() { return linLitInfo == null ? "" : linLitInfo; }
    public void setLinLitInfo(String linLitInfo) { this.linLitInfo = linLitInfo; }
    public String getLinLitTransaction() { return linLitTransaction == null ? "" : linLitTransaction; }
    public void setLinLitTransaction(String linLitTransaction) { this.linLitTransaction = linLitTransaction; }
    public String getLinMarca() { return linMarca == null ? "" : linMarca; }
    public void setLinMarca(String linMarca) { this.linMarca = linMarca; }
    public String getLinMarkUp() { return linMarkUp == null ? "" : linMarkUp; }
    public void setLinMarkUp(String linMarkUp) { this.linMarkUp = linMarkUp; }
    public String getLiteralPinAuth() { return literalPinAuth == null ? "" : literalPinAuth; }
    public void setLiteralPinAuth(String literalPinAuth) { this.literalPinAuth = literalPinAuth; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    public void setProvince(String province) { this.province = province; }
    public String getPuntosCaixa() { return puntosCaixa == null ? "" : puntosCaixa; }
    public void setPuntosCaixa(String puntosCaixa) { this.puntosCaixa = puntosCaixa; }
    public void setResVerification(String resVerification) { this.resVerification = resVerification; }
    public String getResponse() { return response == null ? "" : response; }
    public void setResponse(String response) { this.response = response; }
    public String getResultTxt() { return resultTxt == null ? "" : resultTxt; }
    public void setResultTxt(String resultTxt) { this.resultTxt = resultTxt; }
    public void setStreet(String street) { this.street = street; }
    public String getSubtotal() { return subtotal == null ? "" : subtotal; }
    public void setSubtotal(String subtotal) { this.subtotal = subtotal; }
    public String getTax() { return tax == null ? "" : tax; }
    public void setTax(String tax) { this.tax = tax; }
    public String getTerminalNumber() { return terminalNumber == null ? "" : terminalNumber; }
    public void setTerminalNumber(String terminalNumber) { this.terminalNumber = terminalNumber; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    /**
     * Traced through APIUtils.parseAPIAmount, a value like "22.50" gives 22.50 and an unset field
     * gives zero, since "" counts as blank there.
     */
    public String getTotalAmount() { return totalAmount == null ? "" : totalAmount; }
    public void setTotalAmount(String totalAmount) { this.totalAmount = totalAmount; }
    public String getTransCount() { return transCount == null ? "" : transCount; }
    public void setTransCount(String transCount) { this.transCount = transCount; }
    public void setTransactionCity(String transactionCity) { this.transactionCity = transactionCity; }
    /**
     * Holds the ISO 4217 numeric code as text: Currency.getCurrencyNameFromNumberISO turns "978"
     * into "EUR", and turns the "" of an unset field into "" because it fails the digit check.
     */
    public String getTransactionCurrencyISO() { return transactionCurrencyISO == null ? "" : transactionCurrencyISO; }
    public void setTransactionCurrencyISO(String transactionCurrencyISO) { this.transactionCurrencyISO = transactionCurrencyISO; }
    public void setTransactionDate(String transactionDate) { this.transactionDate = transactionDate; }
    public String getTransactionId() { return transactionId == null ? "" : transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public void setTransactionTime(String transactionTime) { this.transactionTime = transactionTime; }
    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }

    public boolean isDCC() { return dcc; }
    public void setDCC(boolean dcc) { this.dcc = dcc; }
    public boolean isReciboSoloCliente() { return reciboSoloCliente; }
    public void setReciboSoloCliente(boolean reciboSoloCliente) { this.reciboSoloCliente = reciboSoloCliente; }
    public void setContactless(boolean contactless) { this.contactless = contactless; }
    public void setIsPinAuthenticated(boolean isPinAuthenticated) { this.isPinAuthenticated = isPinAuthenticated; }
    /**
     * Setting this flag does not fill the product list, and setting products does not raise the
     * flag; a tax-free result needs both calls.
     */
    public boolean isTaxFree() { return taxFree; }
    public void setTaxFree(boolean taxFree) { this.taxFree = taxFree; }
    /**
     * Independent of the custom receipt sections: lines can be stored under PREMIA_AMOUNTS whether
     * this flag is true or false.
     */
    public boolean isPremiaResponse() { return premiaResponse; }
    public void setPremiaResponse(boolean premiaResponse) { this.premiaResponse = premiaResponse; }
    public void setLiterals(List<String> literals) { this.literals = literals; }
    public List<ResponseProduct> getTaxFreeProducts() { return taxFreeProducts; }
    /**
     * Keeps the caller's list itself, so products added to it afterwards appear through
     * getTaxFreeProducts.
     */
    public void setTaxFreeProducts(List<ResponseProduct> taxFreeProducts) { this.taxFreeProducts = taxFreeProducts; }

    /**
     * The live list of the section, created empty on first use.
     */
    public List<ReceiptPrintLine> getCustomReceiptPrintLines(int section) {
        // computeIfAbsent stores a new empty ArrayList under the key on the first call and returns
        // that same object on later calls, so what callers add to the returned list stays in the
        // response. Any int is accepted as a key, not only the four ComerciaReceiptSections
        // ordinals; for example CUSTOMER_PROMO_LINES.ordinal() is 2, and reordering that enum
        // changes which key each section uses.
        return customReceiptPrintLines.computeIfAbsent(section, k -> new ArrayList<>());
    }

    /**
     * Goes through getCustomReceiptPrintLines, so the first line of a section also creates its
     * list. Lines keep the order of the calls, and the same line added twice is stored twice; e.g.
     * CUSTOMER_AGREEMENT.ordinal() stores under key 3.
     */
    public void addCustomReceiptPrintLine(int section, ReceiptPrintLine line) {
        getCustomReceiptPrintLines(section).add(line);
    }
}
