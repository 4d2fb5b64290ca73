/*
 * Writes a small document to the path the OutlineTree main reads, runs that main in its own JVM
 * and parses everything it prints as JSON. Under rootNode, the cover and end marks sit at the top
 * level with the headings between them. Each node carries text, fullHeader, its outline level and
 * its child nodes.
 */
package org.dalvibex.word.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OutlineTree prints the heading tree of a Word document as JSON. */
class OutlineTreeTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsTheHeadingTree() throws Exception {
		TinyDocx.write(dir.resolve("E:\\Files\\Works\\Word.Report\\Template\\上海交易所\\定期报告\\GB0101\\2021-12-31\\一般企业\\Normal.docx"));
		String log = JobRunner.run(dir, OutlineTree.class);

		JsonNode root = new ObjectMapper().readTree(log).get("rootNode");
		// the start and end marks hold the headings: Heading2 nests under the Heading1 before it
		assertEquals(List.of("封面", "Heading One", "Another Heading", "文档结束"), texts(root));
		JsonNode one = root.get("nodes").get(1);
		assertEquals(List.of("Heading Two"), texts(one));
		// fullHeader joins the headings from the top down with /, and outline counts the heading's
		// level from 0.
		assertEquals("Heading One/Heading Two", one.get("nodes").get(0).get("fullHeader").asText());
		assertEquals(1, one.get("nodes").get(0).get("outline").asInt());
		assertEquals(0, root.get("nodes").get(2).get("outline").asInt());
	}

	private static List<String> texts(JsonNode node) {
		// Collects the text of each direct child; a node without a nodes entry makes the call
		// throw.
		List<String> texts = new ArrayList<>();
		for (JsonNode child : node.get("nodes"))
			texts.add(child.get("text").asText());
		return texts;
	}
}
