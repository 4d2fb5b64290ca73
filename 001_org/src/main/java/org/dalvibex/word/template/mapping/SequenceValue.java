/*
 * A sequence setting whose name and step are held as strings and converted to and from JSON
 * through JSonHelper. fromJsonString returns null for null or empty text and otherwise passes the
 * text to JSonHelper. parse adds a guard around it, so callers get null instead of an exception
 * for bad input.
 */
package org.dalvibex.word.template.mapping;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.JSonHelper;

/*
 * 序号配置
 */
public class SequenceValue {
	private String name;

	private String step;

	/**
	 * 获取 名称
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置 名称
	 * 
	 * @param value
	 */
	public void setName(String value) {
		name = value;
	}

	/**
	 * 获取 步骤
	 * 
	 * @return
	 */
	public String getStep() {
		return step;
	}

	/**
	 * 设置 步骤
	 * 
	 * @param value
	 */
	public void setStep(String value) {
		step = value;
	}

	/**
	 * 从Json文本解析为对象
	 */
	public static SequenceValue fromJsonString(String json) {
		SequenceValue seqv = null;
		if (!StringUtils.isEmpty(json)) {
			// The cast assumes readValue returns an object of the requested SequenceValue class.
			seqv = (SequenceValue) JSonHelper.readValue(json, SequenceValue.class);
		}
		return seqv;
	}

	/**
	 * 转换为Json文本
	 * 
	 * @return
	 */
	public String toJsonString() {
		return JSonHelper.fromObject(this);
	}

	/**
	 * 从Json解析为对象，格式无效时返回null
	 */
	public static SequenceValue parse(String json) {
		// Null or empty input returns null before any parsing, so nothing is logged for it.
		if (StringUtils.isEmpty(json)) {
			return null;
		}

		SequenceValue seqv = null;
		try {
			seqv = fromJsonString(json);
		} catch (Exception aex) {
			LogWatch.error(aex + " 无效的JSON格式：" + json);
			return null;
		}

		return seqv;
	}
}
