/*
 * Request for the Xbrl2Db process: it carries a ReportInfo from which the XBRL instance and report
 * type are read, plus a separate XBRL input source.
 */
package org.dalvibex.word.common.protocol;

import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.processor.ProcessType;
import org.xml.sax.InputSource;

/**
 * 把xbrl的数据写入数据库的请求。
 * 
 */
public class Xbrl2DbRequest implements Request {


	@Override
	public ProcessType getProcessType() {
		return ProcessType.Xbrl2Db;
	}
	
	private ReportInfo reportSetting;
	
	/**
	 * 报表设置。
	 */
	public ReportInfo getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportInfo reportSetting) {
		this.reportSetting = reportSetting;
	}
	
	/**
	 * Xbrl数据。
	 */
	public XbrlInstance getXbrlInstance() {
		// Both this and getRepportType return null while no report setting has been set.
		if (reportSetting != null)
			return reportSetting.getXbrlInstance();
		return null;
	}
	
	/**
     * 获取报表的类型名称。
     */
    public String getRepportType() {
        if (reportSetting != null)
            return reportSetting.getReportType();
        return null;
    }
    
    /**
     * Set independently of reportSetting; nothing here links it to the instance returned above.
     */
    private InputSource xbrlInput;

    public InputSource getXbrlInput() {
        return xbrlInput;
    }

    public void setXbrlInput(InputSource xbrlInput) {
        this.xbrlInput = xbrlInput;
    }

}
