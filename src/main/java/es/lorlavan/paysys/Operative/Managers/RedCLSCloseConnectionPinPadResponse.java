/*
 * Outcome of closing the pin pad link: status 0 when the pin pad went idle and the link closed, -1 otherwise.
 */
package es.lorlavan.paysys.Operative.Managers;

public class RedCLSCloseConnectionPinPadResponse extends RedCLSGenericOperativeResponse {

    /**
     * status is the status number as text ("0" or "-1").
     */
    public RedCLSCloseConnectionPinPadResponse(String status) {
        setStatus(Integer.parseInt(status));
    }
}
