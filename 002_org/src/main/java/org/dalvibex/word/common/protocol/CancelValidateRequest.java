/*
 * Represents a request to cancel validation of one bulletin, identified by its BULLETIN_ID. toXml
 * writes a header with biz id 10002 and body 1, then a content table REQ_XBRL_BULLETIN_CANCEL with
 * one row. loadRequest parses that same shape back and stores the header it is given.
 * validateProtocol checks only that a bulletin ID is present. Errors are reported as a
 * ValidateResponse with result ERROR.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ProtocolException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 取消验证
 * 
 */
public class CancelValidateRequest extends WordRequestBase implements WordRequest {
	private String bulletinID;
	
	/**
	 * Written into the header's bizid element and not read back by loadRequest.
	 */
	public static final String BIZ_ID = "10002";

	public static final String REQ_XBRL_BULLETIN_CANCEL = "REQ_XBRL_BULLETIN_CANCEL";

	public String getBulletinID() {
		return bulletinID;
	}

	public void setBulletinID(String bulletinID) {
		this.bulletinID = bulletinID;
	}

	@Override
	public int getChannel() {
		return 0;
	}

	@Override
	public boolean isQuery() {
		return true;
	}

	/**
	 * Stream errors propagate to the caller unwrapped. The finally block closes the stream writer,
	 * then the string writer, and only prints an IOException from the latter.
	 */
	@Override
	public String toXml() throws Exception {
		WstxOutputFactory inputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
    	XMLStreamWriter w = inputFactory.createXMLStreamWriter(writer);
    	try {
    		this.writeMessage(w);
        	w.flush();
        	return writer.toString();
    	} finally {
    		w.close();
    		try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	}
	
	private void writeMessage(XMLStreamWriter w) throws XMLStreamException
    {
        // This header carries only bizid and body, with no status, timestamp or batch number.
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("message");
        {
            w.writeStartElement("header");
            w.writeStartElement("bizid");
            w.writeCharacters(BIZ_ID);
            w.writeEndElement();
            w.writeStartElement("body");
            w.writeCharacters("1");
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeStartElement("content");
        writeTable(w);
        w.writeEndElement();
        // Closes the still-open message element along with the document.
        w.writeEndDocument();
    }
	
	private void writeTable(XMLStreamWriter w) throws XMLStreamException
    {
        w.writeStartElement("table");
        w.writeAttribute("id", REQ_XBRL_BULLETIN_CANCEL);
        // The count is fixed at 1, matching the single row, and readTable rejects any table that
        // does not have exactly one row.
        w.writeAttribute("count", "1");
        w.writeStartElement("row");
        w.writeAttribute("id", "1");
        writeColumn(w, "BULLETIN_ID", getBulletinID(), null, null);
        w.writeEndElement(); // row
        w.writeEndElement(); // table
    }

	
	@Override
	public void loadRequest(BizHeader head, XdmElement content) throws ProtocolException {
		if (content == null) {
			throw new ProtocolException("验证请求无包体.");
		}

		this.header = head;
		// 解析包体
		XdmNode item = content.getFirstChild();
		while (item != null) {
			if (item.isElement() && item instanceof XdmElement) {
				XdmElement ele = (XdmElement) item;
				String id = item.getLocalName();
				if ("table".equals(id)) {
					String tid = ele.getAttributeValue("id");
					if (REQ_XBRL_BULLETIN_CANCEL.equals(tid)) {
						// 取消验证请求
						readTable(ele);
					}
				} else {
					throw new ProtocolException("验证请求包, 无效内容. /message/content/" + id);
				}
			}
			item = item.getNextSibling();
		}
	}
	
	/**
	 * Only the BULLETIN_ID column is read, and its value is trimmed. Other columns are ignored,
	 * and a row without that column leaves bulletinID unchanged.
	 */
	private void readTable(XdmElement ele) throws ProtocolException {
		XdmElement[] rowElements = ele.getElements(ProtocolParser.row);
		if (rowElements.length == 1) {
			XdmNode item = rowElements[0].getFirstChild();
			while (item != null) {
				if (item.isElement()) {
					XdmElement xe = (XdmElement) item;
					String id = xe.getAttributeValue(ProtocolParser.id);
					String v = xe.getInnerText();
					if ("BULLETIN_ID".equals(id)) {
						bulletinID = v.trim();
					}
				}
				item = item.getNextSibling();
			}
		} else {
			throw new ProtocolException("验证请求包, 只能包含一条REQ_QUERY_VALIDATE_RESULT记录");
		}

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
		return 1000;
	}

	@Override
	public String getHandle() {
		// The handle is the bulletin ID, so it is null until one is set or loaded.
		return this.getBulletinID();
	}
	
	private boolean fromRedis;
	@Override
	public void setFromRedis(boolean value) {
		this.fromRedis = value;
	}

	@Override
	public boolean isFromRedis() {
		return fromRedis;
	}

	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public String toJson() {
		return null;
	}

	@Override
	public void clear() {
		
	}

	/**
	 * Copies the bulletin ID into the error response so the reply can be matched to the bulletin.
	 */
	@Override
	public WordResponse createErrorResponse(String errorMessage) {
		ValidateResponse resp = new ValidateResponse();
		resp.setValidateResult(ValidateResultType.ERROR);
		resp.setSummaryMessage(errorMessage);
		resp.setBulletinID(getBulletinID());
		return resp;
	}

	@Override
	public String validateProtocol() {
		return this.validateProtocol(null);
	}

	/**
	 * Returns null when the request is valid and a message when BULLETIN_ID is null or empty. Any
	 * exception is printed and also yields null.
	 */
	@Override
	public String validateProtocol(ServerContext context) {
		StartupParams params = context == null ? null : context.getRunningParams();
		try {
			StringBuilder sb = null;
			if (StringUtils.isEmpty(getBulletinID())) {
				if (sb == null)
					sb = new StringBuilder();
				else if (sb.length() != 0) {
					sb.append(XbrlEnviroment.NewLine);
				}
				sb.append("公告标识[BULLETIN_ID]必填，不能为空。");
			}
			return sb == null ? null : sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
