/*
 * Stand-in for jSLP's ServiceType, which no package registry serves: only what VDAIPDiscovery
 * calls. An SLP service type such as "service:host.pcoip".
 */
package ch.ethz.iks.slp;

public class ServiceType {
	private final String type;

	public ServiceType(String type) {
		this.type = type;
	}

	public String toString() {
		return type;
	}
}
