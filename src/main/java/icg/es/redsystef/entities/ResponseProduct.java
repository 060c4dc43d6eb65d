/*
 * One product of a tax-free response, as the tax-free service returned it.
 */
package icg.es.redsystef.entities;

public class ResponseProduct {

    public String description;
    public String units;
    public String unitAmount;
    public String taxlit;
}
