/*
 * Maps a numeric scale cell, with its cell type set to Scale in the constructor. The instance
 * keeps a multiple as a Number, set either directly or from text that names a magnitude with
 * Chinese numeral characters. The static parseScale, GetScale and isMaybeScale apply the same text
 * rules without an instance. The node is written as an m:multiple element with an optional mulName
 * attribute. On reading, mulName and defaultHtmlScale are taken here and every other attribute
 * goes to the superclass.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.utils.Decimal;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;

/**
 * 数值元素映射。
*/
public class MapMultiple extends MapItemType {

	public MapMultiple(DocumentMapping docMap) {
		super(docMap);
		this.setCellType(ItemCellType.Scale);
	}

	@Override
	public boolean isIgnorePeriod() {
		return ignorePeriod4;
	}
	private boolean ignorePeriod4;	
	@Override
	public void setIgnorePeriod(boolean value) {
		ignorePeriod4 = value;
	}

	@Override
	public MapType getMapType() {
		return MapType.Multiple;
	}

	/**
	 * May hold an Integer, a Long, a BigDecimal or whatever Decimal.parse returns; null means
	 * unset or unparsable, which is what isValid reports.
	 */
	Number multiple;

	/**
	 * 获取单位倍数。
	 */
	public Number getMultiple() {
		return multiple;
	}

	/**
	 * A Double is converted through valueOf and any other non-BigDecimal Number through longValue,
	 * which drops a fraction; null gives ONE, so callers can multiply without a null check.
	 */
	public BigDecimal getMultipleAsDecimal() {
		if (multiple instanceof BigDecimal)
			return (BigDecimal) multiple;
		if (multiple instanceof Double)
			return BigDecimal.valueOf(multiple.doubleValue());
		if (multiple != null)
			return BigDecimal.valueOf(multiple.longValue());
		return BigDecimal.ONE;
	}

	public boolean isValid() {
		if (multiple != null)
			return true;
		return false;
	}

	/**
	 * 设置单位倍数。
	 */
	public void setMultiple(Number value) {
		multiple = value;
	}

	/**
	 * 根据文本设置单位倍数。
	 */
	public void setMultiple(String value) {
		if (!StringUtils.isEmpty(value)) {
			// Walks backwards so each deletion cannot shift characters not yet visited, keeping
			// only the magnitude characters, digits, '.', '+' and '-'; for example "单位：万元" filters
			// down to "万" and gives 10000.
			StringBuilder stringBulider = new StringBuilder(value);
			for (int i = stringBulider.length() - 1; i > -1; i--) {
				char c = stringBulider.charAt(i);
				if (c == '十' || c == '百' || c == '千' || c == '万'|| c == '亿'
						|| c == '.' || c == '+' || c == '-' || Character.isDigit(c))
					continue;
				stringBulider.delete(i, i + 1);
			}
			value = stringBulider.toString();
			// Whole-word magnitudes are matched before any numeric parse; the results mix Integer,
			// Long and BigDecimal, and "百亿" needs a long because it is larger than an int.
			if ("万".equals(value))
				this.multiple = 10000;
			else if ("十万".equals(value))
				this.multiple = 100000;
			else if ("百万".equals(value))
				this.multiple = 1000000;
			else if ("千万".equals(value))
				this.multiple = 10000000;
			else if ("亿".equals(value))
				this.multiple = 100000000;
			else if ("十亿".equals(value))
				this.multiple = 1000000000;
			else if ("百亿".equals(value))
				this.multiple = 10000000000L;
			else if ("百".equals(value))
				this.multiple = BigDecimal.valueOf(100);
			else if ("千".equals(value))
				this.multiple = BigDecimal.valueOf(1000);
			else if ("十".equals(value))
				this.multiple = BigDecimal.valueOf(10);
			else if (value.length() == 0)
				this.multiple = BigDecimal.ONE;
			else {
				try {
					// An integer such as "1000" parses here; text such as "0.01" falls through to
					// Decimal.parse, and if both fail the multiple is cleared and the error is
					// logged to stderr and LogWatch.
					multiple = Integer.parseInt(value);
				} catch (NumberFormatException parseErr) {
					try {
						multiple = Decimal.parse(value);
					} catch (NumberFormatException err) {
						multiple = null;
						System.err.println(toString() + " set invalid multiple: " + value);
						LogWatch.error(toString() + " set invalid multiple: " + value);
					}
				}
			}
		} else {
			// Null or empty text clears the multiple.
			multiple = null;
		}
	}
	@Override
	public String toString() {
		return super.toString();
	}
	
	@Override
	@JsonIgnore
	public String getDefaultHtmlScale() {
		return this.defaultHtmlScale;
	}
	@Override
	public void setDefaultHtmlScale(String value) {
		this.defaultHtmlScale = value;
	}
	private String defaultHtmlScale;
	
	/**
	 * Held apart from the public MulName field of MapMeasure, and read and written only by this
	 * class.
	 */
	private String mulName;
	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m","multiple", "http://mapping.word.org/2012/mapping");
		if (!StringUtils.isEmpty(this.mulName))
			writer.writeAttribute("mulName", this.mulName);
	}

	@Override
	protected void loadAttribute(Node p) throws DataModelException{
		if (p.getLocalName().equals("mulName"))
			this.mulName = p.getStringValue();
		else if (p.getLocalName().equals("defaultHtmlScale"))
			this.defaultHtmlScale = p.getStringValue();
		else
			super.loadAttribute(p);
	}
	
	/**
	 * Uses the same filtering and magnitude table as setMultiple but returns a BigDecimal; empty
	 * input and an unparsable remainder both give defaultScale.
	 */
	public static BigDecimal parseScale(String multiple, BigDecimal defaultScale)
	{	
		if (StringUtils.isEmpty(multiple))
			return defaultScale;
		 String value  = multiple;
		StringBuilder stringBulider = new StringBuilder(value);
		for (int i = stringBulider.length() - 1; i > -1; i--) {
			char c = stringBulider.charAt(i);
			if (c == '十' || c == '百' || c == '千' || c == '万'|| c == '亿'
					|| c == '.' || c == '+' || c == '-' || Character.isDigit(c))
				continue;
			stringBulider.deleteCharAt(i);
		}
		value = stringBulider.toString();
		if ("万".equals(value))
			return BigDecimal.valueOf(10000);
		else if ("百万".equals(value))
			return BigDecimal.valueOf(1000000);
		else if ("千万".equals(value))
			return BigDecimal.valueOf(10000000);
		else if ("亿".equals(value))
			return BigDecimal.valueOf(100000000);
		else if ("十亿".equals(value))
			return BigDecimal.valueOf(1000000000);
		else if ("百亿".equals(value))
			return BigDecimal.valueOf(10000000000L);
		else if ("百".equals(value))
			return BigDecimal.valueOf(100);
		else if ("千".equals(value))
			return BigDecimal.valueOf(1000);
		else if ("十".equals(value))
			return BigDecimal.valueOf(10);
		else if ("十万".equals(value))
			return BigDecimal.valueOf(100000);
		else if (value.length() == 0)
			return BigDecimal.valueOf(1);
		else {
			try {
				// Checked against the original text: "每10股" filters to "10", so such text gives
				// ONE instead of ten.
				if (multiple.contains("每10股") && "10".equals(value))
					return BigDecimal.ONE;
				return new BigDecimal(value);
			} catch (Throwable e) {
				return defaultScale;
			}
		}		
	}
	
	
	/**
	 * Only the five magnitude characters count, so "万元" gives true and "100" gives false.
	 */
	public static boolean isMaybeScale(String multiple)
	{	
		if (StringUtils.isEmpty(multiple))
			return false;
		
		for (int i = multiple.length() - 1; i > -1; i--) {
			char c = multiple.charAt(i);
			if (c == '十' || c == '百' || c == '千' || c == '万'|| c == '亿')
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Like parseScale, but empty or invalid input gives 1, an invalid remainder is logged through
	 * LoggingService, and there is no per-ten-shares rule; for example "1,000" drops the comma and
	 * gives 1000.
	 */
	public static  BigDecimal GetScale(String multiple)
	{	
		if (StringUtils.isEmpty(multiple))
			return BigDecimal.valueOf(1);
		 String value  = multiple;
		StringBuilder stringBulider = new StringBuilder(value);
		for (int i = stringBulider.length() - 1; i > -1; i--) {
			char c = stringBulider.charAt(i);
			if (c == '十' || c == '百' || c == '千' || c == '万'|| c == '亿'
					|| c == '.' || c == '+' || c == '-' || Character.isDigit(c))
				continue;
			stringBulider.deleteCharAt(i);
		}
		value = stringBulider.toString();
		if ("万".equals(value))
			return BigDecimal.valueOf(10000);
		else if ("十万".equals(value))
			return BigDecimal.valueOf(100000);
		else if ("百万".equals(value))
			return BigDecimal.valueOf(1000000);
		else if ("千万".equals(value))
			return BigDecimal.valueOf(10000000);
		else if ("亿".equals(value))
			return BigDecimal.valueOf(100000000);
		else if ("十亿".equals(value))
			return BigDecimal.valueOf(1000000000);
		else if ("百亿".equals(value))
			return BigDecimal.valueOf(10000000000L);
		else if ("百".equals(value))
			return BigDecimal.valueOf(100);
		else if ("千".equals(value))
			return BigDecimal.valueOf(1000);
		else if ("十".equals(value))
			return BigDecimal.valueOf(10);
		else if (value.length() == 0)
			return BigDecimal.valueOf(1);
		else {
			BigDecimal value2=BigDecimal.valueOf(1);
			boolean isInvalid = true;
			try {
				value2= new BigDecimal(value);
				isInvalid = false;
			} catch (Exception e) {
				isInvalid = true;
			}
			if (isInvalid){
				LoggingService.Error("Invalid Scale: "+value);
				return BigDecimal.valueOf(1);
			}else{
				return value2;
			}
		}		
	}	
}
