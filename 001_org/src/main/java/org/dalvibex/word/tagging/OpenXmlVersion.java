/*
 * Keeps an active date and a sorted, duplicate-free list of revision dates, and persists them as
 * JSON in a UTF-8 file. load reads the file when it exists, or else returns a fresh instance, and
 * binds the path in both cases so that save writes back to the same place. The path itself stays
 * out of the JSON because its getter is ignored by Jackson. Setting the active date also records
 * it as a revision.
 */
package org.dalvibex.word.tagging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.utils.JSonHelper;

import system.io.IOHelper;

/** 
 OPenXml 版本文件
*/
public class OpenXmlVersion
{
	public OpenXmlVersion()
	{
	}
	private String activeDate;
	private List<String> revisedDate;

	/** 
	 添加修订日期
	*/
	public void addRevisedDate(String newDate)
	{
		// The list may still be null after default construction or after JSON without this field,
		// so it is created on first use.
		if (revisedDate == null)
		{
			revisedDate = new ArrayList<String>();
		}
			//如果新日期为空或者存在，跳过
		if (StringUtils.isEmpty(newDate) || revisedDate.contains(newDate))
		{
			return;
		}
		//添加更新日期
		revisedDate.add(newDate);
		// Sorting is by string text, so the order is chronological only when the date strings are
		// in a sortable format.
		Collections.sort(revisedDate);
	}

	private String fileName;

	public void save()
	{
		try {
			if (StringUtils.isEmpty(fileName))
			{
				throw new Exception("fileName is null");
			}

				// Any failure, including a missing file name, is printed and swallowed, so the
				// caller gets no error.
				IOHelper.saveAsFile(JSonHelper.fromObject(this).getBytes("UTF-8"), fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static OpenXmlVersion load(String fileName)
	{
		File file = new File(fileName);
		//如果文件存在，加载对象。
		if (file.exists())
		{
			OpenXmlVersion tempPara = (OpenXmlVersion)JSonHelper.parseWithJackson(IOHelper.readAllUtf8(fileName), OpenXmlVersion.class);
			// When parsing yields null, control falls through and a new empty instance is bound to
			// the path.
			if (tempPara != null)
			{
				tempPara.setFileName(fileName);
				return tempPara;
			}
		}
		OpenXmlVersion instancePara = new OpenXmlVersion();
		instancePara.setFileName(fileName);
		return instancePara;
	}
	public OpenXmlVersion(String fileName)
	{
		this.fileName = fileName;
	}
	@JsonIgnore
	public String getFileName()
	{
		return fileName;
	}
	public void setFileName(String value)
	{
		fileName = value;
	}

	public String getActiveDate() {
		return activeDate;
	}
	/** 
	 活动日期

	*/
	public void setActiveDate(String value)
	{
		activeDate = value;
		// An empty value still becomes the active date but is not added as a revision.
		this.addRevisedDate(value);
	}
	public List<String> getRevisedDate() {
		return revisedDate;
	}
	/**
	 修订日期。

	*/
	public void setRevisedDate(List<String> value) {
		// A list assigned here is neither sorted nor deduplicated until the next addRevisedDate
		// call sorts it.
		revisedDate = value;
	}
}
