/*
 * Stand-in for jSLP's ServiceURL, which no package registry serves: only what VDAIPDiscovery
 * calls. A service URL such as "service:host.pcoip://192.0.2.7:4172/path".
 */
package ch.ethz.iks.slp;

public class ServiceURL {
	private final String url;

	ServiceURL(String url) {
		this.url = url;
	}

	/** The address part: what follows "://", up to a port or path. */
	public String getHost() {
		String host = url.substring(url.indexOf("://") + 3);
		int end = host.indexOf('/');
		if (end >= 0) host = host.substring(0, end);
		end = host.lastIndexOf(':');
		return end >= 0 ? host.substring(0, end) : host;
	}

	public String toString() {
		return url;
	}
}
