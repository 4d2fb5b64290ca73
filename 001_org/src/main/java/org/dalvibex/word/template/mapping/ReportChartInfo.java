/*
 * Bean describing a chart to be filled into a report. It extends BaseChartInfo with layout
 * settings held as strings, such as group direction, size ratio, axis step, line and pie
 * placement, image width and bar graph, plus a ChartType and a sum-line flag. The org.codehaus
 * @JsonProperty annotations fix most properties to capitalised JSON names, for example "ChartSize"
 * rather than "chartSize". toString reports the own fields and several inherited getters.
 * toJsonString serialises a whole array through JSonHelper.
 */
package org.dalvibex.word.template.mapping;

import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.utils.JSonHelper;

/**
 * 报告填充图表信息
 *
 */
public class ReportChartInfo extends BaseChartInfo {
	/**
	 * Shared zero-length array, usable as a non-null "no charts" value.
	 */
	public static final ReportChartInfo[] Empty = new ReportChartInfo[0];
	@JsonProperty("GroupType")
	private String groupType;// 表格方向
	private String secondY;//次坐标
	public String getSecondY() {
		return secondY;
	}

	public void setSecondY(String secondY) {
		this.secondY = secondY;
	}

	@JsonProperty("ChartSize")
	private String chartSize;//图表占纸面比

	@JsonProperty("LineXStep")
	private String lineXStep;//X坐标轴步长

	@JsonProperty("LineYPosition")
	private String lineYPosition; // 腰部折线位置， 百分比，折线部分占整个行数的百分比

	@JsonProperty("StartPoint")
	private String startPoint;// 折线起始点位置

	@JsonProperty("PieDiameter")
	private String pieDiameter;

	@JsonProperty("PiePosition")
	private String piePosition;
	@JsonProperty("Type")
	private ChartType type;

	@JsonProperty("CenterDistance")
	private String centerDistance;

	@JsonProperty("ImageWidth")
	private String imageWidth;

	/**
	 * The field itself is unannotated, but its getter and setter carry "BarGraph", so that is the
	 * JSON name.
	 */
	private String barGraph;

	/**
	 * Field, getter and setter carry the same JSON name so that Jackson sees one property. A
	 * rename must change all three.
	 */
	@JsonProperty("CenterDistance")
	public String getCenterDistance() {
		return centerDistance;
	}

	@JsonProperty("CenterDistance")
	public void setCenterDistance(String centerDistance) {
		this.centerDistance = centerDistance;
	}

	@JsonProperty("ImageWidth")
	public String getImageWidth() {
		return imageWidth;
	}

	@JsonProperty("ImageWidth")
	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * The getter is named getNeedSumLine rather than isNeedSumLine, so the annotation is what
	 * fixes the property name. The flag stays false when the key is absent.
	 */
	@JsonProperty("NeedSumLine")
	public boolean getNeedSumLine() {
		return needSumLine;
	}

	@JsonProperty("NeedSumLine")
	public void setNeedSumLine(boolean needSumLine) {
		this.needSumLine = needSumLine;
	}
	@JsonProperty("NeedSumLine")
	private boolean needSumLine;
	@JsonProperty("GroupType")
	public String getGroupType() {
		return groupType;
	}

	@JsonProperty("GroupType")
	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	@JsonProperty("ChartSize")
	public String getChartSize() {
		return chartSize;
	}

	@JsonProperty("ChartSize")
	public void setChartSize(String chartSize) {
		this.chartSize = chartSize;
	}

	@JsonProperty("LineXStep")
	public String getLineXStep() {
		return lineXStep;
	}

	@JsonProperty("LineXStep")
	public void setLineXStep(String lineXStep) {
		this.lineXStep = lineXStep;
	}

	@JsonProperty("LineYPosition")
	public String getLineYPosition() {
		return lineYPosition;
	}

	@JsonProperty("LineYPosition")
	public void setLineYPosition(String lineYPosition) {
		this.lineYPosition = lineYPosition;
	}

	@JsonProperty("StartPoint")
	public String getStartPoint() {
		return startPoint;
	}

	@JsonProperty("StartPoint")
	public void setStartPoint(String startPoint) {
		this.startPoint = startPoint;
	}

	@JsonProperty("PieDiameter")
	public String getPieDiameter() {
		return pieDiameter;
	}

	@JsonProperty("PieDiameter")
	public void setPieDiameter(String pieDiameter) {
		this.pieDiameter = pieDiameter;
	}

	/**
	 * secondY, needSumLine and barGraph are not included in this text.
	 */
	@Override
	public String toString() {
		return "ReportChartInfo [groupType=" + groupType + ", chartSize="
				+ chartSize + ", lineXStep=" + lineXStep + ", lineYPosition="
				+ lineYPosition + ", startPoint=" + startPoint
				+ ", pieDiameter=" + pieDiameter + ", piePosition="
				+ piePosition + ", type=" + type + ", centerDistance="
				+ centerDistance + ", imageWidth=" + imageWidth
				+ ", getGroupName()=" + getGroupName()
				+ ", getGroupNamePosition()=" + getGroupNamePosition()
				+ ", getGroupNameMaxRowCount()=" + getGroupNameMaxRowCount()
				+ ", getyType()=" + getyType() + ", getName()=" + getName()
				+ ", getSize()=" + getSize() + ", getColors()=" + getColors()
				+ ", getBackGround()=" + getBackGround()
				+ ", getDataSetCode()=" + getDataSetCode() + "]";
	}

	@JsonProperty("PiePosition")
	public String getPiePosition() {
		return piePosition;
	}

	@JsonProperty("PiePosition")
	public void setPiePosition(String piePosition) {
		this.piePosition = piePosition;
	}

	@JsonProperty("Type")
	public ChartType getType() {
		return type;
	}

	@JsonProperty("Type")
	public void setType(ChartType type) {
		this.type = type;
	}


	@JsonProperty("BarGraph")
	public String getBarGraph() {
		return barGraph;
	}


	@JsonProperty("BarGraph")
	public void setBarGraph(String barGraph) {
		this.barGraph = barGraph;
	}
	/**
	 * Hands the whole array to JSonHelper.fromObject in a single call.
	 */
	public static String toJsonString(ReportChartInfo[] _Charts) {
		return JSonHelper.fromObject(_Charts);
	}
}
