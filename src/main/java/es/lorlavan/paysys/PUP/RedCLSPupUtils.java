/*
 * Frame helpers of the PUP protocol spoken with the pin pad. A frame is DLE STX, the body with
 * every DLE doubled, DLE ETX (DLE ETB on a block that is not the last) and two CRC bytes, high
 * byte first. Confirmations are DLE ACK and DLE NAK, with nothing after them. The body is ASCII:
 * a 4-digit message id, the 4-digit length of the whole body and the payload (see
 * RedCLSPupProcessingManager for the payload of each message).
 */
package es.lorlavan.paysys.PUP;

import java.nio.charset.StandardCharsets;

public class RedCLSPupUtils {

    static final byte DLE = 0x10;
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte ETB = 0x17;

    private RedCLSPupUtils() {
    }

    public static String DlSx() {
        return "" + (char) DLE + (char) STX;
    }

    public static String DlEx() {
        return "" + (char) DLE + (char) ETX;
    }

    public static String DlEb() {
        return "" + (char) DLE + (char) ETB;
    }

    /**
     * Bytes a frame adds to its body: DLE STX, DLE ETX and the two CRC bytes.
     */
    public static int longitudCabecerasYCrc() {
        return 6;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, no reflection) of the low byte of
     * each char. Frames compute it over the DLE-doubled body and the closing DLE ETX or DLE ETB.
     */
    public static int CRC16Telecarga(char[] datos) {
        int crc = 0xFFFF;
        for (char c : datos) {
            crc ^= (c & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * The value left-padded with zeros to the given length; longer values are returned as they are.
     */
    public static String completarCerosIzquierda(String valor, int longitud) {
        StringBuilder resultado = new StringBuilder(valor);
        while (resultado.length() < longitud) {
            resultado.insert(0, '0');
        }
        return resultado.toString();
    }

    /**
     * Length of the first complete block in the bytes, counted from the start of the array
     * through its end: DLE ETX plus the two CRC bytes, or a DLE ACK / DLE NAK confirmation. 0
     * while no complete block is there (for example when the CRC bytes have not arrived yet).
     */
    public static int posicionCaracteresFinDeBloque(byte[] msg) {
        for (int i = 0; msg != null && i + 1 < msg.length; i++) {
            if (msg[i] != DLE) {
                continue;
            }
            if (msg[i + 1] == ACK || msg[i + 1] == NAK) {
                return i + 2;
            }
            if (msg[i + 1] == ETX) {
                return i + 4 <= msg.length ? i + 4 : 0;
            }
            // DLE STX and a doubled DLE are skipped as a pair
            i++;
        }
        return 0;
    }

    /**
     * The body of the first frame in the bytes, with doubled DLEs undone, as ISO-8859-1 text; ""
     * when there is no DLE STX (a confirmation).
     */
    public static String recuperaMsgSinCabeceras(byte[] msg) {
        StringBuilder cuerpo = new StringBuilder();
        int i = inicioTrama(msg);
        if (i < 0) {
            return "";
        }
        for (i += 2; i + 1 < msg.length; i++) {
            if (msg[i] == DLE) {
                if (msg[i + 1] != DLE) {
                    break;
                }
                i++;
            }
            cuerpo.append((char) (msg[i] & 0xFF));
        }
        return cuerpo.toString();
    }

    /**
     * The message id: bytes 2 to 5, right after DLE STX.
     */
    public static String recuperaStringIdMsg(byte[] msg) {
        return recuperaStringPosiciones(msg, 2, 5);
    }

    /**
     * Bytes desde to hasta, both included, as ISO-8859-1 text, cut at the end of the array.
     */
    public static String recuperaStringPosiciones(byte[] msg, int desde, int hasta) {
        if (msg == null || desde >= msg.length) {
            return "";
        }
        return new String(msg, desde, Math.min(hasta + 1, msg.length) - desde, StandardCharsets.ISO_8859_1);
    }

    /**
     * Index of the first DLE STX, or -1.
     */
    static int inicioTrama(byte[] msg) {
        for (int i = 0; msg != null && i + 1 < msg.length; i++) {
            if (msg[i] == DLE && msg[i + 1] == STX) {
                return i;
            }
        }
        return -1;
    }
}
