/*
 * Builds the PUP frames sent to the pin pad. Bodies given whole by the host (hex MsgPinPad turned
 * to text) or by the caller, i.e. starting with the message id, are only framed. Otherwise the
 * body is id + length + payload, with the payload laid out as described in
 * RedCLSPupProcessingManager.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RedCLSPupGenerationManager {

    private RedCLSPupGenerationManager() {
    }

    /** Lectura de tarjeta para una operacion: importe (12, centimos) + datos propietarios. */
    public static byte[] MSG1000(RedCLSConfigurationPinPadData configuration, double importe, String datosPropietarios) {
        return mensaje("1000", importe(String.valueOf(Math.round(importe * 100))) + propietarios(datosPropietarios));
    }

    /** Lectura de tarjeta sin operacion (1 devolucion, 2 taps): tipo (4) + importe (12, centimos) + datos propietarios. */
    public static byte[] MSG1001(RedCLSConfigurationPinPadData configuration, int tipo, String importeCentimos, String datosPropietarios) {
        return mensaje("1001", codigo(tipo) + importe(importeCentimos) + propietarios(datosPropietarios));
    }

    /** Lectura de tarjeta privada: segundos de espera (4) + %texto a mostrar% + datos propietarios. */
    public static byte[] MSG1003(RedCLSConfigurationPinPadData configuration, String datosPropietarios, int segundos, String texto) {
        return mensaje("1003", codigo(segundos) + "%" + (texto == null ? "" : texto) + "%" + propietarios(datosPropietarios));
    }

    /** Inicializacion; the card read indicator goes as the data of the payload. */
    public static byte[] MSG2000(RedCLSConfigurationPinPadData configuration, String indicadorLectura) throws RedCLSProcesoErroneoException {
        if (indicadorLectura != null && indicadorLectura.length() > 999) {
            throw new RedCLSProcesoErroneoException("El indicador de lectura no cabe en el mensaje 2000", 1009);
        }
        return datos("2000", indicadorLectura);
    }

    public static byte[] MSG2001(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("2001", datos);
    }

    public static byte[] MSG2002(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("2002", datos);
    }

    public static byte[] MSG2003(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("2003", datos);
    }

    public static byte[] MSG3000(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("3000", datos);
    }

    public static byte[] MSG4001(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("4001", datos);
    }

    public static byte[] MSG4003(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("4003", datos);
    }

    /** Peticion de firma. */
    public static byte[] MSG0030(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("0030", datos);
    }

    /** Peticion de PIN. */
    public static byte[] MSG0050(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("0050", datos);
    }

    /** Mensaje a mostrar en el pin pad. */
    public static byte[] MSG0070(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("0070", datos);
    }

    /** Respuesta de la autorizacion a la tarjeta. */
    public static byte[] MSG0110(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("0110", datos);
    }

    /** Eleccion de moneda (DCC). */
    public static byte[] MSG1002(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("1002", datos);
    }

    /** Peticion de importe / autorizacion. */
    public static byte[] MSG1004(RedCLSConfigurationPinPadData configuration, String datos) {
        return datos("1004", datos);
    }

    /** A whole body, framed as it is. */
    public static byte[] MSGSWithoutHeaders(RedCLSConfigurationPinPadData configuration, String cuerpo) {
        return finalizacionMSGSinCabecera(cuerpo, false);
    }

    public static byte[] MSG0020(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0020", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0111(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0111", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0112(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0112", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0210(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0210", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0310(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0310", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0330(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0330", codigo(codigo) + propietarios(datosPropietarios));
    }

    public static byte[] MSG0410(RedCLSConfigurationPinPadData configuration, int codigo, String datosPropietarios) {
        return mensaje("0410", codigo(codigo) + propietarios(datosPropietarios));
    }

    /**
     * Frames a body: DLE STX, the body with each DLE doubled, DLE ETB when more blocks follow or
     * DLE ETX on the last, and the CRC of everything after DLE STX, high byte first.
     */
    public static byte[] finalizacionMSGSinCabecera(String cuerpo, boolean bloqueIntermedio) {
        return finalizacionMSGSinCabecera(cuerpo, bloqueIntermedio, RedCLSPupUtils.ETB);
    }

    /**
     * The same, with the control byte that ends a block that is not the last given by the caller
     * (the Wi-Fi link passes 5, ENQ, for the 3000 parameter blocks of PUP 18x and 202).
     */
    public static byte[] finalizacionMSGSinCabecera(String cuerpo, boolean bloqueIntermedio, int finBloque) {
        ByteArrayOutputStream trama = new ByteArrayOutputStream();
        for (byte b : cuerpo.getBytes(StandardCharsets.ISO_8859_1)) {
            trama.write(b);
            if (b == RedCLSPupUtils.DLE) {
                trama.write(b);
            }
        }
        trama.write(RedCLSPupUtils.DLE);
        trama.write(bloqueIntermedio ? finBloque : RedCLSPupUtils.ETX);
        int crc = RedCLSPupUtils.CRC16Telecarga(new String(trama.toByteArray(), StandardCharsets.ISO_8859_1).toCharArray());
        byte[] datos = trama.toByteArray();
        byte[] resultado = new byte[datos.length + 4];
        resultado[0] = RedCLSPupUtils.DLE;
        resultado[1] = RedCLSPupUtils.STX;
        System.arraycopy(datos, 0, resultado, 2, datos.length);
        resultado[resultado.length - 2] = (byte) (crc >> 8);
        resultado[resultado.length - 1] = (byte) crc;
        return resultado;
    }

    /** Frames the given body when it already starts with the id; else frames id + length + "@" data. */
    private static byte[] datos(String id, String datos) {
        if (datos != null && datos.startsWith(id)) {
            return finalizacionMSGSinCabecera(datos, false);
        }
        return mensaje(id, propietarios(datos));
    }

    private static byte[] mensaje(String id, String payload) {
        return finalizacionMSGSinCabecera(id + RedCLSPupUtils.completarCerosIzquierda(String.valueOf(payload.length() + 8), 4) + payload, false);
    }

    /** "@" + 3-digit length + the data ("@000" when there is none). */
    private static String propietarios(String datos) {
        datos = datos == null ? "" : datos;
        return "@" + RedCLSPupUtils.completarCerosIzquierda(String.valueOf(datos.length()), 3) + datos;
    }

    private static String codigo(int codigo) {
        return RedCLSPupUtils.completarCerosIzquierda(String.valueOf(codigo), 4);
    }

    private static String importe(String centimos) {
        return RedCLSPupUtils.completarCerosIzquierda(centimos, 12);
    }
}
