package org.dalvibex.word.report;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.DocType;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 生成文档
 *
 */
public class WordBuilder implements IBuilder {
  private final static Logger logger = LoggerFactory.getLogger(WordBuilder.class);
  private ServerContext serverContext;
  private XbrlInstance instance;
  /**
   * Context builder
   */
  private ContextBuilder contextBuilder;
  private String label;

  private XbrlUrlResolver urlResolver;
  private Map<QName, List<Fact>> factsByName;
  private WordDocument wordDocument;
  /**
   * Element path from the document root down to its body, passed to XdmHelper.Element.
   */
  private static final String[] bodyPath = new String[]{"document", "body"};
  private boolean isImportData;
  private boolean ignoreDate;
  private boolean dirty;
  private boolean buildNew = false;
  private boolean buildingSummary = false;
  private HtmlToWordConvertor htmlConvertor;
  private WordDocument wordDocument2;
  private DocumentFile documentFile;
  private DocumentMapping documentMapping2;
  private OutputStream outputStream;
  /**
   * Defaults to true.
   */
  private boolean savePackageAfterBuilder = true;
  private DocumentMapping normalMapping;

  /**
   * Equality and hashing use both strings, so both must be non-null; equals and hashCode call
   * methods on them directly.
   */
  static class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
      this.first = first;
      this.second = second;
    }

    public String getFirst() {
      return first;
    }

    public String getSecond() {
      return second;
    }


    @Override
    public boolean equals(Object o) {
      if (!(o instanceof StringPair)) {
        return false;
      }

      StringPair stringPair = (StringPair) o;
      if (getFirst().equals(stringPair.getFirst()) && getSecond().equals(stringPair.getSecond())) {
        return true;
      }
      //not match
      return false;
    }

    @Override
    public int hashCode() {
      // Example: first "a" (97) and second "b" (98) give 97 * 13 + 98 = 1359.
      return first.hashCode() * 13 + second.hashCode();
    }
  }


  /**
   * Returns null, not an empty list, when the input is null or empty or when no fact passes, so
   * callers must check for null. A fact is kept only if its concept has the given QName, it has a
   * context that matches under mapInfo, and it is not nil.
   */
  private List<Fact> filterFacts(List<Fact> list, QName qname, Context context, IMapInfo mapInfo) {
    List<Fact> results = null;
    if (list == null || list.size() <= 0) {
      return results;
    }
    for (Fact fact : list) {
      if (fact.getConcept() == null || !qname.equals(fact.getConcept().getQName())) {
        continue;
      }
      Context sourceCon = fact.getContext();
      if (sourceCon == null) {
        continue;
      }
      if (!isContextMatch(sourceCon, context, mapInfo)) {
        continue;
      }
      if (fact.isNil()) {
        continue;
      }
      if (results == null) {
        results = new ArrayList<Fact>();
      }
      results.add(fact);
    }

    return results;
  }

  /**
   * 生成事实,部分表格重构时使用 向文档填充多项中的数据
   *
   * @param fullFile 完整主文件
   * @param fullPath 部分表文件
   * @param tuples   多项数据
   */
  public final void BuildTuples(DocumentFile fullFile, String fullPath,
                                List<MapTuple> tuples) {
    try {
      DocumentFile tupleFile = new DocumentFile(fullPath);
      try {
        // buildNew stays true only while this build runs. buildSectionItems reads it to keep text
        // items with no fact in the row count and to leave region and section controls in place.
        // The finally block resets it even when validation fails.
        buildNew = true;
        tupleFile.setDocument(WordDocument.create(fullPath));
        tupleFile.setTemplate(fullFile.getTemplate());
        tupleFile.setMapping(fullFile.getMapping());
        tupleFile.setTaxonomySet(fullFile.getTaxonomySet());
        tupleFile.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
        buildTupleFacts(tupleFile, tuples);

      } catch (ValidateException ex) {
        ex.printStackTrace();
      } finally {
        buildNew = false;
        // The document reference is dropped whether or not the build succeeded.
        if (null != tupleFile.getDocument()) {
          tupleFile.setDocument(null);
        }
      }

    } finally {
      if (htmlConvertor != null) {
        htmlConvertor = null;
        htmlConvertor = null;
      }
    }
  }

  /**
   * 生成事实,部分表格重构时使用
   *
   * @param referenceFullFile 完整主文档
   * @param fullPath          部分表文件路径
   * @param sectionName       部分表名称
   */
  public final void BuildPart(DocumentFile referenceFullFile, String fullPath,
                              String sectionName) throws IOException {
    try {
      DocumentFile tupleFile = new DocumentFile(fullPath);
      try {
        buildNew = true;
        tupleFile.setDocument(WordDocument.create(fullPath));
        tupleFile.setTemplate(referenceFullFile.getTemplate());
        tupleFile.setMapping(referenceFullFile.getMapping());
        tupleFile.setTaxonomySet(referenceFullFile.getTaxonomySet());
        tupleFile.getMapping().setTaxonomySet(referenceFullFile.getTaxonomySet());
        referenceFullFile.getDocument();
        buildSection(referenceFullFile, tupleFile, sectionName);

      } catch (ValidateException ex) {
        ex.printStackTrace();
      } finally {
        buildNew = false;
        if (null != tupleFile.getDocument()) {
          tupleFile.setDocument(null);
        }
      }

    } finally {
      if (htmlConvertor != null) {
        htmlConvertor = null;
        htmlConvertor = null;
      }

      // This closes the builder's own wordDocument field, not the part document. It runs even if
      // building the section threw.
      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  private void buildSection(DocumentFile documentFile, DocumentFile tupleFile, String sectionName) throws IOException {
    // documentFile is assigned before the null checks, so it points at tupleFile even when this
    // method returns early.
    this.documentFile = tupleFile;
    if (tupleFile.getDocument() == null) {
      return;
    }

    WordDocument wordDoc = tupleFile.getDocument();
    DocumentMapping dm = tupleFile.getMapping();
    if (dm == null) {
      return;
    }

    this.documentMapping2 = dm;
    this.wordDocument2 = wordDoc;
    // Contexts and standard units are built before the section lookup, so they are built even when
    // the section name has no mapping.
    buildContexts(dm);
    createStdUnits();

    IMapInfo sectionItem = documentMapping2.tryGetMapping(sectionName);
    // A name with no mapping returns without logging or saving. A mapping of another type is
    // logged. Only a found section causes the package to be saved back to its own base URI.
    if (sectionItem != null) {
      MapSection mapSection = (MapSection) ((sectionItem instanceof MapSection) ? sectionItem : null);
      if (mapSection == null) {
        logger.error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", sectionName));
        return;
      }

      XdmElement bodyElement = XdmHelper.Element(wordDoc, bodyPath);
      int childrenNums = buildSectionItems(bodyElement, mapSection, dm);
      wordDoc.savePackage(wordDoc.getBaseURI());
    }
  }

  /**
   * 生成事实,连行表xbrl的生成
   */
  private void buildTupleFacts(DocumentFile documentFile, List<MapTuple> tuples) {
    if (documentFile == null || tuples == null) {
      return;
    }
    this.documentFile = documentFile;
    if (documentFile.getDocument() == null) {
      return;
    }

    WordDocument wordDoc = documentFile.getDocument();
    DocumentMapping dm = documentFile.getMapping();
    if (dm == null) {
      return;
    }

    this.documentMapping2 = dm;
    this.wordDocument2 = wordDoc;
    buildContexts(dm);
    createStdUnits();

    for (MapTuple tupleItem : tuples) {
      IMapInfo selectItem = documentMapping2.tryGetMapping(tupleItem.getName());
      if (selectItem != null) {
        MapTuple selectOneItem = (MapTuple) ((selectItem instanceof MapTuple) ? selectItem : null);
        if (selectOneItem == null) {
          logger.error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", tupleItem.getName()));
          // A mapping of the wrong type ends the whole method, so later tuples are skipped and the
          // package is not saved. A name with no mapping, or with no matching content control, is
          // only skipped.
          return;
        }
        int oRows = 0;

        IContentControl cc = wordDocument2.getContentControl(selectOneItem.getName(), "");
        WdContentControl wdcc = (WdContentControl) ((cc instanceof WdContentControl) ? cc : null);
        if (wdcc != null) {
          try {
            oRows = buildTuple(wdcc, selectOneItem, dm, instance);
          } catch (DataModelException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    try {
      // The package is saved once, after all tuples, to the document's own base URI. An
      // IOException here is only printed.
      wordDoc.savePackage(wordDoc.getBaseURI());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  @Deprecated
  private int buildSectionItems(XdmElement sectionElement,
                                MapSection mapSection, DocumentMapping dm) {
    // rows starts at the child count and is adjusted per child. It loses one for a child with
    // neither a control nor a tuple mapping. It loses one for every Measure or Multiple item, and
    // one for an item with no resolved fact unless buildNew is set. A tuple removes its
    // placeholder and adds the rows it generates. Example: a Text item with a fact, a Multiple
    // item with a fact, and a Tuple that adds 2 rows give 3 - 1 - 1 + 2 = 3.
    int rows = mapSection.getChildren().size();
    int countMapSection = mapSection.getChildren().size();
    for (int i = 0; i < countMapSection; i++) {
      IMapInfo mapInfo = (IMapInfo) mapSection.getChildren().get(i);
      String ccName = mapInfo.getName();
      WdContentControl cc = null;
      try {
        IContentControl foundControl = wordDocument2.getContentControl(ccName, "");
        cc = (WdContentControl) ((foundControl instanceof WdContentControl) ? foundControl : null);
      } catch (RuntimeException ex) {
        logger.error(ccName);
        logger.error(ex.getMessage());
      }

      // A tuple without a control is still built, with a null previous control, so its generated
      // rows still count.
      if (cc == null) {
        MapTuple tuple = (MapTuple) ((mapInfo instanceof MapTuple) ? mapInfo : null);
        if (null != tuple) {
          try {
            rows += buildTuple(null, tuple, dm, this.instance);
          } catch (DataModelException ex) {
            ex.printStackTrace();
          }
        } else {
          --rows;
        }
        continue;
      }

      switch (mapInfo.getMapType()) {
        case Measure:
        case Text:
        case Multiple:
          MapItemType mapItem = (MapItemType) ((mapInfo instanceof MapItemType) ? mapInfo : null);
          if (mapItem != null) {
            IWordControl textControl = (IWordControl) cc;
            Object obj = resolveFact(textControl, mapItem, dm,
                (XdmElement) instance);
            if (obj == null) {
              if (!buildNew) {
                --rows;
              }
            }
            if ((mapItem instanceof MapMultiple)
                || (mapItem instanceof MapMeasure)) {
              --rows;
            }
          }
          break;
        case ForEach:
          ForEach fe = (ForEach) ((mapInfo instanceof ForEach) ? mapInfo : null);
          if (fe != null) {
            buildForEach((IWordControl) cc, fe, dm, (XdmElement) instance);
          }
          break;
        case Tuple:
          MapTuple tuple = (MapTuple) ((mapInfo instanceof MapTuple) ? mapInfo : null);
          if (null != tuple) {
            --rows;
            try {
              int oRows = buildTuple(cc, tuple, dm, this.instance);
              rows += oRows;
            } catch (DataModelException ex) {
              ex.printStackTrace();
            }
          }
          break;
        case Region:
          MapRegion mapRegion = (MapRegion) ((mapInfo instanceof MapRegion) ? mapInfo : null);
          int oRowsx = buildRegion((IWordControl) cc, mapRegion, dm,
              (XdmElement) instance);
          // Outside buildNew, the control is removed for NoConvert or replaced by the defined text
          // for ConvertDefinedText, in both cases only when canConvertContent allows it. Any other
          // rule leaves the control in place.
          if ((mapRegion != null) && !buildNew) {
            if (mapRegion.getConvertSummaryRule() == ConvertType.NoConvert) {
              if (canConvertContent(cc)) {
                wordDocument2.removeContentInDocument(cc);
              }
            } else if (mapRegion.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
              if (canConvertContent(cc)) {
                wordDocument2.replaceContentInDocument(cc, mapRegion);
              }
            }
          }
          rows += oRowsx;
          break;
        case Section:
          MapSection ms = (MapSection) ((mapInfo instanceof MapSection) ? mapInfo : null);
          int oRowsxx = fillSection(cc, ms, dm, instance);
          if ((ms != null) && !buildNew) {
            if (ms.getConvertSummaryRule() == ConvertType.NoConvert) {
              if (canConvertContent(cc)) {
                wordDocument2.removeContentInDocument(cc);
              }
            } else if (ms.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
              if (canConvertContent(cc)) {
                wordDocument2.replaceContentInDocument(cc, ms);
              }
            }
          }
          rows += oRowsxx;
          break;
      }
    }
    // Only virtual tuples extending Down are built here, after all children. Any Throwable from
    // one is logged and the loop continues with the next.
    if (sectionElement != null) {
      //Build table virtual tuple row
      if ((mapSection != null) && (mapSection.getTupleRef().size() > 0)) {
        for (VirtualTuple virtualTuple : mapSection.getTupleRef()) {
          if (virtualTuple.getOrientation() == ExtendDirection.Down) {
            try {
              this.buildVirtualTuple(sectionElement, virtualTuple, dm,
                  (XdmElement) instance);
            } catch (Throwable e) {
              logger.error("build table virtual tuple row", e);
            }
          }
        }
      }
    }

    return rows;
  }

  /**
   * 连行表的生成逻辑
   *
   * @param previous     前一个控件
   * @param tuple        连行表单项
   * @param dm           完整映射集对象
   * @param Context      数据上下文对象
   * @return             始终返回0
   * @throws DataModelException
   */
  private int buildTupleRows(IWordControl previous, MapTuple tuple, DocumentMapping dm, XdmElement Context) throws DataModelException {
    if (tuple == null || StringUtils.isEmpty(tuple.getConcept()) || dm == null) {
      LoggingService.debug(new StringBuilder("tuple映射为空：").append(tuple).toString());
      return 0;
    }

    // Only start rows are expanded here. Detail rows are filled from the sibling facts that follow
    // each start fact.
    if (!(tuple.getGroupRowType() == GroupRowType.StartRowFix || tuple.getGroupRowType() == GroupRowType.StartRowMore)) {
      return 0;
    }

    XbrlConcept conceptName = findConcept(dm, tuple.getConcept());
    if (null == conceptName || !conceptName.isTuple()) {
      return 0;
    }

    List<Fact> facts = null;
    QName qName = conceptName.getQName();
    // With no context or an instance context, every fact of the concept in the instance is used.
    // With a fact context, only its child facts with that QName are used.
    if (null == Context || Context instanceof XbrlInstance) {
      facts = null;
      List<Fact> findMatchItem = factsByName.get(qName);
      facts = findMatchItem;
    }
    else if (Context instanceof Fact) {
      facts = ((Fact) Context).getFacts(qName);
    }

    if (facts == null || facts.isEmpty()) {
      return 0;
    }

    String tagStart = tuple.getName();
    List<IContentControl> previousControls = findContentControls(previous.getParent(), tagStart);
    if (previousControls.isEmpty()) {
      logger.error(String
          .format("WordBuilder.BuildRowGroup：未能找到名称为：%1$s的元素", tuple.getName()));
      return 0;
    }

    WdContentControl wpRow = null;
    int index = -1;
    XdmElement prevElement = null;
    // Facts fill the existing row controls in order. Once those run out, the last existing row is
    // deep-copied, inserted after the previously placed row, and cleared of ids and content.
    // Example: 2 existing rows and 4 facts give rows 3 and 4 as copies of row 2, placed after row
    // 2 and then after row 3.
    for (int m = 0; m < facts.size(); m++) {
      Fact fact = facts.get(m);
      ++index;
      wpRow = (previousControls.size() > index ? (WdContentControl) previousControls
          .get(index) : null);
      if (wpRow == null) {
        if (prevElement == null) {
          prevElement = (XdmElement) previousControls.get(previousControls
              .size() - 1);
        }
        XdmNode newChild = prevElement
            .getOwnerDocument().importNode(
                (Node) previousControls.get(previousControls.size() - 1),
                true);
        wpRow = (WdContentControl) ((newChild instanceof WdContentControl) ? newChild
            : null);
        prevElement.getParent().insertAfter(wpRow, prevElement);
        prevElement = wpRow;
        if (wpRow != null) {
          wpRow.clearContentControlsIdAndContent(dm);
        }

      }
      if (wpRow == null) {
        logger.error(String
            .format("Tuple XdmElement is null, id:%1$s tag:%2$s",
                fact.getId(),
                fact.getAttribute(XbrlBuilderBase.gbiccTag)));
        // A row that cannot be created stops the loop, leaving the remaining facts unwritten.
        return 0;
      }

      // Following sibling facts are written into detail rows placed directly after the start row.
      // This applies while their name equals the concept of a detail-row tuple under the same
      // parent mapping.
      Fact nextSibling = (fact
          .getNextSibling() instanceof Fact ? (Fact) fact
          .getNextSibling() : null);
      if (null != nextSibling) {
        IMapInfo curMapItem = tuple.getParent();
        MapTuple nextMapTuple = null;
        for (IMapInfo mi : curMapItem.getChildren()) {
          MapTuple msmi = (MapTuple) ((mi instanceof MapTuple) ? mi
              : null);
          if (msmi != null && msmi.getConcept().equals(nextSibling.getName())
              && (msmi.getGroupRowType() == GroupRowType.DetailRowFix || msmi.getGroupRowType() == GroupRowType.DetailRowMore)) {
            nextMapTuple = msmi;
            break;
          }
        }

        if (nextMapTuple != null) {
          List<IContentControl> subControls = findContentControls(
              previous.getParent(), nextMapTuple.getName());
          if (previousControls.isEmpty()) {
            logger.error(String
                .format("WordBuilder.BuildRowGroup：未能找到名称为：%1$s的元素",
                    nextMapTuple.getName()));
            continue;
          }

          XdmElement firstElement = wpRow;
          for (; null != nextSibling
                  && nextSibling.getName().equals(nextMapTuple.getConcept());
              nextSibling = (nextSibling
                  .getNextSibling() instanceof Fact ? (Fact) nextSibling
                  .getNextSibling() : null)) {

            IContentControl nextControl = (firstElement
                .getNextSibling() instanceof IContentControl ? (IContentControl) firstElement
                .getNextSibling() : null);
            WdContentControl subCC = (WdContentControl) ((nextControl instanceof WdContentControl) ? nextControl
                : null);
            if (subCC != null) {
              // An existing following control is reused only if its tag maps to a tuple with the
              // detail concept. Otherwise the first detail control found is copied in after the
              // current position.
              IMapInfo nextMapInfo = dm.tryGetMapping(subCC.getTag());
              MapTuple mTuple = (MapTuple) ((nextMapInfo instanceof MapTuple) ? nextMapInfo
                  : null);
              if (mTuple != null) {
                if (mTuple.getConcept() != nextMapTuple.getConcept()) {
                  subCC = null;
                }
              } else {
                subCC = null;
              }
            }

            if (subCC == null) {
              XdmNode newChild1 = firstElement
                  .getOwnerDocument().importNode(
                      (Node) subControls.get(0), true);
              subCC = (WdContentControl) ((newChild1 instanceof WdContentControl) ? newChild1
                  : null);
              firstElement.getParent().insertAfter(subCC, firstElement);
              if (subCC != null) {
                subCC.clearContentControlsIdAndContent(dm);
              }
            }

            if (subCC == null) {
              logger.error(String.format("subCC is null"));
              break;
            }

            firstElement = subCC;

            for (IMapInfo info : nextMapTuple.getChildren()) {
              switch (info.getMapType()) {
                case Measure:
                case Text:
                case Multiple:
                  MapItemType mapItem = (MapItemType) ((info instanceof MapItemType) ? info
                      : null);
                  if (mapItem == null) {
                    // A child of item type that is not a MapItemType aborts the whole build with
                    // an exception.
                    throw new IllegalArgumentException("mapItem");
                  }
                  List<IContentControl> allControls = subCC
                      .getContentControls(subCC, mapItem.getName());
                  // 判断是否含主子关系
                  String parentConcept = mapItem
                      .getParentConcept();
                  if (StringUtils.isEmpty(parentConcept)) {
                    if (allControls.size() == 0) {
                      logger.error("Tuple.Item Control missing:"
                          + tuple.getName() + "." + info.getName()
                          + " " + tuple.getConcept() + "/"
                          + mapItem.getConcept());
                      continue;
                    }
                    if (allControls.size() > 1) {
                      logger.error("Tuple.Item Control count > 1:"
                          + tuple.getName() + "." + info.getName()
                          + " " + tuple.getConcept() + "/"
                          + mapItem.getConcept());
                      continue;
                    }
                    if (allControls.size() == 1) {
                      // 处理简单元素节点
                      if (StringUtils.isEmpty(mapItem
                          .getParentConcept())) {
                        fillFromExistingFacts(
                            (IWordControl) allControls
                                .get(0), mapItem, dm,
                            nextSibling);
                      }
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          // Start rows copied later are inserted after the last detail row, which keeps each start
          // row together with its details.
          prevElement = firstElement;
        }
      }

      for (IMapInfo info : tuple.getChildren()) {
        switch (info.getMapType()) {
          case Measure:
          case Text:
          case Multiple:
            MapItemType mapItem = (MapItemType) ((info instanceof MapItemType) ? info
                : null);
            if (mapItem == null) {
              throw new IllegalArgumentException("mapItem");
            }
            List<IContentControl> allControls = wpRow
                .getContentControls(wpRow, mapItem.getName());
            // 判断是否含主子关系
            String parentConcept = mapItem
                .getParentConcept();
            // Only items without a parent concept are filled, and only when exactly one matching
            // control exists inside the row. Zero or several matches are logged and skipped.
            if (StringUtils.isEmpty(parentConcept)) {
              if (allControls.size() == 0) {
                logger.error("Tuple.Item Control missing:"
                    + tuple.getName() + "." + info.getName()
                    + " " + tuple.getConcept() + "/"
                    + mapItem.getConcept());
                continue;
              }
              if (allControls.size() > 1) {
                logger.error("Tuple.Item Control count > 1:"
                    + tuple.getName() + "." + info.getName()
                    + " " + tuple.getConcept() + "/"
                    + mapItem.getConcept());
                continue;
              }
              if (allControls.size() == 1) {
                // 处理简单元素节点
                if (StringUtils.isEmpty(mapItem
                    .getParentConcept())) {
                  fillFromExistingFacts(
                      (IWordControl) allControls.get(0),
                      mapItem, dm, fact);
                }

              }
            }
            break;
          default:
            break;
        }
      }

    }
    return 0;
  }

  /**
   * 是否导入数据
   */
  public final boolean getIsImportData() {
    return this.isImportData;
  }

  public final void setIsImportData(boolean value) {
    this.isImportData = value;
  }

  /**
   * 是否忽略日期
   */
  public final boolean getIsIgnoreDate() {
    return this.ignoreDate;
  }

  public final void setIsIgnoreDate(boolean value) {
    this.ignoreDate = value;
  }

  public final boolean getIsTuple_Mode_add() {
    return this.dirty;
  }

  public final void setIsTuple_Mode_add(boolean value) {
    this.dirty = value;
  }

  /**
   * 填充摘要数据
   *
   * @param fullFile        主生成文档
   * @param summaryFileName 摘要文档
   */
  public final void BuildSummary(DocumentFile fullFile, DocumentFile summaryFileName) {

    DocumentFile doc = summaryFileName;

    try {
      buildingSummary = true;
      // normalMapping is cleared before each build.
      this.normalMapping = null;
      // With no full file, the taxonomy set and template info are not copied, but the summary is
      // still built.
      if (fullFile != null) {
        doc.setTaxonomySet(fullFile.getTaxonomySet());
        doc.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
        copyTemplateInfo(doc.getDocument(), fullFile.getTemplate());
      }

      // The document type must be Summary before Build runs.
      doc.getDocument().getTemplate().setDocType(DocType.Summary);

      Build(fullFile, doc);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      buildingSummary = false;
      if (null != doc.getDocument()) {
        doc.setDocument(null);
      }

      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  /**
   * 填充内部文档数据
   *
   * @param fullFile     主生成文档
   * @param templatePath 内部文档文件路径
   */
  public final void BuildInternal(DocumentFile fullFile, String templatePath)
      throws SQLException {
    DocumentFile doc = new DocumentFile(templatePath);
    try {
      this.normalMapping = null;
      // Unlike BuildPart, the template and mapping come from the internal document itself. Only
      // the taxonomy set and template info are taken from the full file.
      doc.setDocument(WordDocument.create(templatePath));
      doc.setTemplate(doc.getDocument().getTemplate());
      doc.setMapping(doc.getDocument().getMapping());
      doc.setTaxonomySet(fullFile.getTaxonomySet());
      doc.getMapping().setTaxonomySet(fullFile.getTaxonomySet());
      // The document type is set to Internal before template info is copied and Build runs.
      doc.getDocument().getTemplate().setDocType(DocType.Internal);
      copyTemplateInfo(doc.getDocument(), fullFile.getTemplate());
      Build(fullFile, doc);
    } catch (ValidateException ex) {
      ex.printStackTrace();
    } finally {
      if (null != doc.getDocument()) {
        doc.setDocument(null);
      }
      if (wordDocument != null) {
        wordDocument.close();
      }
    }
  }

  private void applyPlaceholderStyle(StylesDocument stylesDoc) {
    if (stylesDoc == null) {
      return;
    }

    // Only styles whose name value is exactly "Placeholder Text" are changed. Missing rPr and
    // color children are created in the WordprocessingML main namespace, and the color is forced
    // to auto, replacing any value the style had.
    for (XdmElement style : XdmHelper.descendants(
        stylesDoc.getDocumentElement(), WordDocument.style)) {
      XdmElement name = style.element(WordDocument.name);
      if (name == null
          || !name.getAttributeValue(WordDocument.val).equals(
          "Placeholder Text")) {
        continue;
      }
      XdmElement rPr = style.element(WordDocument.rPr);
      if (rPr == null) {
        rPr = stylesDoc.createElement("w", "rPr",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        style.appendChild(rPr);
      }

      XdmElement color = XdmHelper.element(rPr, "color");
      if (color == null) {
        color = stylesDoc
            .createElement("w", "color",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        rPr.appendChild(color);
      }
      color.setAttribute(WordDocument.val, "auto");
    }
  }

  public OutputStream getResultStream() {
    return this.outputStream;
  }

  public void setResultStream(OutputStream resultStream) {
    this.outputStream = resultStream;
  }

  public boolean isSavePackageAfterBuilder() {
    return this.savePackageAfterBuilder;
  }

  public void setSavePackageAfterBuilder(boolean value) {
    this.savePackageAfterBuilder = value;
  }

}
