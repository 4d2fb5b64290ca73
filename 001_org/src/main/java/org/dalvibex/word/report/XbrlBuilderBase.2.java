package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Currencies;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.ScaleCellValue;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public abstract class XbrlBuilderBase
  extends BaseBuilder
  implements IXbrlBuilder
{
  private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
  
  XbrlInstance instance;
  
  ContextBuilder contextBuilder;
  
  DocumentMapping mapping;
  
  protected XmtTemplate _template;
  
  protected TaxonomySet _dts;
  
  Map<QName, List<Fact>> factsByName;
  
  SerialItemContext serialContext;
  
  int counter;
  
  protected WordReport _report;
  
  protected String ctxIdThisPeriod;
  
  protected String ctxIdThisPeriodEnd;
  
  protected String sharesUnitId;
  
  protected String pureUnitId;
  
  protected String monetaryUnitId;
  
  protected String earningPerShareUnitId;
  
  protected QName qnameDefaultCurrency;
  
  private Map<String, Unit> unitsById;
  
  ServerContext serverContext;
  
  Repository repository;
  
  boolean checkEnabled = true;
  
  boolean internal = true;
  
  CellGroupCopy cellGroup = new CellGroupCopy(null);
  
  Map<String, CellGroupCopy> groupsById = new HashMap();
  
  boolean enabled = true;
  
  Boolean cachedResult;
  
  public static final QName gbiccTag = IQName.get("http://www.gbicc.net", "tag");
  
  protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap();
  
  protected DataInfo _isApp = new DataInfo();
  
  ValidateResult validateResult;
  
  private class BuilderHandlerContext
    extends HandlerContext
  {
    public void sendMessage(XbrlMessage xbrlMessage)
    {
      XbrlBuilderBase.this.sendMessage(xbrlMessage);
    }
  }
  
  void initContextIds(DocumentMapping mapping)
  {
    ContextBuilder contextBuilder = getContextBuilder(mapping);
    // These first ids use the report dates. They are overwritten at the end of the method, after
    // the template overrides are applied.
    this.ctxIdThisPeriod = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
    this.ctxIdThisPeriodEnd = contextBuilder.build(null, getPeriodEndDate());
    
    String startDate = getPeriodStartDate();
    String endDate = getPeriodEndDate();
    
    // DEFAULT_DURATION takes precedence. DEFAULT_CURRENT_PERIOD is read only when there is no
    // DEFAULT_DURATION period.
    XmtPeriod drPeriod = getActiveTemplate().getPeriod("DEFAULT_DURATION");
    if (drPeriod != null)
    {
      startDate = resolvePeriodDate(drPeriod.startDate, startDate);
      endDate = resolvePeriodDate(drPeriod.endDate, endDate);
    }
    else
    {
      XmtPeriod date = getActiveTemplate() != null ? getActiveTemplate().getPeriod("DEFAULT_CURRENT_PERIOD") : null;
      if (date != null)
      {
        if (!StringUtils.isEmpty(date.startDate))
        {
          XmtPeriodDate periodDate = getActiveTemplate().getPeriodDate(date.startDate);
          if (periodDate != null) {
            startDate = periodDate.getValue();
          }
        }
        if (!StringUtils.isEmpty(date.endDate))
        {
          XmtPeriodDate periodDate = getActiveTemplate().getPeriodDate(date.endDate);
          if (periodDate != null) {
            endDate = periodDate.getValue();
          }
        }
      }
    }
    this.ctxIdThisPeriod = contextBuilder.build(startDate, endDate);
    this.ctxIdThisPeriodEnd = contextBuilder.build(null, endDate);
  }
  
  @Override
  public ContextBuilder getContextBuilder(DocumentMapping mapping)
  {
    // The builder is replaced when the mapping is a different object (reference comparison), so a
    // builder never serves two mappings.
    if (this.contextBuilder == null) {
      this.contextBuilder = new ContextBuilder(this, this.instance, this._report, mapping);
    } else if (this.contextBuilder.getWorkBookMapping() != mapping) {
      this.contextBuilder = new ContextBuilder(this, this.instance, this._report, mapping);
    }
    return this.contextBuilder;
  }
  
  private String getIso4217UnitId(QName xdtMonetaryItemType)
  {
    // Only iso4217 measures are handled; any other namespace gives null.
    if (!xdtMonetaryItemType.getNamespaceURI().equals("http://www.dalvibex.org/2003/iso4217")) {
      return null;
    }
    // CNY always maps to the main monetary unit.
    if (xdtMonetaryItemType.getLocalPart().equals("CNY")) {
      return this.monetaryUnitId;
    }
    if (this.unitsById != null) {
      for (Unit unit : this.unitsById.values()) {
        // Reuses a registered unit with exactly this single numerator and no denominator.
        // Otherwise a new unit is created and registered, so the next call finds it.
        if (unit.getDenominatorMeasures().length == 0)
        {
          QName[] measures = unit.getNumeratorMeasures();
          if ((measures.length == 1) && (measures[0].equals(xdtMonetaryItemType))) {
            return unit.getId();
          }
        }
      }
    }
    String unitId = getOrCreateUnitBuilder().createStdUnit(xdtMonetaryItemType);
    XdmElement unitElem = this.instance.getOwnerDocument().getElementById(unitId);
    if ((unitElem instanceof Unit)) {
      registerUnit((Unit)unitElem);
    }
    return unitId;
  }
  
  private String getPerShareUnitId(QName perShareCurrency)
  {
    // A null or CNY currency shares one per-share unit built from the default currency. That unit
    // is created once and then kept in earningPerShareUnitId.
    if ((perShareCurrency != null) && (!perShareCurrency.getLocalPart().equals("CNY"))) {
      for (Unit unit : this.unitsById.values())
      {
        QName[] denoms = unit.getDenominatorMeasures();
        if (denoms.length == 1) {
          if (denoms[0].equals(QNameConstants.shares))
          {
            QName[] nums = unit.getNumeratorMeasures();
            if ((nums.length == 1) && (nums[0].equals(perShareCurrency))) {
              return unit.getId();
            }
          }
        }
      }
    } else {
      if (StringUtils.isEmpty(this.earningPerShareUnitId)) {
        this.earningPerShareUnitId = getOrCreateUnitBuilder().createUnit(this.qnameDefaultCurrency, QNameConstants.shares);
      }
      
      return this.earningPerShareUnitId;
    }
    String unitId = getOrCreateUnitBuilder().createUnit(perShareCurrency, QNameConstants.shares);
    XdmElement unitElem = this.instance.getOwnerDocument().getElementById(unitId);
    if ((unitElem instanceof Unit)) {
      registerUnit((Unit)unitElem);
    }
    return unitId;
  }
  
  private void registerUnit(Unit unit)
  {
    if (unit == null) {
      return;
    }
    if (this.unitsById == null) {
      this.unitsById = new HashMap();
    }
    if (unit != null) {
      this.unitsById.put(unit.getId(), unit);
    }
  }
  
  private QName parseCurrencyCode(String text)
  {
    if (StringUtils.isEmpty(text)) {
      return null;
    }
    int pos = text.indexOf(":");
    boolean isQName = false;
    if (pos != -1)
    {
      String prefix = text.substring(0, pos);
      // The "iso4217:" prefix is matched case-insensitively, and the rest is taken without
      // validation. Example: "ISO4217:USD" gives iso4217:USD, while "x:USD" gives null.
      if (!prefix.equalsIgnoreCase("iso4217")) {
        return null;
      }
      isQName = true;
      text = text.substring(pos + 1);
    }
    // A bare code must be known to Currencies or to the repository. Otherwise
    // getCurrencyIso4217Code is asked to map it, and null comes back when it cannot.
    if ((!isQName) && (!Currencies.IsValidCode(text)) && ((this.repository == null) || (!this.repository.isValidCurrencyCode(text))))
    {
      String code = getCurrencyIso4217Code(text);
      if (!StringUtils.isEmpty(code)) {
        return IQName.get("http://www.dalvibex.org/2003/iso4217", code);
      }
      return null;
    }
    return IQName.get("http://www.dalvibex.org/2003/iso4217", text);
  }
  
  void addFact(Fact fact)
  {
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if (list == null)
    {
      list = new ArrayList();
      this.factsByName.put(fact.getNodeName(), list);
    }
    list.add(fact);
  }
  
  Fact findExistingFact(Fact fact, XdmElement toParent)
  {
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if ((list == null) || (list.size() <= 0)) {
      return null;
    }
    for (Fact f : list) {
      // Only facts under the same parent object (compared by reference) that are XdtEqual2 count
      // as existing. A matching nil fact is detached from its parent and the search continues, so
      // a nil placeholder is never returned.
      if ((f.getParent() == toParent) && (f.XdtEqual2(fact)))
      {
        if (!f.isNil())
        {
          logDebug("find exists fact in instance: " + f);
          return f;
        }
        f.getParent().removeChild(f);
      }
    }
    return null;
  }
  
  Fact findDuplicateFact(Fact fact)
  {
    XbrlConcept concept = null;
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if ((list == null) || (list.isEmpty())) {
      return null;
    }
    for (Fact f : list) {
      // The fact itself is skipped by identity. A candidate must share the same parent and be
      // XdtEqual. For numeric concepts the units must also match (UEqual). For non-numeric
      // concepts the first candidate wins.
      if ((f != null) && (fact != f) && (f.getParent() == fact.getParent()) && (f.XdtEqual(fact)))
      {
        if (concept == null) {
          concept = fact.getConcept();
        }
        if ((concept != null) && (concept.isNumeric()))
        {
          if (f.UEqual(fact)) {
            return f;
          }
        }
        else {
          return f;
        }
      }
    }
    return null;
  }
  
  void removeFact(Fact fact)
  {
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if (list != null) {
      list.remove(fact);
    }
  }
  
  public void setDisclosure(boolean flag)
  {
    this.checkEnabled = flag;
  }
  
  public boolean isInternal()
  {
    return this.internal;
  }
  
  public void setInternal(boolean internal)
  {
    this.internal = internal;
  }
  
  private CellValue findCellValue(CellGroupCopy group, String conceptTag)
  {
    CellValue result = (CellValue)group.cellValues.get(conceptTag);
    if (result != null) {
      return result;
    }
    if (group.extraValues != null)
    {
      result = (CellValue)group.extraValues.get(conceptTag);
      if (result != null) {
        return result;
      }
    }
    String parentId = group.getParentId();
    if (parentId == null) {
      parentId = "";
    }
    // Walks up to the parent group. A null parentId counts as "". The walk stops when a group
    // names itself as parent or when the parent id is not in groupsById.
    if (!parentId.equals(group.getId()))
    {
      group = (CellGroupCopy)this.groupsById.get(parentId);
      if (group != null) {
        return findCellValue(group, conceptTag);
      }
    }
    return null;
  }
  
  void setServerContext(ServerContext serverContext)
  {
    // Formula validation stays enabled when there is no server context. A repository set earlier
    // is then kept.
    this.enabled = true;
    this.serverContext = serverContext;
    if (serverContext != null)
    {
      this.enabled = serverContext.getRunningParams().isValidateFormula();
      this.repository = serverContext.getRepository();
    }
  }
  
  boolean isRemoveHtmlTag()
  {
    // A non-empty property value decides. Failing that, the exact regulator name gives true. When
    // neither applies, false is returned without caching, so the check reruns on every call.
    if ((this.cachedResult == null) && (this.serverContext != null))
    {
      String tmp = this.serverContext.getRunningParams().getProperty("remove.message.html.tag");
      if (!StringUtils.isEmpty(tmp)) {
        this.cachedResult = XmlBoolean.valueOf(tmp);
      }
      if ((this.cachedResult == null) && (this._template != null)) {
        if ("上海交易所（债券部）".equals(this._template.getRegulator())) {
          this.cachedResult = Boolean.valueOf(true);
        }
      }
    }
    return this.cachedResult == null ? false : this.cachedResult.booleanValue();
  }
  
  abstract boolean processDocument(DocumentFile paramDocumentFile, WordProcessContext paramWordProcessContext)
    throws ValidateException;
  
  static void logDebug(Object message)
  {
    logger.debug(message);
  }
  
  static void logError(Object message)
  {
    logger.error(message);
  }
  
  /**
   * A group copy holds concept-tag values. extraValues is created lazily and caches values
   * resolved from instance facts. A null source makes the root group, whose id is "".
   */
  private static class CellGroupCopy
    extends CellGroup
  {
    Map<String, CellValue> cellValues = new HashMap();
    Map<String, CellValue> extraValues;
    
    CellGroupCopy(CellGroup source)
    {
      if (source != null)
      {
        setConceptName(source.getConceptName());
        setGroupType(source.getGroupType());
        setId(source.getId());
        setName(source.getName());
        setParentId(source.getParentId());
        setAction(source.getAction());
      }
      else
      {
        setId("");
      }
    }
  }
  
  private CellGroupCopy getOrCreateCellGroup(XdmElement domElement)
  {
    if (domElement == null) {
      return null;
    }
    CellGroupCopy group = null;
    String id = domElement.getAttributeValue(QNameConstants.id);
    // Elements without an id get a generated one ("T1", "T2", ...), which is written back onto the
    // element. getCellValue can then find the element again through getElementById(groupId). The
    // instance root and the document node never receive an id.
    if ((StringUtils.isEmpty(id)) && (domElement != this.instance) && (!(domElement instanceof XdmDocument)))
    {
      // Pre-increment, so the first generated id is "T1".
      id = "T" + ++this.counter;
      domElement.setAttribute(QNameConstants.id, id);
    }
    if (domElement == this.instance) {
      return this.cellGroup;
    }
    group = (CellGroupCopy)this.groupsById.get(id);
    if (group != null) {
      return group;
    }
    XdmElement parent = (XdmElement)domElement.getParent();
    CellGroupCopy parentGroup = getOrCreateCellGroup(parent);
    if (parentGroup != null)
    {
      // The copy takes the parent's fields, including its parentId, and only the id is replaced
      // afterwards. The new group's parentId is therefore the parent's parentId, not the parent's
      // id, and that value is what findCellValue follows upward.
      group = new CellGroupCopy(parentGroup);
      group.setId(id);
      this.groupsById.put(id, group);
      return group;
    }
    return null;
  }
  
  private String resolveUserBindValue(String expression)
  {
    return this._template.getUserDefinedBindValue(expression);
  }
  
  boolean buildCustomHeadItem(String itemPath, String value, DocumentMapping mainMapping)
  {
    // itemPath is split on '/'. Example: "/a/b/c" gives parents a and b, with c as the leaf. The
    // path needs at least one segment, because the leaf is read from the last item.
    String[] items = StringUtils.split(StringUtils.removeStart(itemPath, "/"), '/');
    XdmElement element = this.instance;
    String leaf = items[(items.length - 1)];
    for (int i = 0; i < items.length - 1; i++)
    {
      // An unknown intermediate concept is logged and skipped, so the next segment attaches to the
      // same element.
      XbrlConcept c = this._dts.getConcept(items[i]);
      if (c == null) {
        logger.debug(items[i] + " concept not found, when build custom head item.");
      } else {
        QName qname = c.getQName();
        List<Fact> list = (List)this.factsByName.get(qname);
        // The first existing fact with that name is reused as the parent. Otherwise one is
        // created, appended and indexed.
        if ((list != null) && (list.size() != 0)) {
          element = (XdmElement)list.get(0);
        } else {
          Fact fact = this.instance.createFact(c.getQName());
          element.appendChild(fact);
          addFact(fact);
          element = fact;
        }
      }
    }
    XbrlConcept concept = this._dts.getConcept(leaf);
    if (concept == null)
    {
      logger.error("header concept not found: " + leaf);
      return false;
    }
    String full = resolveUserBindValue(value);
    // The template's user-defined binding is applied before the value is formatted for the
    // concept.
    full = formatValue(full, concept, null, null, this._isApp);
    Fact fact = this.instance.createFact(concept.getQName());
    fact.setInnerText(full);
    
    ContextBuilder contextBuilder = getContextBuilder(mainMapping);
    String contextRef = null;
    try
    {
      // A failure here is only logged, and the default period contexts below are used instead.
      contextRef = contextBuilder.build(concept);
    }
    catch (Exception e)
    {
      LoggingService.Error(e);
    }
    if (!StringUtils.isEmpty(contextRef)) {
      fact.setAttribute("contextRef", contextRef);
    }
    try
    {
      // no context built for the concept: fall back to the default period contexts
      if (fact.getAttribute(QNameConstants.contextRef) == null) {
        // Case 2 takes the end-date-only context and case 3 the start-to-end context. Any other
        // period type leaves contextRef unset.
        switch (periodTypeSwitchMap()[concept.getPeriodType().ordinal()])
        {
        case 2: 
          fact.setContextRef(this.ctxIdThisPeriodEnd);
          break;
        case 3: 
          fact.setContextRef(this.ctxIdThisPeriod);
        }
      }
    }
    catch (Exception e)
    {
      LoggingService.Error(e);
    }
    if (concept.isNumeric())
    {
      // Numeric header facts are exact (decimals INF). The unit is monetary, shares or pure,
      // chosen by the concept type.
      fact.setAttribute("decimals", "INF");
      if (concept.isMonetaryItem()) {
        fact.setUnitRef(this.monetaryUnitId);
      } else if (concept.isSharesItem()) {
        fact.setUnitRef(this.sharesUnitId);
      } else {
        fact.setUnitRef(this.pureUnitId);
      }
    }
    // A non-string item with empty text is marked nil rather than left empty.
    if ((concept.isItem()) && 
      (!concept.isStringItem()) && (StringUtils.isEmpty(fact.getInnerText()))) {
      fact.setNil(true);
    }
    element.appendChild(fact);
    // The fact stays in the document either way. It is indexed only when no equal fact exists
    // under the same parent.
    if (findDuplicateFact(fact) == null) {
      addFact(fact);
    }
    return true;
  }
  
  Map<Fact, DuplicateItem> getDuplicateItems()
  {
    return this._duplicateItems;
  }
  
  public CellValue getCellValue(String groupId, String conceptTag, XdmElement node, XdmElement templateContext)
  {
    if (groupId == null) {
      groupId = "";
    }
    CellGroupCopy group = (CellGroupCopy)this.groupsById.get(groupId);
    if (group != null)
    {
      CellValue result = findCellValue(group, conceptTag);
      if (result != null) {
        return result;
      }
    }
    if (group == null)
    {
      getOrCreateCellGroup(node);
      group = (CellGroupCopy)this.groupsById.get(groupId);
    }
    IMapInfo mapInfo = this.mapping.getMapping(conceptTag);
    // Applies when the mapped concept's parent names this node's element. Only the node's direct
    // child facts are scanned, for one whose gbicc tag equals conceptTag.
    if ((group != null) && (mapInfo != null) && (mapInfo.getParent() != null) && ((mapInfo.getParent() instanceof MapConcept)) && (((MapConcept)mapInfo.getParent()).getConcept().equals(node.getPrefixedName())))
    {
      XdmNode node2 = node.getFirstChild();
      while (node2 != null)
      {
        if ((node2 instanceof Fact))
        {
          Fact fact = (Fact)node2;
          if ((fact != null) && (conceptTag != null) && (conceptTag.equals(fact.getAttributeValue(gbiccTag))))
          {
            ScaleCellValue value = new ScaleCellValue();
            value.setName(conceptTag);
            value.setValue(fact.getInnerText());
            value.setScale(fact.getInnerText());
            value.setGroupId(groupId);
            if (group.extraValues == null) {
              group.extraValues = new HashMap();
            }
            group.extraValues.put(conceptTag, value);
            return value;
          }
        }
        node2 = node2.getNextSibling();
      }
    }
    if ((group != null) && (mapInfo != null) && ((mapInfo instanceof MapItemType)))
    {
      MapItemType itemType = (MapItemType)mapInfo;
      XbrlConcept concept = this.instance.getOwnerDTS().getConcept(itemType.getConcept());
      if (concept != null)
      {
        // This applies only to top-level items (no parent concept and not inside a tuple). Only an
        // XbrlInstanceBuilder can find or create the fact here.
        if ((StringUtils.isEmpty(itemType.getParentConcept())) && (!(itemType.getParent() instanceof MapTuple)))
        {
          if (group.extraValues == null) {
            group.extraValues = new HashMap();
          }
          CellValue result = (CellValue)group.extraValues.get(conceptTag);
          if ((result == null) && ((this instanceof XbrlInstanceBuilder)))
          {
            XbrlInstanceBuilder instanceBuilder = (XbrlInstanceBuilder)this;
            Fact fact = instanceBuilder.findOrCreateFact(itemType);
            String value = fact != null ? fact.getInnerText() : null;
            // The fact carries another item's tag, so the value is taken from the duplicate
            // sub-item tagged with this item's name, when one exists.
            if ((fact != null) && (!StringUtils.equals(fact.getAttributeValue(WordDocument.gbiccTag), itemType.getName())))
            {
              DuplicateItem dup1 = (DuplicateItem)this._duplicateItems.get(fact);
              if (dup1 != null) {
                for (DuplicateSubItem item : dup1.getSubItems()) {
                  if (StringUtils.equals(item.getTag(), itemType.getName()))
                  {
                    value = item.getValue();
                    break;
                  }
                }
              }
            }
            // An empty value is not cached, so the lookup falls through to the facts index below.
            if (!StringUtils.isEmpty(value))
            {
              ScaleCellValue scaleCellValue = new ScaleCellValue();
              result = scaleCellValue;
              result.setName(conceptTag);
              scaleCellValue.setValue(value);
              scaleCellValue.setScale(value);
              scaleCellValue.setGroupId(groupId);
              group.extraValues.put(conceptTag, result);
              
              return result;
            }
          }
          if (result != null) {
            return result;
          }
        }
        QName qname = concept.getQName();
        List<Fact> list = (List)this.factsByName.get(qname);
        if ((list == null) || (list.size() == 0)) {
          list = lookupFacts(qname, conceptTag, itemType, node, templateContext);
        }
        if ((list != null) && (list.size() > 1))
        {
          List<Fact> matches = new ArrayList();
          // Narrowing by tag happens only when node is the instance root. The gbicc tag must
          // contain conceptTag as a substring. When the item has axis values, the context id
          // rebuilt for the item must also equal the fact's contextRef. Only a single match
          // replaces the list.
          if ((node != null) && (node == this.instance)) {
            for (Fact fact : list)
            {
              String value = fact.getAttributeValue(WordDocument.gbiccTag);
              if ((value != null) && (value.contains(conceptTag))) {
                if ((itemType.getAxisValues() == null) || (itemType.getAxisValues().size() <= 0))
                {
                  matches.add(fact);
                }
                else
                {
                  String ctxId1 = getContextBuilder(getMapping()).build(fact.getConcept(), itemType);
                  String ctxId2 = fact.getContextRef();
                  if (StringUtils.equals(ctxId1, ctxId2)) {
                    matches.add(fact);
                  }
                }
              }
            }
          }
          if (matches.size() == 1)
          {
            list.clear();
            list.add(matches.get(0));
          }
          else
          {
            // take the fact whose parent is the nearest ancestor of the group element
            XdmElement parentNode = node;
            Fact bestMatch = null;
            // Climbs from node toward the root. The first ancestor that directly parents a
            // candidate decides. Within one level, the earliest fact in the list wins.
            while (parentNode != null)
            {
              for (Fact fact : list) {
                if (fact.getParent() == parentNode)
                {
                  bestMatch = fact;
                  break;
                }
              }
              if (bestMatch != null) {
                break;
              }
              parentNode = parentNode.getParent();
            }
            if ((bestMatch instanceof Fact))
            {
              list.clear();
              list.add((Fact)bestMatch);
            }
          }
        }
        if ((list != null) && (list.size() > 0))
        {
          Fact fact = (Fact)list.get(0);
          // An empty groupId means the instance root. Otherwise groupId is an element id in the
          // instance document. A fact placed directly under that element is preferred. Failing
          // that, a value is returned only when exactly one candidate is left; several unresolved
          // candidates give null.
          XdmElement activeInstance = StringUtils.isEmpty(groupId) ? this.instance : this.instance.getOwnerDocument().getElementById(groupId);
          if (activeInstance != null) {
            for (Fact f : list) {
              if (f.getParent() == activeInstance)
              {
                ScaleCellValue scaleCellValue = new ScaleCellValue();
                scaleCellValue.setName(conceptTag);
                scaleCellValue.setValue(f.getInnerText());
                scaleCellValue.setScale(f.getInnerText());
                scaleCellValue.setGroupId(groupId);
                if (group.extraValues == null) {
                  group.extraValues = new HashMap();
                }
                group.extraValues.put(conceptTag, scaleCellValue);
                return scaleCellValue;
              }
            }
          }
          if (list.size() == 1)
          {
            ScaleCellValue scaleCellValue = new ScaleCellValue();
            scaleCellValue.setName(conceptTag);
            scaleCellValue.setValue(fact.getInnerText());
            scaleCellValue.setScale(fact.getInnerText());
            scaleCellValue.setGroupId(groupId);
            if (group.extraValues == null) {
              group.extraValues = new HashMap();
            }
            group.extraValues.put(conceptTag, scaleCellValue);
            return scaleCellValue;
          }
        }
      }
    }
    return null;
  }
}
