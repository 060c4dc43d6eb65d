/*
 * How to reach the pin pad and talk to it: physical connection (0 Bluetooth, 1 USB, 2 Wi-Fi), device name,
 * TCP address and port, PUP version and buffer size (both replaced from the pad's 2010 reply) and the wait
 * for a pad reply.
 */
package es.lorlavan.paysys.Operative.DTO;

public class RedCLSConfigurationPinPadData {

    private final int physicalConnection;
    private final String name;
    private String addrDestination;
    private int destPort;
    /**
     * 0 until the pad's 2010 reply tells its version.
     */
    private int pupVersion;
    /**
     * Bytes of one frame; the links split larger messages and read frames into buffers of this size.
     */
    private int sizeBufferPinPad = 2048;
    /**
     * Milliseconds the links wait for a pad reply; the cardholder acts on the pad meanwhile.
     */
    private final int timeOutUser = 60000;
    /**
     * Version attribute of the iTPVPC Peticion messages.
     */
    private final String petitionVersion = "1.0";

    public RedCLSConfigurationPinPadData(int physicalConnection) {
        this(physicalConnection, null);
    }

    public RedCLSConfigurationPinPadData(int physicalConnection, String name) {
        this.physicalConnection = physicalConnection;
        this.name = name;
    }

    public int getPhysicalConnection() {
        return physicalConnection;
    }

    public String getName() {
        return name;
    }

    public String getAddrDestination() {
        return addrDestination;
    }

    public void setAddrDestination(String addrDestination) {
        this.addrDestination = addrDestination;
    }

    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int destPort) {
        this.destPort = destPort;
    }

    public int getPupVersion() {
        return pupVersion;
    }

    public void setPupVersion(int pupVersion) {
        this.pupVersion = pupVersion;
    }

    public int getSizeBufferPinPad() {
        return sizeBufferPinPad;
    }

    public void setSizeBufferPinPad(int sizeBufferPinPad) {
        this.sizeBufferPinPad = sizeBufferPinPad;
    }

    public int getTimeOutUser() {
        return timeOutUser;
    }

    public String getPetitionVersion() {
        return petitionVersion;
    }
}
