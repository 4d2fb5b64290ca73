/*
 * Holds one currency row: a code, a Chinese description, and begin and end date strings.
 * appendFieldValue and writeTo read and write the row by column key. isValid tells whether a date
 * string falls within the row's range, which CurrencyCenter uses to choose among rows that share a
 * description.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.db.ICurrency;

public class DefaultCurrency implements ICurrency {
	private String currencyCode;
	private String beginDate;
	private String endDate;
	/**
	 * May list several descriptions separated by semicolons or the enumeration comma;
	 * CurrencyCenter.load splits them.
	 */
	private String currencyZh;

	/**
	 * Each known key appends to the stored value, so text split over calls is rejoined; other keys
	 * are ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("CURRENCY_CODE".equals(fieldKey)) {
			if (this.currencyCode == null) {
				this.currencyCode = text;
			} else {
				this.currencyCode += text;
			}
		} else if ("BEGIN_DATE".equals(fieldKey)) {
			if (this.beginDate == null) {
				this.beginDate = text;
			} else {
				this.beginDate += text;
			}

		} else if ("END_DATE".equals(fieldKey)) {
			if (this.endDate == null) {
				this.endDate = text;
			} else {
				this.endDate += text;
			}

		} else if ("CURRENCY_ZH".equals(fieldKey)) {
			if (this.currencyZh == null) {
				this.currencyZh = text;
			} else {
				this.currencyZh += text;
			}
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "CURRENCY_CODE", this.currencyCode);
		TableLoader.writeElement(writer, "BEGIN_DATE", this.beginDate);
		TableLoader.writeElement(writer, "END_DATE", this.endDate);
		TableLoader.writeElement(writer, "CURRENCY_ZH", this.currencyZh);
		writer.writeEndElement();
	}

	/**
	 * 币种标识，标准货币代码，如：CNY
	 * 
	 */
	@Override
	public String getCurrencyCode() {
		return this.currencyCode;
	}

	public void setCurrencyCode(String value) {
		this.currencyCode = value;
	}

	/**
	 * 生效日期
	 * 
	 */
	@Override
	public String getBeginDate() {
		return this.beginDate;
	}

	public void setBeginDate(String value) {
		this.beginDate = value;
	}

	/**
	 * 截至日期
	 * 
	 */
	@Override
	public String getEndDate() {
		return this.endDate;
	}

	public void setEndDate(String value) {
		this.endDate = value;
	}

	/**
	 * 中文说明 如人民币
	 * 
	 */
	@Override
	public String getCurrencyZh() {
		return this.currencyZh;
	}

	public void setCurrencyZh(String value) {
		this.currencyZh = value;
	}

	/**
	 * 判断某个日期上是否有效
	 * 
	 * @param dateTime
	 * @return
	 */
	@Override
	public boolean isValid(String dateTime) {
		// An empty or null date matches every row.
		if (StringUtils.isEmpty(dateTime)) {
			// 没有指定时，即返回true
			return true;
		}

		// 按字符串进行比较
		if (!StringUtils.isEmpty(this.beginDate)) {
			// Bounds are inclusive and compared as strings, which matches date order only when
			// both sides share one zero-padded format; "9", for instance, sorts after "10".
			if (dateTime.compareTo(this.beginDate) < 0) {
				return false;
			}
		}

		// An empty bound is open, so a row with neither date is valid for every date.
		if (!StringUtils.isEmpty(this.endDate)) {
			if (dateTime.compareTo(this.endDate) > 0) {
				return false;
			}
		}
		return true;
	}
}
