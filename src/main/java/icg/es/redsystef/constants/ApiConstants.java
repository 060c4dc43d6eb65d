/*
 * Constants shared by the activity's receipt layout.
 */
package icg.es.redsystef.constants;

public class ApiConstants {

    /**
     * 80 spaces; receipt lines take padding from it with substring(0, n).
     */
    public static final String SPACES80 = String.format("%80s", "");
}
