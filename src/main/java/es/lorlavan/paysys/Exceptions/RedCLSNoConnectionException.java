/*
 * Thrown when the device has no network connection for a request (callers answer 1004).
 */
package es.lorlavan.paysys.Exceptions;

public class RedCLSNoConnectionException extends Exception {

    public RedCLSNoConnectionException(String message) {
        super(message);
    }
}
