/*
 * Builds XML entity resolvers that look for a referenced file first in an XpeStorage for a given
 * report and then in the storage's base resolver. StorageUrlResolver first turns the location into
 * a system id with a standard XmlUrlResolver. It returns the first source that has an open byte
 * stream. Otherwise it returns a source that carries only the last system id it saw.
 */
package org.dalvibex.word.common.cache;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.xml.sax.InputSource;

import system.xml.XmlUrlResolver;

/**
 * URL解析器工厂
 *
 */
class UrlResolverFactory {

	/**
	 * 处理存储文件的URL解析
	 *
	 */
	private static class StorageUrlResolver extends XbrlUrlResolver {
		private XpeStorage storage;
		private XpeReport report;
		private XmlUrlResolver xmlResolver = new XmlUrlResolver();

		private StorageUrlResolver(XpeReport report, XpeStorage storage) {
			this.storage = storage;
			this.report = report;
		}


		@Override
		public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
			String systemId = null;
			// The standard resolver combines the schema location and base URI into the system id
			// that the storage is asked about.
			InputSource stdInputSource = this.xmlResolver.resolveEntity(targetNamespace, schemaLocation, baseUri);

			// 优先从报告找到文件，找不到时使用基础地址解析器。
			InputSource si = storage.resolve(report, stdInputSource.getSystemId());
			if (si != null) {
				systemId = si.getSystemId();
				if (si.getByteStream() != null) { // 如果能找到物理文件，则返回。
					return si;
				}
			}
			if (storage.getBaseResolver() != null) {
				si = storage.getBaseResolver().resolveEntity(targetNamespace, schemaLocation, baseUri);
				if (si != null) {
					systemId = si.getSystemId();
					if (si.getByteStream() != null) { // 如果能找到物理文件，则返回。
						return si;
					}
				}
			}
			// When neither side supplied bytes, the caller gets the most recent system id, or null
			// if neither returned a source.
			return new InputSource(systemId);
		}
	}

	/**
	 * 创建一个基于存储系统的XML地址解析器
	 */

	static XbrlUrlResolver createResolver(XpeReport report, XpeStorage storage) {
		return new StorageUrlResolver(report, storage);
	}
}
