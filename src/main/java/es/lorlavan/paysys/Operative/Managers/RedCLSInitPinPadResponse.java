/*
 * Outcome of a pin pad initialisation: the status and, when it succeeded, what the pin pad and the device
 * report about themselves (makers, models, serial, versions, public key, link, key drawers).
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.List;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Holds what the pin pad initialisation reported. Status and msgKO come from the parent class, and
 * the other values are stored only through the setters. toString shows them all, so nothing here
 * checks whether a value is complete or consistent.
 */
public class RedCLSInitPinPadResponse extends RedCLSGenericOperativeResponse {

    private String fabricantePinPad;
    private String fabricanteDispositivo;
    private String modeloPinPad;
    private String modeloDispositivo;
    private String numSerie;
    private String versionSoft;
    private String versionSdk;
    /**
     * Stays 0 until set, which by the setter's meaning is "no public key".
     */
    private int tieneClavePublica;
    /**
     * Defaults to 0, which is none of the values 3, 2, 4 or -1, so 0 shows the type was never set.
     */
    private int tipoConexion;
    /**
     * Keeps the list it is given, and stays null until setCajones is called; toString then prints
     * "null".
     */
    private List<Cajon> cajones;

    /**
     * Leaves status at 0 and msgKO null, so a response built this way reads as done until
     * setStatus or fillWithException changes it.
     */
    public RedCLSInitPinPadResponse() {
    }

    /**
     * status is the status number as text ("0", "1019"...).
     */
    public RedCLSInitPinPadResponse(String status) {
        // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text. For
        // example, "1019" gives status 1019 and leaves msgKO null.
        setStatus(Integer.parseInt(status));
    }

    public RedCLSInitPinPadResponse(RedCLSProcesoErroneoException exception) {
        // Takes the status from the exception's error code and msgKO from its return message.
        fillWithException(exception);
    }

    public void setFabricantePinPad(String fabricantePinPad) {
        this.fabricantePinPad = fabricantePinPad;
    }

    public void setFabricanteDispositivo(String fabricanteDispositivo) {
        this.fabricanteDispositivo = fabricanteDispositivo;
    }

    public void setModeloPinPad(String modeloPinPad) {
        this.modeloPinPad = modeloPinPad;
    }

    public void setModeloDispositivo(String modeloDispositivo) {
        this.modeloDispositivo = modeloDispositivo;
    }

    public void setNumSerie(String numSerie) {
        this.numSerie = numSerie;
    }

    public void setVersionSoft(String versionSoft) {
        this.versionSoft = versionSoft;
    }

    public void setVersionSdk(String versionSdk) {
        this.versionSdk = versionSdk;
    }

    /**
     * 1 when the pin pad has its public key, 0 when not.
     */
    public void setTieneClavePublica(int tieneClavePublica) {
        this.tieneClavePublica = tieneClavePublica;
    }

    /**
     * 3 Bluetooth, 2 USB, 4 Wi-Fi, -1 other.
     */
    public void setTipoConexion(int tipoConexion) {
        this.tipoConexion = tipoConexion;
    }

    public void setCajones(List<Cajon> cajones) {
        this.cajones = cajones;
    }

    @Override
    public String toString() {
        // Prints every field and quotes the text ones, so a missing value appears as 'null'. The
        // cajones list is printed through List.toString, which uses each Cajon's own toString.
        return "RedCLSInitPinPadResponse{status=" + getStatus() + ", msgKO='" + getMsgKO()
                + "', fabricantePinPad='" + fabricantePinPad + "', fabricanteDispositivo='" + fabricanteDispositivo
                + "', modeloPinPad='" + modeloPinPad + "', modeloDispositivo='" + modeloDispositivo
                + "', numSerie='" + numSerie + "', versionSoft='" + versionSoft + "', versionSdk='" + versionSdk
                + "', tieneClavePublica=" + tieneClavePublica + ", tipoConexion=" + tipoConexion
                + ", cajones=" + cajones + '}';
    }

    /**
     * One key drawer of the pin pad, with the versions and check values (VCC) of its keys.
     */
    public class Cajon {
        /**
         * Cajon is an inner, non-static class, so each one is created through an existing response
         * (response.new Cajon()). numCajon is 0 until set.
         */
        private int numCajon;
        private String versionCI;
        private String versionCISecundaria;
        private String vccCI;
        private String vccCA;
        private String vccCTC;
        private String vccClavePin;
        /**
         * indiceClavePin and sinValorCA start at 0. For sinValorCA that reads as "has a CA value"
         * until set.
         */
        private int indiceClavePin;
        private int sinValorCA;

        public void setNumCajon(int numCajon) {
            this.numCajon = numCajon;
        }

        public void setVersionCI(String versionCI) {
            this.versionCI = versionCI;
        }

        public void setVersionCISecundaria(String versionCISecundaria) {
            this.versionCISecundaria = versionCISecundaria;
        }

        public void setVccCI(String vccCI) {
            this.vccCI = vccCI;
        }

        public String getVccCA() {
            return vccCA;
        }

        public void setVccCA(String vccCA) {
            this.vccCA = vccCA;
        }

        public void setVccCTC(String vccCTC) {
            this.vccCTC = vccCTC;
        }

        public void setVccClavePin(String vccClavePin) {
            this.vccClavePin = vccClavePin;
        }

        public void setIndiceClavePin(int indiceClavePin) {
            this.indiceClavePin = indiceClavePin;
        }

        /**
         * 1 when the drawer has no CA check value, 0 when it has one.
         */
        public void setSinValorCA(int sinValorCA) {
            this.sinValorCA = sinValorCA;
        }

        @Override
        public String toString() {
            // Same layout as the outer toString. Text values are quoted and numeric values printed
            // bare.
            return "Cajon{numCajon=" + numCajon + ", versionCI='" + versionCI + "', versionCISecundaria='"
                    + versionCISecundaria + "', vccCI='" + vccCI + "', vccCA='" + vccCA + "', vccCTC='" + vccCTC
                    + "', vccClavePin='" + vccClavePin + "', indiceClavePin=" + indiceClavePin
                    + ", sinValorCA=" + sinValorCA + '}';
        }
    }
}
