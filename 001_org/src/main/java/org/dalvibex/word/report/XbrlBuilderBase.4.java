package org.dalvibex.word.report;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.XbrlSchema;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.CellDataType;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.ScaleCellValue;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * Abstract base that turns mapped Word values into XBRL facts, builds and compiles mapped rules,
 * and writes the instance and its documents to storage.
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements
		IXbrlBuilder {

	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	ExtendBuilder extendBuilder = null;
	XbrlInstance instance = null;

	ContextBuilder contextBuilder;

	DocumentMapping mapping;
	protected XmtTemplate _template;
	protected TaxonomySet _dts;

	Map<QName, List<Fact>> factsByName;
	boolean built;
	int buildCount;
	boolean formatEnabled = true;
	String currentKey;
	HashSet<String> excludedNames;
	ValidateResult validateResult;
	boolean consumed;
	WordProcessContext processContext;

	/**
	 * Normalises a list of codes or code ranges. Full-width and tilde dashes become '-', one blank
	 * on each side of a dash is dropped, entries are joined with '、'. For example " A ～ B，C" gives
	 * "A-B、C" if every segment passes isEntityCode.
	 */
	public static String formatCodeSegment(String value) {
		if (StringUtils.isEmpty(value))
			return "";

		value = CLRString.trim(value);
		value = StringUtils.replace(value, "－", "-");
		value = StringUtils.replace(value, "~", "-");
		value = StringUtils.replace(value, "～", "-");
		int index = StringUtils.indexOf(value, '-');
		for (; index != -1;) {
			// A dash at the start or end rejects the whole value, not just that entry.
			if (index == 0 || index == value.length() - 1)
				return "";

			// Only one whitespace character after the dash is removed. index + 1 is in range
			// because the dash is not the last character.
			if (CLRString.isWhitespace(value.charAt(index + 1))) {
				value = new StringBuilder(value).delete(index + 1, index + 2).toString();
			}
			// After deleting the character before the dash, index-- keeps index on the dash.
			if (CLRString.isWhitespace(value.charAt(index - 1))) {
				value = new StringBuilder(value).delete(index - 1, index).toString();
				index--;
			}

			// 同时存在多个-，允许。
			int find = StringUtils.indexOf(value, '-', index + 1);
			index = -1;
			if (find > -1)
				index = find;
		}

		String[] oldValues = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> newValues = new ArrayList<String>();
		char sep = '、';
		for (int i = 0; i < oldValues.length; i++) {
			String str = oldValues[i];
			String[] segs = StringUtils.split(str, '-');
			for (String s : segs) {
				// One invalid segment anywhere rejects the whole input with "".
				if (!isEntityCode(s)) {
					return "";
				}
			}
			newValues.add(str);
		}
		return StringUtils.join(newValues.toArray(new String[0]), sep);
	}

	/**
	 * Only unifies separators, with no validation. For example "a, b；c" gives "a、b、c".
	 */
	public static String formatCreditCode(String value) {
		if (StringUtils.isEmpty(value))
			return "";

		value = CLRString.trim(value);

		String[] oldValues = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> newValues = new ArrayList<String>();
		char sep = '、';
		for (int i = 0; i < oldValues.length; i++) {
			newValues.add(oldValues[i]);
		}
		return StringUtils.join(newValues.toArray(new String[0]), sep);
	}

	/**
	 * Logs each missing mulRef name once per builder, however often it is hit.
	 */
	private void recordMissingRef(String name) {
		if (excludedNames == null)
			excludedNames = new HashSet<String>();
		if (excludedNames.contains(name) == false) {
			excludedNames.add(name);
			LoggingService.Error(name + " mulRef not found. return.");
		}
	}

	/**
	 * Steps run in a fixed order: digit normalisation, option mapping, group options,
	 * percent-change trimming, sign switch, antonym sign, base scale, then mulRef or cell scale.
	 * scale is reset to 1 and reports the factor applied last. item must not be null, because it
	 * is dereferenced from the select check on.
	 */
	String formatValue2(IWordControl ctrol, String baseValue, MapItemType item, XdmElement itemElem, GenericMutable<BigDecimal> scale) {
		scale.value = BigDecimal.ONE;
		String newValue = baseValue;
		if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isSimpleNumeric()) {
			newValue = CurrencyValue.toAnsiDigitals(newValue);
		}

		if(!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(item.getSelectOptions())) {
			XmtSelect sel = this._template.getOptions().getSelectById(item.getSelectOptions());
			if(sel != null) {
				// Currency items return early after stripping a leading "其中" and colon, skipping
				// every sign and scale step. For example "其中：人民币" gives "人民币".
				if("currency".equals(item.getKeyCode(KeyActionType.ContentType))){
					newValue = CLRString.trim(newValue);
					if(newValue.startsWith("其中")) {
						newValue = newValue.substring(2).trim();
						if(newValue.startsWith(":") || newValue.startsWith("：")) {
							newValue = newValue.substring(1).trim();
						}
					}
					return newValue;
				}
				String ss = sel.getValue(newValue);
				if (ss.equals("空"))
					ss = "";

				if (sel.isCombined()) {
					return matchOptions(ctrol, newValue, item, itemElem, scale, sel);
				}

				if ("_buildInISO4217".equals(sel.getId()) && ss != null) {
					ss.equals(newValue);
				}
				// 未匹配到选项时原样返回，去除首尾空白
				if (newValue == ss)
					ss = CLRString.trim(ss);
				newValue = ss;
			}
		}

		if (!StringUtils.isEmpty(item.getGroupOptions())) {
			if (!StringUtils.isEmpty(newValue)) {
				XmtSelect sel = _template.getOptions().getSelectById(
						item.getSelectOptions());
				if (sel != null) {
					String seperator = StringUtils.isEmpty(sel
							.getOptionSeparator()) ? "|" : sel
							.getOptionSeparator();
					StringBuilder newOption = new StringBuilder();
					// Tokens are split on tab if any tab is present, otherwise on spaces. Unmapped
					// tokens are dropped. If none map, the value is left unchanged.
					char spliter = newValue.contains("\t") ? '\t' : ' ';
					String[] oldValues = StringUtils.split(newValue, spliter);
					for (String oldValue : oldValues) {
						String newText = sel.getValue(oldValue);
						if (!StringUtils.isEmpty(newText)) {
							if (newOption.length() == 0)
								newOption.append(newText);
							else
								newOption.append(seperator).append(newText);
						}
					}
					if (newOption.length() > 0)
						newValue = newOption.toString();
				}
			}
		}

		if (item.getFormatStyle() == FormatStyle.PercentChange) {
			if (!StringUtils.isEmpty(newValue)) {
				newValue = StringHelper.trimPercentChange(newValue);
			}
		}

		// Recorded so a negative base scale is not applied on top of this negation.
		boolean isSignSwitch = false;
		if (item.hasKeyAction(KeyActionType.SignSwitch)) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				newValue = v.multiply(MapItemType.Negated).toPlainString();
				isSignSwitch = true;
			}
		}

		// The Dummy key "IgnoreAntonym" turns off antonym negation for this item.
		boolean isAntonymNegated = ctrol != null && ctrol.isAntonymNegated() && !item.hasKeyCode(KeyActionType.Dummy, "IgnoreAntonym");
		boolean isLockSign = false;
		if (isAntonymNegated) {
			MapSection section = item.getTrueSection();
			isLockSign = section != null && section.hasKeyAction(KeyActionType.LockSign);

			if (section != null && section.hasKeyAction(KeyActionType.SignRefStatement)) {
				WdTable table = XdmHelper.getOwnerTable(ctrol.getDom());
				if (table != null && table.isRefStatementItemFound()) {// 跟随索引标签正负号，不再跟随实际反义词
					isAntonymNegated = false;
				}
			}
		}

		// 反义词导致的负号
		if (isAntonymNegated && !isLockSign) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				newValue = v.multiply(MapItemType.Negated).toPlainString();
			}
		}

		// A base scale of 0 or 1 means no scaling.
		if (item.getBaseScale().compareTo(BigDecimal.ONE) != 0 && item.getBaseScale().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				// A negative base scale only flips the sign when nothing above already did, and
				// only for negated labels or templates that enable negated labels explicitly (not
				// automatically).
				if (item.getBaseScale().compareTo(BigDecimal.ZERO) < 0) {
					if (isSignSwitch == false && isAntonymNegated == false) {
						if (ctrol.isNegatedLabel()
								|| (_template.isEnableNegatedLabel() && !_template.isAutoEnableNegatedLabel())) {
							newValue = v.multiply(item.getBaseScale()).toPlainString();
						}
					}
				}
				else {
					WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
					CellDataType dataType = cell != null ? cell.getDataType() : CellDataType.None;
					switch (dataType) {
					// Percent cells use MapItemType.Percent in place of the item's base scale.
					case Percent://占比
						scale.value = MapItemType.Percent;
						newValue = Decimal.multiply(v, MapItemType.Percent).toPlainString();
						break;
					default:
						scale.value = item.getBaseScale();
						newValue = Decimal.multiply(v, item.getBaseScale()).toPlainString();
						break;
					}
				}
			}
		}

		// Empty results return here, before any mulRef lookup.
		if (StringUtils.isEmpty(newValue))
			return "";

		// Precedence: a Number cell with base scale 0 or 1 is treated as a percentage, a
		// PercentNumber cell is returned as is, then the cell's own scale, then the value of the
		// referenced mapping.
		if (!StringUtils.isEmpty(item.getMulRef())) {
			// 单元格中确定了单位，以单位为准，根据%变更
			WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
			CellDataType dataType = cell != null ? cell.getDataType() : CellDataType.None;
			switch (dataType) {
			case Number://数值
				if (item.getBaseScale().compareTo(BigDecimal.ZERO) == 0 || item.getBaseScale().compareTo(BigDecimal.ONE) == 0) {
					BigDecimal v = DataFixer.decimalValueOf(newValue);
					if (v != null) {//百分比
						scale.value = MapItemType.Percent;
						return Decimal.multiply(v, MapItemType.Percent).toPlainString();
					}
				}
				break;
			case PercentNumber://百分比数字
				return newValue;
			default:
				break;
			}

			if (cell != null && cell.isScaleValueSpecified()) {
				BigDecimal scaleRef = cell.getScaleValue();
				BigDecimal v = DataFixer.decimalValueOf(newValue);
				if (v != null) {
					scale.value = scaleRef;
					return Decimal.multiply(v, scaleRef).toPlainString();
				}
			}

			// 查找mulRef对应的一般项
			IMapInfo mulRef = item.getOwnerDocument().getMapping(item.getMulRef());
			if (mulRef == null) {//不存在对应的映射
				recordMissingRef(item.getMulRef());
				return newValue;
			}

			ScaleCellValue scaleGroup = null;
			CellValue mulRefCell = null;
			// A mulRef naming the item itself makes the item's own value the multiplier.
			if (StringUtils.equals(item.getMulRef(), item.getName())) {
				// 完全一致
				mulRefCell = scaleGroup = new ScaleCellValue();
				scaleGroup.setScale(newValue);
			} else {
				String gid = itemElem == null ? "" : itemElem.getAttributeValue(QNameConstants.id);
				mulRefCell = getCellValue(gid, mulRef.getName(), itemElem, ctrol != null ? ctrol.getDom() : null);
			}
			if (mulRefCell == null)
				return newValue;

			// The referenced cell value is expected to be a ScaleCellValue.
			scaleGroup = (ScaleCellValue) mulRefCell;
			if (scaleGroup.isValid() == false) {
				logger.error(item.getMulRef() + " mulRef is not valid. return.");
				return newValue;
			}
			BigDecimal mul = (BigDecimal) scaleGroup.getScale();
			try {
				// Exposes the multiplier as attribute "scaleRef" on the control's element, only
				// for items with complex rules.
				if (this.mapping.hasScaleRefRadiusType()) {
					if (item != null && item.getComplexRules().length > 0 && ctrol != null) {
						ctrol.getDom().setAttribute("scaleRef", mul.toPlainString());
					}
				}
				scale.value = mul;
				// A multiplier of 1 leaves the text untouched, so formatting such as "1.50" is
				// kept.
				if (mul.compareTo(BigDecimal.ONE) != 0) {
					BigDecimal v = DataFixer.decimalValueOf(newValue);
					if (v != null) {
						newValue = Decimal.multiply(v, mul).toPlainString();
					}
				}
			} catch (Exception e) {
				LoggingService.Error(item.getMulRef() + " mulRef * baseValue error. return.");
				return newValue;
			}
		}
		else {
			// 未配置mulRef，比如反义词，百分比情况！
			WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
			if (cell != null && cell.isScaleValueSpecified()) {
				BigDecimal scaleRef = cell.getScaleValue();
				BigDecimal v = DataFixer.decimalValueOf(newValue);
				if (v != null) {
					scale.value = scaleRef;
					return Decimal.multiply(v, scaleRef).toPlainString();
				}
			}
		}
		// Only string concepts get a final trim, and early returns above skip it.
		if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isStringItem()) {
			return CLRString.trim(newValue);
		}
		return newValue;
	}

	/**
	 * Runs formatValue2 with the item's select options cleared. The finally block restores them
	 * even if formatting throws, but the item is altered for the duration of the call.
	 */
	String formatValueWithoutSelect(IWordControl ctrol, String baseValue, MapItemType item, XdmElement itemElem, GenericMutable<BigDecimal> scale) {
		String select = null;
		if (item != null) {
			select = item.getSelectOptions();
			try {
				item.setSelectOptions(null);
				return formatValue2(ctrol, baseValue, item, itemElem, scale);
			}
			finally {
				item.setSelectOptions(select);
			}
		}
		else {
			return formatValue2(ctrol, baseValue, item, itemElem, scale);
		}
	}

	/**
	 * Created lazily from the current _dts and instance. usingTemplateFormula is copied only at
	 * creation.
	 */
	public ExtendBuilder getExtendBuilder() {
		if (extendBuilder == null) {
			extendBuilder = new ExtendBuilder(_dts, instance, this);
			if(processContext != null)
				extendBuilder.usingTemplateFormula = processContext.isUsingTemplateFormula();
		}
		return extendBuilder;
	}

	void setExtendBuilder(ExtendBuilder eb) {
		this.extendBuilder = eb;
	}

	private HashSet<MapItemType> complexRuleItems = new HashSet<MapItemType>();

	/**
	 * Depth-first. An item gets a rule when it has complex rules and either contains a general
	 * rule or is in complexRuleItems.
	 */
	private void buildRulesFrom(IMapInfo group) {
		if (group == null || group.getChildren() == null)
			return;
		for (IMapInfo first : group.getChildren()) {
			MapItemType item = first instanceof MapItemType ? (MapItemType) first : null;
			if (item != null) {
				if (item.getComplexRules() != null && item.getComplexRules().length > 0
						&& (item.containsGeneralRule() || complexRuleItems.contains(item))) {
					getExtendBuilder().buildRule(item);
				}
			}
			if (first.getChildren() != null && first.getChildren().size() > 0) {
				buildRulesFrom(first);
			}
		}
	}

	/**
	 * Every rule must be added before compiling. clear still runs if compiling fails, since the
	 * IOException is only printed.
	 */
	void buildAndCompile(IMapInfo mapping) {
		buildRulesFrom(mapping);

		// 编译构建，所有规则已经添加
		try {
			getExtendBuilder().getFormulaBuilder().compileFormulas();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 规则也可以清理了
		getExtendBuilder().clear();
	}

	void removeFact(Fact fact, boolean removeNode) {
		List<Fact> facts = factsByName.get(fact.getNodeName());
		if (facts != null)
			facts.remove(fact);
		// With removeNode false, the fact stays in the XML and leaves only the name index.
		if (removeNode) {
			XdmElement parent = fact.getParent();
			if (parent != null)
				parent.removeChild(fact);
		}
	}

	/**
	 * Only when official schemas are configured, the extension schema has no elements, and the
	 * instance holds exactly one schemaRef pointing at it. That ref is replaced by refs to each
	 * official schema, inserted before it to keep position. This method changes the instance.
	 */
	private List<IXbrlDocument> collectDocumentsToRemove() {
		boolean found = false;

		List<IXbrlDocument> docs = new ArrayList<IXbrlDocument>();
		XbrlSchema schema = this.getExtendBuilder().getTargetSchema();

		// 检查是否需要替换
		if (this.getExtendBuilder().getOfficialSchemas() != null && this.getExtendBuilder().getOfficialSchemas().length > 0
				&& (schema == null || schema.getElements().size() == 0)) {// 没有任何成员，
			List<?> list = instance.elements(QNameConstants.schemaRef);
			if (list.size() == 1) {
				if (list.get(0) instanceof SchemaRef) {// 仅一个schemaRef
					SchemaRef schemaRef = (SchemaRef) list.get(0);
					if (schema != null && schemaRef.getAbosoluteHref().equals(schema.getBaseURI())) {// 扩展schema
						List<XbrlSchema> offcialSchemas = new ArrayList<XbrlSchema>();
						// 获取官方schema
						for (String uri : this.getExtendBuilder().getOfficialSchemas()) {
							IXbrlDocument offical = this._dts.getDocument(uri);
							if (offical instanceof XbrlSchema) {
								offcialSchemas.add((XbrlSchema) offical);
							} else {
								// Returns before any change to the instance if one official schema
								// is absent from the DTS.
								return docs;// 官方schema不存在，取消处理
							}
						}
						found = true;
						for (XbrlSchema xsd : offcialSchemas) {
							SchemaRef offcialRef = instance.createSchemaRef(xsd.getBaseURI());
							instance.insertBefore(offcialRef, schemaRef);
						}
						// 删除旧的
						instance.removeChild(schemaRef);
						docs.add(schema);
					}
				}
			}
		}

		// Removable files are added only when the replacement above happened.
		if (found) {
			for (String canRemovedUri : this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument doc = this._dts.getDocument(canRemovedUri);
				if (doc != null)
					docs.add(doc);
			}
		}
		return docs;
	}

	// 设置实例文件的存储路径
	void setCurrentKey(String baseUri, String instanceName) {
		if (StringUtils.isEmpty(instanceName))
			instanceName = "instance.xbrl";
		currentKey = baseUri + "/" + instanceName;
	}

	boolean saveDocuments(String baseUri, String instanceName, boolean forceSave) {
		if (StringUtils.isEmpty(baseUri))
			return false;

		// Discarded entries are removed before anything is written. Removal failures are only
		// printed.
		List<IXbrlDocument> discardDocument = collectDocumentsToRemove();
		// 删除该文件
		for (IXbrlDocument doc : discardDocument) {
			try {
				this.getStorage().removeEntry(doc.getBaseURI());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (StringUtils.isEmpty(instanceName))
			instanceName = "instance.xbrl";

		currentKey = baseUri + "/" + instanceName;
		try {
			// The modified flag is cleared only after a successful write, so a retry writes only
			// what is still pending.
			if (forceSave || instance.getOwnerDocument().isModified()) {
				this.getStorage().putEntry(currentKey, instance.getOwnerDocument());
				instance.getOwnerDocument().setModified(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		for (IXbrlDocument doc : this._dts.getDocuments()) {
			if (discardDocument.contains(doc))
				continue;

			String localPath = HttpUtility.toLocalPath(doc.getDocUri());
			// Only documents stored under baseUri are written.
			if (localPath.startsWith(baseUri) == false)
				continue;
			try {
				if (forceSave || doc.isModified()) {
					this.getStorage().putEntry(doc.getBaseURI(), doc);
					doc.setModified(false);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The first write failure stops the loop, leaving later documents unsaved.
				return false;
			}
		}
		return true;
	}

	private void cacheRuleItems(IMapInfo first) {
		if (first.getChildren() == null || first.getChildren().size() <= 0)
			return;
		for (IMapInfo item : first.getChildren()) {
			if (item instanceof MapItemType) {
				MapItemType entity = (MapItemType) item;
				if (entity != null && entity.containsGeneralRule()) {
					cacheRuleItem(entity);
				}
			}
			if (item.getChildren() != null)
				cacheRuleItems(item);
		}
	}

	/**
	 * Copies only the header fields of the group. A null source gives an empty id, and the value
	 * maps start empty.
	 */
	private static class CellGroupCopy extends CellGroup {
		CellGroupCopy(CellGroup cellGroup) {
			if (cellGroup != null) {
				this.setConceptName(cellGroup.getConceptName());
				this.setGroupType(cellGroup.getGroupType());
				this.setId(cellGroup.getId());
				this.setName(cellGroup.getName());
				this.setParentId(cellGroup.getParentId());
				this.setAction(cellGroup.getAction());
			}
			else {
				this.setId("");
			}
		}

		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();
		Map<String, CellValue> extraValues;
	}

	// 将处理过程中的消息转发给构建器
	private class MessageContext extends HandlerContext {
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
	}

	boolean checkEnabled = true;

	/**
	 * consumed is set only when a validate request exists; otherwise it keeps its previous value.
	 */
	void prepare(WordProcessContext pro) {
		//云端验证模式，可以降级验证
		if(pro != null && pro.getValidateRequest() != null) {
			consumed = pro.getValidateRequest().isDowngradeVerify();
			this.applyDegradeCheck();
		}
		else {
			this.applyDegradeCheck();
		}
		try {
			// Failures in initialize are swallowed so validation still runs.
			this.initialize();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}

		try {
			// Rule items are cached only when there is no context or formula validation is
			// requested.
			if (mapping != null && (pro == null || pro.isValidateFormula())) {
				this.cacheRuleItems(mapping);
			}
			this.runValidation(pro);
		} catch (Exception e) {
			e.printStackTrace();
			LoggingService.Error(e);
		} finally {
			// Runs even when validation throws, so validateResult must already be set.
			if (this.validateResult.getReportBuilder() == null) {
				// 清除记录
				this.validateResult.clearDetails();
			}
		}
	}

	void initialize() {}
}
