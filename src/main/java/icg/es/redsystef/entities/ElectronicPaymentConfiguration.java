/*
 * Settings that Servired.setConfiguration takes for the next login and operations.
 */
package icg.es.redsystef.entities;

import android.content.Context;

public class ElectronicPaymentConfiguration {

    /**
     * 1 integration, 2 pos-c, 3 development, anything else production (see Servired.setConfiguration).
     */
    public int environment;
    public String appLicense;
    /**
     * 2 Bluetooth, 4 network, anything else USB.
     */
    public int deviceConnection;
    public String commerceCode;
    public String terminal;
    public String gatewayUser;
    public String gatewayPassword;
    public Context activity;
    public String internalStoragePath;
    public String deviceName;
    public boolean allowNegativeSales;
    /**
     * Gateway.getName() of the gateway in use; null means the plain card gateway.
     */
    public String gatewayName;
    public boolean isTransparentLoginEnabled;
}
