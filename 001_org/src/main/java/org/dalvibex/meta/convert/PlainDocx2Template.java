/*
 * Turns Word .docx files whose text holds {tag} markers into mapped templates. main reads
 * template.json from a directory and loads the XBRL taxonomy it names, then converts each .docx
 * file there. convert opens a document and fills in template metadata and periods when the
 * document has none. It then parses tags in top-level paragraphs and in table cells into content
 * controls and mapping entries, and restructures repeat tables and table actions. Finally it
 * prefixes concept names and saves the document and the log buffer into a "转换模板" subfolder.
 * paragraphTags is filled while paragraphs are parsed and is only read by the later table passes,
 * so parsing must run before them.
 */
package org.dalvibex.meta.convert;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.util.Jackson2Helper;

// 将带 {标签} 的Word文档自动转换为模板
public class PlainDocx2Template {
	private File docxFile;
	private String workDir;
	private WordDocument document;
	/**
	 * Text buffer whose contents are written to the .log file beside each converted template.
	 */
	private StringBuilder log = new StringBuilder();
	/**
	 * Set at the start of convert; findConcept reads it, so no tag can be parsed before convert
	 * assigns it.
	 */
	private TaxonomySet taxonomy;
	/**
	 * Maps each parsed paragraph to its tags in text order. Paragraphs without "{" are never
	 * stored, so lookups for them return null, and every reader skips null.
	 */
	private Map<WdParagraph, List<TagCode>> paragraphTags = new HashMap<WdParagraph, List<TagCode>>();
	/**
	 * Tag codes that need special handling. A code mapped to true gets a "label" mapping filled by
	 * a SetValue action; a code mapped to false, or one that is absent, becomes a plain
	 * placeholder control.
	 */
	private static Map<String, Boolean> specialTags = new HashMap<String, Boolean>();
	/**
	 * Only stores the source file and working directory; all document work happens in convert.
	 */
	public PlainDocx2Template(File file, String dir) {
		docxFile = file;
		workDir = dir;
	}
	// test: --path "D:\temp\待转模板"
	static {
		specialTags.put("year_reportType", true);
		specialTags.put("zhStartDate", true);
		specialTags.put("zhEndDate", true);
		specialTags.put("shengXiaoRi", true);
		specialTags.put("sendDateZh", true);
		specialTags.put("table_shengXiaoRiYiNei", false);
	}
	/**
	 * The loop stops one short of the end so that args[i + 1] always exists; if "--path" appears
	 * more than once, the last value wins.
	 */
	public static void main(String[] args) throws Exception {
		String path = null;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("--path")) {
				path = args[i + 1];
			}
		}
		// The fixed fallback directory is used only when it already contains template.json.
		if (StringUtils.isEmpty(path)) {
			// --path D:/temp/待转模板
			File file = new File("D:/temp/待转模板");
			if (new File(file, "template.json").exists()) {
				path = "d:/temp/待转模板";
			}
		}
		if (StringUtils.isEmpty(path)) {
			System.out.println("未设置Word模板所在目录，例如： --path D:/temp/");
			return;
		}
		if (!new File(path).exists() || !new File(path).isDirectory()) {
			System.out.println("设置的目录不存在或不是有效的目录：" + path);
			return;
		}
		if (!new File(new File(path), "template.json").exists()) {
			System.out.println("目录下template.json文件不存在：" + path);
			return;
		}
		File file = new File(new File(path), "template.json");
		String content = IOHelper.readAllUtf8(file.getCanonicalPath());
		// The JSON supplies the taxonomy entry, the report metadata and the period list used by
		// every document in the directory.
		JsonTemplate json = (JsonTemplate) Jackson2Helper.parseObject(content, JsonTemplate.class);
		// 读取分类标准DTS
		String entry = json.getDtsEntry();
		// Tracing is switched on, and the resolver cache base and entry are printed before
		// loading; the resulting DTS is shared by all documents.
		XbrlLoader loader = new XbrlLoader();
		loader.getHandlerContext().setTraceDiscovery(true);
		loader.getHandlerContext().getOptions().setTraceLoading(true);
		System.out.println(loader.getHandlerContext().getXmlResolver().getCacheBase());
		System.out.println(entry);
		loader.load(entry);
		TaxonomySet taxonomy = loader.getActiveDTS();
		// 转换
		for (File f : new File(path).listFiles()) {
			// Files whose names begin with "~" are skipped along with anything that is not .docx.
			if (!f.getName().endsWith(".docx") || f.getName().startsWith("~")) {
				continue;
			}
			// 转换
			PlainDocx2Template tool = new PlainDocx2Template(f, path);
			tool.convert(json, taxonomy);
		}
	}

	private void convert(JsonTemplate json, TaxonomySet taxonomy) throws ValidateException, IOException, InvalidFormatException, URISyntaxException {
		this.taxonomy = taxonomy;
		// The document is opened with WdOpenOption.All before anything reads its template, tables
		// or mapping.
		WordDocument document = new WordDocument().open(docxFile.getCanonicalPath(), WdOpenOption.All);
		this.document = document;
		// 转换模板要保存到的目录
		File localDir = new File(Path.combine(workDir, "转换模板"));
		if (!localDir.exists()) {
			localDir.mkdirs();
		}
		// 填写文档信息，例如：类型、期间等信息
		if (document.getTemplate() == null) {
			document.createTemplate();
			XmtTemplate template = document.getTemplate();
			// 从模板管理数据补充文档信息
			template.setReportType(json.getReportType());
			template.setReportName(json.getReportName());
			template.setRegulator(json.getRegulator());
			template.setReportClass(json.getReportClass());
			// 文档实例
			template.getInstance().getContexts().setReportEndDate(json.getReportEndDate());
			// 期间信息
			XmtContexts contexts = template.getInstance().getContexts();
			for (JsonPeriod period : json.getPeriods()) {
				XmtPeriod newPeriod = new XmtPeriod(contexts);
				newPeriod.setName(period.getName());
				// A period date is split on "/": one part such as "A" becomes an instant, and two
				// parts such as "A/B" set start A and end B. Any other count sets no dates, but
				// the period is still added.
				String[] dates = StringUtils.split(period.getDate(), "/");
				if (dates.length == 1) {
					// 时点
					newPeriod.setInstant(period.getDate());
					// Each distinct date is registered as an XmtPeriodDate only once, by checking
					// getConfigDate first.
					if (contexts.getConfigDate(period.getDate()) == null) {
						XmtPeriodDate pd = new XmtPeriodDate(contexts);
						pd.name = period.getDate();
						contexts.addPeriodDate(pd);
					}
				} else if (dates.length == 2) {
					newPeriod.setStartDate(dates[0]);
					newPeriod.setEndDate(dates[1]);
					if (contexts.getConfigDate(dates[0]) == null) {
						XmtPeriodDate pd = new XmtPeriodDate(contexts);
						pd.name = dates[0];
						contexts.addPeriodDate(pd);
					}
					if (contexts.getConfigDate(dates[1]) == null) {
						XmtPeriodDate pd = new XmtPeriodDate(contexts);
						pd.name = dates[1];
						contexts.addPeriodDate(pd);
					}
				}
				contexts.addPeriod(newPeriod);
			}
		}
		// 解析正文内容
		processTopParagraphs();
		// Tables are handled after the top paragraphs; processTables parses cell paragraphs itself
		// before restructuring.
		processTables();
		// 给全部映射概念添加前缀
		prefixConceptNames();
		// 保存转换后的模板
		document.savePackage(Path.combine(localDir.getCanonicalPath(), docxFile.getName()));
		// 保存转换日志
		String logName = Path.combine(localDir.getCanonicalPath(), StringUtils.replace(docxFile.getName(), ".docx", ".log"));
		IOHelper.saveAsFile(log.toString().getBytes(CLRString.UTF8), logName);
	}
	
	/**
	 * 将配置的概念名称，追加命名空间前缀
	 */
	private void prefixConceptNames() {
		// Only MapConcept entries are changed. Empty names, the "label" binding used by special
		// tags, and names already containing ":" are left alone, and names that findConcept cannot
		// resolve stay unprefixed.
		for (IMapInfo info : document.getMapping().getAllMapping().values()) {
			if (!(info instanceof MapConcept)) {
				continue;
			}
			MapConcept dm = (MapConcept)info;
			if (StringUtils.isEmpty(dm.getConcept()) || "label".equals(dm.getConcept())) {
				continue;
			}
			if (!dm.getConcept().contains(":")) {
				XbrlConcept c = findConcept(dm.getConcept());
				if (c != null) {
					dm.setConcept(c.getPrefixedName());
				}
			}
		}
	}
	/**
	 * Counts the tags that resolved to a non-tuple concept.
	 */
	private int countItemTags(List<TagCode> tags) {
		int count = 0;
		for (TagCode tc : tags) {
			if (tc.getType() == TagType.Item) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Returns the first Tuple tag found in the paragraphs of the cell's primary cell, in document
	 * order. It returns null when the cell is null or none of its paragraphs carries a tuple tag.
	 */
	private TagCode findTupleTag(WdLogicCell cell, int count) {
		if (cell == null) {
			return null;
		}
		for (XdmElement e : XdmHelper.getTypedChildren(cell.getPrimaryCell(), WordDocument.p)) {
			if (!(e instanceof WdParagraph)) {
				continue;
			}
			WdParagraph par = (WdParagraph)e;
			List<TagCode> tags = this.paragraphTags.get(par);
			if (tags == null) {
				continue;
			}
			for (TagCode tag : tags) {
				if (tag.getType() != TagType.Tuple) {
					continue;
				}
				return tag;
			}
		}
		return null;
	}

	/**
	 * Rows are walked from the last row up to row 1, so deleting the current row does not shift
	 * the indices of rows still to be visited; row 0 is never examined. A row whose primary-cell
	 * paragraph carries "word_start" is removed. Its item controls move into the row above when
	 * that row's cell holds a tuple tag, and that row is then wrapped with the tuple's tag.
	 */
	private void processRepeatTable(WdTable table) {
		WdLogicTable logicTable = table.getLogicTable();
		logicTable.getColumnCount();
		for (int row = table.getRows().size() - 1; row > 0; row--) {
			WdLogicRow wlr = table.getLogicRows().get(row);
			for (int col = 0; col < wlr.getCells().size(); col++) {
				WdLogicCell cell = wlr.getCell(col);
				if (cell == null) {
					continue;
				}
				// Merged cells appear at several grid positions; only the primary position is
				// processed, so each physical cell is handled once.
				if (!cell.IsPrimaryCell(row, col)) {
					continue;
				}
				for (XdmElement e : XdmHelper.getTypedChildren(cell.getPrimaryCell(), WordDocument.p)) {
					if (!(e instanceof WdParagraph)) {
						continue;
					}
					WdParagraph par = (WdParagraph)e;
					List<TagCode> tags = this.paragraphTags.get(par);
					if (tags == null) {
						continue;
					}
					// 判断标签中是否存在word_start
					boolean found = false;
					for (TagCode t : tags) {
						if ("word_start".equals(t.getCode())) {
							found = true;
							break;
						}
					}
					if (!found) {
						continue;
					}
					int count = countItemTags(tags);
					// 判断上一行单个标签的元组是否包含了比较多的事实标签，将其移动到需要重复的行
					WdLogicCell wlc = logicTable.getRow(row - 1).getCell(col);
					if (wlc != null && wlc.IsPrimaryCell(row - 1, col)) {
						// 在上一行找单个标签的元组
						TagCode tagTuple = findTupleTag(wlc, count);
						if (tagTuple != null) {
							WdCell primaryCell = wlc.getPrimaryCell();
							// 移动下标签到需要重复的单元格
							int moved = 0;
							// Each item control gets its own new cell inserted before the tuple
							// cell. For example, three item tags produce three new cells to the
							// left of it, and moved ends at 3.
							for (TagCode t : tags) {
								if (t.getType() == TagType.Item) {
									WdCell newCell = document.createCell();
									WdParagraph newPar = document.createParagraph();
									newPar.appendChild(t.getControl());
									newCell.appendChild(newPar);
									// 在此单元格之前插入新创建的单元格
									primaryCell.getParent().insertBefore(newCell, primaryCell);
									moved++;
								}
							}
							WdRow prevRow = table.getRow(row - 2);
							// If the tuple cell spans, say, 4 grid columns but only 3 cells were
							// moved, and the row two above has 4 cells (moved + 1), an empty cell
							// is prepended so the counts line up.
							if (primaryCell.getGridSpanCount() != moved) {
								// 判断需要将上一行与tbody对应的单元格设置为2个双跨，或填充个空单元格
								if (prevRow != null && prevRow.getCells().size() == (moved + 1)) {
									WdCell fillCell = document.createCell();
									WdParagraph newPar = document.createParagraph();
									fillCell.appendChild(newPar);
									primaryCell.getParent().prependChild(fillCell);
								}
							}
							// The whole row is wrapped with the tuple's tag so it can repeat, and
							// the original tuple cell is dropped because its content is now
							// represented by the row control.
							primaryCell.getRow().wrapContentControl(tagTuple.getControl().getTag(), "");
							primaryCell.getParent().removeChild(primaryCell);
						}
					}
					// 将当前行删除
					table.getRow(row).getParent().removeChild(table.getRow(row));
				}
			}
		}
		// 重新调整单元格顺序
		table.reset();
	}
	/**
	 * 处理独占的单元格，表格（例如：重复表格），对表格行，单元格移位及合并单元格
	 */
	private void processTables() {
		// 转换表格的内容标签为映射概念
		for (WdTable table : document.getTables()) {
			// The first pass parses every cell paragraph so that paragraphTags is complete before
			// any row is moved or deleted.
			for (WdRow row : table.getRows()) {
				for (WdCell cell : row.getCells()) {
					for (XdmElement e : XdmHelper.getTypedChildren(cell, WordDocument.p)) {
						if (!(e instanceof WdParagraph)) {
							continue;
						}
						parseParagraphTags((WdParagraph)e);
					}
				}
			}
		}
		// 移动开头包含重复行标签的行，合并行
		for (WdTable table : document.getTables()) {
			processRepeatTable(table);
		}
		// 处理table顺序重复
		List<TopVisualElement> tves = document.getTopVisualElements();
		boolean preMergeTable = false;
		// Tables are visited from last to first, so preMergeTable holds the mergeTable flag of the
		// table that follows this one in the document.
		for (int i = document.getTables().size() - 1; i > -1; i--) {
			WdTable table = document.getTables().get(i);
			// A table that is not a top visual element gives index -1, so no previous element is
			// checked for it.
			int index = tves.indexOf(table);
			// 表格前面没有元素时不检查上一个元素
			TopVisualElement prevElement = index > 0 ? tves.get(index - 1) : null;
			// 检查上一个段落是否包含 mergeTable 标签
			boolean mergeTable = false;
			if (prevElement instanceof WdParagraph) {
				List<TagCode> tags = paragraphTags.get((WdParagraph)prevElement);
				if (tags != null) {
					for (TagCode t : tags) {
						if ("mergeTable".equals(t.getCode())) {
							mergeTable = true;
						}
					}
				}
			}
			// 检查表格中的删除标签
			boolean removeTable = false;
			boolean removeLink = false;
			for (WdRow row : table.getRows()) {
				for (WdCell cell : row.getCells()) {
					for (XdmElement e : XdmHelper.getTypedChildren(cell, WordDocument.p)) {
						if (!(e instanceof WdParagraph)) {
							continue;
						}
						WdParagraph par = (WdParagraph)e;
						List<TagCode> tags = this.paragraphTags.get(par);
						if (tags == null) {
							continue;
						}
						// The "delete_table" and "etflianjie" marker controls are removed from the
						// document; only the flags they set survive.
						for (TagCode t : tags) {
							if ("delete_table".equals(t.getCode())) {
								removeTable = true;
								t.getControl().removeControl(true);
							} else if ("etflianjie".equals(t.getCode())) {
								removeLink = true;
								t.getControl().removeControl(true);
							}
						}
					}
				}
			}
			// 表格带删除标签
			if (removeTable) {
				// All item tags of one table share the same dummy key, e.g. "tbody-2" for the
				// table at list index 2, so they are handled as a group.
				String t = "tbody-" + i;
				// Item tags are changed only when a mergeTable marker sits before this table or
				// before the table that follows it; otherwise a removeTable table gets no action.
				if (preMergeTable || mergeTable) {
					for (WdRow row : table.getRows()) {
						for (WdCell cell : row.getCells()) {
							for (XdmElement e : XdmHelper.getTypedChildren(cell, WordDocument.p)) {
								if (!(e instanceof WdParagraph)) {
									continue;
								}
								WdParagraph par = (WdParagraph)e;
								List<TagCode> tags = this.paragraphTags.get(par);
								if (tags == null) {
									continue;
								}
								// 只要包含合并标签，其它数字标签至上当前映射为f-delete
								for (TagCode tag : tags) {
									if (!(tag.getInfo() instanceof MapItemType)) {
										continue;
									}
									MapItemType mit = (MapItemType)tag.getInfo();
									mit.setCellConvertType(CellConvertType.RemoveEmptyTable);
									mit.addKeyActionType(KeyActionType.Dummy, t);
								}
							}
						}
					}
				}
			}
			// Every item mapping in a table marked "etflianjie" gets a RemoveTable action keyed by
			// that same code.
			if (removeLink) {
				for (WdRow row : table.getRows()) {
					for (WdCell cell : row.getCells()) {
						for (XdmElement e : XdmHelper.getTypedChildren(cell, WordDocument.p)) {
							if (!(e instanceof WdParagraph)) {
								continue;
							}
							WdParagraph par = (WdParagraph)e;
							List<TagCode> tags = this.paragraphTags.get(par);
							if (tags == null) {
								continue;
							}
							// 给表格中的数字标签添加删除表格动作
							for (TagCode tag : tags) {
								if (!(tag.getInfo() instanceof MapItemType)) {
									continue;
								}
								MapItemType mit = (MapItemType)tag.getInfo();
								mit.addKeyActionType(KeyActionType.RemoveTable, "etflianjie");
							}
						}
					}
				}
			}
			preMergeTable = mergeTable;
		}
	}
	/**
	 * 解析段落中的标签，建立映射关系
	 */
	private void processTopParagraphs() {
		// Only top-level paragraphs are parsed here; paragraphs inside tables are parsed in
		// processTables.
		for (TopVisualElement v : document.getTopVisualElements()) {
			if (v instanceof WdParagraph) {
				WdParagraph paragraph = (WdParagraph)v;
				// 将段落上的标签映射为关联关系
				parseParagraphTags(paragraph);
			}
		}
	}
	
	/**
	 * Parses one tag text in several stages, each of which strips its part from the working
	 * string. Parenthesised format functions are handled first, then "#" actions, then "_" axis
	 * values, then period suffixes. The remainder is finally looked up as a concept.
	 */
	private TagCode parseTag(String tag) {
		if (tag.contains("newline(cfid-fgi_JiJinMingCheng)")) {
			// 调试断点位置
		}
		// 过短的标签直接返回
		if (tag.length() < 3) {
			// Texts shorter than 3 characters are kept as raw codes with no concept.
			return new TagCode(tag);
		}
		// Drops the first and last characters, e.g. "{abc}" becomes "abc".
		if (tag.startsWith("{")) {
			tag = tag.substring(1, tag.length() - 1);
		}
		// 用去掉括号的标签代码建立标签
		TagCode tagCode = new TagCode(tag);
		try {
			// 处理格式化函数
			int i = tag.lastIndexOf("(");
			while (i != -1) {
				int j = tag.indexOf(")", i);
				if (j == -1) {
					break;
				}
				String sub = tag.substring(i + 1, j);
				// 看标签是否为一个概念
				XbrlConcept xc = findConcept(sub);
				if (xc != null) {
					tagCode.setConcept(xc.getPrefixedName());
					tagCode.setType(TagType.Item);
					tagCode.setXbrlConcept(xc);
				} else {
					tagCode.addFormat(sub);
				}
				tag = tag.substring(0, i) + tag.substring(j + 1);
				i = tag.lastIndexOf("(");
			}
			// After its functions are removed, a bare "newline" tag returns early, skipping the
			// action and suffix stages.
			if ("newline".equals(tag)) {
				tagCode.addFormat(tag);
				return tagCode;
			}
			// 处理完表达式函数后提取动作 #delete#maintain#page#pid3(nextCellForChild)#item
			// {[t]delete#FnMaintainSum#forecastNextCell:流动资产合计#table_3}
			i = tag.lastIndexOf("#");
			while (i != -1) {
				// 处理动作函数
				tagCode.addAction(tag.substring(i + 1));
				tag = tag.substring(0, i);
				i = tag.lastIndexOf("#");
			}
			// 优化分类标准元素id等于CATTR的处理
			// MN4_ja_gaofeiqiance__XJlls: MN4_ja_gaofeiqiance_XJlls_t
			if (findConcept(tag) == null) {
				i = tag.lastIndexOf("_");
				while (i != -1) {
					String sub = tag.substring(i + 1);
					// Stops before a period suffix such as "_t", "_t-1" or "_t_2", or when the tag ends in
					// an ASCII or full-width closing parenthesis, so those stay on the tag.
					if (sub.equals("t") || sub.startsWith("t-") || tag.matches(".*_t_[2-5]") || tag.endsWith(")") || tag.endsWith("）")) {
						break;
					}
					// 出被分隔符前还存在分隔符，转换为纯数字的CATTR
					if (i != 0 && tag.charAt(i - 1) == '_') {
						i = i - 1;
					}
					tagCode.addAxisValue(sub);
					tag = tag.substring(0, i);
					// 匹配到分类标准概念，则停止查找分隔符
					XbrlConcept xc = findConcept(tag);
					if (xc != null) {
						break;
					}
					// 继续查找分隔符
					i = tag.lastIndexOf("_");
				}
			}
			// 处理表格的_t 或 _t-1 , _t-2时, 测试标签: {[t]FRMIRTD02401}
			if (tag.endsWith("_t-1")) {
				tagCode.setPeriodIndex(-1);
				tag = tag.substring(0, tag.length() - 4);
			}
            else if (tag.endsWith("_t_3")) {
                tagCode.setPeriodIndex(-3);
                tag = tag.substring(0, tag.length() - 4);
            }
            else if (tag.endsWith("_t_2")) {
                tagCode.setPeriodIndex(-2);
                tag = tag.substring(0, tag.length() - 4);
            }
            else if (tag.endsWith("_t_4")) {
                tagCode.setPeriodIndex(-4);
                tag = tag.substring(0, tag.length() - 4);
            }
            else if (tag.endsWith("_t_5")) {
                tagCode.setPeriodIndex(-5);
                tag = tag.substring(0, tag.length() - 4);
            }
			else if (tag.endsWith("_t")) {
				tagCode.setPeriodIndex(0);
				tag = tag.substring(0, tag.length() - 2);
			}

			// 检查去除所有的动作标签及函数, 看剩下的标签是不是引用一个已存在分组或明细
			XbrlConcept xc = findConcept(tag);
			if (xc != null) {
				tagCode.setConcept(xc.getPrefixedName());
				tagCode.setType(TagType.Item);
				tagCode.setXbrlConcept(xc);
				// 修正概念类型
				if (xc.isTuple()) {
					tagCode.setType(TagType.Tuple);
				}
			}
		} catch (Throwable ex) {
			System.err.println("error parse: " + tag);
			ex.printStackTrace();
		}
		return tagCode;
	}
	/**
	 * Looks up by element id first, and then by prefixed name only when the text contains ":".
	 */
	private XbrlConcept findConcept(String tag) {
		XbrlConcept xc = taxonomy.getConceptById(tag);
		if (xc == null) {
			// 带前缀的概念
			if (tag.contains(":")) {
				xc = taxonomy.getConcept(tag);
			}
		}
		return xc;
	}
	
	/**
	 * 给内容控件复制行样式
	 */
	private void ensureRunProperties(WdContentControl ctrl) {
		XdmElement rPr = XdmHelper.element(ctrl, "sdtPr");
		if (rPr == null) {
			rPr = document.createElement("w:sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			ctrl.prependChild(rPr);
		}
		// 如果内容控件已经包含了文字格式，则直接退出
        if (XdmHelper.element(rPr, "rPr") != null) {
            return;
        }
		// 找内容控件段落同一个run的文字格式
		for (XdmElement par : ctrl.getRelatedRuns()) {
			XdmElement rStyle = XdmHelper.element(par, "rPr");
			if (rStyle == null) {
				continue;
			}
			try {
				rPr.prependChild(document.importNode(rStyle, true));
			} catch (DataModelException e) {
				e.printStackTrace();
				// 导入失败时尝试下一个run
				continue;
			}
			break;
		}
	}

	/**********************************************************************
	 * 将段落中的标签转换为内容控件，以便能录入内容
	 **********************************************************************/
	private void parseParagraphTags(WdParagraph paragraph) {
		// 找出所有的 {}
		String text = paragraph.getInnerText();
		int i = text.indexOf("{");
		if (i == -1) {
			return;
		}
		List<TagCode> tags = new ArrayList<TagCode>();
		List<TagCode> tagItems = new ArrayList<TagCode>();
		List<TagCode> tagTuples = new ArrayList<TagCode>();
		while (i != -1) {
			int j = text.indexOf("}", i);
			// 没有结束括号时不再作为标签处理
			if (j == -1) {
				break;
			}
			// The tag text keeps its braces; wrapContentControl receives it together with the
			// preceding text as the label.
			String tagText = CLRString.trim(text.substring(i, j+1)); // 排除tag的边界字符串
		    if (tagText.contains("cfid-fgi_JiJinJianCheng__3")) {
                // 调试断点位置
            }
			TagCode tag = parseTag(tagText);
			tags.add(tag);
			String label = text.substring(0, i);
			switch (tag.getType()) {
				// Items and tuples each get a new mapping entry bound to the parsed concept, and a
				// control that shows "（空）" as a placeholder.
				case Item:
					// 生成内容控件
                    String itemId = StringHelper.getNewTag(null, MapType.Item);
					// 写入标签到内容控件
					MapItemType mapItem = new MapItem(this.document.getMapping());
					mapItem.setName(itemId);
					this.document.getMapping().appendChild(mapItem);
					// 为内容控件配置概念名称
					mapItem.setConcept(tag.getConcept());
					WdContentControl ctrl = paragraph.wrapContentControl(tagText, label , itemId, "");
					ctrl.setKeepRunStyle(true);
					tag.setControl(ctrl);
					tag.setInfo(mapItem);
					ctrl.setText("（空）");
					//给内容控件设置占位符显示
					ctrl.setShowingPlcHdr(true);
					ensureRunProperties(ctrl);
					tagItems.add(tag);
					break;
				case Tuple:
					// 生成内容控件
                    String tupleId = StringHelper.getNewTag(null, MapType.Tuple);
					// 写入标签到内容控件
					MapTuple mapTp = new MapTuple(this.document.getMapping());
					mapTp.setName(tupleId);
					this.document.getMapping().appendChild(mapTp);
					// 为内容控件配置概念名称
					mapTp.setConcept(tag.getConcept());
					ctrl = paragraph.wrapContentControl(tagText, label , tupleId, "");
					ctrl.setKeepRunStyle(true);
					tag.setControl(ctrl);
					tag.setInfo(mapTp);
					ctrl.setText("（空）");
					//给内容控件设置占位符显示
					ctrl.setShowingPlcHdr(true);
					ensureRunProperties(ctrl);
					tagTuples.add(tag);
					break;
				// A special code mapped to true gets a "label"-bound item whose value comes from a
				// SetValue action, and its control text is the code itself. Every other tag gets
				// only a placeholder control and no mapping info.
				default:
					// 特殊标签处理, 数据来自系统自动填值
					Boolean specialService = specialTags.get(tag.getCode());
					if (specialService != null && specialService) {
						// 生成内容控件
                        String specialId = StringHelper.getNewTag(null, MapType.Item);
						// 写入标签到内容控件
						MapItemType mapIt = new MapItem(this.document.getMapping());
						mapIt.setName(specialId);
						// 绑定label元素
						mapIt.setConcept("label");
						this.document.getMapping().appendChild(mapIt);
						ctrl = paragraph.wrapContentControl(tagText, label , specialId, "");
						ctrl.setKeepRunStyle(true);
						ctrl.setText(tag.getCode());
						// 标签对应的内容控件
						tag.setControl(ctrl);
						tag.setInfo(mapIt);
						mapIt.addKeyActionType(KeyActionType.SetValue, tag.getCode());
						ensureRunProperties(ctrl);
					} else {
						// 非元素标签用内容控件记录
                        String mapId = StringHelper.getNewTag(null, MapType.Placeholder);
						// 写入标签到内容控件
						ctrl = paragraph.wrapContentControl(tagText, label , mapId, "");
						ctrl.setKeepRunStyle(true);
						// 标签对应的内容控件
						tag.setControl(ctrl);
						ensureRunProperties(ctrl);
					}
			}
			// 继续查找下一个标签
			text = paragraph.getInnerText();
			int k = text.indexOf("{", i + 1);
			if (k <= i) {
				break;
			}
			i = k;
		} // while
		// 情况1, 一个段落中只有单个item标签, 它为表格中需要删除的行上面, 整个段落删除
		// 情况2, 整行为表格的抬头, 整个删除
		if (tagItems.size() == 1 && tags.size() > 1) {
			MapItemType mapIt = (MapItemType)tagItems.get(0).getInfo();
			boolean wordDeleteRow = false;
			boolean daimaTag = false;
			// 删除相关的标签
			for (TagCode t : tags) {
				if ("word_deleteRow".equals(t.getCode())) {
					// 删除相关的特殊标签
					wordDeleteRow = true;
					if (t.getControl() != null) {
						t.getControl().removeControl(true);
						t.setControl(null);
					}
				} else if ("daima".equals(t.getCode())) {
					// 删除相关的特殊标签
					daimaTag = true;
					if (t.getControl() != null) {
						t.getControl().removeControl(true);
						t.setControl(null);
					}
				}
			}
			if (wordDeleteRow && daimaTag) {
				// 命中直接删除行: 科目表格
				mapIt.addKeyActionType(KeyActionType.RemoveRow, "daima");
			} else if (wordDeleteRow) {
				// 删除当前行
				mapIt.setRemoveEmptyRow(true);
			}
		}
		// 默认行次数配置
		if (tagTuples.size() == 1 && tags.size() > 1) {
			MapTuple mapTuple = (MapTuple)tagTuples.get(0).getInfo();
			for (TagCode t : tags) {
				if ("table_1".equals(t.getCode())) {
					// 删除表格标签
					if (t.getControl() != null) {
						t.getControl().removeControl(true);
						t.setControl(null);
					}
				} else if (t.getXbrlConcept() != null) {
					// 概念标签不作为行次数
				} else {
					int rowCount = Int32.parse(t.getCode(), -1);
					if (rowCount > 0) {
						// 删除相关的特殊标签
						mapTuple.setDefaultRows(rowCount);
						if (t.getControl() != null) {
							t.getControl().removeControl(true);
							t.setControl(null);
						}
					}
				}
			}
		}
		this.paragraphTags.put(paragraph, tags);
	}
	

}
