package org.dalvibex.slide.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdContentControlType;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapParameter;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Fills a slide document from XBRL facts and report parameters, then prunes controls, paragraphs,
 * regions and sections left empty.
 */
public class SlideBuilder implements IBuilder
{
  private static final Logger logger =
      LoggerFactory.getLogger(SlideBuilder.class);

  private XbrlInstance instance;
  private XbrlInstance secondaryInstance;
  private ContextBuilder contextBuilder;

  private UnitBuilder unitBuilder;
  private ReportSetting reportSetting;
  private String currReportFullFileName;
  private XbrlUrlResolver urlResolver;
  private TaxonomySet taxonomySet;
  private ProcessContext processContext;
  /**
   * Default currency code used when none is set.
   */
  private String currencyCode = "CNY";

  private boolean buildingPart = false;
  private Slide slide;
  private SlideDocumentFile currentFile;
  private DocumentMapping mapping;
  /**
   * One bag per mapping entry. ApplyTo looks values up here.
   */
  private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<IMapInfo, ContentControlBag>();

  /**
   * Regions and sections carrying an applicability expression, evaluated in removeHiddenControls.
   */
  private List<ContentControlBag> applicableBags = new ArrayList<ContentControlBag>();

  // 数字放大倍数
  private HashMap<MapItemType, BigDecimal> monetarySums = new HashMap<MapItemType, BigDecimal>();

  /**
   * Collects the region enclosing this item at most once, and only when all its mapped item
   * controls are empty.
   */
  private void collectRegionControl(MapItemType mapping, List<XdmElement> cc)
  {
    if (mapping == null || cc == null)
    {
      return;
    }
    MapRegion region = mapping.getParent() instanceof MapRegion
        ? (MapRegion) mapping.getParent() : null;
    if (region != null)
    {
      SdContentControl cc_1 = currentFile.getDocument()
          .getContentControlFromName(region.getName());
      if (cc.contains(cc_1))
      {
        return;
      }
      if (allControlsEmpty(cc_1))
      {
        cc.add(cc_1);
      }
    }
  }

  /**
   * Elements already detached are skipped.
   */
  private <T extends XdmElement> void removeElements(Iterable<T> matches)
  {
    for (XdmElement en : matches)
    {
      XdmElement parent = en.getParent();
      if (parent != null)
        parent.removeChild(en);
    }
  }

  private void collectControls(MapItemType mapping, List<XdmElement> list)
  {
    collectMatchingElements(mapping, list, false);
  }

  /**
   * For each control outside a table, walks up to the enclosing "p" elements, stopping at the
   * document node (nature 1). In control mode only this control must be empty; otherwise every
   * mapped control in the paragraph must be. If a paragraph is not removable, the walk continues
   * to an outer paragraph.
   */
  private void collectMatchingElements(MapItemType mapping,
      List<XdmElement> list, boolean controlMode)
  {
    if (mapping == null || list == null)
    {
      return;
    }
    List<SdContentControl> cc = currentFile.getDocument()
        .getContentControlsFromName(mapping.getName());
    for (SdContentControl controlItem : cc)
    {
      if (isInTable(controlItem))
        continue;

      // find the nearest Element(p)
      XdmElement parent = controlItem.getParent();
      boolean paraFlag = false;
      while (parent != null && parent.getNodeNature() != 1)
      {
        if ("p".equals(parent.getLocalName()))
        {
          paraFlag = true;
          // Meeting an already collected paragraph ends the whole scan, not just this control.
          if (list.contains(parent)) // 已经处理过
          {
            return;
          }
          boolean canRemove =
              controlMode ? isPlaceholderOrEmpty(controlItem) : allControlsEmpty(parent);
          if (canRemove)
          {
            list.add(parent);
            break;
          }
        }
        parent = parent.getParent();
      }
      // not contained by paragraph element(p)
      if (paraFlag == false)
      {
        if (isPlaceholderOrEmpty(controlItem) && !list.contains(controlItem))
          list.add(controlItem);
      }
    }
  }

  /**
   * Collects an empty tuple together with the paragraph before it. That paragraph is collected
   * only if it holds no controls, or only controls that are unmapped or MapMultiple. Any other
   * mapped control stops the collection.
   */
  private void collectTupleElements(MapItemType mapping, List<XdmElement> list)
  {
    if (mapping == null || list == null)
    {
      return;
    }
    XdmElement tuple = null;
    SdContentControl cc = currentFile.getDocument()
        .getContentControlFromName(mapping.getName());

    Map<String, Object> temp = new HashMap<String, Object>();
    // findTempTarget returns its element through the map under "temp".
    boolean findOk = findTempTarget(cc, temp);
    tuple = (XdmElement) temp.get("temp");

    if (!findOk)
    {
      return;
    }

    if (list.contains(tuple))
    {
      return;
    }
    if (allControlsEmpty(tuple))
    {
      list.add(tuple);

      // 应迭代处理
      XdmElement p = findPrecedingParagraph(tuple);
      if (p != null)
      {
        List<XdmElement> children = XdmHelper.descendants(p, SlideDocument.sdt);
        if (children == null || children.size() == 0)
        {
          list.add(p);
        }
        else
        {
          for (XdmElement e : children)
          {
            if (!(e instanceof SdContentControl))
            {
              continue;
            }
            SdContentControl cc1 = (SdContentControl) e;
            IMapInfo mi = this.mapping.tryGetMapping(cc1.getTag());
            if (mi != null && !(mi instanceof MapMultiple))
            {
              return;
            }
          }
          list.add(p);
        }

        // When the preceding paragraph had controls or was blank, one more paragraph further back
        // is collected, but only if it has no controls.
        if ((children != null && children.size() > 0)
            || StringUtils.isEmpty(StringUtils.trim(p.getInnerText())))
        {
          p = findPrecedingParagraph(p);
          if (p != null)
          {
            children = XdmHelper.descendants(p, SlideDocument.sdt);
            if (children == null || children.size() == 0)
            {
              list.add(p);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the previous sibling only if it is a "p". With no previous sibling and a parent
   * "sdtContent", it looks before the enclosing control instead. It does not climb past an
   * unmapped control or a section.
   */
  private XdmElement findPrecedingParagraph(XdmElement tuple)
  {
    XdmNode p1 = tuple.getPreviousSibling();
    if (p1 != null)
    {
      if (p1.getNodeType() == XdmNodeType.Element
          && "p".equals(p1.getLocalName()))
      {
        return (XdmElement) p1;
      }
    }
    else
    {
      XdmElement parent = tuple.getParent();
      if (parent != null && "sdtContent".equals(parent.getLocalName()))
      {
        p1 = parent.getParent();
        if (p1 != null)
        {
          if (!(p1 instanceof SdContentControl))
          {
            return null;
          }

          SdContentControl c1 = (SdContentControl) p1;
          IMapInfo mi = mapping.tryGetMapping(c1.getTag());
          if (mi == null) // 不需要向上迭代
          {
            return null;
          }
          if (mi instanceof MapSection)
          {
            return null;
          }

          p1 = p1.getPreviousSibling();
          if (p1 != null
              && p1.getNodeType() == XdmNodeType.Element
              && "p".equals(p1.getLocalName()))
          {
            return (XdmElement) p1;
          }
        }
      }
    }

    return null;
  }

  private boolean isPlaceholderOrEmpty(SdContentControl cc)
  {
    String content = cc.getInnerText();
    // && binds tighter than ||, so the condition reads: showing placeholder, or blank and not a
    // picture. A blank picture control therefore counts as filled.
    boolean empty =
        cc.isShowingPlchdr()
            || StringUtils.isEmpty(StringUtils.trim(content))
            && cc.getControlType() != SdContentControlType.wdContentControlPicture;
    // Text equal to the control title is treated as placeholder text.
    if (!empty && !StringUtils.isEmpty(content))
    {
      if (content.equals(cc.getTitle()))
        empty = true;
    }
    return empty;
  }

  /**
   * Only controls whose tag maps to a MapItemType are judged. Others are ignored, so an element
   * with no such controls counts as empty.
   */
  private boolean allControlsEmpty(XdmElement parent)
  {
    List<XdmElement> children = XdmHelper.descendants(parent, SlideDocument.sdt);
    boolean flag = true;
    for (XdmElement ch : children)
    {
      SdContentControl cc =
          ch instanceof SdContentControl ? (SdContentControl) ch : null;
      if (cc == null)
        continue;
      String id = cc.getTag();
      boolean canRemove = false;
      IMapInfo mi = mapping.tryGetMapping(id);
      if (mi == null)
      {
        continue;
      }
      MapItemType mis =
          mi instanceof MapItemType ? (MapItemType) mi : null;
      if (mis == null)
      {
        continue;
      }
      canRemove = isPlaceholderOrEmpty(cc);
      if (!canRemove)
      {
        flag = false;
        break;
      }
    }
    return flag;
  }

  /**
   * Checkboxes and measure or scale cells are never removed when empty, and the mapping must opt
   * in through its empty decision.
   */
  private boolean isEmptyRemovable(MapItemType mis)
  {
    if (mis != null && (mis.getControlType() != ControlType.CustomCheckbox)
        && (mis.getCellType() != ItemCellType.Measure && mis.getCellType() != ItemCellType.Scale)
        && mis.getEmptyDecision())
    {
      return true;
    }
    return false;
  }

  /**
   * Needs bag values to be set, since ApplyTo compares against them. Regions and sections failing
   * their applicability are removed. Every ConfirmCheckbox control is then removed regardless of
   * value.
   */
  private void removeHiddenControls()
  {
    // 未勾唯削除
    for (ContentControlBag bag : applicableBags)
    {
      IControlRegion regionInfo = bag.getMapping() instanceof IControlRegion
          ? (IControlRegion) bag.getMapping() : null;
      if (regionInfo == null)
      {
        continue;
      }

      boolean ret = false;
      Map<String, Boolean> temp1 = new HashMap<String, Boolean>();
      ApplyTo(regionInfo.getApplicableCtrl(), temp1);
      ret = (boolean) temp1.get("temp");

      if (!ret)
      {
        // Applicability 无法匹配，则删掉这个Control
        if (bag.getContentControl().getParent() != null)
        {
          bag.getContentControl().getParent()
              .removeChild(bag.getContentControl());
        }
      }
    }

    // 默认不勾唯削除
    for (ContentControlBag bag : bagsByMapping.values())
    {
      MapItemType mi = bag.getMapping() instanceof MapItemType
          ? (MapItemType) bag.getMapping() : null;
      if (mi != null && ControlType.ConfirmCheckbox.equals(mi.getControlType())
          && bag != null && bag.getContentControl() != null
          && bag.getContentControl().getParent() != null)
      {
        // ConfirmCheckbox处理
        bag.getContentControl().getParent().removeChild(bag.getContentControl());
      }
    }
  }

  /**
   * Evaluates an applicability expression. Terms separated by '|' are OR-ed, and each term is
   * either "value@tag" or a bare "tag", which expects the value "true". For example, "Y@a|b" holds
   * if the bag mapped to tag a has value "Y" or the bag for b has "true". Terms whose tag has no
   * mapping or no bag are skipped. The result is both returned and stored under "temp".
   */
  public final boolean ApplyTo(String applicableCtrl,
      Map<String, Boolean> params)
  {
    // "temp" is always written first, so callers that unbox params.get("temp") never see null.
    params.put("temp", false);

    // 或逻辑
    String[] combination = applicableCtrl.split("[|]", -1);
    boolean bRet = false;
    for (String s : combination)
    {
      String[] factTagValuePair = s.split("[@]", -1);
      String id_or_value = factTagValuePair.length == 1 ? "true" : factTagValuePair[0];
      String tagName = factTagValuePair.length == 1 ? factTagValuePair[0] : factTagValuePair[1];

      ContentControlBag cc = null;
      IMapInfo value = mapping.tryGetMapping(tagName);
      if (value != null)
      {
        cc = bagsByMapping.get(value);
        if (cc != null)
        {
          // null不能对比，应该转为空字符串
          if (id_or_value.equals("null"))
          {
            id_or_value = "";
          }
          if (!id_or_value.equals(cc.getValue()))
          {
            continue;
          }
          else
          {
            bRet = true;
            params.put("temp", true);
            break;
          }
        }
      }
    }

    return bRet;
  }

  /**
   * The scale for each item is cached after the first lookup. A bound fact's text takes precedence
   * over the control text. It is cached only when the control is found.
   */
  private BigDecimal resolveScale(MapItemType mi)
  {
    BigDecimal d = new BigDecimal(1);
    d = monetarySums.get(mi);
    if (d == null)
    {
      String scaleSum = "1";

      IContentControl icc = slide.getContentControl(mi.getName(), "");
      SdContentControl cc =
          icc instanceof SdContentControl ? (SdContentControl) icc : null;
      if (cc != null)
      {
        String factId = mi.getConcept();
        if (StringUtils.isEmpty(factId))
        {
          return d;
        }

        Fact f = bindFact(cc, mi, mi.getOwnerDocument());
        if (f == null)
        {
          // 从ScaleRef对应的Cell里读出Scale
          d = MapMultiple.GetScale(cc.getInnerText());

          monetarySums.put(mi, d);

        }
        else
        {
          // Scale使用财务结果项值而非单位标签
          scaleSum = f.getInnerText().trim();
          d = MapMultiple.GetScale(scaleSum);
          monetarySums.put(mi, d);
        }
      }
      else
      {
        LoggingService.Error("scaleRef not found: " + mi.getName());
      }
    }

    return d;
  }

  // fill mapping values into the slide's controls
  private void fillMappingValues(IMapInfo mi, Slide sf)
  {
    List<IMapInfo> subMaps = mi.getChildren();
    if (subMaps == null || subMaps.size() < 1)
    {
      if (mi.getMapType() == MapType.Multiple)
      {
        MapMultiple maRef =
            mi instanceof MapMultiple ? (MapMultiple) mi : null;
        if (maRef != null)
        {
          // Reset to 0 first, so an item without a control keeps multiple 0.
          maRef.setMultiple(0);

          IContentControl icc = sf.getContentControl(maRef.getName(), "");
          SdContentControl cc =
              icc instanceof SdContentControl ? (SdContentControl) icc : null;
          if (cc != null)
          {
            String factId = maRef.getConcept();
            if (!StringUtils.isEmpty(factId)) // 可能为空
            {
              // The fact text is preferred, and the control's own text is used when no fact binds.
              Fact f = bindFact(cc, maRef, mapping);
              if (f != null)
              {
                // 从事实中读取比例尺
                maRef.setMultiple(f.getInnerText().trim());
              }
              else if (cc != null)
              {
                maRef.setMultiple(cc.text());
              }
            }
            else
            {
              maRef.setMultiple(cc.text());
            }
          }
        }
      }
      else if (mi.getMapType() == MapType.Parameter)
      {
        MapParameter mrc =
            mi instanceof MapParameter ? (MapParameter) mi : null;
        if (mrc != null && !StringUtils.isEmpty(mrc.getParamId()))
        {
          IContentControl icc = sf.getContentControl(mi.getName(), "");
          SdContentControl cc =
              icc instanceof SdContentControl ? (SdContentControl) icc : null;
          if (reportSetting != null && cc != null)
          {
            String contentText = cc.text();
            // ,|?|_ 替换
            String template = mrc.getParamId().replace(',', ';')
                .replace('，', ';').replace('；', ';');
            String[] ids = template.split("[;]", -1);
            for (String id : ids)
            {
              Object tmp = reportSetting.getParameters().get(id);
              // With several ids, a missing parameter becomes "" so that its placeholder run is
              // still consumed and later ids keep their positions. With a single id, a missing
              // parameter leaves the text untouched.
              if(ids.length > 1 && tmp == null){
            	  tmp = "";
              }
              if (tmp != null)
              {
                // replace the first run of '?' or '_' with the parameter value
                if (!StringUtils.isEmpty(contentText)
                    && (contentText.contains("?") || contentText
                        .contains("_")))
                {
                  int pos1 = 0;
                  char symbol = '?';
                  // Whichever of '?' or '_' comes first decides the placeholder symbol. Only a run
                  // of that same symbol is replaced. For example, "A ?? B __" with value x gives
                  // "A x B __".
                  for (int i = 0; i < contentText.length(); i++)
                  {
                    if (contentText.charAt(i) == '?'
                        || contentText.charAt(i) == '_')
                    {
                      symbol = contentText.charAt(i);
                      break;
                    }
                  }
                  pos1 = contentText.indexOf(symbol);

                  StringBuilder sb = new StringBuilder(contentText);
                  sb.deleteCharAt(pos1);

                  // 找到下一个非?的位置
                  int pos2 = pos1;
                  // pos2 never advances, because each deletion shifts the next character into
                  // pos1. The loop therefore removes the rest of the run.
                  while (pos2 < sb.length()
                      && sb.charAt(pos2) == symbol)
                  {
                    sb.deleteCharAt(pos2);
                  }
                  sb.insert(pos1, tmp.toString());

                  contentText = sb.toString();
                  cc.setText(contentText);
                  // The updated text is kept, so the next id fills the next remaining run. For
                  // example, "??-??" with ids p,q becomes "p-q".
                  continue;
                }
                else
                {
                  if (tmp == null)
                  {
                    tmp = "";
                  }
                  // Without placeholders the whole control text is replaced, so with several ids
                  // the last one wins.
                  cc.setText(tmp.toString());
                }
              }
            }
          }
        }
      }
      return;
    }

    for (IMapInfo mf : subMaps)
    {
      fillMappingValues(mf, sf);
    }
  }

  /**
   * Fills values for every top-level mapping item in order, recursing into children. Null items
   * are skipped.
   */
  private List<MapSection> fillMapping(DocumentMapping maps, Slide slide)
  {
    List<MapSection> forwards = new ArrayList<MapSection>();
    for (IMapInfo mf : maps.getMapItems())
    {
      // ignore item that is null
      if (mf == null)
      {
        continue;
      }

      fillMappingValues(mf, slide);

    }
    return null;
  }

  private static void logDebug(Object s)
  {
    LoggingService.debug(s.toString());
  }

  private static void logError(Object s)
  {
    LoggingService.Error(s.toString());
  }

  // return : remaining control count, or -1 when the section has no children
  private int processSection(SdContentControl sectionControl,
      MapSection section, DocumentMapping mapping, XdmElement parentStatementElm)
  {
    // The applicability bag is collected before the children are processed and is evaluated later
    // in removeHiddenControls.
    if (!StringUtils.isEmpty(section.getApplicableCtrl()))
    {
      // collect section
      ContentControlBag toAdd = new ContentControlBag();
      toAdd.setMapping(section);
      toAdd.setContentControl(sectionControl);
      applicableBags.add(toAdd);
    }

    if (section == null || section.getChildren() == null)
    {
      return -1;
    }

    int settingType = section.getSpecial();

    // For table sections, an unbound item's cell is converted by its cell convert rule rather than
    // removed.
    boolean insideTable = slide.IsTableSection(sectionControl);
    int newCount = section.getChildren().size();
    int mapItemCount = section.getChildren().size();
    for (int rIdx = 0; rIdx < mapItemCount; rIdx++)
    {
      IMapInfo mrc = (IMapInfo) section.getChildren().get(rIdx);

      SdContentControl msc = null;
      String controlId = mrc.getName();

      IContentControl icc = null;
      try
      {
        icc = slide.getContentControl(controlId, "");
        msc = icc instanceof SdContentControl ? (SdContentControl) icc : null;
        if (msc != null)
        {
          msc.setInstancePath(this.instance.getDocumentURI());
        }
      }
      catch (RuntimeException ex)
      {
        LoggingService.Error(controlId);
        LoggingService.Error(ex);
      }
      if (msc == null)
      {
        newCount--;
        continue;
      }

      switch (mrc.getMapType())
      {
        case Item:
        case Measure:
        case Parameter:
        {
          MapItemType mis =
              mrc instanceof MapItemType ? (MapItemType) mrc : null;
          if (mis != null)
          {
            // try to find fact element
            if (bindFact(msc, mis, mapping) == null)
            {
              if (!buildingPart)
              {
                if (insideTable)
                {
                  // 处理表格单元格转换
                  slide.removeContentInTable(
                      msc,
                      mis.getCellConvertType());
                }
                newCount--;
              }
            }
            // Multiples and measures are always discounted, since they only qualify other values.
            if (mis instanceof MapMultiple || mis instanceof MapMeasure)
            {
              newCount--;
            }
          }
        }
          break;

        /** for tuple **/
        case Tuple:
        {
          {
            // 元组无数据时清空其下所有控件的文本
            if (settingType == 1)
            {
              for (XdmElement en : XdmHelper.descendants(msc, SlideDocument.sdt))
              {
                SdContentControl last =
                    en instanceof SdContentControl ? (SdContentControl) en : null;
                if (last != null)
                {
                  last.setText("");
                }
              }
            }
          }

          MapTuple tuple =
              mrc instanceof MapTuple ? (MapTuple) mrc : null;
          if (tuple != null)
          {
            newCount--;

            try
            {
              newCount += buildTuple2(msc, tuple, mapping,
                  this.instance);
            }
            catch (DataModelException e)
            {
              e.printStackTrace();
            }
          }
        }
          break;
        case ForEach:
        {
          ForEach fc = mrc instanceof ForEach ? (ForEach) mrc : null;
          if (fc != null)
          {
            validateForEach(msc, fc, mapping, this.instance);
          }
        }
          break;
        case Region:
        {
          MapRegion regionIn =
              mrc instanceof MapRegion ? (MapRegion) mrc : null;
          int val = processRegion(msc, regionIn, mapping, this.instance);
          // A nested region with nothing left is removed, or replaced by its defined text,
          // depending on its summary rule. This is skipped while building a part.
          if (regionIn != null && val == 0)
          {
            if (!buildingPart)
            {
              ConvertType ct = regionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                slide.removeContentInDocument(msc);
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(regionIn);
                slide.replaceContentInDocument(msc, regionIn);
              }
            }
          }
          newCount += val;
        }
          break;
        case Section:
        {
          MapSection sectionIn =
              mrc instanceof MapSection ? (MapSection) mrc : null;
          int val = processSection(msc, sectionIn, mapping, this.instance);
          if (sectionIn != null && val == 0) // 该章节已经无控件
          {
            if (!buildingPart)
            {
              ConvertType ct = sectionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                // no convert
                slide.removeContentInDocument(msc);
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(sectionIn);
                // 使用定义的静态文本替换
                slide.replaceContentInDocument(msc, sectionIn);
              }
            }
          }
          newCount += val;
        }
          break;
      }
    }

    return newCount;
  }

  private int processRegion(SdContentControl regionCC,
      MapRegion region, DocumentMapping mapping, XdmElement parentStatementElm)
  {
    if (!StringUtils.isEmpty(region.getApplicableCtrl()))
    {
      ContentControlBag bag = new ContentControlBag();
      bag.setMapping(region);
      bag.setContentControl(regionCC);
      applicableBags.add(bag);
    }

    if (region == null || region.getChildren() == null)
    {
      return -1;
    }

    slide.IsTableSection(regionCC);
    int newCount = region.getChildren().size();
    int mapItemCount = region.getChildren().size();
    for (int rIdx = 0; rIdx < mapItemCount; rIdx++) // refChild
    {
      IMapInfo mrc = (IMapInfo) region.getChildren().get(rIdx);

      SdContentControl msc = null;
      String controlId = mrc.getName();

      IContentControl icc = null;
      try
      {
        icc = slide.getContentControl(controlId, "");
        msc = icc instanceof SdContentControl ? (SdContentControl) icc : null;
      }
      catch (RuntimeException ex)
      {
        LoggingService.Error(controlId);
        LoggingService.Error(ex.getMessage());
      }
      // A tuple with no control of its own is still built. Its count is added on top of the slot
      // it already occupies.
      if (msc == null)
      {
        MapTuple tuple = mrc instanceof MapTuple ? (MapTuple) mrc : null;
        if (tuple != null)
        {
          try
          {
            newCount += buildTuple2(null, tuple, mapping,
                this.instance);
          }
          catch (DataModelException e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          newCount--;
        }
        continue;
      }

      switch (mrc.getMapType())
      {
        case Item:
        case Measure:
        case Parameter:
        {
          MapItemType mis =
              mrc instanceof MapItemType ? (MapItemType) mrc : null;
          if (mis != null)
          {
            // try to find fact element
            if (bindFact(msc, mis, mapping) == null)
            {
              if (!buildingPart)
              {
                newCount--;
              }
            }
            if (mis instanceof MapMultiple || mis instanceof MapMeasure)
            {
              newCount--;
            }
          }
        }
          break;

        /** for tuple **/
        case Tuple:
        {
          MapTuple tuple =
              mrc instanceof MapTuple ? (MapTuple) mrc : null;
          if (tuple != null)
          {
            newCount--;

            try
            {
              newCount += buildTuple2(msc, tuple, mapping,
                  this.instance);
            }
            catch (DataModelException e)
            {
              e.printStackTrace();
            }
          }
        }
          break;
        case ForEach:
        {
          ForEach fc = mrc instanceof ForEach ? (ForEach) mrc : null;
          if (fc != null)
          {
            validateForEach(msc, fc, mapping, this.instance);
          }
        }
          break;
        case Region:
        {
          MapRegion regionIn =
              mrc instanceof MapRegion ? (MapRegion) mrc : null;
          int val = processRegion(msc, regionIn, mapping, this.instance);

          if (regionIn != null && val == 0)
          {
            if (!buildingPart)
            {
              ConvertType ct = regionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                mapping.removeChild(regionIn);
                slide.removeContentInDocument(msc);
                // The child was removed from the mapping and children are re-read by index.
                // Stepping both index and bound back makes the element that moves into this slot
                // get processed.
                rIdx--;
                mapItemCount--;
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(regionIn);
                slide.replaceContentInDocument(msc, regionIn);
              }
            }
          }
          newCount += val;
        }
          break;
        case Section:
        {
          MapSection sectionIn =
              mrc instanceof MapSection ? (MapSection) mrc : null;
          int val = processSection(msc, sectionIn, mapping, this.instance);
          if (sectionIn != null && val == 0) // 该章节已经无控件
          {
            if (!buildingPart)
            {
              ConvertType ct = sectionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                // no convert
                mapping.removeChild(sectionIn);
                slide.removeContentInDocument(msc);
                rIdx--;
                mapItemCount--;
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(sectionIn);
                // 使用定义的静态文本替换
                slide.replaceContentInDocument(msc, sectionIn);
              }
            }
          }
          newCount += val;
        }
          break;
      }
    }
    return newCount;
  }
}
