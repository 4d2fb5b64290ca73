/*
 * Runs a fixed sequence of checks over a tagged Word report and its package, and turns each
 * problem into an XbrlMessage that addMessage adds to result. validate drives everything: version
 * minimums, package relationships (charts, external OLE files, image signatures), content-control
 * checks on tables, paragraphs and rows, binding data, strikethrough rows, placeholder wording,
 * and report properties derived from formulas. The checks share document, mapping, template and
 * instanceBuilder, and most read mapping without a null test, so setMapping is expected before
 * validate. Nearly every check catches its own Throwable and logs it, so one failing check usually
 * lets the later ones run. Counters cap empty-table and empty-paragraph messages at ten each, and
 * CheckState carries per-table counts through the recursive control checks.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.IVersionControl;
import org.dalvibex.word.common.util.ImageSignature;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.StringCache;
import org.dalvibex.word.tagging.core.SynonymData;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.template.mapping.ControlFormulaContext;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.template.mapping.SimpleRule;
import org.dalvibex.word.template.mapping.SpecialCheck;
import org.dalvibex.word.utils.ImageUtils;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.NameTable;
import system.xml.XmlBoolean;

/**
 * 系统OpenXml规则校验
 */
class OpenXmlValidator {
	private final static Logger logger=Logger.getLogger(OpenXmlValidator.class);
	/**
	 * Not assigned by the constructor; most checks dereference it without a null test, so it must
	 * be set before validate.
	 */
	WordDocument document;
	/**
	 * Receives every message through addMessage; when it is null the messages are dropped instead
	 * of failing.
	 */
	ValidateResult result;
	ServerContext serverContext;
	/**
	 * Last key of the version-control lookup in checkAppVersion.
	 */
	String reportKey;
	/**
	 * Selects which set of allowed image signatures checkImageFormats reads from the running
	 * parameters.
	 */
	String imageConfigKey;
	/**
	 * Supplies the ordered top-level elements used to place tables, the degraded flag that lowers
	 * repeatable-table errors to warnings, table retagging, the placeholder-check switch and the
	 * axis location used as a message tag.
	 */
	private final XbrlInstanceBuilder instanceBuilder;
	private DocumentMapping mapping;
	/**
	 * Taken from mapping in setMapping, or from the document in checkAppVersion when still null;
	 * evaluateReportProperty and checkPlaceholderTexts read it.
	 */
	private XmtTemplate template;
	
	/**
	 * Used both as a relationship type to scan and as the filter in checkExternalLinks that
	 * decides which external links are reported.
	 */
	static String oleObjectRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";

	/**
	 * Only the context and builder are set here; document, result, reportKey, imageConfigKey and
	 * the mapping are assigned separately.
	 */
	OpenXmlValidator(ServerContext serverContext, XbrlInstanceBuilder instanceBuilder){
		this.serverContext = serverContext;
		this.instanceBuilder = instanceBuilder;
	}

	/**
	 * A throw that escapes checkRelationships, checkContentControls or checkNoCustomTables reaches
	 * the outer catch and ends the run before the later checks.
	 */
	void validate() {
		try{
			// Runs first because it fills template from the document when setMapping left it null,
			// and later checks read template.
			checkAppVersion();

			checkRelationships();
			
			checkContentControls();
			
			// A failure in the binding check is logged so the remaining checks still run.
			try{
				checkBindingData();
			}catch(Throwable t){
				logger.error("check binding data", t);
			}
			
			checkNoCustomTables();

			try {
				checkPlaceholderTexts(document);
			} catch (Throwable t) {
				logger.error("check placeholder control ", t);
			}
			
			try {
				checkReportProperties();
			}catch (Throwable t) {
				logger.error("check placeholder control ", t);
			}
		}catch(Throwable t){
			logger.error("OpenXmlValidator", t);
		}
	}
	
	
	/**
	 * For every MapInfo carrying a SetReportProperty key action, evaluates the action's formula
	 * against the current Word content and compares the result with the stored report property of
	 * the same code, reporting each distinct mismatch once.
	 */
	private void checkReportProperties() {
		XmtTemplate t = mapping.getTemplate();
		List<String> existed = new ArrayList<>();
		for(IMapInfo info : mapping.getAllMapping().values()) {
			// Only MapInfo entries carry the key code and title read below; other IMapInfo kinds
			// are skipped.
			MapInfo md = info instanceof MapInfo ? (MapInfo) info : null;
			if(md == null ||  !info.hasKeyAction(KeyActionType.SetReportProperty)) {
				continue;
			}
			String propCode = null;
			String actionContent = null;
			// The primary key action wins; otherwise the first SetReportProperty among the other
			// actions supplies the property code and formula.
			if(md.getKeyAction() == KeyActionType.SetReportProperty) {
				propCode = md.getKeyCode();
				actionContent = md.getKeyActionTitle();
			}else {
				for(DefaultKeyAction da : md.getOtherActions()) {
					if(da.getKeyAction() == KeyActionType.SetReportProperty) {
						propCode = da.getKeyCode();
						actionContent = da.getKeyActionTitle();
						break;
					}
				}
			}
			if(StringUtils.isEmpty(propCode))
				continue;
			
			// Returns "" when the formula is empty, cannot be compiled or has an unbound variable,
			// and null when evaluation yields nothing or fails.
			String computedValue = evaluateReportProperty(md, actionContent);
			
			// Date properties are passed through getLastDayOfMonth with all whitespace removed, so
			// the derived value is compared in the form that helper produces.
			if(propCode.equals("REPORT_END_DATE") || propCode.equals("REPORT_MARK_DATE") )
				computedValue = StringHelper.getLastDayOfMonth(CLRString.trimAll(computedValue));
			
			String reportValue = t.getProperty(propCode);
			// StringUtils.equals treats null and "" as different, so a null stored value against
			// an empty computed value still counts as a mismatch.
			if(!StringUtils.equals(computedValue, reportValue)) {
				// A non-empty derived value that disagrees is an Error; an empty or null one is
				// only a Warning, since nothing could be derived from the document.
				MsgLevel level = !StringUtils.isEmpty(computedValue) ? MsgLevel.Error : MsgLevel.Warning;

				String message = new StringBuilder("“").append(t.getPropertyTitle(propCode)).
						append("” 报告属性(").append(reportValue)
						.append(")和WORD内容推导的值(")
						.append(computedValue).append(")不一致").toString();
				// Several mapped items can drive the same property, so identical message texts are
				// kept in existed and reported only once per call.
				if(existed.contains(message))
					continue ;
				existed.add(message);
				
				XbrlMessage xm = new XbrlMessage("语义检测", message, level, null);
				xm.setTag(md.getName());
				addMessage(xm);
			}
		}
	}

	/**
	 * Binds each variable of the compiled formula to a value and evaluates it, returning the
	 * string of the first result item.
	 */
	private String evaluateReportProperty(MapInfo map, String formula) {
		DocumentMapping mapping = this.mapping;
		if(StringUtils.isEmpty(formula))
			return "";

		// The item is passed as context only when the MapInfo is also a MapItemType; otherwise
		// compileXPath receives null.
		ControlFormulaContext ctx = mapping.compileXPath(formula, (map instanceof MapItemType ? (MapItemType)map: null));
		if (ctx == null || ctx.getCompiledExpression() == null)
			return "";

		try {
			boolean allowEval = true;
			Expression xpath = ctx.getCompiledExpression();
			for (String var : ctx.getVariables()) {
				ResultSequence rs = null;

				// A variable named after a content control takes the control's inner text;
				// otherwise it is looked up as a template property.
				IWordControl cc = document.getContentControlFromName(var);
				if(cc != null) {
					String cellValue = cc.getInnerText();
					MapItemType it = this.mapping.getItem(var);
					// DatePicker text goes through DataFixer.fixDateValue before getXPathValue
					// converts it to the item's typed value.
					if(it != null && it.getControlType() == ControlType.DatePicker) {
						cellValue = DataFixer.fixDateValue(cellValue);
					}

					if (it != null) {
						rs = it.getXPathValue(cellValue);
					} else { // 文本类型
						rs = new ResultSequence(new SingleString(cellValue));
					}
				}else{  // 系统变量
					String var2Value = this.template.getProperty(var);
					if(!StringUtils.isEmpty(var2Value)){
						rs = new ResultSequence(new SingleString(var2Value));
					}
				}

				// One variable without a value stops evaluation, and "" is returned instead of
				// evaluating with a missing binding.
				if (rs == null) {
					allowEval = false;
					break;
				} else {
					xpath.bindVariable(IQName.get(var), rs);
				}
			}

			if (!allowEval)
				return "";

			// No context item is set, so the formula can only see the bound variables.
			ctx.getCompiledExpression().setCurrentItem(null);
			ItemSequence seq = xpath.evaluate();
			// Only the first item is read; a sequence of several values yields just the first as a
			// string, and an empty sequence yields null.
			boolean result = seq.moveToNextItem();
			if(result) {
				return seq.getString();
			}
			return  null;
		} catch (Exception e) {
			// Compilation or evaluation errors are logged with the formula and turned into null,
			// which the caller reports at Warning level when it differs from the stored value.
			logger.error("exec report property formula " + formula, e);
			return null;
		}
	}
	/**
	 * Compares the template's application and template versions with the minimums stored for the
	 * report type, guideline date, industry and reportKey, adding a Fatal message for each minimum
	 * that is not met.
	 */
	private void checkAppVersion() {
		try {
			DocumentMapping mapping = this.mapping;
			// Template is filled before the mapping test so that later checks have it even when no
			// mapping was set.
			if (this.template == null) {
				this.template = document.getTemplate();
			}
			if (mapping == null || mapping.getTemplate() == null)
				return;

			XmtTemplate xmtTemplate = mapping.getTemplate();
			// The industry name falls back from the repository's code for the industry, to the raw
			// industry value, to "ALL".
			String industryName = serverContext.getRepository().getIndustryCode(xmtTemplate.getIndustry());
			if (StringUtils.isEmpty(industryName)) {
				industryName = xmtTemplate.getIndustry();
			}
			if (StringUtils.isEmpty(industryName)) {
				industryName = "ALL";
			}
			IVersionControl vctl = serverContext.getRepository().getVersionControl(xmtTemplate.getReportType(),
					xmtTemplate.getGuidelineDate(), industryName, reportKey);
			if (vctl != null) {
				if (!StringUtils.isEmpty(vctl.getMinAppVersion())) {
					String currentVersion = xmtTemplate.getAppVersion();
					// A missing current version fails the check; otherwise compareVersion with the
					// minimum first must return a positive value to raise the message.
					if (StringUtils.isEmpty(currentVersion)
							|| StringHelper.compareVersion(vctl.getMinAppVersion(), currentVersion) > 0) {
						addMessage(new XbrlMessage("OpenXML",
								"您的公告编制软件编报版本过低，请升级后重新打开报告，保存报告后重新提交。至少安装版本：" + vctl.getMinAppVersion(),
								MsgLevel.Fatal, null));
					}
				}
				// Checked independently of the application version, so one report can get both
				// Fatal messages.
				if (!StringUtils.isEmpty(vctl.getMinTemplateVersion())) {
					String currentVersion = xmtTemplate.getVersion();
					if (StringUtils.isEmpty(currentVersion)
							|| StringHelper.compareVersion(vctl.getMinTemplateVersion(), currentVersion) > 0) {
						addMessage(new XbrlMessage("OpenXML",
								"您的公告编制软件编报版本过低或Word报告未升级（版本过老），请升级后重新打开报告，升级报告（或新建报告）。模板版本至少："
										+ vctl.getMinTemplateVersion(),
								MsgLevel.Fatal, null));
					}
				}
			}

		} catch (Throwable t) {
			// Errors here are only logged, so a repository failure does not block the remaining
			// checks.
			logger.error("checkAppVersion", t);
		}
	}

	/**
	 * Also replaces template with the mapping's template; a null mapping leaves template
	 * unchanged.
	 */
	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
		if (mapping != null) {
			this.template = mapping.getTemplate();
		}
	}

	/**
	 * Messages are added with a null second argument; with no result they are discarded.
	 */
	private void addMessage(XbrlMessage message) {
		if(result != null)
			result.addError(message,null);
	}

	/**
	 * For each officeDocument relationship of the package, resolves its target against the root to
	 * find the main part and runs the chart, OLE link, hyperlink and image checks on it.
	 */
	private void checkRelationships(){
		if(document == null)
			return;
		
		OPCPackage pkg = document.getOpenXmlPackage();
		if(pkg == null)
			return;

		PackagePart part = null;
		Iterator<PackageRelationship> iter = pkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator();
		while(iter.hasNext()){
			PackageRelationship rel = iter.next();
			try {
				// Example: a target of word/document.xml resolved against "/" gives
				// /word/document.xml, which becomes the part name.
				URI uri = PackagingURIHelper.resolvePartUri(new URI("/"), rel.getTargetURI());
				part = pkg.getPart(PackagingURIHelper.createPartName(uri));
				checkChartRelations(part, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart");
				checkExternalLinks(part,oleObjectRelType);
				checkExternalLinks(part, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
				
				checkImageFormats(part);  //检测图片格式
			} catch (Exception e) {
				// A failure for one relationship is printed and the loop moves on to the next.
				e.printStackTrace();
			}

		}
	}

	/**
	 * 检测OleObject中是否引用外部文件
	 */
	private void checkExternalLinks(PackagePart part, String relType) {
		if (part == null)
			return;
		if (StringUtils.isEmpty(relType))
			return;
		PackageRelationshipCollection rels;
		try {
			rels = part.getRelationshipsByType(relType);
			for (Iterator iterator = rels.iterator(); iterator.hasNext();) {
				PackageRelationship hit = (PackageRelationship) iterator.next();
				// Internal targets and external links with other schemes, such as http, are
				// ignored.
				if (hit.getTargetMode() == TargetMode.EXTERNAL && hit.getTargetURI().toString().startsWith("file://")) {
					// Only relationships typed as OLE objects are reported, whatever relType was
					// passed in.
					if (StringUtils.equals(hit.getRelationshipType(), oleObjectRelType)) {
						addMessage(new XbrlMessage("OpenXML", "报告中不能引用外部文件！" + hit.getTargetURI(), MsgLevel.Error, null));
					}
				}
			}
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gathers the content controls of top-level sections and runs the table, paragraph, row and
	 * custom-table checks, each in its own try so one failure does not skip the others.
	 */
	private void checkContentControls(){
		if(mapping == null)
			return;

		try {
			List<IWordControl> contentCtrls = new ArrayList<IWordControl>();
			// Only direct children of the mapping that are MapSection are used; their controls
			// feed checkCustomTables.
			for (IMapInfo mapInfo : mapping.getChildren()) {
				if (mapInfo instanceof MapSection) {
					List<IWordControl> ctrls = document.getContentControlsFromName(mapInfo.getName());
					if (ctrls.size() > 0) {
						for (IWordControl ctrl : ctrls) {
							contentCtrls.add(ctrl);
						}
					}
				}
			}
			// Empty table and paragraph checks run only when the template is not in underline-text
			// mode.
			boolean useNewTable = mapping == null || mapping.getTemplate() == null || !mapping.getTemplate().isUnderlineText();
			// Reset per run so the ten-warning cap in checkEmptyParagraphs counts only this run's
			// warnings.
			paragraphWarnCount = 0;
			if(useNewTable) {
				try {
					checkEmptyTables(contentCtrls);
				}catch(Throwable t) {
					t.printStackTrace();
				}
				try {
					checkEmptyParagraphs(document);
				}catch(Throwable t) {
					t.printStackTrace();
				}
			}
			try {
				checkTables(document);
			}catch(Throwable t) {
				t.printStackTrace();
			}
			try {
				checkRequiredRows(document);
			}catch(Throwable t) {
				t.printStackTrace();
			}
			try {
				checkCustomTables(contentCtrls);
			}catch (Throwable t) {
				logger.error("Check replace system table", t);
			}

			try {
				checkLostAxisTables();
			}catch (Throwable t) { 
				logger.error("axis lost cell info check", t);
			}
		} catch (java.lang.Throwable e) {
			logger.error("检测报告内容出错：", e);
		}

	}

	/**
	 * Reports tables that the document recorded as having lost axis-cell mapping or wrong grid
	 * columns, one warning per table.
	 */
	private void checkLostAxisTables() {
		if(document.getTableLostAxisCellInfos() !=null ){
			// Several keys can point at the same table; done keeps the first key, which becomes
			// the message tag, and skips the rest.
			List<WdTable> done = new ArrayList<>();
			for(Map.Entry<String, WdTable> kv :document.getTableLostAxisCellInfos().entrySet()){
				if(kv.getValue() == null)
					continue;
				if(done.contains(kv.getValue()))
					continue;
				done.add(kv.getValue());
				WdTable tbl = kv.getValue();
				// Tables already carrying a tab id are left out of the lost-axis report, though
				// not out of the grid-column report below.
				if(tbl.isRooted() && StringUtils.isEmpty(tbl.getAttrTabId())) {
					String title = tbl.getTitle();
					if(SystemUtils.IS_OS_WINDOWS) {
						IOHelper.appendToFile(new File("D:/temp/lost.txt"), 
								template.getInstance().getContexts().company + " " + title + "\n");
					}
					if(StringUtils.isEmpty(title) )
						title = tbl.getRow(0).getInnerText();
					
					XbrlMessage msg = new XbrlMessage("OpenXML/20017", "表格“"+title+"”中存在映射信息丢失，请调整单元格的列宽或恢复模块！", MsgLevel.Warning,null);
					msg.setTag(kv.getKey());
					addMessage(msg);
				}
			}
		}
		
		if(document.getTableGridColWrong() !=null ){
			List<WdTable> done = new ArrayList<>();
			for(Map.Entry<String, WdTable> kv :document.getTableGridColWrong().entrySet()){
				if(kv.getValue() == null)
					continue;
				if(done.contains(kv.getValue()))
					continue;
				done.add(kv.getValue());
				
				WdTable tbl = kv.getValue();
				if(tbl.isRooted()) {
					String title = tbl.getTitle();
					if(StringUtils.isEmpty(title) )
						title = tbl.getRow(0).getInnerText();

					XbrlMessage msg = new XbrlMessage("OpenXML/20017", "表格“"+title+"”中存在映射信息丢失，请调整单元格的列宽或恢复模块！ ", MsgLevel.Warning,null);
					msg.setTag(kv.getKey());
					addMessage(msg);
				}
			}

		}
	}

	private void checkTables(WordDocument document) {
		 checkRepeatableTables(document.getTables());
	}

	/**
	 * Flags plain tables without content controls that sit under a repeatable section and look
	 * like a copy of the section's system table.
	 */
	private void checkRepeatableTables(List<WdTable> allTables) {
		try {
			GenericMutable<WdTable> matched = new GenericMutable<WdTable>();
			int idx = -1;
			// idx tracks each table's position in allTables and is used as an index into it.
			for (WdTable tbl : allTables) {
				idx++;
				if(tbl == null || !tbl.isRooted())
					continue;
				// Tables that already contain a control are system tables and are not candidates.
				if( tbl.containsControl())
					continue;
				
				// Null when no control-bearing table precedes this one or another section's
				// control lies between them.
				WdContentControl ownerCC = findOwnerControl(allTables, idx);
				if(ownerCC == null)
					continue;
				IMapInfo mapTmp = mapping.getMapping(ownerCC.getSourceTag());
				MapSection ownerSection = mapTmp instanceof MapSection ? (MapSection)mapTmp : null;
				if(ownerSection == null)
					continue;
				
				RepeatType repType = ownerSection.getRepeatable();
				// Only Section and Table repeat types are checked; any other value matches no case
				// and is skipped.
				switch (repType) {
				case Section:
				case Table:
					if(matchTableToSection(tbl,ownerCC,matched)){
						String xdmTitle = ownerSection.getTitle();
						// Line breaks are removed from the title used at the start of the message;
						// the menu label in the Table message keeps the raw title.
						if (xdmTitle != null && StringUtils.isNotEmpty(xdmTitle)) {
							xdmTitle = xdmTitle.replace("\n", "").replace("\r", "");
						}
						String msg = null;
						if (repType == RepeatType.Table) {
							msg = xdmTitle + "为可重复表格，请删除自定义表，使用表格下菜单：“添加 - " + ownerSection.getTitle()
									+ "”，重新录入数据。";
						} else {
							msg = xdmTitle + "为可重复模块，请删除自定义表使用添加模块功能重新录入数据。";
						}
						// Degraded builds report the same finding as a Warning instead of an
						// Error.
						MsgLevel level = instanceBuilder.isDegraded() ? MsgLevel.Warning : MsgLevel.Error;

						XbrlMessage xm = new XbrlMessage("OpenXML", msg, level, null);
						xm.setTag(ownerSection.getName());
						addMessage(xm);
					}
					break;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Finds the top content control of the nearest earlier table that has a control and treats it
	 * as the owner of the table at idx. Both tables must appear among the builder's top-level
	 * elements, and every top-level element between them may only belong to the candidate control
	 * or to the table's own control; anything else returns null.
	 */
	private WdContentControl findOwnerControl(List<WdTable> allTables, int idx) {
		WdTable tbl = allTables.get(idx);
		List<TopVisualElement> tables = instanceBuilder.getTableHelper().getTopElements();
		int tIdx = tables.indexOf(tbl);
		if(tIdx == -1)
			return null;
		WdContentControl tblCC = XdmHelper.getTopContentControl(tbl);
		//查找前面的表格，向前搜索最近的一个已经绑定有模块的表格
		for(int i=idx -1 ; i > -1;i--){
			WdTable tmp = allTables.get(i);
			if(tmp.containsControl()){
				WdContentControl tmpCC = tmp.getTopControl();
				if(tmpCC == null)
					return null;
				else {
					int sIdx = tables.indexOf(tmp);
					if(sIdx == -1)
						return null;
					//检测表格附近是否存在其他非自身模块的表格
					int steps = 0;
					// Example: top elements [A, P, B], with A under control C and B at index 2, so
					// j visits only P; P having no control, or control C, lets C be returned.
					for(int j=sIdx + 1;j < tIdx; j++) {
						TopVisualElement xdm = tables.get(j);
						// Elements that are not XdmElement are counted as steps but never block
						// the match.
						XdmElement e = xdm  instanceof XdmElement ? (XdmElement)xdm : null;
						WdContentControl oCC = (e != null ? (XdmHelper.getTopContentControl(e)) : null);
						if(oCC!= null && oCC != tmpCC && oCC != tblCC )
							return null;

						steps++;
						// After 300 elements the scan stops and the candidate is accepted without
						// checking the rest.
						if(steps > 300)
							break;
					}

					// When the candidate table does not come before tbl in the top-level order,
					// the loop does not run and the candidate is returned directly.
					return tmpCC;
				}
			}else
				continue;
		}
		return null;
	}

	/**
	 * Decides whether tbl copies the system table of ownerCC: it finds a reference table that
	 * contains a content control, requires its label texts to be mostly present in tbl, and
	 * requires its title rows to match. On success replaceTable receives the reference table.
	 */
	private boolean matchTableToSection(WdTable tbl, WdContentControl ownerCC,
			GenericMutable<WdTable> replaceTable) {
		// Cleared first so callers see null whenever false is returned.
		if(replaceTable != null)
			replaceTable.value = null;
		if(tbl == null)
			return false;
		// A first logical cell marked to ignore checks excludes the whole table.
		if(tbl.getLogicRows().get(0).getCell(0).getPrimaryCell().isIgnoreCheck())
			return false;
		
		HashSet<String> cells = collectCellTexts(tbl);
		 
		boolean found = false;
		WdTable tmpTbl = null;
		//查找一个最佳的位置
		List<TopVisualElement> allItems = instanceBuilder.getTableHelper().getTopElements();
		int idx = allItems.indexOf(tbl);
		// A table missing from the top-level order uses the first descendant table of ownerCC that
		// is a WdTable and contains a control.
		if(idx == -1) {
			for(XdmElement element:XdmHelper.descendants(ownerCC, WordDocument.tbl)) {
				if(XdmHelper.hasNodeType(element, WordDocument.sdt) && (element instanceof WdTable)) {
					tmpTbl = (WdTable)element;
					found = true;
					break;
				}
			}
		}else {
			// Otherwise the nearest earlier table containing a control is the reference, and it
			// must lie inside ownerCC.
			for(int j= idx-1;j >-1;j--){
				TopVisualElement xdm = allItems.get(j);
				tmpTbl = (xdm instanceof WdTable) ? (WdTable)xdm : null;
				if(tmpTbl != null) {
					if(XdmHelper.hasNodeType(tmpTbl, WordDocument.sdt)) {
						if(ownerCC.isAncestorOf(tmpTbl)) {
							found = true;
							break;
						}else
							return false;
					}
				}else {
					WdParagraph paragraph = xdm instanceof WdParagraph ?(WdParagraph)xdm :null;
					if(paragraph != null) {
						String title = paragraph.getHeaderText();
						// A paragraph between them whose header text contains 适用 ends the search
						// with no match.
						if(title.contains("适用"))
							return false;
					}
				}
			}
		}
		if(found && tmpTbl!= null) {
			HashSet<String> srcCells = collectCellTexts(tmpTbl);
			
			int cellMatchCount = 0;
			for(String text:cells) {
				// Text up to the first 、 is dropped before lookup, as cellText does for numbered
				// labels.
				if(StringUtils.contains(text, "、")) {
					int pos = text.indexOf('、');
					text = text.substring(pos + 1);
				}

				if(srcCells.contains(text))
					cellMatchCount++;
			}
			
			//表格单元格匹配度不够，导致新表无法映射到系统设计的逻辑表
			if(cellMatchCount * 2 < srcCells.size())
				return false;
			else {
				//检测备选表格的标题行和当前表格是否一致
				if(tmpTbl instanceof WdTable){
					WdTable table = tmpTbl;
					boolean foundTitle = false;
					//只检测两行，再往下认为表头完毕！
					for(int i=0;i<Math.min(2, table.getLogicRows().size());i++) {
						WdLogicRow row = table.getLogicTable().getRow(i);
						if(row != null && row.isTitleRow(mapping)) {
							foundTitle = true;
							for(WdLogicCell cell : row.getCells()) {
								String cellText = null;
								IWordControl cc = cell.getTargetControl();
								// Cells whose control maps to a data item hold values, not titles,
								// so they are not compared.
								if(cc != null && mapping.getMapping(cc.getTag()) instanceof MapItemType) {
									continue;
								}
								cellText = cellText(cell.getPrimaryCell());
								if(!StringUtils.isEmpty(cellText)) {
									// Every non-empty title text of the reference table must
									// appear among tbl's labels, otherwise there is no match.
									if(!cells.contains(cellText)) {
										return false;
									} 
								}
							}
						}
					}
					
					// Without title rows, a match is accepted only when the owner section repeats
					// as a Section or Table.
					if(!foundTitle) {
						//如果包含可重复模块，也认定是同表格
						boolean isRepeatSecion = false;
						if(ownerCC != null) {
							IMapInfo mapTmp = mapping.getMapping(ownerCC.getSourceTag());
							MapSection ownerSection = mapTmp instanceof MapSection ? (MapSection)mapTmp : null;

							if(ownerSection != null) {
								RepeatType repType = ownerSection.getRepeatable();
								switch (repType) {
								case Section:
								case Table: 
									isRepeatSecion = true;
									break;
								}
							}
						}

						if(!isRepeatSecion)
							return false;
					}
					
					if(replaceTable != null)
						replaceTable.value = table;
					return true;
				}else
					return true;
			}
		}else
			return false;
	}

	/**
	 * Returns the label text of a cell: trimmed, full-width spaces removed, and everything up to
	 * the first 、 dropped. Example: "一、营业收入" becomes "营业收入"; a null or blank cell gives "".
	 */
	private String cellText(WdCell cell) {
		if(cell == null)
			return "";
		String cellText = StringUtils.remove(StringUtils.trim(cell.getInnerText()), '　');
		if(StringUtils.isEmpty(cellText))
			return "";
		if(StringUtils.contains(cellText, "、")) {
			int pos = cellText.indexOf('、');
			cellText = cellText.substring(pos + 1);
		}
		return cellText;
	}
	
	
	
	/**
	 * Collects label texts from the first rows and the first column, skipping cells bound to data
	 * items; the resulting set is what two tables are compared by.
	 */
	private HashSet<String> collectCellTexts(WdTable tbl) {
		HashSet<String> cells = new HashSet<>();
		for(WdLogicRow lr: tbl.getLogicRows() ) {
			for(WdLogicCell lc:lr.getCells()) {
				// Kept cells have a row index of at most 1 or a column index of 0; for example row
				// 3, column 2 is skipped while row 3, column 0 is kept.
				if(lc.getPrimaryCell().getRowIndex() > 1 && lc.getPrimaryCell().getColumnIndex() != 0)
					continue;
				
				IWordControl cc = lc.getTargetControl();
				if(cc != null && mapping.getMapping(cc.getSourceTag()) instanceof MapItemType)
					continue;
				
				String cellText = cellText(lc.getPrimaryCell());
				if(!StringUtils.isEmpty(cellText))
					cells.add(cellText);
			}
			
		}
		return cells;
	}

	/**
	 * Runs checkControl on every cell's target control and on any extra controls the cell records
	 * in a WdContentControl array, accumulating counts in cs.
	 */
	private void checkTableControls(WdTable table,CheckState cs){
		for(WdRow row :table.getRows()){
			for(WdCell cell: row.getCells()){
				IWordControl cc = cell.getTargetControl();
				if(cc != null){
					checkControl(cc, cs);
					// One filled value is enough to prove the table is not empty, unless the
					// section forbids empty cells, in which case every cell must still be checked.
					if(cs.filled > 0 && !cs.hasNoEmptyCellKey)
						return;// 非空单元格检测发现一个有效数据，就无需继续检测
					
					Object obj = cell.getControlInfo();
					if(obj instanceof WdContentControl[]) {
						WdContentControl[] ccs = (WdContentControl[]) obj;
						// Index 0 is skipped; the loop starts at the second control of the array.
						for(int k=1;k<ccs.length;k++) {
							checkControl(ccs[k], cs);
							
							if(cs.filled > 0 && !cs.hasNoEmptyCellKey)
								return;// 非空单元格检测发现一个有效数据，就无需继续检测
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the table is reported as empty, or is empty in a state that ignores
	 * empties, and false otherwise; a table with data is marked hasData so later calls return
	 * false at once.
	 */
	public boolean checkEmptyTable(WdTable tbl,CheckState cs){
		String hasData = tbl.getAttributeValue("hasData");
		if("true".equals(hasData))  //获取过了
			return false;
		
		// Only the counters are reset; the section binding is redone below.
		cs.reset();
		
		// The section comes first from the nearest ancestor control mapped to a MapSection.
		XdmElement parent = tbl.getParent();
		while(parent!= null){
			if(parent instanceof WdContentControl){
				WdContentControl cc = (WdContentControl)parent;
				IMapInfo info = this.mapping.getMapping(cc.getSourceTag());
				if(info instanceof MapSection){
					cs.bindSection((MapSection)info);
					break;
				}
			}
			parent = parent.getParent();
		}
		if(cs.section == null){  //未通过内容控件将表和模块关联，尝试从单元格控件获取模块关联
			for(WdRow row :tbl.getRows()){
				for(WdCell cell: row.getCells()){
					IWordControl cc = cell.getTargetControl();
					if(cc == null)
						continue;
					
					IMapInfo info = mapping.getMapping(cc.getTag());
					if(info instanceof MapInfo){
						// Fallback: the true section of the first cell control whose mapping is a
						// MapInfo.
						cs.bindSection(((MapInfo)info).getTrueSection());
						if(cs.section != null)
							break;
					}
				}
				if(cs.section != null)
					break;
			}
		}
		
		
		checkTableControls(tbl, cs);
		
		// hasRequiredData also holds when no countable control was seen, so a table of plain text
		// is not reported here.
		if(!cs.hasRequiredData()){  //空白表
			if(cs.ignoreEmpty)
				return true;
			
			// Tables without any control are not reported.
			if(!tbl.containsControl())
				return false;
			
			if(instanceBuilder != null) {
				// A table the builder can retag is treated as mapped and not reported; the
				// retagging title is logged.
				if(instanceBuilder.retaggingTable(tbl,false, null, null)) {
					logger.info(tbl.getAttributeValue("retaggingTitle"));
					return false;
				}
			}

			// Tables with a tab id are skipped.
			if(!StringUtils.isEmpty(tbl.getAttrTabId()))
					return false;
			
			
			emptyTableCount++;
			
			String title = tbl.getTitle();
			XbrlMessage message = new XbrlMessage("EMPTYTABLE", "检测到空表格:对应模块 " + (cs.section != null ? cs.section.getTitle() : "无") + ", 标题："+ title, MsgLevel.Error,null);
			if(cs.section != null)
				message.setTag(cs.section.getName());
			// The running parameters can override the Error level of the empty-table message.
			if(serverContext != null && serverContext.getRunningParams() != null)
				message.setLevel(serverContext.getRunningParams().getEmptyTableCheckLevel());
			addMessage(message);
			return true;
		}else{
			tbl.setAttribute("hasData", "true");
			return false;
		}
	}

	/**
	 * Counts empty-table messages; checkEmptyTables stops once it reaches 10.
	 */
	private int emptyTableCount; //已提示的空表格数量
	/**
	 * 本方法用于检测文档中的空表格
	 */
	private void checkEmptyTables(List<IWordControl> CCList) {
		// Iterates over a copy of the document's table list with a fresh CheckState per table;
		// unrooted tables are skipped.
		try {
			List<WdTable> tables = new ArrayList<WdTable>(document.getTables());
			for (WdTable tbl: tables) {// 查找所有表格
				if(!tbl.isRooted())
					continue;
				CheckState cs = new CheckState();
				
				checkEmptyTable(tbl, cs);
				
				if(emptyTableCount >= 10)
					break;
			}
		} catch (java.lang.Throwable e) {
			logger.error("空表检测出错", e);
		}

	}
	
	/**
	 * Used by checkRequiredRows to test one control. Unmapped and section controls count as not
	 * empty, items that are captions or not MapItemType count as empty, and Default, Combobox and
	 * DatePicker controls are empty when their text is blank, equals the placeholder or is one of
	 * the fixed prompt texts. Other control types are not empty.
	 */
	private boolean isControlEmpty(IWordControl cc) {
		String sTag = cc.getTag();
		IMapInfo map = this.mapping.tryGetMapping(sTag);
		if (map == null || map instanceof MapSection) //非模块内容才检测
			return false;
		
		MapItemType item = null;
		if( map instanceof MapItemType) {
			item = (MapItemType)map;
		}

		if (item == null || item.getIsCaption()) // 标识数据才检测
			return true;
		
		if (item.getControlType() == ControlType.Default || item.getControlType() == ControlType.Combobox
				|| item.getControlType() == ControlType.DatePicker) {
			String value = StringUtils.trim(cc.getRange().getInnerText());
			WdPlaceholderText placeHolderText = cc.getPlaceholderText();
			if (placeHolderText != null) {
				String placeHolder = placeHolderText.getValue();
				if (StringUtils.equals(value, placeHolder))
					value = null;
			}

			if (value != null && !StringUtils.isEmpty(value)) {
				// Full-width spaces are removed before comparing, so a prompt padded with them
				// still counts as empty.
				value = value.replace("　", "");
				if (StringUtils.equals(value, "（空）") || StringUtils.equals(value, "单击输入") || StringUtils.equals(value, "单击此处输入文字。"))
					value = null;
			}

			return StringUtils.isEmpty(StringUtils.trim(value));
		}
		return false;
	}
	
	/**
	 * Like isControlEmpty but for a wider set of control types and using the control's inner text,
	 * with pictures counting as content; other control types are not empty.
	 */
	private boolean isItemEmpty(MapItemType item,IWordControl cc){
		switch(item.getControlType()){
		case Input:
		case MultipleCombobox:
		case TextArea:
		case Default:
		case Text:
		case CellText:
		case CellRichText:
		case CellInput:
		case Combobox:
		case DatePicker:
			String value = StringUtils.trim(cc.getInnerText());
			// An image-only control has no text, so the picture marker stands in as a non-empty
			// value.
			if(StringUtils.isEmpty(value)) {
				value =this.findPictureMarker(cc );
			}
			WdPlaceholderText placeHolderText = cc.getPlaceholderText();
			if(placeHolderText != null){
				String placeHolder = placeHolderText.getValue();
				if(StringUtils.equals(value, placeHolder))
					value = null;
			}
			
			if(value!= null  && !StringUtils.isEmpty(value) ){
				value = value.replace("　", "");
				if( StringUtils.equals(value,"（空）") || StringUtils.equals(value,"单击输入") || StringUtils.equals(value,"单击此处输入文字。"))
					value = null;
			}
			
			return StringUtils.isEmpty(StringUtils.trim(value));
		}
		return false;
	}
	
	/**
	 * Returns a non-null marker when the control holds a drawing, w:pict or pic:pic element, and
	 * null when none is found or the control is showing its placeholder.
	 */
	private String findPictureMarker(IWordControl cc) {
		XdmElement showHolder = XdmHelper.element(cc.getDom(), "sdtPr","showingPlcHdr");
		if(showHolder != null)
			return null;
		
		XdmElement pict = XdmHelper.findAnyDescendant(cc.getDom(), WordDocument.drawing);
		if(pict == null)
			pict = XdmHelper.findAnyDescendant(cc.getDom(), WordDocument.wPict);
		if(pict == null)
			pict = XdmHelper.findAnyDescendant(cc.getDom(), WordDocument.picPic);
		if(pict != null)
			return "<--找到图片-->";
		
		return null;
	}

	/**
	 * Walks the children of a node depth-first, sending content controls and cell controls to
	 * checkControl and recursing into everything else; stops early under the same rule as
	 * checkTableControls.
	 */
	private void checkChildren(XdmNode doc,CheckState cs){
		XdmNode child = doc.getFirstChild();
		while(child!= null){
			if(child.isElement()){
				if(child instanceof WdContentControl){    
					checkControl((WdContentControl)child, cs);
				}else if(child instanceof WdCell){
					WdCell cell = (WdCell)child;
					IWordControl tct = cell.getCellControl();
					if(tct != null){   //WdTable中的单元格只记录一个控件，其他的控件会由checkTableControls处理，所以这里不能直接简单递归循环
						checkControl(tct, cs);
					}else{
						checkChildren(child,cs);
					}
				}else{
					checkChildren(child,cs);
				}
				
				if(cs.filled > 0 && !cs.hasNoEmptyCellKey)
					return;// 非空单元格检测发现一个有效数据，就无需继续检测 
			}
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Counts the control in cs and, for value controls, whether it holds data. Unmapped, section,
	 * non-item and caption controls are not counted themselves; their children are checked
	 * instead.
	 */
	private void checkControl(IWordControl cc, CheckState cs){
		String sTag = cc.getTag();
		IMapInfo map = this.mapping.tryGetMapping(sTag);
		if (map == null || map instanceof MapSection) { //非模块内容才检测，否则检测其子节点
			checkChildren(cc.getDom(), cs);
			return;
		}
		
		// A placeholder mapping raises total without adding to filled at this step, so
		// placeholders alone leave a table without required data.
		if(map instanceof MapPlaceholder){
			cs.total++;
		}
		
		XbrlMessage message = null;
		MapItemType item = null;
		if( map instanceof MapItemType) {
			item = (MapItemType)map;
		}

		if (item == null || item.getIsCaption()) { // 标识数据才检测，否则检测其子节点
			checkChildren(cc.getDom(), cs);
			return;
		}
		
		// Custom check boxes count as filled when their text contains a tick mark.
		if(item.getControlType() == ControlType.CustomCheckbox || item.getControlType() == ControlType.CustomMultiCheck){
			cs.total ++;
			
			String text = cc.getRange().getText();
			if(text != null && text.contains("√"))
				cs.filled++;
		}
		if (item.getControlType() == ControlType.Default || item.getControlType() == ControlType.Combobox
				|| item.getControlType() == ControlType.DatePicker) {
			cs.total ++;
			
			String value = StringUtils.trim(cc.getRange().getInnerText());
			WdPlaceholderText placeHolderText = cc.getPlaceholderText();
			if (placeHolderText != null) {
				String placeHolder = placeHolderText.getValue();
				if (StringUtils.equals(value, placeHolder))
					value = null;
			}

			if (value != null && !StringUtils.isEmpty(value)) {
				value = value.replace("　", "");
				if (StringUtils.equals(value, "（空）") || StringUtils.equals(value, "单击输入")
						|| StringUtils.equals(value, "单击此处输入文字。"))
					value = null;
			}

			if (StringUtils.isEmpty(StringUtils.trim(value))) {
				// Empty values only produce a message when the section forbids empty cells, and
				// then once per bound section.
				if (!cs.hasNoEmptyCellKey || cs.noEmptyReported)
					return;
				cs.noEmptyReported = true;
				
				// hasNoEmptyCellKey is true only when a section is bound, so section is not null
				// here.
				MapSection section = cs.section;
				String actions = section.getKeyCode(KeyActionType.NoEmptyCell);
				String msg = "检测到模块中表格含有空单元格：" + section.getTitle();
				// The NoEmptyCell key code ERROR, in any case, makes this an Error; any other code
				// gives a Warning.
				MsgLevel level = "ERROR".equalsIgnoreCase(actions) ? MsgLevel.Error : MsgLevel.Warning;

				message = new XbrlMessage("EMPTYTABLE", msg, level, null);
				addMessage(message);
			} else
				cs.filled++;
		} else {
			// Other control types, including the custom check boxes above, add nothing more.
			return;
		}
	}
	
	/**
	 * Counts warnings issued by checkEmptyParagraphs; reset by checkContentControls and capped at
	 * 10.
	 */
	private int paragraphWarnCount = 0;
	/**
	 * 本方法查找文档中的空白的段落文字的内容控件。用于提示用户删除
	 */
	private void checkEmptyParagraphs(WordDocument document) {   
		// Scans every free-text data item, that is an item without a cell address that is not a
		// caption, and warns once per paragraph outside tables that holds an empty control for it.
		try {
			//查找非单元格相关的标识数据
			Set<WdParagraph> warns = new HashSet<WdParagraph>();
			
			Map<String, IMapInfo> mapping =this.mapping.getAllMapping();
			for(IMapInfo info:mapping.values()){
				if(!(info instanceof MapItemType))
					continue;
				MapItemType item = (MapItemType)info;;
				
				if(!StringUtils.isEmpty(item.getCellAddress()) || item.getIsCaption() )  //单元格/标题对应的不处理
					continue;
				
				List<IWordControl> ccs = document.getContentControlsFromName(item.getName());
				if (ccs == null || ccs.size() == 0) 
					continue;
				
				for(IWordControl cc: ccs) {//检测所有的空字段
					if (isItemEmpty(item,cc)) {
						WdParagraph p = cc.findParagraph();
						// warns keeps one message per paragraph even when several empty controls
						// share it.
						if (p != null&& !warns.contains(p) && p.getParentTable() == null) {  //所属表格的段落不处理
							warns.add(p);
							String sTag = cc.getTag();
							String controlId = cc.getId();
							String paragraphText = p.getInnerText();
							paragraphText = CLRString.trim(paragraphText);
							String msg = null;
							if (StringUtils.isEmpty(paragraphText)) {
								msg = "检测到空白段落“" + item.getLabel() + "”,如果不需要,请删除!";
							} else {
								// Long text is cut for the message: 35 characters become the first
								// 20, while 25 characters are kept whole.
								if (paragraphText.length() > 30) {
									paragraphText = paragraphText.substring(0, 20);
								}

								msg = "检测到空白段落：" + paragraphText + "...";
							}
							XbrlMessage message = new XbrlMessage("EMPTYTABLE", msg, MsgLevel.Warning,null);
							// The tag joins the control's tag and id with "!".
							message.setTag(sTag + "!" + controlId);

							addMessage(message);
							this.paragraphWarnCount++;
							// Returning here ends the scan over all remaining items, not only the
							// current one.
							if (this.paragraphWarnCount >= 10)
								return;
						}
					}
				}
			}
		} catch (java.lang.Throwable e) {
			LoggingService.Error("检测空白段落出错："+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Tags the message with realSection; the message source is "OpenXML".
	 */
	private void addTaggedMessage(String sectionName,String desp,MsgLevel level,String realSection){
		XbrlMessage tmpMesg = new XbrlMessage("OpenXML", desp, level,null);
		tmpMesg.setTag(realSection);
		addMessage(tmpMesg);
	}
	
	/**
	 * 本方法检测文档中，必须填写的数据行
	 */
	private void checkRequiredRows(WordDocument document) {
		// Warns about table rows where every control of a must-fill item is empty. Rows with an
		// empty control go into allCtrls, rows with a filled control go into emptyCtrls, and only
		// rows in the first but not the second are reported.
		try {
			// A rule matches when its special-check bits include all bits of OptNonEmpty; extra
			// bits do not matter.
			int flags = SpecialCheck.OptNonEmpty.value();
			// 根据项目查找表格的行
			Map<WdRow, IWordControl> allCtrls = new HashMap<WdRow, IWordControl>();
			List<WdRow> emptyCtrls = new ArrayList<WdRow>();
			Map<String, IMapInfo> mapping =this.mapping.getAllMapping();
			for (IMapInfo info:mapping.values()) {
				if(!(info instanceof MapItemType))
					continue;
				MapItemType item = (MapItemType)info;
				
				SimpleRule[] rules = item.getSimpleRules();
				if(rules == null || rules.length == 0)
					continue;
				
				for (SimpleRule rule : rules) {
					if (rule != null && (rule.getSpecialCheck() & flags) == flags) {
						List<IWordControl> ctls = document.getContentControlsFromName(item.getName());
						if (ctls == null || ctls.size() == 0) {
							continue;
						}
						for (IWordControl ctl : ctls) {
							WdRow tRow = ctl.getOwnerRow();
							if (tRow == null)
								continue;
							// For single check boxes, toText gives the chosen value; an empty
							// value leaves the row a candidate.
							if (item.getControlType() == ControlType.SingleCheckbox) { // 检测已经填写过的行
								String value = ctl.toText(item);
								if (StringUtils.isEmpty(value)) {
									if (!allCtrls.containsKey(tRow))
										allCtrls.put(tRow, ctl);
								} else {
									if (!emptyCtrls.contains(tRow))
										emptyCtrls.add(tRow);
								}
							} else {
								if (isControlEmpty(ctl)) {
									// Only for an empty control of another type are unrooted rows
									// dropped.
									if (!tRow.isRooted())
										continue;
									if (!allCtrls.containsKey(tRow))
										allCtrls.put(tRow, ctl);
								} else {
									if (!emptyCtrls.contains(tRow))
										emptyCtrls.add(tRow);
								}
							}
						}
					}
				}
			}
			for (WdRow tRow : allCtrls.keySet()) {
				if (emptyCtrls.contains(tRow))
					continue;
				String text = tRow.getInnerText();
				// Row text is stripped of field code names and spaces so that a row holding only
				// those counts as blank.
				text = StringUtils.replace(text, "MACROBUTTON", ""); // 去除插入表格行工具生成的代码和空格
				text = StringUtils.replace(text, "SnrToggleCheckbox", "");// 去除控件
				text = StringUtils.replace(text, "  ", " ");
				text = StringUtils.replace(text, "　", "");
				// A blank row is named by the first of its sdt children that has a mapping, using
				// the mapping's toString.
				if (StringUtils.isEmpty(text.trim())) {
					List<XdmElement> cts = XdmHelper.GetTypedChildren(tRow, WordDocument.sdt);
					if (cts != null && cts.size() > 0) {
						for (XdmElement p : cts) {
							if (p instanceof WdContentControl) {
								WdContentControl cc = (WdContentControl) p;
								IMapInfo info = this.mapping.getMapping(cc.getTag());
								if (info != null) {
									text = info.toString();
									break;
								}
							}
						}
					}
				}
				String tmpStr = "行为空，请输入内容或删除此行! :" + text;
				addMessage(new XbrlMessage("OpenXML", tmpStr , MsgLevel.Warning,null));

			}
		} catch (java.lang.Throwable e) {
			String tmpStr = "检测表格内必删空行错误：" + e.toString();
			LoggingService.Error(tmpStr);
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects ids of chart relationships from the main part and adds an Error for each chart
	 * element in the document that uses one of them, naming its chapter.
	 */
	private void checkChartRelations(PackagePart part, String relType) {
		try {
			if (part == null)
				return;
			PackageRelationshipCollection rels = part.getRelationshipsByType(relType);
			if (rels == null)
				return;
			List<String> ids = new ArrayList<String>();
			Iterator<PackageRelationship> iterator = rels.iterator();
			while (iterator.hasNext()) {
				PackageRelationship item = iterator.next();
				ids.add(item.getId());
			}
			// No chart relationships means there is nothing to search for.
			if (ids.size() == 0)
				return;
			List<XdmElement> refers = XdmHelper.descendants(document, WordDocument.chart);
			for (XdmElement e : refers) {
				String id = e.getAttributeValue(WordDocument.rId);
				if (ids.contains(id)) // 找到了存在图表的节点
				{
					String chapter = document.getChapter(e);
					String ch = StringUtils.isEmpty(chapter) ? "文档中" : "“" + chapter + "”下";
					addMessage(new XbrlMessage("OpenXML", "为保证文档的兼容性，Word文档中不能使用图表功能，请检查"+ch+"是否存在图表，使用图片代替。", MsgLevel.Error,null));
				}
			}
		} catch (Exception e) {
			LoggingService.Error("checkCharts: " + e.getMessage());
		}
	}

	/**
	 * 读取文件输入流的前8个字节
	 */
	private static byte[] readHeader(InputStream in) {
		// Returns the whole buffer of a FastByteArrayInputStream without reading it; otherwise
		// reads once, up to 8 bytes, and closes the stream. Returns null for a null stream or an
		// IOException; a stream already at its end gives an empty array.
		byte[] header = null;
		
		if(in instanceof FastByteArrayInputStream)
			return ((FastByteArrayInputStream)in).getBytes();
		
		if (null != in) {
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
			try {
				// The labelled break leaves after the first read, so the loop body runs at most
				// once and a short read is not retried.
				roar_begin: {
					int readLen = -1;
					int headerBufferLen = 8;
					byte[] headerByteBuffer = new byte[headerBufferLen];// 读取的内容
					while ((readLen = in.read(headerByteBuffer, 0, headerBufferLen)) != -1) {
						bos.write(headerByteBuffer, 0, readLen);
						break roar_begin; // 只需读取读取一次即可
					}
				}
				bos.flush();
				bos.close();
				header = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return header;
	}
	
	/**
	 * 检测报告中图片格式是否合规
	 */
	void checkImageFormats(PackagePart part){
		// Reads the allowed image signatures for imageConfigKey; with none configured the check is
		// skipped.
		if(part == null)
			return;
		
		ImageSignature[] kvs = serverContext.getRunningParams().getImageSignatures(this.imageConfigKey);
		if(kvs == null || kvs.length ==0)
			return;

		List<String> allowList = new ArrayList<String>();
		for(ImageSignature kv :kvs)
			allowList.add(kv.getImgExt());

		// Example: allowed extensions png and jpg give "png、jpg" in the message.
		String allowFormat = StringUtils.join(allowList, "、");

		try {
			OPCPackage pkg = document.getOpenXmlPackage();
			// The first officeDocument relationship gives the main document URI that image targets
			// are resolved against.
			Iterator<PackageRelationship> iter = pkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator();
			PackageRelationship rel = iter.next();
			URI docURL = PackagingURIHelper.resolvePartUri(new URI("/"), rel.getTargetURI());

			PackageRelationshipCollection rels = part.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
			List<PackageRelationship> badRels = new ArrayList<PackageRelationship>();
			for (Iterator iterator = rels.iterator(); iterator.hasNext();) {
				PackageRelationship hit = (PackageRelationship) iterator.next();

				PackageRelationship docRel = hit;
				// Example: target media/image1.png against /word/document.xml resolves to
				// /word/media/image1.png.
				URI llink = PackagingURIHelper.resolvePartUri(docURL,docRel.getTargetURI());
				PackagePart picPart = pkg.getPart(PackagingURIHelper.createPartName(llink));
				if(picPart != null) {
					InputStream stream = picPart.getInputStream();
					if(stream != null) {
						// The first bytes of the image part are matched against the configured
						// signatures; a part whose header matches none is bad.
						if( !ImageUtils.isImage(readHeader(stream), kvs))
							badRels.add(docRel);
					}
				}
			}

			if(badRels.size() > 0) { // 格式不正确的图片
				// Each bad relationship is matched to blip elements by their embed id, so the
				// message can name the picture and its chapter.
				List<XdmElement> imgs = XdmHelper.descendants(document, WordDocument.blip);
				for(PackageRelationship rel2 : badRels) {
					for(XdmElement ele : imgs) {
						String rId = ele.getAttributeValue(WordDocument.embed);
						if(StringUtils.equals(rId, rel2.getId())) {
							String chapter = document.getChapter(ele);


							// The picture name comes from docPr of the enclosing inline, or of the
							// anchor when there is no inline.
							XdmElement tmp = XdmHelper.getAncestorElement(ele, "inline");
							if(tmp == null)
								tmp = XdmHelper.getAncestorElement(ele, "anchor");

							XdmElement docPr = XdmHelper.element(tmp, "docPr");
							String name = "";
							if(docPr != null)
								name = docPr.getAttributeValue("name");


							String msg = "报告中图片只允许"+allowFormat+"格式，（图片名称："+name+"）所处章节："+chapter;

							addMessage(new XbrlMessage("OpenXML", msg ,MsgLevel.Fatal,null));
						}
					}
				}
			} 
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * 检测是否有非自定义表中却存在普通行，如在静态表添加了文字，或者自定义表行却跑到了内容控件外部
	 */
	void checkNormalTables(XdmElement body,MapSection section){
		// Checks the direct tables of body whose first row holds a content control: a logical row
		// without any control is an ordinary row, and one Error is reported for the first such row
		// when the table also has rows with controls.
		try{
			List<XdmElement> tbls = XdmHelper.GetTypedChildren(body, WordDocument.tbl);
			for (XdmElement e : tbls) {
				if(!(e instanceof WdTable)){
					continue;
				}
				WdTable tbl = (WdTable)e;
				if(tbl.getRows() == null || tbl.getRows().size() == 0)
					continue;

				WdRow firstRow = tbl.getRows().get(0);
				if(firstRow != null && firstRow.getCells() != null) {
					boolean flag = false;
					for(WdCell cc:firstRow.getCells()){
						if(cc.getContentControl() != null){
							flag = true;
							break;
						}
					}
					if(!flag)  //不存在内容控件的不处理
						continue;
				}

				List<WdLogicRow> badRows = null;
				
				int cellCount = 0;
				for(WdLogicRow row:tbl.getLogicRows()){
					//所有默认的都必须要在内容控件内，且必须都存在内容控件
					int emptyCell = 0;  //空单元格
					for(WdLogicCell cell:row.getCells()){
						if(cell.getTargetControl()!= null){
							// The break means cellCount counts rows having at least one control,
							// not controls.
							cellCount++;
							break;
						}else
							emptyCell++;
					}
					
					if(row.getCells().size() == emptyCell){
						if(badRows == null)
							badRows = new ArrayList<WdLogicRow>();
						badRows.add(row);
					}
				}
				
				if(badRows != null && cellCount > 0&& badRows.size() > 0 ){
					for(WdLogicRow r:badRows ){
						String desp= "此表不能存在普通行，请检查后使用“报告编制-编辑-表格”下功能插入带内容控件的行：" +  r.toString();
						addTaggedMessage(section.getName(),desp,MsgLevel.Error,section.getName() + "!");
						break;
					}
				}
			}
		}catch(java.lang.Throwable e){
			logger.error("check normal table",e);
		}
	}
	/**
	 * 检测绑定的数据格式是否为低版本Office支持的格式
	 * @throws XMLStreamException 
	 * @throws EvaluationException 
	 * @throws CompilationException 
	 */
	private void checkBindingData() throws XMLStreamException, CompilationException, EvaluationException{
		// Finds bound items whose stored XML value is a whole package with a Word body instead of
		// plain data, reports the first one found with an Error, then stops.
		if(document.getBindingDocument() == null
				|| document.getBindingDocument().getDocumentElement() == null){
			return ;
		}
		
		Set<String> cacheXPath = null;
		Map<String,IMapInfo> mapItemTypes = document.getMapping().getAllMapping();
		for(IMapInfo info : mapItemTypes.values()){
			if (!(info instanceof MapItemType)) {
				continue;
			}
			MapItemType item = (MapItemType) info;
			if (item == null || !item.isBinding()
					|| document.getContentControlFromName(info.getName()) == null) {
				continue;
			}
			
			String bindingXPath = item.getBindingXPath();
			// Each binding XPath is checked once, even if several items share it.
			if(cacheXPath == null )
				cacheXPath = new HashSet<String>();
			if(cacheXPath.contains(bindingXPath))
				continue;
			cacheXPath.add(bindingXPath);
			//开始比对
			NamespaceContext nsc = new NamespaceContext();
			// Prefixes for the XPath are taken from the namespace declarations on the binding
			// document's root element.
			XdmNode ns = document.getBindingDocument().getDocumentElement().getFirstNS();
			while(ns != null){
				nsc.addMapping(ns.getLocalName(), ns.getInnerText());
				ns = (XdmNode) ns.getNextSibling();;
			}
			Item it = document.getBindingDocument().selectSingleItem(bindingXPath, nsc);
			XdmElement xe = it instanceof XdmElement ? (XdmElement) it : null;
			
			boolean abortDeteced = false;
			if(xe != null && !StringUtils.isEmpty(xe.getInnerText())){
				String itemText = xe.getInnerText();
				// Values without angle brackets are plain data and are accepted.
				if(!itemText.contains("<") && !itemText.contains(">")){  //简单存储的数据
					continue;
				}
				WordDocument doc = new WordDocument();
				doc.loadXml(xe.getInnerText());
				if(doc == null || doc.getDocumentElement() == null || doc.getDocumentElement().firstChild() == null){
					continue;
				}
				XdmNamespaceManager xnm = new XdmNamespaceManager(new NameTable());
				xnm.addMapping("pkg", "http://schemas.microsoft.com/office/2006/xmlPackage");
				xnm.addMapping("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				// Matching this path means the value is a package in XML form containing a w:body.
				Item body = doc.selectSingleItem("/pkg:package/pkg:part/pkg:xmlData/w:document/w:body",xnm);
				if(body != null) {
					abortDeteced = true;
					addTaggedMessage(info.getName()
								, "内容控件绑定数据格式不兼容低版本Office,请通过【辅助】-【修复报告文档】-【修复绑定数据】功能修复报告！"
								, MsgLevel.Error
								,info.getName() + "!");
					break;
				}
			}
			
			if(abortDeteced) {
				break;
			}
		}
		
	}
	
	/**
	 * True when the table's anchor texts cover more than half of the anchor texts of any logic
	 * table of the section. Example: 5 anchors with 3 matched gives 6.0 > 5 and matches; 2 matched
	 * gives 4.0 and does not.
	 */
	private boolean sameTableAsSection(WdTable tbl,String sectionId) {
		if(tbl == null)
			return false;
		MapSection section = this.mapping.getSesion(sectionId);
		if(section == null)
			return false;
		
		Set<String> cellTitles = tbl.getAnchorTexts(null);
		if(section.getMapTables() != null) {
			for(MapLogicTable mt:section.getMapTables().values()) {
				Set<String> titles =mt.getAnchorTexts();
				int matchCount = 0;
				for(String s : cellTitles) {
					if(titles.contains(s))
						matchCount++;
				}
				if(matchCount * 2.0 > titles.size()) 
					return true;
			}
			return false;
		}else
			return false;
	}

	/**
	 * For each section control whose section is not in CustomContent state, splits the tables in
	 * its range into tables containing a content control and plain tables that look like the
	 * section's own tables, and warns when plain tables replace the system ones.
	 */
	private void checkCustomTables(List<IWordControl> ccList) {
		for(IWordControl sr:ccList){
			List<WdTable> tables = sr.getRange().getTables();
			if(tables == null || tables.isEmpty())
				continue;
			String section = "";
			IMapInfo info = this.mapping.getMapping(sr.getSourceTag());
			MapSection mapSection= info instanceof MapSection ? (MapSection)info :null;
			if(mapSection == null)
				continue;
			
			SectionStatus sectionState = mapSection.getSectionStatus();   //录入数据后才能进行动态添加，所以静态模块提交时不应该存在自定义表 !
			if(sectionState != SectionStatus.CustomContent) {
				List<WdTable> hasCtrlTables = new ArrayList<WdTable>();
				List<WdTable> noCtrlTables = new ArrayList<WdTable>();
				for(WdTable ct:tables){
					if( XdmHelper.hasNodeType(ct, WordDocument.sdt) ){
						if(!hasCtrlTables.contains(ct))
							hasCtrlTables.add(ct);
					}else{
						XdmElement parent = ct.getParent();
						// Climbs to the nearest sdt ancestor; a plain table inside a control bound
						// to a data item is content of that item and is skipped.
						while(parent!= null && parent.getNodeType() == XdmNodeType.Element && !"sdt".equals(parent.getLocalName()))
							parent = parent.getParent();

						String tag = parent != null ?  XdmHelper.GetContentControlTag(parent) : null;
						IMapInfo info2 = this.mapping.getMapping(tag);
						if(info2 instanceof MapItemType)
							continue;
							
						if(sameTableAsSection(ct,mapSection.getName())) {
							if(!noCtrlTables.contains(ct))
								noCtrlTables.add(ct);
						}

					}
				}

				//只有自定义表没有内容控件才提示
				if(noCtrlTables.size() > 0){    
					
					if(hasCtrlTables.size() > 0){

						Map<WdTable, Set<String>> ctrlCells = new HashMap<WdTable, Set<String>>();
						for(WdTable ct:hasCtrlTables){
							// Each table with controls contributes its anchor texts as a signature
							// that plain tables are compared against.
							Set<String> texts= ct.getAnchorTexts(new HashSet<String>());
							if(!ctrlCells.containsKey(ct))
								ctrlCells.put(ct, texts);
						}
						
						for(WdTable ct : noCtrlTables) {
							Set<String> orgSet = ct.getAnchorTexts(null);
							int _2Match = 0;
							boolean noMatch = false;
							for(Set<String> tableSign : ctrlCells.values()) {
								int signMatch = 0;
								for(String s:tableSign ) {
									if(orgSet.contains(s))
										signMatch++;
								}
								// More than half of a signature's texts found in the plain table
								// counts as a match with that system table.
								if(signMatch *  2 > tableSign.size()) {
									_2Match++;
									continue;
								}else{
									if(hasCtrlTables.isEmpty()) {
										String message = "自定义表替换了系统原表，请恢复模块，将数据填入系统表 :" +mapSection.getTitle();
										XbrlMessage tmpMesg = new XbrlMessage("OpenXML", message, MsgLevel.Warning,null);
										tmpMesg.setTag(mapSection.getName() + "!" + sr.getId());
										addMessage(tmpMesg);
									}
									noMatch = true;
									break;
								}
							}
							//全部都不匹配
							if(_2Match == 0 && !noMatch) {
								String message = "自定义表替换了系统原表，请恢复模块，将数据填入系统表 :" +mapSection.getTitle();
								XbrlMessage tmpMesg = new XbrlMessage("OpenXML", message, MsgLevel.Warning,null);
								tmpMesg.setTag(mapSection.getName() + "!" + sr.getId());
								addMessage(tmpMesg);
							}

						}
					} else {
						// When the section has no table with controls, the plain tables stand in
						// for the system table, so one warning is added for this section control,
						// tagged section!controlId.
						String message = "自定义表替换了系统原表，请恢复模块，将数据填入系统表 :" +mapSection.getTitle();
						XbrlMessage tmpMesg = new XbrlMessage("OpenXML", message, MsgLevel.Warning,null);
						tmpMesg.setTag(mapSection.getName() + "!" + sr.getId());
						addMessage(tmpMesg);
					}
					
				}
			}
		}
	}

	private void checkNoCustomTables() {
		// Runs the strikethrough check on rooted tables whose owning section disallows custom
		// content; a failure on one table is logged and the loop continues.
		for(WdTable tbl: document.getTables()) {
			if(!tbl.isRooted())
				continue;
			MapSection section = tbl.getOwnerSection(mapping);
			if(section != null && section.isNoCustom()) {
				try {
					checkStrikeRows(tbl,section);
				}catch(Throwable t) {
					logger.error("checck table logic remove", t);
				}
			}
		}
	}

	private void checkStrikeRows(WdTable tbl, MapSection section) {
		// Reports a table once when any cell shows struck-through text. A cell counts as struck
		// when its first run with a strike setting enables it, or else its run style or paragraph
		// style enables strike.
		rows_begin:
		for(WdRow row: tbl.getRows()) {
			for(WdCell cell : row.getCells()) {
				boolean strike = false;
				
				List<XdmElement> runs = XdmHelper.getTypedChildren(cell, WordDocument.r);
				for(XdmElement r : runs) {
					XdmElement rPr = XdmHelper.element(r, "rPr", "strike");
					if(rPr == null)
						continue;
					String val = rPr.getAttributeValue(WordDocument.val);
					// An empty val means a bare strike element, which turns strike on; otherwise
					// XmlBoolean decides.
					if(StringUtils.isEmpty(val) || XmlBoolean.valueOf(val) ) {
						strike = true;
					}
					// Only the first run with a strike element is consulted.
					break;
				}
				
				if(!strike) {
					//单元格中文字的样式
					XdmElement cellStyle = XdmHelper.getFirstTypeChild(cell, WordDocument.rStyle);
					if(cellStyle != null) {
												
						String styleId = cellStyle.getAttributeValue(WordDocument.val);
						WdStyle style = document.getStyleById(styleId);
						if(style != null) {
							XdmElement rPr = XdmHelper.element(style, "rPr", "strike");
							if(rPr != null) {
								String val = rPr.getAttributeValue(WordDocument.val);
								if(StringUtils.isEmpty(val) || XmlBoolean.valueOf(val) )
									strike = true;
							}
						}
					}
				}
				
				if(!strike) {
					//单元格中段落的样式
					XdmElement pStyle = XdmHelper.getFirstTypeChild(cell, WordDocument.pStyle);
					if(pStyle != null) {
						String styleId = pStyle.getAttributeValue(WordDocument.val);
						WdStyle style = document.getStyleById(styleId);
						if(style != null) {
							XdmElement rPr = XdmHelper.element(style, "rPr", "strike");
							if(rPr != null) {
								String val = rPr.getAttributeValue(WordDocument.val);
								if(StringUtils.isEmpty(val) || XmlBoolean.valueOf(val) )
									strike = true;
							}
						}
					}
				}
				
				
				
				if(strike) {
					String desp =  "检测报告中通过“删除线”表示当前行已删除，请真实删除，所在模块：" + section.getCaption();
					addTaggedMessage(section.getName(),desp,MsgLevel.Error,section.getName()+ "!");
					// The labelled break leaves both loops, so a table gets at most one message.
					break  rows_begin;
				}
			}
		}
	}
	
	
	void checkPlaceholderTexts(WordDocument document) {
		// When enabled by the builder, compares the current text of each placeholder control with
		// its expected wording and warns when the wording was changed. Each normalization below
		// accepts some form of the text as unchanged; only text that survives them all is
		// reported.
		if(!instanceBuilder.isCheckPlaceholderText())
			return;
		
		for(WdContentControl cc :document.getContentControls()){
			IMapInfo mapInfo = mapping.getMapping(cc);
			if(!(mapInfo instanceof MapPlaceholder) || !cc.isRooted())
				continue;
			
			MapPlaceholder map = (MapPlaceholder)mapInfo;
			if(StringUtils.isEmpty(map.getWordText()))
				continue;
			// Placeholders with no text, a dash or 不适用 are not compared, nor are R0C0 cells.
			if("-".equals(map.getWordText()))
				continue;

			if(map.getCellAddress() != null && map.getCellAddress().contains("R0C0"))
				continue;

			if("不适用".equals(map.getWordText())){
				continue;
			}

			MapSection section = map.getTrueSection();
			String sectionName = section != null ? section.getName() : null;
			String wordText = map.getWordText();

			//检测是否有提示词文字被修改
			String wordText2 = CLRString.trimAll(StringHelper.getPureText(wordText));
			String info = cc.text(true);
			String info2 = CLRString.trimAll(StringHelper.getPureText(info));

			// First comparison: pure text with all whitespace removed, or the raw texts with
			// whitespace removed.
			if(StringUtils.equals(info2, wordText2) ||  StringUtils.equals(CLRString.trimAll(info), CLRString.trimAll(wordText)))
				continue;

			if(template != null) {
				ItemAlias alias = template.getAlias(serverContext);
				// Alias labels from the template let a renamed label count as its base label.
				String orgInfo = alias.getBaseLabelWithOption(info2);
				if(StringUtils.equals(orgInfo, alias.getBaseLabel(wordText2)))
					continue;
			}

			if("项目".equals(info2) && map.getCellAddress() != null && map.getCellAddress().contains("R0C0") 
					|| (map.getCellAddress() != null && map.getCellAddress().contains("R0C") 
							&&( (info != null && info.contains("附注") || wordText2 != null && wordText2.contains("附注"))) ))
				continue;

			// 合计 and 小计 are interchangeable.
			if((wordText2.equals("合计") || wordText2.equals("小计")) && (info2.equals("合计") || info2.equals("小计")))
				continue;

			// Removes number-format switches from field text: each pass cuts from the last =
			// before the last \* GB3 through the end of the switch. Example: A=1\* GB3B becomes
			// AB. The loop ends when no = precedes the switch.
			while(wordText.lastIndexOf("\\* GB3") != -1){
				String field = wordText;
				int pos = field.lastIndexOf("\\* GB3");
				int pos2 = field.lastIndexOf("=", pos);
				if(pos2 == -1)
					break;
				wordText = field.substring(0, pos2) + field.substring(pos + 6);
			}

			String trimText = CLRString.trimAll(wordText);
			String trimPurText = StringHelper.getPureText(trimText);

			if(StringUtils.equals(trimText,info2))
				continue;
			if(StringUtils.equals(trimPurText, info2))
				continue;

			String wordText3 = StringHelper.nomalizeSign(info2);
			String info3 = StringHelper.nomalizeSign(wordText2);
			if(StringUtils.equals(info3, wordText3))
				continue;

			if(stringCache == null)
				stringCache = new StringCache();
			// Synonym matching runs on the raw control text against the trimmed expected text,
			// sharing one StringCache.
			SynonymData sd = new SynonymData(info, stringCache, sectionName);
			SynonymData sd2 = new SynonymData(trimText, stringCache, sectionName);
			if(sd.isMatch4Keep(sd2, template))
				continue;

			if(StringUtils.equals(StringHelper.nomalizeSign(CLRString.trimAll(trimText)), wordText3)){
				continue;
			}

			// Full-width and ASCII dashes inside quotes are unified before comparing.
			String info4 = StringUtils.replace(info, "“－”", "“-”");
			String wordText4 = StringUtils.replace(trimText, "“－”", "“-”");
			if(StringUtils.equals(info4, wordText4))
				continue;

			String info5= StringUtils.replace(CLRString.trimAll(info), "-", "");
			String wordText5 = StringUtils.replace(CLRString.trimAll(trimText), "-", "");
			if( StringUtils.equals(info5, wordText5))
				continue;

			// Placeholders tied to a sequence, options, a combobox or child items are skipped.
			if( !StringUtils.isEmpty(map.getSequenceName())  ||  !StringUtils.isEmpty(map.getSelectOptions())  
					|| map.getControlType() == ControlType.Combobox  ||( !(map.getChildren() == null || map.getChildren().isEmpty())))
				continue;

			// Controls inside a table without a cell address are skipped.
			if(StringUtils.isEmpty(map.getCellAddress()) &&  cc.getOwnerTable() != null )
				continue;

			if(StringUtils.equals(StringHelper.trimPunctuation(info5), StringHelper.trimPunctuation(wordText5)))
				continue;

			String xdmTitle = null;
			if(cc.getTargetCell() != null) { //单元格
				xdmTitle =  "表格标题被修改：" + map.getWordText() +" ->"+info;
			}else {
				String xdmPrefix = (section != null && !StringUtils.isEmpty(section.getTitle()) ? "模块："+section.getTitle()+"，" : "");
				xdmTitle = xdmPrefix + "文字被修改："+ map.getWordText() +" ->"+info;
			}
			XbrlMessage xbrlMessage = new XbrlMessage("语义检测", xdmTitle, MsgLevel.Warning,null);
			// The builder's axis location is preferred as tag; otherwise name!id.
			if(instanceBuilder != null) {
				xbrlMessage.setTag(instanceBuilder.getAxisLocation(cc));
			} else {
				xbrlMessage.setTag(map.getName() + "!" + cc.getId());
			}

			addMessage(xbrlMessage);
		}
	}
	
	/**
	 * Created on first use and shared by all synonym comparisons of this validator.
	 */
	private StringCache stringCache;
	
	/**
	 * Accumulates counts for one emptiness check: total counts countable controls and filled those
	 * holding data, while section decides whether every cell must be filled.
	 */
	static class CheckState{
		int total;
		int filled;
		MapSection section;
		
		boolean ignoreEmpty;  //空表时不提示
		boolean hasNoEmptyCellKey;  //是否检测所有单元格都不能空的模块
		boolean noEmptyReported;  // 提示过空单元格了，不再提示
		
		CheckState() {
			
		}
		
		CheckState(MapSection section,boolean ignoreEmpty) {
			bindSection(section);
			this.ignoreEmpty = ignoreEmpty;
		}

		/**
		 * Binding a section sets hasNoEmptyCellKey from its NoEmptyCell key action and rearms the
		 * message; binding null clears the key and leaves noEmptyReported as it was.
		 */
		void bindSection(MapSection section) {
			this.section = section;
			if(section != null) {
				hasNoEmptyCellKey = section.hasKeyAction(KeyActionType.NoEmptyCell);
				noEmptyReported = false;
			}else
				hasNoEmptyCellKey = false;
			
		}
		
		/**
		 * Example: total 3 with filled 0 is empty; total 0 counts as having data.
		 */
		boolean hasRequiredData() {
			return filled > 0||  total == 0;
		}
		
		/**
		 * Only the counters are cleared; section and flags stay.
		 */
		CheckState reset() {
			filled = 0;
			total = 0;
			return this;
		}
		
	}
}
