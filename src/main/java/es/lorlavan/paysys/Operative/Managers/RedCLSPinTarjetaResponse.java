/*
 * Carries a response code and description plus the comercio, terminal, bloquePIN, indiceZonaClave
 * and longitudPIN values, all set by one package-private constructor. Outside the package only the
 * getters and setResponseCode are reachable, so code there can read an instance and change its
 * code but not build one.
 */
package es.lorlavan.paysys.Operative.Managers;

import com.google.gson.annotations.SerializedName;

public class RedCLSPinTarjetaResponse {
    @SerializedName("responseDescription")
    private String responseDescription;
    @SerializedName("terminal")
    private String terminal;
    @SerializedName("comercio")
    private String comercio;
    @SerializedName("bloquePIN")
    private String bloquePIN;
    @SerializedName("responseCode")
    private String responseCode;
    @SerializedName("longitudPIN")
    private int longitudPIN;
    @SerializedName("indiceZonaClave")
    private String indiceZonaClave;

    /**
     * Every field is set here through the private or package-private setters, and no argument is
     * checked, so any of the strings may end up null.
     */
    RedCLSPinTarjetaResponse(String responseCode, String responseDescription, String comercio,
                             String terminal, String bloquePIN, String indiceZonaClave, int longitudPIN) {
        setResponseCode(responseCode);
        setResponseDescription(responseDescription);
        setComercio(comercio);
        setTerminal(terminal);
        setBloquePIN(bloquePIN);
        setIndiceZonaClave(indiceZonaClave);
        setLongitudPIN(longitudPIN);
    }

    private void setLongitudPIN(int longitudPIN) {
        this.longitudPIN = longitudPIN;
    }

    private void setComercio(String comercio) {
        this.comercio = comercio;
    }

    private void setBloquePIN(String bloquePIN) {
        this.bloquePIN = bloquePIN;
    }

    private void setIndiceZonaClave(String indiceZonaClave) {
        this.indiceZonaClave = indiceZonaClave;
    }

    private void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    /**
     * Package-private, unlike setResponseCode, so only code in this package can change the
     * description after construction.
     */
    void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public String getBloquePIN() {
        return bloquePIN;
    }

    public String getComercio() {
        return comercio;
    }

    public String getIndiceZonaClave() {
        return indiceZonaClave;
    }

    public int getLongitudPIN() {
        return longitudPIN;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    public String getTerminal() {
        return terminal;
    }

    /**
     * The only public setter: callers anywhere may replace the response code after construction
     * while the description stays as built.
     */
    public void setResponseCode(String responseCode) {
      this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        return "RedCLSPinTarjetaResponse{" +
                ", responseCode='" + getResponseCode() + '\'' +
                ", responseDescription='" + getResponseDescription() + '\'' +
                ", comercio='" + getComercio() + '\'' +
                ", terminal='" + getTerminal() + '\'' +
                ", bloquePin='" + getBloquePIN() + '\'' +
                ", indiceZonaClave='" + getIndiceZonaClave() + '\'' +
                ", longitudPIN='" + getLongitudPIN() + '\'' +
                '}';
    }

}
