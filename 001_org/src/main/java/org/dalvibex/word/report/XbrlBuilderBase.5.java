package org.dalvibex.word.report;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.formula.AssertionSet;
import net.gbicc.xbrl.core.messages.CalcDetail;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.db.IRuleLevel;
import org.dalvibex.word.common.db.impl.RuleLevelCenter;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.BooleanEnum;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.StringHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.text.Html2Text;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {

	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	XbrlInstance instance;

	DocumentMapping mapping;

	/**
	 * 事实按概念分组。
	 */
	Map<QName, List<Fact>> factsByName;

	SerialItemContext serialContext;

	Set<WdRow> rows;

	int counter;

	protected WordReport _report;

	private String defaultIdentifierValue;

	boolean enabled = true;

	public static final QName gbiccTag = IQName.get("http://www.gbicc.net", "tag");

	public static final QName gbiccOtherTags = IQName.get("http://www.gbicc.net", "otherTags");

	public static final QName gbiccId = IQName.get("http://www.gbicc.net", "id");

	ValidateResult validateResult;

	boolean consumed;

	private Map<String, ComplexRule> complexRules;

	private ProcessContext instanceContext, reuseContext;

	WordProcessContext processContext;

	/**
	 * 清理由此引擎产生的事实元数据属性。
	 */
	void clearGbiccAttributes() {
		if (instance == null)
			return;
		instance.getOwnerDocument().setModified(true);

		for (List<Fact> list : factsByName.values()) {
			for (Fact e : list) {
				// The extra tags attribute is removed only when the tag attribute was present.
				if (e.removeAttributeNode(gbiccTag) != null)
					e.removeAttributeNode(gbiccOtherTags);
				e.removeAttributeNode(gbiccId);
				e.removeAttributeNode(WordDocument.gbcScaleRef);

				String id = e.getId();
				// Ids that are empty or do not start with "f" are removed. The empty check must
				// come first, because subSequence(0, 1) throws on an empty id.
				if (StringUtils.isEmpty(id) || !"f".equals(id.subSequence(0, 1))) {
					e.removeAttributeNode(QNameConstants.id);
				}
			}
		}
	}

	void clearFactIds() {
		for (List<Fact> list : factsByName.values()) {
			for (Fact e : list) {
				String id = e.getId();
				if (StringUtils.isEmpty(id) || !"f".equals(id.subSequence(0, 1))) {
					e.removeAttributeNode(QNameConstants.id);
				}
			}
		}
	}

	private static class CellGroupCopy extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<String, CellValue>();

		Map<String, CellValue> extraValues;

		/**
		 * A null source yields a group with an empty id.
		 */
		CellGroupCopy(CellGroup old) {
			if (old != null) {
				this.setConceptName(old.getConceptName());
				this.setGroupType(old.getGroupType());
				this.setId(old.getId());
				this.setName(old.getName());
				this.setParentId(old.getParentId());
				this.setAction(old.getAction());
			} else {
				setId("");
			}
		}
	}

	/**
	 * Routes messages from core processing through this builder's filtering and level rules.
	 */
	private class BuilderHandlerContext extends HandlerContext {

		public void sendMessage(XbrlMessage msg) {
			XbrlBuilderBase.this.sendMessage(msg);
		}

	}

	/**
	 * The table is built once, on first use, from the current mapping. Rules with an empty id are
	 * skipped, a later rule with the same id replaces an earlier one, and each rule gets its item
	 * as parent.
	 */
	private ComplexRule findComplexRule(String id) {
		if (complexRules == null) {
			complexRules = new HashMap<String, ComplexRule>();
			if (this.mapping != null) {
				for (IMapInfo model : mapping.getAllMapping().values()) {
					MapItem item = model instanceof MapItem ? (MapItem) model : null;
					if (item == null)
						continue;
					if (item.getComplexRules() != null) {
						for (ComplexRule rule : item.getComplexRules()) {
							String tag = rule.getId();
							if (!StringUtils.isEmpty(tag)) {
								rule.setParent(item);
								complexRules.put(tag, rule);
							}
						}
					}
				}
			}
		}
		return complexRules.get(id);
	}

	@Override
	public void sendMessage(XbrlMessage msg) {
		// Level adjustment is on by default.
		this.sendMessage(msg, true);
	}

	/**
	 * Several assertion sets are joined with "|", so ids "a" and "b" give "a|b". Sets with an
	 * empty id are skipped. No sets, an empty array, or any failure gives null.
	 */
	private String getAssertionSetId(ProcessContext ctx, String id) {
		if (ctx != null) {
			try {
				AssertionSet[] aryAss = ctx.formula().getAssertionSets(id);
				if (aryAss != null) {
					if (aryAss.length == 1)
						return aryAss[0].getId();
					else if (aryAss.length > 1) {
						StringBuilder sb = new StringBuilder();
						for (AssertionSet a : aryAss) {
							String val = a.getId();
							if (!StringUtils.isEmpty(val)) {
								if (sb.length() > 0) {
									sb.append("|");
								}
								sb.append(val);
							}
						}
						return sb.toString();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The instance context is searched before the reuse context.
	 */
	private String resolveAssertionId(String id) {
		String s = getAssertionSetId(instanceContext, id);
		if (!StringUtils.isEmpty(s))
			return s;
		s = getAssertionSetId(reuseContext, id);
		if (!StringUtils.isEmpty(s))
			return s;
		return null;
	}

	@Override
	public void sendMessage(XbrlMessage msg, boolean autoChangeLevel) {

		String message = msg.getMessage();
		// If stripping HTML leaves nothing, "_" is used so the empty check below does not drop the
		// message.
		if (isRemoveHtmlTag() && message != null && message.contains(">")) {
			if (StringHelper.isHtml(message)) {
				message = Html2Text.toText(message);
				if (StringUtils.isEmpty(message))
					message = "_";
				msg.setMessage(message);
			}
		}

		if (message == null || message.trim().length() == 0) {
			return;
		}

		if (message.contains("divide by zero")) { // 忽略除数为0的消息。
			return;
		}

		String id = msg.getId();
		if ("21221".equals(id) && "Formula".equals(msg.getCatalog()) && message.contains("同名参数")) {
			logger.warn("IGNORE: Message: " + message);
			return;
		}

		if ("70016.4".equals(id) || (msg.getMessage() != null && msg.getMessage().startsWith("通用弧"))) {
			logger.warn("IGNORE: " + msg.getMessage());
			return;
		}

		if ("XBRL".equals(msg.getCatalog())) {
			if (StringUtils.equalsIgnoreCase("304", id) || StringUtils.equalsIgnoreCase("51", id)) {
				logger.warn(message);
				return;
			} else if (id != null && (id.startsWith("8006.") || id.equals("8006"))) {
				Fact fact = msg.getTargetFact();
				if (fact != null) {
					String itemRef = fact.getAttributeValue(gbiccTag);
					IMapInfo map = mapping.getMapping(itemRef);
					MapItemType itemType = map instanceof MapItemType ? (MapItemType) map : null;
					if (itemType != null)
						if (itemType.hasKeyAction(KeyActionType.IgnoreElementTypeCheck)) {
							return;
						}
				}
			}
		} else if (StringUtils.equalsIgnoreCase("Formula", msg.getCatalog())) {
			if ("0".equals(id) && message.contains("invalid value")) {
				logger.warn(message);
				return;
			}
		}

		// Levels whose intValue is below Note's, other than OK, are never recorded. A 90001
		// formula detail is still passed to checkAssertion first.
		if (msg.getLevel().intValue() < MsgLevel.Note.intValue() && msg.getLevel() != MsgLevel.OK) {
			if ("90001".equals(msg.getId()) && "Formula".equals(msg.getCatalog())) {
				CalcDetail calcDetail = msg.getDetail();
				if (calcDetail != null) {
					this.checkAssertion(calcDetail);
				}
			}
			return;
		}

		String assertionId = null, errorMsg = null;
		ComplexRule complexRule = null;
		if ("90001".equals(msg.getId()) && "Formula".equals(msg.getCatalog())) {
			CalcDetail calcDetail = msg.getDetail();
			if (calcDetail != null) {
				assertionId = calcDetail.getAssertionId();

				this.checkAssertion(calcDetail);

			}
		}

		MsgLevel oldMsgLevel = msg.getLevel();
		MsgLevel level = null;
		if ("90000".equals(id) || "90002".equals(id) || "Formula".equals(msg.getCatalog())) {
			Object tag = msg.getTag();
			// For a Formula 90001 message this replaces the assertion id read from the CalcDetail
			// with the message tag, which may be null.
			assertionId = tag instanceof String ? (String) tag : null;

			if (!StringUtils.isEmpty(assertionId)) {
				String m = resolveAssertionId(assertionId);
				if (!StringUtils.isEmpty(m)) {
					validateResult.addErrorRule(m, msg);
				}

				complexRule = findComplexRule(assertionId);
				if (complexRule != null) {
					// A rule whose scenario does not match the current process context discards
					// the message entirely.
					if (!processContext.isScenarioOf(complexRule.getScenarioCondition())) {
						return;
					}
					if (!StringUtils.isEmpty(complexRule.getRuleItem())) {
						m = complexRule.getRuleItem();
						validateResult.addErrorRule(m, msg);
					}
					level = complexRule.getMsgLevel();
					// When autoChangeLevel is set and the input is consumed, a rule's level at
					// ordinal 4 drops to Warning and at ordinal 5 to Error; reordering MsgLevel
					// changes which levels are lowered.
					if (autoChangeLevel && consumed) {
						// levels are mapped by their position in MsgLevel
						switch (level.ordinal()) {
						case 4:
							level = MsgLevel.Warning;
							break;
						case 5:
							level = MsgLevel.Error;
							break;
						default:
							break;
						}
					}
					msg.setLevel(level);
					// The parent item's name goes into the recorded error.
					MapItemType map = complexRule.getParent() instanceof MapItemType ? complexRule.getParent() : null;
					if (map != null) {
						errorMsg = map.getName();
					}
				} else if (assertionId.startsWith("GLOBAL_ERROR")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Error);
					}
				} else if (assertionId.startsWith("GLOBAL_WARN")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Warning);
					}
				} else if (assertionId.startsWith("GLOBAL_NOTE")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Note);
					}
				} else if (assertionId.startsWith("GLOBAL_INFO")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Info);
					}
				} else if (assertionId.startsWith("GLOBAL_FATAL")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Fatal);
					}
				} else if (assertionId.startsWith("GLOBAL_OK")) {
					msg.setLevel(MsgLevel.OK);
				} else if (msg.getLevel() == MsgLevel.OK) {
					msg.setLevel(MsgLevel.OK);
				} else if (msg.getLevel() == MsgLevel.OK) {
					msg.setLevel(MsgLevel.OK);
					// 确定级消息无须变换级别
				} else if (autoChangeLevel && consumed) {
					msg.setLevel(MsgLevel.Warning);
				}
			} else {
				if (autoChangeLevel && consumed) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
						// 确定级消息无须变换级别
					} else
						msg.setLevel(MsgLevel.Warning);
				}

				// A CalcDetail carried as the tag supplies the assertion id when the message has
				// no string tag.
				CalcDetail calcDetail = msg.getTag() instanceof CalcDetail ? (CalcDetail) msg.getTag() : null;
				if (calcDetail != null && !StringUtils.isEmpty(calcDetail.getAssertionId())) {
					assertionId = calcDetail.getAssertionId();
					if (assertionId.startsWith("GLOBAL_ERROR")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Error);
						}
					} else if (assertionId.startsWith("GLOBAL_WARN")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Warning);
						}
					} else if (assertionId.startsWith("GLOBAL_NOTE")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Note);
						}
					} else if (assertionId.startsWith("GLOBAL_INFO")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Info);
						}
					} else if (assertionId.startsWith("GLOBAL_FATAL")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Fatal);
						}
					}

					if (!StringUtils.isEmpty(assertionId)) {
						complexRule = findComplexRule(assertionId);
						if (complexRule != null) {
							if (!processContext.isScenarioOf(complexRule.getScenarioCondition())) {
								return;
							}
							if (!StringUtils.isEmpty(complexRule.getRuleItem())) {
								String m = complexRule.getRuleItem();
								validateResult.addErrorRule(m, msg);
							}
							level = complexRule.getMsgLevel();
							if (autoChangeLevel && consumed) {
								switch (level.ordinal()) {
								case 4:
									level = MsgLevel.Warning;
									break;
								case 5:
									level = MsgLevel.Error;
									break;
								default:
									break;
								}
							}
							msg.setLevel(level);
							MapItemType map = complexRule.getParent() instanceof MapItemType ? complexRule
									.getParent() : null;
							if (map != null) {
								errorMsg = map.getName();
							}
						}
					}
				}
			}

			// A bracket prefix in the text overrides every level chosen above and is removed, so
			// "[WARN]x" becomes a Warning with text "x".
			message = msg.getMessage();
			if (!StringUtils.isEmpty(message)) {
				if (message.startsWith("[WARN]")) {
					msg.setLevel(MsgLevel.Warning);
					msg.setMessage(message.substring("[WARN]".length()));
				} else if (message.startsWith("[ERROR]")) {
					msg.setLevel(MsgLevel.Error);
					msg.setMessage(message.substring("[ERROR]".length()));
				} else if (message.startsWith("[INFO]")) {
					msg.setLevel(MsgLevel.Info);
					msg.setMessage(message.substring("[INFO]".length()));
				} else if (message.startsWith("[FATAL]")) {
					msg.setLevel(MsgLevel.Fatal);
					msg.setMessage(message.substring("[FATAL]".length()));
				}
			}

			// This lookup runs last, so a stored rule level overrides both the complex rule and
			// the bracket prefix. Report type comes from the report setting first, then the
			// template. Any failure is printed and the current level is kept.
			if (!StringUtils.isEmpty(assertionId)) {
				try {
					RuleLevelCenter center = this.processContext.getServerContext().getRepository().getRuleLevelCenter();
					if (center != null && !StringUtils.isEmpty(assertionId)) {
						String type = _report.getReportSetting().getReportType();
						if (StringUtils.isEmpty(type) && _report.getTemplate() != null)
							type = _report.getTemplate().getReportType();
						String deptCode = this.processContext != null ? this.processContext.getDeptCode() : null;
						IRuleLevel rule = center.find(defaultIdentifierValue, type, assertionId, deptCode);
						if (rule != null) {
							msg.setLevel(rule.getMsgLevel());
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else if (autoChangeLevel && consumed && !"REPORT".equals(msg.getCatalog())) {
			switch (msg.getLevel().ordinal()) {
			case 4:
				msg.setLevel(MsgLevel.Warning);
				break;
			case 5:
				msg.setLevel(MsgLevel.Error);
				break;
			default:
				break;
			}
			if ("SELECT_VALUE".equals(msg.getCatalog()) || ("8006.1".equals(id) && "XBRL".equals(msg.getCatalog()))) {
				Fact fact = msg.getTargetFact();
				if (fact != null) {
					String itemRef = fact.getAttributeValue(WordDocument.gbiccTag);
					if (!StringUtils.isEmpty(itemRef)) {
						IMapInfo item = mapping.getMapping(itemRef);
						MapItemType itemType = item instanceof MapItemType ? (MapItemType) item : null;
						// Items with degradeCheck explicitly False get their original level back.
						if (itemType != null && itemType.getDegradeCheck() == BooleanEnum.False) {
							msg.setLevel(oldMsgLevel);
						}
					}
				}
			}
		} else if ("8006.1".equals(id) && "XBRL".equals(msg.getCatalog())) {
			Fact fact = msg.getTargetFact();
			if (fact != null) {
				String itemRef = fact.getAttributeValue(WordDocument.gbiccTag);
				if (!StringUtils.isEmpty(itemRef)) {
					IMapInfo map = mapping.getMapping(itemRef);
					MapItemType itemType = map instanceof MapItemType ? (MapItemType) map : null;
					if (itemType != null && itemType.isDegradeCheck()) {
						switch (msg.getLevel().ordinal()) {
						case 4:
							msg.setLevel(MsgLevel.Warning);
							break;
						case 5:
							msg.setLevel(MsgLevel.Error);
							break;
						default:
							break;
						}
					}
				}
			}
		}

		// With no validate result, nothing is recorded.
		if (validateResult != null) {
			// A message that arrived as OK always leaves as OK, whatever was applied above.
			if (oldMsgLevel == MsgLevel.OK) {
				msg.setLevel(MsgLevel.OK);
			}
			// OK results of a matched complex rule with a non-GLOBAL_ id are not recorded.
			if (msg.getLevel() == MsgLevel.OK && !StringUtils.isEmpty(assertionId)
					&& !assertionId.startsWith("GLOBAL_") && complexRule != null) {
				return;
			}

			validateResult.addError(msg, errorMsg);
		}
	}

}
