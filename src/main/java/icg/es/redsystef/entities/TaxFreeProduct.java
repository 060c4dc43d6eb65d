/*
 * One product of a sale to declare for tax-free refund.
 */
package icg.es.redsystef.entities;

public class TaxFreeProduct {

    public ProductCategory productCategory;
    public double units;
    public double totalAmount;
}
