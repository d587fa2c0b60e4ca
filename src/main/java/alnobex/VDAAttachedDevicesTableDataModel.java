/*
 * Builds one attached-device table row from a Properties set keyed by VDADriver constants,
 * exposing each column as a JavaFX StringProperty. Monitor keys take precedence: if a monitor name
 * is present, the monitor status, resolution, port, serial and date are read. Otherwise the USB
 * name, status, port and serial are used. With neither name present, the row keeps the name
 * Unknown and all other columns stay empty.
 */
package alnobex;

import java.util.Properties;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VDAAttachedDevicesTableDataModel {
    private StringProperty devPort;
    private StringProperty devName;
    private StringProperty devResolution;
    private StringProperty devSerial;
    private StringProperty devDate;

    private StringProperty devStatus;

    /**
     * Every property is created with a default first, so a branch that is not taken leaves its
     * columns at those defaults; a key that is looked up but missing sets that column to null,
     * since getProperty returns null.
     */
    public VDAAttachedDevicesTableDataModel(Properties prop)
    {
        devDate =  new SimpleStringProperty("");
        devName =  new SimpleStringProperty("Unknown");
        devPort = new SimpleStringProperty("");
        devResolution = new SimpleStringProperty("");
        devSerial = new SimpleStringProperty("");
        devStatus = new SimpleStringProperty("");

        //attached monitors
         String monName = prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_NAME);

        if(monName != null)
        {
            setDevName(monName);
            String value = prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_STATUS);
            // A monitor status containing Connected (case-sensitive) is shortened to exactly
            // Connected; any other status, or null, is stored as it is.
            if(value != null && value.contains("Connected"))
                value="Connected";
            setDevStatus(value);
            setDevResolution(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_RESOLUTION));
            setDevPort(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_PORT));
            setDevSerial(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_SERIAL));
            setDevDate(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_MONITOR_DATE));
        }
        else{
            //usb devices
            String usbName = prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_USB_NAME);
            // USB rows set no resolution or date, so those columns keep their empty defaults.
            if(usbName != null)
            {
                setDevName(usbName);
                String value = prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_USB_STATUS);
                setDevStatus(value);
                setDevPort(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_USB_PORT));
                setDevSerial(prop.getProperty(VDADriver.VDA_PARAM_DEVINFO_USB_SERIAL));
            }
        }

    }

    public StringProperty devPortProperty() {
        return devPort;
    }

     public void setDevPort(String value) {
        devPort.set(value);
    }

    public StringProperty devNameProperty() {
        return devName;
    }

    public void setDevName(String value) {
        devName.set(value);
    }

    public StringProperty devResolutionProperty() {
        return devResolution;
    }

    public void setDevResolution(String value) {
        devResolution.set(value);
    }

    public StringProperty devSerialProperty() {
        return devSerial;
    }

    public void setDevSerial(String value) {
        devSerial.set(value);
    }

    public StringProperty devDateProperty() {
        return devDate;
    }

    public void setDevDate(String value) {
        devDate.set(value);
    }

    public StringProperty devStatusProperty() {
        return devStatus;
    }

    public void setDevStatus(String value) {
        devStatus.set(value);
    }
}
