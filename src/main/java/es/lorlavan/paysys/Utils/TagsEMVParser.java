/*
 * Splits EMV data given as hex text (BER-TLV) into a map from tag ("9F02", "95", ...) to value (hex text).
 * Constructed tags (templates such as 70 or 77) are kept and their inner tags added too.
 */
package es.lorlavan.paysys.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TagsEMVParser {

    /**
     * A null text gives an empty map; a truncated or malformed text keeps the tags read before the fault.
     */
    public Map<String, String> parse(String tlv) {
        Map<String, String> tags = new HashMap<>();
        if (tlv != null) {
            parse(tlv.trim().toUpperCase(Locale.ROOT), tags);
        }
        return tags;
    }

    private void parse(String tlv, Map<String, String> tags) {
        int pos = 0;
        try {
            while (pos + 4 <= tlv.length()) {
                int inicioTag = pos;
                int primerByte = byteAt(tlv, pos);
                pos += 2;
                // Low five bits all set: the tag goes on while the following bytes have their top bit set.
                if ((primerByte & 0x1F) == 0x1F) {
                    int siguiente;
                    do {
                        siguiente = byteAt(tlv, pos);
                        pos += 2;
                    } while ((siguiente & 0x80) != 0);
                }
                String tag = tlv.substring(inicioTag, pos);
                int longitud = byteAt(tlv, pos);
                pos += 2;
                // 0x81, 0x82...: the length is in the next 1, 2... bytes.
                if (longitud > 0x80) {
                    int bytesLongitud = longitud & 0x7F;
                    longitud = 0;
                    for (int i = 0; i < bytesLongitud; i++) {
                        longitud = (longitud << 8) | byteAt(tlv, pos);
                        pos += 2;
                    }
                }
                if (pos + longitud * 2 > tlv.length()) {
                    return;
                }
                String valor = tlv.substring(pos, pos + longitud * 2);
                pos += longitud * 2;
                tags.put(tag, valor);
                if ((primerByte & 0x20) != 0) {
                    parse(valor, tags);
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.w("TagsEMVParser", "Datos EMV mal formados en la posicion " + pos);
        }
    }

    private static int byteAt(String hex, int pos) {
        return Integer.parseInt(hex.substring(pos, pos + 2), 16);
    }
}
