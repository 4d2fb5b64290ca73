/*
 * Batch-tags Word reports found in a directory. For each .docx it completes the document's
 * mapping, strips table content controls into gbicc old-tag attributes, and attaches a taxonomy
 * set that is loaded once per schema. It then fills anchor text and indents from the reference
 * template's Normal.tif, or takes indents from Normal.docx when Normal.tif gives none. Finally it
 * runs AxisSmartTagging.semiTagging and moves the file into a DONE subdirectory. Skipped files
 * stay where they are, and an exception in one file is printed and the loop moves on to the next.
 */
package org.dalvibex.word.tagging.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ConfigProperties;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.TemplateHelper;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;

import system.io.Path;
import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SemiTaggingTest {
	/**
	 * Minimal server built from the startup params; every request is routed to channel 0.
	 */
	static class TaggingServer extends WordServerBase {
		public TaggingServer(StartupParams params) {
			super(params);
		}

		@Override
		protected int getRequestChannel(WordRequest req) {
			return 0;
		}
	}

	private Map<String, DocumentMapping> mappings;
	private TaggingServer server;
	/**
	 * Base directory under which each template's report path is resolved to find Normal.docx and
	 * Normal.tif.
	 */
	private String reportRoot = "D:/SSEReport";

	/**
	 * Taxonomy sets keyed by schema location, so each schema is loaded only once per run even when
	 * many documents share it.
	 */
	private Map<String, TaxonomySet> taxonomySets;

	public SemiTaggingTest() throws IOException {
		this.mappings = new HashMap<>();
		this.taxonomySets = new HashMap<>();

		this.server = new TaggingServer(loadDefaultStartupParams());
	}

	/**
	 * Reads /config.properties from the classpath as UTF8 and wraps it in StartupParams; a failure
	 * while closing the stream is printed, not thrown, so it cannot replace the returned result.
	 */
	public static StartupParams loadDefaultStartupParams() throws IOException {
		InputStream stream = null;
		try {
			stream = SemiTaggingTest.class.getResourceAsStream("/config.properties");
			ConfigProperties properties = new ConfigProperties();
			properties.load(stream, "UTF8");
			return new StartupParams(properties);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes content controls from every table row after the first and records each removed tag
	 * in the gbicc old-tag attribute of the row or cell, declaring the gbicc namespace on the root
	 * first. Placeholder controls outside the first column are kept. It runs after
	 * completeMapping, so lookups by source tag see the completed mapping.
	 */
	private void stripContentControls(WordDocument document) {
		document.getDocumentElement().setAttribute("xmlns:gbicc", "http://www.gbicc.net");

		// 移除表格中的内容控件，并将原标签记录到行或单元格上
		for (WdTable table : document.getTables()) {
			for (int r = 1; r < table.getRows().size(); r++) {
				WdRow row = table.getRow(r);
				if (row.getMoveTarget() instanceof WdContentControl) {
					WdContentControl moveTarget = (WdContentControl) row.getMoveTarget();
					String tag = moveTarget.getTag();
					moveTarget.removeControl(false);
					row.setAttribute(WordDocument.gbiccOldTag, tag);
				}

				int c = -1;
				for (WdCell cell : table.getRow(r).getCells()) {
					c++;
					for (IWordControl cc : cell.getCellControls()) {
						if (cc == null || !(cc instanceof WdContentControl))
							continue;
						String tag = cc.getTag();
						WdContentControl wcc = (WdContentControl) cc;
						IMapInfo mapInfo = document.getMapping().getMapping(wcc.getSourceTag());
						if ((mapInfo instanceof MapPlaceholder) && c > 0)// 非首列的占位符保留
							continue;
						wcc.removeControl(false);
						// Only the first removed control's tag is kept on a cell; later controls
						// in the same cell do not overwrite it.
						if (StringUtils.isEmpty(cell.getAttributeValue(WordDocument.gbiccOldTag)))
							cell.setAttribute(WordDocument.gbiccOldTag, tag);
						cell.reset();
					}
				}
			}
		}
		// Each call writes the current document to the same fixed path, so only the last processed
		// document remains there.
		try {
			document.savePackage("d:/temp/less.docx");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * --input sets root only if the following path exists; the loop stops one short of the end, so
	 * a trailing --input with no value is ignored, and the first existing path wins.
	 */
	public static void main(String[] args) throws ValidateException, IOException {
		SemiTaggingTest test = new SemiTaggingTest();
		String root = "D:\\SSEReport\\Word";
		for (int i = 0; i < args.length - 1; i++) {
			if ("--input".equals(args[i])) {
				File file = new File(args[i + 1]);
				if (file.exists()) {
					root = args[i + 1];
					break;
				}
			}
		}

		System.out.println("批测目录：" + root);

		test.process(root);
	}

	public void process(String root) throws ValidateException {
		File dirDone = new File(new File(root), "DONE");

		File[] files = new File(root).listFiles();
		if (files == null) {
			System.out.println("目录不存在：" + root);
			return;
		}
		for (File file : files) {
			// Only .docx files are handled; names starting with ~ are skipped.
			if (!file.getName().endsWith(".docx") || file.getName().startsWith("~"))
				continue;
			try {
				System.out.println("process ..." + file.getName());
				WordDocument document = new WordDocument().open(file.getAbsolutePath());
				XmtTemplate template = document.getTemplate();
				// Documents without a template, or whose template has no Normal.docx under
				// reportRoot, are left in place untagged.
				if (template == null)
					continue;
				String referPath = template.getReportTemplatePath();

				String tempDocx = Path.combine(Path.combine(reportRoot, referPath), "Normal.docx");
				if (!new File(tempDocx).exists()) {
					continue;
				}
				TemplateHelper helper = new TemplateHelper(server, document);
				DocumentMapping docMapping = document.getMapping();
				helper.completeMapping(docMapping, document.getTemplate());

				// 剥除内容控件
				stripContentControls(document);

				XmtDts dts = document.getTemplate().getInstance().getActiveDts();
				if (dts != null) {
					String schema = dts.getOfficeSchema();
					TaxonomySet taxonomySet = taxonomySets.get(schema);
					// The first document using this schema loads the taxonomy with trace logging
					// off, Chinese as the default language and presentation and reference
					// linkbases skipped, then caches it.
					if (taxonomySet == null) {
						XbrlLoader loader = new XbrlLoader();

						// 关闭加载跟踪日志
						loader.getHandlerContext().getOptions().setTraceLoading(false);
						loader.getHandlerContext().setDefaultLang("zh-CN");

						EnumSet<AccelerateType> atypes = loader.getHandlerContext().getOptions().getAccelerateType();
						atypes.add(AccelerateType.NoPresentationLinkLoading);
						atypes.add(AccelerateType.NoReferenceLinkeLoading);
						atypes.add(AccelerateType.MiniAttributeNodes);

						loader.getHandlerContext().getOptions().setAccelerateType(atypes);

						loader.load(schema);
						taxonomySet = loader.getActiveDTS();
						taxonomySets.put(schema, taxonomySet);
					}
					docMapping.setTaxonomySet(taxonomySet);
				}

				// 加载参考模板
				String tifPath = Path.combine(Path.combine(reportRoot, referPath), "Normal.tif");
				if (!new File(tifPath).exists()) {
					continue;
				}
				// exists becomes true once any placeholder or item in Normal.tif carries an ind
				// attribute; only then is the Normal.docx indent pass skipped.
				boolean exists = false;
				XdmDocument tifdoc = new XdmDocument();
				tifdoc.load(tifPath);

				// Scans the grandchildren of the Normal.tif root. Each placeholder or item names a
				// mapping whose anchor gets the element's value as its word text and, when ind is
				// present, that indent.
				for (XdmElement xdmElement : tifdoc.getDocumentElement().elements()) {
					for (XdmElement element : xdmElement.elements()) {
						String localname = element.getLocalName();
						if (localname.equals("placeholder") || localname.equals("item")) {
							String name = element.getAttributeValue("name");
							String value = element.getAttributeValue("value");

							IMapInfo mi = docMapping.getMapping(name);
							if (mi != null && (mi instanceof IAnchorControl)) {
								IAnchorControl ac = (IAnchorControl) mi;
								ac.setWordText(value);

								String ind = element.getAttributeValue("ind");
								if (!StringUtils.isEmpty(ind)) {
									exists = true;
									ac.setIndent(Int32.parse(ind, 0));
								}
							}
						}
					}
				}

				if (!exists) {
					// Fallback indent source: opens Normal.docx for its content and walks the
					// first cell of every table row, skipping cells that continue a vertical merge
					// and cells without a target control.
					WordDocument readDocument = new WordDocument().open(tempDocx, WdOpenOption.DocumentContent);
					for (WdTable table : readDocument.getTables()) {
						for (WdRow row : table.getRows()) {
							WdCell cell = row.getCell(0);
							if (cell.getVerticalMergeType() == VerticalMergeType.Merge)
								continue;
							IWordControl acc = cell.getTargetControl();
							if (acc == null) {
								continue;
							}
							IMapInfo mi = docMapping.getMapping(acc.getSourceTag());
							// For a mapping marked IgnoreContent under a placeholder, the
							// placeholder takes the child's cell address unless it already has
							// one.
							if (mi != null && mi.hasKeyAction(KeyActionType.IgnoreContent)
									&& mi.getParent() instanceof MapPlaceholder) {
								MapPlaceholder mph = (MapPlaceholder) mi.getParent();
								if (StringUtils.isEmpty(mph.getCellAddress()))
									mph.setCellAddress(mi.getCellAddress());
							}

							// The indent is the cell's visual indent plus the logical indent
							// counted from the control's text; for example, a visual indent of 2
							// and a logical indent of 1 give 3.
							int ind = cell.getVisualIndentChars();
							if (mi != null && mi instanceof IAnchorControl) {
								IAnchorControl ac = (IAnchorControl) mi;
								// 序号的INDENT定位
								int x = StringHelper.getLogicIndentChars(acc.getInnerText());
								ac.setIndent(ind + x);
							}
						}
					}
				}

				AxisSmartTagging smartTag = new AxisSmartTagging(server);
				smartTag.semiTagging(document, true);

				// 移至 DONE 目录
				File path = new File(dirDone, file.getName());
				if (path.exists())
					path.delete();
				FileUtils.moveToDirectory(file, dirDone, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
