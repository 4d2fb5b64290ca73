/*
 * Keeps report output options in a string-keyed HashMap, with the constants serving as keys. The
 * typed getters fall back to a caller default when a key is absent or holds null, and the setters
 * ignore null keys.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.xml.XmlBoolean;

/**
 * Word报表输出选项
 * 
 *
 */
public class BuildOptions {

	/**
	 * 日志专用
	 */
	private static final Logger logger = LoggerFactory.getLogger(BuildOptions.class);

	/**
	 * @name 是否输出百分号
	 */
	public static final String OUTPUT_PERCENT_SIGN = "word_output_percent_sign";

	/**
	 * @name 零值是否输出空
	 */
	public static final String OUTPUT_ZERO_AS_EMPTY = "word_output_zero_as_empty";

	/**
	 * @name 符号与零值不同号是否输出零值符号
	 */
	public static final String OUTPUT_SIGN_ZERO_AS_ZERO = "word_output_sign_zero_as_zero";

	/**
	 * @name 支持段落文本中的粗体占位符
	 */
	public static final String SUPPORT_BOLD_IN_PARAGRAPH = "support_bold_in_paragraph";

	/**
	 * @name 无数据时是否生成占位符（其实是没有值的单元格占位符）
	 */
	public static final String OUTPUT_EMPTY_PLACEHOLDER = "word_output_empty_placeholder";

	/**
	 * @name 无数据时的占位符
	 */
	public static final String EMPTY_PLACEHOLDER = "word_empty_placeholder";

	/**
	 * @name 保留输出替换后的内容控件
	 */
	public static final String KEEP_CONTENT_CONTROL = "word_keep_content_control";

	/**
	 * @name 单位万元保留4位小数
	 */
	public static final String WAN_4_DECIMALS = "wan_4_decimals";

	/**
	 * @name 进度回调对象
	 */
	public static final String PROGRESS_CALLBACK = "PROGRESS_CALLBACK";

	/**
	 * @name 目标表名列表
	 */
	public static final String TARGET_TABLE_NAMES = "TARGET_TABLE_NAMES";

	/**
	 * @name 是否跟踪修订内容
	 */
	public static final String WORD_TRACK_REVISIONS = "w:trackRevisions";

	/**
	 * @name 获取输出选项
	 * @return 选项列表
	 */
	public static List<String> getOptions() {
		// Builds a new list on each call holding seven of the keys. SUPPORT_BOLD_IN_PARAGRAPH,
		// PROGRESS_CALLBACK, TARGET_TABLE_NAMES and WORD_TRACK_REVISIONS are not in it.
		List<String> list = new ArrayList<String>();
		list.add(EMPTY_PLACEHOLDER);
		list.add(OUTPUT_EMPTY_PLACEHOLDER);
		list.add(OUTPUT_PERCENT_SIGN);
		list.add(OUTPUT_ZERO_AS_EMPTY);
		list.add(KEEP_CONTENT_CONTROL);
		list.add(WAN_4_DECIMALS);
		list.add(OUTPUT_SIGN_ZERO_AS_ZERO);
		return list;
	}

	/**
	 * @name 键值对容器
	 */
	private Map<String, Object> options = new HashMap<String, Object>();

	/**
	 * @name 获取一个选项
	 * @param key
	 *            选项名
	 * @param defaultV
	 * @return 选项值
	 */
	public boolean getBoolean(String key, boolean defaultV) {
		Object value = this.options.get(key);

		if (value == null)
			return defaultV;

		// A stored Boolean is returned as is. Any other value is lower-cased text handed to
		// XmlBoolean, so "TRUE" set as a string reads the same as "true".
		if (value instanceof Boolean)
			return (boolean) value;

		String v = value.toString().toLowerCase();
		return XmlBoolean.valueOf(v);
	}

	public String getString(String key, String defaultV) {
		Object value = this.options.get(key);

		if (value == null)
			return defaultV;

		String v = value.toString();

		// An empty string counts as missing and yields the default.
		if (StringUtils.isEmpty(v)) {
			return defaultV;
		}

		return v;
	}

	/**
	 * 获取选项值
	 * 
	 * @param key
	 * @return
	 */
	public Object getOption(String key) {
		// A null key returns null without touching the map.
		if (key != null) {
			return this.options.get(key);
		}

		return null;
	}

	/**
	 * 获取一个选项
	 * 
	 * @param key
	 *            选项名
	 * @param defaultV
	 * @return 选项值
	 */
	public Object getOption(String key, Object defaultV) {
		// A null key or a stored null gives the default.
		if (key == null)
			return defaultV;

		Object value = this.options.get(key);

		if (value == null)
			return defaultV;
		else
			return value;
	}

	/**
	 * 设置选项值
	 * 
	 * @param key
	 * @param value
	 */
	public void setOption(String key, boolean value) {
		// All three overloads write the same map, so a later call replaces the earlier value for a
		// key whatever its type; a null key is dropped without notice.
		if (key != null)
			this.options.put(key, value);
	}

	/**
	 * 设置选项值
	 * 
	 * @param key
	 * @param value
	 */
	public void setOption(String key, String value) {
		if (key != null)
			this.options.put(key, value);
	}

	/**
	 * 设置选项值
	 * 
	 * @param key
	 * @param value
	 */
	public void setOption(String key, Object value) {
		if (key != null)
			this.options.put(key, value);
	}

}
