package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.text.Html2Text;
import system.xmlmind.util.ArrayUtil;

/**
 * xbrl实例构建器
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	private Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();//必须存在但内容为空的tuple fact，出现有内容的同一tuple时移除
	/**
	 * Together with maxValue, this controls checkReportMaxValues. A zero maxValue disables it.
	 */
	private boolean checkItemMaxValue;
	private BigDecimal maxValue = BigDecimal.ZERO;

	// 根据tuple映射创建tuple fact，并填入各子控件的内容
	private void buildTuple(IWordControl mapContentControl, MapTuple mapTuple, DocumentMapping mapping, XdmElement parent) 
	{
		if (mapTuple == null) 
		{ LoggingService.debug("tuple映射为空：" + mapTuple); return; }
		
		if(mapTuple.getChildren().size()==0) return;
		
		if (parent == null) parent = instance;

		String conceptName = mapTuple.getConcept();
		Fact tupleFact = null;
		if(StringUtils.isEmpty(conceptName) && mapTuple.getExtendConcept()!= null) {
			mapTuple.updateExtendInfo();
			XbrlConcept conceptExt = getExtendBuilder().BuildConcept(mapTuple.getExtendConcept(), mapTuple);
			if(conceptExt != null) {
				conceptName = conceptExt.getPrefixedName();
				conceptExt.getQName();
			}
		}
		XbrlConcept tupleConcept = _dts.getConcept(conceptName);
		if (tupleConcept == null) { reportMissingElement(conceptName, mapTuple.getName()); return; }
		QName qName = tupleConcept.getQName();
		if (tupleFact == null) {
			tupleFact = instance.createFact(qName);
			tupleFact.setId("T" + (++counter));
			parent.appendChild(tupleFact);
		}
		XdmElement parentElement = mapContentControl.getDom();
		for (IMapInfo child : mapTuple.getChildren()) 
		{
			MapInfo childItem = (child instanceof MapInfo) ? ((MapInfo) child) : null;

			if (childItem != null)
			{
				// 获取当前控件内所有与子映射同名的控件
				List<IWordControl> list = _activeDocument.getContentControlsFromName(childItem.name, parentElement);
				for (int i = 0, len = list.size(); i < len; i++) 
				{
					IWordControl control = list.get(i);
					WdRange range = control.getRange();
					if (range == null) continue;
					switch (child.getMapType()) 
					{
						case MapItem:
						case VirtualTuple:
						case TupleItems:
						{
							// 如果指定了父级概念，则在tupleFact中查找或创建父级元素
							MapItemType descItem=(MapItemType)child;
							Fact parentFact=tupleFact;
							if(!StringUtils.isEmpty(descItem.getParentConcept())){
								XbrlConcept parentConcept=instance.getOwnerDTS().getConcept(descItem.getParentConcept());
								Fact tempFact = null;
								XbrlConcept[] children = tupleConcept.getChildConcepts();
								boolean isChild = (parentConcept != null && children != null && ArrayUtil.indexOf(children, parentConcept) != -1);
								if(isChild) {
									XdmElement e = tupleFact.element(parentConcept.getQName());
									tempFact = ((e instanceof Fact) ? (Fact)e : null);
								}
								if(tempFact == null && isChild){
									tempFact = instance.createFact(parentConcept.getQName());
									tupleFact.appendChild(tempFact);
									parentFact = tempFact;
								}
							}
							
							// This skips a control whose target fact already sits under the same
							// parent, so the same child is not built twice.
							if(control != null && control.getTargetFact() != null && control.getTargetFact().getParent() == parentFact)
								continue;
							
							buildFact(range, descItem, mapping, parentFact, control);
							continue;
						}
						case MapTuple:
							try 
							{
								MapTuple subTuple = (MapTuple) child;
								// 处理嵌套tuple，依次处理后续的行
								for (ControlRowPair pair = buildTupleRow((WdContentControl) control, null, subTuple, mapping, tupleFact);
										pair != null && (pair.getControl() == null
												|| StringUtils.equals(pair.getControl().getTag(), mapTuple.getName()));
										pair = buildTupleRow(pair.getControl(), pair.getRow2(), mapTuple, mapping, tupleFact)) {
								}
							}catch (Exception ex) 
							{ if (serverContext != null) serverContext.getDbWriteService().occurException("buildTupleNested", ex); ex.printStackTrace(); }	
							continue;
						case MapRegion:
							MapRegion region = (child instanceof MapRegion) ? ((MapRegion) child) : null;
							if (region != null) buildRegion(range, region, mapping, tupleFact);
							break;
						case TupleTables: break;
						default:
							continue;
					}
			
					// Only the MapRegion and TupleTables cases reach here. Every other case leaves
					// through continue.
					ProcessTupleTables(range, child, mapping, tupleFact);

				}// end for every control
			
				
				// A virtual fact is built only when no control carries the child's name and that
				// name starts with "VIRTUAL".
				if(list.size() == 0 && childItem.name != null && childItem.name.startsWith("VIRTUAL")
						&& (child instanceof MapItemType)) {
					buildVirtualFact((MapItemType)child, mapping, tupleFact, mapContentControl.getDom());
				}
			}
		}
		
		// 扩展命名空间中的子元素移入新建的扩展tuple中
		String oldName = getExtendBuilder().getExtendNamespaceURI();
		List<XbrlConcept> ltConcept = null;
		// Child facts in the extension namespace are gathered, one entry per concept, only when
		// the tuple itself is outside that namespace.
		if(!StringUtils.equals(tupleFact.getNamespaceURI(), oldName)) 
		{
			XdmNode n = tupleFact.getFirstChild();
			for (; n != null; n = n.getNextSibling()) {
				Fact f = (n instanceof Fact ? (Fact)n : null);
				if(f == null) continue;
				if(!StringUtils.equals(n.getNamespaceURI(), oldName)) {
					continue;
				}
				XbrlConcept concept = f.getConcept();
				if(ltConcept == null) {
					ltConcept  = new ArrayList<XbrlConcept>();
					ltConcept.add(concept);
				}else if(!ltConcept.contains(concept)) {
					ltConcept.add(concept);
				}
			}
		}
		// The original tuple is wrapped in a new extension tuple, and its extension-namespace
		// children are moved up beside it.
		if(ltConcept != null && ltConcept.size() > 0) {
			XbrlConcept ex = getExtendBuilder().BuildTuple(tupleConcept, ltConcept);
			Fact exTupleFact = instance.createFact(ex.getQName());
			exTupleFact.setId("T" + (++counter));
			parent.appendChild(exTupleFact);
			exTupleFact.appendChild(tupleFact);
			XdmNode n = tupleFact.getFirstChild();
			for (; n != null; ) {
				// The next sibling is read before appendChild moves the node, because after the
				// move the node's siblings are those of its new parent.
				XdmNode nn = n.getNextSibling();
				Fact f = (n instanceof Fact ? (Fact)n : null);
				if(f != null && StringUtils.equals(n.getNamespaceURI(), oldName)) {
					FactLocation fl = factLocations.get(f);
					// The create location is saved before the fact changes parent.
					if(fl != null) 
						fl.SaveCreateLocation();
					exTupleFact.appendChild(f);
				}
				n = nn;
			}
		}
		
		
		//分析相同tuple情况
		if (StringUtils.isEmpty(tupleFact.getInnerText())) 
		{
			// An empty tuple is kept only when the mapping marks it necessary and no fact with the
			// same name is recorded yet. It goes into tupleFacts so that a later non-empty
			// instance of the same mapping can remove it.
			if(mapTuple.isNecessary() && !getIso4217UnitId(tupleFact.getNodeName())) {
				if(!StringUtils.isEmpty(mapTuple.getCatalogConcept())) 
					createTupleFacts(mapTuple, tupleFact, mapping);
				addFact(tupleFact);
				tupleFacts.put(mapTuple, tupleFact);
			}else {
				tupleFact.getParent().removeChild(tupleFact);
			}
		}
		else 
		{
			if(tupleFact.getParent() == null)
				parent.appendChild(tupleFact);//确保它处于父元素中
			if(!StringUtils.isEmpty(mapTuple.getCatalogConcept())) 
				createTupleFacts(mapTuple, tupleFact, mapping);
				
			addFact(tupleFact);

			boolean bx = false;
			// Merging is tried only for tuples that have a key. Normalizing first lets children at
			// the same position compare as equal.
			TupleKey key = getTupleKey(mapTuple);
			if (key != null) 
			{ 
				//判断子节点是否同一位置，如果是，内容子节点间相同处理
				XbrlHelper.normalizeTuple(tupleFact);				
				bx = mergeTuple(tupleFact, key);
			}
			
			Fact existFact = tupleFacts.get(mapTuple);
			// The empty placeholder is dropped only when this tuple was not merged. After a merge,
			// the placeholder stays in place.
			if(!bx && existFact != null) {
				XdmElement parentElement2 = existFact.getParent();
				if(parentElement2 != null) {
					parentElement2.removeChild(existFact);
					tupleFacts.remove(mapTuple);
				}
			}
			
		} //end fact is not empty
	}

	/**
	 * This is a depth-first search over child facts for a gbcId attribute equal to tag. It
	 * descends only into tuple children. An empty tag always gives false.
	 */
	private boolean hasGbcId(Fact fact, String tag) {
		if (StringUtils.isEmpty(tag)) return false;
		XdmNode tmp1 = fact.getFirstChild();
		for (; tmp1 != null; tmp1 = tmp1.getNextSibling()) {
			if (!tmp1.isElement() || !(tmp1 instanceof Fact))
				continue;

			Fact tmp2 = (Fact) tmp1;
			if (tag!=null && tag.equals(tmp2.getAttributeValue(WordDocument.gbcId)))
				return true;

			if (tmp2.isTuple())
				if (hasGbcId(tmp2, tag)) return true;
		}

		return false;
	}

	/**
	 * This looks for an earlier fact with the same name that the key treats as the same tuple. If
	 * the two are fully equal, the new tuple is discarded. Otherwise its children are folded into
	 * the earlier one. The result is true when a match was found, and in that case tupleFact is
	 * removed.
	 */
	private boolean mergeTuple(Fact tupleFact, TupleKey key)
	{
		QName pName = tupleFact.getNodeName();
		List<Fact> mainFacts = factsByName.get(pName);
		boolean findTuple = false;
		try
		{
			if (mainFacts != null && mainFacts.size() > 0)
			{
				for (Fact subFact : mainFacts)
				{
					if (subFact == tupleFact) continue;
					if (key.IsEqualTuple(subFact, tupleFact, getContextBuilder(mapping), mainFacts))
					{
						findTuple = true;
						if (subFact.SEqual2(tupleFact))
						{
							removeFact(tupleFact, true);
							break;
						} //end if

						//将重复的tuple子节点项重新插入到原始tuple中
						for (Fact fact2 : (List<Fact>) (List) tupleFact.getFacts())
						{
							List<Fact> ltFact = subFact.getFacts(fact2.getNodeName());
							// A child concept the earlier tuple lacks is moved over unchanged.
							if (ltFact.size() == 0)
							{
								subFact.appendChild(fact2); // tupleFact移出 
							}
							else
							{
								boolean bx = false;
								for (Fact fact3 : ltFact)
								{
									// Children are compared on value only when context and unit
									// match.
									if (fact3.CEqual(fact2) && fact3.UEqual(fact2))
									{
										bx = true;

										//检测值是否相同
										String v1 = fact3.getInnerText();
										String v2 = fact2.getInnerText();
										if (StringHelper.isHtml(v1)) v1 = Html2Text.toText(v1);
										if (StringHelper.isHtml(v2)) v2 = Html2Text.toText(v2);

										// Values are compared after HTML is stripped, whitespace
										// is trimmed and signs are normalized. They also count as
										// equal when the primary text matches and both auxiliary
										// parts are ignorable, or when the pure text matches.
										v1 = CLRString.trimAll(v1); v2 = CLRString.trimAll(v2);

										v1 = StringHelper.nomalizeSign(v1);
										v2 = StringHelper.nomalizeSign(v2);
										MutableString mut1 = new MutableString();
										MutableString mut2 = new MutableString();
										if (!fact3.VEqual(fact2)
												&&!StringUtils.equals(CLRString.trimAll(v1), CLRString.trimAll(v2))
												&& !(StringUtils.equals(StringHelper.getPrimaryText(v1, mut1), 
														StringHelper.getPrimaryText(v2, mut2)) 
														&& TupleKey.ignoreAux(mut1.value) && TupleKey.ignoreAux(mut2.value))
												&& !StringUtils.equals(StringHelper.getPureText(v1), StringHelper.getPureText(v2)))
										{
											//fact3为空时，直接替换为新值
											if (StringUtils.isEmpty(v1))
											{
												fact3.setInnerText(fact2.getInnerText());
											}
											else
											{
												DuplicateItem item = _duplicateItems.get(fact3);
												if (item == null)
												{
													item = new DuplicateItem(fact3, null, XdmHelper.getContentPriority(fact3));
													_duplicateItems.put(fact3, item);
												} //end no item
												DuplicateSubItem sub = new DuplicateSubItem(fact2);
												item.getSubItems().add(sub);
											} //end else is key
										} //end need replace
									} //end if key
								} //end for each fact3
								// An unmatched item child is moved across. An unmatched tuple
								// child is not, and it is dropped together with tupleFact.
								if (bx == false)
								{
									//匹配不到的直接插入
									if (fact2.isItem())
										subFact.appendChild(fact2); // tupleFact移出
								} //end if 
							} //end else find
						} //end for ever

						break;
					} //end if key
				} //end for fact
			} //end id find

			if (findTuple)
			{
				removeFact(tupleFact, true);
			}


		} //end try
		catch (Exception e) 
		{ LoggingService.Error(e); }


		return findTuple;
	}

	/**
	 * This is true when factsByName already holds at least one fact with this name.
	 */
	private boolean getIso4217UnitId(QName pName){
		List<Fact> mainFacts = factsByName.get(pName);
		if (mainFacts != null && mainFacts.size()>0) return true;
		return false;
	}
	
	private void buildTupleTable(WdRange range, IWordControl mapContentControl,
			MapTuple mapTuple, DocumentMapping mapping, Fact fact) {
		// 映射为空或未指定概念时不处理
		if(mapTuple==null||StringUtils.isEmpty(mapTuple.getConcept())){
			LoggingService.debug("tuple映射为空：" + mapTuple);
			return;
		}
		
		// 区域中没有表格时，按普通tuple处理
		if (range.getTables().size() == 0) {
			LoggingService.debug("tuple表格映射为空：" + mapTuple);
			this.buildTuple(mapContentControl, mapTuple, mapping, fact);
			return;
		}
		if(mapTuple.getChildren().size()==0) return;

		// 根据xbrl结构，需要先创建tuple的fact，然后填入每一个子控件内容
		String conceptName = mapTuple.getConcept();
		XbrlConcept tupleConcept = _dts.getConcept(conceptName);
		if (tupleConcept == null)
			return;
		QName qName = tupleConcept.getQName();

		Fact tupleFact = instance.createFact(qName);
		tupleFact.setId("T" + (++counter));
		for (IMapInfo child : mapTuple.getChildren()) {
			MapInfo tupleInfo = (child instanceof MapInfo) ? ((MapInfo) child) : null;
			if (tupleInfo == null) continue;

			// 获取当前控件内所有与子映射同名的控件
			List<IWordControl> controls = _activeDocument.getContentControlsFromName(
							tupleInfo.getName(), mapContentControl.getDom());
			if (controls == null || controls.size() == 0)
				continue;

			for (IWordControl control : controls) {
				WdRange r = control.getRange();
				if (r == null) continue;

				switch (child.getMapType()) {
				case MapItem:
				case VirtualTuple:
				case TupleItems:{
					// 如果指定了父级概念，则在tupleFact中查找或创建父级元素
					MapItemType descItem = (MapItemType) child;
					Fact parentFact = tupleFact;
					if (!StringUtils.isEmpty(descItem.getParentConcept())) {
						XbrlConcept parentConcept = instance.getOwnerDTS().getConcept(descItem.getParentConcept());
						Fact tempFact = null;
						XbrlConcept[] children = tupleConcept.getChildConcepts();
						boolean isChild = (parentConcept != null && children != null && ArrayUtil.indexOf(children, parentConcept) != -1);
						if(isChild) {
							XdmElement e = tupleFact.element(parentConcept.getQName());
							tempFact = ((e instanceof Fact) ? (Fact)e : null);
						}
						if (tempFact == null && isChild) {
							tempFact = instance.createFact(parentConcept.getQName());
							tupleFact.appendChild(tempFact);
							parentFact = tempFact;
						}
					}
					buildFact(r, descItem, mapping, parentFact, control);
					break;
				}
				case MapTuple:
				{
						MapTuple subTuple = (MapTuple) child;
						buildTupleTable(r, control, subTuple, mapping, tupleFact);
					break;
				}
				case MapRegion:
					MapRegion region = (child instanceof MapRegion) ? ((MapRegion) child) : null;
					if (region != null)
						buildRegion(r, region, mapping, fact);
					break;
				default: break;
				}
			}
		}// end for every controls

		// The tuple is attached to fact only if it ended up with text. Until then it stays
		// detached.
		if (!StringUtils.isEmpty(tupleFact.getInnerText()))
			fact.appendChild(tupleFact);
	}


	private void recordMissingRef(String msg) {
		if (!StringUtils.isEmpty(msg)) {
			XbrlMessage message = new XbrlMessage();
			message.setCatalog("REPORT");
			message.setMessage(msg);
			message.setLevel(MsgLevel.Error);
			sendMessage(message, false);
		}
	}

	/**
	 * There are two checks. A configured pick value whose name differs from the mapping's pick
	 * name is checked under the configured name. Then a mapping with its own pick name is checked
	 * against the fact's value. Without one, the configured rule for the concept is applied
	 * instead. Every non-empty result is reported as an error.
	 */
	private void checkPickName(Fact fact, MapItemType itemType,
			IWordControl mapContentControl) {
		String value = fact.getInnerText();
		String pickName = itemType.getPickName();

		// 存在取名配置时，按配置的取值检查名称是否一致
		if (_hasPickNameConfig && !StringUtils.isEmpty(itemType.getConcept())) {
			PickNameConfig.PickValue pv = _pickNameConfig.getPickValue(itemType.getConcept(),fact.getInnerText());
			if (pv != null && !StringUtils.equals(pickName,pv.getName())) {
				MapItemType dupElement = itemType.clonePickItem(fact.getPrefixedName(), value);
				dupElement.setPickName(pv.getName());
				String msg = addKeyContentValue(dupElement, fact, pv.getQualifier(), mapContentControl);
				recordMissingRef(msg);
			}// end if
		}// end if

		if (!StringUtils.isEmpty(pickName)) {
			// 加入到Ref表中,按名称对应进行校验.
			String msg = addKeyContentValue(itemType, fact, value, mapContentControl);
			recordMissingRef(msg);
		}else if (_hasPickNameConfig && !StringUtils.isEmpty(itemType.getConcept())) {
			// 否则检测文档中value与校验名规则是否一致,
			PickNameConfig.PickValue pv = _pickNameConfig.getPickValue(itemType.getConcept(),value);
			if (pv != null) {
				// 对比 是否与名称统一
				MapItemType dupElement = itemType.clonePickItem(itemType.getConcept(), value);
				dupElement.setPickName(pv.getName());

				String msg = addKeyContentValue(dupElement, fact, pv.getQualifier(), mapContentControl);
				recordMissingRef(msg);
			}// end if
		}// end if
	}// end method

	// 检测数值是否可能过大
	@Override
	protected void checkReportMaxValues( Map<QName, List<Fact>> facts)
	{
		// The check is off unless it is enabled and maxValue is non-zero.
		if (checkItemMaxValue == false || maxValue.compareTo(BigDecimal.ZERO) == 0) return;

		BigDecimal cmpValue = maxValue;

	    // This is the digit count of the integer part. For example, 1000000 gives log10 = 6, so
	    // maxLen = 7. A maxValue below 10, including a negative one, makes maxLen at most 1 and
	    // ends the check.
	    int maxLen = (int)Math.log10(cmpValue.longValue()) + 1;
	    if (maxLen <= 1) return;

		int count = 0;
		for (Map.Entry<QName, List<Fact>> tmp : facts.entrySet()) {
			XbrlConcept fi = getTaxonomySet().getConcept(tmp.getKey());
			if (fi == null || !fi.isMonetaryItem())
				continue;

			for (Fact tmp2 : tmp.getValue()) {
				String v = tmp2.getInnerText();
				// Text no longer than maxLen characters cannot exceed maxValue, so parsing is
				// skipped. Signs and separators count toward the length.
				if (v == null || v.length() <= maxLen)
					continue;

				BigDecimal v2 = Decimal.parse(v);
				if (v2 == null || v2.compareTo(cmpValue) <= 0)
					continue;

				// 记录警告
				String displayName = "取值";
				String mapId = tmp2.getAttributeValue(gbiccTag);
				if (mapId != null) {
					MapInfo info = getMapping().getInfo(mapId);
					if (info != null)
						displayName = info.toString();

				}

				String msgtxt = "检测数值过大，超出报告最大值：" + cmpValue + "，请确认是否正确：{0} = {1}";
						
				msgtxt = CLRString.format(msgtxt, displayName, v);

				XbrlMessage msg = new XbrlMessage("Common", msgtxt, MsgLevel.Warning, null);
				IWordControl mapContentControl = findControl(tmp2);
				msg.setTag(getAxisLocation(mapContentControl)); 
				// If the control has no axis location, the location of its target cell is tried.
				if (msg.getTag() == null && mapContentControl != null && mapContentControl.getTargetCell() != null)
					msg.setTag(getAxisLocation(mapContentControl.getTargetCell()));

				sendMessage(msg, false);

				// The break leaves only the inner loop. Once five warnings have been sent, each
				// later concept still sends at most one.
				count++;
				if (count > 4)
					break;
			}
		}
	}// end method

	// 将tmpFact的映射标记追加到fact2的gbiccOtherTags中
	private void copyGbiccTags(Fact fact2, Fact tmpFact) {
		if (fact2 == null || tmpFact == null)
			return;

		String tag1 = tmpFact.getAttributeValue(gbiccTag);
		if (!StringUtils.isEmpty(tag1) && !tag1.equals(fact2.getAttributeValue(gbiccTag))) {
			String normalTag = fact2.getAttributeValue(gbiccOtherTags);
			String otherTag = tmpFact.getAttributeValue(gbiccOtherTags);
			if(StringUtils.isEmpty(normalTag)) {
				normalTag = tag1;
			}else {
				normalTag += "|" + tag1;
			}
			
			if (!StringUtils.isEmpty(otherTag))
				normalTag += "|" + otherTag;
			
			fact2.setAttribute(gbiccOtherTags, normalTag);
		}
		return;
	}

	static class ControlRowPair
	{
		private final WdContentControl control;
		WdContentControl getControl() { return control; }
		private final WdRow row;
		WdRow getRow2() { return row; }

		ControlRowPair(WdContentControl control, WdRow row) { this.control = control; this.row = row; }
	}

	static class TupleTable
	{
		private final VirtualTuple tuple;
		VirtualTuple getTuple() { return tuple; }

		private final WdTable table;
		WdTable getTable() { return table; }

		TupleTable(VirtualTuple tuple, WdTable table)
		{
			this.tuple = tuple;
			this.table = table;
		}

		/**
		 * The tuple must not be null here. Equality is by identity of both fields, which keeps it
		 * consistent with this hash.
		 */
		@Override
		public int hashCode()
		{
			return tuple.hashCode() * 31 + (table!=null?table.hashCode():0);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof TupleTable)
			{
				TupleTable tt = (TupleTable)obj;
				if (tt.table == table && tt.tuple == tuple) return true;
				return false;
			}
			else
			{
				return false;
			}
		}

	}

	static final class ElementSpan 
	{
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}// end class
}
