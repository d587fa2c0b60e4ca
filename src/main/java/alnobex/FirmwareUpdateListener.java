/*
 * Callback pair reporting when a firmware update starts and finishes for a device address.
 */
package alnobex;

public interface FirmwareUpdateListener {
    void firmwareUpdateStarted(String address);
    void firmwareUpdateFinished(String address, boolean fSuccess, String message);
}
