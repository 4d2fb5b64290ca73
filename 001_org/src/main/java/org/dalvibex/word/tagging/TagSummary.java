package org.dalvibex.word.tagging;

import java.io.InputStream;

import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.core.TagException;

/**
 * Carries the results of a tagging run: the tag count, the docx stream, the validation exception
 * and the report setting.
 */
public class TagSummary {
    private int tagCount;
    /**
     * Package-private with no setter, so only code in this package assigns it; the getter returns
     * the same stream.
     */
    InputStream docxInputStream;
    /** 
     校验结果
    */
    private TagException tagException;

    public int getTagCount() {
        return tagCount;
    }

    public void setTagCount(int tagCount) {
        this.tagCount = tagCount;
    }

    public InputStream getDocxInputStream() {
        return docxInputStream;
    }

    public TagException getTagException() {
        return tagException;
    }

    public void setTagException(TagException tagException) {
        this.tagException = tagException;
    }

    private ReportSetting reportSetting;
	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}
}
