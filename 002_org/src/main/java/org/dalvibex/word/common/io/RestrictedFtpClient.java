/*
 * An FTP client whose two delete methods refuse at once and never send a command, so callers see
 * failure: -1 or false.
 */
package org.dalvibex.word.common.io;

import org.apache.commons.net.ftp.FTPClient;

public class RestrictedFtpClient extends FTPClient {

	public int dele(String pathName) {
		return -1;
	}

	@Override
	public boolean deleteFile(String pathName) {
		return false;
	}

}
