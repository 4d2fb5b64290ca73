/*
 * Installs Word templates: each path is opened as a WordDocument with its mapping and template,
 * the mapping is saved next to the .docx as a versioned .map file, and version history goes into a
 * mapping.his ini file in the same folder. Under the template's document type, the history keeps a
 * "versions" list of "version|" items, plus one name@version key for each mapping section that
 * lists the template versions containing that section. A failure on one path is printed and
 * swallowed, so a list install moves on to the next path.
 */
package org.dalvibex.word.template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.db.TemplateInstaller;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapSection;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

public class TemplateInstallerImpl implements TemplateInstaller {

	/**
	 * Appends flag to the value stored under "<section name>@<section version>" in ini section
	 * orgId. A flag already listed in the value is not added again.
	 */
	private void updateVersionEntry(MapSection section, String orgId, String flag, IniReader ini) {
		StringBuilder builder = new StringBuilder(String.valueOf(section.getName()));
		builder.append("@").append(section.getVersion().toString());
		String key = builder.toString();
		String value = ini.getValue(orgId, key);
		if (StringUtils.isEmpty(value)) {
			ini.setValue(orgId, key, flag);
		} else if (!("|" + value).contains("|" + flag)) {
			value = new StringBuilder(value).append(flag).toString();
			ini.setValue(orgId, key, value);
		}
	}

	@Override
	public void install(List<String> paths, Repository repos) {
		for (String path : paths) {
			install(path, repos);
		}
	}

	@Override
	public void install(String path, Repository repos) {
		// Declared outside the try so finally can close the stream even when opening or saving
		// fails.
		InputStream stream = null;
		try {
			File file = new File(path);
			stream = IOHelper.toInputStream(file);
			WordDocument doc = new WordDocument();
			InputSource source = new InputSource();
			source.setByteStream(stream);
			source.setSystemId(path);
			doc.open(source, WdOpenOption.MappingAndTemplate);
			// 更新Mapping
			DocumentMapping mapping = doc.getMapping();
			if (mapping != null) {
				FastByteArrayOutputStream stream1 = new FastByteArrayOutputStream();
				mapping.save(stream1);
				// 去掉.docx扩展名，追加.map.版本号
				StringBuilder builder = new StringBuilder(StringUtils.removeEndIgnoreCase(path, ".docx"));
				builder.append(".map.").append(mapping.getVersion().toPlainString());
				String filePath = builder.toString();
				IOHelper.saveAsFile(stream1.getInputStream(), filePath);
				// 更新版本
				XmtTemplate template = doc.getTemplate();
				if (template != null) {
					String flag = template.getDocType().toString();
					filePath = StorageGate.makePath(file.getParent(), "mapping.his");
					IniReader ini = new IniReader(filePath);
					// The document type names the ini section, so a Full template keeps a list
					// such as versions=1|2| in section Full.
					String ns = ini.getValue(flag, "versions");
					StringBuilder builder2 = new StringBuilder(mapping.getVersion().toString());
					builder2.append("|");
					String item = builder2.toString();
					if (StringUtils.isEmpty(ns)) {
						ini.setValue(flag, "versions", item);
					} else if (!("|" + ns).contains("|" + item)) {
						ini.setValue(flag, "versions", new StringBuilder(ns).append(item).toString());
					}
					// 更新映射历史版本，用于追溯报表的模板版本
					for (IMapInfo info : mapping.getMapItems()) {
						if (info instanceof MapSection) {
							MapSection section = (MapSection) info;
							// Sections whose version is zero are skipped; compareTo ignores scale,
							// so 0.0 counts as zero too.
							if (BigDecimal.ZERO.compareTo(section.getVersion()) != 0) {
								// The document type is passed as the ini section and the
								// "version|" item as the flag, so a section A with version 2 in
								// template version 3 records "A@2" = "3|" in that section.
								updateVersionEntry(section, flag, item, ini);
							}
						}
					}
					// Written once after all entries are updated, and only when the document has a
					// template.
					ini.save(filePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void installHelp(String path, String helpHome, Repository repos) throws Exception {
	}
}
