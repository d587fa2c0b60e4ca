/*
 * Table row pairing a decoder with an encoder, each described by a ConnDeviceAttributes. Two
 * string properties show one chosen attribute of each device. They start as the IP addresses and
 * switch to name or MAC through the select methods, while the attribute objects are kept so the IP
 * getters work whatever is displayed. Auto-connect is stored as display text, Auto or --, and read
 * back by comparing with Auto. A selected flag is held as a BooleanProperty for the table.
 */
package alnobex;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VDAConnectionTableDataModel {
    private BooleanProperty fSelected = new SimpleBooleanProperty(false);   //item is selected
    private StringProperty decoderAttributeSelector; //one selected attribute of the decoder, e.g. IP, name or MAC
    private StringProperty encoderAttributeSelector; //one selected attribute of the encoder, e.g. IP, name or MAC

    private StringProperty autoConnect;
    ConnDeviceAttributes decoderAttributes;
    ConnDeviceAttributes encoderAttributes;

    public enum ATTRB_SELECTOR {IP_ADDRESS, NAME, MAC_ADDRESS};

    /**
     * Both attribute objects must be non-null, because their IP addresses are read while building
     * the selector properties.
     */
    public VDAConnectionTableDataModel(ConnDeviceAttributes decoderAttr, ConnDeviceAttributes encoderAttr, boolean fConnect)
    {

        this.decoderAttributeSelector = new SimpleStringProperty(decoderAttr.getDeviceIPAddress());
        this.encoderAttributeSelector =  new SimpleStringProperty(encoderAttr.getDeviceIPAddress());

        this.decoderAttributes = decoderAttr;
        this.encoderAttributes = encoderAttr;

        autoConnect= new SimpleStringProperty();
        setAutoConnectEnabled(fConnect);
    }

    public String getEncoderIPAddress()
    {
        return encoderAttributes.getDeviceIPAddress();
    }

    public String getDecoderIPAddress()
    {
        return decoderAttributes.getDeviceIPAddress();
    }


    /**
     * Copies the chosen attribute into the displayed selector; the attribute object is not
     * changed, so switching back to IP_ADDRESS restores the original address.
     */
    public void selectCurrentDecoderAttribute(ATTRB_SELECTOR attr)
    {
        switch(attr){
            case IP_ADDRESS:
                setDecoderAttributes( decoderAttributes.getDeviceIPAddress() );
                break;
            case MAC_ADDRESS:
                setDecoderAttributes( decoderAttributes.getDeviceMACAddress() );
                break;
            case NAME:
                setDecoderAttributes( decoderAttributes.getDeviceName() );
                break;
        }
    }

    public void selectCurrentEncoderAttribute(ATTRB_SELECTOR attr)
    {
        switch(attr){
            case IP_ADDRESS:
                setEncoderAttributes( encoderAttributes.getDeviceIPAddress() );
                break;
            case MAC_ADDRESS:
                setEncoderAttributes( encoderAttributes.getDeviceMACAddress() );
                break;
            case NAME:
                setEncoderAttributes(  encoderAttributes.getDeviceName() );
                break;
        }
    }


    /**
     * Sets the displayed text directly without touching the attribute objects, so
     * getEncoderIPAddress still returns the stored IP.
     */
    public void setEncoderAttributes(String values)
    { encoderAttributeSelector.set(values); }

    public void setDecoderAttributes(String values)
    { decoderAttributeSelector.set(values); }


    /**
     * True only when the text is exactly Auto, as written by setAutoConnectEnabled(true).
     */
    public boolean isAutoConnectEnabled(){
        return autoConnect.get().equals("Auto");
    }

    public void setAutoConnectEnabled(boolean fConnect) {
        autoConnect.set(fConnect ? "Auto" : "--");
    }

    public void setfSelected(boolean fSelected) {
        this.fSelected.set(fSelected);
    }

    public BooleanProperty fSelectedProperty() {
        return fSelected;
    }

    public StringProperty decoderAttributeSelectorProperty() {
        return decoderAttributeSelector;
    }

    public StringProperty encoderAttributeSelectorProperty() { return encoderAttributeSelector; }

    public StringProperty autoConnectProperty() {
        return autoConnect;
    }
}
