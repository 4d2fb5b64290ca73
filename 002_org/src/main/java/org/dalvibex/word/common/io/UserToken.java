package org.dalvibex.word.common.io;

/**
 * Connection settings that FtpStorageGate.openClient uses to connect and log in.
 */
public interface UserToken {
	/** FTP or other server */
	public String getServer();
	/** Port of FTP */
	public int getPort() ;

	public String getUserName();

	public String getPassword() ;

	public boolean isPassiveMode();
}
