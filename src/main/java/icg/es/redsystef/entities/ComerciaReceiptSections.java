/*
 * Sections of a response's custom receipt lines; the ordinal is the section key.
 */
package icg.es.redsystef.entities;

public enum ComerciaReceiptSections {
    PREMIA_AMOUNTS,
    COMMERCE_PROMO_LINES,
    CUSTOMER_PROMO_LINES,
    CUSTOMER_AGREEMENT
}
