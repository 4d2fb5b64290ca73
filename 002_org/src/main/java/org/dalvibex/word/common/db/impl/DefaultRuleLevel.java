/*
 * Holds one row of a rule-level table: rule and report identifiers, entity and department codes, a
 * prefix flag, and a level text that is turned into a MsgLevel. Values come either from the
 * setters or piece by piece from appendFieldValue, keyed by upper-case column names. writeTo sends
 * the same columns back out as one ROW element through TableLoader. Each setNewLevel call, and
 * each NEW_LEVEL append, recomputes msgLevel through updateMsgLevel. createImage hands out either
 * this object or a plain copy of it.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.db.IRow;
import org.dalvibex.word.common.db.IRuleLevel;

/**
 * 规则检查级别默认实现类。
 */
public class DefaultRuleLevel implements IRow, IRuleLevel {

	/**
	 * R_ID。
	 */
	private String id;

	/**
	 * 报表种类。
	 */
	private String reportType;

	/**
	 * 规则分组。
	 */
	private String ruleGroup;

	/**
	 * 获取Rule id。
	 */
	private String ruleId;

	/**
	 * 是否前缀匹配。
	 */
	private String isPrefix;

	/**
	 * 规则名称。
	 */
	private String ruleTitle;

	/**
	 * 公司行业代码。
	 */
	private String entityCode;

	/**
	 * 新的检查级别。
	 */
	private String newLevel;

	@Override
	public String getRuleGroup() {
		return ruleGroup;
	}

	public void setRuleGroup(String ruleGroup) {
		this.ruleGroup = ruleGroup;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + " " + newLevel;
	}

	public void setId(final String drId) {
		this.id = drId;
	}

	@Override
	public String getReportType() {
		return reportType;
	}

	public void setReportType(final String reportType) {
		this.reportType = reportType;
	}

	@Override
	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(final String assertionId) {
		this.ruleId = assertionId;
	}

	@Override
	public String getRuleTitle() {
		return ruleTitle;
	}

	public void setRuleTitle(final String ruleTitle) {
		this.ruleTitle = ruleTitle;
	}

	/**
	 * 获取公司行业代码。
	 */
	@Override
	public String getEntityCode() {
		return entityCode;
	}

	public void setEntityCode(final String orgCode) {
		this.entityCode = orgCode;
	}

	@Override
	public String getNewLevel() {
		return newLevel;
	}

	public void setNewLevel(final String newLevel) {
		this.newLevel = newLevel;
		// Recompute the level now; without this getMsgLevel would keep the previous level, or the
		// default Warning.
		updateMsgLevel();
	}

	public String getIsPrefix() {
		return isPrefix;
	}

	public void setIsPrefix(final String isPrefix) {
		this.isPrefix = isPrefix;
	}

	/**
	 * 是否作为前缀使用。
	 */
	@Override
	public boolean isPrefix() {
		// Null or empty counts as not a prefix; otherwise only "T" or "1", in any case, give true,
		// so "t" is true and "Y" or "0" is false.
		if (isPrefix == null || isPrefix.length() <= 0)
			return false;
		if ("T".equalsIgnoreCase(this.isPrefix)
				|| "1".equalsIgnoreCase(this.isPrefix)) {
			return true;
		}
		return false;
	}

	@Override
	public void appendFieldValue(final String f, final String v) {
		// Unknown column names are ignored, and each call appends v to any value already held
		// instead of replacing it, so a value split over two calls, such as "ERR" then "OR", ends
		// up as "ERROR".
		if ("R_ID".equals(f)) {
			if (id == null)
				id = v;
			else
				id += v;
		} else if ("ENTITY_CODE".equals(f)) {
			if (entityCode == null)
				entityCode = v;
			else
				entityCode += v;
		} else if ("IS_PREFIX".equals(f)) {
			if (isPrefix == null)
				isPrefix = v;
			else
				isPrefix += v;
		} else if ("RULE_ID".equals(f)) {
			if (ruleId == null)
				ruleId = v;
			else
				ruleId += v;
		} else if ("RULE_TITLE".equals(f)) {
			if (ruleTitle == null)
				ruleTitle = v;
			else
				ruleTitle += v;
		} else if ("NEW_LEVEL".equals(f)) {
			if (newLevel == null)
				newLevel = v;
			else
				newLevel += v;
			// The level is recomputed after each fragment, so only the text as it stands after the
			// last fragment decides msgLevel.
			updateMsgLevel();
		} else if ("REPORT_TYPE".equals(f)) {
			if (reportType == null)
				reportType = v;
			else
				reportType += v;
		} else if ("DEPT_CODE".equals(f)) {
			if (deptCode == null)
				deptCode = v;
			else
				deptCode += v;
		}
	}

	@Override
	public void writeTo(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		// RULE_GROUP is neither read in appendFieldValue nor written here; ruleGroup is set only
		// through setRuleGroup.
		TableLoader.writeElement(writer, "R_ID", getId());
		TableLoader.writeElement(writer, "ENTITY_CODE", entityCode);
		TableLoader.writeElement(writer, "IS_PREFIX", isPrefix);
		TableLoader.writeElement(writer, "RULE_ID", ruleId);
		TableLoader.writeElement(writer, "RULE_TITLE", ruleTitle);
		TableLoader.writeElement(writer, "NEW_LEVEL", newLevel);
		TableLoader.writeElement(writer, "REPORT_TYPE", reportType);
		TableLoader.writeElement(writer, "DEPT_CODE", deptCode);
		writer.writeEndElement();
	}

	/**
	 * An object of exactly this class is returned as is, not copied; a subclass instance is copied
	 * field by field into a new DefaultRuleLevel, and setNewLevel recomputes msgLevel on the copy.
	 */
	public IRuleLevel createImage() {
		if (this.getClass() == DefaultRuleLevel.class)
			return this;

		DefaultRuleLevel image = new DefaultRuleLevel();
		image.setId(this.getId());
		image.setEntityCode(this.getEntityCode());
		image.setIsPrefix(this.getIsPrefix());
		image.setRuleId(this.getRuleId());
		image.setRuleTitle(this.getRuleTitle());
		image.setNewLevel(this.getNewLevel());
		image.setReportType(this.getReportType());
		image.setDeptCode(this.getDeptCode());
		image.setRuleGroup(this.getRuleGroup());
		return image;
	}

	private void updateMsgLevel() {
		// The level text is matched case-insensitively. Null or empty gives Warning, and "Err"
		// becomes "ERR" and gives Error. Text that matches no known level is printed to System.err
		// with the row id and rule id, and then also falls back to Warning.
		if (StringUtils.isEmpty(newLevel)) {
			msgLevel = MsgLevel.Warning;
		} else {
			String up = newLevel.toUpperCase();
			if ("WARN".equals(up) || "WARNING".equals(up)
					|| "W".equals(up)) {
				msgLevel = MsgLevel.Warning;
			} else if ("FATAL".equals(up)) {
				msgLevel = MsgLevel.Fatal;
			} else if ("ERROR".equals(up) || "ERR".equals(up)) {
				msgLevel = MsgLevel.Error;
			} else if ("NOTE".equals(up)) {
				msgLevel = MsgLevel.Note;
			} else if ("INFO".equals(up) || "DEBUG".equals(up)) {
				msgLevel = MsgLevel.Info;
			} else {
				System.err
						.println("Error NEW_LEVEL = " + newLevel + " @" + getId() + " " + getRuleId());
				msgLevel = MsgLevel.Warning;
			}
		}
	}

	/**
	 * 消息级别。
	 */
	private MsgLevel msgLevel = MsgLevel.Warning;;

	/**
	 * Stays Warning until a level text has been set or appended.
	 */
	@Override
	public MsgLevel getMsgLevel() {
		return msgLevel;
	}

	private String deptCode;

	@Override
	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

}
