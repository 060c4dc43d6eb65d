/*
 * Thrown when the server of a request cannot be reached or does not answer (callers answer 1010).
 */
package es.lorlavan.paysys.Exceptions;

public class RedCLSServerInaccesibleException extends Exception {

    public RedCLSServerInaccesibleException(String message) {
        super(message);
    }
}
