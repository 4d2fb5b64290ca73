/*
 * Runs a test pass of semi-automatic tagging on a report when the context's action list includes
 * semiTagging, and saves the result as a "-tagged" copy. runSemiTagging first completes the
 * document mapping and strips the existing controls, keeping their tags as old-tag attributes. It
 * then loads the taxonomy for the template's active DTS, or takes it from the cache. Placeholder
 * word text and indents come from Normal.tif, with indents measured from Normal.docx when the file
 * gives none. AxisSmartTagging then runs in testing mode, after which the document state is reset
 * and the package saved; a missing Normal.docx or Normal.tif ends the pass before saving.
 */
package org.dalvibex.word.tagging.core;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.TemplateHelper;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;

import system.io.Path;
import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;
import system.xmlmind.util.ArrayUtil;

/**
 * 半自动标记模拟工具
 */
public class SemiTaggingMock {
    private WordDocument document;
    private WordProcessContext context;

    /**
     * Actions form a '|'-separated list, so "export|semiTagging" runs the pass. Null or empty
     * actions return before any field is set. ValidateException and IOException are printed and
     * not rethrown, so the caller never sees them.
     */
    public void mock(WordDocument document, WordProcessContext context) {
        if (StringUtils.isEmpty(context.getActions())) {
            return;
        }

        this.document = document;
        this.context = context;

        String[] actions = StringUtils.split(context.getActions(), '|');
        if (ArrayUtil.indexOf(actions, "semiTagging") != -1) {
            try {
                this.runSemiTagging();
            } catch (ValidateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void runSemiTagging() throws IOException, ValidateException {
        String templateDir = this.document.getTemplate().getReportTemplatePath();
        String repoHome = this.context.getServerContext().getReportHome();
        //加载基础映射文件。
        new TemplateHelper(this.context.getServerContext(), this.document).completeMapping(this.document.getMapping(),
                this.document.getTemplate());

        //移除线生标记。
        removeLineItemControls(this.document);

        // Controls are already stripped at this point, so an early return still leaves the
        // in-memory document without them.
        String sourcePath = Path.combine(Path.combine(repoHome, templateDir), "Normal.docx");
        if (new File(sourcePath).exists() == false) {
            return;
        }
        //映射占位加载锚定
        XmtDts dts = this.document.getTemplate().getInstance().getActiveDts();
        if (dts != null) {
            //加载当前采用分类标准
            String mainEntry = dts.getOfficeSchema();
            // Taxonomy sets are cached per schema entry. On a cache miss the set is loaded with
            // zh-CN as the default language and with presentation and reference links skipped,
            // then stored for later calls.
            TaxonomySet ts = this.context.getServerContext().getCacheManager().getTaxonomySet(mainEntry);
            if (ts == null) {
                XbrlLoader loader=new XbrlLoader();
                loader.getHandlerContext().getOptions().setTraceLoading(false);
                loader.getHandlerContext().setDefaultLang("zh-CN");
                EnumSet<AccelerateType> eas = loader.getHandlerContext().getOptions().getAccelerateType();
                eas.add(AccelerateType.NoPresentationLinkLoading);
                eas.add(AccelerateType.NoReferenceLinkeLoading);
                eas.add(AccelerateType.MiniAttributeNodes);
                loader.getHandlerContext().getOptions().setAccelerateType(eas);
                loader.load(mainEntry);
                ts=loader.getActiveDTS();
                this.context.getServerContext().getCacheManager().cacheTaxonomySet(mainEntry, ts);
            }

            this.document.getMapping().setTaxonomySet(ts);
        }

        String tifPath = Path.combine(Path.combine(repoHome, templateDir), "Normal.tif");
        if (new File(tifPath).exists() == false) {
            return;
        }

        //有normal.tif则合并normal.tif中信息
        boolean hasIndent = false;
        XdmDocument doc = new XdmDocument();
        doc.load(tifPath);
        // Only children named placeholder or item are read. Their value becomes the word text of
        // the anchor their name maps to, and names that map to nothing, or to something that is
        // not an IAnchorControl, are ignored.
        for (XdmElement block : doc.getDocumentElement().elements()) {
            for (XdmElement item : block.elements()) {
                String localName = item.getLocalName();
                if (!localName.equals("placeholder") && !localName.equals("item")) {
                    continue;
                }
                String name = item.getAttributeValue("name");
                String value = item.getAttributeValue("value");

                IMapInfo mi = this.document.getMapping().getMapping(name);
                if (mi == null || mi instanceof IAnchorControl == false) {
                    continue;
                }

                IAnchorControl anchor = (IAnchorControl) mi;
                anchor.setWordText(value);

                String xind = item.getAttributeValue("ind");
                if (StringUtils.isEmpty(xind) == false) {
                    // A single ind attribute anywhere in the file sets this flag and disables the
                    // Normal.docx fallback for every anchor, including anchors that had no ind.
                    hasIndent = true;
                    anchor.setIndent(Int32.parse(xind, 0));
                }
            }
        }

        if (hasIndent == false) {
            //没有补偿缩进则从报告模板加载
            for (WdTable table : new WordDocument().open(sourcePath, WdOpenOption.DocumentContent).getTables()) {
                for (WdRow row : table.getRows()) {
                    WdCell cell = row.getCell(0);
                    if (cell.getVerticalMergeType() == VerticalMergeType.Merge) {
                        continue;
                    }

                    IWordControl wc = cell.getTargetControl();
                    if (wc == null) {
                        continue;
                    }

                    IMapInfo mi = this.document.getMapping().getMapping(wc.getSourceTag());

                    //原始报告需要修改
                    if (mi != null && mi.hasKeyAction(KeyActionType.IgnoreContent)) {
                        //placholder
                        IMapInfo parent = mi.getParent();
                        // For an IgnoreContent mapping, the parent placeholder takes the child's
                        // cell address only when it has none yet.
                        if (parent instanceof MapPlaceholder) {
                            MapPlaceholder ph = (MapPlaceholder) parent;
                            if (StringUtils.isEmpty(ph.getCellAddress())) {
                                ph.setCellAddress(mi.getCellAddress());
                            }
                        }
                    }

                    int ind = cell.getVisualIndentChars();
                    if (mi != null && mi instanceof IAnchorControl) {
                        IAnchorControl anchor = (IAnchorControl) mi;
                        int extInd = StringHelper.getLogicIndentChars(wc.getInnerText());
                        anchor.setIndent(ind + extInd);
                    }
                }//for-row
            }
        }

        //开始半自动标记
        AxisSmartTagging ts = new AxisSmartTagging(this.context.getServerContext());
        ts.setTesting(true);
        ts.semiTagging(this.document, true);
        // Axis state, caches and the removed-control list are cleared before the reset and the
        // save.
        this.document.setAxisInitialized(false);
        this.document.resetCache();
        this.document.clearRemovedControls();

        //重置状态。
        for (WdTable t : document.getTables()) {
            // Only tables and the first cell of each row are reset, and every row here must have
            // at least one cell.
            t.reset();
            for (WdRow row : t.getRows()) {
                row.getCell(0).reset();
            }
        }

        //保存新模板。
        String savePath = StringUtils.replace(HttpUtility.toLocalPath(document.getBaseURI()), ".docx",
                "-tagged.docx");
        // The save path is the local form of the base URI with ".docx" replaced by "-tagged.docx",
        // so report.docx becomes report-tagged.docx.
        this.document.savePackage(savePath);
    }

    /**
     * 移除线生标记。
     *
     * @param pkg
     *            报告包
     */
    public void removeLineItemControls(WordDocument pkg) {
        // The namespace prefix is declared on the document element before old-tag attributes are
        // written on rows and cells.
        pkg.getDocumentElement().setAttribute("xmlns:gbicc", "http://www.gbicc.net");
        for (WdTable table : pkg.getTables()) {
            //for each rows
            for (int rowId = 1; rowId < table.getRows().size(); rowId++) {
                WdRow row = table.getRow(rowId);
                // A row-level content control is removed, and its tag is saved on the row for the
                // tuple comparison in SemiTableTagging.
                if (row.getMoveTarget() instanceof WdContentControl) {
                    WdContentControl target = (WdContentControl) row.getMoveTarget();
                    String tag = target.getTag();
                    target.removeControl(false);
                    row.setAttribute(WordDocument.gbiccOldTag, tag);
                }

                int cellId = -1;
                for (WdCell cell : table.getRow(rowId).getCells()) {
                    cellId++;
                    //for each controls
                    for (IWordControl wc : cell.getCellControls()) {
                        if (wc == null || wc instanceof WdContentControl == false) {
                            continue;
                        }

                        String tag = wc.getTag();
                        WdContentControl cc = (WdContentControl) wc;
                        IMapInfo mi = pkg.getMapping().getMapping(cc.getSourceTag());
                        // A placeholder control outside column 0 is kept; every other content
                        // control in the cell is removed. Because an existing old tag is never
                        // overwritten, the first tag removed from a cell is the one stored:
                        // controls X then Y leave X.
                        if (mi instanceof MapPlaceholder) {
                            //MapPlaceholder 且不在首列时保留标签。
                            if (cellId > 0) {
                                continue;
                            }
                        }

                        cc.removeControl(false);
                        if (StringUtils.isEmpty(cell.getAttributeValue(WordDocument.gbiccOldTag))) {
                            cell.setAttribute(WordDocument.gbiccOldTag, tag);
                        }
                        cell.reset();
                    }//for-control

                }
            }
        }
    }


}
