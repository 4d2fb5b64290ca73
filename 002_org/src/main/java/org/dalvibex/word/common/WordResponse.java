/*
 * A Response that can also render itself as XML or JSON text.
 */
package org.dalvibex.word.common;

import java.io.IOException;

public interface WordResponse extends Response {
	/**
	 * 把返回值用xml格式输出。
	 *
	 * @throws IOException
	 */
	String toXml() throws IOException;

	String toJson();
}
