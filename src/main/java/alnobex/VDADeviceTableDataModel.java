/*
 * Table row for a manageable encoder or decoder that keeps its own status up to date. The
 * constructor gets a VDADriver for the address, logs in and starts a background thread running
 * run(). That thread polls the driver for the connection status every 2.5 seconds, retries once
 * after a re-login on error, and maps the result to a status code, a status label and the
 * connected peer's name. The label reaches its property on the FX thread through setStatus, while
 * the status code and auto-connect flag sit in atomics that other threads read.
 * stopStatusMonitoring ends the loop.
 */
package alnobex;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VDADeviceTableDataModel implements Runnable {
    /*
        VDADeviceTableDataModel Class, represents the data model of manageable devices
     */
    private BooleanProperty fSelected = new SimpleBooleanProperty(false); //item is selected for group processing
    private StringProperty deviceName;
    private StringProperty ipAddress;
    private StringProperty status;
    private StringProperty firmware;
    private String macAddress;

    public static final String LABEL_STATUS_UNKNOWN = "Unknown";
    public static final String LABEL_STATUS_AVAILABLE = "Available";
    public static final String LABEL_STATUS_BUSY = "Busy";

    /**
     * Internal status codes returned by checkDeviceStatus; run maps CONNECTED and CONNECTING to
     * Busy, AVAILABLE to Available, and anything else to Unknown.
     */
    public static final int DEVICE_STATUS_UNKNOWN = 10;
    public static final int DEVICE_STATUS_CONNECTING = 20;
    public static final int DEVICE_STATUS_CONNECTED = 30;
    public static final int DEVICE_STATUS_AVAILABLE = 40;

    private VDADriver pDriver;

    private AtomicInteger deviceStatus; //multi-ple access;
    /**
     * Name of the peer reported while the device was busy; it is not cleared when the device
     * becomes available, so it may still hold the previous peer.
     */
    private String connectedDevice;
    /**
     * Volatile, so the polling thread sees the write made by stopStatusMonitoring on another
     * thread.
     */
    private volatile boolean fDoStatMonitoring;
    private AtomicBoolean fAutoConnectEnabled;

    public VDADeviceTableDataModel(String dName, String address, String fwStr, String mac)
    {
        this.deviceName = new SimpleStringProperty(dName);
        this.ipAddress =  new SimpleStringProperty(address);
        this.firmware = new SimpleStringProperty(fwStr);
        this.macAddress = mac;
        this.status = new SimpleStringProperty(LABEL_STATUS_UNKNOWN);

        pDriver = VDADriver.getDriverInstance(address, null,null);
        pDriver.doLogin();

        //start status monitoring
        deviceStatus = new AtomicInteger(DEVICE_STATUS_UNKNOWN);
        fAutoConnectEnabled=new AtomicBoolean(false);
        connectedDevice = null;
        fDoStatMonitoring = true;

        // All fields are assigned before the thread starts, because run reads them from the new
        // thread straight away.
        Thread devStatThread = new Thread(this, "StatMon: "+address);
        devStatThread.start();
    }

    public boolean isDecoder() {
        return pDriver.isDecoder();
    }

    public VDADriver getVDADriver(){
        return pDriver;
    }

    public boolean isAutoConnectEnabled() { return fAutoConnectEnabled.get(); }
    public String getMACAddress() {  return this.macAddress; }

    /*
        Separate thread for encoder / decoder status monitoring update
     */
    public void stopStatusMonitoring(){
        this.fDoStatMonitoring = false;
    }

    public String getConnectedDeviceAddress() { return connectedDevice; }

    public int getDeviceStatus() { return deviceStatus.get(); }

    @Override
    public void run() {
        // The loop ends once stopStatusMonitoring clears the flag, after at most the current poll
        // and sleep; an interrupt during sleep lands in the catch below, which clears the
        // interrupted status, so the loop keeps going.
        while(!Thread.currentThread().isInterrupted() && fDoStatMonitoring){
                try {
                    if (pDriver != null) {
                        StringBuilder name = new StringBuilder();
                        // The driver fills name with the peer's name, which is copied into
                        // connectedDevice only for the connecting and connected states.
                        int devStat = checkDeviceStatus(pDriver,name);
                        deviceStatus.set(devStat);

                        switch(devStat){
                            case DEVICE_STATUS_CONNECTED:
                            case DEVICE_STATUS_CONNECTING:
                                    setStatus(LABEL_STATUS_BUSY);
                                    connectedDevice = name.toString();
                                    break;
                            case DEVICE_STATUS_AVAILABLE:
                                    setStatus(LABEL_STATUS_AVAILABLE);
                                    break;
                            default:
                                    setStatus(LABEL_STATUS_UNKNOWN);
                                    break;
                        }
                    }
                    Thread.sleep(2500); //rate is 2500 ms suficient

                } catch (Exception ex) {
                    // Any failure is printed and the loop carries on with the next poll.
                    System.out.println("Exception in device( "+ipAddress+" ) status monitoring thread: "+ex.getMessage());
                }
            }
    }

    /**
     * Returns DEVICE_STATUS_UNKNOWN for a null driver, for an error that persists after one
     * re-login, or for any driver status not listed in the switch. Example: the first query gives
     * VDA_CONNECTION_ERROR, doLogin succeeds and the retry gives VDA_STAT_CONNECTED, so the result
     * is DEVICE_STATUS_CONNECTED. As a side effect it refreshes the auto-connect flag.
     */
    private int checkDeviceStatus(VDADriver pDrv, StringBuilder connectName)
    {
        int deviceStatus = DEVICE_STATUS_UNKNOWN;

        if(pDrv != null)       {
            //driver status: -1 error, 1 free, 2 connecting, 3 connected
            int status = pDrv.getConnectionStatus(connectName);
            // A failed first query triggers one re-login and, only if that login succeeds, one
            // more query.
            if(status == VDADriver.VDA_CONNECTION_ERROR)   {
                if(pDrv.doLogin())
                    status = pDrv.getConnectionStatus(connectName);
            }

            switch(status)   {
                case VDADriver.VDA_STAT_DISCONNECTED:
                        deviceStatus = DEVICE_STATUS_AVAILABLE; break;
                case VDADriver.VDA_STAT_CONNECTING:
                        deviceStatus = DEVICE_STATUS_CONNECTING; break;
                case VDADriver.VDA_STAT_CONNECTED:
                        deviceStatus = DEVICE_STATUS_CONNECTED; break;
            }

            //update the auto-connect
            Boolean fAutoConnect = pDrv.isAutoConnectEnabled();
             // A null answer from the driver keeps the previous auto-connect flag instead of
             // resetting it.
             if(fAutoConnect != null)   {
                 fAutoConnectEnabled.set(fAutoConnect);
             }

        }
        return deviceStatus;
    }


    public BooleanProperty fSelectedProperty() {
        return fSelected;
    }

    public StringProperty deviceNameProperty() {
        return deviceName;
    }

    public StringProperty ipAddressProperty() {
        return ipAddress;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty firmwareProperty() {
        return firmware;
    }

    /**
     * Called from the monitor thread; the property that the table shows is set on the FX thread.
     */
    public synchronized void setStatus(final String stat)
    {
       Platform.runLater(() -> this.status.set(stat));
    }

    public void setDeviceName(String dName){
        this.deviceName.set(dName);
    }

    public void setIpAddress(String address){ this.ipAddress.set(address);}
    public void setFirmware(String fwStr) {  this.firmware.set(fwStr);}

    public void setfSelected(boolean fSelected) { this.fSelected.set(fSelected); }
}
