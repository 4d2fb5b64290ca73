/*
 * Carries the working state of one merge step between callers. That state is the child report
 * being merged, with its full lists of nodes, sections and section tags, and the subset selected
 * for merging. It also holds the child's outline tree, the main report's outline tree and the
 * nodes merged into the main tree. The class only stores references: each setter keeps the given
 * object as is, so changes made through a returned list are seen by everyone holding this context.
 * Every field starts as null, so each getter returns null until its setter has run.
 */
package org.dalvibex.word.merge;

import java.util.List;

import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.SectionNode;

public class MergeContext {
    private ChildReport childReport;                            //当前处理的子报告
    private List<OutlineNode> activeReportAllNodes;             //当前子报告所有节点
    private List<SectionNode> activeReportAllSections;          //当前子报告所有章节
    private List<String> activeReportAllSectionTags;            //当前子报告所有章节标签集

    /**
     * Unlike activeReportAllNodes, this holds only the nodes chosen for the current merge, as set
     * by the caller.
     */
    private List<OutlineNode> selectedNodeList;                 //当前合并的OutlineNode
    private List<SectionNode> selectedSectionNodes;             //当前章节合并的SectionNode
    private OutlineTree activeReportTree;                       //当前子报告树结构
    private OutlineTree mergeTree;                              //当前主报告树结构
    private List<OutlineNode> mergeNodeList;                   //当前主报告中合并的章节列表

    /**
     * An OutlineNode.NodePath supplied by the caller; nothing in this class derives it or checks
     * it against either tree.
     */
    private OutlineNode.NodePath pathRef;

    public ChildReport getChildReport() {
        return childReport;
    }

    public void setChildReport(ChildReport childReport) {
        this.childReport = childReport;
    }

    public List<OutlineNode> getActiveReportAllNodes() {
        return activeReportAllNodes;
    }

    public void setActiveReportAllNodes(List<OutlineNode> activeReportAllNodes) {
        this.activeReportAllNodes = activeReportAllNodes;
    }

    public List<SectionNode> getActiveReportAllSections() {
        return activeReportAllSections;
    }

    public void setActiveReportAllSections(List<SectionNode> activeReportAllSections) {
        this.activeReportAllSections = activeReportAllSections;
    }

    public List<String> getActiveReportAllSectionTags() {
        return activeReportAllSectionTags;
    }

    public void setActiveReportAllSectionTags(List<String> activeReportAllSectionTags) {
        this.activeReportAllSectionTags = activeReportAllSectionTags;
    }

    public List<OutlineNode> getSelectedNodeList() {
        return selectedNodeList;
    }

    public void setSelectedNodeList(List<OutlineNode> selectedNodeList) {
        this.selectedNodeList = selectedNodeList;
    }

    public List<SectionNode> getSelectedSectionNodes() {
        return selectedSectionNodes;
    }

    public void setSelectedSectionNodes(List<SectionNode> selectedSectionNodes) {
        this.selectedSectionNodes = selectedSectionNodes;
    }

    public OutlineTree getActiveReportTree() {
        return activeReportTree;
    }

    public void setActiveReportTree(OutlineTree activeReportTree) {
        this.activeReportTree = activeReportTree;
    }

    public OutlineTree getMergeTree() {
        return mergeTree;
    }

    public void setMergeTree(OutlineTree mergeTree) {
        this.mergeTree = mergeTree;
    }

    public List<OutlineNode> getMergeNodeList() {
        return mergeNodeList;
    }

    public void setMergeNodeList(List<OutlineNode> mergeNodeList) {
        this.mergeNodeList = mergeNodeList;
    }

    public OutlineNode.NodePath getPathRef() {
        return pathRef;
    }

    public void setPathRef(OutlineNode.NodePath pathRef) {
        this.pathRef = pathRef;
    }
}
