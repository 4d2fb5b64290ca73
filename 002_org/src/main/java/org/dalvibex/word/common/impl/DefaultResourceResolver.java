/*
 * Resolves resource names through this class's class loader context and returns an open stream, or
 * null when the resource is absent.
 */
package org.dalvibex.word.common.impl;

import java.io.InputStream;

import org.dalvibex.word.common.ResourceResolver;

public class DefaultResourceResolver implements ResourceResolver {

	@Override
	public InputStream resolveAsStream(String resource) {
		// Class.getResourceAsStream resolves a name without a leading slash relative to this
		// class's package, and one with a slash from the classpath root.
		return DefaultResourceResolver.class.getResourceAsStream(resource);
	}
}
