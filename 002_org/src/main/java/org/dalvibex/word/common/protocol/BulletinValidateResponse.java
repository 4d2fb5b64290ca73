/*
 * Gathers the outcome of validating one bulletin: its overall result and message, one
 * ValidateFileResult per attached file, and merged word items, data response entries and HTML
 * fragments. The add methods merge incoming data into this object and skip entries already
 * present. writeSummaryRow writes one row for the whole bulletin, and writeFileRows writes a row
 * per file, using ids after the one the caller gave the summary row. getValidateReport joins the
 * per-file reports into one string, as HTML when any file has HTML and otherwise as a JSON array.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.dalvibex.word.common.util.JSonHelper;

public class BulletinValidateResponse{
	private String bulletinID;
	private String validateID;
	private String companyCode;
	private int validateFileCount;
	private String summaryMessage;
	/**
	 * While the result stays WAITING, writeSummaryRow writes only the five basic columns.
	 */
	private ValidateResultType validateResult = ValidateResultType.WAITING;
	private List<ValidateFileResult> attachments;
	
	private List<WordItem> wordItems;
	
	private WdDataResponse dataResponse;
	
	private List<HtmlFragment> htmlFragments;
	
	/**
	 * Only the full HTML is checked, not the short variant. It returns as soon as one attachment
	 * has non-empty HTML.
	 */
	private boolean hasValidateHtml() {
		if(this.getAttachments().size() > 0) {
			for(int j=0;j<getAttachments().size();j++){
				ValidateFileResult fileResult = this.getAttachments().get(j);
				if(!StringUtils.isEmpty(fileResult.getValidateHtml())) {
					return true;
				}
			}
		}
		return false;
	}

	public String getValidateID() {
		return validateID;
	}

	public void setValidateID(String validateID) {
		this.validateID = validateID;
	}
	
	public String getBulletinID() {
		return bulletinID;
	}

	public void setBulletinID(String bulletinID) {
		this.bulletinID = bulletinID;
	}
	
	public int getValidateFileCount() {
		return validateFileCount;
	}

	public void setValidateFileCount(int validateFileCount) {
		this.validateFileCount = validateFileCount;
	}
	
	public ValidateResultType getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultType validateResult) {
		this.validateResult = validateResult;
	}
	
	/**
	 * Creates and keeps the list on first access, so callers never get null and items they add to
	 * it persist.
	 */
	public List<ValidateFileResult> getAttachments() {
		if (attachments == null)
			attachments = new ArrayList<ValidateFileResult>();
		return attachments;
	}

	public void setAttachments(List<ValidateFileResult> attachments) {
		this.attachments = attachments;
	}	

	public String getSummaryMessage() {
		return summaryMessage;
	}

	public void setSummaryMessage(String summaryMessage) {
		this.summaryMessage = summaryMessage;
	}
	
	public String getValidateReport() {
		return getValidateReport(false);
	}
	
	/**
	 * Uses two passes. The first sums a capacity estimate (report length plus title length plus 20
	 * for the wrapper markup) and decides the format. The second writes the output. A file counts
	 * toward jsonLen only when it has no HTML. Example: file A has 100 chars of HTML and a 5-char
	 * title, and file B has only 50 chars of JSON and a 3-char title. Then htmlLen is 125 and
	 * jsonLen is 73, HTML mode wins, and B's JSON is left out. With no report text at all the
	 * result is an empty string. Every file that has report text must have a non-null title.
	 */
	public String getValidateReport(boolean summay) {
		int htmlLen = 0, jsonLen = 0;
		int count = this.getAttachments().size();
		for(int j=0;j<count;j++){
			ValidateFileResult fileResult = this.getAttachments().get(j);
			String html = summay ? fileResult.getShortValidateHtml() : fileResult.getValidateHtml();
			if(!StringUtils.isEmpty(html)){
				htmlLen += html.length() + fileResult.getFileTitle().length() + 20;
			} else {
				html = summay ? fileResult.getShortValidateJson() : fileResult.getValidateJson();
				if(!StringUtils.isEmpty(html)){
					jsonLen += html.length() + fileResult.getFileTitle().length() + 20;
				}
			}
		}
		
		// The capacity is only a starting size, because StringBuilder grows past it when needed.
		StringBuilder sb = new StringBuilder(htmlLen > 0 ? htmlLen : jsonLen);
		if(htmlLen > 0){
			sb.append("<span class='bulletin-validate-report'>");
			for(int j=0;j<count;j++){
				ValidateFileResult fileResult = this.getAttachments().get(j);
				String html = summay ? fileResult.getShortValidateHtml() : fileResult.getValidateHtml();
				if(!StringUtils.isEmpty(html)){
					sb.append("<span class='file-report'>");
					// A title line is added only when there are two or more attachments. The title
					// is HTML-escaped, while the report HTML is appended unchanged.
					if(count > 1){
						String fileTitle = StringEscapeUtils.escapeHtml4(fileResult.getFileTitle());
						sb.append("<div class='file-title'>“").append(fileTitle).append("”验证结果：</div>");
					}
					sb.append(html);
					sb.append("</span>");
				}
			}
			sb.append("</span>");
		} else if(jsonLen > 0){
			sb.append("[");
			for(int j=0;j<count;j++){
				ValidateFileResult fileResult = this.getAttachments().get(j);
				String html = summay ? fileResult.getShortValidateJson() : fileResult.getValidateJson();
				if(!StringUtils.isEmpty(html)){
					// A length greater than 1 means an entry already follows the opening "[", so
					// commas appear only between entries. For example, the first entry sees a
					// length of 1 and gets no comma.
					if(sb.length() > 1){
						sb.append(",");
					}
					sb.append(html );
				}
			}
			sb.append("]");
		}
		return sb.toString();
	}

	public List<WordItem> getWordItems() {
		return wordItems;
	}

	public WdDataResponse getDataResponse() {
		return dataResponse;
	}
	
	public List<HtmlFragment> getHtmlFragments() {
		return htmlFragments;
	}

	/**
	 * Null or empty input is ignored. HtmlFragment does not override equals, so contains compares
	 * references, and only the identical object is skipped as a duplicate. Duplicates within the
	 * incoming list are also dropped, because each item is checked against the list as it grows.
	 */
	public void addHtmlFragments(List<HtmlFragment> value) {
		if (value == null || value.size() == 0)
			return;
		if (htmlFragments == null)
			htmlFragments = new ArrayList<HtmlFragment>(value.size());
		for (HtmlFragment item : value) {
			if(!this.htmlFragments.contains(item))
				this.htmlFragments.add(item);
		}
	}
	
	/**
	 * Follows the same merge rules as addHtmlFragments, using WordItem's equals to detect
	 * duplicates.
	 */
	public void addWordItems(List<WordItem> items) {
		if (items == null || items.size() == 0)
			return;
		if (wordItems == null)
			wordItems = new ArrayList<WordItem>(items.size());
		for (WordItem item : items) {
			if(!this.wordItems.contains(item))
				this.wordItems.add(item);
		}
	}
	
	/**
	 * Keys not yet present are copied over. For an existing key, only an incoming WdDataTable has
	 * an effect: its rows are appended to an existing table unless already contained, or it
	 * replaces a value that is not a table. An existing key with a value that is not a table keeps
	 * the old value. put stores the caller's object, so later merges add rows into a table that
	 * the first caller passed in.
	 */
	public void addDataResponse(WdDataResponse value){
		if (value == null || value.size() == 0)
			return;
		if (dataResponse == null) {
			dataResponse = new WdDataResponse();
		}
		for (Map.Entry<String, Object> it : value.entrySet()) {
			if (!dataResponse.containsKey(it.getKey())) {
				dataResponse.put(it.getKey(), it.getValue());
				continue;
			}
			Object oldValue = dataResponse.get(it.getKey());
			Object target = it.getValue();
			if (target instanceof WdDataTable) {
				WdDataTable target2 = (WdDataTable) target;
				if (oldValue instanceof WdDataTable) {
					WdDataTable old2 = (WdDataTable) oldValue;
					for (WdDataRow item : target2) {
						if (!old2.contains(item))
							old2.add(item);
					}
				} else {
					dataResponse.put(it.getKey(), target2);
				}
			}
		}
	}
	
	/**
	 * The non-WAITING branch adds VALIDATE_REPORT only when some file has full HTML, and then uses
	 * the full rather than the short report. Word items, data response and fragments are written
	 * as JSON in CDATA only when non-empty.
	 */
	public void writeSummaryRow(XMLStreamWriter w,int id) throws XMLStreamException {
		if(this.getValidateResult() == ValidateResultType.WAITING){
			w.writeStartElement("row");
			w.writeAttribute("id", Integer.toString(id));
			ProtocolParser.writeColumn(w, "VALIDATE_ID", this.getValidateID(), null, null);
			ProtocolParser.writeColumn(w, "BULLETIN_ID", this.getBulletinID(), null, null);
			ProtocolParser.writeColumn(w, "COMPANY_CODE", this.getCompanyCode(), null, null);
			ProtocolParser.writeColumn(w, "VALIDATE_RESULT",
					ValidateResultType.WAITING.toString(), null,null);
			// Falls back to a fixed "request received, waiting" message when no summary message is
			// set.
			String msg = StringUtils.isEmpty(this.summaryMessage) ? "验证请求已接收，等待处理中..." : this.summaryMessage;
			ProtocolParser.writeColumn(w, "VALIDATE_MESSAGE",msg, null, null);
			w.writeEndElement();
		}else{
			w.writeStartElement("row");
			w.writeAttribute("id", Integer.toString(id));
			ProtocolParser.writeColumn(w, "VALIDATE_ID", this.getValidateID(), null, null);
			ProtocolParser.writeColumn(w, "BULLETIN_ID", this.getBulletinID(), null, null);
			ProtocolParser.writeColumn(w, "COMPANY_CODE", this.getCompanyCode(), null, null);
			ProtocolParser.writeColumn(w, "VALIDATE_RESULT", this.getValidateResult().toString(), null, null);
			ProtocolParser.writeColumn(w, "VALIDATE_MESSAGE", this.getSummaryMessage(),null, null);
			if(this.hasValidateHtml()){
				ProtocolParser.writeColumnCDATA(w, "VALIDATE_REPORT", this.getValidateReport(),null, null);
			}
			if(wordItems != null && wordItems.size() > 0) {
				ProtocolParser.writeColumnCDATA(w, "WORD_ITEMS", JSonHelper.fromObject(wordItems), null, null);
			}
			if(dataResponse != null && dataResponse.size() > 0) {
				ProtocolParser.writeColumnCDATA(w, "DATA_RESPONSE", JSonHelper.fromObject(dataResponse), null, null);
			}
			if(htmlFragments != null && htmlFragments.size() > 0) {
				ProtocolParser.writeColumnCDATA(w, "HTML_FRAGMENTS", JSonHelper.fromObject(htmlFragments), null, null);
			}
			w.writeEndElement();
		}
	}
	
	/**
	 * File rows take the ids id+j+1. For example, with id 1 and three files they are 2, 3 and 4,
	 * following the summary row. With no attachments nothing is written.
	 */
	public void writeFileRows(XMLStreamWriter w,int id) throws XMLStreamException {
		int count = this.getAttachments().size();
		if(count > 0){
			for(int j=0;j<count;j++){
				ValidateFileResult fileResult = this.getAttachments().get(j);
				w.writeStartElement("row");
				w.writeAttribute("id",Integer.toString(id+j+1));
				ProtocolParser.writeColumn(w, "BULLETIN_ID", fileResult.getBulletinID(), null, null);
				ProtocolParser.writeColumn(w, "FILE_ID", fileResult.getFileId(), null, null);
				// The optional columns are left out when empty, while FILE_ID, FILE_TITLE,
				// FILE_SIZE, MD5 and the validation columns are always written.
				if(!StringUtils.isEmpty(fileResult.getFileIdType()))
					ProtocolParser.writeColumn(w, "FILE_ID_TYPE", fileResult.getFileIdType(), null, null);
				if(!StringUtils.isEmpty(fileResult.getXbrlZipFileId()))
					ProtocolParser.writeColumn(w, "XBRL_ZIP_FILE_ID", fileResult.getXbrlZipFileId(), null, null);
				if(!StringUtils.isEmpty(fileResult.getXbrlZipFileAuth()))
					ProtocolParser.writeColumn(w, "XBRL_ZIP_FILE_AUTH", fileResult.getXbrlZipFileAuth(), null, null);
				ProtocolParser.writeColumn(w, "FILE_TITLE", fileResult.getFileTitle(), null, null);
				ProtocolParser.writeColumn(w, "FILE_SIZE", Integer.toString(fileResult.getFileSize()), null, null);
				ProtocolParser.writeColumn(w, "MD5", fileResult.getFileHash(), null, null);
				ProtocolParser.writeColumn(w, "VALIDATE_RESULT", fileResult.getValidateResult().toString(), null, null);
				ProtocolParser.writeColumn(w, "VALIDATE_MESSAGE", fileResult.getValidateMessage(), null, null);
				if(!StringUtils.isEmpty(fileResult.getValidateHtml())){
					ProtocolParser.writeColumnCDATA(w, "DETAIL_MSG_HTML", fileResult.getValidateHtml(), null, null);
				}
				if(!StringUtils.isEmpty(fileResult.getShortValidateHtml())){
					ProtocolParser.writeColumnCDATA(w, "DETAIL_MSG_SHORTHTML", fileResult.getShortValidateHtml(), null, null);
				}
				if(!StringUtils.isEmpty(fileResult.getValidateJson())){
					ProtocolParser.writeColumnCDATA(w, "DETAIL_MSG_JSON", fileResult.getValidateJson(), null, null);
				}
				if(!StringUtils.isEmpty(fileResult.getShortValidateJson())){
					ProtocolParser.writeColumnCDATA(w, "DETAIL_MSG_SHORTJSON", fileResult.getShortValidateJson(), null, null);
				}
				ProtocolParser.writeColumn(w, "XBRL_ZIP_FILE", fileResult.getXbrlZipFile(), null, null);
				if(fileResult != null && fileResult.getWordItems() != null &&fileResult.getWordItems().size() > 0) {
					ProtocolParser.writeColumnCDATA(w, "WORD_ITEMS", JSonHelper.fromObject(fileResult.getWordItems()), null, null);
				}
				if(fileResult != null && fileResult.getDataResponse() != null && fileResult.getDataResponse().size() > 0) {
					ProtocolParser.writeColumnCDATA(w, "DATA_RESPONSE", JSonHelper.fromObject(fileResult.getDataResponse()), null, null);
				}
				if(fileResult != null && fileResult.getHtmlFragments() != null &&fileResult.getHtmlFragments().size() > 0) {
					ProtocolParser.writeColumnCDATA(w, "HTML_FRAGMENTS", JSonHelper.fromObject(fileResult.getHtmlFragments()), null, null);
				}	
			    w.writeEndElement(); 
			}
		}
	}
	
	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
}
