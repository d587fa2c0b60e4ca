/*
 * Stand-in for jSLP's ServiceLocationManager, which no package registry serves: only what
 * VDAIPDiscovery calls.
 */
package ch.ethz.iks.slp;

import java.util.Locale;

public class ServiceLocationManager {
	public static Locator getLocator(Locale locale) {
		return new Locator(locale);
	}
}
