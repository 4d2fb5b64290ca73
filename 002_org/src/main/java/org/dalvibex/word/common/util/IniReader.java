/*
 * Reads INI text line by line through parseLine into a map from section name to Properties, and
 * offers lookups, updates and saving back to a file. parseLine keeps the current section in
 * instance fields, so each key lands in the section opened by the most recent header line. Loading
 * adds to the existing sections instead of clearing them.
 */
package org.dalvibex.word.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.io.UnicodeReader;

public class IniReader
{
	/**
	 * Shared instance that starts with no sections.
	 */
	public static IniReader NULL_INI = new IniReader();

	/**
	 * Maps each section name to its key/value pairs; save writes sections in this map's iteration
	 * order, which need not match the file order.
	 */
	protected Map<String, Properties> sections = new ConcurrentHashMap<String, Properties>();

	private transient String sectionName;
	private transient Properties currentProps;

	public IniReader() {
	}

	/**
	 * 从文件中装载INI。
	 * 
	 * @param filename
	 *            文件的名称。
	 * @throws IOException
	 *             装载的过程中出现的错误。
	 */
	public IniReader(String filename) throws IOException {
		this(filename, "UTF-8");
	}

	public IniReader(String filename, String encoding) throws IOException {
		load(filename, encoding);
	}

	public void load(String filename) throws IOException {
		load(filename, "UTF-8");
	}

	public void load(String filename, String encoding) throws IOException {
		// A blank name or a missing file returns quietly, leaving the sections as they were.
		if (StringUtils.isEmpty(filename) || !new File(filename).exists()) {
			return;
		}

		FileInputStream in = new FileInputStream(filename);

		try {
			BufferedReader reader = new BufferedReader(new UnicodeReader(in, encoding));
			read(reader);
		} finally {
			// The stream is closed even if reading fails.
			in.close();

		}

	}

	/**
	 * 得到所有的节。
	 * 
	 * @return 所有节的名称。
	 */
	public Iterable<String> getSections() {
		// A live view of the section names, not a copy.
		return sections.keySet();
	}

	/**
	 * 得到某个节下面所有参数名称。
	 * 
	 * @param section
	 *            片段名称。
	 * @return 指定片段下的所有key。
	 */
	public List<String> getKeys(String section) {
		// An unknown section yields an empty list, never null.
		List<String> keys = new ArrayList<String>();
		Properties props = sections.get(section);
		if (props != null) {
			Enumeration enm = props.keys();
			while (enm.hasMoreElements()) {
				Object key = enm.nextElement();
				if (key != null)
					keys.add(key.toString());
			}
			return keys;
		}
		return keys;
	}

	/**
	 * Writes each section as [name] followed by key=value lines, each ended by CRLF, encoded as
	 * UTF-8; write errors are only printed.
	 */
	public void save(String tofile) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, Properties> entry : sections.entrySet()) {
				builder.append("[").append(entry.getKey()).append("]").append("\r\n");
				for (Map.Entry<Object, Object> prop : entry.getValue().entrySet()) {
					if (prop.getKey() != null) {
						builder.append(prop.getKey().toString()).append("=");
						if (prop.getValue() != null) {
							builder.append(prop.getValue().toString());
						}
						builder.append("\r\n");
					}
				}
			}
			IOHelper.saveAsFile(builder.toString().getBytes(Charset.forName("UTF-8")), tofile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void read(BufferedReader reader) throws IOException {
		String s;
		while ((s = reader.readLine()) != null) {
			parseLine(s);
		}
	}

	/**
	 * Prints the section names of a fixed local file.
	 */
	public static void main(String[] args) throws IOException {
		IniReader r = new IniReader(
				"E:\\CoFiles\\Works\\Java\\NEEQ_CLOUD\\doc\\neeq\\template.ini", "UTF-8");
		for (String s : r.getSections()) {
			System.out.println(s);
		}
	}

	/**
	 * Per trimmed line: [x] opens section x; a line with = splits at the first =, so "a=b=c"
	 * stores key a with value b=c; any other non-empty line becomes a key with an empty value.
	 * Text around the = is not trimmed, so "a = b" stores key "a " and value " b".
	 */
	protected void parseLine(String s) {
		s = s.trim();
		if (s.length() > 0 && s.charAt(0) == (char)0xfeff) //如果有BOM头，去除；
			s = s.substring(1);
		
		if (s.matches("\\[.*\\]")) {
			sectionName = s.replaceFirst("\\[(.*)\\]", "$1");
			currentProps = new Properties();
			// A repeated header replaces the earlier Properties, so keys read before under that
			// name are dropped.
			sections.put(sectionName, currentProps);
		} else if (s.matches(".*=.*")) {
			// Key lines before the first header are ignored.
			if (currentProps != null) {
				int i = s.indexOf('=');
				String name = s.substring(0, i);
				String value = s.substring(i + 1);
				currentProps.setProperty(name, value);
			}
		} else if (!StringUtils.isEmpty(s)) {
			if (currentProps != null) {
				currentProps.setProperty(s, "");
			}
		}
	}

	public String getValue(String section, String key) {
		Properties props = sections.get(section);
		if (props == null)
			return null;
		return props.getProperty(key);
	}

	/**
	 * Creates the section on first use, so values can be set on an empty reader.
	 */
	public void setValue(String section, String key, String value) {
		Properties props = sections.get(section);
		if (props == null) {
			props = new Properties();
			sections.put(section, props);
		}

		props.setProperty(key, value);
	}
}
