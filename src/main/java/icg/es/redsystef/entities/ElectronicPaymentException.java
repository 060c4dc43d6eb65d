/*
 * Failure of a Servired operation. Error ids: 0 general, 1 result not authorised, 2 retry,
 * 3 crash with no operation found, 4 denied, 5 transaction failed.
 */
package icg.es.redsystef.entities;

public class ElectronicPaymentException extends Exception {

    private String message;
    private int errorId;

    public ElectronicPaymentException(String message) {
        this(message, 0);
    }

    public ElectronicPaymentException(String message, int errorId) {
        super(message);
        this.message = message;
        this.errorId = errorId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorId() {
        return errorId;
    }
}
