/*
 * Plain value holder for a device's name, MAC, IP, firmware version and decoder flag. The
 * constructor and setters store copies made with new String, so a null argument throws a
 * NullPointerException instead of being stored.
 */
package alnobex;

class VDADeviceInfo {
    private String deviceName;
    private String macAddress;
    private String ipAddress;
    private String firmwVersion;
    private Boolean isDecoder;

    /**
     * Defaults to empty strings and to a decoder.
     */
    VDADeviceInfo(){
        this.deviceName = "";
        this.macAddress = "";
        this.ipAddress = "";
        this.firmwVersion = "";
        this.isDecoder = true;
    }

    VDADeviceInfo(String dName, String mac, String ip, String firmwVer, boolean fDecoder){
        this.deviceName = new String(dName);
        this.macAddress = new String(mac);
        this.ipAddress = new String(ip);
        this.firmwVersion = new String(firmwVer);
        this.isDecoder = fDecoder;
    }

    public void setFirmwareVersion(String v){
        firmwVersion = new String(v);
    }

    public void setDeviceName(String v){ deviceName = new String(v);}
    public void setIpAddress(String v){ ipAddress = new String(v);}

    /**
     * Unboxes isDecoder, which both constructors set, so it is never null here.
     */
    public boolean isDecoder() { return isDecoder; }

    public String getDeviceName(){ return deviceName; }
    public String getMacAddress(){ return macAddress; }
    public String getIpAddress(){ return ipAddress; }
    public String getFirmwareVersion(){ return firmwVersion; }

}
