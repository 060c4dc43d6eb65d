/*
 * Carries a numeric error code plus a message. The message is also passed to Exception, so
 * getMessage and getMsgReturn return the same text. Every construction logs the message through
 * Log.e when it is non-null.
 */
package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;

/**
 * Si durante el proceso se produce algun error, esta clase lanza una excepcion con el Codigo de error y una descripcion
 */
public class RedCLSProcesoErroneoException extends Exception {

    private final int errorCode;
    private final String msgReturn;

    /**
     * The failing exception's stack trace replaces this one's, so the printed trace shows where
     * the original failure happened; the wrapped exception is not kept as the cause.
     */
    public RedCLSProcesoErroneoException(Exception ex, String msgReturn, int errorCode) {
        this(msgReturn, errorCode);
        setStackTrace(ex.getStackTrace());
        printStackTrace();
    }

    public RedCLSProcesoErroneoException(String msgReturn, int errorCode) {
        super(msgReturn);
        this.errorCode = errorCode;
        this.msgReturn = msgReturn;
        if(msgReturn != null){
            Log.e("RedCLSProcesoErroneoException", "Message:"+msgReturn+" -- ErrorCode:"+errorCode);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMsgReturn() {
        return msgReturn;
    }
}
