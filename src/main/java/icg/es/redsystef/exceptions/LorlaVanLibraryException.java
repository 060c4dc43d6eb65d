/*
 * Checked exception that carries only an error message, with no cause.
 */
package icg.es.redsystef.exceptions;

public class LorlaVanLibraryException extends Exception {
    public LorlaVanLibraryException(String errorMessage) {
        super(errorMessage);
    }
}
