/*
 * A mutable bean of FTP connection settings behind the UserToken interface.
 * FtpStorageGate.openClient reads the server, port, credentials and passive flag from it, plus the
 * EPSV choice.
 */
package org.dalvibex.word.common.io;

public class UserTokenBase implements UserToken {
	private String userName;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * Always false here, so openClient leaves EPSV with IPv4 off unless a subclass overrides this.
	 */
	public boolean useEpsvWithIPv4() {
		return false;
	}
	private String server;
	@Override
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	/**
	 * An extra setting not declared by UserToken.
	 */
	private String localRoot;
	public String getLocalRoot()
	{
		return localRoot;
	}
	public void setLocalRoot(String localRoot) {
		this.localRoot = localRoot;
	}
	private String password;
	@Override
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * 0 means unset, and openClient then uses the FTP client's default port.
	 */
	private int port;
	@Override
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	private boolean passiveMode;
	@Override
	public boolean isPassiveMode() {
		return passiveMode;
	}
	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}
}
