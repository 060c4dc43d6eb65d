/*
 * Builds the library's exception for an error code (1004 no connection, 1008 generic, 1009 pin pad link,
 * 1013 pin pad not initialised, ...), carrying the caller's message.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSErrorCodes {

    private RedCLSErrorCodes() {}

    public static RedCLSProcesoErroneoException getExceptionFromCode(int code, String msg) {
        return new RedCLSProcesoErroneoException(msg, code);
    }
}
