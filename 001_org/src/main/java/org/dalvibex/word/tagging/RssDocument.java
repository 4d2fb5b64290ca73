/*
 * Builds RSS 2.0 XML on the qizx XdmDocument model. createDocument makes an rss root with
 * version="2.0". The createElement override returns Channel or Item objects for those names, and
 * getChannel returns a channel only when it is one of those typed objects.
 */
package org.dalvibex.word.tagging;

import java.io.IOException;

import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class RssDocument extends XdmDocument {

    public static RssDocument createDocument() {
        RssDocument doc = new RssDocument();
        XdmElement rss = doc.createElement("rss");
        rss.setAttribute("version", "2.0");
        doc.appendChild(rss);
        return doc;
    }

    /**
     * Any element named channel or item becomes a Channel or Item whatever its prefix or
     * namespace; other names use the default element.
     */
    @Override
    public XdmElement createElement(String prefix, String qname, String namespace) {
        if ("channel".equals(qname))
            return new Channel(prefix, qname, namespace, this);
        else if ("item".equals(qname))
            return new Item(prefix, qname, namespace, this);
        return super.createElement(prefix, qname, namespace);
    }

    /** 
     创建栏目
    */
    public Channel createChannel() {
        // The element has an empty prefix and namespace and is not attached; the caller must
        // append it where it belongs.
        return new Channel("", "channel", "", this);
    }

    /** 
     创建一条新闻
    */
    public Item createItem() {
        return new Item("", "item", "", this);
    }

    public Channel getChannel() {
        // Returns null when no channel is found or the element found is not a Channel.
        XdmElement ichannel = getDocumentElement().element(IQName.get("channel"));
        return ichannel instanceof Channel ? (Channel) ichannel : null;
    }

    /**
     * Sample run: it fills a channel with sample fields, appends item1 to it, attaches the channel
     * to the root, and prints the XML, printing the stack trace on IOException.
     */
    public static void main(String[] args) {
        RssDocument doc = RssDocument.createDocument();
        Channel channel = doc.createChannel();
        channel.setAttribute("id", "23");
        channel.setValue("title", "channel标题");
        channel.setValue("link", "www.xbrl.com");
        channel.setValue("description", "描述");
        channel.setValue("language", "chiness");
        channel.setValue("copyright", "版权声明");
        channel.setValue("pubDate", "now");
        channel.setValue("ttl", "5");

        Item item1 = doc.createItem();
        item1.setValue("title", "新闻标题");
        item1.setValue("description", "新闻主题");
        item1.setValue("pubDate", "now");
        item1.setValue("author", "jdoe");
        item1.setValue("comments", "注释");

        Item item2 = doc.createItem();
        item2.setValue("title", "新闻标题2");
        item2.setValue("description", "新闻主题2");
        item2.setValue("pubDate", "now2");
        item2.setValue("author", "jdoe2");
        item2.setValue("comments", "注释2");

        channel.appendChild(item1);
        doc.getDocumentElement().appendChild(channel);

        try {
            System.out.println(doc.getInnerXml());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
