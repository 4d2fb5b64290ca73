/*
 * Carries one matching attempt against a document mapping: the candidate X and Y texts, the mapped
 * value, and the taxonomy set used to look up concepts. validateConcepts checks the texts against
 * the XBRL types of the option's X and Y concepts and stores parsed numbers in xNumber and yNumber
 * for numeric concepts. clearValues resets only the two texts between attempts and leaves the
 * numbers and the value in place.
 */
package org.dalvibex.word.template;

import java.math.BigDecimal;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.template.mapping.DocumentMapping;

import system.lang.Decimal;

/**
 * 匹配结果.
 */
public class MatchResult {
	DocumentMapping mapping;

	TaxonomySet dts;

	String xText;
	String yText;

	BigDecimal xNumber;
	BigDecimal yNumber;
	/**
	 * 映射值.
	 */
	String value;

	/**
	 * 映射.
	 */
	public DocumentMapping getMapping() {
		return mapping;
	}

	/**
	 * 映射.
	 * @param value
	 */
	public void setMapping(DocumentMapping value) {
		this.mapping = value;
	}

	/**
	 * 目标分类标准.
	 * @return
	 */
	public TaxonomySet getDTS() {
		return dts;
	}

	/**
	 * 目标分类标准.
	 * @param value
	 */
	public void setDTS(TaxonomySet value) {
		this.dts = value;
	}

	/**
	 * 清除X值和Y值。准备进行新的尝试匹配之用。
	 */
	void clearValues() {
		xText = null;
		yText = null;
	}

	/**
	 * X值.
	 * 
	 * @return
	 */
	public String getX() {
		return xText;
	}

	/**
	 * X值.
	 * 
	 * @param value
	 */
	public void setX(String value) {
		this.xText = value;
	}

	/**
	 * Y值.
	 */
	public String getY() {
		return yText;
	}

	/**
	 * Y值.
	 * 
	 * @param value
	 */
	public void setY(String value) {
		this.yText = value;
	}

	/**
	 * 映射值
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 映射值
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 去掉数字分隔符和末尾的%符号.
	 */
	private String normalizeNumber(String s) {
		// For example, "1,234.5%" becomes "1234.5" and "12，000 " becomes "12000"; only one
		// trailing percent sign, ASCII or full-width, is removed, and null is returned as null.
		if (s != null) {
			s = StringUtils.replace(s, ",", "");
			// 中文逗号
			s = StringUtils.replace(s, "，", "").trim();
			if (s.length() > 0) {
				switch (s.charAt(s.length() - 1)) {
				case '%':
				case '％':
					s = s.substring(0, s.length() - 1);
					break;
				default:
					break;
				}
			}
		}
		return s;
	}

	/**
	 * Returns false at the first text that fails its concept's type check and true otherwise. A
	 * missing taxonomy set, an empty concept name, or a concept that is neither numeric nor a date
	 * type leaves the text unchecked. A date concept needs non-empty text that DataFixer accepts
	 * after fixDateValue.
	 */
	boolean validateConcepts(XmtOption op) {
		// 准备计算
		if (dts != null) {
			// x concept
			if (!StringUtils.isEmpty(op.getXConcept())) {
				XbrlConcept concept = dts.getConcept(op.getXConcept());
				if (concept != null && concept.isSimpleNumeric()) {
					// 尝试转换为数字
					Decimal decimal = Decimal.parse(normalizeNumber(xText));
					// The empty check comes after the parse, so empty text fails whatever the
					// parse returned; xNumber is set only on success, so a failed check keeps any
					// earlier number.
					if (StringUtils.isEmpty(xText) || decimal == null)
						return false;
					xNumber = decimal;
				} else if (concept != null && (concept.isTypeOf(ConceptType.DateTimeItem) || concept.isTypeOf(ConceptType.DateItem))) {
					// 尝试转换为日期
					if (StringUtils.isEmpty(xText) || !DataFixer.isValiateDate(DataFixer.fixDateValue(xText, true)))
						return false;
				}
			}
			// y concept
			if (!StringUtils.isEmpty(op.getYConcept())) {
				XbrlConcept concept = dts.getConcept(op.getYConcept());
				if (concept != null && concept.isSimpleNumeric()) {
					// 尝试转换为数字
					Decimal decimal = Decimal.parse(normalizeNumber(yText));
					if (StringUtils.isEmpty(yText) || decimal == null)
						return false;
					yNumber = decimal;
				} else if (concept != null && (concept.isTypeOf(ConceptType.DateTimeItem) || concept.isTypeOf(ConceptType.DateItem))) {
					// 尝试转换为日期
					if (StringUtils.isEmpty(yText) || !DataFixer.isValiateDate(DataFixer.fixDateValue(yText, true)))
						return false;
				}
			}
		}
		return true;
	}
}
