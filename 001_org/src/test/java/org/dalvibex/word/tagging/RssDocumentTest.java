/*
 * Runs RssDocument's main in a new JVM and compares its printed XML with a fixed channel. It then
 * loads an RSS string and checks that the channel and its item come back as Channel and Item
 * objects whose values can be read and changed.
 */
package org.dalvibex.word.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RssDocument builds a news channel with items; read back, they are typed again. */
class RssDocumentTest {

	@TempDir
	Path dir;

	@Test
	void mainBuildsAChannel() throws Exception {
		// trim removes the surrounding whitespace of the output, so the XML must match exactly,
		// element order included.
		assertEquals("<rss version=\"2.0\"><channel id=\"23\"><title>channel标题</title><link>www.xbrl.com</link>"
				+ "<description>描述</description><language>chiness</language><copyright>版权声明</copyright>"
				+ "<pubDate>now</pubDate><ttl>5</ttl><item><title>新闻标题</title><description>新闻主题</description>"
				+ "<pubDate>now</pubDate><author>jdoe</author><comments>注释</comments></item></channel></rss>",
				JobRunner.run(dir, RssDocument.class).trim());
	}

	@Test
	void readBackChannelAndItemsAreTyped() throws Exception {
		RssDocument doc = new RssDocument();
		doc.loadXml("<rss version=\"2.0\"><channel><title>T</title><item><title>A</title></item></channel></rss>");
		Channel channel = doc.getChannel();
		assertEquals("T", channel.getValue("title"));
		// A child the channel does not contain reads as an empty string, not null.
		assertEquals("", channel.getValue("ttl"));
		// The second element, after title, comes back typed as an Item.
		Item item = assertInstanceOf(Item.class, channel.elements()[1]);
		item.setValue("title", "B");
		item.setValue("author", "jdoe");
		// setValue replaces the title text and appends author after it.
		assertEquals("<item><title>B</title><author>jdoe</author></item>", item.getOuterXml());

		// A document made by createDocument has no channel yet.
		assertNull(RssDocument.createDocument().getChannel());
	}
}
