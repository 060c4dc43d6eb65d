/*
 * The currency choice offered for a DCC payment (amounts, currencies, rates, commission, bank) and the receipt
 * lines of the conversion; the cardholder picks CurrencyChangeCode or OriginalCurrency.
 */
package es.lorlavan.paysys.Operative.Managers;

/**
 * A data holder for one DCC offer with no logic: each setter stores its argument as given and each
 * getter returns it, with no parsing, rounding, trimming or null check. Every amount, code, rate
 * and date stays text, so the caller formats and validates them. The String fields start null and
 * porcentajeECB starts false until set.
 */
public class RedCLSDccSelectionData {

    /**
     * originalAmount and currencyChangeAmount are independent: nothing here computes one from the
     * other and the rate, so keeping them consistent falls to the code that fills the object.
     */
    private String originalAmount;
    private String originalCurrency;
    private String currencyChangeAmount;
    private String currencyChangeCode;
    private String currencyChangeName;
    private String currencyChangeSymbol;
    /**
     * The commission percentage and the two rates, with and without commission, are likewise
     * stored separately, and the class never checks that they agree.
     */
    private String percentageCommission;
    private String currencyRateWithCommission;
    private String currencyRateWithOutCommission;
    private String nameEntTermAct;
    /**
     * This is held apart from tasaConversion and never applied to it here, so a reader of the rate
     * must apply these decimals itself.
     */
    private String decTasaConversion;
    private String banco;
    private String diferencialCambio;
    private String tasaConversion;
    /**
     * A date kept as unparsed text, in whatever format is passed to the setter.
     */
    private String fechaValidezCambio;
    /**
     * The only non-text field: it reads false both before setPorcentajeECB is called and after an
     * explicit false, so the two cannot be told apart.
     */
    private boolean porcentajeECB;
    /**
     * The eight literalLin fields hold the receipt lines of the conversion; each is set on its
     * own, and any left unset stays null.
     */
    private String literalLinLitTrans;
    private String literalLinMarkUp;
    private String literalLinCambio;
    private String literalLinLitComision;
    private String literalLinMarca;
    private String literalLinLitEntidad;
    private String literalLinLitInfCambio;
    private String literalLinLitDivisa;

    /**
     * Amount in the original currency.
     */
    public String getOriginalAmount() {
        return originalAmount;
    }

    /**
     * No copy or check is made, so getOriginalAmount returns this very reference, null included.
     */
    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    /**
     * Original currency code.
     */
    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    /**
     * Amount in the cardholder's currency (ImporteDivisa).
     */
    public String getCurrencyChangeAmount() {
        return currencyChangeAmount;
    }

    /**
     * Accepts any text, including an amount that does not match originalAmount at the stated rate.
     */
    public void setCurrencyChangeAmount(String currencyChangeAmount) {
        this.currencyChangeAmount = currencyChangeAmount;
    }

    /**
     * Code of the cardholder's currency (CodigoDivisa).
     */
    public String getCurrencyChangeCode() {
        return currencyChangeCode;
    }

    /**
     * Calling it again replaces the earlier code; the name and symbol fields are set separately
     * and are not updated with it.
     */
    public void setCurrencyChangeCode(String currencyChangeCode) {
        this.currencyChangeCode = currencyChangeCode;
    }

    public String getCurrencyChangeName() {
        return currencyChangeName;
    }

    public void setCurrencyChangeName(String currencyChangeName) {
        this.currencyChangeName = currencyChangeName;
    }

    public String getCurrencyChangeSymbol() {
        return currencyChangeSymbol;
    }

    public void setCurrencyChangeSymbol(String currencyChangeSymbol) {
        this.currencyChangeSymbol = currencyChangeSymbol;
    }

    public String getPercentageCommission() {
        return percentageCommission;
    }

    public void setPercentageCommission(String percentageCommission) {
        this.percentageCommission = percentageCommission;
    }

    public String getCurrencyRateWithCommission() {
        return currencyRateWithCommission;
    }

    public void setCurrencyRateWithCommission(String currencyRateWithCommission) {
        this.currencyRateWithCommission = currencyRateWithCommission;
    }

    public String getCurrencyRateWithOutCommission() {
        return currencyRateWithOutCommission;
    }

    public void setCurrencyRateWithOutCommission(String currencyRateWithOutCommission) {
        this.currencyRateWithOutCommission = currencyRateWithOutCommission;
    }

    public String getNameEntTermAct() {
        return nameEntTermAct;
    }

    public void setNameEntTermAct(String nameEntTermAct) {
        this.nameEntTermAct = nameEntTermAct;
    }

    /**
     * Decimals of the exchange rate (DecTasaDivisa).
     */
    public String getDecTasaConversion() {
        return decTasaConversion;
    }

    public void setDecTasaConversion(String decTasaConversion) {
        this.decTasaConversion = decTasaConversion;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getDiferencialCambio() {
        return diferencialCambio;
    }

    public void setDiferencialCambio(String diferencialCambio) {
        this.diferencialCambio = diferencialCambio;
    }

    /**
     * Exchange rate (TasaCambio).
     */
    public String getTasaConversion() {
        return tasaConversion;
    }

    public void setTasaConversion(String tasaConversion) {
        this.tasaConversion = tasaConversion;
    }

    public String getFechaValidezCambio() {
        return fechaValidezCambio;
    }

    public void setFechaValidezCambio(String fechaValidezCambio) {
        this.fechaValidezCambio = fechaValidezCambio;
    }

    public boolean isPorcentajeECB() {
        return porcentajeECB;
    }

    public void setPorcentajeECB(boolean porcentajeECB) {
        this.porcentajeECB = porcentajeECB;
    }

    public void setLiteralLinLitTrans(String literalLinLitTrans) {
        this.literalLinLitTrans = literalLinLitTrans;
    }

    public void setLiteralLinMarkUp(String literalLinMarkUp) {
        this.literalLinMarkUp = literalLinMarkUp;
    }

    public void setLiteralLinCambio(String literalLinCambio) {
        this.literalLinCambio = literalLinCambio;
    }

    public void setLiteralLinLitComision(String literalLinLitComision) {
        this.literalLinLitComision = literalLinLitComision;
    }

    public void setLiteralLinMarca(String literalLinMarca) {
        this.literalLinMarca = literalLinMarca;
    }

    public void setLiteralLinLitEntidad(String literalLinLitEntidad) {
        this.literalLinLitEntidad = literalLinLitEntidad;
    }

    public void setLiteralLinLitInfCambio(String literalLinLitInfCambio) {
        this.literalLinLitInfCambio = literalLinLitInfCambio;
    }

    /**
     * Last of the receipt lines; like the others it may be left unset, in which case the field
     * stays null.
     */
    public void setLiteralLinLitDivisa(String literalLinLitDivisa) {
        this.literalLinLitDivisa = literalLinLitDivisa;
    }
}
