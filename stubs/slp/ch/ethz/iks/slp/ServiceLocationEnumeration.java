/*
 * Stand-in for jSLP's ServiceLocationEnumeration, which no package registry serves: only what
 * VDAIPDiscovery calls. The results of one lookup.
 */
package ch.ethz.iks.slp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class ServiceLocationEnumeration implements Enumeration<Object> {
	private final Iterator<?> results;

	ServiceLocationEnumeration(List<?> results) {
		this.results = results.iterator();
	}

	public boolean hasMoreElements() {
		return results.hasNext();
	}

	public Object nextElement() {
		return results.next();
	}
}
