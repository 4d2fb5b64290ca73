/*
 * Models a query-data request with business id 10006. It can be filled from an XML message, from a
 * URL-encoded form body, or through setters, and written back out as XML. load reads the header
 * and content elements and passes them to loadRequest, which finds the REQ_QUERY_DATA table and
 * has parseRow copy its single row of col values into the fields, using defaults for bad numbers
 * and dates. parseRequest instead reads a raw stream, stores an MD5 checksum of the decoded body,
 * and parses key=value pairs, collecting validation messages rather than throwing. save writes the
 * toXml output into a per-year folder under the report home and records that location in the trace
 * memo. getQueryId creates an id on first read, so save, toXml and createErrorResponse share one
 * id once any of them runs.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.db.TraceInfo;
import org.dalvibex.word.common.util.JSonHelper;

import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class QueryDataRequest extends WordRequestBase implements WordRequest, TraceInfo {
    /**
     * Written into the header's bizid element by writeDocument; nothing in this class checks it on
     * input.
     */
    public static final String  BIZ_ID          = "10006";
    private static final Charset utf8Charset   = Charset.forName("UTF-8");

    public static final String REQ_QUERY_DATA = "REQ_QUERY_DATA";

    /**
     * Stays null until parsed or set; getQueryId fills it on first read, and that value also names
     * the saved file.
     */
    private String queryId;
    private String tableName;
    private Date   startdate;
    private Date   enddate;
    private Integer startPage;
    private Integer rowCount;

    public String getQueryId() {
        // When the id is null or empty, a random UUID with its dashes removed (32 hex characters)
        // is generated and stored, so later calls return the same id.
        if (StringUtils.isEmpty(this.queryId))
            this.queryId = UUID.randomUUID().toString().replaceAll("-", "");
        return this.queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Integer getStartPage() {
        return startPage;
    }

    public void setStartPage(Integer startPage) {
        this.startPage = startPage;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public int getSaveTimes() {
        return 0;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    /**
     * Never assigned in this class, so getChannel reports 0.
     */
    private int channel = 0;

    /**
     * 是否是数据查询日志
     */
    @Override
    public boolean isQuery() {
        return false;
    }

    /**
     * Each thread gets its own Calendar because Calendar instances are mutable; getCurrentYear
     * resets the time on every call, so reuse carries no old state over.
     */
    private static ThreadLocal<Calendar> calendarHolder = new ThreadLocal<Calendar>();

    public String getCurrentYear() {
        Calendar c = calendarHolder.get();
        if (null == c) {
            c = Calendar.getInstance();
            calendarHolder.set(c);
        }
        c.setTime(new Date());
        return Integer.toString(c.get(Calendar.YEAR));
    }

    @Override
    public void loadRequest(BizHeader head, XdmElement root) throws ProtocolException {
        // load passes null here when the message has no content element, so such a message is
        // rejected with a ProtocolException.
        if (null == root)
            throw new ProtocolException("验证请求无包体.");

        this.header = head;

        // Only element children are inspected. Every element must be a table, but a table whose id
        // is not REQ_QUERY_DATA is skipped without error.
        for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // <table id="REQ_QUERY_DATA">
            if (node.isElement() && node instanceof XdmElement) {
                XdmElement ele = (XdmElement) node;
                String id = node.getLocalName();
                if (!"table".equals(id)) {
                    throw new ProtocolException("验证请求包, 无效内容. /message/content/" + id);
                }
                String tableId = ele.getAttributeValue("id");
                if (REQ_QUERY_DATA.equals(tableId)) {
                    parseRow(ele);
                }
            }
        }
    }

    private void parseRow(XdmElement ele) throws ProtocolException {
        // <row id="1">  只能有一条记录
        XdmElement node[] = ele.getElements(ProtocolParser.row);
        // Zero rows and two or more rows both fail; only a table with exactly one row continues.
        if (node.length != 1)
            throw new ProtocolException("查询数据请求包, 只能包含一条REQ_XBRL_QUERY_DATA记录");

        // Each col is matched by its id attribute, and unknown ids and non-element nodes are
        // ignored. A col missing from the row leaves its field unchanged, and writeTable later
        // writes a default for it.
        for (XdmNode child = node[0].getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!child.isElement()) {
                continue;
            }
            XdmElement ele1 = (XdmElement) child;
            String id = ele1.getAttributeValue(ProtocolParser.id);
            String text = ele1.getInnerText();

            if ("QUERY_ID".equals(id)) {
                this.queryId = text.trim();
            } else if ("TABLE_NAME".equals(id)) {
                this.tableName = text.trim();
            } else if ("START_PAGE".equals(id)) {
                try {
                    // Non-numeric text such as "abc" falls back to page 1; zero or negative
                    // numbers are kept as given here, unlike in parseRequest.
                    this.startPage = Integer.parseInt(text.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.startPage = 1;
                }
            } else if ("ROW_COUNT".equals(id)) {
                try {
                    // Unparseable text becomes -1, the same value writeTable writes when no count
                    // is set.
                    this.rowCount = Integer.parseInt(text.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.rowCount = -1;
                }
            } else if ("START_DATE".equals(id)) {
                try {
                    this.startdate = parseDate(text.trim(), "yyyy-MM-dd HH:mm:ss");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If the field is still null after parsing, it defaults to midnight at the start
                // of today in the default time zone.
                if (null == this.startdate) {
                    Calendar now = Calendar.getInstance();
                    now.setTime(new Date());
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    this.startdate = now.getTime();
                }
            } else if ("END_DATE".equals(id)) {
                try {
                    this.enddate = parseDate(text.trim(), "yyyy-MM-dd HH:mm:ss");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A missing result defaults to the current moment, so when both dates fall back
                // the range runs from today's midnight to now.
                if (null == this.enddate) {
                    this.enddate = new Date();
                }
            }
        }
    }

    public void load(XdmDocument doc) throws ProtocolException {
        if (null == doc) return;
        XdmElement message = doc.getDocumentElement();
        XdmElement header = message.element(ProtocolParser.header);
        if (null == header)
            header = message.element(ProtocolParser.head); // also accept <head> as the header tag

        // If neither header tag is present, header is null and is passed to BizHeader.load as it
        // is.
        BizHeader bizHead = new BizHeader();

        bizHead.load(header);
        XdmElement root = message.element(ProtocolParser.content);

        loadRequest(bizHead, root);
    }

    /**
     * save to disk
     */
    @Override
    public void save(ServerContext svrContext) {
        final QueryDataRequest req = this;
        String sse = svrContext.getReportHome();
        // The target folder is reportHome/queryData/<current four-digit year>, and any missing
        // parent folders are created.
        String path = PathUtil.makePath(sse, "queryData");
        String timestamp = this.getCurrentYear();
        path = PathUtil.makePath(path, timestamp);
        File f = new File(path);
        if (!f.exists()) f.mkdirs();
        // The trace memo stores the folder with the report-home prefix replaced by the literal
        // $SSE_REPORT_HOME, so the recorded path does not contain the local root.
        req.getTraceMemo().setValidateDir(StringUtils.replaceOnce(path, sse, "$SSE_REPORT_HOME"));
        req.getTraceMemo().setValidateReqFile(req.getQueryId() + "_query_data_req.xml");  // file name pattern
        path = PathUtil.makePath(path, req.getQueryId() + "_query_data_req.xml");
        try {
            // The resolved file's parent must be exactly the year folder. A query id containing a
            // path separator or ".." would resolve to another folder and is refused with an
            // IOException.
            File target = new File(path).getCanonicalFile();
            if (!f.getCanonicalFile().equals(target.getParentFile())) {
                throw new IOException("Invalid query id: " + req.getQueryId());
            }
            // The XML is encoded as UTF-8 whatever the platform default charset is.
            byte[] data = req.toXml().getBytes(utf8Charset);
            IOHelper.saveAsFile(data, path);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <message>
     * <header>
     * <bizid>10006</bizid>
     * <body>1</body>
     * </header>
     * <content>
     * <table id="REQ_QUERY_DATA" count="1">
     * <row id="1">
     * <col id="QUERY_ID">34dc7e5f2d512af43e18e6001122b6b7</col>
     * <col id="TABLE_NAME">INDEX_TABLE</col>
     * <col id="START_DATE">2016-01-01 00:00:00</col>
     * <col id="END_DATE">2016-10-10 00:00:00</col>
     * <col id="START_PAGE">1</col>
     * <col id="ROW_COUNT">-1</col>
     * </row>
     * </table>
     * </content>
     * </message>
     */
    private void writeDocument(XMLStreamWriter xmlWriter) throws XMLStreamException {
        // writeEndDocument closes the message element that is still open, so only header and
        // content need explicit end calls.
        xmlWriter.writeStartDocument("UTF-8", "1.0");
        xmlWriter.writeStartElement("message");

        xmlWriter.writeStartElement("header");
        xmlWriter.writeStartElement("bizid");
        xmlWriter.writeCharacters(BIZ_ID);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("body");
        xmlWriter.writeCharacters("1");
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement(); // /header

        xmlWriter.writeStartElement("content");
        writeTable(xmlWriter);
        xmlWriter.writeEndElement(); // /content

        xmlWriter.writeEndDocument();  // write all document element.
    }

    private void writeTable(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("table");
        writer.writeAttribute("id", REQ_QUERY_DATA);
        // count is fixed at 1 because exactly one row is written, which matches the one-row rule
        // that parseRow enforces.
        writer.writeAttribute("count", "1");
        writer.writeStartElement("row");
        writer.writeAttribute("id", "1");

        // getQueryId may generate an id here if none was set, so serializing the request also
        // assigns its id.
        writeColumn(writer, "QUERY_ID", getQueryId(), "String", null);
        writeColumn(writer, "TABLE_NAME", getTableName(), "String", null);
        // A null date is written as empty text, a null page as 1 and a null row count as -1.
        writeColumn(writer, "START_DATE", getStartdate() != null ? dateToString(getStartdate(), "yyyy-MM-dd HH:mm:ss") : "", "Datetime", null);
        writeColumn(writer, "END_DATE", getEnddate() != null ? dateToString(getEnddate(), "yyyy-MM-dd HH:mm:ss") : "", "Datetime", null);
        writeColumn(writer, "START_PAGE", getStartPage() != null ? Integer.toString(getStartPage()) : "1", "Integer", null);
        writeColumn(writer, "ROW_COUNT", getRowCount() != null ? Integer.toString(getRowCount()) : "-1", "Integer", null);

        writer.writeEndElement();  // row
        writer.writeEndElement();  // table
    }

    @Override
    public String toXml() throws Exception {
        // The Woodstox writer writes into an in-memory StringWriter; flush must run before
        // sw.toString() so buffered output reaches sw.
        WstxOutputFactory outputFactory = new WstxOutputFactory();
        StringWriter sw = new StringWriter();
        XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(sw);
        try {

            writeDocument(xmlWriter);

            xmlWriter.flush();
            return sw.toString();
        } finally {
            // Closing in finally releases the writer even when writeDocument throws.
            xmlWriter.close();
            try {
                sw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Query requests produce no redo-log record; this method returns null.
     */
    @Override
    public OnlineRecord createRedoLog() {
        return null;
    }

    @Override
    public String getHandle() {
        return null;
    }

    @Override
    public void setFromRedis(boolean fromRedis) {

    }

    @Override
    public boolean isFromRedis() {
        return false;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public String toJson() {
        return JSonHelper.fromObject(this);
    }

    @Override
    public String validateProtocol(ServerContext svrContext) {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public String toString(){
        return String.format("tableName=[%s],startDate=[%s],endDate=[%s]",
                this.tableName,
                this.dateToString(this.startdate, "yyyy-MM-dd HH:mm:ss"),
                this.dateToString(this.enddate, "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public WordResponse createErrorResponse(String message) {
        // Uses getQueryId so the error response carries the same id as the request, and one is
        // generated if the request had none.
        QueryDataResponse response = new QueryDataResponse();
        response.setQueryId(this.getQueryId());
        response.setQueryResult(ValidateResultType.ERROR);
        response.setQueryMessage(message);
        return response;
    }

    /**
     * Set only by parseRequest, to the MD5 hex of the URL-decoded body; it stays null for requests
     * loaded from XML.
     */
    private String checksum;

    public String getChecksum() {
        return checksum;
    }

    /**
     * 解析URL编码的请求数据流
     */
    public String parseRequest(InputStream inputStream, int contentLength) throws Exception{
        // Reads the body in 4096-byte chunks. With a non-negative contentLength it stops after
        // that many bytes: for 10000, it reads 4096, then 4096, then asks for the last 1808. With
        // a negative length, or if the stream ends early, it reads until end of stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((contentLength < 0 || bos.size() < contentLength)
                && (n = inputStream.read(chunk, 0, contentLength < 0 ? chunk.length : Math.min(chunk.length, contentLength - bos.size()))) != -1) {
            bos.write(chunk, 0, n);
        }
        // The bytes are turned into text with the platform default charset before any URL
        // decoding.
        String str = new String(bos.toByteArray());

        // The checksum covers the whole decoded body, with all fields, before it is split into
        // pairs.
        this.checksum = DigestUtils.md5Hex(URLDecoder.decode(str));
        if(StringUtils.isEmpty(checksum)){
            throw new IllegalArgumentException("缺少checksum！");
        }

        String[] arr = str.split("&");
        StringBuffer sb = new StringBuffer();
        for(String value : arr){
            // Splitting happens before decoding, so an encoded %3D inside a value does not split
            // it. String.split drops trailing empty parts, so "TABLE_NAME=" yields one part and
            // the field becomes null; a value with a second raw "=" yields three parts and is also
            // treated as absent.
            String s[] = value.split("=");
            for (int k = 0; k < s.length; k++) {
                s[k] = URLDecoder.decode(s[k]);
            }
            // Keys match case-insensitively, a repeated key overwrites the earlier value, and keys
            // not listed here are ignored.
            if("QUERY_ID".equalsIgnoreCase(s[0])) {
                this.queryId = (2==s.length)? s[1].trim():null;
            }
            else if("TABLE_NAME".equalsIgnoreCase(s[0])){
                this.tableName = (2==s.length)? s[1].trim():null;
                if(StringUtils.isEmpty(this.tableName)){
                    sb.append("表名[TABLE_NAME]不能为空！");
                }
            }
            else if("START_DATE".equalsIgnoreCase(s[0])) {
                this.startdate = (2==s.length)? this.parseDate(s[1].trim(), "yyyy-MM-dd HH:mm:ss"):null;
                // When parseDate returns null, a present non-blank value adds a format message and
                // an absent or blank value adds an empty-field message; startdate is null in both
                // cases.
                if(null==this.startdate) {
                    if(2==s.length && !StringUtils.isBlank(s[1])) {
                        sb.append("入库起始日[START_DATE]格式错误！");
                    }
                    else {
                        sb.append("入库起始日[START_DATE]不能为空！");
                    }
                }
            }
            else if("END_DATE".equalsIgnoreCase(s[0])) {
                this.enddate = (2==s.length)?this.parseDate(s[1].trim(), "yyyy-MM-dd HH:mm:ss"):null;
                if(null==this.enddate) {
                    if(2==s.length && !StringUtils.isBlank(s[1])) {
                        sb.append("入库截至日[END_DATE]格式错误！");
                    }
                    else {
                        // Unlike START_DATE, an empty END_DATE is not an error and defaults to
                        // now; if the key is missing entirely, enddate keeps its previous value.
                        this.enddate= new Date();
                    }
                }
            }
            else if("START_PAGE".equalsIgnoreCase(s[0])) {
                try{
                    Integer i = (2==s.length)?Integer.parseInt(s[1].trim()):-1;
                    // A missing, zero or negative value becomes page 1. For example, "0" gives 1,
                    // and "abc" also gives 1 through the catch.
                    this.startPage = (i.intValue()>0)?i.intValue():1;
                }
                catch(Exception x){
                    this.startPage =1;
                }
            }
            else if("ROW_COUNT".equalsIgnoreCase(s[0])){
                try {
                    Integer i = (2==s.length)?Integer.parseInt(s[1].trim()):-1;
                    // A non-positive or unparseable count becomes -1, the same value writeTable
                    // uses when no count is set.
                    this.rowCount = (i.intValue()>0)?i.intValue():-1;
                }
                catch(Exception x){
                    this.rowCount = -1;
                }
            }
        }
        // Returns null when no message was collected, or else the messages joined together; the
        // fields are set in both cases. A TABLE_NAME or START_DATE key that is missing adds no
        // message, because the checks run only for keys that appear.
        return sb.length()==0?null:sb.toString();
    }
}
