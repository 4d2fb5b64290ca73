/*
 * Holds one xbrl2db-set entry: its own attributes plus the ids of the xbrl2db entries it refers
 * to. PublishConfig.loadXbrlSetConfig fills the fields from trimmed attributes of an xbrl2db-set
 * element and builds infoIdList from that element's nested children.
 */
package org.dalvibex.word.common.util.config;

import java.util.List;

public class Xbrl2dbSetConfigInfo {

	private String id;            //信息集ID
	private String reportType;    //所属报表类型
	private String industryCode;  //所属机构行业代码
	private String deptCode;	  //所属机构代码
	/**
	 * Kept as the raw trimmed attribute text; nothing here turns it into a boolean.
	 */
	private String useDefaultSet;
	private String version;       //版本号
	private String description;   //信息集描述
	private String updateTime;    //更新时间

	/**
	 * Holds the idRef values of nested xbrl2db elements in document order. After loading it is an
	 * empty list, not null, when a set refers to nothing.
	 */
	private List<String> infoIdList;

	public List<String> getInfoIdList() {
		return infoIdList;
	}

	public void setInfoIdList(List<String> infoIdList) {
		this.infoIdList = infoIdList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getUseDefaultSet() {
		return useDefaultSet;
	}

	public void setUseDefaultSet(String useDefaultSet) {
		this.useDefaultSet = useDefaultSet;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
