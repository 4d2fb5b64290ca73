/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.util.JsonHelper;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The messages of validating a report read from Excel, with text, HTML and JSON views.
 */
public class ValidateResult {
	private final List<XbrlMessage> messages = new ArrayList<XbrlMessage>();
	private boolean tojsonInclusionAlways;
	private ExcelReport report;

	public void addError(XbrlMessage message) {
		messages.add(message);
	}

	public ExcelReport getReport() {
		return report;
	}

	public void setReport(ExcelReport report) {
		this.report = report;
	}

	/**
	 * When set, JSON carries the message list even when it is empty.
	 */
	public void setTojsonInclusionAlways(boolean value) {
		this.tojsonInclusionAlways = value;
	}

	/**
	 * Word items the validation produced; none for Excel reports.
	 */
	public List getWordItems() {
		return null;
	}

	/**
	 * The data response of the validation (a map of names to values); none for Excel reports.
	 */
	public <T> T getDataResponse() {
		return null;
	}

	private int count(MsgLevel level) {
		int n = 0;
		for (XbrlMessage m : messages) {
			if (m.getLevel() == level)
				n++;
		}
		return n;
	}

	public boolean hasFatalError() {
		return count(MsgLevel.Fatal) > 0;
	}

	public boolean hasError() {
		return count(MsgLevel.Error) > 0;
	}

	public boolean hasWarning() {
		return count(MsgLevel.Warning) > 0;
	}

	/**
	 * The counts of the messages, fatal errors counted as errors.
	 */
	public String getTotalMessage() {
		return "发现：" + (count(MsgLevel.Fatal) + count(MsgLevel.Error)) + "个错误，" + count(MsgLevel.Warning) + "个警告，"
				+ count(MsgLevel.Note) + "个提示信息。";
	}

	/**
	 * One line per message, or "OK." when there is none.
	 */
	public String toText() {
		if (messages.isEmpty())
			return "OK.";
		StringBuilder sb = new StringBuilder();
		for (XbrlMessage m : messages)
			sb.append(m.getCatalog()).append(": ").append(m.getMessage()).append(System.lineSeparator());
		return sb.toString();
	}

	public String toHtml() {
		return toHtml(false);
	}

	/**
	 * The summary and a list of the messages; the short form has the summary only.
	 */
	public String toHtml(boolean shortMessage) {
		StringBuilder sb = new StringBuilder("<p>").append(StringEscapeUtils.escapeHtml4(getTotalMessage())).append("</p>");
		if (shortMessage || messages.isEmpty())
			return sb.toString();
		sb.append("<ul>");
		for (XbrlMessage m : messages) {
			sb.append("<li>").append(StringEscapeUtils.escapeHtml4(m.getCatalog())).append(": ")
					.append(StringEscapeUtils.escapeHtml4(m.getMessage())).append("</li>");
		}
		return sb.append("</ul>").toString();
	}

	public String toJson() {
		return toJson(false);
	}

	/**
	 * {"description": summary, "messages": [{"level", "catalog", "message"}]}; the short form
	 * has the description only.
	 */
	public String toJson(boolean shortMessage) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("description", getTotalMessage());
		if (!shortMessage && (tojsonInclusionAlways || !messages.isEmpty())) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (XbrlMessage m : messages) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("level", String.valueOf(m.getLevel()));
				item.put("catalog", m.getCatalog());
				item.put("message", m.getMessage());
				list.add(item);
			}
			json.put("messages", list);
		}
		return JsonHelper.toJson(json);
	}
}
