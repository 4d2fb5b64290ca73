/*
 * Opens a resource path as an input stream.
 */
package org.dalvibex.word.common;

import java.io.InputStream;

public interface ResourceResolver {
	InputStream resolveAsStream(String resourcePath);
}
