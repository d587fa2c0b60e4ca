package alnobex;

/*
 * Class for connection devices attributes, e.g. for all encoders (name,host,mac) or for all decoders
 */
class ConnDeviceAttributes {
    private String deviceName;
    private String deviceIPAddress;
    private String deviceMACAddress;

    /**
     * Stores the three values exactly as passed; nothing is validated, so any getter can return
     * null.
     */
    public ConnDeviceAttributes(String dName, String dAddress, String dMACAddress)
    {
        this.deviceName = dName; this.deviceIPAddress = dAddress; this.deviceMACAddress = dMACAddress;
    }

    public String getDeviceName() { return deviceName; }
    public String getDeviceIPAddress() { return deviceIPAddress; }
    public String getDeviceMACAddress() { return deviceMACAddress; }
}
