/*
 * Collects validation messages for one report as XbrlError nodes, kept both in a flat list and in
 * a tree under an XbrlErrorRoot, along with counts per severity level. It renders the result as
 * HTML, plain text or JSON. The main entry is addErrorWithReturn. It may first parse
 * separator-delimited suffixes in a message into WordItem entries or WdDataResponse tables.
 * Otherwise it builds an XbrlError with a locator, passes it to an optional
 * VerificationReportBuilder and appends it to the list and the tree. The renderers read an
 * optional length limit from config.ini in the report template folder, then rewrite descriptions
 * or remove children in the shared tree, so their output depends on which renderers ran before.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.error.VerificationReportBuilder;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.protocol.WdDataResponse;
import org.dalvibex.word.common.protocol.WdDataRow;
import org.dalvibex.word.common.protocol.WdDataTable;
import org.dalvibex.word.common.protocol.WordItem;
import org.dalvibex.word.common.util.IniFile;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.JSonHelper;

import system.lang.CLRString;
import system.lang.Int32;

/**
 * 形式结果校验结果结果.
 */
public class ValidateResult {
	public String ValidateSectionName;
	private VerificationReportBuilder reportBuilder;
	/**
	 * When true, each CalcDetail carried by an added message is kept in calcDetails so that
	 * clearDetails can clear it later; when false, it is cleared as soon as its error is built.
	 */
	private boolean collectCalcDetails=true;
	/**
	 * In debug mode the two protocol parsers keep the full message text and never report a message
	 * as consumed, so every message also becomes an XbrlError.
	 */
	private boolean debugChannel;
	/**
	 * Selects JSonHelper.fromObjectAlways instead of JSonHelper.fromObject when either JSON
	 * renderer serializes the root.
	 */
	private boolean tojsonInclusionAlways=false;
	
	private DocumentMapping documentMapping;
	
	/**
	 * @return 返回综合文档的文档映射.
	 */
	DocumentMapping getDocumentMapping() {
		return documentMapping;
	}
	
	void setDocumentMapping(DocumentMapping documentMapping) {
		this.documentMapping = documentMapping;
	}

	public boolean isTojsonInclusionAlways() {
		return tojsonInclusionAlways;
	}

	public void setTojsonInclusionAlways(boolean tojsonInclusionAlways) {
		this.tojsonInclusionAlways = tojsonInclusionAlways;
	}

	public boolean isDebugChannel() {
		return debugChannel;
	}

	public void setDebugChannel(boolean debugChannel) {
		this.debugChannel = debugChannel;
	}

	VerificationReportBuilder getReportBuilder() {
		return reportBuilder;
	}

	public void setReportBuilder(VerificationReportBuilder reportBuilder) {
		this.reportBuilder = reportBuilder;
	}

	/**
	 * Every renderer calls this first: it clears each collected CalcDetail and the details of each
	 * registered error.
	 */
	void clearDetails() {
		if (calcDetails!=null) {
			for(CalcDetail item:calcDetails) {
				item.clear();
			}
		}
		if (this.errors!=null) {
			for(XbrlError item:this.errors) {
				item.clearDetails();
			}
		}
	}
	
	public String getValidateSectionName() {
		return ValidateSectionName;
	}
	
	/**
	 * Maps each single rule id to the messages recorded for it; it stays null until the first
	 * addErrorRule call.
	 */
	private Map<String,List<XbrlMessage>> errorRules;
	
	public void addErrorRule(String ruleId,XbrlMessage message) {
		if(errorRules==null) {
			errorRules=new HashMap<String,List<XbrlMessage>>();
		}
		// StringUtils.split drops empty tokens, so "R1||R2" files the message under R1 and R2
		// only, once each; repeated calls append duplicates to the lists.
		String[] ids= StringUtils.split(ruleId, '|');
		for(String id:ids) {
			List<XbrlMessage> list=errorRules.get(id);
			if(list==null) {
				list=new ArrayList<XbrlMessage>();
				errorRules.put(id, list);
			}
			list.add(message);
		}
	}
	
	private Set<String> errorAssertionIds;
	/**
	 * The set is created even when the id is empty, so after any call the getter returns an empty
	 * set rather than null.
	 */
	public void addErrorAssertionId(String assertionId) {
		if(errorAssertionIds==null) {
			errorAssertionIds=new HashSet<String>();
		}
		if(!StringUtils.isEmpty(assertionId)) {
			errorAssertionIds.add(assertionId);
		}
	}
	
	public Set<String> getErrorAssertionId(){
		return errorAssertionIds;
	}
	
	public Map<String,List<XbrlMessage>> getErrorRules(){
		return errorRules;
	}
	
	/**
	 * initSettings must run before any message is parsed, because the parsers read the separators
	 * it sets; the root keeps a reference back to this result.
	 */
	public ValidateResult() {
		this.initSettings();
		this.root=new XbrlErrorRoot(this);
	}
	
	private XbrlErrorRoot root;
	public XbrlErrorRoot getRoot() {
		return root;
	}

	private List<XbrlMessage> xbrlMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> dimXdtMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> instanceMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> formulaMessages = new ArrayList<XbrlMessage>();
	
	/**
	 * A Fatal message increments both fatalCount and errorCount, so errorCount already includes
	 * fatal errors.
	 */
	int fatalCount;
	int errorCount;
	int warningCount;
	int noteCount;
	
	private List<String> logMessages=new ArrayList<String>();
		/**
	 * 实例文件地址.
	 */
	public String InstanceFile;
	

	private boolean started;
	public String getInstanceFile() {
		return InstanceFile;
	}

	public void setInstanceFile(String InstanceFile) {
		this.InstanceFile = InstanceFile;
	}

	public void setStarted(boolean started) {
		this.started=started;
	}
	
	/**
	 * 获取是否存在错误或警告
	 * @return
	 */
	public boolean hasErrorOrWarning() {
		// Returns true for notes alone as well; fatal errors are covered because they are also
		// counted in errorCount.
		if(errorCount>0||warningCount>0||noteCount>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return 返回UI保存标签列表
	 */
	public List<WordItem> getWordItems() {
		return wordItems;
	}
	
	/**
	 * Duplicates are detected with List.contains, that is, by WordItem.equals.
	 */
	private void addWordItem(WordItem item) {
		if (item==null) return;
		if (this.wordItems==null) {
			this.wordItems=new ArrayList<WordItem>();
		}
		if (!this.wordItems.contains(item)) {
			wordItems.add(item);	
		}		
	}
	
	/**
	 * Each call copies code to word value from every item with a non-empty code into the response,
	 * creating it if needed; a later item with the same code overwrites an earlier one. With no
	 * items it returns whatever response was set or merged, possibly null.
	 */
	public WdDataResponse getDataResponse() {
		if (this.wordItems!=null && this.wordItems.size()>0) {
			if (this.dataResponse==null) {
				dataResponse=new WdDataResponse();
			}
			for(WordItem item:this.wordItems) {
				if (!StringUtils.isEmpty(item.getCode())) {
					this.dataResponse.put(item.getCode(), item.getWordValue());	
				}
			}
		}
		return this.dataResponse;
	}
	
	public void setDataReponse(WdDataResponse res) {
		this.dataResponse=res;
	}
	
	/**
	 * The first non-empty response is adopted by reference. For a key already present, only table
	 * values are combined: rows are appended to an existing table, or the table replaces a
	 * non-table value; a non-table value for an existing key is ignored, so the first one wins.
	 */
	@SuppressWarnings("unchecked")
	private void mergeDataResponse(WdDataResponse response) {
		if (response==null || response.size()==0) {
			return;
		}
		if (this.dataResponse==null) {
			this.dataResponse=response;
			return;
		}else {
			for(Map.Entry<String, Object> entry: response.entrySet()) {
				if (!this.dataResponse.containsKey(entry.getKey())) {
					this.dataResponse.put(entry.getKey(),entry.getValue());	
				}else {
					String code=entry.getKey();
					Object old=this.dataResponse.get(code);
					Object value=entry.getValue();
					if (value instanceof WdDataTable) {
						WdDataTable table=(WdDataTable)value;
						if(old instanceof WdDataTable) {
							((WdDataTable)old).addAll(table);
						}else {
							this.dataResponse.put(entry.getKey(), table);	
						}
					}
				}
			}
		}
	}
	
	/**
	 * A stop message replaces the summary entirely; otherwise the summary shows the three counts,
	 * the template industry when set, and each select message on its own line.
	 */
	@JsonProperty("description")
	public String getTotalMessage() {	
		if (!StringUtils.isEmpty(this.getStopMessage())) {
			return this.getStopMessage();
		}
		String s ="发现："+errorCount + "个错误，"+warningCount+"个警告，"+noteCount+"个提示信息。";
		if (!StringUtils.isEmpty(this.templateIndustry))
		{
			s+="（所选模板："+this.templateIndustry+"）";
		}
		if (this.selectMessages!=null && this.selectMessages.size()>0) {
			for(String item:this.selectMessages) {
				s+="\n"+item;
			}
		}
		return s;
	}
	
	/**
	 * Empty messages and repeats are ignored, so each text appears at most once in the summary.
	 */
	public void addSelectMessage(String message) {
		if(StringUtils.isEmpty(message)) return;
		if (this.selectMessages==null) {
			this.selectMessages=new ArrayList<String>();
		}
		if (!this.selectMessages.contains(message)) {
			this.selectMessages.add(message);	
		}		
	}

	public String toHtml() {
		return toHtml(false);
	}
	
	public String toHtml(boolean shortMessage) {
		// The key depends on shortMessage, and the value is read from section "common". A missing
		// file, an unparsable value or any exception leaves maxLength at 0, which selects the
		// unlimited rendering below.
		int maxLength=0;
		if (report!=null && report.getTemplate()!=null) {
			String name="validateResultNormalHtmlMaxLength";
			if (shortMessage) {
				name="validateResultHtmlMaxLength";
			}
			String configFile=StorageGate.makePath(report.getTemplate().getTemplateFullPath(),"config.ini");
			IniFile iniFile=new IniFile();
			if (new File(configFile).exists()) {
				try {
					iniFile.load(configFile);
					maxLength=Int32.parse(iniFile.getValue("common", name), 0);	
				}catch(Throwable t) {
				}
			}				
		}
		if (maxLength>0) {
			return toHtmlLimited(shortMessage, maxLength);
		}
		
		// Groups are sorted by level before listing; an empty root yields the fixed no-error
		// sentence instead of markup.
		XbrlErrorCollection list = this.root.getChildren();
		if(list!=null) {
			list.sortByLevel();
		}
		this.clearDetails();
		if (this.root.getChildren().size() == 0) {
			return "本次验证未发现错误！";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<ul style='margin-left: 10pt; padding-left: 10pt;'>");
		for (XbrlError c : this.root.getChildren()) {
			// Errors are inserted at the front and other levels appended, which reverses the order
			// of errors among themselves; children [W1,E1,E2] become [E2,E1,W1].
			List<XbrlError> jobErrors = new LinkedList<XbrlError>();
			int cnterror = 0;
			for (XbrlError u : c.getChildren()) {
				switch (u.getLevel()) {
				// Fatal falls through to Error after the "[*]" mark is appended; the endsWith
				// check keeps repeated renderings from stacking the mark.
				case Fatal:
					// 致命错误追加标记后按错误处理
					if (u.getDescription() != null && !u.getDescription().endsWith("[*]")) {
						u.setDescription(u.getDescription() + "[*]");
					}
				case Error:
					jobErrors.add(0, u);
					cnterror++;
					break;
				default:
					jobErrors.add(u);
					break;
				}
			}
			if (shortMessage) {
				// 保留全部错误，总数不足5条时以其他消息补足
				int length = 5;
				if (length < cnterror) {
					length = cnterror;
				}
				if (length>0) {
					//转换为最后保留的索引
					length--;
				}
				// With shortMessage, the list keeps max(5, error count) entries. Two errors and
				// six warnings keep 5 entries (2 errors and 3 warnings); seven errors keep the 7
				// errors and drop every warning.
				int dt = jobErrors.size() - 1;
				for (int i = dt; i > length; i--) {
					jobErrors.remove(i);
				}
			}
			sb.append("<li>").append(StringEscapeUtils.escapeHtml4(c.getDescription()));
			sb.append("<ol style='margin-left: 10pt; padding-left: 10pt;'>");
			for (XbrlError jobError : jobErrors) {
				String desc = jobError.getDescription();
				if (desc == null) {
					continue;
				}
				sb.append("<li ");
				switch (jobError.getLevel()) {
				case Error:
				case Fatal:
					sb.append("style='color:red'");
					break;
				}
				sb.append(">");
				// Descriptions over 500 characters are cut unless they contain "///"; in that case
				// they are kept whole.
				if (desc != null && desc.length() > 500 && !desc.contains("///")) {
					desc = desc.substring(0, 500) + "...";
				}
				// Escaping happens before newline conversion, so the inserted <br> tags are not
				// escaped themselves.
				sb.append(StringEscapeUtils.escapeHtml4(desc).replaceAll("\n", "<br>"));
				sb.append("</li>");
			}
			sb.append("</ol>");
			sb.append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}
	
	/**
	 * Fits the list into total characters. It reserves 60 plus the root description length, then
	 * gives each shown group an equal share that must exceed min.
	 */
	private String toHtmlLimited(boolean shortMessage,int total) {
		int min = 75;//最小需要展示的长度
		int template=0;
		XbrlErrorCollection list = this.root.getChildren();
		if(list!=null) {
			list.sortByLevel();
		}
		this.clearDetails();
		if (this.root.getChildren().size() == 0) {
			return "本次验证未发现错误！";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<ul style='margin-left: 10pt; padding-left: 10pt;'>");
		
		String n0=root.getDescription();
		if(n0!=null) {
			template=n0.length();
		}else {
			template=0;
		}
		int errorSize=root.getChildren().size();
		int total_template=total-60-template;
		int curTemplate=total_template;
		int n=errorSize;
		// Finds the largest group count i whose share exceeds min. For total 1000 and a
		// 40-character root description, the budget is 900; with 20 groups, 900/12=75 fails and
		// 900/11=81 passes, so 11 groups with 81 characters each are shown.
		for (int i = n; i >0; i--) {
			int nLength = total_template/i;
			if (nLength >min ) {
				// 少于最小值则错误的展示不全，保留前面的错误
				curTemplate=nLength;
				n=i;
				break;
			}
		}
		// If no count gives a share above min, only the first group's escaped description is
		// returned, without list markup, cut to total characters when longer.
		if (curTemplate<=min) {
			//一个都塞不下
			String desc = root.getChildren().get(0).getDescription();
			if (desc != null && total<=desc.length()) {
				return StringEscapeUtils.escapeHtml4(desc.substring(0, total));
			}
			//其他情况
			return StringEscapeUtils.escapeHtml4(desc);
		}
		String desc;
		int cnterror;
		StringBuilder errLine=new StringBuilder();
		StringBuilder sbName=new StringBuilder();
		for(int j=0;j<n;j++) {
			XbrlError c=root.getChildren().get(j);
			List<XbrlError> jobErrors = new LinkedList<XbrlError>();
			//错误数量
			cnterror = 0;
			errLine.setLength(0);
			for (XbrlError u : c.getChildren()) {
				switch (u.getLevel()) {
				case Fatal:
					// 致命错误追加标记后按错误处理
					if (u.getDescription() != null && !u.getDescription().endsWith("[*]")) {
						u.setDescription(u.getDescription() + "[*]");
					}
				case Error:
					jobErrors.add(0, u);
					cnterror++;
					break;
				default:
					jobErrors.add(u);
					break;
				}
			}
			if (shortMessage) {
				//简略过程：保留全部错误，总数不足5条时以其他消息补足
				int length = 5;
				if (length < cnterror) {
					length = cnterror;
				}
				if (length>0) {
					//转换为最后保留的索引
					length--;
				}
				int dt = jobErrors.size() - 1;
				//从最末尾开始清除索引大于length长度的值
				for (int i = dt; i > length; i--) {
					jobErrors.remove(i);
				}
			}
			//开始计算	
			if (curTemplate>min) {
				// At this point curTemplate is always above min, so each of the first n groups is
				// written.
				sbName.setLength(0);
				sbName.append("<li>").append(StringEscapeUtils.escapeHtml4(c.getDescription()));
				errLine.append(sbName);
				errLine.append("<ol style='margin-left: 10pt; padding-left: 10pt;'>");
				for (XbrlError jobError : jobErrors) {
					sbName.setLength(0);
					desc = jobError.getDescription();
					if (desc == null) {
						continue;
					}
					sbName.append("<li ");
					switch (jobError.getLevel()) {
					case Error:
					case Fatal:
						sbName.append("style='color:red'");
						break;
					}
					sbName.append(">");
					desc = StringEscapeUtils.escapeHtml4(desc).replaceAll("\n", "<br>");
					
					// The budget covers the escaped text and markup already in this group's line,
					// plus the item prefix and 10 for closing tags. For curTemplate 81, a
					// 40-character line and a 20-character prefix, n2 is 11, so a 30-character
					// description becomes its first 8 characters plus "...". At 3 or less, the
					// group's remaining items are skipped.
					int otherLength=(errLine.length()+sbName.length()+10);//计算后续需到达的长度
					int n2=curTemplate-otherLength;
					if (n2<=3) {
						//塞不下了的,则跳过
						break;
					}
					String sub;
					if (n2<desc.length()) {
						// 不足塞入（n2-3）的先塞，3为补充...，10为补充console的结束处
						sub = desc.substring(0, n2-3)+"...";
					}else {
						sub=desc;
					}
					sbName.append(sub);
					sbName.append("</li>");
					//正常一条错误添加完成后，清空之前的错误赋值
					errLine.append(sbName);
				}
				errLine.append("</ol>");
				errLine.append("</li>");
				sb.append(errLine);
			}
		}
		

		//以上是最大可以塞入多少错误的计算
		
		sb.append("</ul>");
		return sb.toString();
	}
	
	/**
	 * Returns "OK." when the tree is empty. Otherwise it lists each group description followed by
	 * its children, indented and cut at 500 characters. A blank line follows each child when the
	 * group catalog starts with the fixed prefix tested below.
	 */
	public String toText() {
		this.clearDetails();
		if (this.root.getChildren().size() == 0) {
			return "OK.";
		}
		StringBuilder sb = new StringBuilder();
		for (XbrlError c : this.root.getChildren()) {
			sb.append(c.getDescription()).append(XbrlEnviroment.NewLine);
			for (XbrlError u : c.getChildren()) {
				String desc = u.getDescription();
				if (desc != null && desc.length() > 500) {
					desc = desc.substring(0, 500) + "...";
				}
				sb.append("  ").append(desc).append(XbrlEnviroment.NewLine);
				if (c.getCatalog().startsWith("业务规则"))
				{
					sb.append(XbrlEnviroment.NewLine);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Demonstration: registers one error and prints its HTML and JSON. It also shows that
	 * splitPreserveAllTokens keeps empty tokens, producing six tokens for the sample string.
	 */
	public static void main(String[] args) {
		ValidateResult result = new ValidateResult();
		XbrlError error = new XbrlError();
		error.setCatalog("报告设置");
		error.setDescription("公司\"600600\"'代码错误");
		error.setLevel(MsgLevel.Error);
		result.registerError(error);
		System.out.println(result.toHtml());

		for (String p : StringUtils.splitPreserveAllTokens("CBM|B_ZQDM|B股代码||900914|", '|')) {
			System.out.println("--" + p);
		}
		System.out.println(result.toJson());
	}

	/**
	 * Sorting is turned off only when the report type starts with "ZG"; with no report set, the
	 * tree is sorted.
	 */
	public String toJson(boolean shortMessage) {
		boolean ok=false;
		if (this.report!=null) {
			String reportType= report.getReportSetting().getReportType();
			if (reportType!=null && reportType.indexOf("ZG")==0) {
				ok=true;
			}
		}
		
		return this.toJsonInternal(!ok,shortMessage);
	}
	
	/**
	 * 展示前移除报错消息中的多余换行
	 */
	public void normalizeMessage() {
        // CRLF is replaced before LF, so each line break becomes exactly one space.
        for (XbrlError item : this.errors) {
        	String desc=item.getDescription();
        	if (desc!=null && desc.contains("\n")) {
        		desc=StringUtils.replace(desc, "\r\n", " ");
        		desc=StringUtils.replace(desc, "\n", " ");
        		item.setDescription(desc);      		
        	}
        }
	}
	
	/**
	 * Looks up the JSON length keys from config.ini in the same way as toHtml, and delegates to
	 * toJsonLimited when a positive limit is found. Otherwise it prunes satisfied nodes, removes
	 * fact nodes unless extraInfoType is "KEEP_FACT_NODE", and optionally sorts.
	 */
	private String toJsonInternal(boolean sort,boolean shortMessage) {
		
		int maxLength=0;
		if (report!=null && report.getTemplate()!=null) {
			String name="validateResultNormalJsonMaxLength";
			if (shortMessage) {
				name="validateResultJsonMaxLength";
			}
			String configFile=StorageGate.makePath(report.getTemplate().getTemplateFullPath(),"config.ini");
			IniFile iniFile=new IniFile();
			if (new File(configFile).exists()) {
				try {
					iniFile.load(configFile);
					maxLength=Int32.parse(iniFile.getValue("common", name), 0);	
				}catch(Throwable t) {
				}
			}				
		}
		if (maxLength>0) {
			return this.toJsonLimited(sort, shortMessage, maxLength);
		}		
		this.clearDetails();
		try {
			this.root.removeSatisfiedOK();
			if(!StringUtils.equals("KEEP_FACT_NODE",this.getExtraInfoType())) {
				this.root.removeFactNodes();	
			}			
			if (sort) {
				this.root.sort();
			}
			StringBuilder sb = new StringBuilder();
			for (XbrlError c : this.root.getChildren()) {
				if (c.getChildren()==null ||c.getChildren().isEmpty()) continue;			//去除无错误信息的节点
				List<XbrlError> jobErrors = new LinkedList<XbrlError>();
				//错误数量
				int cnterror = 0;
				
				// Same errors-first ordering as in HTML, but here no "[*]" mark is added to fatal
				// messages.
				for (int m=1;m<=c.getChildren().size();m++) {
					XbrlError u = c.getChildren().get(m-1);
					switch (u.getLevel()) {
					case Fatal:
					case Error:
						jobErrors.add(0, u);
						cnterror++;
						break;
					default:
						jobErrors.add(u);
						break;
					}
				}
				
				if (shortMessage) {
					//简略过程：保留全部错误，总数不足5条时以其他消息补足
					int length = 5;
					if (length < cnterror) {
						length = cnterror;
					}
					if (length>0) {
						//转换为最后保留的索引
						length--;
					}
					// Entries beyond the kept index are removed from the group's own children, not
					// only from jobErrors, so the serialized tree loses them; errors are kept
					// first because of the reordering.
					int dt = jobErrors.size() - 1;
					//从最末尾开始清除索引大于length长度的值
					for (int i = dt; i > length; i--) {
						//修改源数据相关列表
						c.getChildren().remove(jobErrors.get(i));
					}
				}
				//给每条message添加序号 

				int size=c.getChildren().size();
				// Numbers each remaining child in tree order, so "x" becomes "1、x".
				for (int j=1;j<=size;j++) {
					XbrlError child=c.getChildren().get(j-1);
					sb.setLength(0);
					child.setDescription(sb.append(j).append("、").append(child.getDescription()).toString());
				}
				
			}
			if(tojsonInclusionAlways) {
				return JSonHelper.fromObjectAlways(this.root);
			}
			return JSonHelper.fromObject(this.root);	
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Budget is total minus 2 minus the root description length; each group gets a share that must
	 * exceed BASE.
	 */
	private String toJsonLimited(boolean sort,boolean shortMessage,int total) {
		int BASE = 50;//最小需要展示的长度
		int template=0;	//获取最初始错误结构体的长度
		String n1;
		n1=root.getDescription();
		if (StringUtils.isNotEmpty(n1)) {
			template=n1.length();
		}else {
			template=0;
		}
		int total_tem;
		
		this.clearDetails();
		try {
			this.root.removeSatisfiedOK();
			if(!StringUtils.equals("KEEP_FACT_NODE",this.getExtraInfoType())) {
				this.root.removeFactNodes();	
			}			
			if (sort) {
				this.root.sort();
			}
		
			StringBuilder sb = new StringBuilder();	
			//size为错误节点的数量
			int nOK=0;
			int errorSize=this.root.getChildren().size();
			int total_template=total-2-template;
			int curTemplate=total_template;
			// With more than one group, scans i from the group count downward, removing the group
			// at index i-1 while total_template/i is 50 or less. For a budget of 400 and 10
			// groups, indexes 9, 8 and 7 are removed, and 400/7 gives 57 per group. If no i
			// passes, one group is left with the whole budget.
			if (errorSize>1) {
				//存在两个错误的，需要计算折叠内容
				int n=errorSize;
				for(int i=n;i>0;i--) {
					int nLength = total_template/i;
					if (nLength >BASE ) {
						// 少于最小值则错误的展示不全，保留前面的错误
						curTemplate=nLength;
						break;
					}else {
						if (i-1>0) {
							//清除超出可以展示的错误信息
							this.root.getChildren().remove(this.root.getChildren().get((i-1)));
						}
					}
				}
			}	
			int jobErrors_1;
			//size错误分组的数量（即错误数量）
			XbrlError ele=null;
			List<XbrlError> EleRemove=new LinkedList<XbrlError>();
			for (Iterator<XbrlError> iterator = this.root.getChildren().iterator(); iterator.hasNext();) {
				ele = iterator.next();
			
				//如果没有子节点，则不展示
				if (ele.getChildren()==null ||ele.getChildren().isEmpty()) continue;			//去除无错误信息的节点

				//错误数量
				jobErrors_1 = Math.min(ele.getChildren().size(),5);
				// Each group may show up to five children; the header costs its description length
				// plus 2.
				total_tem=curTemplate;
				//先计算表头的字段信息
				
				String description= ele.getDescription();
				if (description!=null) {
					nOK=description.length();
					}else {
						nOK=0;
					}
				// Groups whose header alone exceeds the share are queued and removed after the
				// loop, because removing them while iterating would break the iterator.
				// fitChildren then receives the full share, not the amount left after the header.
				total_tem-=(nOK+2);	//计算头部信息
				if (total_tem<0) {
					//头部信息都添加不了的，不添加进去
					EleRemove.add(ele);
					continue;
				}
				//存放某项错误需要展示信息中要除去的索引值
				fitChildren(shortMessage, jobErrors_1, curTemplate, ele);

				//给每条message添加序号 

				int size=ele.getChildren().size();
				// Only children that survived fitChildren are numbered.
				for (int j=1;j<=size;j++) {
					XbrlError child=ele.getChildren().get(j-1);
					//添加一个序号
					sb.setLength(0);
					sb.append(j).append("、");
					String description1 = child.getDescription();
					// Skips numbering when the description already starts with the same "j、"
					// prefix, so rendering twice does not stack prefixes.
					if(description1!=null && !description1.startsWith(sb.toString())) {
						child.setDescription(sb.append(description1).toString());
					}
				}
				
			}
			// Removal runs from the end of the queue, after iteration has finished.
			if (EleRemove!=null && EleRemove.size()>0) {
				for(int i=EleRemove.size()-1;i>=0;i--) {
					//修改源数据相关列表
					this.root.getChildren().remove(EleRemove.get(i));
				}
			}
			if(tojsonInclusionAlways) {
				return JSonHelper.fromObjectAlways(this.root);
			}
			return JSonHelper.fromObject(this.root);
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Acts only in shortMessage mode with a positive budget and at least one child. It keeps the
	 * first length children in errors-first order, then estimates the space used: header+2 plus
	 * ("j、"+description)+2 for each child. If this exceeds the budget, it recurses with length-1.
	 * With a 10-character header, a budget of 57 and 20-character entries, 3 entries need 78, so
	 * it drops to 2 entries, which need 56.
	 */
	private void fitChildren(boolean shortMessage,int length,int total_tem,XbrlError ele) {

		if(null!=ele && total_tem>0 && ele.getChildren().size()>0) {
			if (length<0) {
				return ;
			}
			List<XbrlError> jobErrors = new LinkedList<XbrlError>();
			int cnterror = 0;
			int dt;
			for (int m=1;m<=ele.getChildren().size();m++) {
				XbrlError u = ele.getChildren().get(m-1);
				switch (u.getLevel()) {
				case Fatal:
				case Error:
					jobErrors.add(0, u);
					cnterror++;
					break;
				default:
					jobErrors.add(u);
					break;
				}
			}
			if (shortMessage) {
				//如果是简略过程，则展示length条为上限
				int errorTemplate;
				String description = ele.getDescription();
				if (description!=null) {
					errorTemplate=description.length();
				}else {
					errorTemplate=0;
				}

				// A length of 0 turns into index -1, so every child is removed.
				int lastIndex=length;
				if (lastIndex>=0) {
					//转换为最后保留的索引
					lastIndex--;
				}
				dt = jobErrors.size() - 1;
				//从最末尾开始清除索引大于lastIndex的值
				for (int i = dt; i > lastIndex; i--) {
					//修改源数据相关列表
					ele.getChildren().remove(jobErrors.get(i));
				}

				//开始计算
				int lengthUse=errorTemplate+2;
				StringBuilder temString=new StringBuilder();
				int lengthAll=ele.getChildren().size();
				for(int j=1;j<=lengthAll;j++) {
					XbrlError child=ele.getChildren().get(j-1);
					temString.setLength(0);
					temString.append(j).append("、").append(child.getDescription());
					// When only one entry may be shown and it still overflows, the description is
					// cut to the budget minus header+7 characters, and "..." is appended.
					if (length == 1 && ((errorTemplate + 7 + temString.length()) > total_tem)) {
						//当展示的上限只有1条时，展示不了完成的下所有的则进行过度。
						int val1=total_tem-(errorTemplate+7);
						if (val1>0) {
							temString.setLength(0);
							temString.append(child.getDescription()).setLength(val1);
							temString.append("...");
							child.setDescription(temString.toString());
						}
					}
					lengthUse+=(temString.length()+2);	//计算同等级的错误信息所用到的长度,在剩余的两个错误之中超出长度部分
				}
				if ((lengthUse>total_tem) &&(length>=1) ) {
					fitChildren(shortMessage,length-1,total_tem,ele);
				}
			}
			
		}
		
	}

	/**
	 * Same as toJson(false): full messages, sorted unless the report type starts with "ZG".
	 */
	public String toJson() {
		boolean ok=false;
		if (this.report!=null) {
			String reportType= report.getReportSetting().getReportType();
			if (reportType!=null && reportType.indexOf("ZG")==0) {
				ok=true;
			}
		}
		
		return this.toJsonInternal(!ok,false);
	}
	
	/**
	 * Builds a separate root with level grouping and the same error pages, appends e.clone() of
	 * each registered error, and prunes, sorts and serializes that root rather than this.root.
	 * Fact nodes are removed here regardless of extraInfoType.
	 */
	public String toJson3Class() {
		this.clearDetails();
		XbrlErrorRoot r = new XbrlErrorRoot(this);
		r.setLevelGroup(true);
		r.setErrorPages(this.root.getErrorPages());
		for (XbrlError e : this.errors) {
			r.appendChild(e.clone());
		}
		r.removeSatisfiedOK();
		r.removeFactNodes();
		r.sort();
		return JSonHelper.fromObject(r);
	}
	
	/**
	 * Mirrors registerError: fatal decrements both fatal and error counts. A null error changes
	 * nothing, because unregisterError returns early.
	 */
	void removeError(XbrlError err)
	{
		if (err!=null){
			switch(err.getLevel()){
				case Fatal:
					this.fatalCount--;
					this.errorCount--;
					break;
				case Error:
					this.errorCount--;
					break;
				case Warning:
					this.warningCount--;
					break;
				case Note:
					this.noteCount--;
					break;
			}
		}
		this.unregisterError(err);
	}
	
	/**
	 * Counts by level, then appends with no rule id.
	 */
	void registerError(XbrlError err) {
		if (err!=null){
			switch(err.getLevel()){
				case Fatal:
					this.fatalCount++;
					this.errorCount++;
					break;
				case Error:
					this.errorCount++;
					break;
				case Warning:
					this.warningCount++;
					break;
				case Note:
					this.noteCount++;
					break;
			}
		}
		appendError(err, null);
	}
	
	/**
	 * Skips null and errors already in the flat list, using equals, so duplicates are neither
	 * buffered nor added to the tree.
	 */
	private void appendError(XbrlError err,String ruleId) {
		if (err==null) return;
		if (this.errors.contains(err)) return;
		
		String desc=err.getDescription();
		// Drops everything up to and including the first "|||", so "A|||B" becomes "B" before
		// buffering and display.
		int index=(desc!=null)?desc.indexOf("|||"):-1;
		if (index!=-1) {
			desc=desc.substring(index+3);
			err.setDescription(desc);
		}
		
		this.textBuffer.append(err.getDescription()).append(XbrlEnviroment.NewLine);

		this.errors.add(err); // 加入形式错误报告列表
		// 合并检查节点->父级
		this.root.appendChild(err);
		
		// The inner message is resolved with the rule id after the error joins the tree; its
		// target fact reference is then cleared.
		if (err.getInnerMessage()!=null) {
			err.setRadius(err.getInnerMessage().getRadius());
			err.resolveInnerMessage(this,ruleId);
			err.getInnerMessage().setTargetFact(null);
		}

	}

	/**
	 * The tree node is removed only when the error is in the flat list, keeping the two in step.
	 */
	private void unregisterError(XbrlError err) {
		if (err == null)
			return;
		if (this.errors.contains(err)) {
			this.errors.remove(err);
			this.root.removeChild(err);
		}
	}

	private String templateIndustry;
	public String getTemplateIndustry()
	{
		return this.templateIndustry;
	}
	
	public void setTemplateIndustry(String value)
	{
		this.templateIndustry=value;
	}
	
	/**
	 * Plain-text log of every appended description, one per line.
	 */
	StringBuilder textBuffer = new StringBuilder();

	/**
	 * Flat list that runs parallel to root's tree; its membership drives duplicate checks and
	 * removal.
	 */
	private List<XbrlError> errors = new ArrayList<XbrlError>(); // 形式错误报告列表
	List<XbrlError> getErrorList() {
		return errors;
	}

	/**
	 * Returns a new array each call; changes to it do not alter the list.
	 */
	public XbrlError[] getErrors(boolean reserved) {
		return (errors != null) ? errors.toArray(new XbrlError[0]) : new XbrlError[0];
	}

	public boolean hasError() {
		if (this.errorCount>0) return true;
		
		return false;
	}
	
	public boolean hasWarning() {
		if (this.warningCount>0) return true;
				
		return false;
	}
	
	public boolean hasFatalError() {
		if (this.fatalCount>0) return true;
		return false;
	}

	private boolean show;

	boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	// ////////////////////////////////////////////////////////////////////
	/**
	 * 获取验证过程收集到的标签列表.
	 */
	public Set<String> getErrorTags() {
		return errorTags;
	}

	/**
	 * Filled by addErrorWithReturn with control tags and fact tags only while traceErrorTags is
	 * true.
	 */
	final Set<String> errorTags = new HashSet<String>();

	boolean traceErrorTags;

	/**
	 * 是否采集错误报告的标签.
	 */
	public void traceErrorTags(boolean trace) {
		this.traceErrorTags = trace;
	}

	//////////////////////////////////////////////////////////////////////////
	//数据接口协议
	/**
	 * 消息分隔特殊字符
	 */
	private	boolean useFormulaSeparator;
	
	private	boolean compareSuffixType;

	// 公式消息分隔符
	private	String messageSeparator;
	private String partSeparator;
	private String suffixType;	//以compare结尾或者以data结尾

	private String rowSeparator;
	/**
	 * Reads the separators from system properties, with defaults. compareSuffixType is true only
	 * for the exact value "compare", and a message separator of "NO" turns protocol parsing off.
	 */
	private void initSettings() {
		this.messageSeparator = System.getProperty("__formula.message.seperator", "///");
		this.rowSeparator=System.getProperty("__formula.row.seperator", "|#ROW#|");
		this.partSeparator = System.getProperty("__formula.part.seperator", "|");
		this.suffixType=System.getProperty("__formula.suffix.type", "compare");
		this.compareSuffixType="compare".equals(this.suffixType);

		if ("NO".equals(messageSeparator)) {
			this.useFormulaSeparator = false;
		} else {
			this.useFormulaSeparator = true;
		}
	}

	/**
	 * 解析比较类型消息
	 * @param e
	 */
	private boolean parseCompareMessage(XbrlMessage e) {
		// Parses text followed by messageSeparator and segments of the form
		// type|code|label|wordValue|compareValue, with the defaults. "Bad///T|C1|Name|10|12"
		// yields a WordItem of type T, code C1, label Name, word value 10 and compare value 12.
		// The return value tells the caller the message was consumed and needs no XbrlError.
		if (!compareSuffixType) return false;
		
		String desc=e.getMessage();
		int index=-1;
		// If nothing after the separator contains partSeparator, the message is treated as
		// ordinary text.
		if (desc!=null && (index=desc.indexOf(this.messageSeparator))!=-1){
			String suffix=desc.substring(index);
			if(!suffix.contains(this.partSeparator)) {
				return false;
			}
			boolean displayOnly=false;			
			String[] parts =StringUtils.splitByWholeSeparator(suffix, this.messageSeparator);
			for(String item:parts) {
				item=item.trim();
				if (!StringUtils.isEmpty(item)) {
					// Empty fields are kept so positions stay fixed: "T||L" gives an empty code
					// and label L.
					String[] vs = StringUtils.splitPreserveAllTokens(item, this.partSeparator);
					WordItem wi = new WordItem();
					// 必须的字段
					wi.setCompareType(vs[0]); // 比较文本类型
					wi.setPriority(2);
					if(vs.length>1) {
						wi.setCode(vs[1]);//文档标签
					}
					if(vs.length>2) {
						wi.setLabel(vs[2]);//文档标签
					}
					if(vs.length>3) {
						wi.setWordValue(vs[3]);//Word值
						displayOnly=true;
					}
					if(vs.length>4) {
						wi.setCompareValue(vs[4]);//比较值
					}
					switch (e.getLevel()) {
					case Fatal:
					case Error:
						wi.setLevel("Error");
						break;
					case Warning:
						wi.setLevel("Warn");
						break;
					case Note:
						wi.setLevel("Warn");
						break;
					case Info:
					case OK:
						wi.setLevel("OK");
						break;
					default:
						wi.setLevel(e.getLevel().toString());
						break;
					}
					this.addWordItem(wi);					
				}
			}//end for
			
			// Once any segment carries a word value, the message is cut back to the text before
			// the first separator, unless in debug mode.
			if (displayOnly && !this.debugChannel) {
				e.setMessage(desc.substring(0, index).trim());
				// 构成完整数据对象后,返回true,不再进入系统消息
			}
			
			// Consumed when, outside debug mode, no text remains or the level is OK; otherwise the
			// message also becomes an error.
			if(!debugChannel && (StringUtils.isEmpty(e.getMessage()) || e.getLevel() == MsgLevel.OK)) {
				return true;	
			}
			
			return false;
		}
		return false;
	}
	
	/**
	 * 解析数据类型消息
	 * @param e
	 */
	private boolean parseDataMessage(XbrlMessage e) {
		// Builds one table and one row. Segments containing rowSeparator name the table from field
		// 3 and register it; other segments with at least four fields put field 1 to trimmed field
		// 3 into the row.
		if (!compareSuffixType) return false;
		String desc=e.getMessage();
		int index=-1;
		if (desc!=null && (index=desc.indexOf(this.messageSeparator))!=-1){
			String suffix=desc.substring(index);
			if(!suffix.contains(this.partSeparator)) {
				return false;
			}
			boolean displayOnly=false;			
			String[] parts =StringUtils.splitByWholeSeparator(suffix, this.messageSeparator);
			
			WdDataResponse response=new WdDataResponse();
			WdDataTable table=new WdDataTable();
			WdDataRow row=new WdDataRow();
			
			for(String item:parts) {
				item=item.trim();
				if (!StringUtils.isEmpty(item)) {
					String[] vs = StringUtils.splitPreserveAllTokens(item, this.partSeparator);
					if (item.indexOf(this.rowSeparator)!=-1) {
						//行分隔标签
						if(vs.length>3) {		
							String tableName=(vs[3]!=null)?vs[3].trim():"";
							table.setTableName(tableName);
							response.put(tableName, table);
						}
					}
					else {					
						if(vs.length>3) {
							String value=(vs[3]!=null)?vs[3].trim():"";
							value=CLRString.trim(value);
							row.put(vs[1],value );
						}					
					}//End if:是行分隔符或数值
				}
			}//end for			
			// The single row is added after all segments are read. If no segment named a table,
			// the response stays empty and mergeDataResponse ignores it, so the row is discarded.
			table.add(row);
			this.mergeDataResponse(response);
			if (displayOnly && !this.debugChannel) {
				e.setMessage(desc.substring(0, index).trim());
				// 构成完整数据对象后,返回true,不再进入系统消息
			}
			
			if(!debugChannel && (StringUtils.isEmpty(e.getMessage()) || e.getLevel() == MsgLevel.OK)) {
				return true;	
			}
			
			return false;
		}
		return false;
	}
	
	/**
	 * Same as addErrorWithReturn, without the result.
	 */
	public void addError(XbrlMessage e,String controlTag) {
		this.addErrorWithReturn(e, controlTag);
	}
	
	/**
	 * Returns null when e is null or when a protocol parser consumes the message. In that case the
	 * early return also skips the level counters and catalog lists below.
	 */
	public XbrlError addErrorWithReturn(XbrlMessage e,String controlTag) {
		XbrlError error=null;
		if (e!=null) {
			//解析数据报文协议
			if (this.useFormulaSeparator) {
				// Messages containing the row separator go only to data parsing; all others with
				// text go to compare parsing.
				String desc=e.getMessage();
				if (desc!=null && desc.indexOf(this.rowSeparator)!=-1) {
					if(this.parseDataMessage(e)) {
						return error;
					}
				}
				else if(desc!=null && this.parseCompareMessage(e)) {
					return error;
				}
			}
			error = new XbrlError();
			error.setDescription(e.getMessage());
			error.setLevel(e.getLevel());
			// A control tag gives the default locator "tag!", which later branches may replace.
			if (!StringUtils.isEmpty(controlTag)) {
				error.setLocator(controlTag + "!");
				if (this.traceErrorTags) {
					this.errorTags.add(controlTag);
				}
			}
			
			if (e.getTargetFact()!=null) {
				//错误上下文
				String tag= e.getTargetFact().getAttributeValue(ReportConstants.tag);
				if (this.traceErrorTags) {
					if (!StringUtils.isEmpty(tag)) {
						this.errorTags.add(tag);
					}
				}
				// When the fact has no tag attribute, the message tag's string form is used. With
				// tag T1 and id f3 the locator is "T1!f3"; ids starting with "__TMP" are left out.
				if (tag==null) {
					tag=e.getTag()!=null?"" + e.getTag():null;
				}
				String id=e.getTargetFact().getAttributeValue(ReportConstants.id);
				String locator = tag + "!";
				if (!StringUtils.isEmpty(id)) {
					if (!id.startsWith("__TMP")) {
						locator+= id;
					}
				}
				error.setLocator(locator);
				//TESTPOINT::如果是tag且带有#
				String add=null;
				if (e.getTag() instanceof String) {	
					add=(String)e.getTag();
				}
				// A String tag containing both '#' and '!' overrides the locator built from the
				// fact.
				if (add!=null && add.contains("#") && add.contains("!")) {
					error.setLocator(add);
				}
				//end
				String xlLocator=(String)e.getTargetFact().getAttributeValue(WordDocument.gbcAddr);
				// The fact's gbcAddr attribute, when present, is kept as a separate locator.
				if (!StringUtils.isEmpty(xlLocator)) {
					error.setXlLocator(xlLocator);
				}
			}
			else if (e.getTag() instanceof DuplicateItem) {
				// Joins tag!id for each fact with a non-empty tag, separated by "|", as in
				// "A!1|B!2".
				DuplicateItem dc=(DuplicateItem)e.getTag();
				StringBuilder sb = new StringBuilder();
		        for (DuplicateSubItem item : dc.getSubItems())
		        {
                     Fact f=item.getFact();
		             if (f!=null) {
		            	 String tag = f.getAttributeValue(ReportConstants.tag);
		            	 String id = f.getAttributeValue(ReportConstants.id);
		            	 if (!StringUtils.isEmpty(tag)) {
							if (this.traceErrorTags) {
				                 this.errorTags.add(tag);
							}
							if (sb.length()>0) {
								sb.append("|");
							}
							sb.append(tag).append("!").append(id);
						}
					}
				}
		        error.setLocator(sb.toString());
			}
			else if (e.getTag() instanceof CalcDetail) {
				// Puts the target fact first, then each contributing fact, in the same tag!id
				// format.
				CalcDetail dc=(CalcDetail)e.getTag();
				StringBuilder sb = new StringBuilder();
				if (dc.getTarget()!=null) {
	            	 Fact f=dc.getTarget();
					String tag = f.getAttributeValue(ReportConstants.tag);
					if (!StringUtils.isEmpty(tag)) {
						if (this.traceErrorTags) {
							this.errorTags.add(tag);
						}
		            	String id = f.getAttributeValue(ReportConstants.id);
						sb.append(tag).append("!").append(id);
					}
					//设置定位
					String xlLocator=(String)f.getAttributeValue(WordDocument.gbcAddr);
					if (!StringUtils.isEmpty(xlLocator)) {
						error.setXlLocator(xlLocator);
					}
				}

		        for (CalcDetail.Contribution item : dc.getChildFacts())
		        {
                     Fact f=item.getFact();
		             if (f!=null) {
		            	 String tag = f.getAttributeValue(ReportConstants.tag);
		            	 String id = f.getAttributeValue(ReportConstants.id);
		            	 if (!StringUtils.isEmpty(tag)) {
							if (this.traceErrorTags) {
								this.errorTags.add(tag);
							}
							if (sb.length()>0) {
								sb.append("|");
							}
							sb.append(tag).append("!").append(id);
						}
					}
				}
		        error.setLocator(sb.toString());
			}
			else if (e.getTag() instanceof String) {
				// 处理提供的字符串
				String culocator=(String)e.getTag();
				// A string containing '!' is used as is when there is no control tag. Otherwise a
				// control tag wins, and a plain string is used only if no locator is set yet.
				boolean existsSeperator=culocator.contains("!");
				
				if(existsSeperator && StringUtils.isEmpty(controlTag)) {
					error.setLocator((culocator.contains("!"))?culocator:(controlTag+"!"));	
				}
				else if (!StringUtils.isEmpty(controlTag)) {
					//对于携带分隔符!的,如果规则编号不为空,则替换为规则编号
					error.setLocator(controlTag + "!");
				} else if (!StringUtils.isEmpty(culocator)) {
					if(StringUtils.isEmpty(error.getLocator())) {
						error.setLocator(culocator);	
					}
				}
			}
			
			// Final fallback, so any message with a control tag gets at least "tag!".
			if (StringUtils.isEmpty(error.getLocator()) && !StringUtils.isEmpty(controlTag)) {
				error.setLocator(controlTag + "!");
			}
			
			error.setInnerMessage(e);

			// The builder sees the error before appendError strips "|||" text and resolves the
			// inner message.
			if(error!=null && this.reportBuilder!=null) {
				this.reportBuilder.reportError(error, e, controlTag);
			}
			this.appendError(error,controlTag);

			if (e!=null){
				CalcDetail detail=null;
				if (e.getTag() instanceof CalcDetail){
					detail=(CalcDetail)e.getTag();
				}
				// Only CalcDetail tags are handled; they are kept for clearDetails or cleared at
				// once.
				if (detail!=null){
					if (this.collectCalcDetails) {
						this.calcDetails.add(detail);	
					}else {
						detail.clear();	
					}
				}
			}
		}
		
		// Counting happens here because appendError does not count; registerError is not used on
		// this path.
		if (e!=null) {
			switch (e.getLevel()) {
			case Fatal:
				errorCount++;
				fatalCount++;
				break;
			case Error:
				errorCount++;
				break;
			case Warning:
				warningCount++;
				break;
			case Note:
				noteCount++;
				break;
			}
		}
		
		if (e!=null) {
			// Exact, case-sensitive catalog match: DIM/XDT and XBRL messages go to
			// instanceMessages when their component is "instance", otherwise to their own list.
			// Formula, FORMULA and RULE go to formulaMessages, and other catalogs are not listed.
			String catalog=e.getCatalog();
			XbrlMessage m=e;
			if (StringUtils.equals(catalog,"DIM") ||StringUtils.equals(catalog,"XDT")) {
				if ( StringUtils.equals(m.getComponent(),"instance")) {
					this.instanceMessages.add(m);
				}else {
					this.dimXdtMessages.add(m);	
				}				
			}
			else if (StringUtils.equals(catalog,"XBRL")) {
				if ( StringUtils.equals(m.getComponent(),"instance")) {
					this.instanceMessages.add(m);
				}else {
					this.xbrlMessages.add(m);	
				}	
			}
			else if (StringUtils.equals(catalog,"Formula")||StringUtils.equals(catalog,"FORMULA")||StringUtils.equals(catalog,"RULE")) {
				this.formulaMessages.add(m);
			}
		}
		return error;
	}
	
	
	private List<ValueChangeInfo> autoChangeValues=new ArrayList<ValueChangeInfo>();
	/**
	 * Excluded from JSON output.
	 */
	@JsonIgnore
	public List<ValueChangeInfo> getAutoChangeValues() {
		return autoChangeValues;
	}

	// ////////////////////////////////////////////////////////////////////
	//形式校验的报告
	private IReport report;
	/**
	 * When set, its report type controls sorting, and its template path locates config.ini.
	 */
	public IReport getReport(){
		return this.report;
	}
	public void setReport(IReport report){
		this.report=report;
	}
	
	/**
	 * 存在错误时的停止原因.
	 */
	private String stopMessage;
	/**
	 * A non-empty stop message replaces the counts summary in the JSON description.
	 */
	public String getStopMessage() {
		return stopMessage;
	}

	public void setStopMessage(String stopMessage) {
		this.stopMessage = stopMessage;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Calculation
	//存放数据绑定的详情
	private List<CalcDetail> calcDetails=new ArrayList<CalcDetail>();
	
	/**
	 * Includes fatal errors, since they also increment errorCount.
	 */
	public int getError(){
		return this.errorCount;
	}
	
	/**
	 * Word插件界面要显示的信息.
	 */
	private List<WordItem> wordItems;
	/**
	 * Built up from wordItems by getDataResponse, or from parsed data messages by
	 * mergeDataResponse.
	 */
	private WdDataResponse dataResponse;
	private List<String> selectMessages;
	
	public void addProcessResult(String code,Object value)
	{
		// root is set in the constructor, so this check only matters if the field were cleared.
		if(this.root!=null)
		{
			this.root.addProcessResult(code, value);
		}
	}
	
	private String extraInfoType;
	public void setExtraInfoType(String type)
	{
		this.extraInfoType=type;
	}
	
	public String getExtraInfoType()
	{
	  return this.extraInfoType;	
	}
	 
	/**
	 * Excluded from JSON output; addLogMessage ignores empty text.
	 */
	@JsonIgnore
	public List<String> getLogMessages(){
		return this.logMessages;
	}
	
	public void addLogMessage(String message) {
		if(!StringUtils.isEmpty(message)) {
			this.logMessages.add(message);
		}		
	}

}
