package org.dalvibex.word.common.util;

import java.util.List;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.dictionary.py.Pinyin;

/**
 * Turns the Chinese characters of a path into pinyin so that the path holds only ASCII names.
 */
public final class PinyinHelper {

	private PinyinHelper() {
	}

	/**
	 * Replaces each run of Chinese characters by its toneless pinyin, syllables joined without a
	 * separator; every other character is kept. For example "/home/年报/a.docx" gives
	 * "/home/nianbao/a.docx".
	 */
	public static String translatePath(String path) {
		if (path == null || path.isEmpty()) {
			return path;
		}
		StringBuilder sb = new StringBuilder(path.length() * 3);
		int i = 0;
		while (i < path.length()) {
			int start = i;
			while (i < path.length() && isHan(path.charAt(i))) {
				i++;
			}
			if (i > start) {
				String run = path.substring(start, i);
				List<Pinyin> pinyins = HanLP.convertToPinyinList(run);
				for (int k = 0; k < run.length(); k++) {
					Pinyin py = k < pinyins.size() ? pinyins.get(k) : Pinyin.none5;
					sb.append(py == Pinyin.none5 ? String.valueOf(run.charAt(k)) : py.getPinyinWithoutTone());
				}
			} else {
				sb.append(path.charAt(i++));
			}
		}
		return sb.toString();
	}

	private static boolean isHan(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}
}
