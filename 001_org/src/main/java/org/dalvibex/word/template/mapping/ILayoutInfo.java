/*
 * Holds table layout settings: fixed column width, caption flag, default grid and row spans,
 * serial default count, iterate option, column group count and automatic row span.
 */
package org.dalvibex.word.template.mapping;

public interface ILayoutInfo extends IMapInfo
{
	boolean getFixedColumnWidth();
	void setFixedColumnWidth(boolean value);
	boolean isCaption();
	void setCaption(boolean value);
	int getDefaultGridSpan();
	void setDefaultGridSpan(int value);
	int getDefaultRowSpan();
	void setDefaultRowSpan(int value);
	int getSerialDefaultCount();
	void setSerialDefaultCount(int value);
	int getIterateOptionValue();
	void setIterateOptionValue(int value);
	int getDefaultColGroupCount();
	void setDefaultColGroupCount(int value);
	boolean isAutoRowSpan();
	void setAutoRowSpan(boolean value);
}
