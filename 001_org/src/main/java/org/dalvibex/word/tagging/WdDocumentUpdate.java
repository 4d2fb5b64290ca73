/*
 * Adds missing content controls to a loaded WordDocument for one report type, guideline date and
 * regulator. update checks the template, then addMissingControls picks a pair of tags by industry.
 * It wraps a matching table cell inside the existing section control with a new plain control.
 * Both methods log and swallow any exception.
 */
package org.dalvibex.word.tagging;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmElement;

/**
 * 文档变更。
 * 
 * <p>
 * 1、补充控件
 * <list> <item>补充期末合计值占最近一期经审计净资产的比例控件 </item>
 * </list>
 * </p>
 * 
 * 
 */
public class WdDocumentUpdate {
	private static final Logger logger = Logger.getLogger(WdDocumentUpdate.class);

	public void update(WordDocument doc) {
		try {
			if (doc == null)
				return;
			XmtTemplate template = doc.getTemplate();
			if (template == null) {
				return;
			}
			// Runs only when the report type equals "GB0301" and the guideline date string
			// contains "2021"; a null date skips the update.
			if (template.getReportType().equals("GB0301") && template.getGuidelineDate() != null
					&& template.getGuidelineDate().contains("2021")) {
				addMissingControls(template, doc);
			}
		} catch (Throwable e) {
			logger.error("fix document", e);
		}
	}

	private void addMissingControls(XmtTemplate template, WordDocument document) {
		try {
			// A null regulator throws here and is caught below, leaving the document unchanged.
			if (template.getRegulator().equals("上海交易所")) { // 上海交易所补充内控
				String plainTag = "";
				String authoritTag = "";
				String industry = template.getIndustry();
				if ("一般企业".equals(industry)) {
					plainTag = "_PLD_85f7f27fb6c64013b8115626abbb9d2f";
					authoritTag = "_SEC_2f371a3cc949400ea818d66a836d5785";
				} else if ("一般企业（科创板）".equals(industry)) {
					plainTag = "_PLD_69a3b055c4b243219af2ebb3191a3df3";
					authoritTag = "_SEC_f3de5be2f3314462bab8fc12bea1f213";
				} else if ("商业银行".equals(industry)) {
					plainTag = "_PLD_68f52896be524d6da0cc59e2d823537f";
					authoritTag = "_SEC_c07ae59ac03a43018170706ea9ea771b";
				} else if ("证券公司".equals(industry)) {
					plainTag = "_PLD_61952b891ab14ae6a5176d60e904d819";
					authoritTag = "_SEC_0feb6fcbd2034428955755f047604ea0";
				} else if ("保险公司（已执行）".equals(industry)) {
					plainTag = "_PLD_8f84d6480c714cd0a2bc4c3b3fad6389";
					authoritTag = "_SEC_4c587cad72254a6d9b051f5e0659d49e";
				} else if ("保险公司（暂缓执行）".equals(industry)) {
					plainTag = "_PLD_3abd66e8321d41bb93080555d187f1bc";
					authoritTag = "_SEC_6d0385aef09d46e9b6ddcc9076a85804";
				} else if ("一般企业（信托）".equals(industry)) {
					plainTag = "_PLD_5c9d81a4ed6549c695995591826c5815";
					authoritTag = "_SEC_2f371a3cc949400ea818d66a836d5785";
				}
				// An industry with no mapping leaves authoritTag empty, so nothing is done. The
				// cell is also skipped when a control with plainTag already exists.
				if (!StringUtils.isEmpty(authoritTag) && document.getRealContentControl(plainTag) == null) {
					WdContentControl authoritControl = document.getRealContentControl(authoritTag);
					if (authoritControl != null) {
						// Only the tbl children of the section control are scanned. In each row,
						// the first cell is wrapped with plainTag when its text after
						// CLRString.trimAll contains the ratio label and the cell has no control
						// yet.
						for (XdmElement tableElement : XdmHelper.getTypedChildren(authoritControl, WordDocument.tbl)) {
							WdTable table = (WdTable) tableElement;
							for (WdRow row : table.getRows()) {
								WdCell firstCell = row.getCell(0);
								if (CLRString.trimAll(firstCell.getInnerText()).contains("期末合计值占最近一期经审计净资产的比例")
										&& firstCell.getTargetControl() == null) {
									firstCell.wrapContentControl(plainTag, "");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("补充控件", e);
			/* 忽略异常 */}
	}
}
