/*
 * Holds one word-template entry. PublishConfig.loadWordConfig copies the trimmed id, name,
 * version, description, update-time and attachment attributes of a word-template element into it.
 * A missing attribute leaves its field null, and no value is parsed or checked, so updateTime
 * stays a string.
 */
package org.dalvibex.word.common.util.config;

public class WordTemplatesInfo {

	private String id;			//ID
	private String name;		//名称
	private String version;		//版本号
	private String description;	//描述
	private String updateTime;	//更新时间
	private String attachment;	//附件路径
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
