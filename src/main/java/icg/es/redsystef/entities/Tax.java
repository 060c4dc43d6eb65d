/*
 * Tax of a product category; taxFreeID is its tax-free service code, 0 when unknown.
 */
package icg.es.redsystef.entities;

public class Tax {

    private int taxFreeID;

    public Tax(int taxFreeID) {
        this.taxFreeID = taxFreeID;
    }

    public int getTaxFreeID() {
        return taxFreeID;
    }
}
