/*
 * Pairs a SAX InputSource with a WordDocument and a map of named options, so a single object can
 * carry both the document and its output settings to whatever reads it. The string constants are
 * keys for that option map.
 */
package org.dalvibex.word.utils;

import java.util.HashMap;
import java.util.Map;

import org.dalvibex.word.tagging.WordDocument;
import org.xml.sax.InputSource;

public class WordInputSource extends InputSource {
	
	/** 输出所有文档内容为一个页面 */
	public final static String SINGLE_PAGE = "SINGLE_PAGE";
	
	/** 输出所有文档内容为一个页面,并且在输出中嵌入CSS */
	public final static String SINGLE_PAGE_EMBED_CSS = "SINGLE_PAGE_EMBED_CSS";
	
	/** 将映射标签写在Span中 */
	public final static String WITH_MAPPING_TAG = "WITH_MAPPING_TAG";
	/** 输出章节变化和帮助文档 */
	public final static String OUTPUT_CHAPTER_HELP = "OUTPUT_CHAPTER_HELP";
	/** 将图片文件放入到子目录下 */
	public final static String IMAGE_SUB_DIRECTORY = "IMAGE_SUB_DIRECTORY";
	/** 是否更改产出目录加入到 另存为 */
	public final static String CHANGE_OUTPUT_PATH_FOR_VERSION = "CHANGE_OUTPUT_PATH_FOR_VERSION";
	
	/** 使用一个背景色 */
	public final static String HTML_BACKGROUND_COLOR = "HTML_BACKGROUND_COLOR";

	private WordDocument wordDocument;
	/**
	 * Created lazily by setProperty and null until then; while it is null, getProperty returns
	 * null for every key.
	 */
	private Map<String, Object> properties;
	
	
	public WordDocument getWordDocument() {
		return wordDocument;
	}

	public void setWordDocument(WordDocument wordDocument) {
		this.wordDocument = wordDocument;
	}

	/**
	 * @return the properties
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
	
	public Object getProperty(String prop) {
		// A null key, or a map that has not been created yet, yields null instead of a lookup.
		if (properties != null && prop != null) {
			return properties.get(prop);
		}
		return null;
	}
	
	public void setProperty(String prop,Object value) {
		// A null key is ignored; a null value is stored as an ordinary HashMap entry.
		if (prop == null)
			return;
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		
		properties.put(prop, value);
	}
	
}
