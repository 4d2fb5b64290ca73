/*
 * Exercises merging reports guided by an outline. The merge helper opens both reports and loads
 * each one's outline list. It then builds a fresh flat OutlineTree whose i-th node copies the i-th
 * node of the report named at that index, and tags that node with its report and source element.
 * Finally it runs mergeReports4 and returns the merged document.xml. The tests check that the
 * section texts come out in outline order and that a second merge by the same processor gives the
 * same text. They also cover the sample report, and check that styles defined only by the second
 * report appear exactly once under new ids.
 */
package org.dalvibex.word.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gbicc.xbrl.core.Pair;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.DocumentEndNode;
import org.dalvibex.word.tagging.DocumentStartNode;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.SectionNode;
import org.dalvibex.word.tagging.TinyDocx;
import org.dalvibex.word.tagging.WordDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmElement;

/**
 * Outline-guided: the checked sections of an outline tree, each taken from its own report,
 * make up the merged report in outline order.
 */
class ReportMergeOutlineTest {
	/**
	 * A fresh directory per test, so merged.docx never holds output of an earlier test.
	 */
	@TempDir
	Path dir;
	/**
	 * A field rather than a local, so the repeat-merge test can run two merges through one
	 * processor instance.
	 */
	private final ReportMergeProcessor processor = new ReportMergeProcessor();

	@Test
	void checkedSectionsOfTwoReportsAreMergedInOutlineOrder() throws Exception {
		ChildReport first = new ChildReport(TinyDocx.write(dir.resolve("first.docx"), true).toString());
		ChildReport second = new ChildReport(TinyDocx.write(dir.resolve("second.docx"), true).toString());
		// Start, "Heading One" (with its numbered items) and "Another Heading" and the end from the
		// first report, "Heading Two" (with its table) from the second.
		String body = merge(first, second, new ChildReport[] { first, first, second, first, first });
		// Turning every tag into "|" keeps only the texts in body order, so indexOf positions can
		// be compared without parsing XML.
		String text = body.replaceAll("<[^>]+>", "|");
		int one = text.indexOf("Heading One"), item = text.indexOf("Second item"), two = text.indexOf("Heading Two"),
				table = text.indexOf("Revenue"), another = text.indexOf("Another Heading"), closing = text.indexOf("Closing text.");
		// The chain is strictly increasing, so only the first position needs the >= 0 check: any
		// later text that is missing gives -1, which cannot exceed it.
		assertTrue(one >= 0 && one < item && item < two && two < table && table < another && another < closing, text);
		// The merged body must still close with a section-properties element right before the body
		// ends.
		assertTrue(body.endsWith("</w:sectPr></w:body></w:document>"), body);
	}

	/** A processor that merged once merges the same outline again into the same result. */
	@Test
	void secondMergeOfOneProcessorKeepsEverySection() throws Exception {
		ChildReport first = new ChildReport(TinyDocx.write(dir.resolve("first.docx"), true).toString());
		ChildReport second = new ChildReport(TinyDocx.write(dir.resolve("second.docx"), true).toString());
		// Both merges get the same array, so any difference between them comes from state the
		// processor kept.
		ChildReport[] from = { first, first, second, first, first };
		String body = merge(first, second, from);
		// The whole document.xml is compared, so a dropped section or a shifted style id on the
		// second run fails the test.
		assertEquals(body, merge(first, second, from));
	}

	/** The sample report has no numbering part; its first section comes from the second copy. */
	@Test
	void reportsWithoutNumberingPartAreMerged() throws Exception {
		ChildReport first = new ChildReport(Files.copy(Paths.get("..", "samples", "report.docx"), dir.resolve("first.docx")).toString());
		ChildReport second = new ChildReport(Files.copy(Paths.get("..", "samples", "report.docx"), dir.resolve("second.docx")).toString());
		// Four entries: start, the first section taken from the second copy, then the rest from
		// the first.
		String text = merge(first, second, new ChildReport[] { first, second, first, first }).replaceAll("<[^>]+>", "|");
		int one = text.indexOf("一、公司基本情况"), two = text.indexOf("二、主要财务数据"), assets = text.indexOf("9,876,543.21");
		assertTrue(one >= 0 && one < two && two < assets, text);
	}

	/** The second report's headings use Part1 and Part2, styles only it defines: each is merged under its own new id. */
	@Test
	void stylesOnlyTheSecondReportDefinesAreMergedUnderNewIds() throws Exception {
		ChildReport first = new ChildReport(TinyDocx.write(dir.resolve("first.docx"), true).toString());
		// variant rewrites every "\"Heading" to "\"Part" in the XML parts, so the second report's
		// heading styles and the references to them carry Part names.
		ChildReport second = new ChildReport(ReportMergeProcessorTest.variant(TinyDocx.write(dir.resolve("tiny.docx"), true),
				dir.resolve("second.docx"), "\"Heading", "\"Part").toString());
		// Nodes at indexes 1 and 2 come from the second report, so its Part-styled headings reach
		// the merged body.
		String body = merge(first, second, new ChildReport[] { first, second, second, first, first });
		String styles = ReportMergeProcessorTest.part(dir.resolve("merged.docx"), "word/styles.xml");
		// Captures the value of each w:pStyle and w:rStyle reference in the merged body.
		Matcher used = Pattern.compile("w:[pr]Style w:val=\"([^\"]+)\"").matcher(body);
		List<String> ids = new ArrayList<>();
		while (used.find())
			ids.add(used.group(1));
		assertTrue(ids.contains("gbc1") && ids.contains("gbc2"), ids.toString());
		// Each style used must be defined exactly once: zero would be a dangling reference, and
		// two would be a duplicate definition.
		for (String id : ids)
			assertEquals(1, StringUtils.countMatches(styles, "w:styleId=\"" + id + "\""), id + " in " + styles);
	}

	/** Merges by an outline whose i-th node is the i-th outline node of from[i]; the merged document.xml. */
	private String merge(ChildReport first, ChildReport second, ChildReport[] from) throws Exception {
		Map<ChildReport, WordDocument> documents = new HashMap<>();
		Map<ChildReport, List<OutlineNode>> nodes = new HashMap<>();
		for (ChildReport report : new ChildReport[] { first, second }) {
			// The document is opened and attached to its report before the outline is loaded from
			// it. The same object goes into the documents map passed to the setting.
			WordDocument doc = new WordDocument();
			doc.open(report.getFullName());
			report.setThisDocument(doc);
			documents.put(report, doc);
			OutlineTree tree = new OutlineTree();
			tree.setCacheWdParagraph(true);
			tree.loadOutline(doc);
			// Index i of this list is what from[i] addresses. Each list therefore needs at least
			// from.length entries, or get(i) throws.
			nodes.put(report, tree.getOutlineList());
		}
		OutlineTree merged = new OutlineTree();
		for (int i = 0; i < from.length; i++) {
			// With from = {first, first, second, first, first}, index 2 takes the third node of
			// the second report's outline.
			OutlineNode source = nodes.get(from[i]).get(i);
			// Start and end nodes keep their kind. Every other node becomes a plain SectionNode.
			OutlineNode node = source instanceof DocumentStartNode ? new DocumentStartNode()
					: source instanceof DocumentEndNode ? new DocumentEndNode() : new SectionNode();
			// Only section nodes carry a title and the paragraph id of their source heading.
			if (node instanceof SectionNode) {
				((SectionNode) node).setTitle(source.getText());
				node.setParagraphId(source.getParagraphId());
			}
			node.setText(source.getText());
			// The pair links each node back to the report it came from. The cast expects the
			// source node's tag to be an XdmElement.
			node.setTag(new Pair<ChildReport, XdmElement>(from[i], (XdmElement) source.getTag()));
			// Every node is checked, so each one is part of the merge.
			node.setChecked(true);
			// All nodes are flat children of the root, and their add order is the outline order.
			merged.getRootNode().getNodes().add(node);
		}
		MergeSetting setting = new MergeSetting();
		List<ChildReport> reports = new ArrayList<>();
		reports.add(first);
		reports.add(second);
		setting.setTemplateDocxs(reports);
		Path result = dir.resolve("merged.docx");
		setting.setMergedFile(result.toString());
		setting.setLoggingBox("");
		setting.setOutlineTree(merged);
		setting.setReportDocuments(documents);
		setting.setReportNodes(nodes);

		// A false return fails here, before the result file is read.
		assertTrue(processor.mergeReports4(setting));
		return ReportMergeProcessorTest.part(result, "word/document.xml");
	}
}
