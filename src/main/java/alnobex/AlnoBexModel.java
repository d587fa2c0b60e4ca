/*
 * Keeps a vector of device records that is loaded from an XML file when the model is built and
 * written back to it with XStream. Loading reads the file, or starts with an empty list if the
 * file is missing or unreadable. It then logs into each device through a driver to refresh its
 * firmware version and saves the result. Discovery results arrive as Properties and are merged by
 * MAC address, while deletion matches by IP address. Table rows for the GUI are built on demand,
 * filtered by the decoder flag.
 */
package alnobex;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The Model of AlnoBex, containing the list of discovered devices and
 * encapsulating all the functionality related to it such as: methods to access
 * the "decoder" or "encoder" list, to update these lists, saving into and
 * reading from XML file, and any function that requires access to or update of
 * the devices list.
 * 
 */
public class AlnoBexModel {
	/**
	 * The shared list of device records: loadDeviceList replaces it wholesale, and the update,
	 * rename and delete methods change it in place.
	 */
	Vector<VDADeviceInfo> deviceList;
	
	/**
	 * A relative name, so java.io.File resolves it against the process working directory.
	 */
	public static final String DEFAULT_DEVLIST_FILENAME = "default.cfg";
	
	public AlnoBexModel() {
		// Construction contacts every device in the saved list before it returns.
		loadDeviceList(new File(DEFAULT_DEVLIST_FILENAME));
	}

	/**
	 * vdaID is matched against record IP addresses and is also the address the driver logs into.
	 * The record is not re-added here; the result is whatever setNetwork reports.
	 */
	public boolean setNetworkParameters(String vdaID, Properties req_network_config) {
		// Remove the device from the list since its network address is about to change
		Vector<String> v = new Vector<String>(1);
		v.addElement(vdaID);
		deleteDevices(v);
		
		VDADriver pVDADriver = VDADriver.getDriverInstance(vdaID, null, null);
		pVDADriver.doLogin();
		
		return pVDADriver.setNetwork(req_network_config);
	}
	
	/**
	 * Compares MAC addresses exactly, case included. Returns true only when a record matches and
	 * its name actually differs, and false for no match or an unchanged name.
	 */
	public boolean setDeviceName(String dev_macaddr, String dev_name){
		for(int i=0; i<deviceList.size(); i++){
			VDADeviceInfo dinfo = deviceList.elementAt(i);
			if(dinfo.getMacAddress().equals(dev_macaddr)){
				if(!dinfo.getDeviceName().equals(dev_name)){
					dinfo.setDeviceName(dev_name);
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * vK holds IP addresses, and for each one only the first matching record is removed. For
	 * example, with records at A and B and vK = [B, C], only B is removed and the result is true.
	 */
	public synchronized boolean deleteDevices(Vector<String> vK) {
		boolean retval = false;
		for(int j=0;j<vK.size();j++){
			String vdaIPaddr = vK.elementAt(j);		
			for(int i=0; i<deviceList.size(); i++){
				if(vdaIPaddr.equals(deviceList.elementAt(i).getIpAddress())){
					deviceList.removeElementAt(i);
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Each non-empty entry must carry the MAC, IP and decoder properties, or a null reaches
	 * equalsIgnoreCase and throws. Empty entries are skipped. Returns true if any record was added
	 * or had its IP changed.
	 */
	public synchronized boolean updateDeviceList(Vector<Properties> vectDevInfo) {
		boolean retval = false;
		for(int i=0;i<vectDevInfo.size();i++){
			Properties pDevInfo = vectDevInfo.elementAt(i);
			if(pDevInfo.size()<=0) continue;

			boolean dev_is_found = false;
			for(int j=0; j<deviceList.size(); j++){
				VDADeviceInfo dinfo = deviceList.elementAt(j);
				// MAC addresses are compared case-insensitively here, unlike in setDeviceName.
				if(!pDevInfo.getProperty(VDADriver.VDA_PARAM_MAC_ADDRESS).equalsIgnoreCase(dinfo.getMacAddress())) continue;
				String dev_ipaddr = pDevInfo.getProperty(VDADriver.VDA_PARAM_IP_ADDRESS);
				if(!dev_ipaddr.equalsIgnoreCase(dinfo.getIpAddress())){
					dinfo.setIpAddress(dev_ipaddr);
					retval = true;
				}
				dev_is_found = true;
				break;
			}
			
			// An unknown MAC adds a new record with the MAC passed as both of the first two
			// constructor arguments.
			if(!dev_is_found){
				retval = true;
				String dev_uid = pDevInfo.getProperty(VDADriver.VDA_PARAM_MAC_ADDRESS);
				deviceList.addElement(
						new VDADeviceInfo(
								dev_uid,
								dev_uid,
								pDevInfo.getProperty(VDADriver.VDA_PARAM_IP_ADDRESS),
								pDevInfo.getProperty(VDADriver.VDA_PARAM_FIRMWARE_VERSION),
								pDevInfo.getProperty(VDADriver.VDA_PARAM_IS_DECODER).equalsIgnoreCase(VDADriver.VDA_OPTION_YES)					
								)
				);
			}
		}
		
		return retval;
	}

	/**
	 * Builds a new list on each call, keeping list order and only records whose decoder flag
	 * equals isdecoder.
	 */
	public ObservableList<VDADeviceTableDataModel> getDeviceTableData(boolean isdecoder) {
		ObservableList<VDADeviceTableDataModel> olist = FXCollections.observableArrayList();
		for(int i=0; i<deviceList.size(); i++){
			VDADeviceInfo dinfo = deviceList.elementAt(i);
			if(isdecoder!=dinfo.isDecoder()) continue;
			
			VDADeviceTableDataModel tdm = new VDADeviceTableDataModel(				
				dinfo.getDeviceName(),
				dinfo.getIpAddress(),
				dinfo.getFirmwareVersion(),
				dinfo.getMacAddress()
				);
						
			olist.add(tdm);
		}
		return olist;
	}

	/**
	 * Overwrites the file with the whole vector serialised by XStream. getBytes uses the platform
	 * default charset. Any failure prints the reason and returns false.
	 */
	public boolean saveDeviceList(File f){
		try{
			XStream xs = new XStream();
			String xml = xs.toXML(deviceList);
			
			try (FileOutputStream ofstream = new FileOutputStream(f)) {
				ofstream.write(xml.getBytes());
				ofstream.flush();
			}
			return true;
		}
		catch(Exception e){
			System.out.println("Failed to save device list to file: " + f.getName() +
					", reason: " + e.getMessage()
					);
		}
		return false;		
	}
	
	/**
	 * The order is read, refresh, then save, so the file ends up holding the refreshed firmware
	 * versions. A missing version keeps the old value.
	 */
	public void loadDeviceList(File f){
		deviceList = readDeviceList(f);
		
		/*
		 * Update Firmware version entries only
		 */
		for(int j=0; j<deviceList.size(); j++){			
			// Devices are contacted one after another on the calling thread.
			VDADriver pVDADriver = VDADriver.getDriverInstance(deviceList.elementAt(j).getIpAddress(), null, null);
			pVDADriver.doLogin();
			Properties pinfo = pVDADriver.getDeviceInfo();
					
			String fwver = pinfo.getProperty(VDADriver.VDA_PARAM_FIRMWARE_VERSION);
			if(fwver!=null)
				deviceList.elementAt(j).setFirmwareVersion(fwver);
		}
		
		saveDeviceList(f); // Save back the updated list
	}
	
	/**
	 * All types are denied first, then null, primitives and the three listed classes are allowed,
	 * so any other type in the file fails in the catch. Every failure yields an empty list instead
	 * of an exception.
	 */
	private Vector<VDADeviceInfo> readDeviceList(File f){
		Vector<VDADeviceInfo> vl; 
		
		try{
			XStream xs = new XStream(new DomDriver());
			xs.addPermission(NoTypePermission.NONE);
			xs.addPermission(NullPermission.NULL);
			xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xs.allowTypes(new Class[] { Vector.class, VDADeviceInfo.class, String.class });
			try (FileInputStream ifs = new FileInputStream(f)) {
				vl = (Vector<VDADeviceInfo>) xs.fromXML(ifs);
			}
		}
		catch(Exception e){
			// The new file is created later, by the saveDeviceList call in loadDeviceList.
			if(e instanceof FileNotFoundException){
				System.out.println("Device list file: "
					+ f.getName()
					+ " is not found, creating new one.."
					);
			}
			else{
				System.out.println("Error reading/parsing device list file: " + f.getName() +
					" Reason: " + e.getMessage()
				);
			}
			vl = new Vector<VDADeviceInfo>();
		}
		return vl;
	}
}
