/*
 * Thrown when a log cipher key is built without its id or key.
 */
package es.lorlavan.paysys.logger;

public class LoggerCipherException extends Exception {

    public LoggerCipherException(String message) {
        super(message);
    }
}
