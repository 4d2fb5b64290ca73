/*
 * Called after a package is unzipped to install the template files and help packages found in it.
 */
package org.dalvibex.word.common.db;

import java.util.List;

/**
 * 解压数据包后，通过此安装器安装标准模板(normal)或内部模板(internal)以及帮助文件.
 */

public interface TemplateInstaller {
	void install(List<String> filenames,Repository repository) throws Exception;
	void install(String localName,Repository repository) throws Exception;
	void installHelp(String source,String dest,Repository repository) throws Exception;
}
