/*
 * Groups regions of a Word document into scenario bindings. Each binding pairs a start and an end
 * content control, found through mapping entries, with an optional "key:value" scenario code.
 * initialize runs the whole flow: processMappings builds bindings from the map infos,
 * bindBookmarks appends each start-to-end run of body-level elements to a new body element and
 * leaves a comment node as the anchor, and buildNodeIndex indexes those anchors by name.
 * findWordScenario then resolves a ScenarioItem to a binding and its anchor, and mappings found
 * inside a region are removed from the shared pendingMappings list.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ScenarioContext {

	private WordDocument wordDocument;
	private List<ScenarioItem> scenarioItems;
	/**
	 * Holds the list passed to initialize itself, not a copy, so removals made while binding
	 * regions are visible to the caller.
	 */
	private List<IMapInfo> pendingMappings;
	DocumentMapping documentMapping;
	/**
	 * Keys are both full codes such as "Region:North" and bare scenario keys such as "Region"; the
	 * first active binding to claim a name keeps it.
	 */
	private Map<String, XdmNode> nodesByName = new HashMap<>();


	private List<ScenarioBinding> wordScenarios = new ArrayList<>();

	public ScenarioContext() {

	}

	public void addScenario(ScenarioItem item) {
		// A null item is ignored, and the list is created here, so getScenarioItems returns null
		// until the first add or set.
		if (item == null)
			return;
		if (scenarioItems == null)
			scenarioItems = new ArrayList<>();
		scenarioItems.add(item);

	}

	public List<ScenarioBinding> getWordScenario() {
		return this.wordScenarios;
	}

	public List<ScenarioItem> getScenarioItems() {
		return scenarioItems;
	}

	public void setScenarioItems(List<ScenarioItem> scenarioItems) {
		this.scenarioItems = scenarioItems;
	}

	/**
	 * The order is required: bindBookmarks needs the bindings built by processMappings, and
	 * buildNodeIndex needs the anchors that bindBookmarks sets. documentMapping is only filled
	 * while null, and clear does not reset it, so a later call keeps the mapping found first.
	 */
	void initialize(List<MapInfo> infos, WordDocument wordDocument, List<IMapInfo> pendingMappings) {
		clear();
		this.pendingMappings = pendingMappings;

		if (this.documentMapping == null && pendingMappings != null) {
			for (IMapInfo info : pendingMappings) {
				if (info.getOwnerDocument() != null) {
					this.documentMapping = info.getOwnerDocument();
					break;
				}
			}
		}
		this.wordDocument = wordDocument;

		this.processMappings(infos);
		this.bindBookmarks();
		this.buildNodeIndex();
	}


	/**
	 * Tries "key:value" first, for example "Region:North". If that fails, it falls back to a
	 * binding whose whole key code is just "Region". The anchor is refreshed by the matched key, so
	 * bindings that share that key get the first indexed binding's anchor.
	 */
	ScenarioBinding findWordScenario(ScenarioItem item) {
		ScenarioBinding binding = null;
		// For key "Region" and value "North" this builds "Region:North"; an empty value gives
		// "Region:", which only matches a code that ends in a colon.
		String fullKey = item.getScenarioKey() + ":" + item.getScenarioValue();
		for (ScenarioBinding wi : wordScenarios) {
			if (!wi.isActive())
				continue;
			if (fullKey.equals(wi.fullKey)) {
				binding = wi;
				// Update anchorNode from nodesByName (binding.fullKey is set in processMappings)
				XdmNode node = nodesByName.get(wi.fullKey);
				if (node != null) {
					binding.anchorNode = node;
				}
				break;
			}
		}
		if (binding == null) {
			// Not found by full key, try matching by scenario key only
			String key = item.getScenarioKey();
			for (ScenarioBinding wi : wordScenarios) {
				if (!wi.isActive())
					continue;
				if (key.equals(wi.fullKey)) {
					binding = wi;
					// Update anchorNode from nodesByName
					XdmNode node = nodesByName.get(wi.scenarioKey);
					if (node != null) {
						binding.anchorNode = node;
					}
					break;
				}
			}
		}
		return binding;
	}


	/**
	 * Empties only the bindings and the name index; scenarioItems, pendingMappings and
	 * documentMapping stay as they are.
	 */
	void clear() {
		wordScenarios.clear();
		nodesByName.clear();
	}
	
	/**
	 * Indexes the anchor node of each active scenario by its full key and by its scenario key
	 */
	private void buildNodeIndex() {
		for (ScenarioBinding wi : wordScenarios) {
			if (!wi.isActive())
				continue;
			
			//全路径，按顺序用作段落查找
			if (wi.fullKey != null) {
				if (!nodesByName.containsKey(wi.fullKey)) {
					nodesByName.put(wi.fullKey, wi.anchorNode);
				}
				
				//短路径，按key直接访问每个容器
				if (wi.scenarioKey != null && !nodesByName.containsKey(wi.scenarioKey)) {
					nodesByName.put(wi.scenarioKey, wi.anchorNode);
				}
			}
		}
	}

	/**
	 * Inactive bindings are skipped, and bindings whose controls are missing or out of order are
	 * disabled, so isActive filters them out in later lookups.
	 */
	private void bindBookmarks() {
		for (ScenarioBinding cp : wordScenarios) {
			if (!cp.isActive()) {
				System.out.println("Scenario config error: " + cp.toString());
				continue;
			}
			// 用名称获取控件。
			IWordControl start = wordDocument.getContentControlFromName(cp.startInfo.getName());
			IWordControl end = wordDocument.getContentControlFromName(cp.endInfo.getName());

			if (start == null) {
				cp.enabled = false;
				System.out.println("Scenario bookmark element not found: " + cp.startInfo.getName());
				continue;
			}
			if (end == null) {
				cp.enabled = false;
				System.out.println("Scenario bookmark element not found: " + cp.endInfo.getName());
				continue;
			}

			// Lifting both controls to their top-level block under body lets the sibling walk
			// below run at paragraph or table level.
			XdmElement n1 = findBodyChild(start);
			XdmElement n2 = findBodyChild(end);
			
			// Collect the sibling range from start to end; valid only if end is reached
			boolean validRange = false;
			List<XdmNode> list = new ArrayList<>();
			// With the start in block 3 and the end in block 5, the list holds 3, 4 and 5. If the
			// end lies before the start or under another parent, the walk runs off the end and the
			// range is rejected.
			for (XdmNode n = n1; n != null; n = n.getNextSibling()) {
				list.add(n);
				if (n == n2) {
					validRange = true;
					break;
				}
			}
			if (!validRange) {
				cp.enabled = false;
				System.out.println("Scenario bookmark start not before end: " + cp.startInfo.getName() + " -> " + cp.endInfo.getName());
				continue;
			}

			// 用一个注释节点来标记位置。
			XdmComment cmt = wordDocument.createComment(cp.fullKey);
			n1.getParent().insertBefore(cmt, n1);
			XdmElement body = wordDocument.createBody();
			for (XdmNode n : list) {
				body.appendChild(n);
				if (n.isElement()) {
					mapContentControls(cp, n);
				}
			}
			cp.anchorNode = cmt;
			cp.bodyElement = body;
		}
	}


	/**
	 * A node that is itself a tagged control adds its own mapping. Any other element instead adds
	 * the top info of each sdt child's mapping, and that info leaves pendingMappings only when it
	 * is newly added to the binding.
	 */
	private void mapContentControls(ScenarioBinding cp, XdmNode n) {
		if (n instanceof WdContentControl) {
			WdContentControl sdt = (WdContentControl) n;
			String tag = sdt.getTag();
			IMapInfo mi = documentMapping.getMapping(tag);
			if (mi != null) {
				cp.addInfo(mi);
				pendingMappings.remove(mi);
			}
		} else if (n instanceof XdmElement) {
			List<XdmElement> nodes = XdmHelper.getTypedChildren((XdmElement) n, WordDocument.sdt);
			for (XdmNode nd : nodes) {
				if (nd instanceof WdContentControl) {
					WdContentControl sdt = (WdContentControl) nd;
					String tag = sdt.getTag();
					IMapInfo mi = documentMapping.getMapping(tag);
					if (mi != null && mi instanceof MapInfo) {
						IMapInfo topInfo = ((MapInfo) mi).getTopInfo();
						if (topInfo != null) {
							if (cp.addInfo(topInfo)) {
								pendingMappings.remove(topInfo);
							}
						}
					}
				}
			}
		}
	}

	private XdmElement findBodyChild(IWordControl start) {
		XdmElement n = null;
		if (start != null) {
			// Starts from the control's own element, so if its parent is already body that element
			// is returned.
			n = start.getDom();
		}
		while (n != null) {
			XdmElement n2 = n.getParent();
			if (n2 != null) {
				if (n2.getLocalName().equals("body")) {
					return n;
				}
			}
			n = n2;
		}
		// With no body ancestor, the control's own element is used as the block.
		return start != null ? start.getDom() : null;
	}

	/**
	 * One MapInfo can feed a binding through its primary key action and through each of its other
	 * actions.
	 */
	private void processMappings(List<MapInfo> infos) {
		for (MapInfo mi : infos) {
			if (mi.getKeyAction() != null) {
				switch (mi.getKeyAction()) {
				case ExportScenario: {
					// Scenario codes join a binding only by MapInfo identity, not by key code, so
					// the code and the bookmark must share one MapInfo to end up together.
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						cb = new ScenarioBinding();
						cb.parseScenarioKey(mi.getKeyCode());
						cb.keyInfo = mi;
						wordScenarios.add(cb);
					} else {
						cb.parseScenarioKey(mi.getKeyCode());
						cb.keyInfo = mi;
					}
				}
					break;
				case BookmarkStart: {
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						// A start and an end on different MapInfos pair up through a shared key
						// code, for example two controls both coded "S1".
						cb = findByKeyCode(mi.getKeyCode());
						if (cb == null) {
							cb = new ScenarioBinding();
							cb.keyCode = mi.getKeyCode();
							cb.startInfo = mi;
							wordScenarios.add(cb);
						} else {
							cb.keyCode = mi.getKeyCode();
							cb.startInfo = mi;
						}
					} else {
						cb.keyCode = mi.getKeyCode();
						cb.startInfo = mi;
					}
				}
					break;
				case BookmarkEnd: {
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						cb = findByKeyCode(mi.getKeyCode());
						if (cb == null) {
							cb = new ScenarioBinding();
							cb.keyCode = mi.getKeyCode();
							cb.endInfo = mi;
							wordScenarios.add(cb);
						} else {
							cb.keyCode = mi.getKeyCode();
							cb.endInfo = mi;
						}
					} else {
						cb.keyCode = mi.getKeyCode();
						cb.endInfo = mi;
					}
				}
					break;
				}
			}
			// Same cases as above, but the key code comes from the action while the stored MapInfo
			// is still mi.
			for (DefaultKeyAction ka : mi.getOtherActions()) {
				switch (ka.getKeyAction()) {
				case ExportScenario: {
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						cb = new ScenarioBinding();
						cb.parseScenarioKey(ka.getKeyCode());
						cb.keyInfo = mi;
						wordScenarios.add(cb);
					} else {
						cb.parseScenarioKey(ka.getKeyCode());
						cb.keyInfo = mi;
					}
				}
					break;
				case BookmarkStart: {
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						cb = findByKeyCode(ka.getKeyCode());
						if (cb == null) {
							cb = new ScenarioBinding();
							cb.keyCode = ka.getKeyCode();
							cb.startInfo = mi;
							wordScenarios.add(cb);
						} else {
							cb.keyCode = ka.getKeyCode();
							cb.startInfo = mi;
						}
					} else {
						cb.keyCode = ka.getKeyCode();
						cb.startInfo = mi;
					}
				}
					break;
				case BookmarkEnd: {
					ScenarioBinding cb = findByMapInfo(mi);
					if (cb == null) {
						cb = findByKeyCode(ka.getKeyCode());
						if (cb == null) {
							cb = new ScenarioBinding();
							cb.keyCode = ka.getKeyCode();
							cb.endInfo = mi;
							wordScenarios.add(cb);
						} else {
							cb.keyCode = ka.getKeyCode();
							cb.endInfo = mi;
						}
					} else {
						cb.keyCode = ka.getKeyCode();
						cb.endInfo = mi;
					}
				}
					break;
				}
			}
		}
	}

	private ScenarioBinding findByMapInfo(MapInfo mi) {
		for (ScenarioBinding cb : wordScenarios) {
			// Compares by reference, so equal but separate MapInfo objects do not match.
			if (cb.startInfo == mi || cb.endInfo == mi || cb.keyInfo == mi) {
				return cb;
			}
		}
		return null;
	}

	private ScenarioBinding findByKeyCode(String keyCode) {
		// A null or empty code never matches, so starts and ends without a code each open a new
		// binding unless they share a MapInfo.
		if (StringUtils.isEmpty(keyCode))
			return null;
		for (ScenarioBinding cb : wordScenarios) {
			if (StringUtils.equals(cb.keyCode, keyCode)) {
				return cb;
			}
		}
		return null;
	}

	/**
	 * Raw Comparable, so compareTo casts its argument and fails for anything that is not a
	 * binding.
	 */
	class ScenarioBinding implements Comparable{

		String keyCode;
		String fullKey;
		String scenarioKey;
		String scenarioValue;
		MapInfo startInfo;
		MapInfo endInfo;
		MapInfo keyInfo;
		int position;
		XdmElement bodyElement;
		/// <summary>
		/// 场景数据所在的父节点（场景段落、场景单元格等容器）
		/// </summary>
		XdmNode anchorNode;
		/// <summary>
		/// 是否有效。
		/// </summary>
		boolean enabled = true;

		/**
		 * Mappings found inside the region; addInfo keeps it free of duplicates.
		 */
		final List<IMapInfo> infos = new ArrayList<>();
		private List<IMapInfo> pictureItems;

		void parseScenarioKey(String keyCode) {
			// "Region:North" gives key "Region" and value "North", and "a:b:c" splits at the first
			// colon into "a" and "b:c". "Region" gives an empty value, and a null or empty code
			// gives empty key and value while fullKey keeps the input.
			fullKey = keyCode;
			if (!StringUtils.isEmpty(keyCode)) {
				int pos = keyCode.indexOf(":");
				if (pos != -1) {
					scenarioKey = keyCode.substring(0, pos);
					scenarioValue = keyCode.substring(pos + 1);
				} else {
					scenarioKey = keyCode;
					scenarioValue = "";
				}
			} else {
				scenarioKey = "";
				scenarioValue = "";
			}
		}

		boolean addInfo(IMapInfo info) {
			if (!infos.contains(info)) {
				infos.add(info);
				return true;
			}
			return false;
		}

		boolean isActive() {
			// A scenario code is not required, so a bookmark pair with no code still counts as
			// active.
			return enabled && this.startInfo != null && this.endInfo != null;
		}

		@Override
		public String toString() {
			// Joined with no separator, so "S1" and "Region:North" print as "S1Region:North".
			return keyCode + fullKey;
		}

		public List<IMapInfo> getPictureItems() {
			// Built once on the first call, so infos added afterwards are not included; each entry
			// must be a MapInfo for the cast below.
			if (this.pictureItems == null) {
				this.pictureItems = new ArrayList<>();
				for (IMapInfo mi : infos) {
					MapInfo vi = (MapInfo) mi;
					List<MapItemType> items = vi.getAllTypedInfo(MapItemType.class);
					for (MapItemType mapItem : items) {
						if (mapItem.getControlType() == ControlType.Picture) {
							this.pictureItems.add(mapItem);
						}
					}
				}
			}
			return this.pictureItems;
		}
		
		/**
		 * 比较两个容器在文档中的位置顺序
		 * 
		 * @param other 另一个容器
		 * @return 负数表示当前容器在前，正数表示当前容器在后，0表示无法比较或相同
		 */
		public int compareDocumentOrder(ScenarioBinding other) {
			if (this.anchorNode == null || other == null || other.anchorNode == null) {
				return 0;
			}
			// Subtracts the anchors' document order positions, for example 12 - 40 = -28, so this
			// binding sorts first.
			return this.anchorNode.getDocumentOrder() - other.anchorNode.getDocumentOrder();
		}

		@Override
		public int compareTo(Object o) {
			return this.compareDocumentOrder((ScenarioBinding) o);
		}
	}

}
