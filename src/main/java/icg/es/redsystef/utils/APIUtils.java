/*
 * Conversions between the point-of-sale app's Intent values and the module's own types.
 */
package icg.es.redsystef.utils;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class APIUtils {

    /**
     * Card brand codes of the SDK's responses and the names reported to the POS.
     */
    private static final Map<String, String> CARD_BRANDS = new HashMap<>();

    static {
        CARD_BRANDS.put("VI", "VISA");
        CARD_BRANDS.put("MC", "MASTERCARD");
        CARD_BRANDS.put("MA", "MAESTRO");
        CARD_BRANDS.put("AX", "AMERICAN EXPRESS");
        CARD_BRANDS.put("DC", "DINERS CLUB");
        CARD_BRANDS.put("JC", "JCB");
        CARD_BRANDS.put("UP", "UNIONPAY");
    }

    /**
     * Reads the Parameters extra as "key=value" lines (java.util.Properties text format, e.g.
     * "terminal=1\ndeviceName=PINPAD"). Null or unreadable text gives what could be read, never
     * null.
     */
    public static Properties parseInitializeParameters(String parameters) {
        Properties properties = new Properties();

        if (parameters != null) {
            try {
                properties.load(new StringReader(parameters));
            } catch (IOException | IllegalArgumentException e) {
                System.out.println("APIUtils.parseInitializeParameters > Exception: " + e.getMessage());
            }
        }

        return properties;
    }

    /**
     * Amounts travel in major units with a dot, e.g. "22.50". Null or blank is zero.
     */
    public static BigDecimal parseAPIAmount(String amount) {
        if (amount == null || amount.trim().isEmpty())
            return BigDecimal.ZERO;

        return new BigDecimal(amount.trim());
    }

    /**
     * The inverse of parseAPIAmount, always with two decimals: 22.5 gives "22.50".
     */
    public static String serializeAPIAmount(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Brand name for a card brand code, e.g. "VI" gives "VISA". Unknown codes are returned as
     * they are, null gives "".
     */
    public static String getDescriptionCardBrand(String cardBrand) {
        if (cardBrand == null)
            return "";

        String description = CARD_BRANDS.get(cardBrand.trim().toUpperCase(Locale.US));
        return description != null ? description : cardBrand;
    }
}
