/*
 * Holds the record of one processing task as plain fields: request, start and end times, a
 * directory and request and response XML file names, report type, period and industry, document
 * paths, summary and remark text, status, and identifiers for files, the zip package, attachments
 * and the source system. Each field has a getter and a setter that store and return the value as
 * given, with one exception: setResultType replaces a null or empty value with WAITING. The field
 * also starts as WAITING, so getResultType never returns null or an empty string. All other fields
 * stay null until they are set.
 */
package org.dalvibex.word.common.db;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TraceMemo  {

	/**任务开始时间*/
	private Date processStartTime;

	/**任务结束时间*/
	private Date processEndTime;

	/**发出请求时间*/
	private Date requestTime;

	/**WORD文档存放目录*/
	private String validateDir;

	/**发起校验请求的XML文件名*/
	private String validateReqFile;

	/**校验完成回传响应的XML文件名*/
	private String validateResFile;

	/**
	 * Boxed, so null means no count was set, which is distinct from zero.
	 */
	private Integer wordFileCount;

	/**任务处理结果*/
	private String resultType = "WAITING";

	/**结果描述*/
	private String resultMessage;

	/**报告类型*/
	private String reportType;

	/**报告期*/
	private Date reportEndTime;

	/**行业*/
	private String industry;

	/**Wrod文档端口路径*/
	private String wordDoc;

	/**HTML文档端口路径*/
	private String htmlDoc;

	/**XBRL文档端口路径*/
	private String xbrlDoc;

	/**摘要信息*/
	private String intoMemo;

	/**备注信息*/
	private String memo;

	/**业务流水号*/
	private String fileId;

	private Date anDate;

	/**上报时间*/
	private Date commitTime;

	/**任务处理状态*/
	private Integer state;

	/**业务流水号类型*/
	private String fileIdType;

	/**xbrlzip包的业务流水号*/
	private String xbrlZipFileId;

	/**部门编码*/
	private String deptCode;

	/**来源系统信息*/
	private String sourceSystem;

	/**外部申请File标识*/
	private String reqFileId;

	/**上报结果File标识*/
	private String resultFileId;

	/** 产品代码 */
	private String detailCode;

	/**关联附件业务流水号*/
	private String attachFileId;

	public Date getProcessStartTime() {
		return processStartTime;
	}
	public void setProcessStartTime(Date processStartTime) {
		this.processStartTime = processStartTime;
	}
	public Date getProcessEndTime() {
		return processEndTime;
	}
	public void setProcessEndTime(Date processEndTime) {
		this.processEndTime = processEndTime;
	}
	public Date getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}
	public String getValidateDir() {
		return validateDir;
	}
	public void setValidateDir(String validateDir) {
		this.validateDir = validateDir;
	}
	public String getValidateReqFile() {
		return validateReqFile;
	}
	public void setValidateReqFile(String validateReqFile) {
		this.validateReqFile = validateReqFile;
	}
	public String getValidateResFile() {
		return validateResFile;
	}
	public void setValidateResFile(String validateResFile) {
		this.validateResFile = validateResFile;
	}
	public Integer getWordFileCount() {
		return wordFileCount;
	}
	public void setWordFileCount(Integer wordFileCount) {
		this.wordFileCount = wordFileCount;
	}
	public String getResultType() {
		return resultType;
	}
	public void setResultType(String resultType) {
		// Null and "" become WAITING; a blank value such as " " is stored as given, since
		// StringUtils.isEmpty does not trim.
		if(StringUtils.isEmpty(resultType)){
			resultType="WAITING";
		}
		this.resultType = resultType;
	}
	public String getResultMessage() {
		return resultMessage;
	}
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public Date getReportEndTime() {
		return reportEndTime;
	}
	public void setReportEndTime(Date reportEndTime) {
		this.reportEndTime = reportEndTime;
	}
	public String getIndustry() {
		return industry;
	}
	public void setIndustry(String industry) {
		this.industry = industry;
	}
	public String getWordDoc() {
		return wordDoc;
	}
	public void setWordDoc(String wordDoc) {
		this.wordDoc = wordDoc;
	}
	public String getHtmlDoc() {
		return htmlDoc;
	}
	public void setHtmlDoc(String htmlDoc) {
		this.htmlDoc = htmlDoc;
	}
	public String getXbrlDoc() {
		return xbrlDoc;
	}
	public void setXbrlDoc(String xbrlDoc) {
		this.xbrlDoc = xbrlDoc;
	}
	public String getIntoMemo() {
		return intoMemo;
	}
	public void setIntoMemo(String intoMemo) {
		this.intoMemo = intoMemo;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String	 memo) {
		this.memo = memo;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public Date getAnDate() {
		return anDate;
	}
	public void setAnDate(Date anDate) {
		this.anDate = anDate;
	}
	public Date getCommitTime() {
		return commitTime;
	}
	public void setCommitTime(Date commitTime) {
		this.commitTime = commitTime;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public String getFileIdType() {
		return fileIdType;
	}
	public void setFileIdType(String fileIdType) {
		this.fileIdType = fileIdType;
	}
	public String getXbrlZipFileId() {
		return xbrlZipFileId;
	}
	public void setXbrlZipFileId(String xbrlZipFileId) {
		this.xbrlZipFileId = xbrlZipFileId;
	}
	public String getDeptCode() {
		return deptCode;
	}
	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
	public String getSourceSystem() {
		return sourceSystem;
	}
	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}
	public String getReqFileId() {
		return reqFileId;
	}
	public void setReqFileId(String reqFileId) {
		this.reqFileId = reqFileId;
	}
	public String getResultFileId() {
		return resultFileId;
	}
	public void setResultFileId(String resultFileId) {
		this.resultFileId = resultFileId;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public String getAttachFileId() {
		return attachFileId;
	}

	public void setAttachFileId(String attachFileId) {
		this.attachFileId = attachFileId;
	}
}
