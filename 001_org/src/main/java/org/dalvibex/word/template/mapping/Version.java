/*
 * Holds a template version string and a time string, exposing the version both raw for string
 * comparison and as a lazily parsed BigDecimal.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;

import org.dalvibex.word.utils.Decimal;

public class Version {
	String version;
	String time;
	
	private java.math.BigDecimal parsedVersion;
	
	public Version() {}
	
	public java.math.BigDecimal getVersion() {
		// 解析后的版本号，解析失败时为0
		if (parsedVersion == null) {
			// Parsed once and cached, so later changes to the package-visible version field are
			// not picked up by getVersion.
			parsedVersion = Decimal.parse(version);
			if (parsedVersion == null)
				parsedVersion = java.math.BigDecimal.ZERO;
		}
		return parsedVersion;
	}

	// 串比较
	public String getVersionAsString() {
		return version;
	}

	public Version(String version, String time) {
		this.version = version;
		this.time = time;
	}
}
