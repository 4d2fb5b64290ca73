/*
 * Indexes the CustomItem child elements of this XML element so callers can look up configured
 * options by item name. The index (_items, _conceptLabels, _otherItems) is built lazily on the
 * first getCustomItems call with a non-empty name, and the other accessors and mergeCustomItems
 * force that build first. Each item is keyed by its label and by several forms of each alias, and
 * the items are also grouped by concept. mergeCustomItems folds another table's items into the
 * same maps and merges duplicates into the instance already stored. Items under the key "其他" are
 * taken out of the name map and kept apart for getOtherItems.
 */
package org.dalvibex.word.template.custom;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.StringHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

/**
 * 可用项目配置集合内部表。
 * 
 */
public class CustomTable extends XdmElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps a lookup key to the items it selects; keys are labels, raw alias texts and their pure
	 * and primary forms. It stays null until the lazy build.
	 */
	private Map<String, CustomItem[]> _items;
	/**
	 * Maps a concept name to the pure texts of its labels and aliases; items with no concept use
	 * "" as the key.
	 */
	private Map<String, String[]> _conceptLabels;
	/**
	 * Items found under the key "其他", kept out of _items; it is null until the index is built.
	 */
	private CustomItem[] _otherItems;

	/**
	 * 构建新的实例。
	 * 
	 * @param prefix
	 * @param localName
	 * @param namespaceURI
	 * @param ownerDoc
	 */
	public CustomTable(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * 获取适用公司名称。
	 * 
	 * @return
	 */
	public String getNames() {
		return this.getAttributeValue("names");
	}

	/**
	 * 获取该表中的项目名称集合。
	 * 
	 * @return
	 */
	public Set<String> getItemLabels() {
		// The call is made only for its side effect of building the index; an empty name would
		// return before building. The returned keys include alias forms, not only labels.
		if (_items == null)
			this.getCustomItems("货币资金");
		return _items.keySet();
	}

	/**
	 * 获取项目可选项配置的映射表。
	 * 
	 * @return
	 */
	 Map<String, CustomItem[]> getItems() {
		if (_items == null)
			this.getCustomItems("货币资金");
		return _items;
	}

	/**
	 * 根据项名称获取可选项，并剔除概念在DTS中不存在的项。
	 * 
	 * @param itemName
	 *            项名称。
	 * @param dts
	 *            DTS。
	 * @return
	 */
	public CustomItem[] getCustomItems(String itemName,
			final TaxonomySet dts) {
		CustomItem[] res = getCustomItems(itemName);
		if (dts != null) {
			// Walks backwards so that removing the element at i leaves the positions still to
			// visit unchanged; a null dts skips filtering.
			for (int i = res.length - 1; i > -1; i--) {
				final CustomItem item = res[i];
				if (dts.getConcept(item.getConcept()) == null) {
					res = (CustomItem[]) ArrayUtil.remove(res, item);
				}
			}
			return res;
		}
		return res;
	}

	/**
	 * 根据项名称获取可选项集合。
	 * 
	 * @param itemName
	 *            项名称。
	 * @return 项配置集合。
	 */
	public CustomItem[] getCustomItems(String itemName) {
		// An empty name returns NONE before the index is built, so it cannot trigger the build.
		if (StringUtils.isEmpty(itemName))
			return CustomItem.NONE;

		if (_items == null) {
			Map<String, CustomItem[]> items = new ConcurrentHashMap<String, CustomItem[]>();
			Map<String, String[]> conceptLabels = new ConcurrentHashMap<String, String[]>();
			for (XdmElement ele : this.elements()) {
				CustomItem item = (ele instanceof CustomItem) ? (CustomItem) ele
						: null;
				if (item != null) {
					String label = item.getLabel();
					CustomItem[] itemCFG = items.get(label);
					// Membership is tested with equals, so an equal item is stored only once under
					// a key.
					if (itemCFG == null) {
						items.put(label, new CustomItem[] { item });
					} else if (!ArrayUtils.contains(itemCFG, item)) {
						items.put(label,
								(CustomItem[]) ArrayUtil.append(itemCFG, item));
					}
					// 添加概念与所有可能列名的映射关联。
					String conceptName = (item.getConcept() != null) ? item
							.getConcept() : "";
					// Only the first item of a concept seeds its list with its own pure label;
					// later items of that concept add only their aliases.
					String[] labels = conceptLabels.get(conceptName);
					if (labels == null) {
						labels = new String[] { StringHelper.getPureText(label) };
					}
					String alias = item.getAlias();
					if (!StringUtils.isEmpty(alias)) {
						// Each '|'-separated alias is stored under up to three keys: the raw text,
						// its pure text when that differs, and the primary text of the pure form
						// when that differs.
						for (String text : StringUtils.split(alias, '|')) {
							String key = StringHelper.getPureText(text);
							if (ArrayUtil.indexOf(labels, key) == -1) {
								labels = (String[]) ArrayUtil.append(labels,
										key);
							}

							// 添加可选列的原始名称
							itemCFG = items.get(text);
							if (itemCFG == null) {
								items.put(text, new CustomItem[] { item });
							} else if (!ArrayUtils.contains(itemCFG, item)) {
								items.put(text, (CustomItem[]) ArrayUtil
										.append(itemCFG, item));
							}

							String pureKey = StringHelper.getPureText(text);
							if (!StringUtils.equals(text, pureKey)) {
								itemCFG = items.get(pureKey);
								if (itemCFG == null) {
									items.put(pureKey, new CustomItem[] { item });
								} else if (!ArrayUtils.contains(itemCFG, item)) {
									items.put(pureKey,
											(CustomItem[]) ArrayUtil.append(
													itemCFG, item));
								}
							}

							// 添加主文字部分。
							String hdKey = StringHelper.getPrimaryText(pureKey,
									null);
							if (!StringUtils.equals(hdKey, pureKey)) {
								itemCFG = items.get(hdKey);
								if (itemCFG == null) {
									items.put(hdKey, new CustomItem[] { item });
								} else if (!ArrayUtils.contains(itemCFG, item)) {
									items.put(hdKey,
											(CustomItem[]) ArrayUtil.append(
													itemCFG, item));
								}
							}
						}
					}
					conceptLabels.put(conceptName, labels);
				}
			}
			// 其他的可选项
			_otherItems = items.remove("其他");
			// Because "其他" is removed, looking up that name returns NONE; those items are reached
			// through getOtherItems.
			if (_otherItems == null) {
				_otherItems = CustomItem.NONE;
			}

			// The fields are assigned only after the loop, so _items stays null until both maps
			// are complete.
			this._items = items;
			 this._conceptLabels = conceptLabels;
		}
		// An unknown name yields the shared empty array NONE rather than null.
		CustomItem[] cfgs = this._items.get(itemName);
		return cfgs != null ? cfgs : CustomItem.NONE;
	}

	/**
	 * 获取标记为“其他”的可选项。
	 * 
	 * @return
	 */
	public CustomItem[] getOtherItems() {
		return _otherItems != null ? _otherItems : CustomItem.NONE;
	}

	/**
	 * 将另一个CustomTable表中的项目合并本表中。
	 * 
	 * @param fromTab
	 *            源表。
	 */
	public void mergeCustomItems(CustomTable fromTab) {
		// Builds this table's index first, because the merge writes directly into _items and
		// _conceptLabels.
		if (_items == null) {
			this.getCustomItems("货币资金");
		}
		for (XdmElement ele : fromTab.elements()) {
			CustomItem item = (ele instanceof CustomItem) ? (CustomItem) ele
					: null;
			if (item != null) {
				CustomItem targetCfg = item;
				String label = item.getLabel();
				CustomItem[] itemCFG = _items.get(label);
				if (itemCFG == null) {
					_items.put(label, new CustomItem[] { item });
				} else if (!ArrayUtils.contains(itemCFG, item)) {
					_items.put(label, (CustomItem[]) ArrayUtil.append(itemCFG,
							item));
				} else {
					// 已存在
					int idx = ArrayUtils.indexOf(itemCFG, item);
					// For an item equal to one already stored, the stored instance absorbs the
					// incoming data and becomes targetCfg, so the alias keys below point to it.
					CustomItem existItem = (idx != -1) ? itemCFG[idx] : null;
					if (existItem != null) {
						targetCfg = existItem;
						if (!existItem.isConfigedAlias(item.getLabel())) {
							existItem.addAlias(item.getLabel());
						}
						for (String alias : StringUtils.split(item.getAlias(),
								'|')) {
							if (!existItem.isConfigedAlias(alias)) {
								existItem.addAlias(alias);
							}
						}
						if (!StringUtils.equals(item.getLabel(),
								existItem.getLabel())) {
							existItem.setLabel(item.getLabel());
						}
						// The four parent concept attributes are copied only when the stored value
						// is empty, so a non-empty local value is kept.
						if (!StringUtils.equals(item.getParentConcept(),
								existItem.getParentConcept())
								&& StringUtils
										.isEmpty(existItem.getParentConcept())) {
							existItem.setParentConcept(item
									.getParentConcept());
						}
						if (!StringUtils.equals(item.getNonParentConcept(),
								existItem.getNonParentConcept())
								&& StringUtils.isEmpty(existItem
										.getNonParentConcept())) {
							existItem.setNonParentConcept(item
									.getNonParentConcept());
						}
						if (!StringUtils
								.equals(item.getDownParentConcept(),
										existItem.getDownParentConcept())
								&& StringUtils.isEmpty(existItem
										.getDownParentConcept())) {
							existItem.setDownParentConcept(item
									.getDownParentConcept());
						}
						if (!StringUtils.equals(item.getNonDownParentConcept(),
								existItem.getNonDownParentConcept())
								&& StringUtils.isEmpty(existItem
										.getNonDownParentConcept())) {
							existItem.setNonDownParentConcept(item
									.getNonDownParentConcept());
						}
						if (!StringUtils
								.equals(item.getExclude(), existItem.getExclude())) {
							existItem.addExclude(item.getExclude());
						}
						// Base scale always takes the incoming value, while score keeps the higher
						// of the two.
						existItem.setBaseScale(item.getBaseScale());
						if (item.getScore().compareTo(existItem.getScore()) > 0) {
							existItem.setScore(item.getScore());
						}
					} else {
						_items.put(label, (CustomItem[]) ArrayUtil.append(
								itemCFG, item));
					}
				}

				// 添加概念与所有可能列名的映射关联。
				String conceptName = (item.getConcept() != null) ? item
						.getConcept() : "";
				String[] labels = _conceptLabels.get(conceptName);
				if (labels == null) {
					labels = new String[] { StringHelper.getPureText(label) };
				}
				String alias = item.getAlias();
				if (!StringUtils.isEmpty(alias)) {
					for (String text : StringUtils.split(alias, '|')) {
						String key = StringHelper.getPureText(text);
						if (ArrayUtil.indexOf(labels, key) == -1) {
							labels = (String[]) ArrayUtil.append(labels, key);
						}

						// 添加可选列的原始名称
						itemCFG = _items.get(text);
						// Same three-key alias indexing as in getCustomItems, but every key maps
						// to targetCfg.
						if (itemCFG == null) {
							_items.put(text, new CustomItem[] { targetCfg });
						} else if (!ArrayUtils.contains(itemCFG, targetCfg)) {
							_items.put(text, (CustomItem[]) ArrayUtil.append(
									itemCFG, targetCfg));
						}

						String pureKey = StringHelper.getPureText(text);
						if (!StringUtils.equals(text, pureKey)) {
							itemCFG = _items.get(pureKey);
							if (itemCFG == null) {
								_items.put(pureKey,
										new CustomItem[] { targetCfg });
							} else if (!ArrayUtils.contains(itemCFG, targetCfg)) {
								_items.put(pureKey, (CustomItem[]) ArrayUtil
										.append(itemCFG, targetCfg));
							}
						}

						// 添加主文字部分。
						String hdKey = StringHelper
								.getPrimaryText(pureKey, null);
						if (!StringUtils.equals(hdKey, pureKey)) {
							itemCFG = _items.get(hdKey);
							if (itemCFG == null) {
								_items.put(hdKey, new CustomItem[] { targetCfg });
							} else if (!ArrayUtils.contains(itemCFG, targetCfg)) {
								_items.put(hdKey, (CustomItem[]) ArrayUtil
										.append(itemCFG, targetCfg));
							}
						}
					}
				}
				_conceptLabels.put(conceptName, labels);
			}
		}

		// Rebuilds the other items as a union of the current list, anything the merge placed under
		// "其他", and fromTab's list, adding each item once.
		CustomItem[] others = (_otherItems == null) ? CustomItem.NONE
				: _otherItems;
		CustomItem[] tabItems = _items.remove("其他");
		if (tabItems != null) {
			for (final CustomItem item : tabItems) {
				if (ArrayUtil.indexOf(others, item) == -1) {
					others = (CustomItem[]) ArrayUtil.append(others, item);
				}
			}
		}
		// fromTab's own "其他" children already arrive through the loop above; its separate list is
		// null until fromTab builds its index.
		if (fromTab._otherItems != null) {
			for (final CustomItem item : fromTab._otherItems) {
				if (ArrayUtil.indexOf(others, item) == -1) {
					others = (CustomItem[]) ArrayUtil.append(others, item);
				}
			}
		}
		_otherItems = others;
	}

	/**
	 * 获取经映射处理后的得到的概念范围名称映射表。
	 * 
	 * @return
	 */
	public Map<String, String[]> getConceptLabels() {
		// Forces the lazy build so the concept map is not returned before the index exists.
		if (_items == null) {
			this.getCustomItems("货币资金");
		}
		return _conceptLabels;
	}
}
