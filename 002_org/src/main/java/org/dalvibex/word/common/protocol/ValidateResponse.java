/*
 * Builds and parses the validation reply as an XML message whose content holds two tables: one
 * summary row per bulletin and one row per attached file. The state is a list of per-bulletin
 * responses, and its first entry is a default response created in the constructor. The
 * single-bulletin accessors (ids, company code, result, file count, attachments, summary message,
 * word items, reports) delegate to that default. Parsing runs loadXml, then load, then
 * loadResponse, which sends each content table to loadSummaryTable or loadFileTable. toXml writes
 * a fixed header and then both tables from the current list.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.api.InvalidCharHandler;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.util.JSonHelper;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ValidateResponse implements WordResponse {

	/**
	 * This is the same object as the first list entry. getDefaultResponse restores it to that slot
	 * if callers reorder or clear the list.
	 */
	private BulletinValidateResponse defaultResponse = new BulletinValidateResponse();

	private List<BulletinValidateResponse> bulletinResponses = new ArrayList<BulletinValidateResponse>();

	private boolean writeValidateCode;

	/**
	 * Records whether the request asked for the rule codes of the messages.
	 */
	public void setWriteValidateCode(boolean writeValidateCode) {
		this.writeValidateCode = writeValidateCode;
	}
	
	/**
	 * 一个公告的验证结果，包括一个或多个附件.
	 * @return
	 */
	public List<BulletinValidateResponse> getBulletinResponses() {
		// Returns the live list, so callers can add, remove or reorder entries directly.
		return bulletinResponses;
	}

	public ValidateResponse(){
		// Seeding index 0 makes the delegating accessors and row 0 of the summary table work on
		// one shared object.
		bulletinResponses.add(defaultResponse);
	}
	
	public BulletinValidateResponse getDefaultResponse() {
		//保证里面永远第一个是默认的
		if(bulletinResponses.size() == 0 || bulletinResponses.get(0) != defaultResponse){
			// When the list is empty or starts with another object, the default is removed from
			// wherever it sits and reinserted at index 0. For example, [b, default] becomes
			// [default, b].
			bulletinResponses.remove(defaultResponse);
			bulletinResponses.add(0, defaultResponse);
		}
		return defaultResponse;
	}

	/**
	 * Maps a null id to "" and returns the default when the ids are equal. Otherwise it returns
	 * the first entry with an equal id, or appends a new response carrying that id. A file row
	 * whose bulletin has no summary row therefore gets a new bulletin at the end of the list.
	 */
	private BulletinValidateResponse findOrCreateResponse(String bulletinId){
		
		if(bulletinId == null) bulletinId = "";
		
		if(bulletinId.equals(defaultResponse.getBulletinID())){
			return defaultResponse;
		}
		for(BulletinValidateResponse one : bulletinResponses){
			if(bulletinId.equals(one.getBulletinID())){
				return one;
			}
		}
		
		BulletinValidateResponse response = new BulletinValidateResponse();
		response.setBulletinID(bulletinId);
		this.bulletinResponses.add(response);
		return response;
	}

	public String getValidateID() {
		return defaultResponse.getValidateID();
	}

	public void setValidateID(String validateID) {
		defaultResponse.setValidateID(validateID);
	}

	public String getCompanyCode() {
		return defaultResponse.getCompanyCode();
	}

	public void setCompanyCode(String value) {
		defaultResponse.setCompanyCode(value);
	}

	public void addWordItems(List<WordItem> value) {
		defaultResponse.addWordItems(value);
	}

	public void mergeWordItems(List<WordItem> value) {
		defaultResponse.addWordItems(value);
	}

	public void addDataResponse(WdDataResponse wdDataResponse){
		defaultResponse.addDataResponse(wdDataResponse);
	}

	public void addHtmlFragments(List<HtmlFragment> value){
		defaultResponse.addHtmlFragments(value);
	}

	

	/**
	 * 公告id.
	 * @return
	 */
	public String getBulletinID() {
		return defaultResponse.getBulletinID();
	}

	public void setBulletinID(String bulletinID) {
		defaultResponse.setBulletinID(bulletinID);
	}

	/**
	 * 验证文件个数.
	 * @return
	 */
	public int getValidateFileCount() {
		return defaultResponse.getValidateFileCount();
	}

	public void setValidateFileCount(int validateFileCount) {
		defaultResponse.setValidateFileCount(validateFileCount);
	}

	/**
	 * 验证结果，比如 ok等.
	 * @return
	 */
	public ValidateResultType getValidateResult() {
		return defaultResponse.getValidateResult();
	}

	public void setValidateResult(ValidateResultType validateResult) {
		defaultResponse.setValidateResult(validateResult);
	}
	
	
	
	public List<ValidateFileResult> getAttachments() {
		return defaultResponse.getAttachments();
	}

	public void setAttachments(List<ValidateFileResult> attachments) {
		defaultResponse.setAttachments(attachments);
	}

	public String getSummaryMessage() {
		return defaultResponse.getSummaryMessage();
	}



	public void setSummaryMessage(String summaryMessage) {
		defaultResponse.setSummaryMessage(summaryMessage);
	}



	/**
	 * Every header value is a fixed literal except the timestamp. That is the current time in UTC
	 * with milliseconds, followed by a literal Z.
	 */
	private void writeDocument(XMLStreamWriter writer) throws XMLStreamException{
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("message");
		writer.writeStartElement("header");
		writer.writeStartElement("batchnumber");
		writer.writeCharacters("1");
		writer.writeEndElement();
		writer.writeStartElement("bizid");
		writer.writeCharacters("10001");
		writer.writeEndElement();
		writer.writeStartElement("status");
		writer.writeCharacters("1");
		writer.writeEndElement();
		writer.writeStartElement("body");
		writer.writeCharacters("1");
		writer.writeEndElement();
		writer.writeStartElement("timestamp");
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Its zone
		// is set to UTC so that the literal Z suffix is accurate.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = format.format(new Date());
		writer.writeCharacters(str);
		writer.writeEndElement();
		// Closes header, so content becomes a sibling of header under message.
		writer.writeEndElement();
		writer.writeStartElement("content");
		this.writeTables(writer);
		writer.writeEndElement();
		// writeEndDocument also closes the still-open message element.
		writer.writeEndDocument();
	}
	
	/**
	 * Makes two passes over the same list. The first writes summary rows numbered from 1 and
	 * totals attachments for the file table's count attribute. The second writes each bulletin's
	 * file rows, passing a running start index. For example, bulletins with 2 and 3 attachments
	 * give a summary count of 2, a file count of 5, and start indexes 0 and 2.
	 */
	private void writeTables(XMLStreamWriter writer) throws XMLStreamException {
		int rCount = bulletinResponses.size();
		writer.writeStartElement("table");
		writer.writeAttribute("id", "MSG_VALIDATE_RESULT_SUM");
		writer.writeAttribute("count", Integer.toString(rCount));
		int rIndex = 0;
		int fIndex = 0;
		for(int i = 0 ; i < rCount; i ++){
			BulletinValidateResponse response = this.bulletinResponses.get(i);
			response.writeSummaryRow(writer, i + 1);
			rIndex += response.getAttachments().size();
		}
		writer.writeEndElement();
		
		writer.writeStartElement("table");
		writer.writeAttribute("id", "MSG_VALIDATE_RESULT_FILE");
		writer.writeAttribute("count",Integer.toString(rIndex));
		for(int i = 0 ; i < rCount; i ++){
			BulletinValidateResponse response = this.bulletinResponses.get(i);
			response.writeFileRows(writer, fIndex);
			fIndex += response.getAttachments().size();
		}
		writer.writeEndElement();
	}
	
	/**
	 * A null document is ignored. The header element is looked up under ProtocolParser.header
	 * first, then under ProtocolParser.head.
	 */
	public void load(XdmDocument doc) throws ProtocolException {
		if(doc == null) return;
		XdmElement root = doc.getDocumentElement();
		XdmElement headElement = root.element(ProtocolParser.header);
		if(headElement == null){
			headElement = root.element(ProtocolParser.head);
		}
		BizHeader header = new BizHeader();
		header.load(headElement);
		XdmElement content = root.element(ProtocolParser.content) ;
		loadResponse(header, content);
	}
	
	/**
	 * Only element children are examined. A non-table element aborts the load, while tables with
	 * unknown ids are skipped. Summary rows are matched by position and file rows by bulletin id.
	 * So the summary table must precede the file table for attachments to land on the bulletin
	 * whose summary row names their id.
	 */
	public void loadResponse(BizHeader head, XdmElement content) throws ProtocolException{
		if(content == null){
			throw new ProtocolException("验证请求无包体.");
		}
		for(XdmNode node = content.getFirstChild(); node != null ; node = node.getNextSibling()){
			if(node.isElement() && node instanceof XdmElement){
				XdmElement element = (XdmElement)node;
				String elementName = node.getLocalName();
				if(!"table".equals(elementName)){
					throw new ProtocolException("验证请求包, 无效内容. /message/content/" + elementName);
				}
				String tableId = element.getAttributeValue("id");
				
				if("MSG_VALIDATE_RESULT_SUM".equals(tableId)){
					loadSummaryTable(element);
				}else if("MSG_VALIDATE_RESULT_FILE".equals(tableId)){
					loadFileTable(element);
				}
			}
		}
	}
	
	/**
	 * 导入报文汇总信息.
	 * @param table 保存验证报文汇总信息的表Element.
	 */
	private void loadSummaryTable(XdmElement table) throws ProtocolException{
		XdmElement[] rows = table.getElements(ProtocolParser.row);
		for(int i = 0 ; i < rows.length; i ++){
			
			BulletinValidateResponse response = null;
			XdmElement row = rows[i];
			// Rows map to responses by position: row 0 fills the default, and row i reuses list
			// entry i or appends a new one. Loading again into the same object therefore
			// overwrites entries in place.
			if(i == 0){
				response = this.defaultResponse;
			}else{
				if(i < bulletinResponses.size()){
					response = bulletinResponses.get(i);
				}else{
					response = new BulletinValidateResponse();
					bulletinResponses.add(response);
				}
			}
			for(XdmNode node = row.getFirstChild(); node != null; node = node.getNextSibling()){
				if(node.isElement()){
					XdmElement ele = (XdmElement)node;
					String fieldId = ele.getAttributeValue(ProtocolParser.id);
					String value = ele.getInnerText();
					if("VALIDATE_ID".equals(fieldId)){
						response.setValidateID(value.trim());
					}else if("BULLETIN_ID".equals(fieldId)){
						response.setBulletinID(value.trim());
					}else if("VALIDATE_FILE_COUNT".equals(fieldId)){
						response.setValidateFileCount(Int32.parse(value,0));
					}else if("VALIDATE_RESULT".equals(fieldId)){
						// valueOf is case-sensitive and throws IllegalArgumentException for a name
						// not in the enum, such as "ok", which ends the whole load.
						response.setValidateResult(ValidateResultType.valueOf(value.trim()));
					}else if("VALIDATE_MESSAGE".equals(fieldId)){
						response.setSummaryMessage(value);
					}else if("COMPANY_CODE".equals(fieldId)){
						response.setCompanyCode(value.trim());
					}else if("WORD_ITEMS".equals(fieldId)){
						// The cell holds JSON text, which is decoded into the collection type and
						// passed to the bulletin.
						List<WordItem> items= JSonHelper.readValue(value, WordItemCollection.class);
						response.addWordItems(items);
					}else if("HTML_FRAGMENTS".equals(fieldId)){
						List<HtmlFragment> items= JSonHelper.readValue(value, HtmlFragmentCollection.class);
						
						response.addHtmlFragments(items);
					}else if("DATA_RESPONSE".equals(fieldId)){
						WdDataResponse wdResponse = new WdDataResponse();
						wdResponse.load(value);
						response.addDataResponse(wdResponse);
					}
				}
			}
			
		}
	}
	
	/**
	 * Each row becomes a new ValidateFileResult. After all its cells are read, it is placed by its
	 * BULLETIN_ID through findOrCreateResponse. A row without that cell goes to the bulletin with
	 * id "", which is the default when its id is empty.
	 */
	private void loadFileTable(XdmElement table) {
		XdmElement[] rows = table.getElements(ProtocolParser.row);
		for(XdmElement row : rows){
			ValidateFileResult response = new ValidateFileResult();
			
			for(XdmNode node = row.getFirstChild(); node != null; node = node.getNextSibling()){
				if(node.isElement()){
					XdmElement ele = (XdmElement)node;
					String fieldId = ele.getAttributeValue(ProtocolParser.id);
					String value = ele.getInnerText();
					// Missing text becomes "" so the trim calls below cannot fail. An empty
					// VALIDATE_RESULT still fails in valueOf.
					if(value == null)value="";
					if("BULLETIN_ID".equals(fieldId)){
						response.setBulletinID(value.trim());
					}else if("FILE_ID".equals(fieldId)){
						response.setFileId(value.trim());
					}else if("FILE_TITLE".equals(fieldId)){
						response.setFileTitle(value.trim());
					}else if("VALIDATE_RESULT".equals(fieldId)){
						response.setValidateResult(ValidateResultType.valueOf(value.trim()));
					}else if("VALIDATE_MESSAGE".equals(fieldId)){
						response.setValidateMessage(value);
					}else if("DETAIL_MSG_HTML".equals(fieldId)){
						response.setValidateHtml(value);
					}else if("DETAIL_MSG_SHORTHTML".equals(fieldId)){
						response.setShortValidateHtml(value);
					}else if("DETAIL_MSG_JSON".equals(fieldId)){
						response.setValidateJson(value);
					}else if("DETAIL_MSG_SHORTJSON".equals(fieldId)){
						response.setShortValidateJson(value);
					}else if("XBRL_ZIP_FILE".equals(fieldId)){
						response.setXbrlZipFile(value.trim());
					}else if("FILE_SIZE".equals(fieldId)){
						response.setFileSize(Int32.parse(value,0));
					}else if("MD5".equals(fieldId)){
						response.setFileHash(value);
					}else if("WORD_ITEMS".equals(fieldId)){
						List<WordItem> items= JSonHelper.readValue(value, WordItemCollection.class);
						// Lists are set rather than merged here because each row starts from a
						// fresh result.
						response.setWordItems(items);
					}else if("HTML_FRAGMENTS".equals(fieldId)){
						List<HtmlFragment> items= JSonHelper.readValue(value, HtmlFragmentCollection.class);
						
						response.setHtmlFragments(items);
					}else if("DATA_RESPONSE".equals(fieldId)){
						WdDataResponse wdResponse = new WdDataResponse();
						wdResponse.load(value);
						response.setDataResponse(wdResponse);
					}else if("FILE_ID_TYPE".equals(fieldId)){
						response.setFileIdType(value.trim());
					}else if("XBRL_ZIP_FILE_ID".equals(fieldId)){
						response.setXbrlZipFileId(value.trim());
					}else if("XBRL_ZIP_FILE_AUTH".equals(fieldId)){
						response.setXbrlZipFileAuth(value.trim());
					}
				}
			}
			
			BulletinValidateResponse bulletin = this.findOrCreateResponse(response.getBulletinID());
			bulletin.getAttachments().add(response);
		}
	}
	
	public void loadXml(String xml) throws XMLStreamException,ProtocolException {
		XdmDocument doc = new XdmDocument();
		// Parses the text into an XdmDocument and loads it the same way as any other document.
		doc.loadXml(xml);	
		this.load(doc);
	}

	@Override
	public String toXml() throws IOException{
		WstxOutputFactory factory = new WstxOutputFactory();
		// Characters that XML cannot carry are written as spaces instead of failing the write.
		factory.setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharHandler.ReplacingHandler(' '));
		
		StringWriter out = new StringWriter();
		// The outer catch covers creating the writer and the inner catch covers writing. The
		// finally block closes the writer and the buffer in both cases. The text is read after
		// flush and before close.
		try {
			XMLStreamWriter writer = factory.createXMLStreamWriter(out);
			try{
				writeDocument(writer);
				writer.flush();
				return out.toString();
			}catch (XMLStreamException e) {
				throw new IOException(e.getMessage(),e);
			}finally{
				writer.close();
				out.close();
			}
		}catch(XMLStreamException e){
			throw new IOException(e.getMessage(),e);
		}
	}
	

	
	public String getValidateReport() {
		return this.defaultResponse.getValidateReport();
    	
    }
	
	public String getValidateReport(boolean summary) {
		return this.defaultResponse.getValidateReport(summary);
    	
    }

	@Override
	public String toJson() {
		return JSonHelper.fromObject(this);
	}

}
