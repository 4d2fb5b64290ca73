/*
 * Models a query request for validation results, holding a list of query rows whose first entry is
 * the fixed defaultRow. The bulletin, validate and company accessors all act on that first row,
 * and getHandle and createErrorResponse read from it too. toXml writes a header with business id
 * 10003 and a REQ_QUERY_VALIDATE_RESULT table with one row element per list entry; loadRequest
 * reads that table back, refilling defaultRow from the first row and appending new QueryRow
 * objects for the rest. validateProtocol checks only the first row's bulletin id.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;

import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** 查询请求处理. **/
public class QueryRequest extends WordRequestBase implements WordRequest {
	// 请求流水号(有对应的查询数据请求)
	private String requestId;
	// 渠道号
	private int channelId;

	// 请求类型: 校验结果请求
	public static final String REQ_QUERY_VALIDATE_RESULT = "REQ_QUERY_VALIDATE_RESULT";
	// 业务号: 查询
	public static final String BIZ_ID = "10003";

	/** 查询流水列表. **/
	private List<QueryRow> rows = new ArrayList<QueryRow>(4);
	/**
	 * Always the first entry of rows: the constructor adds it and readRequestRows re-adds it after
	 * clearing, so it is refilled but never replaced.
	 */
	private QueryRow defaultRow = new QueryRow();
	
	/**
	 * Counter behind getSaveTimes.
	 */
	private int saveCount;
	
	public QueryRequest() {
		rows.add(defaultRow);
	}
	
	public String getBulletinID() {
		return defaultRow.bulletinId;
	}
	
	public void setBulletinID(String bulletinID) {
		defaultRow.bulletinId = bulletinID;
	}

	public String getValidateID() {
		return defaultRow.validateId;
	}

	public void setValidateID(String validateID) {
		defaultRow.validateId = validateID;
	}
	
	@Override
	public int getChannel() {
		return channelId;
	}

	@Override
	public boolean isQuery() {
		return true;
	}

	@Override
	public String toXml() throws Exception {
		WstxOutputFactory factory = new WstxOutputFactory();

		StringWriter s = new StringWriter();
		// Writer creation sits outside the try, so its failure propagates as the declared
		// Exception with nothing to close.
		XMLStreamWriter writer = factory.createXMLStreamWriter(s);

		try {
			this.writeMessage(writer);
			writer.flush();
			return s.toString();
		} finally {
			writer.close();
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void writeMessage(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("message");
		// The header carries only bizid and body, with no timestamp.
		writer.writeStartElement("header");
		writer.writeStartElement("bizid");
		writer.writeCharacters(QueryRequest.BIZ_ID);
		writer.writeEndElement();
		writer.writeStartElement("body");
		writer.writeCharacters("1");
		writer.writeEndElement();
		writer.writeEndElement();
		
		writer.writeStartElement("content");
		this.writeRequestTable(writer);
		writer.writeEndElement();
		
		writer.writeEndDocument();
	}
	
	private void writeRequestTable(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("table");
		writer.writeAttribute("id", QueryRequest.REQ_QUERY_VALIDATE_RESULT);
		writer.writeAttribute("count", "1");
		
		// Rows are numbered from 1 in list order, so defaultRow is always row 1; with two extra
		// rows the ids are 1, 2 and 3.
		int index = 0;
		for(QueryRow row : getRows()) {
			writer.writeStartElement("row");
			index ++;
			writer.writeAttribute("id", Integer.toString(index));
			// Only these three columns are written; each row's queryId and resultFileId are not
			// sent.
			writeColumn(writer, "VALIDATE_ID", row.getValidateID(), null, null);
			writeColumn(writer, "BULLETIN_ID", row.getBulletinID(), null, null);
			writeColumn(writer, "COMPANY_CODE", row.getCompanyCode(), null, null);
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	@Override
	public void loadRequest(BizHeader head, XdmElement content) throws ProtocolException {
		if (content == null) {
			throw new ProtocolException("验证请求无包体.");
		}
		// Stored only after the null-content check passes, so a rejected request keeps the
		// previous header.
		this.header = head;
		
		XdmNode child = content.getFirstChild();
		while (child != null) {
			if (child.isElement() && (child instanceof XdmElement)) {
				XdmElement ele = (XdmElement) child;

				String localName = child.getLocalName();
				// Any non-table element rejects the request; tables with other ids are skipped.
				if (!"table".equals(localName)) {
					throw new ProtocolException("验证请求包, 无效内容. /message/content/" + localName);
				}
				
				String attr_id = ele.getAttributeValue("id");
				// Each matching table restarts the row list, so when several are present only the
				// last one's rows remain.
				if (QueryRequest.REQ_QUERY_VALIDATE_RESULT.equals(attr_id)) {
					readRequestRows(ele);
				}
			}
			child = child.getNextSibling();
		}
	}

	/** 读取查询请求流水列表. **/
	private void readRequestRows(XdmElement tableElement) throws ProtocolException {
		// This local array of row elements shadows the rows field, hence the this.rows references
		// below.
		XdmElement[] rows = tableElement.getElements(ProtocolParser.row);
		
		// 首行属性字段
		this.rows.clear();
		// defaultRow is re-added but not reset, so a column missing from the new first row keeps
		// its earlier value; with no row elements the list holds only defaultRow.
		this.rows.add(defaultRow);
		if(rows.length > 0) {
			XdmNode child = rows[0].getFirstChild();
			while (child != null) {
				if (child.isElement()) {
					XdmElement ele = (XdmElement) child;
					String id, text;

					id = ele.getAttributeValue(ProtocolParser.id);
					text = ele.getInnerText();

					if ("VALIDATE_ID".equals(id)) {
						this.defaultRow.validateId = text.trim();
					} else if ("BULLETIN_ID".equals(id)) {
						this.defaultRow.bulletinId = text.trim();
					} else if ("COMPANY_CODE".equals(id)) {
						this.defaultRow.companyCode = text.trim();
					} else if ("CHANNEL_ID".equals(id)) {
						// CHANNEL_ID may appear in any row and applies to the whole request: each
						// occurrence overwrites channelId, so the last one read wins.
						this.channelId = Int32.parse(text, 0);
					}
				}
				child = child.getNextSibling();
			}
		}
		
		// 第2行~第N行处理
		if(rows.length > 1) {
			for (int r = 1; r < rows.length; r++) {
				// Each row after the first gets a fresh QueryRow, appended in document order.
				QueryRow row = new QueryRow();
				this.rows.add(row);
				
				XdmNode child = rows[r].getFirstChild();
				while (child != null) {
					if (child.isElement()) {
						XdmElement ele = (XdmElement) child;
						String id, text;

						id = ele.getAttributeValue(ProtocolParser.id);
						text = ele.getInnerText();

						if ("VALIDATE_ID".equals(id)) {
							row.validateId = text.trim();
						} else if ("BULLETIN_ID".equals(id)) {
							row.bulletinId = text.trim();
						} else if ("COMPANY_CODE".equals(id)) {
							row.companyCode = text.trim();
						} else if ("CHANNEL_ID".equals(id)) {
							this.channelId = Int32.parse(text, 0);
						}
					}
					child = child.getNextSibling();
				}
			}
		}
	}
	
	public String getCompanyCode() {
		return defaultRow.companyCode;
	}

	public void setCompanyCode(String companyCode) {
		defaultRow.companyCode = companyCode;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Same value that getChannel returns.
	 */
	public int getChannleId() {
		return channelId;
	}

	public void setChannleId(int channleId) {
		this.channelId = channleId;
	}
	
	/**
	 * 查询流水类.
	 */
	public static class QueryRow {
		// 查询流水
		private String queryId;
		// 公告ID
		private String bulletinId;
		// 验证ID
		private String validateId;
		// 查询公司代码
		private String companyCode;
		// 查询关联结果流水
		private String resultFileId;

		public String getCompanyCode() {
			return companyCode;
		}
		public void setCompanyCode(String companyCode) {
			this.companyCode = companyCode;
		}
		public String getBulletinID() {
			return bulletinId;
		}
		public void setBulletinID(String bulletinID) {
			this.bulletinId = bulletinID;
		}
		public String getValidateID() {
			return validateId;
		}
		public void setValidateID(String validateID) {
			this.validateId = validateID;
		}
		public String getQueryId() {
			return queryId;
		}
		public void setQueryId(String queryId) {
			this.queryId = queryId;
		}
		public String getResultFileId() {
			return resultFileId;
		}
		public void setResultFileId(String resultFileId) {
			this.resultFileId = resultFileId;
		}
	}
	
	public List<QueryRow> getRows() {
		return rows;
	}

	@Override
	public void save(ServerContext svrContext) {	
	}

	@Override
	public OnlineRecord createRedoLog() {
		return null;
	}

	@Override
	public int getSaveTimes() {
		// Returns the count before incrementing, so the first call gives 0 and the second 1; every
		// call advances the count.
		return saveCount++;
	}
	
	@Override
	public String getHandle() {
		// The handle is the first row's validate id, which stays null until set or loaded.
		return getValidateID();
	}
	
	private boolean fromRedis;
	@Override
	public void setFromRedis(boolean value) {
		fromRedis = value;
	}

	@Override
	public boolean isFromRedis() {
		return fromRedis;
	}

	@Override
	public boolean isAsync() {
		// Asynchronous exactly when the inherited isSynchronous reports false.
		return !this.isSynchronous();
	}

	@Override
	public String toJson() {
		return null;
	}

	@Override
	public void clear() {	
	}

	@Override
	public WordResponse createErrorResponse(String errorMessage) {
		// The error response copies the first row's validate and bulletin ids, with ERROR as the
		// result and the given message as its summary.
		ValidateResponse rsp = new ValidateResponse();
		rsp.setValidateID(getValidateID());
		rsp.setValidateResult(ValidateResultType.ERROR);
		rsp.setSummaryMessage(errorMessage);
		rsp.setBulletinID(getBulletinID());
		
		return rsp;
	}

	@Override
	public String validateProtocol() {
		// Delegates without a server context.
		return validateProtocol(null);
	}

	@Override
	public String validateProtocol(ServerContext svrContext) {
		StartupParams runparam = (svrContext == null ? null : (svrContext).getRunningParams());
		
		try {
			// Messages are joined with XbrlEnviroment.NewLine, and the length check before
			// appending keeps a separator off the first one; the result is null when no check
			// fails, otherwise the joined text.
			StringBuilder errs =  new StringBuilder();
			
			// Only the first row's bulletin id is checked; a null or empty value is reported.
			if(StringUtils.isEmpty(this.getBulletinID())){
				if(errs.length() != 0) {
					errs.append(XbrlEnviroment.NewLine);
				}
				errs.append("公告标识[BULLETIN_ID]必填，不能为空。");
			}
			
			return errs.length() > 0 ? errs.toString() : null;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
