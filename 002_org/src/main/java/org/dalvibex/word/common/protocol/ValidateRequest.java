/*
 * Holds one validation request for a bulletin and its attached files, and moves it between the XML
 * protocol form, these fields and a file on disk. Incoming text goes through loadXml or load,
 * which split off the header and pass the content element to loadRequest. loadRequest sends each
 * table, by its id, to loadBulletinInfo or loadAttachments. validateProtocol then checks the
 * loaded fields and returns every problem joined by line breaks, or null when there are none.
 * toXml writes the same tables back out through writeMessage and writeTables, save stores that XML
 * under the report home, and the response factories and createRedoLog copy the identifying fields
 * into other objects.
 */
package org.dalvibex.word.common.protocol;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.db.TraceInfo;
import org.dalvibex.word.common.util.IOHelpUtils;
import org.dalvibex.word.common.util.JSonHelper;

import system.lang.Int32;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * The class is mutable and filled field by field, and none of the setters check their input, so
 * values are only examined when validateProtocol runs.
 */
public class ValidateRequest extends WordRequestBase
		implements WordRequest, TraceInfo {

	private String requestId;// 接收到的请求消息ID

	/**
	 * validateProtocol accepts 1 to 9; when no explicit DOWNGRADE_VERIFY flag was loaded, the
	 * channel also picks the result of isDowngradeVerify.
	 */
	private int channelId;

	private String typeCode; // 公告类别代码

	private String typeName; // 公告类别名称

	private String bulletinId; // 公告标识

	private String validateId; // 验证标识

	private String bulletinTitle; // 公告标题

	private String companyCode; // 公司标识

	private String disclosureDate; // 披露日期

	public String getDisclosureDate() {
		return disclosureDate;
	}

	public void setDisclosureDate(String disclosureDate) {
		this.disclosureDate = disclosureDate;
	}

	private boolean cancelled; // 是否取消验证

	/**
	 * Written to the XML only when true, so false is expressed by leaving the NO_CACHE column out.
	 */
	private boolean noCache;

	/**
	 * Created lazily by getAttachments, so that getter never returns null, even after
	 * setAttachments(null).
	 */
	private List<ValidateFileInfo> attachments;

	/**
	 * Starts as HTML, and setMsgFormatType never stores an empty value, so this field is never
	 * empty.
	 */
	private String msgFormatType = "HTML";

	private String asyncActions;

	public String getAsyncActions() {
		return asyncActions;
	}

	public void setAsyncActions(String asyncActions) {
		this.asyncActions = asyncActions;
	}

	/**
	 * Three states: -1 means no flag was given and the channel decides, 0 forces normal checking,
	 * and 1 forces downgraded checking.
	 */
	private int downgradeVerify = -1;

	private final Logger logger = LoggerFactory.getLogger(ValidateRequest.class);

	/**
	 * loadRequest dispatches on these table ids and reads FILE and FILES the same way, while
	 * writeTables only emits FILES.
	 */
	public static final String REQ_XBRL_BULLETIN_INFO = "REQ_XBRL_BULLETIN_INFO";

	public static final String REQ_XBRL_BULLETIN_FILE = "REQ_XBRL_BULLETIN_FILE";

	public static final String REQ_XBRL_BULLETIN_FILES = "REQ_XBRL_BULLETIN_FILES";

	/**
	 * 比较相同的请求. <p/>
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ValidateRequest))
			return false;
		// Disclosure date alone treats null and empty as equal, so null versus "" matches there
		// but not for typeCode; attachments are compared only by count, not by content.
		ValidateRequest another = (ValidateRequest) obj;
		// 比较 验证类别，公司代码，公告标识，验证标识，披露日期，附件数量。
		return StringUtils.equals(typeCode, another.typeCode)
				&& StringUtils.equals(companyCode, another.companyCode)
				&& StringUtils.equals(bulletinId, another.bulletinId)
				&& StringUtils.equals(validateId, another.validateId)
				&& equalsOrBothEmpty(disclosureDate, another.disclosureDate)
				&& getAttachments().size() == another.getAttachments().size();
	}

	/**
	 * For example, (null, "") and ("a", "a") give true, while (null, "a") and ("a", "b") give
	 * false.
	 */
	private static boolean equalsOrBothEmpty(String v1, String v2) {
		return StringUtils.isEmpty(v1) ? StringUtils.isEmpty(v2) : v1
				.equals(v2);
	}

	/**
	 * Uses only bulletinId and validateId, which equals also compares, so equal requests always
	 * get equal hashes; requests that differ only in other fields share a hash.
	 */
	@Override
	public int hashCode() {
		return (bulletinId != null ? bulletinId.hashCode() : 0) * 13
				+ (validateId != null ? validateId.hashCode() : 0);
	}

	public void setChannel(int channleId) {
		this.channelId = channleId;
	}

	/**
	 * 获得表示正在验证的响应内容. <p />
	 * 
	 * @param message
	 * @return
	 */
	@Override
	public WordResponse createWaitingResponse(String message) {
		// Copies the same two ids as createErrorResponse; the two factories differ only in the
		// result type.
		ValidateResponse r = new ValidateResponse();
		r.setValidateID(this.getValidateID());
		r.setValidateResult(ValidateResultType.WAITING);
		r.setSummaryMessage(message);
		r.setBulletinID(this.getBulletinID());
		return r;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String categoryCode) {
		this.typeCode = categoryCode;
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

	public String getBulletinTitle() {
		return bulletinTitle;
	}

	public void setBulletinTitle(String bulletinTitle) {
		this.bulletinTitle = bulletinTitle;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public List<ValidateFileInfo> getAttachments() {
		if (attachments == null) {
			attachments = new ArrayList<ValidateFileInfo>(2);
		}
		return attachments;
	}

	public void setAttachments(List<ValidateFileInfo> fileInfos) {
		this.attachments = fileInfos;
	}

	@Override
	public int getChannel() {
		return channelId;
	}

	/**
	 * 本请求是否为“查询验证结果”. <p/>
	 * <p>
	 * 验证请求为false, 查询结果请求为true.
	 * </p>
	 * 
	 * @return 本请求是否为“查询验证结果”
	 */
	@Override
	public boolean isQuery() {
		return false;
	}

	/**
	 * 是否不使用缓存. <p/>
	 * 
	 * @return
	 */
	public boolean isNoCache() {
		return noCache;
	}

	public void setNoCache(boolean noCache) {
		this.noCache = noCache;
	}

	/**
	 * Whether the response should carry the rule codes of its messages. The request protocol has
	 * no column for it, so the caller's default applies.
	 */
	public boolean isWriteValidateCode(boolean defaultValue) {
		return defaultValue;
	}

	/**
	 * 加载验证请求包. <p />
	 * 
	 * @param head验证请求包头.
	 * @param content验证请求包体.
	 */
	@Override
	public void loadRequest(BizHeader head, XdmElement content)
			throws ProtocolException {
		// The check comes before the header is stored, so a rejected load leaves the previous
		// header in place.
		if (content == null) {
			throw new ProtocolException("验证请求无包体.");
		}

		this.header = head;

		// Text and other non-element children are skipped. Any element other than table aborts the
		// load, but fields already set by earlier tables stay assigned.
		for (XdmNode node = content.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (!node.isElement() || !(node instanceof XdmElement))
				continue;
			XdmElement tbl = (XdmElement) node;
			String tbn = node.getLocalName();
			if (!"table".equals(tbn)) {
				throw new ProtocolException("验证请求包, 无效内容. /message/content/"
						+ tbn);
			}

			// Tables with any other id, or with no id, are ignored without error.
			String tbl_id = tbl.getAttributeValue("id");
			if (REQ_XBRL_BULLETIN_INFO.equals(tbl_id)) {
				loadBulletinInfo(tbl);
			} else if (REQ_XBRL_BULLETIN_FILE.equals(tbl_id)
					|| REQ_XBRL_BULLETIN_FILES.equals(tbl_id)) {
				// A second attachment table replaces the first, because loadAttachments clears the
				// list before filling it.
				loadAttachments(tbl);
			}
		}

	}

	/**
	 * 验证请求内容. <p />
	 * 
	 * @return如果验证通过则返回null, 否则返回错误消息.
	 */
	@Override
	public String validateProtocol() {
		// Without a server context, the disclosure-date and bond-code requirements below are
		// skipped.
		return validateProtocol(null);
	}

	private static final char[] invalidChars = new char[] { '<', '>', '\'',
			'"', };

	/**
	 * Null and empty pass this test, so emptiness is reported by the required-field checks
	 * instead; otherwise any angle bracket or quote fails, for example "A<1".
	 */
	private boolean isSafeText(String value) {
		return !((value != null && value.length() > 0) && StringUtils
				.containsAny(value, invalidChars));
	}

	@Override
	public String validateProtocol(ServerContext svrContext) {
		// rparams stays null when there is no context, which switches off the disclosure-date
		// requirement further down.
		StartupParams rparams = svrContext == null ? null : svrContext
				.getRunningParams();
		try {
			// The builder is created at the first problem, and each later message is preceded by a
			// line break, so two problems give two lines and none gives a null result.
			StringBuilder msg = null;
			// Channel 0, the field's value when no CHANNEL_ID column was loaded, fails here, and
			// so does 10.
			if (1 > this.getChannel() || this.getChannel() > 9) {
				if (msg == null) {
					msg = new StringBuilder();
				}
				msg.append("验证通道参数[CHANNEL_ID]必填，有效值1~9。");
			}
			// Each id field gets either the empty message or the invalid message, never both,
			// because the character test runs only in the else branch.
			if (StringUtils.isEmpty(this.getValidateID())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("验证标识[VALIDATE_ID]必填，不能为空。");
			} else if (!isSafeText(this.getValidateID())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("验证标识[VALIDATE_ID]无效。");
			}
			if (StringUtils.isEmpty(this.getBulletinID())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公告标识[BULLETIN_ID]必填，不能为空。");
			} else if (!isSafeText(this.getBulletinID())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公告标识[BULLETIN_ID]无效。");
			}
			if (StringUtils.isEmpty(this.getTypeCode())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公告类别[TYPE_CODE]必填，不能为空。");
			} else if (!isSafeText(this.getTypeCode())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公告类别[TYPE_CODE]无效。");
			}
			// Company code is mandatory only for department codes SSE and K, compared ignoring
			// case. For other departments an empty code passes, but a non-empty code is still
			// checked for bad characters below.
			if (StringUtils.isEmpty(this.getCompanyCode())
					&& ("SSE"
							.equalsIgnoreCase(getDeptCode()) || "K"
							.equalsIgnoreCase(getDeptCode()))) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公司代码[COMPANY_CODE]必填，不能为空。");
			}
			if (!StringUtils.isEmpty(this.getCompanyCode())
					&& !isSafeText(this.getCompanyCode())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("公司代码[COMPANY_CODE]无效。");
			}
			// Only the characters of the date are checked, not its format.
			if (!StringUtils.isEmpty(this.getDisclosureDate())
					&& !isSafeText(getDisclosureDate())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("披露日期无效。");
			}

			// Whether the date is required comes from the running parameters of the server
			// context.
			if (rparams != null && rparams.isDisclosureDateRequired()
					&& StringUtils.isEmpty(this.getDisclosureDate())) {
				if (msg == null) {
					msg = new StringBuilder();
				} else {
					if (msg.length() != 0) {
						msg.append(XbrlEnviroment.NewLine);
					}
				}
				msg.append("披露日期(标准的日期格式：YYYY-MM-DD)[DISCLOSURE_DATE]必填，不能为空。");
			}

			// The repository decides, per type code and department, whether bond codes are needed.
			// With no context or no repository the condition is false and the check is skipped.
			if ((svrContext == null || svrContext.getRepository() == null) ? false
					: svrContext.getRepository().getRequiredBondCode(
							getTypeCode(), getDeptCode())) {
				if (StringUtils.isEmpty(getBondCodes())) {
					if (msg == null) {
						msg = new StringBuilder();
					} else {
						if (msg.length() != 0) {
							msg.append(XbrlEnviroment.NewLine);
						}
					}
					msg.append("债券代码[BOND_CODES]必填，不能为空。");
				}
			}

			// Every attachment is checked on its own, so two attachments that both lack an id
			// produce the same message twice.
			for (ValidateFileInfo fi : this.getAttachments()) {
				if (StringUtils.isEmpty(fi.getFileId())) {
					if (msg == null) {
						msg = new StringBuilder();
					} else {
						if (msg.length() != 0) {
							msg.append(XbrlEnviroment.NewLine);
						}
					}
					msg.append("文件ID[FILE_ID]必填，不能为空。");
				} else if (!isSafeText(fi.getFileId())) {
					if (msg == null) {
						msg = new StringBuilder();
					} else {
						if (msg.length() != 0) {
							msg.append(XbrlEnviroment.NewLine);
						}
					}
					msg.append("文件ID[FILE_ID]无效。");
				}
				if (StringUtils.isEmpty(fi.getFileName())) {
					if (msg == null) {
						msg = new StringBuilder();
					} else {
						if (msg.length() != 0) {
							msg.append(XbrlEnviroment.NewLine);
						}
					}
					msg.append("文件名[FILE_UNIQUE_NAME]必填，不能为空。");
				} else if (!isSafeText(fi.getFileName())) {
					if (msg == null) {
						msg = new StringBuilder();
					} else {
						if (msg.length() != 0) {
							msg.append(XbrlEnviroment.NewLine);
						}
					}
					msg.append("文件名[FILE_UNIQUE_NAME]无效。");
				}
			}
			return msg == null ? null : msg.toString();
		} catch (Exception e) {
			// Any runtime failure, such as one from the repository lookup, becomes a non-null
			// message, so callers see a failed check instead of an exception.
			e.printStackTrace();
			return "验证请求内容检查失败: " + e.getMessage();
		}
	}

	private void loadAttachments(XdmElement files) {
		// Reuses the lazily created list and clears it, so the rows of this table replace any
		// attachments set before.
		List<ValidateFileInfo> fileInfos = this.getAttachments();
		fileInfos.clear();

		XdmElement[] rows = files.getElements(ProtocolParser.row);
		for (XdmElement row : rows) {
			ValidateFileInfo fi = new ValidateFileInfo();
			// The info object is added before its columns are read, so a row with no recognised
			// columns still counts as an attachment, with empty fields.
			fileInfos.add(fi);
			for (XdmNode inode = row.getFirstChild(); inode != null; inode = inode
					.getNextSibling()) {
				if (!inode.isElement())
					continue;
				XdmElement elem = (XdmElement) inode;
				String val;

				String colId = elem.getAttributeValue(ProtocolParser.id);
				val = elem.getInnerText();
				// Missing inner text becomes empty, so the trims below never receive null.
				val = val == null ? "" : val;

				if ("FILE_ID".equals(colId)) {
					fi.setFileId(val.trim());
				} else if ("BULLETIN_ID".equals(colId)) {
					fi.setBulletinID(val.trim());
				} else if ("ATTACH_TYPE_ID".equals(colId)) {
					fi.setFileTypeId(val.trim());
				} else if ("ATTACH_TYPE_NAME".equals(colId)) {
					// Type name and file title keep their surrounding whitespace; every other
					// column is trimmed.
					fi.setFileTypeName(val);
				} else if ("IS_XBRL_WORD".equals(colId)) {
					fi.setXbrlReport(XmlBoolean.valueOf(val.trim()));
				} else if ("FILE_UNIQUE_NAME".equals(colId)) {
					fi.setFileName(val.trim());
				} else if ("FILE_TITLE".equals(colId)) {
					fi.setFileTitle(val);
				} else if ("FILE_SIZE".equals(colId)) {
					fi.setFileSize(Int32.parse(val.trim(), 0));
				} else if ("MD5".equals(colId)) {
					fi.setFileHash(val.trim());
				} else if ("FILE_ROOT_PATH".equals(colId)) {
					// FILE_ROOT_PATH and INFONET_PATH1 both fill the same path, so whichever comes
					// later in the row wins; writeTables emits the path as INFONET_PATH1.
					fi.setFilePath(val.trim());
				} else if ("INFONET_PATH1".equals(colId)) {
					fi.setFilePath(val.trim());
				} else if ("FILE_ID_TYPE".equals(colId)) {
					fi.setFileIdType(val.trim());
				} else if ("FILE_AUTH".equals(colId)) {
					fi.setFileAuth(val.trim());
				} else if ("ATTACH_FILE_ID".equals(colId)) {
					fi.setAttachFileId(val.trim());
				}
			}
		} // End of for (rows)
	}

	private void loadBulletinInfo(XdmElement info)
			throws ProtocolException {
		XdmElement[] infoRows = info.getElements(ProtocolParser.row);

		// Exactly one row is accepted; zero rows or several rows raise a ProtocolException.
		if (infoRows.length == 1) {
			XdmElement infoRow = infoRows[0];
			for (XdmNode inode = infoRow.getFirstChild(); inode != null; inode = inode
					.getNextSibling()) {
				if (!inode.isElement())
					continue;
				XdmElement elem = (XdmElement) inode;
				String colId = elem.getAttributeValue(ProtocolParser.id);

				String val = elem.getInnerText();
				// Blank or missing text becomes empty, so the later trims change nothing and each
				// column present stores a non-null string.
				val = StringUtils.isNotBlank(val) ? val.trim() : "";

				// Unknown column ids are ignored, and fields whose column is absent keep their
				// previous values.
				if ("VALIDATE_ID".equals(colId)) {
					validateId = val.trim();
				} else if ("BULLETIN_ID".equals(colId)) {
					bulletinId = val.trim();
				} else if ("CHANNEL_ID".equals(colId)) {
					channelId = Int32.parse(val, 0);
				} else if ("TYPE_CODE".equals(colId)) {
					typeCode = val.trim();
				} else if ("TYPE_DESC".equals(colId)) {
					typeName = val.trim();
				} else if ("COMPANY_CODE".equals(colId)) {
					companyCode = val.trim();
				} else if ("DISCLOSURE_DATE".equals(colId)) {
					disclosureDate = val.trim();
				} else if ("DOWNGRADE_VERIFY".equals(colId)) {
					// An empty column passes "" to setDowngradeVerify, which rejects it and leaves
					// the flag unset at -1.
					this.setDowngradeVerify(val.trim());
				} else if ("NO_CACHE".equals(colId)) {
					this.setNoCache(XmlBoolean.valueOf(val));
				} else if ("ASYNC_ACTIONS".equals(colId)) {
					this.setAsyncActions(val.trim());
				} else if ("BOND_CODES".equals(colId)) {
					this.setBondCodes(val.trim());
				} else if ("MSG_FORMAT_TYPE".equals(colId)) {
					this.setMsgFormatType(val.trim());
				} else if ("DISCLOSURE_PERIOD_CODE".equals(colId)) {
					this.setDisclosurePeriodCode(val.trim());
				} else if ("DISCLOSURE_PERIOD_NAME".equals(colId)) {
					this.setDisclosurePeriodName(val.trim());
				} else if ("REPORT_YEAR".equals(colId)) {
					this.setReportYear(val.trim());
				} else if ("DEPT_CODE".equals(colId)) {
					this.setDeptCode(val.trim());
				} else if ("SOURCE_SYSTEM".equals(colId)) {
					this.setSourceSystem(val.trim());
				} else if ("REPORT_MONTH".equals(colId)) {
					this.setReportMonth(val.trim());
				}
			}

		} else {
			throw new ProtocolException("验证请求包, 只能包含一条REQ_XBRL_BULLETIN_INFO记录");
		}

	}

	private String disclosurePeriodCode; // 披露周期代码

	public String getDisclosurePeriodCode() {
		return disclosurePeriodCode;
	}

	public void setDisclosurePeriodCode(String disclosurePeriodCode) {
		this.disclosurePeriodCode = disclosurePeriodCode;
	}

	public String getDisclosurePeriodName() {
		return disclosurePeriodName;
	}

	public void setDisclosurePeriodName(String disclosurePeriodName) {
		this.disclosurePeriodName = disclosurePeriodName;
	}

	public String getReportYear() {
		return reportYear;
	}

	public void setReportYear(String reportYear) {
		this.reportYear = reportYear;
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

	public String getReportMonth() {
		return reportMonth;
	}

	public void setReportMonth(String reportMonth) {
		this.reportMonth = reportMonth;
	}

	private String disclosurePeriodName; // 披露周期名称
	private String reportYear; // 报告期(年份)
	private String deptCode;
	private String sourceSystem; // 来源系统
	private String reportMonth; // 报告期（月度）

	/**
	 * Written as the bizid of every header that toXml produces.
	 */
	public static final String BIZ_ID = "10001";

	@Override
	public String toXml() throws Exception {
		// Output goes to an in-memory writer and is flushed before toString, so nothing still held
		// by the stream writer is lost; the finally block closes both writers even when writing
		// fails.
		WstxOutputFactory factory = new WstxOutputFactory();
		StringWriter swrier = new StringWriter();
		XMLStreamWriter streamWriter = factory.createXMLStreamWriter(swrier);
		try {
			writeMessage(streamWriter);
			streamWriter.flush();
			return swrier.toString();
		} finally {
			streamWriter.close();

			try {
				swrier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeMessage(XMLStreamWriter streamWriter)
			throws XMLStreamException {
		// Layout: message, then a header holding bizid and a body value of 1, then content holding
		// the tables; writeEndDocument closes the message element, which is still open.
		streamWriter.writeStartDocument("UTF-8", "1.0");
		streamWriter.writeStartElement("message");

		streamWriter.writeStartElement("header");
		streamWriter.writeStartElement("bizid");
		streamWriter.writeCharacters(BIZ_ID);
		streamWriter.writeEndElement();
		streamWriter.writeStartElement("body");
		streamWriter.writeCharacters("1");
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();

		streamWriter.writeStartElement("content");
		writeTables(streamWriter);
		streamWriter.writeEndElement();
		streamWriter.writeEndDocument();
	}

	private void writeTables(XMLStreamWriter streamWriter)
			throws XMLStreamException {
		// The info table always holds one row, numbered 1, which matches the single row
		// loadBulletinInfo requires.
		streamWriter.writeStartElement("table");
		streamWriter.writeAttribute("id", REQ_XBRL_BULLETIN_INFO);
		streamWriter.writeAttribute("count", "1");

		streamWriter.writeStartElement("row");
		streamWriter.writeAttribute("id", "1");

		// These seven columns are always written. The columns after them are written only when
		// they carry a value, so reloading the output leaves those fields at their defaults.
		writeColumn(streamWriter, "VALIDATE_ID", getValidateID(), null, null);
		writeColumn(streamWriter, "BULLETIN_ID", getBulletinID(), null, null);
		writeColumn(streamWriter, "CHANNEL_ID", Integer.toString(channelId),
				null, null);
		writeColumn(streamWriter, "TYPE_CODE", getTypeCode(), null, null);
		writeColumn(streamWriter, "TYPE_DESC", getTypeName(), null, null);
		writeColumn(streamWriter, "COMPANY_CODE", getCompanyCode(), null, null);
		writeColumn(streamWriter, "DISCLOSURE_DATE", getDisclosureDate(), null,
				null);
		if (isNoCache()) {
			writeColumn(streamWriter, "NO_CACHE", "true", null, null);
		}

		if (StringUtils.isNotEmpty(asyncActions)) {
			writeColumn(streamWriter, "ASYNC_ACTIONS", asyncActions, null, null);
		}

		// -1 means unset, so an unset flag is left out, and after a reload the channel default
		// applies again.
		if (this.downgradeVerify != -1) {
			writeColumn(streamWriter, "DOWNGRADE_VERIFY",
					Integer.toString(downgradeVerify), null, null);
		}

		if (StringUtils.isNotEmpty(bondCodes)) {
			writeColumn(streamWriter, "BOND_CODES", bondCodes, null, null);
		}

		// msgFormatType starts as HTML and its setter never stores an empty value, so this column
		// is always written.
		if (StringUtils.isNotEmpty(msgFormatType)) {
			writeColumn(streamWriter, "MSG_FORMAT_TYPE", msgFormatType, null,
					null);
		}

		if (StringUtils.isNotEmpty(this.getDisclosurePeriodCode())) {
			writeColumn(streamWriter, "DISCLOSURE_PERIOD_CODE",
					this.getDisclosurePeriodCode(), null, null);
		}

		if (StringUtils.isNotEmpty(this.getDisclosurePeriodName())) {
			writeColumn(streamWriter, "DISCLOSURE_PERIOD_NAME",
					this.getDisclosurePeriodName(), null, null);
		}

		if (StringUtils.isNotEmpty(this.getReportYear())) {
			writeColumn(streamWriter, "REPORT_YEAR", this.getReportYear(),
					null, null);
		}

		if (StringUtils.isNotEmpty(this.getDeptCode())) {
			writeColumn(streamWriter, "DEPT_CODE", this.getDeptCode(), null,
					null);
		}

		if (StringUtils.isNotEmpty(this.getSourceSystem())) {
			writeColumn(streamWriter, "SOURCE_SYSTEM", this.sourceSystem, null,
					null);
		}

		if (StringUtils.isNotEmpty(this.getReportMonth())) {
			writeColumn(streamWriter, "REPORT_MONTH", this.reportMonth, null,
					null);
		}

		streamWriter.writeEndElement();
		streamWriter.writeEndElement();

		// The attachment table is omitted when there are no files. Its count equals the number of
		// rows, and rows are numbered from 1, for example two files give count 2 and rows 1 and 2.
		int attacheCount = this.getAttachments().size();
		if (attacheCount > 0) {
			streamWriter.writeStartElement("table");
			streamWriter.writeAttribute("id",
					REQ_XBRL_BULLETIN_FILES);
			streamWriter.writeAttribute("count",
					Integer.toString(attacheCount));

			for (int i = 0; i < attacheCount; i++) {
				ValidateFileInfo fi = this.getAttachments().get(i);
				streamWriter.writeStartElement("row");
				streamWriter.writeAttribute("id",
						Integer.toString(i + 1));

				// Bulletin id, path, id type, auth and attach id are optional per file; all other
				// file columns are always written.
				if (!StringUtils.isEmpty(fi.getBulletinID())) {
					writeColumn(streamWriter, "BULLETIN_ID",
							fi.getBulletinID(), null, null);
				}
				writeColumn(streamWriter, "FILE_ID", fi.getFileId(), null, null);
				writeColumn(streamWriter, "FILE_TITLE", fi.getFileTitle(),
						null, null);
				writeColumn(streamWriter, "FILE_SIZE",
						Integer.toString(fi.getFileSize()), null, null);
				writeColumn(streamWriter, "MD5", fi.getFileHash(), null, null);
				writeColumn(streamWriter, "ATTACH_TYPE_ID",
						fi.getFileTypeId(), null, null);
				writeColumn(streamWriter, "ATTACH_TYPE_NAME",
						fi.getFileTypeName(), null, null);
				writeColumn(streamWriter, "IS_XBRL_WORD",
						(fi.isXbrlReport() ? "true" : "false"), null, null);
				writeColumn(streamWriter, "FILE_UNIQUE_NAME",
						fi.getFileName(), null, null);

				if (!StringUtils.isEmpty(fi.getFilePath())) {
					writeColumn(streamWriter, "INFONET_PATH1",
							fi.getFilePath(), null, null);
				}

				if (!StringUtils.isEmpty(fi.getFileIdType())) {
					writeColumn(streamWriter, "FILE_ID_TYPE",
							fi.getFileIdType(), null, null);
				}

				if (!StringUtils.isEmpty(fi.getFileAuth())) {
					writeColumn(streamWriter, "FILE_AUTH", fi.getFileAuth(),
							null, null);
				}

				if (!StringUtils.isEmpty(fi.getAttachFileId())) {
					writeColumn(streamWriter, "ATTACH_FILE_ID",
							fi.getAttachFileId(), null, null);
				}

				streamWriter.writeEndElement();
			}

			streamWriter.writeEndElement();
		}
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getMsgFormatType() {
		// Falls back to HTML if the field is empty.
		return StringUtils.isEmpty(msgFormatType) ? "HTML" : msgFormatType;
	}

	public void setMsgFormatType(String msgFormatType) {
		if (StringUtils.isEmpty(msgFormatType)) {
			this.msgFormatType = "HTML";
		} else {
			// For example, " html " is stored as "HTML".
			this.msgFormatType = msgFormatType.trim().toUpperCase();
		}
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Each thread gets its own Calendar, because the instance is mutable and getCurrentYear resets
	 * it on every call.
	 */
	private static ThreadLocal<Calendar> calendarHolder = new ThreadLocal<Calendar>();

	public String getCurrentYear() {
		Calendar cd = calendarHolder.get();
		if (cd == null) {
			cd = Calendar.getInstance();
			calendarHolder.set(cd);
		}
		// The time is reset to now on each call, so a thread that runs for a long time still gets
		// the current year.
		cd.setTime(new Date());
		return Integer.toString(cd.get(Calendar.YEAR));
	}

	@Override
	public void save(ServerContext svrContext) {
		String reportDir;
		ValidateRequest request = this;

		// The target is report home/check/current year/company code/bulletin id/<validate
		// id>_req.xml.
		String rootPath = svrContext.getReportHome();
		String checkDir = PathUtil.makePath(rootPath, "check");
		reportDir = PathUtil.makePath(checkDir, getCurrentYear());
		reportDir = PathUtil.makePath(reportDir, request.getCompanyCode());
		reportDir = PathUtil.makePath(reportDir, request.getBulletinID());

		try {
			// The ids come from the request and become path parts. If the canonical file falls
			// outside the check folder, the save is logged and abandoned before any folder is
			// created.
			if (!isInsideDir(new File(checkDir), new File(PathUtil.makePath(
					reportDir, request.getValidateID() + "_req.xml")))) {
				logger.error("request file path is outside of report home: "
						+ reportDir);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		File req_dir = new File(reportDir);
		if (!req_dir.exists()) {
			req_dir.mkdirs();
		}

		// The trace memo stores the directory with the first occurrence of the report home
		// replaced by the $SSE_REPORT_HOME placeholder.
		logger.info("before save request file.");
		// 先记录文件所在的目录，然后再记录文件名称.
		request.getTraceMemo().setValidateDir(
				StringUtils.replaceOnce(reportDir, rootPath, "$SSE_REPORT_HOME"));
		request.getTraceMemo().setValidateReqFile(
				request.getValidateID() + "_req.xml");
		String req_file = PathUtil.makePath(reportDir,
				request.getValidateID() + "_req.xml");
		try {
			// The file is written as UTF-8, matching the encoding declared by writeMessage.
			// Failures are only printed, so save returns normally whether or not the file was
			// written.
			IOHelpUtils.saveAsFile(request.toXml().getBytes(utf8Charset),
					req_file);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	private static boolean isInsideDir(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that a sibling such as check2 does not count as inside
		// check. Canonical paths resolve .. first, so check/../x ends up outside.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	private static final FastDateFormat dateFormat;

	private static final Charset utf8Charset;
	static {
		synchronized (ValidateRequest.class) {
			// FastDateFormat can be shared across threads, so one static instance serves every
			// createRedoLog call.
			dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
			utf8Charset = Charset.forName("UTF-8");
		}
	}

	@Override
	public OnlineRecord createRedoLog() {
		OnlineRecord request = new OnlineRecord();
		request.setBulletinId(getBulletinID());
		request.setCompany(this.getCompanyCode());
		request.setValidateId(this.getValidateID());
		Date reqTime = this.getTraceMemo().getRequestTime();
		// If no request time has been recorded yet, the current time is used.
		if (reqTime == null) {
			reqTime = new Date();
		}
		request.setRequestTime(dateFormat.format(reqTime));

		// The record is marked processed only once an end time is recorded; otherwise it keeps
		// OnlineRecord's own default.
		if (this.getTraceMemo().getProcessEndTime() != null) {
			request.setProcessed(OnlineRecord.PROCESSED);
		}
		return request;
	}

	public void loadXml(String text) throws XMLStreamException,
			ProtocolException {
		XdmDocument document = new XdmDocument();
		document.loadXml(text);

		load(document);
	}

	public void load(XdmDocument doc) throws ProtocolException {
		// A null document is ignored silently, and the fields stay as they were.
		if (doc == null) {
			return;
		}
		XdmElement root = doc.getDocumentElement();

		// The header element may be named either header or head.
		XdmElement head = root.element(ProtocolParser.header);
		if (head == null) {
			head = root.element(ProtocolParser.head);
		}
		BizHeader header = new BizHeader();
		header.load(head);

		// A missing content element makes loadRequest throw a ProtocolException.
		this.loadRequest(header, root.element(ProtocolParser.content));
	}

	/**
	 * Only stored by setFromRedis and returned by isFromRedis.
	 */
	private boolean fromRedis;

	/**
	 * 是否采用“降级验证”. <p />
	 * <p>
	 * 默认情况下，采用“常规验证”;从应用通道发起的被认为是应用请求，采用“降级验证”。
	 * </p>
	 * 
	 * @return
	 */
	public boolean isDowngradeVerify() {
		// With no DOWNGRADE_VERIFY column, channels 4, 5, 6 and 8 use downgraded checking and
		// channels 1, 2, 3, 7 and 9 do not; an explicit 0 or 1 overrides the channel.
		if (downgradeVerify == -1) {
			int channel = getChannel();
			if ((4 <= channel && channel <= 6) || 8 == channel) {
				return true;
			} else {
				return false;
			}
		} else {
			return downgradeVerify > 0 ? true : false;
		}
	}

	/**
	 * Accepts 1, 0, true, false, T and F, with the words and letters compared ignoring case. Any
	 * other text, including empty or null, is printed and leaves the previous value, so a bad
	 * value that follows a good one keeps the good one.
	 */
	public void setDowngradeVerify(String downgradeVerifyString) {
		// 降级验证标记.
		// 0=常规验证(默认);1=降级验证
		if ("1".equals(downgradeVerifyString)) {
			downgradeVerify = 1;
		} else if ("0".equals(downgradeVerifyString)) {
			downgradeVerify = 0;
		} else if ("true".equalsIgnoreCase(downgradeVerifyString)
				|| "T".equalsIgnoreCase(downgradeVerifyString)) {
			downgradeVerify = 1;
		} else if ("false".equalsIgnoreCase(downgradeVerifyString)
				|| "F".equalsIgnoreCase(downgradeVerifyString)) {
			downgradeVerify = 0;
		} else {
			System.out.println("Invalid downgradeVerify: "
					+ downgradeVerifyString);
		}
	}

	private int saveCount;

	/**
	 * 记录多次保存操作及获取保存次数. <p/>
	 * 
	 * @return本次保存次数。该值从0开始。
	 */
	@Override
	public int getSaveTimes() {
		// Post-increment, so the first call returns 0, the next returns 1, and so on; every call
		// advances the count, even one made only to read it.
		return saveCount++;
	}

	/**
	 * 获得交易标识。 <p />
	 * 
	 * @return
	 */
	@Override
	public String getHandle() {
		return this.getValidateID();
	}

	@Override
	public void setFromRedis(boolean value) {
		this.fromRedis = value;
	}

	@Override
	public boolean isFromRedis() {
		return this.fromRedis;
	}

	@Override
	public boolean isAsync() {
		// The inverse of isSynchronous, which this class inherits.
		return !isSynchronous();
	}

	@Override
	public String toJson() {
		return JSonHelper.fromObject(this);
	}

	private String bondCodes;

	public String getBondCodes() {
		return bondCodes;
	}

	public void setBondCodes(String bondCodes) {
		this.bondCodes = bondCodes;
	}

	@Override
	public void clear() {
		// Only the input channels are cleared; request fields and attachments are kept.
		this.getInputChannels().clear();
	}

	@Override
	public String toString() {
		// Every entry ends with a comma, including the last one, and each attachment adds one id,
		// name and path triple.
		StringBuilder render = new StringBuilder();
		render.append("validateID = ").append(validateId).append(",");
		render.append("BulletinID = ").append(bulletinId).append(",");
		render.append("companyCode = ").append(companyCode).append(",");
		render.append("typeCode = ").append(typeCode).append(",");
		render.append("typeName = ").append(typeName).append(",");
		for (ValidateFileInfo fi : this.getAttachments()) {
			render.append("fileId = ").append(fi.getFileId()).append(",");
			render.append("fileName = ").append(fi.getFileName()).append(",");
			render.append("filePath = ").append(fi.getFilePath()).append(",");
		}
		return render.toString();
	}

	@Override
	public WordResponse createErrorResponse(String message) {
		// Mirrors createWaitingResponse, but sets the result type to ERROR.
		ValidateResponse r = new ValidateResponse();
		r.setValidateID(this.getValidateID());
		r.setValidateResult(ValidateResultType.ERROR);
		r.setSummaryMessage(message);
		r.setBulletinID(this.getBulletinID());
		return r;
	}

}
