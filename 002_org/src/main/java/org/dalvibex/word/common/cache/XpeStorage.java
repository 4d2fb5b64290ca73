/*
 * Contract for a report file store: resolving a system id against a report, saving and removing
 * reports and files, naming new extension files and reading settings. The resolver from
 * UrlResolverFactory calls resolve first and getBaseResolver second. It treats an InputSource
 * without a byte stream as a file that was not found.
 */
package org.dalvibex.word.common.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.xml.sax.InputSource;

/**
 * XPE引擎支持的存储接口
 * 
 */
public interface XpeStorage {
	/**
	 * 获得基础地址解析器。
	 */
	XbrlUrlResolver getBaseResolver();

	/**
	 * 设置所属的缓存工厂
	 */
	void setFactory(XbrlTaxonomyCache factory);

	/**
	 * 设置基础地址解析器
	 */
	void setBaseResolver(XbrlUrlResolver resolver);

	/**
	 * 根据指定的报告以及相对或绝对路径，在存储系统中寻找匹配的文件。
	 * 
	 * @param systemId
	 *            文件的相对路径或者绝对路径。
	 * @return 无法找到则返回NULL。
	 */
	InputSource resolve(XpeReport target, String systemId);

	/**
	 * 保存一个报告。
	 */
	void save(XpeReport source) throws IOException;

	/**
	 * 从存储系统中删除一个报告。
	 */
	void removeReport(String guid) throws IOException;

	/**
	 * 在指定的报告中保存一个文件。
	 */
	void save(XpeReport report, String fileName, InputStream input) throws IOException;

	/**
	 * 获得扩展文件新的存储路径。
	 * 
	 * @return 返回新的存储路径
	 */
	String getNewFileName(XpeReport entryKey, XbrlTaxonomyCache factory) throws URISyntaxException, XpeException;

	/**
	 * 获得配置信息
	 */
	String getSettingUri(String key);

	/**
	 * Paired with endLoad around the loading of the named file.
	 */
	void beginLoad(String fileName);

	void endLoad(String fileName);
}
