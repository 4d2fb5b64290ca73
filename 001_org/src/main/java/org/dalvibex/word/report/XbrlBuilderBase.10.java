package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.ControlFormulaContext;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import system.lang.CLRString;
import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;

/**
 * 文件 XbrlBuilderBase.java。
 * 
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements
		IXbrlBuilder {
	private static final Logger logger = Logger
			.getLogger(XbrlBuilderBase.class);

	/** XBRL实例。 */
	XbrlInstance instance;
	/** XBRL上下文构造器。 */
	ContextBuilder contextBuilder;

	/** 文档映射。 */
	DocumentMapping mapping;

	Map<QName, List<Fact>> factsByName;

	private Set<String> assertionIds = new HashSet<String>();

	int counter;

	boolean enabled = true;

	protected WordDocument _activeDocument;

	private class BuilderHandlerContext extends HandlerContext {
		private BuilderHandlerContext() {
		}

		public void sendMessage(XbrlMessage msg) {
			XbrlBuilderBase.this.sendMessage(msg);
		}
	}

	@Override
	public String executeFormula(String xpath, String value, IMapInfo item) {
		// A null compiled expression is treated like a failed compile: the error is logged and
		// null is returned without evaluating.
		ControlFormulaContext fcontext = mapping.compileXPath(xpath, item);
		if (fcontext == null || fcontext.getCompiledExpression() == null) {
			logger.error("item.xpath = null" + item + " " + xpath);
			return null;
		}
		try {
			Expression exp = fcontext.getCompiledExpression();
			boolean success = true;
			// The variable "value" is bound to the passed-in text. Any other variable comes first
			// from the active template's property, then from the fact behind a content control of
			// the same name.
			for (String vname : fcontext.getVariables()) {
				if ("value".equals(vname)) {
					exp.bindVariable(IQName.get(vname), new SingleString(value));
					continue;
				}
				ResultSequence v2 = getActiveTemplate()
						.getPropertyXPathValue(vname);
				if (v2 == null) {
					// 变量值可能存储在内容控件中。
					IWordControl cc = this._activeDocument
							.getContentControlFromName(vname);
					if (cc != null && cc.getTargetFact() != null) {
						String value2 = cc.getTargetFact().getInnerText();
						v2 = new ResultSequence();
						v2.addItem(new SingleString(value2));
					}
				}
				if (v2 == null) {
					logger.warn("xpath variable value not found: " + vname
							+ " xpath: " + xpath + " " + item);
					success = false;
					// One unresolved variable stops binding, and the formula returns null instead
					// of evaluating with a gap.
					break;
				}
				exp.bindVariable(IQName.get(vname), v2);
			}
			if (!success) {
				return null;
			}
			// No context item is set, so the result depends only on the bound variables.
			exp.setCurrentItem(null);
			ItemSequence rs = exp.evaluate();
			// Only the first result item is returned; an empty result gives null.
			if (rs.moveToNextItem()) {
				return rs.getString();
			}
		} catch (Throwable e) {
			logger.error("execute formula " + xpath, e);
		}
		return null;
	}

	boolean isCurrencyName(String value) {
		value = CLRString.trimAll(value);
		if (value.startsWith("其中：") || value.startsWith("其中:")) {
			// Drops the three-character prefix, e.g. "其中：美元" becomes "美元".
			value = value.substring(3);
		}
		if (!StringUtils.isEmpty(getDefaultCurrencyCode(value))) {
			return true;
		}
		if (value.endsWith("元") || value.endsWith("卢布") || value.endsWith("卢比")
				|| value.endsWith("镑") || value.endsWith("盾")
				|| value.endsWith("币") || value.contains("币种")) {
			return true;
		}
		String[] suffixs = getCurrencySuffix();
		if (suffixs != null && suffixs.length > 0) {
			for (String s : suffixs) {
				if (value.endsWith(s) || s.endsWith(value)) {
					return true;
				}
			}
		}
		// The repository lookup is skipped when no repository is available.
		Repository db = getServerContext().getRepository();
		if (db != null) {
			String name = db.getCurrencyCode(value, null);
			if (!StringUtils.isEmpty(name)) {
				return true;
			}
		}
		if (isIncludeCountryName(value)) {
			return true;
		}
		if (getFuzzyCurrency(value, null) != null)
			return true;
		return false;
	}

	/**
	 * Null or empty names are ignored, and repeated names are kept once.
	 */
	void addCollectedName(String name) {
		if (!StringUtils.isEmpty(name)) {
			assertionIds.add(name);
		}
	}
	
	/**
	 * 单元组副本信息。
	 * 
	 */
	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> extraValues;

		/**
		 * Copies only the group's identity fields, not its cell values. A null source yields a
		 * copy whose id is "".
		 */
		CellGroupCopy(CellGroup src) {
			if (src != null) {
				this.setConceptName(src.getConceptName());
				this.setGroupType(src.getGroupType());
				this.setId(src.getId());
				this.setName(src.getName());
				this.setParentId(src.getParentId());
				this.setAction(src.getAction());
			} else {
				this.setId("");
			}
		}
	}
}
