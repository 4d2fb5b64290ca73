/*
 * Holds a table row label with its raw text and a list of strings. It also offers a static cleaner
 * that strips punctuation, numbering, a trailing percent part and a leading 其中 from label text.
 */
package org.dalvibex.word.report.semantic;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class LineItem {
	private String label;
	
	private String sourceLabel;
	
	private List<String> lineItems;

	public String getLabel() {
		return label;
	}

	public String getSourceLabel() {
		return sourceLabel;
	}

	public List<String> getLineItems() {
		return lineItems;
	}

	private static char[] trimChars = { ' ','：', '　' ,':','；','、','。','.','(',')','（','）','-','：' };
	
	/**
	 * 清理标签
	 * @param text
	 * @param buff
	 * @return
	 */	
	public static String TrimAll(String text,StringBuilder buff){
		// The caller's builder is reused and cleared, so its earlier content is lost.
		if(buff == null) buff = new StringBuilder();
		else buff.setLength(0);
		
		if(text == null) return "";
		
		buff.append(text.trim());
		// Numbering is detected before punctuation is stripped. For example, "一、流动资产" becomes
		// "一流动资产" and then loses its first char, leaving "流动资产".
		boolean numbered = buff.length() > 2 && buff.charAt(1) == '、';
		
		// The loop walks backwards so that each deletion does not shift chars still to be visited.
		for (int i = buff.length() - 1; i > -1; i--) {
			char c = buff.charAt(i);
			if(ArrayUtils.contains(trimChars, c))
				buff.deleteCharAt(i);
		}
		
		if(buff.length() > 2){
			if(numbered)
				buff.delete(0, 1);
			// When the second-to-last char is '%', the last three chars are dropped, so "abc1%x"
			// becomes "abc".
			if(buff.charAt(buff.length() -2) == '%')
				buff.delete(buff.length() - 3, buff.length());
			if(buff.length() > 1 && buff.charAt(0) == '其' && buff.charAt(1) == '中')
				buff.delete(0, 2);
		}
		
		return buff.toString();
		
	}
	
	@Override
	public String toString(){
		return this.label;
	}
	

}
