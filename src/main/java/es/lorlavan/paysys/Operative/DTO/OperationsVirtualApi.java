/*
 * Gson mapping of one operation record. It is used both as an element of DataVirtualApi.operations
 * and as the single data object of InfoVirtualApiDetalle. @SerializedName binds each field to its
 * JSON key, so a Java field can be renamed freely as long as the annotation string still matches
 * the key. Every value, including amounts, dates and flags, is kept as a String exactly as read;
 * only paygoldDetails is a nested object. Gson fills fields by reflection and leaves null any
 * field whose key is absent, so every getter may return null.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class OperationsVirtualApi {

@SerializedName("ipCountry")
private String ipCountry;

/**
 * Kept as text, so comparing versions means comparing strings or parsing them in the caller.
 */
@SerializedName("threeDSecureVersion")
private String threeDSecureVersion;

/**
 * cier, fuc, csb, typeCsb and eci are stored under their own key names and not interpreted
 * anywhere in this class.
 */
@SerializedName("cier")
private String cier;

@SerializedName("fuc")
private String fuc;

/**
 * Amounts are strings, not numbers, and no decimal or currency scaling is applied. Arithmetic
 * needs parsing first, and the currency value has to be read alongside.
 */
@SerializedName("amount")
private String amount;

@SerializedName("refundAmount")
private String refundAmount;

@SerializedName("authorizationNumber")
private String authorizationNumber;

@SerializedName("currency")
private String currency;

@SerializedName("ipClient")
private String ipClient;

/**
 * Stored exactly as received; this class applies no masking or formatting.
 */
@SerializedName("cardNumber")
private String cardNumber;

@SerializedName("connectionType")
private String connectionType;

@SerializedName("euroAmount")
private String euroAmount;

@SerializedName("issuerTransactionId")
private String issuerTransactionId;

@SerializedName("cardBrand")
private String cardBrand;

@SerializedName("lotIndicator")
private String lotIndicator;

/**
 * The two authentication data values are independent strings; nothing here requires both to be
 * present together.
 */
@SerializedName("idAuthenticationDataV2")
private String idAuthenticationDataV2;

@SerializedName("partitionAuthenticationDataV2")
private String partitionAuthenticationDataV2;

@SerializedName("eci")
private String eci;

/**
 * The only nested object. Gson builds a PaygoldDetails from the paygoldDetails JSON object, or
 * leaves the field null when the key is absent or null.
 */
@SerializedName("paygoldDetails")
private PaygoldDetails paygoldDetails;

@SerializedName("cardholderName")
private String cardholderName;

@SerializedName("exemptionData")
private String exemptionData;

@SerializedName("grouperCode")
private String grouperCode;

@SerializedName("productDescription")
private String productDescription;

@SerializedName("sisErrorCode")
private String sisErrorCode;

@SerializedName("terminal")
private String terminal;

@SerializedName("order")
private String order;

@SerializedName("transactionType")
private String transactionType;

@SerializedName("state")
private String state;

/**
 * date, transactionDate, sessionDate and cardExpiryDate are raw strings; sorting or comparing them
 * needs parsing with whatever format the JSON carries.
 */
@SerializedName("date")
private String date;

@SerializedName("transactionId")
private String transactionId;

/**
 * A String rather than a boolean, so any check must compare its text.
 */
@SerializedName("authorized")
private String authorized;

@SerializedName("transactionDate")
private String transactionDate;

@SerializedName("paymethod")
private String paymethod;

@SerializedName("cardCountry")
private String cardCountry;

@SerializedName("sessionDate")
private String sessionDate;

@SerializedName("cardType")
private String cardType;

@SerializedName("cardExpiryDate")
private String cardExpiryDate;

/**
 * codResponse and sisErrorCode are separate strings; this class neither derives one from the other
 * nor decides success from either.
 */
@SerializedName("codResponse")
private String codResponse;

@SerializedName("csb")
private String csb;

@SerializedName("userAgent")
private String userAgent;

@SerializedName("typeCsb")
private String typeCsb;


    /**
     * The getters return the stored references with no copying and no defaults.
     */
    public String getAmount() {
        return amount;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public String getAuthorized() {
        return authorized;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getCier() {
        return cier;
    }

    public String getCodResponse() {
        return codResponse;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getCsb() {
        return csb;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDate() {
        return date;
    }

    public String getEci() {
        return eci;
    }

    public String getEuroAmount() {
        return euroAmount;
    }

    public String getExemptionData() {
        return exemptionData;
    }

    public String getFuc() {
        return fuc;
    }

    public String getGrouperCode() {
        return grouperCode;
    }

    public String getIdAuthenticationDataV2() {
        return idAuthenticationDataV2;
    }

    public String getIpClient() {
        return ipClient;
    }

    public String getIpCountry() {
        return ipCountry;
    }

    public String getIssuerTransactionId() {
        return issuerTransactionId;
    }

    public String getLotIndicator() {
        return lotIndicator;
    }

    public String getOrder() {
        return order;
    }

    public String getPartitionAuthenticationDataV2() {
        return partitionAuthenticationDataV2;
    }

    /**
     * Returns the nested object itself, so changes made through it are visible from this record.
     */
    public PaygoldDetails getPaygoldDetails() {
        return paygoldDetails;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getRefundAmount() {
        return refundAmount;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public String getSisErrorCode() {
        return sisErrorCode;
    }

    public String getState() {
        return state;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getThreeDSecureVersion() {
        return threeDSecureVersion;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTypeCsb() {
        return typeCsb;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Setters assign without validation. Gson does not call them during deserialization, so any
     * logic added here would not run on parsed data.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public void setAuthorized(String authorized) {
        this.authorized = authorized;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setCier(String cier) {
        this.cier = cier;
    }

    public void setCodResponse(String codResponse) {
        this.codResponse = codResponse;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setCsb(String csb) {
        this.csb = csb;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEci(String eci) {
        this.eci = eci;
    }

    public void setEuroAmount(String euroAmount) {
        this.euroAmount = euroAmount;
    }

    public void setExemptionData(String exemptionData) {
        this.exemptionData = exemptionData;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public void setGrouperCode(String grouperCode) {
        this.grouperCode = grouperCode;
    }

    public void setIdAuthenticationDataV2(String idAuthenticationDataV2) {
        this.idAuthenticationDataV2 = idAuthenticationDataV2;
    }

    public void setIpClient(String ipClient) {
        this.ipClient = ipClient;
    }

    public void setIpCountry(String ipCountry) {
        this.ipCountry = ipCountry;
    }

    public void setIssuerTransactionId(String issuerTransactionId) {
        this.issuerTransactionId = issuerTransactionId;
    }

    public void setLotIndicator(String lotIndicator) {
        this.lotIndicator = lotIndicator;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPartitionAuthenticationDataV2(String partitionAuthenticationDataV2) {
        this.partitionAuthenticationDataV2 = partitionAuthenticationDataV2;
    }

    public void setPaygoldDetails(PaygoldDetails paygoldDetails) {
        this.paygoldDetails = paygoldDetails;
    }

    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setRefundAmount(String refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public void setSisErrorCode(String sisErrorCode) {
        this.sisErrorCode = sisErrorCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setThreeDSecureVersion(String threeDSecureVersion) {
        this.threeDSecureVersion = threeDSecureVersion;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTypeCsb(String typeCsb) {
        this.typeCsb = typeCsb;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
