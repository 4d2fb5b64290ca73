/*
 * Holds one xbrl2db entry of the configuration. PublishConfig.loadXbrlConfig sets id, location,
 * industryCode, version, description, updateTime and attachment from the trimmed attributes of an
 * xbrl2db element, and each absent attribute leaves its field null.
 */
package org.dalvibex.word.common.util.config;

public class Xbrl2dbConfigInfo {


	private String id;  			//id
	private String location; 		//文件路径
	private String industryCode; 	//行业代码
	private String version; 		//版本号
	private String description; 	//描述
	private String updateTime; 		//更新时间
	private String attachment; 		//附件路径
	/**
	 * The loader reads no idRef or dbId attribute, so this field and dbId below stay null unless
	 * their setters are called directly.
	 */
	private String idRef;			//需要引用的共享id

	private String dbId;

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIdRef() {
		return idRef;
	}

	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

}
