/*
 * Turns incoming XML request messages into WordRequest objects. A shared static registry maps
 * business id strings to factories that build a request class through its public no-argument
 * constructor, and four request types are registered when the class loads. parseRequest loads the
 * XML, reads the header (or "head" when there is none), looks up the factory by bizid, creates the
 * request and gives it the header and content element. Every failure is returned as an error
 * request from WordRequestBase.error, not thrown. The writeColumn helpers emit column elements for
 * responses.
 */
package org.dalvibex.word.common.protocol;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.WordRequest;

import system.qizx.api.QName;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.NameBuffer;

/**
 * 协议解析器.
 */
public class ProtocolParser {

	/**
	 * Finds the no-argument constructor once, when the factory is created. If the class has none,
	 * the exception is only printed and noArgConstructor stays null, so newRequest returns null
	 * and parseRequest reports that the request could not be created.
	 */
	static final class RequestFactory {

		RequestFactory(final Class<?> clazz, final String bizId) {
			this.clazz = clazz;
			this.bizId = bizId.intern();
			try {
				// getConstructors lists only public constructors, so a class whose no-argument
				// constructor is not public gets no usable factory.
				for (Constructor<?> cons : clazz.getConstructors()) {
					if (cons.getParameterTypes().length == 0) {
						noArgConstructor = cons;
						return;
					}
				}

				throw new NoSuchMethodException(clazz.toString());
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		final Class<?> clazz;

		final String bizId;

		Constructor<?> noArgConstructor;

		/**
		 * 通过无参构造函数创建请求，失败时返回 null.
		 */
		WordRequest newRequest() {

			if (noArgConstructor != null) {
				try {
					Object obj = noArgConstructor.newInstance();
					// An object that is not a WordRequest gives null here instead of a
					// ClassCastException.
					if (!(obj instanceof WordRequest))
						return null;

					return (WordRequest) obj;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	@Deprecated
	public static final QName head = IQName.get("head");

	public static final QName id = IQName.get("id");

	public static final QName header = IQName.get("header");

	public static final QName content = IQName.get("content");

	public static final QName row = IQName.get("row");

	public final static QName column = IQName.get("column");

	/**
	 * The registry is shared by all threads; registering the same bizid again replaces the earlier
	 * factory.
	 */
	private static ConcurrentHashMap<String, RequestFactory> factories = new ConcurrentHashMap<String, RequestFactory>();

	private static NameBuffer nameBuffer;

	static {
		synchronized (ProtocolParser.class) {
			registerBizId(ValidateRequest.BIZ_ID, ValidateRequest.class);
			registerBizId(CancelValidateRequest.BIZ_ID, CancelValidateRequest.class);
			registerBizId(QueryRequest.BIZ_ID, QueryRequest.class);
			registerBizId(QueryDataRequest.BIZ_ID, QueryDataRequest.class);	
			// One NameBuffer is shared by every document this class creates, and it is filled in
			// advance with the element names the protocol uses.
			nameBuffer = new NameBuffer();
			nameBuffer.add("message");
			nameBuffer.add("header");
			nameBuffer.add("bizid");
			nameBuffer.add("table");
			nameBuffer.add("row");
			nameBuffer.add("column");
			nameBuffer.add("content");			
		}
	}

	public static <T extends WordRequest> void registerBizId(final String bizId, final Class<T> clz) {
		factories.put(bizId, new RequestFactory(clz, bizId));
	}

	public static WordRequest parseRequest(InputStream xml) {
		// Each call builds its own document. Load errors come back as an error request that
		// carries the exception message.
		XdmDocument xmlFactory = new XdmDocument(nameBuffer, new CoreDataModel(""));
		try {
			xmlFactory.load(xml);
			return parseRequest(xmlFactory);
		} catch (Exception e) {
			e.printStackTrace();
			return WordRequestBase.error("请求消息解析错误：" + e.getMessage());
		}
	}

	public static WordRequest parseRequest(final String xml) {
		XdmDocument xmlFactory = new XdmDocument(nameBuffer, new CoreDataModel(""));
		try {
			xmlFactory.loadXml(xml);
			return parseRequest(xmlFactory);
		} catch (Exception e) {
			e.printStackTrace();
			return WordRequestBase.error("请求消息解析错误：" + e.getMessage());
		}
	}

	public static WordRequest parseRequest(final XdmDocument doc) {
		try {
			XdmElement node = doc.getDocumentElement();
			XdmElement header = node.element(ProtocolParser.header);
			if (header == null)
				header = node.element(head);
			if (header == null)
				return WordRequestBase.error("请求消息无头信息:head.");
			BizHeader bizHeader = new BizHeader();
			bizHeader.load(header);
			// The bizid comes from BizHeader.load; an id with no registered factory gives an error
			// request instead of an exception.
			RequestFactory fac = factories.get(bizHeader.getBizId());
			if (fac == null)
				return WordRequestBase.error("业务编号未注册处理类: " + bizHeader.getBizId());
			WordRequest req = fac.newRequest();
			if (req == null)
				return WordRequestBase.error("创建请求类失败: " + bizHeader.getBizId());
			// The content element is passed unchanged, even when element() finds none, which
			// leaves the request class to handle a missing content element.
			req.loadRequest(bizHeader, node.element(ProtocolParser.content));
			return req;
		} catch (Exception e) {
			e.printStackTrace();
			return WordRequestBase.error("请求消息解析错误：" + e.getMessage());
		}
	}
	
	/**
	 * Writes <column id="cid" type=".." desc="..">value</column>. The type and desc attributes are
	 * left out when null or empty, and an empty or null value gives an element with no text. The
	 * id is always written.
	 */
	public static void writeColumn(XMLStreamWriter w, final String cid, String value,
			final String dataType, final String desc) throws XMLStreamException {
		w.writeStartElement("column");
		w.writeAttribute("id", cid);
		if (!StringUtils.isEmpty(dataType)) {
			w.writeAttribute("type", dataType);
		}
		if (!StringUtils.isEmpty(desc)) {
			w.writeAttribute("desc", desc);
		}
		if (!StringUtils.isEmpty(value)) {
			w.writeCharacters(value);
		}
		w.writeEndElement();
	}
	
	/** 与writeColumn相同，但值以CDATA写入 */
	public static void writeColumnCDATA(XMLStreamWriter w, final String cid, String value,
			final String dataType, final String desc) throws XMLStreamException {
		w.writeStartElement("column");
		w.writeAttribute("id", cid);
		if (!StringUtils.isEmpty(dataType)) {
			w.writeAttribute("type", dataType);
		}
		if (!StringUtils.isEmpty(desc)) {
			w.writeAttribute("desc", desc);
		}
		// A null value is only reported on standard output; the column is still written, with no
		// content.
		if (value == null) {
			System.out.println(cid + " value null");
		}
		if (!StringUtils.isEmpty(value)) {
			// The value is written as CDATA, so markup characters appear as they are instead of
			// escaped; by the XML rules it cannot contain "]]>".
			w.writeCData(value);
		}
		w.writeEndElement();
	}
}
