/*
 * Holds a tuple's primary-key definition and decides whether two tuple facts are the same record.
 * parse splits the definition into TupleKeyItems, one per listed concept, each tied to the tuple's
 * mapped child item and its axis values. For each key item, IsEqualTuple takes the fact under the
 * item's built context from both tuples and compares them. Text items are compared after HTML
 * removal, whitespace removal and primary-text extraction; other facts go through
 * isDuplicateExceptParent. The tuple with local name
 * DongShiJianShiGaoJiGuanLiRenYuanJiBenQingKuang also gets gender and position checks, and equals
 * and hashCode compare key definitions for TupleCounter.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.text.Html2Text;

public class TupleKey {
	
	private static final Logger logger = Logger.getLogger(TupleKey.class);
	
	private String tupleConceptName;
	private XbrlConcept tupleConcept;
	
	private static Set<String> ignoreAuxWords = new ConcurrentSkipListSet<String>();
	static {
		ignoreAuxWords.add("辞职");
		ignoreAuxWords.add("离任");
		ignoreAuxWords.add("离职");
		ignoreAuxWords.add("离世");
		ignoreAuxWords.add("退休");
		ignoreAuxWords.add("卸任");
		ignoreAuxWords.add("就任");
		ignoreAuxWords.add("现任");
		ignoreAuxWords.add("独立董事");
		ignoreAuxWords.add("董事");
		ignoreAuxWords.add("独董");
		ignoreAuxWords.add("监事");
		
		ignoreAuxWords.add("兼");
	}
	
	/**
	 * Returns true for an empty string, for any string containing one of the set's words, and for
	 * any string containing 原, 注 or 年; "离任董事" is ignored because it contains "离任", while "经理" is
	 * not.
	 */
	public static boolean ignoreAux(String aux) {
		if (StringUtils.isEmpty(aux) || ignoreAuxWords.contains(aux)) {
			return true;
		}
		
		for (String s : ignoreAuxWords) {
			if (aux.contains(s)) {
				return true;
			}
		}
		
		if (aux.contains("原") || aux.contains("注") || aux.contains("年")) {
			return true;
		}
		
		return false;
	}
	
	public String getTupleConceptName() {
		return this.tupleConceptName;
	}
	
	XbrlConcept getTupleConcept() {
		return this.tupleConcept;
	}
	void setTupleConcept(XbrlConcept value) {
		this.tupleConcept = value;
	}
	private String primaryConcept;
	public String getPrimaryConcept() {
		return this.primaryConcept;
	}
	void setPrimaryConcept(String value) {
		this.primaryConcept = value;
	}
	
	/**
	 * Items without a mapped item are skipped, and the name is compared with the mapped item's
	 * concept, not with the resolved XbrlConcept.
	 */
	public boolean isKeyItem(String concpetName) {
		for(TupleKeyItem item : this.parsedPrimaryItems) {
			if (item.getMapItem() == null) {
				continue;
			}
			
			if (StringUtils.equals(concpetName, item.getMapItem().getConcept())) {
				return true;
			}
		}
		
		return false;
	}
	
	private List<TupleKeyItem> parsedPrimaryItems;
	public List<TupleKeyItem> getParsedPrimaryItems() {
		if (this.parsedPrimaryItems == null) {
			this.parsedPrimaryItems = new ArrayList<TupleKeyItem>();
		}
		return this.parsedPrimaryItems;
	}
	
	public boolean IsEqualTuple(Fact left, Fact right, ContextBuilder contextBuilder) {
		return IsEqualTuple(  left,   right,contextBuilder,  null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean IsEqualTuple(Fact left, Fact right, ContextBuilder contextBuilder, List<Fact> tuples) {
		// A key with no items never matches, so in PrimaryKey counting every fact becomes a new
		// record.
		if (this.getParsedPrimaryItems().size() == 0) {
			return false;
		}
		
		// Only the left fact's local name decides the person-tuple handling; the aux holders are
		// passed to getPrimaryText and their values are later handed to isGenderMatch.
		boolean isLegalPerson = left.getLocalName().equals("DongShiJianShiGaoJiGuanLiRenYuanJiBenQingKuang");
		
		MutableString leftAux = isLegalPerson ? new MutableString() : null;
		MutableString rightAux = isLegalPerson ? new MutableString() : null;
		
		List<TupleKeyItem> ts = this.getParsedPrimaryItems();
		for(TupleKeyItem t : ts) {
			// Key facts are taken only under this context. The first fact with that context ref is
			// used.
			// A key item whose concept was not found has no key facts to compare.
			if (t.getConcept() == null) {
				return false;
			}
			String ref = contextBuilder.build(t.getConcept(), t.getMapItem());
			
			Fact leftFact = null;
			Fact rightFact = null;
			QName pn = t.getConcept().getQName();
			
			for (Fact lf : (List<Fact>) (List) left.getFacts(pn)) {
				if (StringHelper.equals(lf.getContextRef(), ref)) {
					leftFact = lf;
					break;
				}
			}
			
			for (Fact rf : (List<Fact>) (List) right.getFacts(pn)) {
				if (StringHelper.equals(rf.getContextRef(), ref)) {
					rightFact = rf;
					break;
				}
			}
			
			// Trimming rewrites the facts' text in place, so the compared tuples keep the trimmed
			// text afterwards.
			if (leftFact != null) {
				leftFact.setInnerText(leftFact.getInnerText().trim());
			}
			if (rightFact != null) {
				rightFact.setInnerText(rightFact.getInnerText().trim());
			}
			
			if (leftFact == null || rightFact == null) {
				return false;
			}
			
			if (leftFact.isItem() == true && rightFact.isItem() == true) {
				// CEqual and UEqual must both hold before any values are compared.
				if (!leftFact.CEqual(rightFact) || leftFact.UEqual(rightFact) == false) {
					return false;
				}
				// For a non-numeric item the text comparison settles this key item. When it
				// matches, the next key item is compared.
				if (!leftFact.isSimpleNumeric()) {
					String leftValue = Html2Text.toText(leftFact.getInnerText());
					String rightValue = Html2Text.toText(rightFact.getInnerText());
					
					if (StringUtils.equals(leftValue, rightValue)) {
						continue;
					}
					
					// 清除空格、换行符之后的字符串
					leftValue = CLRString.trimAll(leftValue);
					rightValue = CLRString.trimAll(rightValue);
					
					if (StringUtils.equals(leftValue, rightValue)) {
						continue;
					}
					
					String leftPrimaryText = StringHelper.getPrimaryText(leftValue, leftAux);
					String rightPrimaryText = StringHelper.getPrimaryText(rightValue, rightAux);
					
					// An empty primary text on the left never matches, even when the right one is
					// empty too.
					if (StringUtils.isEmpty(leftPrimaryText) || leftPrimaryText.equals(rightPrimaryText) == false) {
						return false;
					}
					
					if (isLegalPerson) {
						if (isGenderMatch(left, right, leftAux.value, rightAux.value)  == false) {
							return false;
						}
					} 
					
					// 判断重复的记录 是否已经存在当前报告，如果存在那么当前的记录重复了
					if (tuples!= null && ts.size() == 1) {
						for (Fact tu : tuples) {
							if (tu != left && tu != right) {
								Fact tuFact = null;
								for (Fact tuF : (List<Fact>) (List) tu.getFacts(pn)) {
									if (StringHelper.equals(tuF.getContextRef(), ref)) {
										tuFact = tuF;
										break;
									}
								}
								if (tuFact != null) {
									String tuValue= Html2Text.toText(tuFact.getInnerText());
									tuValue = CLRString.trimAll(tuValue);
									if (StringUtils.equals(tuValue, rightValue)) {
										return false;
									}
								}
							}
						}
					}

					// If another tuple has key text A and a single position fact B, then a right
					// value of "A（B）" makes the pair unequal.
					if (tuples != null && ts.size() == 1 && isLegalPerson) {
						if (isPositionMatch(left, right, tuples, pn, ref, rightValue)) {
							return false;
						}
					}
					
					// Matched keys are logged only on Windows.
					if (SystemUtils.IS_OS_WINDOWS) {
						logger.info("tuple primary key equals: " + leftValue + " ~ " + rightValue);
					}
					continue;
				}
			}
			// Numeric items, and key facts that are not both items, are settled by this
			// comparison.
			if(leftFact.isDuplicateExceptParent(rightFact, true) == false) {
				return false;
			} 
		}	
		
		return true;
	}
	
	/**
	 * 比较两者之间的性别是否匹配。
	 */
	boolean isGenderMatch(Fact left, Fact right, String leftValue, String rightValue) {
		Fact fact2 = null;
		
		String gender;
		
		// The right aux text is tried first, and the gender fact is then read from the other
		// tuple, so a right aux of "男" is checked against the left tuple's gender fact.
		if ("男".equals(rightValue) || "女".equals(rightValue)) {
			gender = rightValue;
			fact2 = left;
		} else if ("男".equals(leftValue) || "女".equals(leftValue)) {
			gender = leftValue;
			fact2 = right;
		} else {
				// 无法确定性别
			return true;
		}
		
		XbrlConcept conceptGender = left.getOwnerDTS().getConcept("clcid-cgi:DongShiJianShiGaoJiGuanLiRenYuanXingBie");
		// A missing gender concept or gender fact cannot contradict the pair, so both count as a
		// match.
		if (conceptGender == null) {
			return true;
		}
		Fact genderFact = fact2.getSingleFact(conceptGender.getQName());
		if (genderFact == null) {
			return true;
		}
		
		if(gender.equals(genderFact.getInnerText())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 判断职务是不是匹配。
	 * @param left 第一个tuple
	 * @param right 第二个tuple
	 * @param tuples 其他tuple
	 * @param pn 数据元素
	 * @param ref 上下文引用id
	 * @param rightValue  对比值。
	 * @return 如果匹配返回true，否则false
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean isPositionMatch(Fact left, Fact right, List<Fact> tuples, QName pn, String ref, String rightValue) {
		// Only other tuples with exactly one position fact are checked, and without the position
		// concept nothing matches.
		XbrlConcept conceptPosition = left.getOwnerDTS().getConcept("clcid-cgi:DongShiJianShiGaoJiGuanLiRenYuanZhiWu");

		if (conceptPosition == null) {
			return false;
		}
		
		for (Fact tu : tuples) {
			if (tu != left && tu != right) {
				Fact tuFact = null;
				for (Fact tuF : (List<Fact>) (List) tu.getFacts(pn)) {
					if (StringHelper.equals(tuF.getContextRef(), ref)) {
						tuFact = tuF;
						break;
					}
				}
				
				if (tuFact != null) {
					String tuValue= Html2Text.toText(tuFact.getInnerText());
					tuValue = CLRString.trimAll(tuValue);
					
					List<Fact> positions = (List<Fact>) (List) tu.getFacts(conceptPosition.getQName());
					if (positions.size() != 1) {
						continue;
					}
					
					String positionValue = Html2Text.toText(positions.get(0).getInnerText());
					positionValue = CLRString.trimAll(positionValue);
					
					if (StringUtils.equals(tuValue + "（" + positionValue + "）", rightValue)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * The taxonomy set comes from the builder when one is given; with none, items keep null
	 * concepts and no missing-concept error is logged.
	 */
	public static TupleKey Parse(ITuple tuple, IXbrlBuilder xbrlBuilder) {
		TaxonomySet dts = null;
		if (xbrlBuilder != null) {
			dts = xbrlBuilder.getTaxonomySet();
		}
		return parse(tuple, dts);
	}
	
	public static TupleKey parse(ITuple tuple, TaxonomySet dts) {
		TupleKey tk = new TupleKey();
		tk.tupleConceptName = tuple.getConcept();

		if (dts != null) {
			tk.setTupleConcept(dts.getConcept(tuple.getConcept()));
		}
		
		tk.setPrimaryConcept(tuple.getPrimaryConcept());
		
		
		// 分解主键
		String[] parts = StringUtils.split(tk.getPrimaryConcept(), ';');
		// 兼容错误写法
		if (parts.length == 1 && tk.getPrimaryConcept().contains("|")) {
			parts = StringUtils.split(tk.getPrimaryConcept(), '|');
		}
		for(String p : parts) {
			p = p.trim();
			
			if (StringUtils.isEmpty(p)) {
				continue;
			} else {
				// 检查这个concept有没有
				XbrlConcept concept = null;
				if (dts != null) {
					concept = dts.getConcept(p);
				}
				if (concept == null && dts != null) {
					 LoggingService.Error("主键元素没有找到: " + p);
				}
				
				// An item is added even when its concept is unresolved, and IsEqualTuple then
				// returns false for every pair.
				TupleKeyItem item = new TupleKeyItem();
				item.setConcept(concept);
				
				// 准备查询与概念相关联的数据项。
				if (tuple.getChildren() != null) {
					// The first MapItemType child with the same concept name supplies the mapped
					// item and axis values; later matches are ignored.
					for(IMapInfo ii : tuple.getChildren()) {
						if ((ii instanceof MapItemType) == false) {					
							continue;
						}
						MapItemType mi = (MapItemType)ii;
						if (mi == null) {
							continue;
						}
						if (StringHelper.equals(mi.getConcept(), p)) {
							item.setMapItem(mi);
							
							if (mi.getAxisValues() != null && mi.getAxisValues().size() > 0) {
								item.getAxisValues().addAll(mi.getAxisValues());
							}
							
							break;
						}
					}
				}
				
				tk.getParsedPrimaryItems().add(item);
			}
		}
		
		return tk;
	}

	/**
	 * The hash depends only on the tuple concept's QName; equal keys share it because equals
	 * requires the same tuple concept object.
	 */
	@Override public int hashCode() {
		return this.getTupleConcept().getQName().hashCode();
	}
	@Override public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if ((obj instanceof TupleKey) == false) {
			return false;
		}
		
		TupleKey other = (TupleKey)obj;
		if (this == obj) {
			return true;
		}
		
		// The tuple concepts are compared by reference.
		if (this.getTupleConcept() != other.getTupleConcept()) {
			return false;
		}
		
		if (this.getParsedPrimaryItems().size() != other.getParsedPrimaryItems().size()) {
			return false;
		}
		
		// With the counts equal, each item of this key must find an IsEquals partner in the other.
		for (TupleKeyItem item : this.getParsedPrimaryItems()) {
			boolean find = false;
			for (TupleKeyItem item2 : other.getParsedPrimaryItems()) {
				if (item.IsEquals(item2)) {
					find = true;
					break;
				}
			}
			
			if (!find) {
				return false;
			}
		}
		
		return true;
	}	
}
