/*
 * Holds one section's alias table. The map itself maps alias text to a target name, side maps hold
 * option, partial and revise aliases, and a list holds antonym configurations. loadContext fills
 * all of these from a configuration node's children, substituting date parts into alias text
 * before registering it. Partial and revise aliases are stored as groups in which the name and
 * every alias share one list. Antonym configurations with equal name and antonym are merged.
 */
package org.dalvibex.word.template.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;

import system.lang.CLRString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 功能：别名配置信息，相关信息请参见 ItemAlias 。
 */
public class SectionAlias extends ConcurrentHashMap<String, String> implements IAntonymContainer {
	private static final long serialVersionUID = 1L;
	private Map<String, String> optionAlias;
	/**
	 * Maps the name and each of its aliases to one shared group list. It stays null until the
	 * first putPartial call, and getPartialAlias returns it as is.
	 */
	private Map<String, List<String>> partialAlias;
	private Map<String, List<String>> reviseAlias;
	private List<AntonymConfig> antonymConfigs;

	private Map<String, AntonymConfig> atonymConfigCache;
	
	public Map<String, List<String>> getPartialAlias()
	{
		return this.partialAlias;
	}

	private static final Logger logger = Logger.getLogger(SectionAlias.class);

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String tag;
	private String title;

	@Override
	public void addAntonymKey(String antonymKey, AntonymConfig config) {
		if (atonymConfigCache == null)
			atonymConfigCache = new ConcurrentHashMap<String, AntonymConfig>();
		if (antonymKey != null && config != null)
			atonymConfigCache.put(antonymKey, config);
	}

	public AntonymConfig getAntonymConfig(String antonymKey) {
		if (antonymKey != null && atonymConfigCache != null)
			return atonymConfigCache.get(antonymKey);
		return null;
	}

	/**
	 * Works like putPartial on the revise map: the group list starts with the name, and the alias
	 * is appended and mapped to that same list. Returns true only when the alias was new to the
	 * group and had no earlier entry.
	 */
	boolean putRevise(String alias, String name) {
		if (reviseAlias == null)
			reviseAlias = new ConcurrentHashMap<String, List<String>>();
		if (alias != null && name != null) {
			List<String> list = reviseAlias.get(name);
			if (list == null) {
				list = new ArrayList<String>(6);
				list.add(name);
				reviseAlias.put(name, list);
			}
			if (list.contains(alias) == false) {
				list.add(alias);

				return reviseAlias.put(alias, list) == null;
			}
		}
		return false;
	}

	/**
	 * Maps an alias to one name and replaces any earlier name for it. Returns true only when the
	 * alias had no earlier entry, and false for a null argument.
	 */
	boolean putOption(String alias, String name) {
		if (optionAlias == null)
			optionAlias = new ConcurrentHashMap<String, String>();
		if (alias != null && name != null) {
			return optionAlias.put(alias, name) == null;
		}
		return false;
	}

	/**
	 * Example: putPartial("A", "N") followed by putPartial("B", "N") leaves N, A and B all mapped
	 * to the single list [N, A, B], so looking up any member yields the whole group. Repeating an
	 * alias, or passing the name as its own alias, returns false and changes nothing.
	 */
	boolean putPartial(String alias, String name) {
		if (partialAlias == null)
			partialAlias = new ConcurrentHashMap<String, List<String>>();
		if (alias != null && name != null) {
			List<String> list = partialAlias.get(name);
			if (list == null) {
				list = new ArrayList<String>(6);
				list.add(name);
				partialAlias.put(name, list);
			}
			if (list.contains(alias) == false) {
				list.add(alias);

				return partialAlias.put(alias, list) == null;
			}
		}
		return false;
	}

	public void loadContext(ItemAlias parent, XdmElement subControl, ItemAlias.DateParameter defDate, XmtTemplate template,
			String ruleId) {
		for (XdmNode child = subControl.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement element = (XdmElement) child;
				// Interning makes the == comparisons against string literals below match by
				// content.
				String name = child.getLocalName().intern();
				if (name == "alias" || name == "optionAlias" || name == "partialAlias" || name == "reviseAlias") {
					String aliasName = element.getAttributeValue("name");
					String refId = element.getAttributeValue("dateRef");
					XmtPeriodDate refDate = null;
					String dateValue = null;
					if (StringUtils.isNotEmpty(refId)) {
						if (template == null) {
							logger.error("XmtTemplate == null, dateRef = " + refId + " @" + ruleId);
							// This leaves the whole method, so the remaining children of
							// subControl are not loaded either.
							return;
						}
						refDate = template != null ? template.getPeriodDate(refId) : null;
					}
					if (refDate != null) {
						dateValue = refDate.getValue();
					}
					// When no date reference resolves, dateValue stays null and the parent chooses
					// the date; defDate is used when the parent returns none.
					ItemAlias.DateParameter date = parent.getDateParameter(dateValue);
					if (date == null)
						date = defDate;

					for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node instanceof XdmElement == false)
							continue;
						XdmElement element1 = (XdmElement) node;
						String childName = element1.getLocalName().intern();
						if (childName == "aliasText") {
							String aliasText = element1.getInnerText();

							if (date != null) {
								aliasText = aliasText.replace("{yyyy}", date.year).replace("{mm}", date.month)
										.replace("{dd}", date.day);
							}
							if (name == "alias") {
								put(aliasText, aliasName);
							} else if (name == "optionAlias") {
								this.putOption(aliasText, aliasName);
							} else if (name == "partialAlias") {
								this.putPartial(aliasText, aliasName);
							} else if (name == "reviseAlias") {
								this.putRevise(aliasText, aliasName);
							}

							// 月、日去掉前导零后再登记一次
							try {
								// Only alias text that contains 年 and came from a placeholder
								// template gets this second form. For a month of "03", the first
								// pass writes {mm} as "03" and this pass writes it as "3", so both
								// spellings resolve.
								if (aliasText.contains("年") && date != null && element1.getInnerText().contains("{")) {
									aliasText = element1.getInnerText();
									if (date != null) {
										aliasText = aliasText.replace("{yyyy}", date.year)
												.replace("{mm}", Integer.valueOf(date.month).toString())
												.replace("{dd}", Integer.valueOf(date.day).toString());
									}
									if (name == "alias") {
										put(aliasText, aliasName);
									} else if (name == "optionAlias") {
										this.putOption(aliasText, aliasName);
									} else if (name == "partialAlias") {
										this.putPartial(aliasText, aliasName);
									} else if (name == "reviseAlias") {
										this.putRevise(aliasText, aliasName);
									}
								}
							} catch (Throwable e) {
								logger.error("无效的日期：" + refId, e);
							}
						}
					}
					continue;
				}
				if (name == "partialAntonym") {
					String antonymName, aliasName;
					AntonymConfig config = new AntonymConfig();
					// Resolves the element's date reference with defDate as the fallback; that
					// date then fills period references in the name and antonym attributes.
					ItemAlias.DateParameter date = parent.parseDateRef(template, element.getAttributeValue("dateRef"), defDate,
							ruleId);
					aliasName = parent.replacePeriodRef(element.getAttributeValue("name"), date);
					antonymName = parent.replacePeriodRef(element.getAttributeValue("antonym"), date);
					config.setMatchType(element.getAttributeValue("type"));
					config.setName(aliasName);
					config.setAntonym(antonymName);
					config.setAliasConfig(this);

					for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node instanceof XdmElement == false)
							continue;
						XdmElement element1 = (XdmElement) node;
						name = element1.getLocalName().intern();
						if (name == "synonym" || name == "antonym") {
							try {
								// Each synonym or antonym child may carry its own dateRef and
								// falls back to the enclosing element's date.
								ItemAlias.DateParameter date2 = parent.parseDateRef(template, element1.getAttributeValue("dateRef"), date,
										ruleId);

								String keyText = parent.replacePeriodRef(element1.getAttributeValue("name"), date2);
								String valueText = parent.replacePeriodRef(CLRString.trim(element1.getInnerText()), date2);
								// Both texts are split on |, and every key receives the whole
								// value array, so name "a|b" with text "x|y" maps both a and b to
								// [x, y]. A child with no values is skipped.
								String[] list = StringUtils.split(keyText, '|');
								String[] d = StringUtils.split(valueText, '|');
								if (d.length > 0) {
									for (int i = 0; i < list.length; i++) {
										if (name == "synonym")
											config.putSynonym(list[i], d);
										else if (name == "antonym")
											config.putAntonym(list[i], d);
									} 
								}
							} catch (Throwable e) {
								logger.error("Load Antonym：" + aliasName, e);
							}
						}
					}
					// The config is registered even if some children failed to load.
					this.addAntonymConfig(config);
				}
			}
		}
	}

	/**
	 * If an existing config has an equal name and antonym, the new config's antonym and synonym
	 * entries are copied into it and false is returned. Otherwise the config is appended and true
	 * is returned. A null config returns false.
	 */
	boolean addAntonymConfig(AntonymConfig config) {
		if (config == null)
			return false;
		if (antonymConfigs == null)
			antonymConfigs = new ArrayList<AntonymConfig>();
		for (AntonymConfig c : antonymConfigs) {
			if (StringUtils.equals(c.getName(), config.getName()) && StringUtils.equals(config.getAntonym(), c.getAntonym())) {
				if (config.getAntonymMap() != null) {
					for (Map.Entry<String, String[]> item : config.getAntonymMap().entrySet()) {
						c.putAntonym(item.getKey(), item.getValue());
					}
				}
				if (config.getSynonymMap() != null) {
					for (Map.Entry<String, String[]> item : config.getSynonymMap().entrySet()) {
						c.putSynonym(item.getKey(), item.getValue());
					}
				}
				return false;
			}
		}

		antonymConfigs.add(config);
		return true;
	}

	public Map<String, List<String>> getReviseAlias() {
		return reviseAlias;
	}
}
