package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.api.UnitMeasures;
import net.gbicc.xbrl.api.UnitsRegistryPlugin;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.template.mapping.FixedDataType;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.XdmElement;

/**
 * Abstract base for the builders that turn mapped Word content into XBRL facts. It keeps the
 * per-section unit index, the default unit ids and the shared text buffer used for number cleanup.
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private class BuilderHandlerContext extends HandlerContext {
		@Override
		public void sendMessage(XbrlMessage xbrlMessage) {
			// Routes messages raised inside the XBRL core through the builder, so they reach the
			// same sink as the builder's own messages.
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
		
	}

	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<>();
		Map<String, CellValue> extraValues;
		
		/**
		 * Copies only identity fields: conceptName, groupType, id, name, parentId and action.
		 * cellValues starts empty and extraValues stays null. A null group gives a copy with id
		 * "".
		 */
		CellGroupCopy(CellGroup group) {
			if (group != null){
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());
			}
			else
				this.setId("");
		}
	}
	
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	// 变量定义
	
	XbrlInstance instance;
	ContextBuilder contextBuilder;
	/* Fact索引 */
	Map<QName, List<Fact>> factsByName;
	int counter;
	
	protected String sharesUnitId;
	protected String pureUnitId;
	protected String monetaryUnitId;
	/* 默认货币代码 */
	protected String monenyCode = "CNY";
	/*当前小节下已构造的Unit索引*/
	private Map<String, Unit> unitsById;

	/**
	 * 是否使能!
	 */
	boolean enabled = true;
	
	ValidateResult validateResult;
	
	/**
	 * 查找匹配的Fact集合，此处不做查找，总是返回空。
	 * @param name 概念名称。
	 * @param xbrlContext 上下文节点。
	 * @return 匹配的事实。
	 */
	List<Fact> lookupFacts(QName name, String contextId, MapItemType factType, XdmElement xbrlContext, XdmElement itemTemp) {
		// Always returns null, not an empty list, so callers must check for null before iterating.
		return null;
	}
	
	/**
	 * 设置事实的计量单位。
	 * @param child 事实。
	 * @param factType 映射项。
	 * @param concept 事实的概念。
	 */
	protected void bindUnit(Fact child, MapItemType factType, XbrlConcept concept, XdmElement xbrlTable, XdmElement block) {
		// Units are resolved in this order: the template unit cell, then the EPS currency default,
		// then the type-based defaults. A monetary item whose template unit is not a recognised
		// currency still ends up with monetaryUnitId.
		boolean found = false;
		// 读取模板中货币标记。
		if (!StringUtils.isEmpty(factType.getUnitRef()) || factType.getFixedType() != FixedDataType.None) {
			String unitName = StringUtils.EMPTY;
			if (StringUtils.isEmpty(factType.getUnitRef()) == false) {
				// 单位配置：相对于当前单元格的单位引用名称。
				CellValue cell = getCellValue(xbrlTable.getAttributeValue("id"), factType.getUnitRef(), xbrlTable, block);
				if (cell == null) {
					// Falls back to an empty table id when the unit cell is not found under the
					// current table's id.
					cell = getCellValue("", factType.getUnitRef(), xbrlTable, block);
				}
				if (cell != null ) {
					unitName = cell.getValue();
				}
			}
			
			// EPS items with no unit cell are treated as priced in the default currency, for
			// example CNY per share.
			if(factType.getFixedType() == FixedDataType.EPS && StringUtils.isEmpty(unitName)){
				unitName = this.monenyCode;
			}
			
			// 如果提取到单位配置，则直接应用，进行XBRL单位设置。
			if (StringUtils.isEmpty(unitName) == false) {
				// 货币类型
				QName currency = this.parseCurrencyCode(unitName);
				if (concept.isMonetaryItem()) {
					if (currency != null) {
						// 货币项直接设置ISO-4217货币。
						String unitId = this.getIso4217UnitId(currency);
						if (unitId != null) {
							child.setUnitRef(unitId);
							found = true;
						}
					}
				} else if (factType.getFixedType() == FixedDataType.EPS
						|| QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())){
					// 每股收益或者每股单位
					if (currency != null) {					
						child.setUnitRef(getPerShareUnitId(currency));
						found = true;
					}
					
					
				} else if (QNameConstants.decimalItemType.equals(concept.getSchemaTypeName())) {
					// 当指定了单位，则构造货币单位(ISO-4217)！
					if (currency != null ) {
						// TODO 并不是所有有货币名称的都是ISO-4217，这里有很多局限性。
						String unitId = this.getIso4217UnitId(currency);
						if (unitId != null) {
							child.setUnitRef(unitId);
							found = true;
						}
					}
				} 
			}
		}
			
		// Type-based fallback. Monetary and shares items use the preset ids. Other numerics ask
		// the units plugin and fall back to pureUnitId.
		if (found == false) {
			if (concept.isMonetaryItem()) {				
				 // 货币项直接设置ISO-4217货币。
				child.setUnitRef( monetaryUnitId);
			} else if(concept.isSharesItem()) {
				child.setUnitRef(sharesUnitId);
			} else {
				/**解析数值项的单位并设置 */
				
				UnitsRegistryPlugin unitsPlugin = getUnitsPlugin();
				if(unitsPlugin != null){
					UnitMeasures unitMeasures = unitsPlugin.getMeasures(getTaxonomySet(), concept.getSchemaTypeName(), null);
					
					if(unitMeasures != null && unitMeasures.getNumeratorMeasures() != null 
							&& unitMeasures.getNumeratorMeasures().length > 0){
						
						String unit = findOrCreateUnit(unitMeasures);
						
						if(unit != null){
							child.setUnitRef(unit);
							found = true;
						}
					}
				}
				
				/**如果没获取则设置默认单位 */
				if(!found)
					child.setUnitRef(pureUnitId);
			}
		}
	}
	

	/**
	 * 在当前文档中查找或创建单位定义。
	 * @param unitMeasures
	 * @return
	 */
	private String findOrCreateUnit(UnitMeasures unitMeasures) {
		// Reuses any unit already registered in this section with equal measures, so one set of
		// measures yields one unit element. A new unit is only registered when its id resolves to
		// a Unit element, but its id is returned either way.
		if(unitMeasures == null)
			return null;
		
		if(unitMeasures.getNumeratorMeasures() == null || unitMeasures.getNumeratorMeasures().length == 0)
			return null;
		
		if(unitsById != null){
			for(Unit unit : unitsById.values()){			
				if(unitMeasures.isEquals(unit)){
					return unit.getId();
				}
			}
		}
		
		String unitID = getOrCreateUnitBuilder().createUnit(unitMeasures);
		XdmElement element = instance.getOwnerDocument().getElementById(unitID);
		if(element instanceof Unit)
			registerUnit((Unit) element);
		
		return unitID;
	}

	private HashSet<MapItemType> complexRuleItems = new HashSet<MapItemType>();
	/**
	 * 缓存含有复杂计算规则的映射项。
	 * @param factType 映射项。
	 */
	protected void cacheRuleItem(MapItemType factType){
		// Only items with at least one complex rule are kept. The set ignores repeats of the same
		// item.
		if (factType != null && factType.getComplexRules() !=  null && factType.getComplexRules().length > 0) {
			complexRuleItems.add(factType);
		}
	}
	
	/**
	 * Scratch buffer shared by splitNumber and trimNumber. Neither method may run while the other
	 * is using it.
	 */
	StringBuilder numberBuffer = new StringBuilder();

	/**
	 * 处理千分位的数字格式。<br/>
	 */
	public String splitNumber(String text, XbrlConcept concept) {
		if (text == null)
			return text;

		numberBuffer.setLength(0);
		numberBuffer.append(text);
		
		int modifyed = 0;
		// 去除空白和千分位分隔符
		for (int i = text.length() - 1; i > -1; i--) {
			char ch = numberBuffer.charAt(i);
			if (CLRString.isWhitespace(ch)) {
				numberBuffer.deleteCharAt(i);
				modifyed = 1;
			} else if (ch == ',' || ch == '，') {
				numberBuffer.deleteCharAt(i);
				modifyed = 1;
			} else if(ch == '．') {
				numberBuffer.setCharAt(i, '.');
				modifyed = 1;
			}
		}
		
		if (modifyed > 0) {
			text = numberBuffer.toString();
		}

		// 去除内容前导字符。
		if (text.startsWith("约") ) {
			String suffix = text.substring(1);
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
		} else if (text.startsWith("小于") || text.startsWith("大于")) {
			String suffix = text.substring(2);
			// 兼容 小于0.1 情形
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
			else if(suffix.startsWith("等于")){
				// 兼容 大于等于0.1 情形
				suffix = suffix.substring(2);
				if (StringHelper.isDigital(suffix)) {
					return suffix;
				}
			}
		} else if (text.startsWith("不超过")) {
			String suffix = text.substring(3);
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
		}
		
		if (concept != null){ 
			if(concept.isSharesItem()){
				// 去除股票项后缀。
				if((( text.endsWith("股）") || text.endsWith("股)")))){
					// 查找括号位置
					int startIndex = text.indexOf("（");
					if(startIndex == -1){
						startIndex = text.indexOf("(");
					}
					
					if(startIndex != -1){
						String itemText = text.substring(0, startIndex);
						// 前半部分是纯数字，检查括号内是否含有数字。
						if(StringHelper.isDigital(itemText)){
							// Takes the text between the opening bracket and the two-character
							// suffix "股）" or "股)". For example "1000（A股）" gives "A", which holds
							// no digit, so "1000" is returned.
							String suffix = text.substring(startIndex + 1, text.length() - 2).trim();
							boolean numberChar = false; 
							for(int j = 0; j < suffix.length(); j++){
								if(Character.isDigit(suffix.charAt(j))){ 
									numberChar = true;
									break;
								}
							}
							
							// 括号内没有数字，返回数字
							if(!numberChar){
								return itemText;
							}
						}
					}					
				}else if(text.endsWith("股") && text.length() > 2){
					String itemText = text.substring(0, text.length() - 1);
					
					char ch = itemText.charAt(itemText.length() - 1);
					if(ch == 'A' || ch == 'B' || ch == 'H'){
						itemText = itemText.substring(0, itemText.length() - 1);
					}
					
					itemText = StringUtils.replace(itemText , ",", "");
					if(StringHelper.isDigital(itemText)){
						return itemText;
					}					
				}
				
			}
		}
		
		return text;
	}

	/**
	 * 去除数值中的空格。<br/>
	 */
	public String trimNumber(String text) {
		if (text == null) {
			return StringUtils.EMPTY;
		}

		numberBuffer.setLength(0);
		numberBuffer.append(text);
		// 去除空白字符
		for (int i = numberBuffer.length() - 1; i > -1; i--) {
			char ch = numberBuffer.charAt(i);
			if (CLRString.isWhitespace(ch)) {
				numberBuffer.delete(i, i+1);
			}
		}
		
		// Returns the original instance when there was no whitespace.
		return numberBuffer.length() == text.length() ? text : numberBuffer.toString();
	}	
	
	public String trim(String text) {
		return CLRString.trim(text);
	}



	/**
	 * 格式化指定的值。<br/>
	 * @param control 内容控件或为空。
	 * @param info 错误信息。
	 */
	protected String formatValue(String value, XbrlConcept concept,
			MapItemType factType, IWordControl control, DataInfo info) {
		// info is cleared on every call, so flags never carry over from a previous value.
		info.reset();
		String oldVal = value;
		if (StringUtils.isEmpty(value)) {
			value = StringUtils.EMPTY;
			return value;
		}
		
		if(factType != null){
			// 自动格式化机构编码、名称等固定类型
			switch(factType.getFixedType()){
				case CompanyCode:
					value = control != null ? control.text() : value;
					value = value != null ? CLRString.trim(value) : null;
					String newValue = XbrlBuilderBase.formatEntityCode(value);
					if(!StringUtils.isEmpty(value) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				
				case CompanyName:
					// 自动格式化机构名称
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatEntityName(value);
					if(!StringUtils.isEmpty(value ) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				case Token:
					value = control != null ? control.text() : value;
					value = XbrlBuilderBase.formatToken(value);
					break;
				case CodeSegment:
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatCodeSegment(value);
					if(!StringUtils.isEmpty(value ) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				case CreditCode:
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatCreditCode(value);
					if(!StringUtils.isEmpty(value) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				default:
					break;
			}
		}
		
		if (concept != null) {
			if (concept.isSimpleNumeric()) {
				// 去除首尾空格！
				value = CLRString.trim(value);
				// True for both "-" and an empty string, so either yields an empty value.
				if("-".endsWith(value)){
					return StringUtils.EMPTY;
				}
				
				// 千分位符号在模式中已经设置，这里不做处理。
				if (control != null && factType !=null && factType.getFormatStyle() ==  FormatStyle.NoComma && value.contains(",") == false) {
					value.contains("，");
				}
				
				value = this.splitNumber(value, concept);

				if (StringHelper.isDigital(value)) {					 					
					return value;
				}
				// Placeholder text marks the fact as not applicable and clears the value.
				if (StringHelper.isEmptyPlaceholder(value)) {
					info.setApplicable(false);
					value = StringUtils.EMPTY;
					oldVal = StringUtils.EMPTY;		
					return value;
				}
				// 按最后一个字符处理百分号、千分号和括号等
				if(value.length() > 0){
					char ch = value.charAt(value.length() - 1);
					switch (ch) {
						case '%':
						case '％':
							// 百分比类型处理
							String unit = value.substring(0, value.length() - 1);
							BigDecimal num = DataFixer.decimalValueOf(unit);
							if (num == null || (factType != null && factType.isPercentItem())) {
								// 百分比映射项或非数字时，仅去除百分号。
								value = unit;
							} else {
								// 实际百分比是指x.xx%，而XBRL的百分比是指0.xxxx
								value = num.divide(new BigDecimal(100)).toPlainString();
							}
							break;
							
						case '‰':
							// 千分比类型处理
							String unit2 = value.substring(0, value.length() - 1);
							BigDecimal num2 = DataFixer.decimalValueOf(unit2);
							if (num2 != null) {
								value = num2.divide(new BigDecimal(1000)).toPlainString();
							}
							break;
							
						case '）':
						case ')':
							// 括号类型的负数
							if(value.charAt(0) == '(' || value.charAt(0) == '（'){
								// Commas are already gone, so "(1,234)" becomes "-1234".
								value = "-" + value.substring(1, value.length() - 1);
							}
							
							// 其他情况留给后面计算
							break;
							
						default:
							String noSpace = StringUtils.replace(value, " ", "");
							if (Decimal.parse(noSpace) != null) {
								value = noSpace;
								break;
							}
							// Keeps only the text after the MERGEFORMAT marker, and only when that
							// text parses as a number.
							if(value.contains("MERGEFORMAT")){
								String text = "MERGEFORMAT";
								String gText = value.substring(value.indexOf(text) + text.length());
								BigDecimal perBigDecimalValue = Decimal.parse(gText);
								
								if(perBigDecimalValue != null){
									value = gText;
								}
							}
							break;
					}					
				}
								
				// 如果有值必须是数字。也有"不适用"或"适用"的填写结果，此时无需调整。
				if (value.length() > 0 && StringHelper.isDigital(value) == false) {
					BigDecimal sum = null;
					int fIndex = value.indexOf("/");
					// "3年" gives "3".
					if (value.length() > 1 && value.endsWith("年")) {
						String v = value.substring(0, value.length() -1 );
						
						sum = Decimal.parse(v);
						if(sum != null){
							value = v;
						} else {
							info.setApplicable(false);
						}						
					} else if (value.endsWith("元/股")){
						String v = value.replace("元/股", "");
						sum = Decimal.parse(v.trim());
						if(sum != null){
							value = v;		
						} else {							
							value = oldVal.trim();
							info.setApplicable(false);
						}
					} else if(fIndex != -1){
						try {
							BigDecimal left = BigDecimalConstants.valueOf(value.substring(0, fIndex).trim());
							BigDecimal right = BigDecimalConstants.valueOf(value.substring(fIndex + 1));
							
							value = left.divide(right).toPlainString();
							return value;
						} catch(Exception ex){
							info.setApplicable(false);
							return value;
						} 
					} else if(value.endsWith("百分点")){
						String v = value.replace("个百分点", "");
						if(v.charAt(v.length() - 1) == '点' && v.length() != 3){
							v = value.replace("百分点", "");
						}
						
						if(v.startsWith("增加")){
							v = StringUtils.replace(v, "增加", "");
						} else if(v.startsWith("减少")){
							v = "-" + StringUtils.replace(v, "减少", "");
						} else if(v.startsWith("上升")){
							v = StringUtils.replace(v, "上升", "");
						} else if(v.startsWith("下降")){
							v = "-" + StringUtils.replace(v, "下降", "");
						} else if(v.startsWith("降低")){
							v = "-" + StringUtils.replace(v, "降低", "");
						} else if(v.startsWith("提高")){
							v = StringUtils.replace(v, "提高", "+");
						} 
						
						sum = Decimal.parse(v.trim());
						if (sum != null) {
							// 百分点 = 增加（减少）的百分比，即1个百分点=1%。
							if (!BigDecimal.ONE.equals(factType.getBaseScale())) {
								if (factType.getFormatStyle() == FormatStyle.PercentChange) {
									return v;
								}
								return v;
							}
							value = sum.divide(BigDecimal.valueOf(100)).toPlainString();
						} else {
							value = oldVal.trim();
							info.setApplicable(false);
						}
						
					} else if(concept.isSharesItem() && value.endsWith("股")){
						
						String v = value.replace("股", "");
						sum = Decimal.parse(v.trim());
						
						if(sum == null){
							if(value.endsWith("A股")){
								v = value.replace("股", "");
								sum = Decimal.parse(v.trim());
							}					
						}
						
						if(sum != null){
							value = v;
						} else {
							value = oldVal.trim();
							info.setApplicable(false);
						}
						
					} else if (value.endsWith("）") || value.endsWith(")")) {											
						MutableString sb = new MutableString();
						String text = StringHelper.getPrimaryText(value, sb);
						// The number in front of the brackets is used unless the bracketed text
						// names a currency.
						if (!isCurrencyName(sb.value)) {
							sum = Decimal.parse(text.trim());
							if (sum != null) {
								return text;
							}
						}
						value = oldVal.trim();
						info.setApplicable(false);
					} else {
						value = oldVal.trim();
						info.setApplicable(false);
					}
				} 
			} else if (concept.isTypeOf(ConceptType.DateItem)
					|| concept.isTypeOf(ConceptType.DateTimeItem)) {
				// 年, 月, '.' and '/' become '-'. For example "2020年1月2日" gives "2020-1-2" before
				// date parsing.
				value = CLRString.trimAll(StringUtils.replaceChars(value, "年月.//", "----"));
				if(oldVal != value){
					value = value.replace("日", "");
				}
				// Text longer than ten characters cannot be a plain date, so the original text is
				// returned.
				if(value.length() <= 10){
					Date date;
					try {
						// gYear values are returned without parsing.
						if (concept.isTypeOf(ConceptType.GYearItem)) {
							if (value != null && value.length() == 4)
								return value;
							else
								return value;
						}

						date = StringHelper.tryParseDate(value);
						if(date != null){
							value = date.toString();
							return value;
						} else {
							// Unparseable dates are flagged as a format error, but the cleaned
							// text is still returned.
							info.setFormatError(true);
							return value;
						}
					} catch (Exception e) {
						return value;
					}
				}else {
					value = oldVal;
					return value;
				}
			} else if(concept.isTypeOf(ConceptType.TimeItem)){
				value = StringHelper.normalizeTime(value);
			} else if (concept.isTypeOf(ConceptType.BooleanItem)) {
				String trimmed = CLRString.trim(value);
				if ("true".equals(trimmed) || "是".equals(trimmed)  || "适用".equals(trimmed)) {
					value = "true";
				} else if ("false".equals(trimmed) || "否".equals(trimmed) || "不适用".equals(trimmed)) {
					value = "false";
				} else if("/".equals(trimmed) || "——".equals(trimmed)){
					value = "";
				}else {
					String primaryText = StringHelper.getPrimaryText(trimmed, null);
					if("是".equals(primaryText) || "适用".equals(primaryText)){
						value = "true";
					} else if("否".equals(primaryText) || "不适用".equals(primaryText)){
						value = "false";
					} else if(primaryText.length() <= 3 && primaryText.startsWith("是")){
						value = "true";
					} else if(primaryText.length() <= 3 && primaryText.startsWith("否")){
						value = "false";
					}
						
				}
			}  else if (factType != null) {
				// Other types are normalised only for the two date format styles.
				switch(factType.getFormatStyle()) {
					case DateYearMonthDay:
					case DateUSA:
						value = StringHelper.normalizeTime(value);
						break;
					default:
						break;
				}
			}
		}
		return value;	
	}
}
