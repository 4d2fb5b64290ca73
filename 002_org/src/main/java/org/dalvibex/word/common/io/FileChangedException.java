/*
 * IOException whose message is the uri; EurekaStorageGate throws it when a local file fails its
 * length or MD5 check.
 */
package org.dalvibex.word.common.io;

import java.io.IOException;

public class FileChangedException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileChangedException(String uri){
		super(uri);
	}
	
}
