package org.dalvibex.word.utils;

/**
 * 单元格组：实例中一个元素（元组或事实）对应的一组单元格值，以 id 标识，以 parentId 指向上级组。
 */
public class CellGroup {
	private String conceptName;
	private String groupType;
	private String id;
	private String name;
	private String parentId;
	private String action;

	public String getConceptName() {
		return this.conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getGroupType() {
		return this.groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return this.parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
