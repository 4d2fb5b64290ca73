/*
 * Holds the XBRL messages of one validation, along with its report GUID and entry file.
 */
package org.dalvibex.word.common.cache;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlMessage;

/**
 * 校验报文信息
 *
 */
public class ValidateReport {

	private String reportGuid;
	private List<XbrlMessage> messages;
	private String entryFile;

	public String getReportGuid() {
		return reportGuid;
	}

	public void setMessages(List<XbrlMessage> messages) {
		this.messages = messages;
	}

	public List<XbrlMessage> getMessages() {
		// Created lazily and stored, so callers can add to the result directly and repeated calls
		// share one list; setMessages(null) makes the next call start a fresh empty list.
		if (messages == null) {
			messages = new ArrayList<>();
		}

		return messages;
	}

	public String getEntryFile() {
		return entryFile;
	}

}
