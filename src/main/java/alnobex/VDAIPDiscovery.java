/*
 * Finds devices over SLP with an English locator, either as a list of host names for a service
 * type or as one Properties record per service holding its IP address, MAC address and firmware
 * version taken from its attributes. The client and host searches both pass a fixed service type
 * to the private host lister. Any exception prints a message and returns null instead of a list.
 */
package alnobex;

import ch.ethz.iks.slp.Locator;
import ch.ethz.iks.slp.ServiceLocationEnumeration;
import ch.ethz.iks.slp.ServiceLocationManager;
import ch.ethz.iks.slp.ServiceType;
import ch.ethz.iks.slp.ServiceURL;

import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class VDAIPDiscovery
{
    public static final String KEY_IP_ADDRESS = "IP_ADDRESS";
    public static final String KEY_MAC_ADDRESS = "MAC_ADDRESS";
    public static final String KEY_FRMW_VERSION = "FRMW_VERSION";

/**
 * Collects the host of each service URL in the order the enumeration gives them. Duplicates are
 * kept, and an empty result is an empty Vector rather than null.
 */
private static Vector<String> vdaDiscoverDevices(String aServiceType)
{
    try
    {
        Vector<String> devList = new Vector<String>();
        
        // Get the "en" Locator.
        Locator locator = ServiceLocationManager.getLocator(new Locale("en"));
        
        ServiceLocationEnumeration results = locator.findServices(new ServiceType(aServiceType), null, null);

        while (results.hasMoreElements())
        {
            ServiceURL locResults = (ServiceURL) results.nextElement();
            
            // Add any discovered entries
            String tmpHost = locResults.getHost();
            System.out.println("***** VDA device found: " + tmpHost);
            devList.addElement(tmpHost);
        }
        
        return devList;
    }
    catch (Exception ouch)
    {
        System.out.println("Failed to perform VDA device discovery, reason: " + ouch.getMessage());
        return null;
    }
}

public static Vector<Properties> enclosureDiscoverAttributes(String aServiceType)
{
    try
    {
        Vector<Properties> propList = new Vector<Properties>();
        
        Locator locator = ServiceLocationManager.getLocator(new Locale("en"));
        ServiceLocationEnumeration locServiceURIs = locator.findServices(new ServiceType(aServiceType), null, null);

        while (locServiceURIs.hasMoreElements())
        {
            ServiceURL href = (ServiceURL)locServiceURIs.nextElement();

            Properties prop = new Properties();

            prop.setProperty(KEY_IP_ADDRESS, href.getHost());

            // Attributes are looked up once for each service URL, so each record costs one more
            // SLP query.
            ServiceLocationEnumeration locAttrs = locator.findAttributes(href, null, null);

            while (locAttrs.hasMoreElements())
            {
                // The cast assumes string elements. A ClassCastException here, as with any other
                // exception, drops every record found so far and returns null.
                String attrVal = (String)locAttrs.nextElement();

                // the attributes may come in any order, so check each one

                if (attrVal.startsWith("(mac"))
                {
                    // the MAC address is the string after the equal sign
                    // and excluding the enclosing parenthesis
                    String mac =  attrVal.substring(attrVal.indexOf("=")+1,attrVal.length()-1);

                    // For an attribute "(mac=00:11:22)", the text after "=" without the final ")"
                    // is "00:11:22", which is stored as "00-11-22".
                    prop.setProperty(KEY_MAC_ADDRESS, mac.replaceAll(":", "-"));                    
                }

                // A service that lacks either attribute gets a record with no such key. Only
                // KEY_IP_ADDRESS is set in every record.
                if (attrVal.startsWith("(release="))
                {
                    // the firmware version is the string after the equal sign
                    // and excluding the enclosing parenthesis
                    prop.setProperty(KEY_FRMW_VERSION, attrVal.substring(attrVal.indexOf("=")+1, attrVal.length()-1));
                }
            }

            // add any discovered entries
            propList.addElement(prop);
        }
        
        return propList;
    }
    catch (Exception ouch)
    {
        System.out.println("Failed to perform enclosure box discovery, reason: " + ouch.getMessage());
        return null;
    }
}

public static Vector<String> discoverClientDevices()
{
    System.out.println("Searching for VDA clients...");

// Client and host searches differ only in this service type string.
return vdaDiscoverDevices("service:client.pcoip");
}

public static Vector<String> discoverHostDevices()
{
    System.out.println("Searching for VDA hosts...");

    return vdaDiscoverDevices("service:host.pcoip");
}
}
