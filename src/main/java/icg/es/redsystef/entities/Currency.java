/*
 * Currency names for the receipts, looked up by ISO 4217 numeric code.
 */
package icg.es.redsystef.entities;

public class Currency {

    /**
     * "978" gives "EUR". Null, non-numeric or unknown codes give "".
     */
    public static String getCurrencyNameFromNumberISO(String numberISO) {
        if (numberISO != null && numberISO.trim().matches("[0-9]{1,3}")) {
            int code = Integer.parseInt(numberISO.trim());

            for (java.util.Currency currency : java.util.Currency.getAvailableCurrencies()) {
                if (currency.getNumericCode() == code)
                    return currency.getCurrencyCode();
            }
        }

        return "";
    }
}
