/*
 * Category of a TaxFreeProduct, with the tax its products bear.
 */
package icg.es.redsystef.entities;

public class ProductCategory {

    private String categoryName;
    private Tax tax;

    public ProductCategory(String categoryName, Tax tax) {
        this.categoryName = categoryName;
        this.tax = tax;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Tax getTax() {
        return tax;
    }
}
