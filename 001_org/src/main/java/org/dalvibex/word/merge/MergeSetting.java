/*
 * Groups the inputs and results of a whole merge run: the ChildReport sources, the path of the
 * merged file, two logging strings, the merged outline tree, the per-report maps of outline nodes
 * and loaded documents, and the table-cell style option. Values pass through plain setters and
 * getters with no copying or checks.
 */
package org.dalvibex.word.merge;

import java.util.List;
import java.util.Map;

import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.WordDocument;

public class MergeSetting {

    private List<ChildReport> templateDocxs;

    private String mergedFile;                  //  合并后文件

    //日志信息
    private String loggingBox;
    /**
     * Read and written through getLoggingBox0 and setLoggingBox0, not through accessors named
     * after this field.
     */
    private String secondaryLoggingBox;


    private OutlineTree outlineTree;            //合并主结构树目录
    /**
     * ChildReport defines neither equals nor hashCode, so these maps match keys by object
     * identity; look up nodes or a document with the same ChildReport instance that was used as
     * the key.
     */
    private Map<ChildReport, List<OutlineNode>> reportNodes;

    private Map<ChildReport, WordDocument> reportDocuments;       //每个子文档内容


    //具体设置选项
    private boolean removeTableCellStyle;       //是否清除粘贴表格中的单元格中样式

    public List<ChildReport> getTemplateDocxs() {
        return templateDocxs;
    }

    public void setTemplateDocxs(List<ChildReport> templateDocxs) {
        this.templateDocxs = templateDocxs;
    }

    public String getMergedFile() {
        return mergedFile;
    }

    public void setMergedFile(String mergedFile) {
        this.mergedFile = mergedFile;
    }

    public String getLoggingBox() {
        return loggingBox;
    }

    public void setLoggingBox(String loggingBox) {
        this.loggingBox = loggingBox;
    }

    public String getLoggingBox0() {
        return secondaryLoggingBox;
    }

    public void setLoggingBox0(String loggingBox0) {
        this.secondaryLoggingBox = loggingBox0;
    }

    public OutlineTree getOutlineTree() {
        return outlineTree;
    }

    public void setOutlineTree(OutlineTree outlineTree) {
        this.outlineTree = outlineTree;
    }

    public Map<ChildReport, List<OutlineNode>> getReportNodes() {
        return reportNodes;
    }

    public void setReportNodes(Map<ChildReport, List<OutlineNode>> reportNodes) {
        this.reportNodes = reportNodes;
    }

    public Map<ChildReport, WordDocument> getReportDocuments() {
        return reportDocuments;
    }

    public void setReportDocuments(Map<ChildReport, WordDocument> reportDocuments) {
        this.reportDocuments = reportDocuments;
    }

    public boolean isRemoveTableCellStyle() {
        return removeTableCellStyle;
    }

    public void setRemoveTableCellStyle(boolean removeTableCellStyle) {
        this.removeTableCellStyle = removeTableCellStyle;
    }
}
