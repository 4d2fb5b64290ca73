/*
 * Models one placeholder read from a template XML element. Load copies its attributes (name,
 * colour, underline, field, content format, table style, display text, init-style flag) and its
 * inner text into fields; the rest of the class is plain accessors. Attribute values arrive as
 * strings and are turned into enums here, and format and table accept either a number or a
 * constant name. equals and hashCode cover the same six fields, so two placeholders with the same
 * content and look compare and hash alike.
 */
package org.dalvibex.word.template;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.CcStyleTableType;
import org.dalvibex.word.template.mapping.PlaceholderColor;
import org.dalvibex.word.template.mapping.SectionContentType;

import system.qizx.xdm.XdmElement;

public class XmtPlaceholder extends XmtNode {

	public XmtPlaceholder(XmtNode parent) {
		super(parent);

		// A new placeholder starts with initStyle false, and Load later sets it from the initstyle
		// attribute.
		this.setIsInitStyle(false);
	}

	private boolean initStyle;

	public final boolean getIsInitStyle() {
		return initStyle;
	}

	public final void setIsInitStyle(boolean value) {
		initStyle = value;
	}

	/**
	 * 占位符显示的名字
	 */
	private String displayName;

	/**
	 * 显示名称
	 * 
	 * @return
	 */
	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * 显示名称
	 */
	public final void setDisplayName(String value) {
		displayName = value;
	}

	/**
	 * 样式名称
	 */
	private String styleName;

	/**
	 * 样式名称
	 * 
	 * @return
	 */
	public final String getStyleName() {
		return styleName;
	}

	/**
	 * 样式
	 */
	public final void setStyleName(String value) {
		styleName = value;
	}

	/**
	 * 占位符名称
	 */
	private String placeholderName;

	/**
	 * 占位符名称
	 * 
	 * @return
	 */
	public final String getPlaceholderName() {
		return placeholderName;
	}

	/**
	 * 占位符名称
	 */
	public final void setPlaceholderName(String value) {
		placeholderName = value;
	}

	/**
	 * 占位符颜色
	 */
	private PlaceholderColor color;

	/**
	 * 颜色
	 * 
	 * @return
	 */
	public final PlaceholderColor getColor() {
		return color;
	}

	/**
	 * 颜色
	 */
	public final void setColor(PlaceholderColor value) {
		color = value;
	}

	/**
	 * 占位符是否有下划线
	 */
	private boolean underline;

	/**
	 * 是否下划线
	 * 
	 * @return
	 */
	public final boolean getUnderline() {
		return underline;
	}

	/**
	 * 是否下划线
	 */
	public final void setUnderline(boolean value) {
		underline = value;
	}

	private String innerText;

	public final String getInnerText() {
		return innerText;
	}

	public final void setInnerText(String value) {
		innerText = value;
	}

	private String field;

	public final String getField() {
		return field;
	}

	public final void setField(String value) {
		field = value;
	}

	/**
	 * 模板内容类型
	 */
	private SectionContentType format;

	/**
	 * 模板内容类型
	 * 
	 * @return
	 */
	public final SectionContentType getFormat() {
		return format;
	}

	/**
	 * 模板内容类型
	 * 
	 * @param value
	 *            模板内容类型
	 */
	public final void setFormat(SectionContentType value) {
		format = value;
	}

	private CcStyleTableType withTable;

	public final CcStyleTableType getWithTable() {
		return withTable;
	}

	public final void setWithTable(CcStyleTableType value) {
		withTable = value;
	}

	public final void Load(XdmElement element) {
		// pname is optional; when it is absent, the placeholder name keeps whatever it held before
		// Load.
		if (element.getAttributeValue("pname") != null)
			setPlaceholderName(element.getAttributeValue("pname"));
		setInnerText(element.getInnerText());
		setStyleName(element.getAttributeValue("name"));
		// A missing or non-numeric color makes Integer.parseInt throw NumberFormatException, and
		// any other RuntimeException from the lookup is dropped as well, so in those cases color
		// stays unchanged.
		try {
			setColor(PlaceholderColor.forValue(Integer.parseInt(element.getAttributeValue("color"))));
		} catch (RuntimeException e) {
		}

		// Only the exact string "true" turns underline on; "TRUE", "1" or a missing attribute
		// gives false.
		setUnderline("true".equals(element.getAttributeValue("underline")));
		setField(element.getAttributeValue("field"));
		String format = element.getAttributeValue("format");
		int formatValue = 0;
		// an empty format is treated as the numeric value 0
		boolean isInt = StringUtils.isEmpty(format);
		// There are three outcomes. A missing or empty format makes parseInt throw while isInt is
		// already true, so forValue(0) is used. A value of "3" gives forValue(3). Any other string
		// goes to valueOf, which throws IllegalArgumentException when no constant has that name,
		// and that ends Load before table, display and initstyle are read.
		try {
			formatValue = Integer.parseInt(format);
			isInt = true;
		} catch (NumberFormatException e) {

		}
		if (isInt) {
			SectionContentType enumValue = SectionContentType.forValue(formatValue);
			setFormat(enumValue);
		} else {
			setFormat(SectionContentType.valueOf(format));
		}

		String table = element.getAttributeValue("table");
		int tableValue = 0;
		// The table attribute follows the same rules as format: empty means forValue(0), digits go
		// to forValue, and anything else goes to valueOf.
		isInt = StringUtils.isEmpty(table);
		try {
			tableValue = Integer.parseInt(table);
			isInt = true;
		} catch (NumberFormatException e) {

		}
		if (isInt) {
			CcStyleTableType withTableValue = CcStyleTableType.forValue(tableValue);
			setWithTable(withTableValue);
		} else {
			setWithTable(CcStyleTableType.valueOf(table));
		}

		this.setDisplayName(element.getAttributeValue("display"));

		this.setIsInitStyle("true".equals(element.getAttributeValue("initstyle")));
	}

	@Override
	public int hashCode() {
		// Mixes exactly the six fields that equals compares, using 1231/1237 for the boolean as
		// Boolean.hashCode does, so equal placeholders get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + ((placeholderName == null) ? 0 : placeholderName.hashCode());
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((innerText == null) ? 0 : innerText.hashCode());
		result = prime * result + (underline ? 1231 : 1237);
		result = prime * result + ((withTable == null) ? 0 : withTable.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality covers placeholderName, innerText, color, underline, format and withTable. Like
		// displayName, styleName, field and initStyle are ignored, and the enum fields compare by
		// identity.
		if (obj == null || (obj instanceof XmtPlaceholder) == false) {
			return false;
		}
		XmtPlaceholder other = (XmtPlaceholder) ((obj instanceof XmtPlaceholder) ? obj : null);
		if (other == null)
			return false;

		// equals 不包含displayName

		if (StringUtils.equals(getPlaceholderName(), other.getPlaceholderName()) == false
				|| getInnerText().equals(other.getInnerText()) == false
				|| getColor() != other.getColor() || getUnderline() != other.getUnderline()
				|| getFormat() != other.getFormat() || getWithTable() != other.getWithTable())
			return false;
		return true;
	}

}
