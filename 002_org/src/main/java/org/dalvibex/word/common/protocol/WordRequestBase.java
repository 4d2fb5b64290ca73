/*
 * Abstract base for request messages of the Word2Xbrl process, holding the input channels, the
 * header and a lazily created trace memo, and giving default answers for the WordRequest methods.
 * Subclasses supply the channel, the query flag and the loading logic, and isSynchronous derives
 * its answer from them. ErrorRequest is a stub request that only carries an error message and is
 * made through error(). Static helpers format and parse dates and write a column element to an XML
 * stream.
 */
package org.dalvibex.word.common.protocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.channel.InputChannel;
import org.dalvibex.word.common.db.TraceMemo;
import org.dalvibex.word.common.processor.ProcessType;

import system.qizx.xdm.XdmElement;

/**
 * 请求消息的基类。
 * 
 */
public abstract class WordRequestBase implements WordRequest {

	/**
	 * Kept free of nulls and duplicates by addInputChannel; the getter returns this list itself,
	 * so callers can change it directly.
	 */
	private List<InputChannel> inputChannels = new ArrayList<InputChannel>();

	/**
	 * Set only by subclasses; getHeader returns null until one does.
	 */
	protected BizHeader header;

	/**
	 * Created on the first call to getTraceMemo and reused afterwards.
	 */
	private TraceMemo traceMemo;

	@Override
	@JsonIgnore
	public List<InputChannel> getInputChannels() {
		return inputChannels;
	}

	public ProcessType getProcessType() {
		return ProcessType.Word2Xbrl;
	}

	public void addInputChannel(InputChannel input) {
		// Duplicates are judged through contains, that is by InputChannel.equals.
		if (input != null && !inputChannels.contains(input))
			inputChannels.add(input);
	}

	/**
	 * For example a non-query request on channel 5 returns false, while one on channel 2 returns
	 * true even though it is not a query.
	 */
	@Override
	public boolean isSynchronous() {
		// 查询请求、渠道1~3以及渠道7按同步方式处理
		if (isQuery() || (getChannel() >= 1 && getChannel() <= 3)
				|| getChannel() == 7)
			return true;
		return false;
	}

	@Override
	public WordResponse createWaitingResponse(String messageString) {
		// Gives no waiting response unless a subclass overrides this.
		return null;
	}

	/**
	 * 引入头部的信息。
	 * 
	 * @return
	 */
	public BizHeader getHeader() {
		return header;
	}

	@Override
	public boolean isError() {
		return false;
	}

	public static WordRequestBase error(String error) {
		return new ErrorRequest(error);
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public TraceMemo getTraceMemo() {
		if (traceMemo == null) {
			traceMemo = new TraceMemo();
		}
		return traceMemo;
	}

	/**
	 * 输出xml格式的列变量。
	 * 
	 * @param w  xml输出流。
	 * @param id 输出的属性。
	 * @param v  输出的值。
	 * @throws XMLStreamException
	 */
	public void writeColumn(XMLStreamWriter w, String id, String v, String t, String desc) throws XMLStreamException {
		// Empty type, desc or value are skipped, so writeColumn(w, "a", "1", null, null) emits
		// <column id="a">1</column>.
		w.writeStartElement("column");
		w.writeAttribute("id", id);
		if (!StringUtils.isEmpty(t)) {
			w.writeAttribute("type", t);
		}
		if (!StringUtils.isEmpty(desc)) {
			w.writeAttribute("desc", desc);
		}
		if (!StringUtils.isEmpty(v)) {
			w.writeCharacters(v);
		}
		w.writeEndElement();
	}

	/**
	 * Stub request whose isError is true; with channel 0 and no query it is never synchronous, and
	 * most other methods return null or do nothing.
	 */
	public static class ErrorRequest extends WordRequestBase {

		private String errorMessage;

		@Override
		public String getErrorMessage() {
			return errorMessage;
		}

		public ErrorRequest(String message) {
			errorMessage = message;
		}

		@Override
		public boolean isError() {
			return true;
		}

		@Override
		public int getChannel() {
			return 0;
		}

		@Override
		public boolean isQuery() {
			return false;
		}

		@Override
		public void loadRequest(BizHeader head, XdmElement content) {

		}

		@Override
		public void save(ServerContext svrContext) {

		}

		@Override
		public OnlineRecord createRedoLog() {
			return null;
		}

		/**
		 * getSaveTimes returns the count before incrementing, so successive calls yield 0, 1, 2
		 * and so on.
		 */
		private int saveTimes;

		@Override
		public int getSaveTimes() {
			return this.saveTimes++;
		}

		@Override
		public String getHandle() {
			return null;
		}

		@Override
		public void setFromRedis(boolean value) {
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
			return null;
		}

		@Override
		public void clear() {
		}

		@Override
		public WordResponse createErrorResponse(String message) {
			return null;
		}

		@Override
		public String toXml() throws Exception {
			return null;
		}

		@Override
		public String validateProtocol(ServerContext svrContext) {
			return null;
		}
	}

	/**
	 * 日期格式化。
	 * 
	 * @param date   转换的日期。
	 * @param format 转换的格式，比如:yyyy.MM.dd，yyyy-MM-dd等。
	 */
	public static String dateToString(Date date, String format) {
		// A null date gives an empty string rather than null.
		if (date != null) {
			SimpleDateFormat formater = new SimpleDateFormat(format);
			return formater.format(date);
		}
		return "";
	}

	/**
	 * 解析日期.
	 * 
	 * @param value  字符串。
	 * @param format 日期格式。
	 * @return 日期。
	 */
	public static Date parseDate(String value, String format) {
		Date name = null;
		try {
			// Null or empty input returns null without parsing; a parse failure is printed and
			// also returns null.
			if (!StringUtils.isEmpty(value)) {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				// Dots become dashes before parsing, so dotted input can match a dash-separated
				// format such as yyyy-MM-dd.
				value = StringUtils.replace(value, ".", "-");
				name = sdf.parse(value);
			} else
				name = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 检查请求。
	 */
	@Override
	public String validateProtocol() {
		// Null means no protocol error is reported.
		return null;
	}
}
