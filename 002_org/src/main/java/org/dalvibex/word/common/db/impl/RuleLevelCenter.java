package org.dalvibex.word.common.db.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.IRow;
import org.dalvibex.word.common.db.IRuleLevel;
import org.dalvibex.word.common.db.NormalRepository;
import org.dalvibex.word.common.db.XdbTable;

/**
 * Holds the rule level table, which overrides the message level of a rule for a company, report
 * type and department. The table is read once at construction; a reload builds a new center.
 */
public class RuleLevelCenter {
	static final String TABLE_NAME = "XDB_RULE_LEVEL";

	private final List<IRuleLevel> ruleLevels = new ArrayList<>();

	public RuleLevelCenter(NormalRepository repository, ServerContext serverContext) {
		XdbTable table = new TableLoader(repository, serverContext).loadXml(TABLE_NAME, new MutableInt());
		if (table != null) {
			for (IRow row : table.getRows()) {
				if (row instanceof IRuleLevel) {
					ruleLevels.add((IRuleLevel) row);
				}
			}
		}
	}

	/**
	 * Returns the row that best fits the rule: an exact rule id beats a prefix and a longer prefix
	 * beats a shorter one; then a row naming the company beats one for every company. Null when no
	 * row fits.
	 */
	public IRuleLevel find(String identifier, String reportType, String assertionId, String deptCode) {
		if (StringUtils.isEmpty(assertionId)) {
			return null;
		}
		IRuleLevel best = null;
		int bestScore = -1;
		for (IRuleLevel rule : findAll(identifier, reportType, deptCode)) {
			String ruleId = StringUtils.trimToEmpty(rule.getRuleId());
			if (ruleId.isEmpty()) {
				continue;
			}
			int score;
			if (rule.isPrefix()) {
				if (!assertionId.startsWith(ruleId)) {
					continue;
				}
				score = ruleId.length() * 2;
			} else {
				if (!assertionId.equals(ruleId)) {
					continue;
				}
				score = Integer.MAX_VALUE / 2;
			}
			if (!StringUtils.isBlank(rule.getEntityCode())) {
				score++;
			}
			if (score > bestScore) {
				best = rule;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * Returns every row for the company and report type in table order. A blank company, report
	 * type or department in a row matches any value, and so does a blank department asked for.
	 */
	public List<IRuleLevel> findAll(String identifier, String reportType, String deptCode) {
		List<IRuleLevel> result = new ArrayList<>();
		for (IRuleLevel rule : ruleLevels) {
			if (matches(rule.getEntityCode(), identifier) && matches(rule.getReportType(), reportType)
					&& (matches(rule.getDeptCode(), deptCode) || StringUtils.isBlank(deptCode))) {
				result.add(rule);
			}
		}
		return result;
	}

	private static boolean matches(String ruleValue, String value) {
		return StringUtils.isBlank(ruleValue) || StringUtils.trimToEmpty(ruleValue).equals(StringUtils.trimToEmpty(value));
	}
}
