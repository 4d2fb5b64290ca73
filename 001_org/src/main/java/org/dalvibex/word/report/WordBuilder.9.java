package org.dalvibex.word.report;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IComboBoxControlRange;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapParameter;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WordBuilder
        implements IBuilder
{
    private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

    private ServerContext serverContext;
    private XbrlInstance instance;
    private ContextBuilder contextBuilder;
    private ReportSetting reportSetting;
    private ConfigConnection configConnection;
    private TaxonomySet taxonomySet;
    private Map<QName, List<Fact>> factsByName;
    private Collection<String> names;
    private boolean allowBlank = true;
    private WordReport wordReport;
    private XmtTemplate template;
    private String defaultIdentifier;
    private String outputName;
    private List<IWordControl> controls = new ArrayList<IWordControl>();
    private XmtTemplate template2;
    private WordDocument wordDocument2;
    private DocumentMapping documentMapping2;
    private List<MapInfo> keyActionMappings;
    private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<IMapInfo, ContentControlBag>();
    private List<ContentControlBag> contentControlBags = new ArrayList<ContentControlBag>();

    private HashMap<MapItemType, BigDecimal> itemValues = new HashMap<MapItemType, BigDecimal>();

    private IniReader configIni;
    private IniReader secondaryIni;
    private String placeholderText;

    /**
     * Returns the paragraph just before the node only if that sibling is a "p" element. A node
     * that is first inside the content of a mapped, non-section content control looks before that
     * control instead. Otherwise it returns null.
     */
    private XdmElement findPrecedingParagraph(XdmElement node)
    {
        XdmNode prev = node.getPreviousSibling();
        if (prev != null)
        {
            if (prev.getNodeType() == XdmNodeType.Element && "p".equals(prev.getLocalName()))
                return (XdmElement) prev;
            return null;
        }

        XdmElement parent = node.getParent();
        if (parent != null && "sdtContent".equals(parent.getLocalName()))
        {
            XdmElement p = parent.getParent();
            if (p != null)
            {
                if (!(p instanceof WdContentControl))
                    return null;
                WdContentControl sdt = (WdContentControl) p;
                IMapInfo mappingInfo = documentMapping2.tryGetMapping(sdt.getTag());
                if (mappingInfo == null || mappingInfo instanceof MapSection)
                    return null;

                XdmNode prev2 = p.getPreviousSibling();
                if (prev2 != null && prev2.getNodeType() == XdmNodeType.Element
                        && "p".equals(prev2.getLocalName()))
                    return (XdmElement) prev2;
            }
        }
        return null;
    }

    private boolean isEmptyControl(IWordControl control)
    {
        return isBlankControl(control, null);
    }

    // Placeholder, dash, title or note text counts as blank.
    private boolean isBlankControl(IWordControl control, IMapInfo info)
    {
        String text = CLRString.trim(control.getInnerText());
        if ("-".equals(text))
        {
            text = "";
        }

        // Because || binds looser than &&, a placeholder always counts as blank. Empty text counts
        // as blank only for non-picture controls, so an empty picture control is never blank on
        // its text alone.
        boolean blank = control.isShowingPlcHdr() || StringUtils.isEmpty(StringUtils.trim(text))
                && control.getControlType() != WdContentControlType.wdContentControlPicture;
        // These are containment tests, not equality tests. A non-empty text is blank when it
        // equals "-" or the title or placeholder, or when it is any substring of "（空）" or "注：",
        // such as "空" or "：".
        if (!blank && !StringUtils.isEmpty(text) && (text.equals(control.getTitle()) || "-".contains(text)
                || text.equals(placeholderText) || "（空）".contains(text) || "注：".contains(text)))
        {
            blank = true;
        }

        if (!blank)
        {
            if (info == null)
            {
                info = documentMapping2.getMapping(control.getSourceTag());
            }
            // A filled item whose mapping opts out of the empty decision is still reported as
            // blank, so it never marks its region as having content.
            if (info instanceof MapItemType && !((MapItemType) info).getEmptyDecision())
            {
                return true;
            }
        }
        return blank;
    }

    // True for value items that take part in the empty decision.
    private boolean canDecideEmpty(MapItemType type)
    {
        if (type != null && type.getControlType() != ControlType.CustomCheckbox
                && type.getCellType() != ItemCellType.Measure && type.getCellType() != ItemCellType.Scale
                && type.getEmptyDecision())
        {
            return true;
        }
        return false;
    }

    private void cleanupControls()
    {
        try
        {
            // Sections flagged with the ChartData key action are removed from the document in
            // full.
            for (IMapInfo mi : this.getMapping().getChildren())
            {
                MapSection ms = mi instanceof MapSection ? (MapSection) mi : null;
                if (ms == null)
                    continue;

                if (ms.hasKeyAction(KeyActionType.ChartData))
                {
                    List<IWordControl> listw = wordDocument2.getContentControlsFromName(ms.getName());
                    for (IWordControl c : listw)
                    {
                        if (c.getDom() != null && c.getDom().getParent() != null)
                        {
                            c.getDom().getParent().removeChild(c.getDom());
                        }
                    }
                }
            }

            // remove none applicable controls
            for (ContentControlBag bag : contentControlBags)
            {
                IControlRegion region = bag.getMapping() instanceof IControlRegion
                                        ? (IControlRegion) bag.getMapping() : null;
                if (region == null)
                    continue;

                int i = 0;
                Map<String, Boolean> map = new HashMap<String, Boolean>();
                this.ApplyTo(region.getApplicableCtrl(), map);
                Boolean visible = map.get("temp");
                // Regions are removed when none of their applicability entries matches a filled
                // control value.
                if (!visible)
                {
                    if (bag.getContentControl().getParent() != null)
                        bag.getContentControl().getParent().removeChild(bag.getDomControl());
                }
            }

            // remove confirm check box
            for (ContentControlBag bag : bagsByMapping.values())
            {
                MapItemType mi = (bag.getMapping() instanceof MapItemType)
                                 ? (MapItemType) bag.getMapping() : null;

                if (mi == null)
                    continue;

                // Confirm checkboxes are always removed from the output, whatever their value.
                if (ControlType.ConfirmCheckbox.equals(mi.getControlType()))
                {
                    if (bag != null && bag.getContentControl() != null
                            && bag.getContentControl().getParent() != null)
                    {
                        bag.getContentControl().getParent().removeChild(bag.getDomControl());
                    }
                }
            }

            // The steps run in a fixed order inside one try block, so any failure is logged and
            // every later step is skipped.
            removeRowsByKeyActions();

            applySelectOptions();

            prefixNotes();
        }
        catch (Throwable t)
        {
            logger.error("processContext remove", t);
        }
    }

    private void prefixNotes()
    {
        if (controls == null || controls.size() == 0)
            return;

        for (IWordControl wordControl : controls)
        {
            boolean prefixText = false;

            String text = wordControl.getInnerText();
            // Only controls whose text starts with the note prefix "注：" are considered.
            if (!text.startsWith("注："))
                continue;

            // Find a paragraph before the control paragraph.
            XdmElement paragraph = XdmHelper.getPreviousWordComponent(wordControl.getDom());
            // The search skips empty paragraphs backwards. A table, a drawing or the document
            // start keeps the prefix. The first non-empty paragraph strips the prefix only if it
            // has an outline level above 0, i.e. a heading.
            while (paragraph != null)
            {
                if (paragraph instanceof WdTable)
                {
                    prefixText = false;
                    break;
                }

                if (paragraph instanceof WdParagraph && !((WdParagraph) paragraph).isEmptyParagraph())
                {
                    if (((WdParagraph) paragraph).isDrawing())
                    {
                        prefixText = false;
                        break;
                    }

                    if (((WdParagraph) paragraph).getOutlineLevel() > 0)
                    {
                        prefixText = true;
                    }

                    break;
                }

                paragraph = XdmHelper.getPreviousWordComponent(paragraph);
            }

            if (prefixText)
            {
                XdmNode node2 = wordControl.getDom();
                stripTextPrefix(node2, "注：");
            }
        }
    }

    /**
     * The search is depth-first over "t" elements, and only the first element whose own text
     * begins with the prefix is trimmed: "注：金额" becomes "金额". A prefix split across two text
     * elements is left as it is. Returns true once something was trimmed.
     */
    private boolean stripTextPrefix(XdmNode node, String prefix)
    {
        XdmNode child = node.getFirstChild();
        while (child != null)
        {
            if (child.isElement())
            {
                if (child.getLocalName().equals(("t")))
                {
                    String t1 = child.getInnerText();
                    if (t1.startsWith(prefix))
                    {
                        child.setInnerText(t1.substring(prefix.length()));
                        return true;
                    }
                }

                if (stripTextPrefix(child, prefix))
                    return true;
            }
            child = child.getNextSibling();
        }

        return false;
    }

    /**
     * Computed once and cached, so mappings added after the first call are not seen. Mappings with
     * a null or None key action are left out.
     */
    private List<MapInfo> getKeyActionMappings()
    {
        if (keyActionMappings == null)
        {
            keyActionMappings = new ArrayList<MapInfo>();
            for (IMapInfo mi : documentMapping2.getAllMapping().values())
            {
                if (!(mi instanceof MapInfo))
                    continue;

                MapInfo mp = (MapInfo) mi;
                if (mp.getKeyAction() == null || mp.getKeyAction() == KeyActionType.None)
                    continue;

                keyActionMappings.add(mp);
            }
        }

        return keyActionMappings;
    }

    private void removeRowsByKeyActions()
    {
        // Row and column removal run before the NotRemoveRow checks, so the checks only see rows
        // that are still rooted.
        removeRows();
        removeColumns();

        List<MapInfo> others = new ArrayList<MapInfo>();
        for (MapInfo mi : getKeyActionMappings())
        {
            // NotRemoveRow has two forms. Without a leading '#', the code is the name of a report
            // parameter that must read "true" or "false". With a leading '#', it is a '|' list of
            // "#name" references; segments without '#' are ignored.
            String value = mi.getKeyCode(KeyActionType.NotRemoveRow);
            if (StringUtils.isEmpty(value))
                continue;

            if (!value.startsWith("#"))
            {
                String key_bool = wordReport.getReportSetting().getParameterAsString(value);
                // "true" keeps the rows. "false" removes the movable row of every control with
                // this name. Any other value only logs an error and leaves the rows in place.
                if ("true".equalsIgnoreCase(key_bool))
                    continue;

                if ("false".equalsIgnoreCase(key_bool))
                {
                    List<IWordControl> listw = wordDocument2.getContentControlsFromName(mi.getName());
                    for (IWordControl c : listw)
                    {
                        WdRow row = XdmHelper.getOwnerRow(c.getDom());
                        if (row == null)
                            continue;
                        XdmElement row1 = row.getMoveTarget();
                        if (row1.getParent() != null)
                            row1.getParent().removeChild(row1);
                    }
                }
                else
                    logger.error(mi.getName() + " NotRemoveRow.keyCode=" + value
                                 + "(NOT BOOL) = " + key_bool);

                continue;
            }

            others.clear();
            String[] pa = StringUtils.split(value, '|');
            for (int i = 0; i < pa.length; i++)
            {
                if (pa[i].startsWith("#"))
                {
                    pa[i] = pa[i].substring(1);
                    IMapInfo imp = documentMapping2.getMapping(pa[i]);
                    if (imp == null || !(imp instanceof MapInfo))
                        continue;

                    others.add((MapInfo) imp);
                }
            }

            if (others.size() == 0)
            {
                logger.error("template config error: " + value + " not found @" + mi.getName());
                continue;
            }

            List<IWordControl> listw = wordDocument2.getContentControlsFromName(mi.getName());
            for (IWordControl c : listw)
            {
                WdRow row = XdmHelper.getOwnerRow(c.getDom());
                if (row == null)
                    continue;

                WdTable table = row.getOwnerTable();
                if (table == null || !table.isRooted())
                    continue;

                // A row survives only if at least one referenced control sits in a row of the same
                // table. Tables no longer attached to the document are skipped.
                boolean remove = true;
                for (MapInfo mi3 : others)
                {
                    // c is reused here as a search result. This is allowed only because its row
                    // and table were already taken from it above.
                    c = null;
                    List<IWordControl> clist = wordDocument2.getContentControlsFromName(mi3.getName());
                    for (IWordControl c2 : clist)
                    {
                        WdRow row1 = XdmHelper.getOwnerRow(c2.getDom());
                        if (row1 == null)
                            continue;

                        if (row1.getOwnerTable() == table)
                        {
                            c = c2;
                            break;
                        }
                    }

                    if (c != null)
                    {
                        remove = false;
                        break;
                    }
                }

                if (remove)
                {
                    XdmElement row1 = row.getMoveTarget();
                    if (row1 != null && row1.getParent() != null)
                        row1.getParent().removeChild(row1);
                }
            }
        }
    }

    public final boolean ApplyTo(String _applicableCtrl, Map<String, Boolean> visible)
    {
        // "temp" is written first, so callers always find a non-null Boolean under that key.
        visible.put("temp", false);
        // The format is "value@name|name2". An entry without '@' expects the value "true", and the
        // value "null" matches an empty control value. The first matching entry makes the control
        // visible and ends the scan. Unknown names and names without a filled bag are skipped.
        String[] array = _applicableCtrl.split("[|]", -1);
        for (String cstr : array)
        {
            String[] cs = cstr.split("[@]", -1);
            String value = cs.length == 1 ? "true" : cs[0];
            String key = cs.length == 1 ? cs[0] : cs[1];
            IMapInfo mi = documentMapping2.tryGetMapping(key);
            boolean used = mi != null;
            if (!used)
                continue;

            ContentControlBag bag = null;
            if ((bag = bagsByMapping.get(mi)) == null)
                continue;

            if (value.equals("null"))
            {
                value = "";
            }

            if (value.equals(bag.getValue()))
            {
                visible.put("temp", true);

                return true;
            }
        }

        return false;
    }

    /**
     * Results are cached per item in itemValues, so each scale reference is read only once per
     * builder. A fact value takes precedence over the control text.
     */
    private BigDecimal getScale(MapItemType mi, XdmElement section)
    {
        BigDecimal myInt = new BigDecimal(1);
        BigDecimal v = itemValues.get(mi);
        if (v != null)
            return v;

        String text = "1";
        IContentControl ci = wordDocument2.getContentControl(mi.getName(), "");
        WdContentControl cc = ci instanceof WdContentControl ? (WdContentControl) ci : null;

        if (cc != null)
        {
            String concept = mi.getConcept();
            if (!StringUtils.isEmpty(concept))
            {
                Fact fact = this.resolveFact(cc, mi, mi.getOwnerDocument(), this.instance);
                if (fact == null)
                {
                    text = cc.getInnerText();
                    v = MapMultiple.GetScale(text);
                    itemValues.put(mi, v);

                    return v;
                }

                text = fact.getInnerText().trim();
                v = MapMultiple.GetScale(text);
                itemValues.put(mi, v);
            }
        }
        else
            logger.error("scaleRef not found: " + mi.getName());

        return v;
    }


    /**
     * Only leaf mappings are filled. A mapping with children passes the work to them and is not
     * filled itself.
     */
    private void fillMapping(IMapInfo mi, WordDocument document)
    {
        List<IMapInfo> children = mi.getChildren();
        if (children != null && children.size() >= 1)
        {
            for (IMapInfo imi : children)
            {
                fillMapping(imi, document);
            }

            return;
        }

        // 填充乘数
        if (mi.getMapType() == MapType.Multiple)
        {
            MapMultiple mm = mi instanceof MapMultiple ? (MapMultiple) mi : null;
            if (mm != null)
            {
                // The multiple is reset to 0 first, so it stays 0 when neither a fact nor a
                // control supplies a value.
                mm.setMultiple(0);
                IContentControl ci2 = document.getContentControl(mm.getName(), "");
                WdContentControl cc = ci2 instanceof WdContentControl ? (WdContentControl) ci2 : null;

                // A concept-bound multiple takes its value from the fact, and falls back to the
                // control text only when no fact is found.
                if (!StringUtils.isEmpty(mm.getConcept()))
                {
                    Fact fact = this.resolveFact(cc, mm, documentMapping2, this.instance);
                    if (fact != null)
                    {
                        mm.setMultiple(fact.getInnerText().trim());
                    }
                    else if (cc != null)
                    {
                        mm.setMultiple(cc.text());
                    }
                }
                else if (cc != null)
                {
                    mm.setMultiple(cc.text());
                }
            }
        }

        // 填充参数
        else if (mi.getMapType() == MapType.Parameter)
        {
            MapParameter mp = mi instanceof MapParameter ? (MapParameter) mi : null;
            if (mp != null)
            {
                if (!StringUtils.isEmpty(mp.getParamId()))
                {
                    IContentControl ci2 = document.getContentControl(mp.getName(), "");
                    WdContentControl cc = ci2 instanceof WdContentControl ? (WdContentControl) ci2 : null;

                    // Loading parameters
                    if (reportSetting != null && cc != null)
                    {
                        String sval = cc.text();

                        // Parameter ids may be separated by ',', ';' or their full-width forms, so
                        // "a，b；c" yields the keys a, b and c. With more than one key, a missing
                        // value becomes an empty string so that it still uses up one placeholder
                        // slot.
                        String[] keys = mp.getParamId().replace(',', ';').replace('，', ';').replace('；', ';').split("[;]", -1);
                        for (String key : keys)
                        {
                            Object val = reportSetting.getParameters().get(key);
                            if (keys.length > 1 && val == null)
                            {
                                val = "";
                            }

                            if (val != null)
                            {
                                if (!StringUtils.isEmpty(sval) && (sval.contains("?") || sval.contains("_")))
                                {
                                    // The token is whichever of '?' or '_' comes first in the
                                    // text. Only an unbroken run of that same character is
                                    // replaced, so "第__季度" with the value 3 becomes "第3季度". Each
                                    // later key then fills the next run, because sval is updated
                                    // after every key.
                                    char token = '?';
                                    for (int i = 0; i < sval.length(); i++)
                                    {
                                        if (sval.charAt(i) == '?' || sval.charAt(i) == '_')
                                        {
                                            token = sval.charAt(i);
                                            break;
                                        }
                                    }

                                    int index = sval.indexOf(token);
                                    StringBuilder str = new StringBuilder(sval);
                                    str.deleteCharAt(index);
                                    while (index < str.length())
                                    {
                                        if (str.charAt(index) == token)
                                            str.deleteCharAt(index);
                                        else
                                            break;
                                    }

                                    str.insert(index, val.toString());
                                    sval = str.toString();
                                    cc.setText(sval);
                                    continue;
                                }

                                // Once no placeholder run is left, every remaining key replaces
                                // the whole control text, so the last such key wins.
                                cc.setText(val == null ? "" : val.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    private List<MapSection> fillPeriodControls(DocumentMapping mapping, WordDocument wordDocument)
    {
        List<MapSection> listSection = new ArrayList<MapSection>();

        for (IMapInfo mi : mapping.getMapItems())
        {
            if (mi == null)
                continue;

            fillMapping(mi, wordDocument);
        }

        // 填充期间控件
        try
        {
            // Leaf mappings are filled even when this check fails and the period step is skipped.
            if (!(this.instance != null && this.template2 != null && this.documentMapping2 != null))
                return null;

            // The values are copied into a list first, so the scan works on a fixed snapshot of
            // the mapping table.
            List<IMapInfo> icblist = new ArrayList<IMapInfo>(mapping.getAllMapping().values());
            for (IMapInfo ii : icblist)
            {
                IComboBoxControlRange ic = ii instanceof IComboBoxControlRange ? (IComboBoxControlRange) ii : null;
                if (ic == null || !ic.hasKeyAction(KeyActionType.PeriodControl))
                    continue;

                String concept = ic.getKeyCode(KeyActionType.TargetConcept);
                if (StringUtils.isEmpty(concept))
                    continue;

                XbrlConcept baseConcept = instance.getOwnerDTS().getConcept(concept);
                if (baseConcept != null)
                {
                    // All instance facts are indexed once and reused for every period control.
                    if (factsByName == null)
                    {
                        factsByName = instance.getAllFacts(true);
                    }

                    List<Fact> baseFacts = factsByName.get(baseConcept.getQName());
                    if (baseFacts == null || baseFacts.isEmpty())
                        continue;

                    String contextId = null;
                    ContextBuilder helper = this.getContextBuilder(documentMapping2);
                    try
                    {
                        contextId = helper.build(baseConcept);
                    }
                    catch (Exception e)
                    {
                        logger.error("build context ", e);
                        continue;
                    }

                    Fact baseFact = null;
                    for (Fact fo2 : baseFacts)
                    {
                        if (StringUtils.equals(fo2.getContextRef(), contextId))
                        {
                            baseFact = fo2;
                            break;
                        }
                    }

                    if (baseFact == null)
                        continue;

                    String selName = null;

                    String v = baseFact.getInnerText();
                    String myv = v;
                    if (StringUtils.isEmpty(v))
                        continue;

                    {
                        // The label marks the if block, so the break leaves the option search as
                        // soon as one option's resolved date equals the fact value.
                        MAINLOOP:
                        if (!StringUtils.isEmpty(ic.getSelectOptions()))
                        {
                            XmtSelect s = template2.getOptions().getSelectById(ic.getSelectOptions());

                            if (s != null)
                            {
                                for (XmtOption opt : s.getOptions())
                                {
                                    String date = resolvePeriod(opt.getText());
                                    if (!StringUtils.equals(myv, date))
                                        continue;

                                    selName = opt.getText();
                                    break MAINLOOP;
                                }
                            }
                        }
                    }

                    if (selName != null)
                    {
                        // Every control that shares the combo box name gets the text of the
                        // matching option.
                        for (IWordControl i : wordDocument2.getContentControlsFromName(ic.getName()))
                        {
                            i.setText(selName);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("fill period control", t);
        }

        return null;
    }

    /**
     * The file is loaded lazily from reportHome, then the template path, then config.ini. If
     * loading fails, the field stays null and the next call tries again.
     */
    IniReader getConfigIni()
    {
        if (configIni == null)
        {
            if (this.wordDocument2 == null || this.getServerContext() == null)
                return null;

            String path = this.getServerContext().getReportHome();
            path = StorageGate.makePath(path, wordDocument2.getTemplate().getReportTemplatePath());

            path = StorageGate.makePath(path, "config.ini");

            try
            {
                configIni = new IniReader(path);
            }
            catch (IOException e)
            {
                logger.error("load template config.ini", e);
            }
        }
        return configIni;
    }

    /**
     * Same lazy loading and retry rule as getConfigIni, but for template.ini.
     */
    IniReader getTemplateIni()
    {
        if (secondaryIni == null)
        {
            if (this.wordDocument2 == null || this.getServerContext() == null)
                return null;

            String path = this.getServerContext().getReportHome();
            path = StorageGate.makePath(path, wordDocument2.getTemplate().getReportTemplatePath());

            path = StorageGate.makePath(path, "template.ini");

            try
            {
                secondaryIni = new IniReader(path);
            }
            catch (IOException e)
            {
                logger.error("load template config.ini", e);
            }
        }
        return secondaryIni;
    }

    /**
     * Text that already parses as a date is returned as a date value. Otherwise the trimmed text
     * is looked up in the "period" section of config.ini to get a period id. That period's instant
     * date is preferred over its end date. If nothing resolves, the trimmed text is returned
     * unchanged.
     */
    String resolvePeriod(String text)
    {
        String v = DataFixer.tryDateValue(text, true);
        if (StringUtils.isEmpty(v))
        {
            v = text == null ? "" : text.trim();
            String cfgid = this.getConfigIni().getValue("period", v);
            if (!StringUtils.isEmpty(cfgid))
            {
                XmtPeriod cfgperiod = this.getActiveTemplate().getPeriod(cfgid);
                if (cfgperiod != null)
                {
                    if (!StringUtils.isEmpty(cfgperiod.getInstant()))
                    {
                        XmtPeriodDate myperioddate = this.getActiveTemplate().getPeriodDate(cfgperiod.getInstant());
                        String pdate = myperioddate != null ? DataFixer.tryDateValue(myperioddate.getValue(), true) : null;
                        if (!StringUtils.isEmpty(pdate))
                            v = pdate;
                    }
                    else if (!StringUtils.isEmpty(cfgperiod.getEndDate()))
                    {
                        XmtPeriodDate myperioddate = this.getActiveTemplate().getPeriodDate(cfgperiod.getEndDate());
                        String pdate = myperioddate != null ? DataFixer.tryDateValue(myperioddate.getValue(), true) : null;
                        if (!StringUtils.isEmpty(pdate))
                            v = pdate;
                    }
                }
            }
        }

        return v;
    }

    /**
     * Both parts must be non-null, because equals and hashCode call methods on them.
     */
    static class StringPair
    {
        private String first;
        private String second;

        public StringPair(String first, String second)
        {
            this.first = first;
            this.second = second;
        }

        public String getFirst()
        {
            return this.first;
        }

        public String getSecond()
        {
            return this.second;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof StringPair))
                return false;

            StringPair pair2 = (StringPair) obj;
            if (!this.getFirst().equals(pair2.getFirst()) || !this.getSecond().equals(pair2.getSecond()))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            return this.first.hashCode() * 13 + this.second.hashCode();
        }
    }

    private static void logDebug(Object o)
    {
        LoggingService.debug(o.toString());
    }

    private static void logError(Object o)
    {
        logger.error(o.toString());
    }
}
