/*
 * Maps Word XML element local names to fixed integer positions, using a table built once when the
 * class loads. The static initializer groups the names into 26 buckets keyed by first letter minus
 * 'a'. indexOf picks a bucket from the query's first character and scans it by reference (==), so
 * a query matches only when it is the very same String object, such as an interned literal. count
 * is one past the highest position handed out.
 */
package org.dalvibex.word.tagging;

import system.xmlmind.util.ArrayUtil;

/**
 * 用来存放 Word XML 命名空间中常用元素名称的索引, 按元素名称查找其位置编号.
 */
class TagIndex {
	/**
	 * XML element names; the position of each name is its index plus 9.
	 */
	static String tagNames[] = { "adjustRightInd", "alias", "autoSpaceDE",
			"autoSpaceDN", "avLst", "b", "bCs", "blip", "blipFill", "body",
			"bookmarkEnd", "bookmarkStart", "bottom", "br", "cantSplit",
			"cNvGraphicFramePr", "cNvPicPr", "cNvPr", "color", "cols",
			"comboBox", "dataBinding", "docGrid", "docPart", "docPr",
			"document", "drawing", "effectExtent", "ext", "extent", "extLst",
			"fillRect", "fldChar", "footerReference", "graphic", "graphicData",
			"graphicFrameLocks", "gridCol", "gridSpan", "headEnd",
			"headerReference", "hideMark", "highlight", "hyperlink", "iCs",
			"id", "ilvl", "ind", "inline", "insideH", "insideV", "instrText",
			"jc", "kern", "kinsoku", "lang", "lastRenderedPageBreak", "left",
			"listItem", "ln", "lock", "miter", "noFill", "noProof", "noWrap",
			"numId", "numPr", "nvPicPr", "off", "outlineLvl", "overflowPunct",
			"p", "pPr", "pStyle", "pgMar", "pgSz", "pic", "picLocks",
			"picture", "placeholder", "prstGeom", "r", "rPr", "rStyle",
			"rFonts", "right", "sdt", "sdtContent", "sdtEndPr", "sdtPr",
			"sectPr", "shd", "showingPlcHdr", "snapToGrid", "spacing", "spPr",
			"srcRect", "stretch", "strike", "sz", "szCs", "t", "tab", "tabs",
			"tag", "tailEnd", "tbl", "tblBorders", "tblCellMar", "tblGrid",
			"tblHeader", "tblInd", "tblLayout", "tblLook", "tblpPr", "tblPr",
			"tblPrEx", "tblStyle", "tblW", "tc", "tcBorders", "tcPr", "tcW",
			"text", "top", "tr", "trHeight", "trPr", "u", "useLocalDpi",
			"vAlign", "vanish", "vMerge", "webHidden", "widowControl",
			"wordWrap", "xfrm" };

	/**
	 * Slot k holds the entries whose name starts with 'a' + k; a null slot means no name starts
	 * with that letter.
	 */
	private static Entry[][] buckets;

	private static class Entry {
		final String name;
		final int position;

		Entry(String name, int position) {
			this.name = name;
			this.position = position;
		}
	}

	/**
	 * Index the element names in {@link #tagNames}.
	 */
	static {
		synchronized (TagIndex.class) {
			// 元素名称按首字母分组, 以加快检索元素名称的速度
			buckets = new Entry[26][];

			// Example: "b" sits at array index 5, so it gets position 14 and goes into bucket 1.
			for (int i = 0; i < tagNames.length; ++i) {
				String name = tagNames[i];
				// Every name in tagNames starts with a lowercase ASCII letter, so first always
				// falls within 0..25 here.
				int first = name.charAt(0) - 'a';
				// 位置编号从 9 开始
				Entry entry = new Entry(name, 9 + i);

				Entry[] bucket = buckets[first];
				if (bucket == null) {
					Entry[] a = { entry };
					buckets[first] = a;
				} else {
					Entry[] a = (Entry[]) ArrayUtil.append(bucket, entry,
							Entry.class);
					buckets[first] = a;
				}
			} // for
		} // synchronized
	}

	/**
	 * Return the position of the specified XML element name, or -1 if it is
	 * not indexed. Names are compared by identity.
	 */
	final static int indexOf(String name) {
		try {
			// An empty name throws StringIndexOutOfBoundsException and a null name throws
			// NullPointerException; the catch below prints either one and falls through to -1.
			int first = name.charAt(0) - 'a';
			// A first character outside 'a'..'z', such as an uppercase letter or a digit, yields
			// no bucket and so -1.
			Entry[] bucket = first < 26 && first > -1 ? buckets[first] : null;

			if (bucket != null) {
				int n = bucket.length;
				for (int i = 0; i < n; ++i) {
					// This compares references, so a name equal in content but held in a distinct
					// String object is not found.
					if (bucket[i].name == name) {
						return bucket[i].position;
					}
				}
				return -1;
			}

			return -1;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return -1;
	}

	// -----------------------------------------------------------------------

	public final static int count = tagNames.length + 9;
}
