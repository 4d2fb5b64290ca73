/*
 * Names the three storage back ends that StorageGate.create chooses between.
 */
package org.dalvibex.word.common.io;

public enum StorageType {
	FileSystem, Ftp , Eureka;

	/**
	 * Matching ignores case. Null or unknown text is printed to stderr and falls back to
	 * FileSystem.
	 */
	public static StorageType parse(String typeText) {
		if ("ftp".equalsIgnoreCase(typeText)) {
			return Ftp;
		} else if ("fileSystem".equalsIgnoreCase(typeText)) {
			return FileSystem;
		}else if ("eureka".equalsIgnoreCase(typeText)) {
			return Eureka;
		} else {
			System.err.println("Invalid Storage type:" + typeText);
			return FileSystem;
		}
	}
}
