/*
 * Carries chart display settings, mostly strings plus a Y data type. fastjson annotations give
 * each property a capitalized JSON key on both the field and its accessors. The static
 * fromJsonString turns JSON text into an array of chart info objects, and toJsonString serializes
 * a list supplied by the caller.
 */
package org.dalvibex.word.template.mapping;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

import org.dalvibex.word.utils.JSonHelper;

/**
 * 图表信息
 */
public class BaseChartInfo {

    /**
     * Keep the key on each field equal to the one on its getter and setter so that writing and
     * reading use the same name.
     */
    @JSONField(name = "Name")
    private String name;
    /**
     * Unlike the other fields, this one has no JSON annotation or accessor here.
     */
    protected ChartType _Type;
    @JSONField(name = "Size")
    private String size;
    @JSONField(name = "GroupName")
    private String groupName;
    @JSONField(name = "Colors")
    private String colors;
    @JSONField(name = "GroupNamePosition")
    private String groupNamePosition;
    @JSONField(name = "GroupNameMaxRowCount")
    private String groupNameMaxRowCount;
    @JSONField(name = "BackGround")
    private String backGround;
    @JSONField(name = "DataSetCode")
    private String dataSetCode;
    @JSONField(name = "YType")
    private YDataType yType;
    @JSONField(name = "XTitleTile")
    private String xTitleTile;
    @JSONField(name = "ShowDataTitleType")
    private String showDataTitleType;

    @JSONField(name = "DataTag")
    private String dataTag;

    @JSONField(name = "GroupName")
    public String getGroupName() {
        return groupName;
    }

    @JSONField(name = "GroupName")
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @JSONField(name = "GroupNamePosition")
    public String getGroupNamePosition() {
        return groupNamePosition;
    }

    @JSONField(name = "GroupNamePosition")
    public void setGroupNamePosition(String groupNamePosition) {
        this.groupNamePosition = groupNamePosition;
    }


    @JSONField(name = "GroupNameMaxRowCount")
    public String getGroupNameMaxRowCount() {
        return groupNameMaxRowCount;
    }

    @JSONField(name = "GroupNameMaxRowCount")
    public void setGroupNameMaxRowCount(String groupNameMaxRowCount) {
        this.groupNameMaxRowCount = groupNameMaxRowCount;
    }

    @JSONField(name = "YType")
    public YDataType getyType() {
        return yType;
    }

    @JSONField(name = "YType")
    public void setyType(YDataType yType) {
        this.yType = yType;
    }

    @JSONField(name = "Name")
    public String getName() {
        return name;
    }

    @JSONField(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    @JSONField(name = "Size")
    public String getSize() {
        return size;
    }

    @JSONField(name = "Size")
    public void setSize(String size) {
        this.size = size;
    }

    @JSONField(name = "Colors")
    public String getColors() {
        return colors;
    }

    @JSONField(name = "Colors")
    public void setColors(String colors) {
        this.colors = colors;
    }

    @JSONField(name = "BackGround")
    public String getBackGround() {
        return backGround;
    }

    @JSONField(name = "BackGround")
    public void setBackGround(String backGround) {
        this.backGround = backGround;
    }

    @JSONField(name = "DataSetCode")
    public String getDataSetCode() {
        return dataSetCode;
    }

    @JSONField(name = "DataSetCode")
    public void setDataSetCode(String dataSetCode) {
        this.dataSetCode = dataSetCode;
    }

    /**
     * The backing field, declared below, has no annotation, so its key comes from these accessor
     * annotations.
     */
    @JSONField(name = "SeriesTitleDataSet")
    public String getSeriesTitleDataSet() {
        return seriesTitleDataSet;
    }

    @JSONField(name = "SeriesTitleDataSet")
    public void setSeriesTitleDataSet(String dataSetCode) {
        this.seriesTitleDataSet = dataSetCode;
    }

    private String seriesTitleDataSet;

    @JSONField(name = "XTitleTile")
    public String getxTitleTile() {
        return xTitleTile;
    }

    @JSONField(name = "XTitleTile")
    public void setxTitleTile(String xTitleTile) {
        this.xTitleTile = xTitleTile;
    }

    @JSONField(name = "ShowDataTitleType")
    public String getShowDataTitleType() {
        return showDataTitleType;
    }

    @JSONField(name = "ShowDataTitleType")
    public void setShowDataTitleType(String showDataTitleType) {
        this.showDataTitleType = showDataTitleType;
    }

    /**
     * The text is parsed as a ReportChartInfo array, so it must hold a JSON array. Null input
     * returns null, and so does a parse failure, whose exception is only printed.
     */
    public static ReportChartInfo[] fromJsonString(String str) {
        ReportChartInfo[] info = null;
        try {

            if (str == null)
                return null;
            return (ReportChartInfo[]) JSonHelper.fastParse(str, ReportChartInfo[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Serializes only the given list and reads no field of this instance, so it behaves like a
     * static helper.
     */
    public String toJsonString(ArrayList<ReportChartInfo> list) {
        String str = "";

        str = JSonHelper.fromObject(list);

        return str;
    }

    @JSONField(name = "DataTag")
    public String getDataTag() {
        return dataTag;
    }

    @JSONField(name = "DataTag")
    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

}
