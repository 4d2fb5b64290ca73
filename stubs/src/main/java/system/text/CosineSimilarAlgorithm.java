/* Stand-in for the outside library system.text (not served by any registry): only the members this project calls. */
package system.text;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.similarity.CosineSimilarity;

/**
 * Cosine similarity of two texts over their character counts (commons-text).
 */
public final class CosineSimilarAlgorithm {
	private CosineSimilarAlgorithm() {
	}

	/**
	 * From 0 (no character in common) to 1 (same characters in the same proportions); 0 when
	 * either text is null or empty.
	 */
	public static double getSimilarity(String text1, String text2) {
		if (text1 == null || text2 == null || text1.isEmpty() || text2.isEmpty())
			return 0;
		Double value = new CosineSimilarity().cosineSimilarity(counts(text1), counts(text2));
		return value != null ? value : 0;
	}

	/**
	 * Whether getSimilarity(text1, text2) reaches threshold.
	 */
	public static boolean isSimilarity(String text1, String text2, double threshold) {
		return getSimilarity(text1, text2) >= threshold;
	}

	private static Map<CharSequence, Integer> counts(String text) {
		Map<CharSequence, Integer> map = new HashMap<CharSequence, Integer>();
		for (int i = 0; i < text.length(); i++)
			map.merge(String.valueOf(text.charAt(i)), 1, Integer::sum);
		return map;
	}
}
