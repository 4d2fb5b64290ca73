/*
 * Matches strings against patterns in which ? stands for exactly one character and * for any run,
 * including none. It also checks a code against a list of exact or wildcard codes. Matching walks
 * the string and the pattern with two pointers and remembers only the latest * position. On a
 * mismatch it retries from that star with one more string character absorbed, so the work stays in
 * one loop without recursion.
 */
package org.dalvibex.word.common.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WildcardMatching {

	private final static Logger log = LoggerFactory.getLogger(WildcardMatching.class);
	/**
	 * ?匹配单个任意字符<br>
	 * *匹配零个或多个任意字符
	 * 
	 * @param str
	 * @param wildcard
	 * @return
	 */
	public static boolean isMatch(String str, String wildcard) {
		// Example: abc against a*c. The a matches, then * records string position 1. Next b fails
		// against c, so the star absorbs b, and c then matches; the pattern is used up at the end.
		int strPointer = 0;
		int wildPointer = 0;
		int posStrIfStar = -1;
		int posWildIfStar = -1;
		int strLength = str.length();
		int wildLength = wildcard.length();
		while (strPointer < strLength) {
			if (wildPointer < wildLength && wildcard.charAt(wildPointer) == '*') {
				posStrIfStar = strPointer;
				posWildIfStar = wildPointer;
				wildPointer++;
			} else if (wildPointer < wildLength && (str.charAt(strPointer) == wildcard.charAt(wildPointer) || wildcard.charAt(wildPointer) == '?')) {
				strPointer++;
				wildPointer++;
			} else {
				// With no earlier star there is nothing to absorb the mismatched character, so the
				// match fails.
				if (posWildIfStar == -1) {
					return false;
				}
				wildPointer = posWildIfStar;
				strPointer = posStrIfStar + 1;
			}
		}
		// Once the string is consumed, only trailing stars may remain; for example, ab matches
		// ab** but not ab?c. An empty string matches only an all-star or empty pattern.
		while (wildPointer < wildLength && wildcard.charAt(wildPointer) == '*') {
			wildPointer++;
		}
		if (wildPointer == wildLength) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isContainMatch(String code, List<String> checkCodes) {
		if (code == null) {
			return false;
		}
		if (checkCodes == null) {
			return false;
		}
		// Exact membership is tried first, so entries without wildcards can match only by
		// equality.
		if(checkCodes.contains(code)) {
			return true;
		}
		try {
			for (String c : checkCodes) {
				if (c == null) {
					continue;
				}
				// Entries with neither ? nor * were already covered by the contains check and are
				// skipped. With S* and GB0101, SGN001 matches S*, while GB0301 matches neither.
				if (!c.contains("?") && !c.contains("*")) {
					continue;
				}
				if (WildcardMatching.isMatch(code, c)) {
					return true;
				}
			}
		}catch(Throwable e) {
			// Any error during matching is logged as a warning and treated as no match.
			log.warn("check containMatch fail.", e);
		}
		return false;
	}

	public static void main(String[] args) {
		System.out.println(WildcardMatching.isMatch("0068001", "*68?0*"));
		List<String> test = new ArrayList<String>();
		test.add("S*");
		test.add("GB0101");
		System.out.println(isContainMatch("SGN001", test));
		System.out.println(isContainMatch("SK0001", test));
		System.out.println(isContainMatch("SG0301", test));
		System.out.println(isContainMatch("GB0101", test));
		System.out.println(isContainMatch("GB0301", test));
		
	}

	/**
	 * 同isMatch，另将wildcard中每个非*字符匹配到的str位置写入idx（未匹配为-1）
	 */
	public static boolean isMatch(String str, String wildcard,int[] idx) {
		// Entries for * positions stay -1; for example, abc against a*c yields 0, -1, 2.
		int strPointer = 0;
		int wildPointer = 0;
		int posStrIfStar = -1;
		int posWildIfStar = -1;
		
		// A replacement array made here is local, so positions reach the caller only when it
		// passes an array with exactly wildcard.length() entries.
		if(idx == null || idx.length != wildcard.length()) {
			idx = new int[wildcard.length()];
		}
		for(int i = 0;i < idx.length;i++) {
			idx[i] = -1;
		}
		
		int strLength = str.length();
		int wildLength = wildcard.length();
		while (strPointer < strLength) {
			if (wildPointer < wildLength && wildcard.charAt(wildPointer) == '*') {
				posStrIfStar = strPointer;
				posWildIfStar = wildPointer;
				wildPointer++;
			} else if (wildPointer < wildLength && (str.charAt(strPointer) == wildcard.charAt(wildPointer) || wildcard.charAt(wildPointer) == '?')) {
				// When the loop backtracks to the star, the retried attempt overwrites these
				// entries.
				idx[wildPointer] = strPointer;
				strPointer++;
				wildPointer++;
			} else {
				if (posWildIfStar == -1) {
					return false;
				}
				wildPointer = posWildIfStar;
				strPointer = posStrIfStar + 1;
			}
		}
		while (wildPointer < wildLength && wildcard.charAt(wildPointer) == '*') {
			wildPointer++;
		}
		if (wildPointer == wildLength) {
			return true;
		} else {
			return false;
		}
	}

}
