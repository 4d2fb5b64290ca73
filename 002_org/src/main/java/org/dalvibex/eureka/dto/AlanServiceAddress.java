/*
 * Mutable host and port pair that renders either as a bare host:port string or, through toUrl, as
 * an HTTP base address.
 */
package org.dalvibex.eureka.dto;

public class AlanServiceAddress {

	private int port;
	
	private String host;


	public AlanServiceAddress(int port, String host) {
		super();
		this.port = port;
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(host);
        sb.append(":");
        sb.append(port);
        return sb.toString();
    }
	
    /**
     * Same text as toString with the http scheme in front and no trailing slash; host svc and port
     * 8080 give svc:8080 after the scheme.
     */
    public String toUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        return sb.toString();
    }
	
}
