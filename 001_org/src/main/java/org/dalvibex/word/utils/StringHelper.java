/*
 * Static text helpers for document labels and values: they classify list-number characters, derive
 * list formats and strip numbering prefixes, parse and reformat numeric text (separators,
 * bracketed negatives, percentages, percentage-point changes), handle dates and times, read fields
 * from cell-address strings, and compare labels by year, alias map or cosine similarity. Apart
 * from the logger, the only shared state is a set of lookup tables filled by static initializers
 * when the class loads. The type codes "1", "一", "①", "I", "A" and "a" from getNumberType drive
 * getListFormat, isNumberType, getNumber and parseInt. Helpers also chain: tryDecimal runs through
 * cleanDecimal and isDigital, and getPureText through removeBrackets and trimNumberHeader.
 */
package org.dalvibex.word.utils;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.corpus.tag.Nature;
import com.hankcs.hanlp.seg.common.Term;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.http.client.utils.DateUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.util.IOHelpUtils;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.WdIndentInfo;
import org.dalvibex.word.template.mapping.MapType;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.Duration;
import system.text.CosineSimilarAlgorithm;
import system.xmlmind.util.StringUtil;

public class StringHelper
{
	private static final Logger logger = Logger.getLogger(StringHelper.class);
	
	public static final String Empty = "";
	/**
	 * ASCII whitespace set: tab, line feed, form feed, carriage return and space.
	 */
	public static final char[] whitespaceChars = new char[] { '\t', '\n', '\f', '\r', ' ' };
	/**
	 * Wider whitespace set that also holds non-ASCII space characters; the static block below
	 * sorts it in place, so it ends up in ascending char order rather than the order written here.
	 */
	final static char[] extendedWhitespaceChars = new char[] { 0x3000, ' ', '\t', '\n', '\f', '\r', 0xA0, 0x200b, 0xfeff};
	/**
	 * Characters that normalizeText treats as numbering: the Chinese numerals one to ten (the zero
	 * char is not included), ASCII digits and full-width digits.
	 */
	private static final HashSet<Character> numberCharSet = new HashSet<Character>();
	static 
	{
		Character[] chars = {
				'一', '二', '三', '四', '五', '六', '七', '八', '九', '十', // 中文数字
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', // 阿拉伯数字
				'０', '１', '２', '３', '４', '５','６', '７', '８', '９' // 全角数字 
		};
		
		for (char ch : chars)
		{
			numberCharSet.add(ch);
		}
		
		// Sorting happens once at class load; the array reference is final, but its contents are
		// reordered here.
		Arrays.sort(extendedWhitespaceChars);
	}
	
    /**
     * Lower-case names that isHtml accepts as real tags; any other name after '<' is treated as
     * plain text.
     */
    final static Set<String> htmlTagNames; 
    static 
    { 
    	Set<String> set = new java.util.HashSet();
		set.add("p"); 
		set.add("table");
		set.add("tr");
		set.add("td");
		set.add("img");
		set.add("br"); 
		set.add("div"); 
		set.add("span");
		set.add("hr");
		set.add("h1");
		set.add("h2"); 
		set.add("head");
		set.add("li"); 
		set.add("ul");
		set.add("a");
		htmlTagNames = set;
    }
    
    /**
     * Cell values that count as "no data": the empty string, several dash forms, a slash, N/A and
     * the Chinese words for unknown, not comparable and not applicable. Matching is exact, with no
     * trimming.
     */
    final static HashSet<String> emptyPlaceholders = new HashSet<String>();
    static
    {
    	emptyPlaceholders.add("");
    	emptyPlaceholders.add("-");
    	emptyPlaceholders.add("–");
    	emptyPlaceholders.add("—");
    	emptyPlaceholders.add("－");
    	emptyPlaceholders.add("—");
    	emptyPlaceholders.add("--");
    	emptyPlaceholders.add("——");
    	emptyPlaceholders.add("未知");
    	emptyPlaceholders.add("不可比");
    	emptyPlaceholders.add("N/A");
    	emptyPlaceholders.add("不适用");
    	emptyPlaceholders.add("/");
    }
    
    /**
     * Null also counts as a placeholder; only a non-null value outside the set returns false, so "
     * - " with surrounding spaces does not match.
     */
    public static boolean isEmptyPlaceholder(String value)
    {
    	if (value != null && !emptyPlaceholders.contains(value))
    	{
    		return false;
    	}
    	return true;
    }
    
    public static final String   Numbers = "1234567890"; // 阿拉伯数字
    /**
     * The three numeral tables share positions for one to nine (index 0 to 8), but index 9 holds
     * '0' in the Arabic and full-width tables and ten in the Chinese one, while the Chinese zero
     * sits alone at index 10; the converters below special-case indexes 9 and 10 because of this.
     */
    public static final String   CNNumbers = "一二三四五六七八九十零"; // 中文数字
    public static final String   SBCNumbers = "１２３４５６７８９０"; // 全角阿拉伯数字
    public static final String   CircleNum = "①②③④⑤⑥⑦⑧⑨⑩"; // 带圈数字
    /**
     * Only I, V and X, so getNumberType classifies these letters as Roman before the Latin
     * alphabet is checked.
     */
    public static final String   RomaNum   = "IVX";  // 罗马数字
    /**
     * Roman numerals for 1 to 12, indexed by value minus one; getNumber and parseInt use it, so
     * larger values fall back to Arabic digits or -1.
     */
    public static final String[] RomaNums  = new String[] { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" };
    public static final String   AlphaUpperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";    
    public static final String   AlphaLowerChars = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Punctuation, brackets and the Chinese chapter, section, ordinal and note characters that may
     * surround a list number; the list-format and prefix-stripping methods treat these as part of
     * a numbering prefix.
     */
    public static final String   HEAD_CHARS = "．()（）,./:：、第节章注释[]【】";
    /**
     * Year, month and day characters: trimAllHeaderCharsEx keeps a digit run followed by one of
     * these, because it is part of a date and not a list number.
     */
    public static final String   NO_HEAD_CHARS = "年月日";
    
    public static int getNumberIndex(char chr)
    {
    	// Returns the position in the first numeral table that holds chr, so '3', '三' and '３' all
    	// give 2. Because of the table alignment, '0', '０' and the ten char all give 9 and the
    	// Chinese zero gives 10; -1 means the char is in none of the tables.
    	int idx = "1234567890".indexOf(chr);
    	if (idx == -1) 
    	{
    		idx = "一二三四五六七八九十零".indexOf(chr);
    	}
    	if (idx == -1)
    	{
    		idx = "１２３４５６７８９０".indexOf(chr);
    	}
    	return idx;
    }
    
    public static String toDigital(String value)
	 {
	    // Replaces Chinese numeral characters one at a time, not by numeric value: ten becomes the
	    // two chars "10" and i skips the inserted '0', so "第十二" becomes "第102". The original
	    // instance is returned when nothing changed.
	    StringBuilder builder = new StringBuilder(value);
	    boolean dirty = false;
	    for (int i = 0; i < builder.length(); i++)
	    {
	      int idx = "一二三四五六七八九十零".indexOf(builder.charAt(i));
	      if (idx != -1)
	      {
	        if (idx < 9)
	        {
	          builder.setCharAt(i, "1234567890".charAt(idx));
	          dirty = true;
	        }
	        else if (idx == 9)
	        {
	          builder.setCharAt(i, '1');
	          builder.insert(i + 1, '0');
	          i++;
	          dirty = true;
	        }
	        else if (idx == 10)
	        {
	          builder.setCharAt(i, '0');
	          dirty = true;
	        }
	      }
	    }
	    return dirty ? builder.toString() : value;
	 }
    
    public static char tryDigital(char value)
	 {
	    // Maps one Chinese, circled or full-width numeral for one to nine to its ASCII digit, and
	    // the Chinese zero (index 10) to '0'. Index 9 (ten, circled ten or full-width zero) and
	    // any unknown char come back unchanged. isYearMatch uses this so that '三' and '3' compare
	    // equal.
	    int idx = "一二三四五六七八九十零".indexOf(value);
	    if (idx == -1) 
	    {
	      idx = "①②③④⑤⑥⑦⑧⑨⑩".indexOf(value);
	    }
	    if (idx == -1)
	    {
	      idx = "１２３４５６７８９０".indexOf(value);
	    }
	    if (idx != -1)
	    {
	      if (idx < 9)
	      {
	        return "1234567890".charAt(idx);
	      }
	      if (idx == 9)
	      {
	        return value;
	      }
	      if (idx == 10)
	      {
	        return '0';
	      }
	    }
	    return value;
	  }
    
    public static String getNumberType(String value)
    {
    	// Scans backwards from the last char and classifies the first char it recognises, so "(一)"
    	// yields "一" from its numeral. For each char the checks run in the order digit, Chinese,
    	// circled, Roman, upper-case, lower-case, which makes 'X' Roman ("I") rather than "A".
    	// Returns "" for empty input or when no char is recognised.
    	if(StringUtils.isEmpty(value))
    	{
    		return "";
    	}
    	for (int i=value.length() - 1; i >-1; i--)
    	{
    		String ch = value.substring(i, i + 1);
	    	if ("1234567890".contains(ch))
	    	{
	    		return "1";
	    	}
	    	
	    	if ("一二三四五六七八九十零".contains(ch))
	    	{
	    		return "一";
	    	}
	    	
	    	if ("①②③④⑤⑥⑦⑧⑨⑩".contains(ch))
	    	{
	    		return "①";
	    	}
	    	
	    	if ("IVX".contains(ch))
	    	{
	    		return "I";
	    	}
	    	
	    	if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(ch))
	    	{
	    		return "A";
	    	}
	
	    	if ("abcdefghijklmnopqrstuvwxyz".contains(ch))
	    	{
	    		return "a";
	    	}
    	}
    	
    	return "";
    }
    
    public static String getNumberType(char value)
    {
    	// Same classification and priority as the String overload, applied to one char.
    	if ("1234567890".indexOf(value) != -1)
    	{
    		return "1";
    	}
    	if ("一二三四五六七八九十零".indexOf(value) != -1)
    	{
    		return "一";
    	}
    	if ("①②③④⑤⑥⑦⑧⑨⑩".indexOf(value) != -1)
    	{
    		return "①";
    	}
    	if ("IVX".indexOf(value) != -1)
    	{
    		return "I";
    	}
    	if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(value) != -1)
    	{
    		return "A";
    	}
    	if ("abcdefghijklmnopqrstuvwxyz".indexOf(value) != -1)
    	{
    		return "a";
    	}
    	return "";
    }
    
    
    public static String getNoteKey(String value)
    {
    	// Collects the first run of consecutive number-type chars, skipping unrecognised chars
    	// before it and stopping at the first one after it. Circled numerals are written as their
    	// 1-based value, so "注③说明" gives "3"; other chars, letters included, are copied as they
    	// are.
    	String key = "";
    	for (int i=0; i < value.length(); i++)
    	{
    		String ch = value.substring(i, i + 1);
    		String numberType = getNumberType(ch);
    		if (!StringUtils.isEmpty(numberType))
    		{
    			if ("①".equals(numberType))
    			{
    				int idx = "①②③④⑤⑥⑦⑧⑨⑩".indexOf(ch);
    				if (idx != -1)
    				{
    					key +=  String.valueOf(idx + 1);
    				}
    				else
    				{
    					key += ch;
    				}
    			}
    			else
    			{
    				key += ch;
    			}
    		}
    		else
    		{
    			if (key.length() != 0)
    			{
    				return key;
    			}
    		}
    	}
    	return key;
    }
    
    public static boolean isNoteKey(String text)
    {
    	// True when every char is a number-type char, a bracket, the note char 注 or whitespace;
    	// any other char returns false at once. An empty string is true, and because Latin letters
    	// are number-type chars, plain words such as "abc" also pass.
    	for (int i=0; i < text.length(); i++)
    	{
    		char ch = text.charAt(i);
    		String numberType = getNumberType(String.valueOf(ch));
    		if (StringUtils.isEmpty(numberType))
    		{
    			switch (ch)
    			{
    			case '[':
    			case ']':
    			case '【':
    			case '】':
    			case '(':
    			case ')':
    			case '注':
    			case '（':
    			case '）':
    				break;
    			default:
    				if (!CLRString.isWhitespace(ch))
    				{
    					return false;
    				}
    				break;
    			}
    		}
    	}
    	return true;
    }
    
    
    /// <summary>
    /// 获取段落的标志样式，用来区分每个段落
    /// </summary>
    /// <param name="label">原始的标签</param>
    /// <returns></returns>
    public static String getListFormat(String label)
    {
    	// Builds a pattern in which each run of number chars becomes '%' plus its type code, while
    	// punctuation is kept and round brackets are made half-width. Whitespace is skipped, and
    	// scanning stops at the first unclassified char. For "12.", the digits give a single "%1",
    	// the dot is kept, and the final pass removes it, so the result is "%1". A null label
    	// gives "".
    	if (label == null)
    	{
    		return "";
    	}
    	StringBuilder builder = new StringBuilder();
        int length = label.length();
        for (int i = 0; i < length; i++)
        {
            char ch = label.charAt(i);
            if (CLRString.isWhitespace(ch))
            {
                continue;
            }
            
	        if (StringHelper.HEAD_CHARS.indexOf(ch) != -1 )
	        {
                if (ch == '（')
                {
                    ch = '(';
                }
                else if (ch == '）')
                {
                    ch = ')';
                }
	            builder.append(ch);
                // X月X日不修改
                String date = label.substring(i + 1);
                // After each punctuation char, the rest of the label is checked; if DataFixer
                // accepts it as a date, scanning stops, so a date after a list number is not
                // turned into markers.
                date = DataFixer.fixDateValue(date.trim());
                if (DataFixer.isValiateDate(date))
                {
                    break;
                }
	        }
	        else
	        {
	            String numberType = getNumberType(Character.toString(ch));
	            if (numberType.length() == 0)
	            {
	                break;
	            }
	            else if ("A".equals(numberType))
	            {
	                // APPLE 编号不列入列表的样式
	                if ((i == length - 1 && builder.length() == 0) 
	                    || (i < length - 1 && StringHelper.HEAD_CHARS.indexOf(label.charAt(i + 1)) == -1))
	                {
	                    break;
	                }
	            }
	            else if ("1".equals(numberType) || "一".equals(numberType))
	            {
	                // A digit or Chinese numeral counts only if a punctuation char follows within
	                // the next three chars and every char up to it has the same type. So "12."
	                // qualifies, while "2023年" stops the scan; a number that is the last char
	                // never qualifies.
	                if (i == length - 1 && builder.length() == 0)
	                {
	                    break;
	                }
	                boolean found = false;
	                for (int j = i + 1; j < length && j < i + 4; j++)
	                {
	                    char next = label.charAt(j);
	                    if (StringHelper.HEAD_CHARS.indexOf(next) != -1)
	                    {
	                        found = true;
	                        break;
	                    }
	                    if (!numberType.equals(getNumberType(Character.toString(next))))
	                    {
	                        break;
	                    }
	                }
	                if (!found)
	                {
	                    break;
	                }
	            }
                // Adds a marker only when the char two places back is not '%', that is, when the
                // previous append was not itself a marker, so a multi-char run such as "12"
                // produces one "%1".
                if (builder.length() < 2 || (builder.length() >= 2 && builder.charAt(builder.length() - 2) != '%'))
                {
                    builder.append("%").append(numberType);
                }
	        }
        }
        
        // Deletes every colon, enumeration comma, space and dot anywhere in the pattern, not only
        // at its end, so "(%一)、" becomes "(%一)".
        for (int i = builder.length() - 1; i > -1; i--)
        {
            char ch = builder.charAt(i);
            if (ch == '：' || ch == '、' || ch == ' ' || ch == '．' || ch == ':' || ch == '.' || ch == ':')
            {
                builder.delete(i, i + 1);
            }
        }
        return builder.length() == 0 ? "" : builder.toString();
    }

    /// <summary>
    /// 返回数字样本的数字格式，例如：1,200.34，返回 #,##0.0# 。
    /// </summary>
    /// <param name="value"></param>
    /// <returns></returns>
    public static String getDecimalFormatFromSample(String value)
    {
        // Returns null when the sample has no digit. Every digit becomes '#'; then, for each '.',
        // a '#' right before it becomes '0', and only in that case the '#' right after it too. So
        // ".5" stays ".#", because no digit precedes the dot. Other chars such as '%' or '-' pass
        // through literally.
        boolean dirty = false;
        for (int i = 0; i < value.length(); i++)
        {
            if (Character.isDigit(value.charAt(i)))
            {
                dirty = true;
                break;
            }
        }
        if (!dirty)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder(value);
        for (int i = 0; i < builder.length(); i++)
        {
            if (Character.isDigit(builder.charAt(i)))
            {
                builder.setCharAt(i, '#');
            }
        }

        // 小数点两侧紧邻的数字位改为 0
        for (int i = 0; i < builder.length(); i++)
        {
            if (builder.charAt(i) == '.')
            {
                if (i > 0 && builder.charAt(i - 1) == '#')
                {
                    builder.setCharAt(i - 1, '0');

                    if (i < builder.length() - 1 && builder.charAt(i + 1) == '#')
                    {
                        builder.setCharAt(i + 1, '0');
                    }
                }
            }
        }
        return builder.toString();
    }

    public static String trimAllHeaderChars(String text)
    {
        // Removes every digit, every punctuation char from HEAD_CHARS and all whitespace anywhere
        // in the text, not just at the start: "1、营业收入2" gives "营业收入". Scanning from the end keeps
        // the indexes still to be visited stable after each deletion, and the original instance is
        // returned if nothing was removed.
        StringBuilder builder = new StringBuilder(text);
        for (int i = builder.length() - 1; i > -1; i--)
        {
            char ch = builder.charAt(i);
            if (Character.isDigit(ch) || StringHelper.HEAD_CHARS.indexOf(ch) != -1 || CLRString.isWhitespace(ch))
            {
                builder.deleteCharAt(i);
            }
        }
        
        if (builder.length() == text.length())
        {
        	return text;
        }
        return builder.toString();
    }

    /// <summary>
    /// 清理所有可能的前缀字符 
    /// 例如  1）XXXX, 
    /// .XXX
    /// 2016年度统计 加：2016年的净利润  , 2015年度统计 加: 2015年净利润  
    /// 对于 X年，如果后面是年月日，就保留，例如 ( X年01月03日 ??? 再说吧 )
    /// </summary>
    /// <param name="text"></param>
    /// <returns></returns>
    public static String trimAllHeaderCharsEx(String text)
    {
        // Null gives "". A leading "加：" or "减：" (either colon width) is dropped only when the text
        // is longer than three chars.
        if (text == null)
        {
            return "";
        }
        StringBuilder builder = new StringBuilder(text);
        if (builder.length() > 3 && builder.charAt(0) == '加')
        {
            char ch = builder.charAt(1);
            if (ch == '：' || ch == ':')
            {
                builder.delete(0, 2);
            }
        }
        if (builder.length() > 3 && builder.charAt(0) == '减')
        {
            char ch = builder.charAt(1);
            if (ch == '：' || ch == ':')
            {
                builder.delete(0, 2);
            }
        }
        // offset is the number of chars dropped from the front, so builder index i maps to text
        // index i + offset. Deleting from right to left leaves every index below i unchanged,
        // which keeps this mapping valid while the original text is read ahead.
        int offset = text.length() - builder.length();
        for (int i = builder.length() - 1; i > -1; i--)
        {
            char ch = builder.charAt(i);
            if (StringHelper.HEAD_CHARS.indexOf(ch) != -1 || CLRString.isWhitespace(ch))
            {
                builder.deleteCharAt(i);
            }
            else
            {
                // A digit is removed only if, reading the original text after it, a punctuation
                // char, whitespace or another non-digit comes before any year/month/day char. In
                // "1、2016年度" the '6' is followed by '年' and is kept, as are the digits before it,
                // while the first '1' is followed by '、' and removed, giving "2016年度". A digit run
                // that reaches the end of the text is kept.
                if (Character.isDigit(ch))
                {
                    boolean remove = false;
                    for (int j = i + offset + 1; j < text.length(); j++)
                    {
                        ch = text.charAt(j);
                        if (StringHelper.HEAD_CHARS.indexOf(ch) != -1 || CLRString.isWhitespace(ch))
                        {
                            remove = true;
                            break;
                        }

                        if (StringHelper.NO_HEAD_CHARS.indexOf(ch) != -1)
                        {
                            break;
                        }

                        if (!Character.isDigit(ch))
                        {
                            remove = true;
                            break;
                        }
                    }
                    if (remove)
                    {
                        builder.deleteCharAt(i);
                    }
                }
            }
        }

        // A leading "其中" is dropped after the other trimming, again only when more than three
        // chars remain.
        if (builder.length() > 3 && builder.charAt(0) == '其' && builder.charAt(1) == '中')
        {
            builder.delete(0, 2);
        }

        if (builder.length() != text.length())
        {
            return builder.toString();
        }
        return text;
    }

    public static String trimNumberHeader(String text)
    {
        // Strips the numbering prefix and discards it.
        return trimNumberHeader(text, null);
    }
    /// <summary>
    // 主要用来处理段落中的标题或者标签里的文本。 最后的结果中不带特殊字符，并且只有真正的内容。
    // 传入的text为段落或者标签，输出的prefix即为前缀，另外返回结果是去掉前缀后的文本
    /// </summary>
    /// <param name="text"></param>
    /// <param name="prefix"></param>
    /// <returns></returns>
    public static String trimNumberHeader(String text, MutableString prefix)
    {
        // prefix is reset first, so callers never see a stale value, even for empty text.
        // trimCount tracks the last index that belongs to the prefix, and the scan stops at the
        // first char that cannot be part of one. For "（一）营业收入", the brackets are punctuation and
        // '一' has a number type, so the prefix is "（一）" and "营业收入" is returned.
        if (prefix != null)
        {
            prefix.value = "";
        }
        if (StringUtils.isEmpty(text))
        {
            return "";
        }
        int trimCount = -1;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            // The note char 注 continues the prefix only as part of "注释"; on its own it ends the
            // scan.
            if (ch == '注')
            {
                // 注释
                if (i < text.length() - 1 && text.charAt(i + 1) == '释')
                {
                    trimCount = i;
                }
                else
                {
                    break;
                }
            }
            else if (ch == '章' || ch == '节')
            {
                trimCount = i;
                // At a chapter or section char, the text so far is parsed as an outline label;
                // once OutlineNode reports the pattern "第%一章" or "第%一节", the prefix is complete
                // and scanning stops.
                OutlineNode outlineNode = new OutlineNode();
                outlineNode.setListString(text.substring(0, trimCount + 1), true);
                if ("第%一章".equals(outlineNode.getListFormat()) || "第%一节".equals(outlineNode.getListFormat()))
                {
                    break;
                }
            }
            else if (CLRString.isWhitespace(ch)
                || StringHelper.HEAD_CHARS.indexOf(ch) != -1
                || Character.isDigit(ch))
            {
                trimCount = i;
                // 中文顿号结束编号前缀
                if (ch == '、')
                {
                    break;
                }
                // An ordinal char 第 at the start, followed by one char and then "季度" (quarter),
                // means there is no prefix, so "第1季度收入" is returned untouched. A 第 after other
                // prefix chars ends the prefix just before it, so "1 第二季度" yields prefix "1" and
                // text "第二季度".
                if (ch == '第')
                {
                    // 第 1,2,3 季度不是列表
                    if (i == 0)
                    {
                        // 第x季度
                        if (i + 3 < text.length() && text.charAt(i + 2) == '季' && text.charAt(i + 3) == '度')
                        {
                            trimCount = i - 1;
                            break;
                        }
                    }
                    else
                    {
                        // 第 1,2,3 季度
                        trimCount = i - 1;
                        break;
                    }
                }
            }
            else
            {
                // Other chars join the prefix only if they have a number type; this includes Latin
                // letters, so a leading "ABC" is also treated as a prefix.
                if (StringUtils.isEmpty(getNumberType(Character.toString(ch))))
                {
                    break;
                }
                trimCount = i;
            }
        }
        
        if (trimCount != -1)
        {
            // The stored prefix is trimmed and its round brackets are made full-width, while the
            // returned text is the untrimmed remainder after trimCount.
            String trimmed = text.substring(0, trimCount + 1).trim();
            trimmed = StringUtils.replaceChars(trimmed, "(", "（");
            trimmed = StringUtils.replaceChars(trimmed, ")", "）");
            if (prefix != null)
            {
                prefix.value = trimmed;
            }
            return text.substring(trimCount + 1);
        }
        return text;
    }

    public static boolean isNumberType(String value, String numberType)
    {
    	// True when value occurs as a contiguous substring of the table for numberType, so "123"
    	// matches "1". Lower-case letters are decided before the Roman and upper-case tests, and
    	// upper-case letters are tested only when numberType asks for "I" or "A", so "V" matches
    	// both of those.
    	if(StringUtils.isEmpty(value))
    	{
    		return false;
    	}
    	if ("1234567890".contains(value))
    	{
    		return "1".equals(numberType);
    	}
    	
    	if ("一二三四五六七八九十零".contains(value))
    	{
    		return "一".equals(numberType);
    	}
    	
    	if ("①②③④⑤⑥⑦⑧⑨⑩".contains(value))
    	{
    		return "①".equals(numberType);
    	}
    	
    	if ("abcdefghijklmnopqrstuvwxyz".contains(value))
    	{
    		return "a".equals(numberType);
    	}
    	if ("I".equals(numberType))
    	{
    		return "IVX".contains(value);
    	}
    	if ("A".equals(numberType))
    	{
    		return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(value);
    	}
    	return false;
    }
    
    public static String getNumber(String numberType, int num)
    {
    	// Interning lets the == checks below compare against the interned literals; unknown types
    	// and out-of-range values fall back to the Arabic number.
    	numberType = numberType.intern();
    	if (numberType == "1")
    	{
    		return String.valueOf(num);
    	}
    	else if (numberType == "一")
    	{
    		// Chinese numerals cover 1 to 29: 10 is "十", 15 is "十五", 20 is "二十" and 23 is "二十三".
    		// Values of 30 and above, zero and negatives come back as Arabic digits.
    		if (num <= 10 && num > 0)
    		{
    			return "一二三四五六七八九十零".substring(num - 1, num);
    		}
    		else if (num > 10 && num < 20)
    		{
    			return   "十" + "一二三四五六七八九十零".substring(num - 10 - 1, num - 10);
    		}
    		else if (num == 20)
    		{
    			return "二十";
    		}
    		else if (num > 20 && num < 30)
    		{
    			return "二十" + "一二三四五六七八九十零".substring(num - 20 - 1, num - 20);
    		}
    	}
    	else if (numberType == "①")
    	{
    		// Circled numerals exist only for 1 to 10; 11 comes back as "11".
    		if (num <= 10 && num > 0)
    		{
    			return "①②③④⑤⑥⑦⑧⑨⑩".substring(num - 1, num);
    		}
    	}
    	else if (numberType == "I")
    	{
    		if (num <= 12 && num > 0)
    		{
    			return RomaNums[num - 1];
    		}
    	}
    	else if (numberType == "A")
    	{
    		if (num <= 26 && num > 0)
    		{
    			return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(num - 1, num);
    		}
    	}
    	else if (numberType == "a")
    	{
    		if (num <= 26 && num > 0)
    		{
    			return "abcdefghijklmnopqrstuvwxyz".substring(num - 1, num);
    		}
    	}
    	return String.valueOf(num);
    }
    
    public static boolean equals(String paramX, String paramY)
    {
    	// Treats an empty string like null before comparing, so "" equals null; whitespace is not
    	// trimmed.
    	if (paramX != null && paramX.length() == 0)
    	{
    		paramX = null;
    	}
    	if (paramY != null && paramY.length() == 0)
    	{
    		paramY = null;
    	}
    	return StringUtils.equals(paramX, paramY);
    }
    
	public static boolean equals(String paramX, String paramY, boolean isLax)
	{
		// With isLax set, the comparison goes to equalsLax, which trims and ignores leading zeros;
		// otherwise it behaves like the two-argument overload.
		if (isLax)
		{
			return equalsLax(paramX, paramY);
		}
    	if (paramX != null && paramX.length() == 0)
    	{
    		paramX = null;
    	}
    	if (paramY != null && paramY.length() == 0)
    	{
    		paramY = null;
    	}
    	return StringUtils.equals(paramX, paramY);
	}

	public static boolean isDecimal(String str)
	{
		// Checks only the character set, not the structure. Any mix of digits (Character.isDigit,
		// so full-width digits too), whitespace, signs, dashes, dots, commas, percent signs and
		// round brackets passes, including "(1,234)" and "12%". isTypeOf relies on this for its
		// decimal and int types.
		if (str == null || str.length() == 0)
		{
			return false;
		}
		int length = str.length();
		for (int i = 0; i < length; i++)
		{
			char ch = str.charAt(i);
			// 空格 
			if (Character.isDigit(ch)
					|| Character.isWhitespace(ch)
					|| ch == '.'
					|| ch == '-'
					|| ch == '—'
					|| ch == '+'
					|| ch == ','
					|| ch == '%'
					|| ch == '，'
					|| ch == '(' || ch == ')')
			{
				continue;
			}
			return false;
		}
		return true;
	}
	
	/// <summary>
    /// 清理数字里面的干扰字符。主要清理逗号和空格
    /// </summary>
    /// <param name="number"></param>
    /// <returns></returns>
	static public String cleanDecimal(String number) {
		// Null is returned unchanged.
		if (number == null) {
			return number;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(number);

		boolean dirty = false;
		// Walks from the end, so deletions never shift chars still to be visited. Whitespace and
		// commas of both widths are removed and the full-width dot becomes '.'; the original
		// instance is kept when nothing changed.
		for (int i = number.length() - 1; i > -1; i--) {
			char ch = builder.charAt(i);

			if (CLRString.isWhitespace(ch)) {
				builder.deleteCharAt(i);
				dirty = true;
			} else {
				switch (ch) {
				case '．': // 全角的句点
					builder.setCharAt(i, '.');
					dirty = true;
					break;
				case ',':
				case '，':
					builder.deleteCharAt(i);
					dirty = true;
					break;
				default:
					break;
				}
			}
		}

		String value = dirty ? builder.toString() : number;
		
		// Drops a qualifier word in front of a number (about, less than, greater than, optionally
		// followed by equal to, or not exceeding), but only when what remains passes isDigital;
		// "约1,234" comes out as "1234".
		if (value.startsWith("约"))
		{
			String value2 = value.substring(1);
			if (isDigital(value2))
			{
				return value2;
			}
		}
		else if (value.startsWith("小于") || value.startsWith("大于"))
		{
			String value2 = value.substring(2);
			if (isDigital(value2))
			{
				return value2;
			}
			if (value2.startsWith("等于"))
			{
				value2 = value2.substring(2);
				if (isDigital(value2))
				{
					return value2;
				}
			}
		}
		else if (value.startsWith("不超过"))
		{
			String value2 = value.substring(3);
			if (isDigital(value2))
			{
				return value2;
			}
		}
		
		// For a share count with a bracketed class note, such as "1000(A股)", the number before the
		// bracket is kept when the bracket text holds no digit. The slice stops two chars from the
		// end to drop the share char and the closing bracket.
		if (value.endsWith("股）") || value.endsWith("股)"))
		{
			int idx = value.indexOf("（");
			if (idx == -1)
			{
				idx = value.indexOf("(");
			}
			
			if (idx != -1)
			{
				String pre = value.substring(0, idx);
				if (isDigital(pre))
				{
					String middle = value.substring(idx + 1, value.length() - 2).trim();
					boolean hasDigit = false;
					for (int i=0;i<middle.length(); i++)
					{
						char ch = middle.charAt(i);
						if (Character.isDigit(ch))
						{
							hasDigit = true;
							break;
						}
					}
					
					if (!hasDigit)
					{
						return pre;
					}
				}
			}
		}
		else if (value.endsWith("股"))
		{
			// Plain share suffix: "1000A股" drops the share char and then a trailing A, B or H
			// class letter, leaving "1000".
			if (value.length() > 2)
			{
				String pre = value.substring(0, value.length() - 1);
				char last = pre.charAt(pre.length() - 1);
				if (last == 'A' || last == 'B' || last == 'H')
				{
					pre = pre.substring(0, pre.length() - 1);
				}
				pre = StringUtils.replace(pre, ",", "");
				if (isDigital(pre))
				{
					return pre;
				}
			}
		}

		return value;
	}
	
	public static boolean isDigital(String str)
	{
		// Accepts only ASCII digits, a sign in the first position and dots in any position, and
		// requires at least one digit, so "-" and "." are false. A null argument returns true.
		try
		{
			if (str != null)
			{
				boolean hasDigit = false;
				int length = str.length();
				for (int i = 0; i < length; i++)
				{
					char ch = str.charAt(i);
					if (ch >= '0' && ch <= '9' )
					{
						hasDigit = true;
					}
					else if ((ch == '-' || ch == '+') && i == 0)
					{
						continue;
					}
					else if (ch == '.')
					{
						continue;
					}
					else
					{
						return false;
					}
				}
				return hasDigit;
			}
			return true;
		}
		catch (Throwable ex)
		{
			
		}
		return false;
	}
	
	public static boolean hasDigital(String str)
	{
		// Only ASCII '0' to '9' count; null input, or input with no such digit, gives false.
		try
		{
			if (str != null)
			{
				int length = str.length();
				for (int i = 0; i < length; i++)
				{
					char ch = str.charAt(i);
					if (ch >= '0' && ch <= '9' )
					{
						return true;
					}
				}
				return false;
			}
			return false;
		}
		catch (Throwable ex)
		{
			
		}
		return false;
	}
	
	

	/**
	 * decimal 数字，也可以是百分数和扣除
	 */
	public static BigDecimal tryDecimal(String text)
	{
		// Parsing falls through a chain of formats. Empty input and a lone "-" give null. The text
		// is cleaned with cleanDecimal and parsed when isDigital accepts it, and empty
		// placeholders give null. Then suffix forms are tried by last char, and finally word
		// suffixes. Any form not recognised returns null.
		if (StringUtils.isEmpty(text))
		{
			return null;
		}
		
		text = CLRString.trim(text);
		
		// String.endsWith on the literal "-" is true only when text is "-" or empty.
		if ("-".endsWith(text))
		{
			return null;
		}
		
		text = cleanDecimal(text);
		if (isDigital(text))
		{
			return Decimal.parse(text);
		}
		else if (isEmptyPlaceholder(text))
		{
			return null;
		}
		
		if (text.length() > 0)
		{
			char last = text.charAt(text.length() - 1);
			char first = text.charAt(0);
			// The last char picks the suffix form: "12.5%" becomes 0.125 and "3‰" becomes 0.003.
			// Dividing by 100 or 1000 always terminates, so no rounding mode is needed. "(1234)"
			// with matching brackets is parsed as "-1234".
			switch (last)
			{
			case '%':
			case '％':
				BigDecimal value = DataFixer.decimalValueOf(text.substring(0, text.length() - 1));
				if (value != null)
				{
					return value.divide(new BigDecimal(100));
				}
				return null;
			case ')':
			case '）':
				if (first == '(' || first == '（')
				{
					String newText = new StringBuilder("-").append(text.substring(1, text.length() - 1)).toString();
					return Decimal.parse(newText);
				}
				break;
			case '‰':
				BigDecimal value2 = DataFixer.decimalValueOf(text.substring(0, text.length() - 1));
				if (value2 != null)
				{
					return value2.divide(new BigDecimal(1000));
				}
				break;
			default:
				// Otherwise spaces are removed and the whole text is parsed; if that fails, the
				// part after the field-code switch "MERGEFORMAT" is tried, for values that still
				// carry field-code text.
				BigDecimal decimal = Decimal.parse(StringUtils.replace(text, " ", ""));
				if (decimal != null)
				{
					return decimal;
				}
				if (text.contains("MERGEFORMAT"))
				{
					decimal = Decimal.parse(text.substring(text.indexOf("MERGEFORMAT") + "MERGEFORMAT".length()));
					if (decimal != null)
					{
						return decimal;
					}
				}
				break;
			}
		}
		
		if (text.length() <= 0 || isDigital(text))
		{
			return null;
		}
		
		// 以“年”结尾时去掉“年”后解析
		if (text.length() > 1 && text.endsWith("年"))
			return Decimal.parse(text.substring(0, text.length() - 1));

		// A per-share price suffix "元/股" (yuan per share) is removed before parsing.
		if (text.endsWith("元/股"))
		{
			BigDecimal decimal = Decimal.parse(text.replace("元/股", "").trim());
			if (decimal != null)
			{
				return decimal;
			}
		}
		else
		{
			int idx = -1;
			// Any other slash is read as a fraction: "3/4" gives 0.75, while "1/3" has no exact
			// decimal form, so divide throws ArithmeticException and the catch returns null.
			idx = text.indexOf("/");
			if (idx != -1)
			{
				try
				{
					String text1 = text.substring(0, idx).trim();
					String text2 = text.substring(idx + 1);
					return BigDecimalConstants.valueOf(text1).divide(BigDecimalConstants.valueOf(text2));
				}
				catch (Exception e)
				{
					return null;
				}
			}

			// Percentage-point changes: "增加2.5个百分点" (increase of 2.5 points) loses the unit and
			// the increase word, giving 2.5. Decrease words (减少, 下降) add a leading minus, so
			// "减少3百分点" gives -3.
			if (text.endsWith("百分点"))
			{
				String text2 = text.replace("个百分点", "");
				if (text2.charAt(text2.length() - 1) == '点' && text2.length() != 3)
				{
					text2 = text.replace("百分点", "");
				}

				if (text2.startsWith("增加"))
				{
					text2 = StringUtils.replace(text2, "增加", "");
				}
				else if (text2.startsWith("减少"))
				{
					text2 = "-" + StringUtils.replace(text2, "减少", "");

				}
				else if (text2.startsWith("上升"))
				{
					text2 = StringUtils.replace(text2, "上升", "");
				}
				else if (text2.startsWith("下降"))
				{
					text2 = "-" + StringUtils.replace(text2, "下降", "");
				}
				else if (text2.startsWith("提高"))
				{
					text2 = StringUtils.replace(text2, "提高", "+");
				}
				BigDecimal decimal = Decimal.parse(text2.trim());
				if (decimal != null)
				{
					return decimal;
				}
			}
			else if (text.endsWith("股"))
			{
				// A share-count suffix is removed and the rest is parsed.
				BigDecimal decimal = Decimal.parse(text.replace("股", "").trim());
				if (decimal != null)
				{
					return decimal;
				}

				if (text.endsWith("A股"))
				{
					decimal = Decimal.parse(text.replace("股", "").trim());
					if (decimal != null)
					{
						return decimal;
					}
				}
			}
		}
		return null;
	}
	
    public static boolean hasDigit(String lastLabel, int startIndex, int prevLabelTextStart)
    {
        // Looks for a digit in the inclusive range from startIndex (a negative value is treated as
        // 0) to prevLabelTextStart, clipped to the string length.
        for (int i = Math.max(startIndex, 0); i <= prevLabelTextStart && i < lastLabel.length(); i++)
        {
            char ch = lastLabel.charAt(i);
            if (Character.isDigit(ch))
            {
                return true;
            }
        }
        return false;
    }
    

	public static boolean isToken(String lastLabel)
	{
		// After trimming, only ASCII letters, digits and '.' are allowed; null, empty or
		// all-whitespace input is false.
		if (lastLabel == null || lastLabel.length() == 0)
		{
			return false;
		}
		lastLabel = CLRString.trim(lastLabel);
		if (lastLabel.length() == 0)
		{
			return false;
		}
		int length = lastLabel.length();
		for (int i = 0; i < length; i++)
		{
			char ch = lastLabel.charAt(i);
			if (Character.isDigit(ch) || ch == '.' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
			{
				continue;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Field orders year-month-day, month-day-year and day-month-year, which isDate passes to
	 * DataFixer.isDateFormat.
	 */
	public static final String[] fmts0 = new String[] { "yyyy", "MM", "dd" };
	public static final String[] fmts1 = new String[] { "MM", "dd", "yyyy" };
	public static final String[] fmts2 = new String[] { "dd", "MM", "yyyy" };
	
    public static boolean isDate(String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return false;
        }
        
        int ymdCount = 0, mdyCount = 0, dmyCount = 0;
        
        // data keeps the raw value, because the year-char checks below test the text as it was
        // before DataFixer.trimDate rewrote it.
        String data = value;
        value = DataFixer.trimDate(value);
        
        // A three-part '-' date is read as ints, with Int32.parse giving 0 for any unreadable
        // token. A 0 in the first or second part rejects the value, while a 0 in the third still
        // passes when the raw text contains the year char 年. The value is a date if any of the
        // three field orders fits; otherwise only the year char decides.
        String[] tokens = StringUtils.split(value, '-');
        if (tokens.length == 3)
        {
        	int[] lst = new int[3];
        	lst[0] = Int32.parse(tokens[0], 0);
        	if (lst[0] == 0)
        	{
        		return false;
        	}
        	lst[1] = Int32.parse(tokens[1], 0);
        	if (lst[1] == 0)
        	{
        		return false;
        	}
        	
        	lst[2] = Int32.parse(tokens[2], 0);
        	if (lst[2] == 0)
        	{
        		return data.contains("年");
        	}
        	
        	ymdCount += DataFixer.isDateFormat(lst, fmts0) ? 1 : 0;
        	mdyCount += DataFixer.isDateFormat(lst, fmts1) ? 1 : 0;
        	dmyCount += DataFixer.isDateFormat(lst, fmts2) ? 1 : 0;
        }
        
        int maxCount = Math.max(Math.max(ymdCount, mdyCount), dmyCount);
        if (maxCount != 0)
        {
            return true;
        }

        if (data.contains("年"))
        {
            return true;
        }
        return false;
    }

    public static String formatComma(String text)
    {
    	// Re-inserts thousands separators. Existing commas are removed first, then a leading '-'
    	// or '+', or a pair of enclosing brackets of either width, is stripped and remembered.
    	// Text that BigDecimal cannot parse comes back unchanged.
    	if (StringUtils.isEmpty(text))
    	{
    		return "";
    	}

    	String number = text.trim().replace(",", "").replace("，", "");
    	if (StringUtils.isEmpty(number))
    	{
    		return "";
    	}
    	
    	BigDecimal value = new BigDecimal(0);
    	boolean isNegative = false;
    	boolean isPositive = false;
    	boolean isBracket = false;
    	
    	char ch1 = number.charAt(0);
    	char ch3 = number.charAt(number.length() - 1);;
    	
    	if (number.charAt(0) == '-')
    	{
    		number = number.substring(1);
    		isNegative = true;
    	}
    	else if (ch1 == '(' || ch1 == '（')
    	{
    		if (ch3 == ')' || ch3 == '）')
    		{
        		number = number.substring(1, 1 + number.length() - 2);
        		isNegative = isBracket = true;
    		}
    	}
    	else if (number.charAt(0) == '+')
    	{
    		number = number.substring(1);
    		isPositive = true;
    	}
    	
		boolean fixed = false;
    	try
    	{
    		value = new BigDecimal(number);
    		fixed = true;
    	}
    	catch (java.lang.NumberFormatException ex)
    	{   		
    		
    	}
    	if (fixed)
    	{
    		String newValue = String.valueOf(value);
    		// Values of at most three chars need no separator and get back only a minus or
    		// brackets.
    		if (newValue.length() <= 3)
    		{
    			if (isNegative)
    			{
    				if (isBracket)
    				{
    					return new StringBuilder("(").append(newValue).append(")").toString();
    				}
    				return new StringBuilder("-").append(newValue).toString();
    			}
    			return newValue;
    		}
        	int pointIndex = newValue.indexOf('.');
        	StringBuilder builder = new StringBuilder(newValue);
        	int n = 0;

        	// Counting digits leftwards from the one before the decimal point, a comma is inserted
        	// before every third. Inserting at i leaves the indexes still to visit unchanged, and
        	// i stops at 1, so no comma leads. "1234567" becomes "1,234,567" and "1234.5" becomes
        	// "1,234.5".
        	for (int i = (pointIndex == -1 ? newValue.length() : pointIndex) - 1; i > 0; i--)
        	{
        		n++;
        		if (n == 3)
        		{
        			n = 0;
        			builder.insert(i , ',');
        		}
        	}
        	
        	if (isNegative)
			{
				if (isBracket)
				{
					builder.insert(0, '(').append(')');
				}
				else
				{
					builder.insert(0, '-');
				}
			}
        	if (isPositive)
        	{
        		builder.insert(0, '+');
        	}
        	return builder.toString();
    	}
        return text;
    }

	public static String trimPercentChange(String text)
	{
		boolean negative = false;
		// Removes all whitespace, then passes the text through StringUtil.trimStart with the
		// increase and decrease words and through StringUtil.trimEnd with the "个百分点" (percentage
		// points) unit. If the decrease call changed the length, a leading '-' is added.
		if (StringUtils.isEmpty(text))
		{
			return "";
		}
		
		text = trimWhitespace(text);

		text = StringUtil.trimStart(text, "增加");
		String trimmed = StringUtil.trimStart(text, "减少");

		if (text.length() != trimmed.length())
		{
			text = trimmed;
			negative = true;
		}
		text = StringUtil.trimEnd(text, "个百分点");
		return negative ? new StringBuilder("-").append(text).toString() : text;
	}
	
	public static String trimPercentChange(String text, Map<String, Boolean> minus)
	{
		// Reports the sign through the map entry "temp": it is set to false first, so it is
		// defined even for empty input, and becomes true when decrease chars were stripped. This
		// class's own trimStart and trimEnd treat their second argument as a set of chars, so
		// "增加5个百分点" becomes "5", and "减少3个百分点" becomes "3" with the flag set.
		minus.put("temp", false);
		if (StringUtils.isEmpty(text))
		{
			return "";
		}
		
		text = trimStart(text, "增加");
		String trimmed = trimStart(text, "减少");

		if (text.length() != trimmed.length())
		{
			text = trimmed;
			minus.put("temp", true);;
		}
		text = trimEnd(text, "个百分点");
		return text;
	}
	
	public static String trimEnd(String text, String chars)
	{
		// Treats chars as a set, not a suffix: trailing chars are removed as long as each appears
		// anywhere in chars. So trimEnd("5个百分点", "个百分点") gives "5", and text made only of those
		// chars becomes "". Empty text or empty chars return text as it is.
		if (StringUtils.isEmpty(text) || chars == null || chars.length() <= 0)
		{
			return text;
		}
		
	    String charsToTrim = chars;
	    char[] chArray = text.toCharArray();
	    
	    for (int i=chArray.length-1; i >=0; i--)
	    {
	    	if (!charsToTrim.contains(String.valueOf(chArray[i])))
	    	{
	    		return text;
	    	}
	    	
	    	text = text.substring(0, i);
	    }
	    
	    return text;
	}
	
    /// <summary>
    /// 清理左边的空白字符
    /// </summary>
    /// <param name="number"></param>
    /// <returns></returns>
    public static String trimLeft(String number)
    {
        // Removes leading whitespace as CLRString defines it; null gives "", and the original
        // instance is returned when nothing was removed.
        if (number == null)
        {
            return "";
        }
        StringBuilder builder = new StringBuilder(number);
        while (builder.length() > 0 && isWhitespace(builder.charAt(0)))
        {
            builder.delete(0, 1);
        }
        return builder.length() == number.length() ? number : builder.toString();
    }

    public static String trimStart(String text, String chars)
    {
        // Set-based like trimEnd, but from the left: chArray keeps the original positions, so
        // after i removals chArray[i] is the current first char of text.
        if (StringUtils.isEmpty(text) || chars == null || chars.length() <= 0)
        {
            return text;
        }

        String charsToTrim = chars;
        char[] chArray = text.toCharArray();

        for (int i = 0; i < chArray.length; i++)
        {
            if (!charsToTrim.contains(String.valueOf(chArray[i])))
            {
        	    		return text;
        	}
        	text = text.substring(1);
        }

        return text;
    }
    
	public static String getRuleIdPrefix(String ruleId)
	{
		// Returns the leading run of ASCII letters, digits, '_' and '-', dropping an underscore
		// right before the first other char, so "GLOBAL_ERROR_1752_境外..." gives
		// "GLOBAL_ERROR_1752". When the first char is already outside that set, or every char is
		// inside it, the whole id is returned.
		if (!StringUtils.isEmpty(ruleId))
		{
			for (int i = 0; i < ruleId.length(); i++)
			{
				char ch = ruleId.charAt(i);
				if (!(ch == '_' || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || ch == '-'))
				{
					if (i > 0 && ruleId.charAt(i - 1) == '_')
					{
						return ruleId.substring(0, i - 1);
					}
					if (i > 0)
					{
						return ruleId.substring(0, i);
					}
					break;
				}
			}
		}
		return ruleId;
	}
	
	public static String nvl(String value, String value2)
	{
		// Falls back to value2 when value is null or empty, but not when it is only whitespace.
		if (StringUtils.isEmpty(value))
		{
			return value2;
		}
		return value;
	}

	public static String formatPercentChange(String text)
	{
		// Rewrites a signed point change as words: "-1.5" or "(1.5)" becomes "减少1.5个百分点"
		// (decrease) and "3" becomes "增加3个百分点" (increase). isAdd is true for a decrease: it is set
		// by the decrease word, a leading '-' or enclosing brackets. Existing words and the unit
		// are stripped first. "0" is returned as "0", a lone sign or an empty remainder gives "",
		// and anything BigDecimal rejects returns the original text.
		String originalText = null;
		if (StringUtils.isEmpty(text))
		{
			return "";
		}
		String value = originalText = text;
		
		Map<String, Boolean> add = new HashMap<String, Boolean>();
		value = trimPercentChange(value, add);
		boolean isAdd = add.get("temp").booleanValue();
	
		if (value.length() > 0)
		{
			char ch = value.charAt(0);
			char ch1 = value.charAt(value.length() - 1);
			if (ch == '-')
			{
				isAdd = true;
				if (value.length() > 1)
				{
					value = value.substring(1);
				}
				else
				{
					value = "";
					return value;
				}
			}
			else if (ch == '(' || ch == '（')
			{
				if ((ch1 == ')' || ch1 == '）'))
				{
					value = value.substring(1, 1 + value.length() - 2);
					isAdd = true;
				}
			}
	
			if (value.equals("-") || StringUtils.isEmpty(value))
			{
				value = "";
				return value;
			}
	
			if (!value.equals("0"))
			{
				boolean fixed = false;
				
				try
				{
					BigDecimal newValue = new BigDecimal(value);
					fixed = true;
				}
				catch (NumberFormatException ex)
				{
					value = originalText;
					return value;
				}
	
				if (fixed)
				{
					if (isAdd)
					{
						value = new StringBuilder("减少").append(value).append("个百分点")
								.toString();
					}
					else
					{
						value = new StringBuilder("增加").append(value).append("个百分点")
								.toString();
					}
				}
			}
			return value;
		}	
		return value;
	}


	public static String formatPercentChangeSign(String text)
	{
		// Same steps as formatPercentChange, but the result carries a sign instead of words:
		// "-1.5" gives "-1.5个百分点" and "3" gives "+3个百分点".
		String originalText = null;
		if (StringUtils.isEmpty(text))
		{
			return "";
		}
		String value = originalText = text;

		Map<String, Boolean> add = new HashMap<String, Boolean>();
		value = trimPercentChange(value, add);
		boolean isAdd = add.get("temp").booleanValue();
	
		if (value.length() > 0)
		{
			char ch = value.charAt(0);
			char ch1 = value.charAt(value.length() - 1);
			if (ch == '-')
			{
				isAdd = true;
				if (value.length() > 1)
				{
					value = value.substring(1);
				}
				else
				{
					value = "";
					return value;
				}
			}
			else if (ch == '(' || ch == '（')
			{
				if ((ch1 == ')' || ch1 == '）'))
				{
					value = value.substring(1, 1 + value.length() - 2);
					isAdd = true;
				}
			}
	
			if (value.equals("-") || StringUtils.isEmpty(value))
			{
				value = "";
				return value;
			}
	
			if (!value.equals("0"))
			{
				boolean fixed = false;                               
				
				try
				{
					BigDecimal newValue = new BigDecimal(value);
					fixed = true;
				}
				catch (NumberFormatException ex)
				{
					value = originalText;
					return value;
				}
	
				if (fixed)
				{
					if (isAdd)
					{
						value = new StringBuilder("-").append(value).append("个百分点").toString();;
					}
					else
					{
						value = new StringBuilder("+").append(value).append("个百分点").toString();;
					}
				}
			}
			return value;
		}	
		return value;
	}
	
    public static String formatComma2Decimal(String text)
    {
    	// Like formatComma, but the magnitude is first rounded half-up to exactly two decimal
    	// places with toPlainString, so "1234.5" becomes "1,234.50" and "-0.005" becomes "-0.01".
    	// The sign is stripped before rounding, so the rounding applies to the magnitude.
    	// Unparseable text is returned unchanged.
    	if (StringUtils.isEmpty(text))
    	{
    		return "";
    	}

    	String number = text.trim().replace(",", "").replace("，", "");
    	if (StringUtils.isEmpty(number))
    	{
    		return "";
    	}
    	
    	BigDecimal value = BigDecimal.valueOf(0);
    	boolean isNegative = false;
    	boolean isPositive = false;
    	boolean isBracket = false;
    	
    	char ch1 = number.charAt(0);
    	char ch3 = number.charAt(number.length() - 1);;
    	
    	if (number.charAt(0) == '-')
    	{
    		number = number.substring(1);
    		isNegative = true;
    	}
    	else if (ch1 == '(' || ch1 == '（')
    	{
    		if ( (ch3 == ')' || ch3 == '）'))
    		{
        		number = number.substring(1, 1 + number.length() - 2);
        		isNegative = isBracket = true;
    		}
    	}
    	else if (number.charAt(0) == '+')
    	{
    		number = number.substring(1);
    		isPositive = true;
    	}
    	
    	boolean fixed = false;
    	try
    	{
    		// 去小数点后面多余的
    		number = new BigDecimal(number).setScale(2,BigDecimal.ROUND_HALF_UP/*四舍五入*/).toPlainString();
    		fixed = true;
    	}
    	catch (java.lang.NumberFormatException ex)
    	{   		
    		
    	}
    	
    	if (fixed)
    	{
    		String newValue = number;
        	int pointIndex = newValue.indexOf('.');
        	if (pointIndex == -1)
        	{
        		newValue += ".00";
        	}
        	else
        	{
        		int lengthAfterPoint = newValue.length() - pointIndex - 1;
        		if (lengthAfterPoint < 2)
        		{
        			// 补齐两个
        			int n = 2 - lengthAfterPoint;
        			for (; n > 0; n--)
        			{
        				newValue += "0";
        			}
        		}
        	}
        	

        	StringBuilder builder = new StringBuilder(newValue);
        	int n = 0;

        	// The separator loop counts from the char before the decimal point found before
        	// padding; padding only appends zeros at the end, so that position is still right for
        	// the builder.
        	for (int i = (pointIndex == -1 ? number.length() : pointIndex) - 1; i > 0; i--)
        	{
        		n++;
        		if (n == 3)
        		{
        			n = 0;
        			builder.insert(i , ',');
        		}
        	}
        	
        	if (isNegative)
			{
				if (isBracket)
				{
					builder.insert(0, '(').append(')');
				}
				else
				{
					builder.insert(0, '-');
				}
			}
        	if (isPositive)
        	{
        		builder.insert(0, '+');
        	}
        	return builder.toString();
    	}
        return text;
    }

    				
	public static int parseInt(String text, int startIndex, int endIndex)
	{
		// Any failure, including a bad range or non-numeric text, returns Integer.MAX_VALUE
		// instead of throwing, so callers must test for that value.
		try
		{
			return Integer.parseInt(text.substring(startIndex, endIndex));
		}
		catch (Exception e)
		{
			return Integer.MAX_VALUE;
		}
	}
	
	
	public static Date tryParseDate(String adjtiemText)
	{
		Date date;
		// Accepts only three '-'-separated integer parts, passed to the qizx Date constructor as
		// year, month and day; empty text, a different part count or any exception gives null.
		if (adjtiemText.length() == 0)
		{
			return null;
		}
		
		String[] tokens = StringUtils.split(adjtiemText, '-');
		try
		{
			if (tokens.length != 3)
			{
				return null;
			}
			
			int year = Integer.valueOf(tokens[0]);
			int month = Integer.valueOf(tokens[1]);
			int day = Integer.valueOf(tokens[2]);
			date = new Date(year, month, day);
		}
		catch (Throwable ex)
		{
			return null;
		}
		return date;
	}
	
	public static String normalizeTime(String text)
	{
		if (StringUtils.isEmpty(text))
		{
			return "";
		}
		try
		{
			// Each of the chars 时, 分, 秒 and 点 and both colon widths acts as a separator, and
			// StringUtils.split drops empty parts. So "8点30分" gives "08:30:00" and "9:5" gives
			// "09:05:00". More than three parts, or any exception, return the text unchanged.
			String[] tokens = StringUtils.split(text, "时分秒点：:");
			boolean allEmpty = true;
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				tokens[i] = token;
				if (!StringUtils.isEmpty(token))
				{
					allEmpty = false;
				}
			}
			if (allEmpty)
			{
				return "";
			}
			if (tokens.length == 0)
			{
				return "";
			}
			if (tokens.length == 1)
			{
				return StringUtils.leftPad(tokens[0], 2, '0') + ":00:00";
			}
			if (tokens.length == 2)
			{
				return StringUtils.leftPad(tokens[0], 2, '0') + ":" + StringUtils.leftPad(tokens[1], 2, '0') + ":00";
			}
			if (tokens.length == 3)
			{
				return StringUtils.leftPad(tokens[0], 2, '0') + ":" + StringUtils.leftPad(tokens[1], 2, '0') + ":"
						+ StringUtils.leftPad(tokens[2], 2, '0');
			}
			return text;
		}
		catch (Exception e)
		{
			return text;
		}
	}
	
	static boolean isWhitespace(char ch)
	{
		// Delegates to CLRString, so all whitespace tests in the class share one definition.
		return CLRString.isWhitespace(ch); 
	}
	public static boolean isWhitespaceOrPunctuation(char ch)
	{

		// True for the listed Chinese and ASCII sentence punctuation and for space; otherwise true
		// for anything CLRString counts as whitespace.
		switch (ch)
		{
		case '。':
		case ' ':
		case '，':
		case '.':
		case ',':
		case '?':
		case '!':
		case '？':
		case '！':
		case ':':
		case '：':
		case '；':
		case '、':
			return true;
		default:
			return isWhitespace(ch);
		}
	}
    public static String trimEndNumber(String text)
    {
    	// Trims, then cuts the trailing digit run (Character.isDigit, so full-width digits too):
    	// "附注12" gives "附注". Text made only of digits is returned whole, because no non-digit is
    	// found.
    	if (StringUtils.isEmpty(text))
    	{
    		return "";
    	}
    	text = text.trim();
    	
    	for (int i = text.length() - 1; i > -1; i--)
    	{
    		char ch = text.charAt(i);
    		if (!Character.isDigit(ch))
    		{
    			return text.substring(0, i + 1);
    		}
    		
    	}
    	return text;
    }
	public static String trimWhitespace(String value)
	{
		// Removes whitespace everywhere in the string, not only at its ends; null gives "", and
		// the same instance comes back when nothing was removed.
		if (value == null)
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(value);
		for (int i = builder.length() - 1; i > -1; i--)
		{
			if (isWhitespace(builder.charAt(i)))
			{
				builder.delete(i, i + 1);
			}
		}
		
		return builder.length() == value.length() ? value : builder.toString();
	}
	
	public static String trimPunctuation(String value)
	{
		// Unlike trimWhitespace, only the two ends are stripped, removing both whitespace and the
		// punctuation set of isWhitespaceOrPunctuation; inner punctuation stays.
		if (value == null)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder();
		builder.append(value);

		for (int i = builder.length() - 1; i > -1; i--)
		{
			if (!isWhitespaceOrPunctuation(builder.charAt(i)))
			{
				break;
			}

			builder.delete(i, i + 1);
		}

		while (builder.length() > 0)
		{
			if (isWhitespaceOrPunctuation(builder.charAt(0)))
			{
				builder.delete(0, 1);
			}
			else
			{
				break;
			}
		}

		return builder.length() == value.length() ? value : builder.toString();
	}

	
	public static boolean removeBrackets(StringBuilder patternText, String left, String right)
	{
		// Deletes from the first left marker through the first right marker after it, both
		// included, without tracking nesting; returns whether anything was deleted.
		int nextIndex = 0;

		nextIndex = patternText.indexOf(left);
		if (nextIndex != -1)
		{
			int nextIndex2 = patternText.indexOf(right, nextIndex + 1);
			if (nextIndex2 != -1)
			{
				if (nextIndex2 > nextIndex)
				{
					nextIndex2++;
					patternText.delete(nextIndex, nextIndex2);
					return true;
				}
			}

		}
		return false;
	}
	
	/// <summary>
	/// 一些文本描述，例如  (加)坏账准备减少 (减：减少--影响现金流量为正--表外,加：增加--影响现金流量为负--表内)
	/// </summary>
	/// <param name="pattenText"></param>
	/// <returns></returns>
	public static String removeBrackets(String pattenText)
	{
		// Removes at most three bracket groups. If a full-width group was removed, one more
		// half-width and one more full-width group are tried; otherwise two half-width groups and
		// one full-width group. The example in the doc comment loses both of its half-width groups
		// and leaves "坏账准备减少 ".
		StringBuilder builder = new StringBuilder(pattenText); 

		if (removeBrackets(builder, "（", "）"))
		{
			removeBrackets(builder, "(", ")");
			removeBrackets(builder, "（", "）");
		}
		else if (removeBrackets(builder, "(", ")"))
		{
			removeBrackets(builder, "(", ")");
			removeBrackets(builder, "（", "）");
		}
		return builder.length() == pattenText.length() ? pattenText : builder.toString();
	}
	
	
	public static String getPureText(String label)
	{
		// Only labels that start with a bracket, a chapter, section, note or ordinal char, or a
		// number-type char are cleaned; others are returned trimmed. For "(1). 收到的其他与经营活动有关的现金：",
		// there is no colon within the first three chars, removeBrackets drops "(1)", the space
		// split keeps everything after ". ", and the trailing colon is cut, leaving
		// "收到的其他与经营活动有关的现金".
		if (label == null)
		{
			return "";
		}
		label = CLRString.trim(label);
		if (label.length() == 0)
		{
			return "";
		}

		switch (label.charAt(0))
		{
		case '(':
		case '（':
		case '【':
		case '章':
		case '节':
		case '注':
		case '释':
		case '第':
			// 去掉标题的前缀
			break;
		default:
			if (StringUtils.isEmpty(StringHelper.getNumberType(label.charAt(0))))
			{
				return label;
			}
			break;
		}

		// A colon of either width, or a full-width dot, counts as the end of a prefix only within
		// the first three chars; a colon that is the last char is left for the trailing-colon
		// step.
		int idx = label.indexOf("：");
		if (idx != -1 && idx <= 2)
		{
			if (idx != label.length() - 1)
			{
				label = label.substring(idx + 1);
				label = label.trim().trim();
			}
		}
		
		idx = label.indexOf(":");
		if (idx != -1 && idx <= 2)
		{
			if (idx != label.length() - 1)
			{
				label = label.substring(idx + 1);
				label = label.trim().trim();
			}
		}

		idx = label.indexOf("．");
		if (idx != -1 && idx <= 2)
		{
			label = label.substring(idx + 1);
			label = label.trim().trim();
		}

		label = StringHelper.removeBrackets(label);
		label = StringUtils.replaceChars(label, "）", ")");
		String value = label;
		String[] tokens = StringUtils.split(label, ' ');
		StringBuilder builder = new StringBuilder();
		// When the label has spaces, the first token is taken as the number and the remaining
		// tokens are joined without spaces, so "A B C" becomes "BC".
		if (tokens.length >= 2)
		{
            for (int i = 1; i < tokens.length; i++)
            {
        		builder.append(tokens[i]);
            }
        	label = builder.toString();
		}
		else
		{
			// Without spaces, the prefix ends at an enumeration comma within the first three
			// chars, a closing bracket within the first four, or a dot within the first four. The
			// dot is kept when the text after it parses as a number, so a decimal value is not
			// cut.
			idx = label.indexOf('、');
			if (idx != -1 && idx <= 2)
			{
				label = label.substring(idx + 1);
			}
			else
			{
				idx = label.indexOf(')');
				if (idx != -1 && idx <= 3)
				{
					// (经营活动)二、投资活动产生的现金流量:
					label = label.substring(idx + 1);
				}
				else
				{
					idx = label.indexOf('、');
					if (idx != -1 && idx <= 2)
					{
						label = label.substring(idx + 1);
					}
					else
					{
						idx = label.indexOf('.');
						if (idx != -1 && idx <= 3)
						{
							BigDecimal decimal = Decimal.parse(label.substring(idx + 1));
							if (decimal == null)
							{
								label = label.substring(idx + 1);
							}
						}
					}
				}
			}
		}
		
		if (label != null && (label.endsWith(":") || label.endsWith("：")))
		{
			label = label.substring(0, label.length() - 1);
		}
		
		// Labels that still start with the ordinal char 第 have their remaining numbering removed
		// by trimNumberHeader.
		if (label != null)
		{
			if (label.startsWith("第"))
			{
				label = StringHelper.trimNumberHeader(label);
			}
		}
		
		return label == null ? "" : label.trim();
	}
	
	
	public static String getPureTextQuick(String label)
	{
		// Faster variant of getPureText that looks only at positions 1 to 3, and never past two
		// chars before the end, for the end of a numbering prefix; labels of three chars or fewer
		// are returned unchanged. For "(一)营业收入", the '一' is a number char, the ')' is not followed
		// by a separator, and at '营' the method returns "营业收入". "1、收入" is cut right after the
		// comma.
		if (label == null)
		{
			return "";
		}
		label = CLRString.trim(label);
		if (label.length() == 0)
		{
			return "";
		}

		switch (label.charAt(0))
		{
		case '(':
		case '（':
		case '【':
		case '章':
		case '节':
		case '注':
		case '释':
		case '第':
			// 去掉标题的前缀
			break;
		default:
			if (StringUtils.isEmpty(StringHelper.getNumberType(label.charAt(0))))
			{
				return label;
			}
			break;
		}

		int minLength = Math.min(label.length() - 2, 4);
		for (int i = 1; i < minLength; i++)
		{
			char ch = label.charAt(i);
			switch (ch)
			{
			case '.':
			case '第':
			case '注':
			case '释':
			case '章':
			case '节':
				break;
			case '）':
			case ')':
				// A closing bracket ends the prefix only when a separator or another bracket
				// follows it; both chars are then skipped.
				switch (label.charAt(i + 1))
				{
				case ' ':
				case '.':
				case ':':
				case '、':
				case '：':
				case '）':
				case ')':
				case '．':
					return label.substring(i + 2).trim();
				}
				break;
			case '：':
			case '、':
			case '．':
			case ':':
			case ' ':
				return label.substring(i + 1).trim();
			default:
				// The first char with no number type ends the prefix just before it, unless it is
				// at position 1, in which case the label is taken to have no prefix.
				if (StringUtils.isEmpty(StringHelper.getNumberType(ch)))
				{
					if (i <= 1)
					{
						return label;
					}
					return label.substring(i).trim();
				}
				break;
			}
		}
		return label;
	}

	
	public static int getTableIDFromCellAddress(String address)
	{
		// Reads the integer between the first 'T' and the first 'R'; for an address such as
		// "T1R2C3S4_5" this gives 1, and an unreadable number gives -1.
		if (!StringUtils.isEmpty(address))
		{
			return Int32.parse(address.substring(address.indexOf("T") + 1, address.indexOf("R")), -1);
		}
		return -1;
	}
	
	public static void main(String[] args) throws Exception
	{
		// Manual check: prints the results of several helpers for sample labels and throws when
		// getPrimaryText does not return the expected text with its bracketed note groups removed.
		String date = getLastDayOfMonth("2022-2-31");
		System.out.println(date);
		String text = StringHelper.getPureText("(1). 收到的其他与经营活动有关的现金：");
		System.out.println(text);
		
		text = StringHelper.getPureText("其中：营业成本");
		System.out.println(text);
		
		text = StringHelper.getPureText("投资收益（损失以“－”号填列）");
		
		System.out.println(text);
		System.out.println(StringHelper.getPureText("减：所得税费用"));
		
		text = StringHelper.getPureText("（一）基本每股收益(元/股)");
		System.out.println(text);
		text = StringHelper.formatNewLine("（一）基本每股收益\r(元/股)");
		System.out.println(text);
	
		String prefix = getRuleIdPrefix("GLOBAL_ERROR_1752_境外投资金额应不小于运行表之和");
		System.out.println(prefix);
		
		System.out.println(getCommentTime());
		
		String[] options = new String[2];
		StringHelper.normalizeOption("未决诉讼或仲裁", options);
		System.out.println(options[0]);
		System.out.println(options[1]);
		System.out.println(getRuleIdPrefix("实收资本（或股本）"));
		MutableString auxText = new MutableString();
		String primaryText = getPrimaryText("应收票据信用损失(附注七4(4))", auxText);
		System.out.println(primaryText);
		if (!primaryText.equals("应收票据信用损失"))
		{
			throw new Exception("无效");
		}
		primaryText = getPrimaryText("应收票据信用损失(附注七4(4))123(附注3.2)", auxText);
		System.out.println(primaryText);
		if (!primaryText.equals("应收票据信用损失123"))
		{
			throw new Exception("无效");
		}
		
		primaryText = getPrimaryText("应收票据信用损失(附注七4(4))123(附注3.2)456", auxText);
		System.out.println(primaryText);
		if (!primaryText.equals("应收票据信用损失123456"))
		{
			throw new Exception("无效");
		}
		primaryText = getPrimaryText("应收票据信用损失", auxText);
		System.out.println(primaryText);
		if (!primaryText.equals("应收票据信用损失"))
		{
			throw new Exception("无效");
		}
		double similarity = StringHelper.getSimilarity("2年以上", "三年以上");
		System.out.println(String.format("\"2年以上\", \"三年以上\" =  %s", similarity));
		similarity = StringHelper.getSimilarity("2年以上", "2年至3年");
		System.out.println(String.format("\"2年以上\", \"2年至3年\" =  %s", similarity));
		similarity = StringHelper.getSimilarity("2年至3年", "2年以上");
		System.out.println(String.format("\"2年以上\", \"2年至3年\" =  %s", similarity));
		boolean lax = equalsLax("001", "1 ");
		System.out.println(String.format("001, 1 = %s", lax));
		lax = equalsLax("002", "1 ");
		System.out.println(String.format("002, 1 = %s", lax));
		lax = equalsLax("0012", "12 ");
		System.out.println(String.format("0012, 12 = %s", lax));
		lax = equalsLax("0012", "012 ");
		System.out.println(String.format("0012, 012 = %s", lax));
	}
	
	public static int getColSpanFromCellAddress(String address)
	{
		if (StringUtils.isEmpty(address))
		{
			return -1;
		}
		// Reads the integer after the first '_' that follows 'S' (5 in "T1R2C3S4_5"); without an
		// 'S', or with a '_' only before it, the result is -1.
		int tIdx = address.indexOf("S");
		int idx = address.indexOf("_", tIdx == -1 ? 0 : tIdx + 1);
		if (tIdx != -1)
		{
			if (idx > tIdx)
			{
				return Int32.parse(address.substring(idx + 1), -1);
			}
		}

		return -1;
	}

	public static int getColumnIndexFromCellAddress(String address)
	{
		if (StringUtils.isBlank(address))
		{
			return -1;
		}
		// Reads the integer between the first 'C' and the first 'S' (3 in "T1R2C3S4_5"); a missing
		// 'S' makes startIndex greater than -1, so the method returns -1.
		int startIndex = address.indexOf("C") + 1;
		int tIdx = address.indexOf("S");
		if (startIndex > tIdx)
		{
			return -1;
		}
		return Int32.parse(address.substring(startIndex, tIdx), -1);
	}


	public static int getRowIndexFromCellAddress(String address)
	{
		if (StringUtils.isEmpty(address))
		{
			return -1;
		}

		// Reads the integer between the first 'R' and the first 'C' (2 in "T1R2C3S4_5").
		return Int32.parse(address.substring(address.indexOf("R") + 1, address.indexOf("C")), -1);
	}


	public static int getGridSpanFromCellAddress(String address)
	{
		int gridSpan = -1;
		if (StringUtils.isEmpty(address))
		{
			return gridSpan;
		}
		// Reads everything after the first '_' (5 in "T1R2C3S4_5"); with no '_', the whole address
		// is handed to Int32.parse.
		int idx = address.indexOf("_");
		gridSpan = Int32.parse(address.substring(idx + 1), -1);
		return gridSpan;
	}

	public static int getRowSpanFromCellAddress(String address)
	{
		int rowSpan = -1;
		if (StringUtils.isEmpty(address))
		{
			return rowSpan;
		}
		// Reads the integer between 'S' and the first '_' (4 in "T1R2C3S4_5"), but only when that
		// '_' comes after the 'S'.
		int tIdx = address.indexOf("S");
		int idx = address.indexOf("_");
		if (tIdx != -1)
		{
			if (idx > tIdx)
			{
				rowSpan = Int32.parse(address.substring(tIdx + 1, idx), -1);
			}
		}

		return rowSpan;
	}
	
	public static boolean isHtml(String text)
	{
		if (StringUtils.isEmpty(text))
		{
			return false;

		}
		
		int length = text.length();
		// For each '<', the name up to the next space, tab, line break or '>' is lower-cased and
		// looked up in htmlTagNames, so "<p>text" counts as HTML. A name ended by an enumeration
		// comma counts only when the matching closing tag also appears, and a second '<' restarts
		// the scan from there.
		for (int i = 0; i < length; i++)
		{
			if (text.charAt(i) == '<')
			{
				for (int j = i + 1; j < length; j++)
				{
					char ch = text.charAt(j);
					if (ch == ' ' || ch == '>' || ch == '	' || ch == '\r' || ch == '\n')
					{
						String tagName = text.substring(i + 1, j).trim().toLowerCase();
						if (StringHelper.htmlTagNames != null)
						{
							if (StringHelper.htmlTagNames.contains(tagName))
							{
								return true;
							}
						}
					}
					else
					{
						if (ch == '、')
						{
							String tagName = text.substring(i + 1, j).trim().toLowerCase();
							if (StringHelper.htmlTagNames != null)
							{
								if (StringHelper.htmlTagNames.contains(tagName))
								{
									if (text.contains("</" + tagName + ">"))
									{
										return true;
									}
								}
							}
						}
						else if (ch == '<')
						{
							i = j - 1;
							break;
						}
					}
				}	
			}			
		}	
		
		return false;
	}
	
	
	public static String formatNewLine(String text)
	{
		if (StringUtils.isEmpty(text))
		{
			return text;
		}
		
		// Makes each lone carriage return a CR LF pair. The first pass only decides whether any
		// carriage return is followed by something other than a line feed; a final carriage return
		// alone does not trigger it. Once triggered, every lone carriage return gets a line feed,
		// so "a\rb" becomes "a\r\nb".
		boolean hasEnter = false;
		int idx = text.indexOf("\r");
		int length = text.length();
		while (idx != -1)
		{
			if (idx < length - 1)
			{
				char ch = text.charAt(idx + 1);

				if (ch != '\n')
				{
					hasEnter = true;
					break;
				}
			}
			idx = text.indexOf("\r", idx + 1);
		}
		
		if (hasEnter)
		{
			StringBuilder builder = new StringBuilder(length + 10);
			builder.append(text);
			idx = builder.indexOf("\r");
			while (idx != -1)
			{
				if (idx < builder.length() - 1)
				{
					if (builder.charAt(idx + 1) != '\n')
					{
						builder.insert(idx + 1, '\n');
					}
				}
				else
				{
					builder.append('\n');
				}
				
				// The search resumes after idx, which also skips the line feed just inserted.
				idx = builder.indexOf("\r", idx + 1);
			}
			
			
			text = builder.toString();
		}
		
		return text;
	}
	
	public static int compareVersion(String version1, String version2)
	{
		// Compares dot-separated parts pairwise, numerically when both parse as ints and with
		// String.compareTo otherwise, and returns the first non-zero difference. Extra parts are
		// ignored, so "1.2" and "1.2.5" compare equal. A null version makes split return null; the
		// exception that follows is caught and logged, and the method returns 0.
		String[] thisParts = StringUtils.split(version1, '.');
		String[] otherParts = StringUtils.split(version2, '.');
		
		try
		{
			int length = Math.min(thisParts.length, otherParts.length);
			for (int i = 0; i < length; i++)
			{
				String thisPart = thisParts[i];
				String otherPart = otherParts[i];
				
				int thisVal, otherVal;
				try
				{
					MutableInt v1 = new MutableInt(0);
					MutableInt v2 = new MutableInt();
					if (Int32.tryParse(thisPart, v1)  &&  Int32.tryParse(otherPart, v2))
					{
					   thisVal = v1.intValue();
					   otherVal = v2.intValue();
					   
					   int val = thisVal - otherVal;
					   if (val != 0)
					   {
						   return val;
					   }
					}
					else
					{
						int val = thisPart.compareTo(otherPart);
						if (val != 0)
						{
							return val;
						}
					}
				}
				catch(Throwable ex)
				{
					int val = thisPart.compareTo(otherPart);
					if (val != 0)
					{
						return val;
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Compare Version: " + version1 + " --- " + version2);
			logger.error("Compare Version: " + ex.getMessage());
		}
		
		return 0;
	}
	
	public static String normalizeText(String value, boolean removeFirst)
	{
	    // Returns null for empty input. Colons, dots, enumeration commas and "其中" (of which) are
	    // removed, then Chinese commas and full stops; a leading "--" instead restarts from the
	    // raw value minus those two chars. With removeFirst, leading numbering chars are stripped
	    // but at least one char is kept; otherwise every numbering char anywhere is removed.
	    // Finally the first half-width and the first full-width bracket groups are cut out, so
	    // with removeFirst "一、营业收入" gives "营业收入".
	    String result = null;
		if (!StringUtils.isEmpty(value))
		{
		    String text = value.trim();
		    
			if (value.contains("：") || value.contains(":") || value.contains(".") || value.contains("、") || value.contains("其中"))
			{
				text = StringUtils.replace(value, "：", "");
				text = StringUtils.replace(text, ".", "");
				text = StringUtils.replace(text, "、", "");
				text = StringUtils.replace(text, "其中", "");
			}
			
			if (value.startsWith("--"))
			{
			    text = value.substring(2);
			}
			
			text = StringUtils.replace(text, "，", "");
			text = StringUtils.replace(text, "。", "").trim();
			
			if (removeFirst)
			{
				int removeCount = 0;
				while (removeCount < text.length())
				{
					if (numberCharSet.contains(text.charAt(0)) && text.length() > 1)
					{
						
						text = text.substring(1);
						removeCount++;
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				StringBuilder builder = new StringBuilder();
				for (int i=0; i<text.length(); i++)
				{
					char ch = text.charAt(i);
					if (!numberCharSet.contains(ch))
					{
						builder.append(ch);
					}
				}
				text = builder.length() != text.length() ? builder.toString() : text;
			}
			
			if (text.contains("(") && text.contains(")"))
			{
				int startIndex = text.indexOf("(");
				int endIndex = text.indexOf(")") + 1;
				if (endIndex > startIndex)
				{
					// StringUtils.replace removes every copy of the first bracket group, not only
					// its first occurrence.
					text = StringUtils.replace(text, text.substring(startIndex, endIndex), "");
				}
			}
			
			if (text.contains("（") && text.contains("）"))
			{
				int startIndex = text.indexOf("（");
				int endIndex = text.indexOf("）") + 1;
				if (endIndex > startIndex) 
				{
					text = StringUtils.replace(text, text.substring(startIndex, endIndex), "");
				}
			}
			
			result = text.trim();
		}
		
		return result;
	}
	
	public static boolean isEqualNumber(String oldValue, String newValue)
	{
		// 如果值相等，就不比较
		if (StringUtils.equals(oldValue, newValue))
		{
			return true;
		}

		BigDecimal oldDecimal = oldValue == null || oldValue.length() == 0 ? BigDecimal.ZERO: Decimal.parse(oldValue);
		BigDecimal newDecimal = newValue == null || newValue.length() == 0 ? BigDecimal.ZERO: Decimal.parse(newValue);

		if (oldDecimal == null || newDecimal == null)
		{
			return false;
		}

		if (oldDecimal.compareTo(newDecimal) == 0)
		{
			return true;
		}

		return false;
	}
	
    public static String getPrimaryText(String text, MutableString extractText)
    {
    	// Removes every top-level bracket group, of either width and even mixed, tracking depth in
    	// entry (-1 outside brackets). The text before each group is appended when the group
    	// opens, and newPos marks where text resumes after it closes; extractText receives the
    	// trimmed content of the last top-level group. "应收票据信用损失(附注七4(4))123(附注3.2)456" gives
    	// "应收票据信用损失123456" and extracts "附注3.2". Text with no closed group comes back unchanged.
    	if (extractText != null)
    	{
    	    extractText.value = null;	
    	}
        
        if (text == null)
        {
        	return "";
        }
        
        String result = "";
        int newPos = -1;
        int entry = -1;
        int extractTextStartIndex = -1;
        
        for (int i=0; i<text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch ==  '（' || ch == '(')
            {
            	entry++;
                if (entry == 0)
                {
                    extractTextStartIndex = i;
                    if (i != 0)
                    {
                        try
                        {
                            int startIndex = newPos == -1 ? 0 : newPos;
                            result += text.substring(startIndex, i);
                        }
                        catch (Throwable ex)
                        {
                        	logger.error("text " + text + " " + newPos + " " + i);
                        }
                    }
                }
            }
            else if (ch == '）' || ch == ')')
            {
                if (entry == 0)
                {
                    newPos = i + 1;
                    if (extractTextStartIndex != -1 && extractText != null)
                    {
                    	extractText.value = text.substring(extractTextStartIndex + 1, i).trim();
                    }
                }

            	// A stray closing bracket at depth -1 leaves entry unchanged, so it cannot push
            	// the depth below -1.
            	if (entry > -1)
            	{
                    entry--;
            	}
            }
        }
        
        if (newPos != -1)
        {
            if (newPos < text.length())
            {   	
                result += text.substring(newPos);
            }
            return result;
        }
        
        return text;
    }

    public static boolean isIgnorableAuxText(String label1, String label2)
    {
        // True when either label contains "填列"; null labels are skipped.
        if (label1 != null && label1.contains("填列"))
        {
            return true;
        }
        if (label2 != null && label2.contains("填列"))
        {
            return true;
        }
        return false;
    }

    public static boolean isYearMatch(String value1, String value2)
    {
    	// Each year char 年 in value1 must be matched, in order, by a later 年 in value2. The chars
    	// before both are compared leftwards after tryDigital, so '三' equals '3'. Two different
    	// digits, or a digit against a non-digit, mean a mismatch, and the comparison for one pair
    	// ends at the first non-digit. An extra 年 later in value2 also fails. So "2年以上" fails
    	// against "三年以上" on 2 vs 3, and against "2年至3年" on the extra 年.
    	if (value1 == null || value2 == null)
    	{
    		return false;
    	}
        int pos = 0;
        for (int i=0; i<value1.length(); i++)
        {
        	if (value1.charAt(i) == '年')
        	{
        		boolean match = false;
        		int j=pos;
        		for (; j<value2.length(); j++)
        		{
        			if (value2.charAt(j) == '年')
        			{
        				match = true;
        				pos = j + 1;

        				for (int n=1; n <= Math.max(i, j); n++)
        				{
            				// Positions before the start of a string read as '?', a non-digit, so
            				// running off one string ends or fails the comparison like any other
            				// non-digit.
            				char ch1 = i - n > -1 ? tryDigital(value1.charAt(i - n)) : '?';
            				char ch2 = j - n > -1 ? tryDigital(value2.charAt(j - n)) : '?';

            				if (ch1 != ch2)
            				{
            					if (Character.isDigit(ch1) && Character.isDigit(ch2))
            					{
            						return false;
            					}
            					if (!Character.isDigit(ch1) && !Character.isDigit(ch2))
            					{
            						break;
            					}
                                return false;
            				}
            				
            				if (!Character.isDigit(ch1))
            				{
            					break;
            				}
        				}
        				break;
        			}
        		}
        		
        		if (!match)
        		{
        			return false;
        		}
        	}
        }
        
        
        if (pos < value2.length() - 1)
        {
        	int index = value2.indexOf('年', pos);
        	if (index != -1)
        	{
        		return false;
        	}
        }
        
        return true;
    }
    
	public static double getSimilarity(String text1, String text2)
	{
		
		// Returns 0 for null or empty text and for labels whose year parts disagree, so "2年以上" and
		// "三年以上" score 0 without the cosine measure being computed.
		if (text1 == null || text2 == null || text1.length() == 0 || text2.length() == 0)
		{
			return 0;
		}
		// X年不相同，则返回差异
		if (!isYearMatch(text1, text2))
		{
			return 0;
		}
		return CosineSimilarAlgorithm.getSimilarity(text1, text2);
	}
	
	/**
	 * 根据系统当前时间，返回格式  xxxx-xx-xxThh:mm:ssZ
	 *  
	 * @return String
	 */
	public static String getCommentTime()
	{
		// The fields come from Calendar in the default time zone and are zero-padded to two
		// digits; the trailing "Z" is appended as fixed text, not derived from the zone.
		StringBuilder builder  = new StringBuilder();
		
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);  
		int month = calendar.get(Calendar.MONTH) + 1;   
		int day = calendar.get(Calendar.DAY_OF_MONTH); 
		int h = calendar.get(Calendar.HOUR_OF_DAY);  
		int m = calendar.get(Calendar.MINUTE);  
		int s = calendar.get(Calendar.SECOND);
		
		builder.append(year)
		       .append("-")
		       .append(StringUtils.leftPad(Integer.toString(month),2,'0'))
		       .append("-")
		       .append(StringUtils.leftPad(Integer.toString(day),2,'0'));
		builder.append("T")
		       .append(StringUtils.leftPad(Integer.toString(h),2,'0'))
		       .append(":")
		       .append(StringUtils.leftPad(Integer.toString(m),2,'0'))
		       .append(":")
		       .append(StringUtils.leftPad(Integer.toString(s),2,'0'))
		       .append("Z");
		
		return builder.toString();
	}
	
	public static String nomalizeSign(String label)
	{
		// Turns full-width round brackets into half-width ones, returning the same instance when
		// there are none.
		StringBuilder builder = new StringBuilder(label);
		boolean dirty = false;
		for (int i=0; i<builder.length(); i++)
		{
			char ch = builder.charAt(i);
			if (ch == '（')
			{
				builder.setCharAt(i, '(');
				dirty = true;
			}
			else if (ch == '）')
			{
				builder.setCharAt(i, ')');
				dirty = true;
			}
		}
		return dirty ? builder.toString() : label;
	}
	
	public static boolean normalizeGainsLosses(String label, String[] options)
	{
		// options must have at least two slots, since both are written before the length test. For
		// labels that hold both the gain word 利得 and the loss word 损失, a "(损失以...)" note is
		// collapsed to 损失, or else the bracketed words are unbracketed. options[0] then drops the
		// loss word and options[1] the gain word, so "资产处置利得(损失)" gives "资产处置利得" and "资产处置损失".
		options[0] = label;
		options[1] = null;
		
		if (options.length == 2 && label.contains("利得") && label.contains("损失"))
		{
			label = getPureTextQuick(label);
			label = StringUtils.replace(label, "（", "(");
			label = StringUtils.replace(label, "）", ")");
			int idx = label.indexOf("损失以");
			if (idx > 0 && label.charAt(idx - 1) == '(')
			{
				for (int i=idx + 3; i<label.length(); i++)
				{
					if (label.charAt(i) == ')')
					{
						label = label.substring(0, idx - 1) + "损失" + label.substring(i + 1);
						break;
					}
				}
			}
			else
			{	
				label = StringUtils.replace(label, "(利得)", "利得");
				label = StringUtils.replace(label, "(损失)", "损失");
			}
			options[0] = StringUtils.replace(label, "损失", "");
			options[1] = StringUtils.replace(label, "利得", "");
			return true;
		}
		return false;
	}
	
	public static boolean normalizeOption(String label, String[] options)
    {
		// options is written before its null check, so it must be non-null and have two slots.
		options[0] = label;
		options[1] = null;
		
		if (label.contains("或") && options != null && options.length == 2)
		{
			// HanLP splits the label into terms. A 或 (or) term between two noun or verbal-noun
			// terms yields two readings: for the terms X A 或 B Y, options[0] is "XAY" and
			// options[1] is "XBY".
			List<Term> list = HanLP.segment(label);
			int length = list.size() - 1;
			// The bounds keep i - 1 and i + 1 inside the term list.
			for(int i=1; i< length; i++)
			{
				if ("或".equals(list.get(i).word))
				{
					if ((list.get(i - 1).nature == Nature.vn || list.get(i - 1).nature == Nature.n) &&
						(list.get(i + 1).nature == Nature.vn || list.get(i + 1).nature == Nature.n))
					{
						StringBuilder builder = new StringBuilder();
						
						for (int n=0; n<list.size(); n++)
						{
							if (n >= i && n <= i + 1)
							{
								continue;
							}
							builder.append(list.get(n).word);
						}
						options[0] = builder.toString();
						builder.setLength(0);

						for (int n=0; n<list.size(); n++)
						{
							if (n >= i - 1 && n <= i)
							{
								continue;
							}
							builder.append(list.get(n).word);
						}
						options[1] = builder.toString();
						builder.setLength(0);
						return true;
					}
				}
			}
			
			// Second form, an alternative in brackets: for the terms X A ( 或 B ) Y with nouns A
			// and B, options[0] is "XAY" and options[1] is "XBY". The bound keeps i + 3 in range,
			// and because of the break only the first punctuation term is examined.
			for(int i=1, l = list.size() - 3; i < l; i++)
			{
				Term term = list.get(i);
					
				if (term.nature == Nature.w || term.nature == Nature.wkz)
				{
					if ("或".equals(list.get(i + 1).word))
					{
						if (list.get(i + 2).nature == Nature.n && list.get(i - 1).nature == Nature.n &&
							(list.get(i + 3).nature == Nature.w || list.get(i + 3).nature == Nature.wky))
						{
							StringBuilder builder = new StringBuilder();
							
							for (int n=0; n<list.size(); n++)
							{
								if (n >= i && n <= i + 3)
								{
									continue;
								}
								builder.append(list.get(n).word);
							}
							options[0] = builder.toString();
							builder.setLength(0);

							for (int n=0; n<list.size(); n++)
							{
								if (n == i - 1)
								{
									builder.append(list.get(i + 2).word);
								}
								else if (n >= i && n <= i + 3)
								{
									continue;
								}
								else
								{
							        builder.append(list.get(n).word);
								}
							}
							options[1] = builder.toString();
							builder.setLength(0);
							return true;
						}
					}
					break;
				}
			}
			
			return false;
		}
		else if (label.contains("(利得)损失") && options.length == 2)
		{
			// Without 或, a "(利得)损失" phrase gives one variant with the gain word and one with the
			// loss word.
			options[0] = StringUtils.replace(label, "(利得)损失" , "利得");
			options[1] = StringUtils.replace(label, "(利得)损失" , "损失");
			return true;
		}
		return false;
    }
	
	public static String toChineseDate(Date date)
	{
		// Year, month and day come straight from the Date getters, without padding, each followed
		// by its Chinese unit.
		return new StringBuilder(String.valueOf(date.getYear())).append("年").append(date.getMonth()).append("月").append(date.getDay()).append("日").toString();
	}
	
	public static int getCharOccurs(String text, String delimit)
	{
		// Counts how many chars of delimit appear somewhere in text, each counted at most once
		// however often it occurs: ("a,b;c", ",;") gives 2. Null delimit gives 0.
		int count = 0;
		if (delimit == null)
		{
			return 0;
		}
		
		for (int i=delimit.length()-1; i>-1; i--)
		{
			if (text.indexOf(delimit.charAt(i)) != -1)
			{
				count++;
			}
		}
		
		return count;
	}
	
	public static String[] getWords(String text)
	{
		// Segments the text with HanLP and returns the term strings in order.
		List<Term> list = HanLP.segment(text);
		String[] words = new String[list.size()];
		int index = -1;
		for (Term term: list)
		{
			index++;
			words[index] = term.word;
		}
		return words;
	}
	
	public static String toString(String[] words, int begin, int end)
	{
		// Joins words[begin] through words[end - 1] with no separator.
		StringBuilder str = new StringBuilder();
		for (int i=begin; i<end; i++)
		{
			str.append(words[i]);
		}
		return str.toString();
	}
	
	public static int getLogicIndentChars(String text)
	{
		// Counts only the marker amount and leaves leading whitespace out.
		return getLogicIndentChars(text, false);
	}
    public static int getLogicIndentChars(String text, boolean calcWhitespace)
   {
    	 // Indent weight: when calcWhitespace is set, the widths of the leading whitespace chars
    	 // from WdIndentInfo, plus a fixed amount for the first marker of the trimmed text: 300
    	 // for "其中：", 250 for "其中:", 100 for "--", 50 for "-" and 100 for a full-width dash. "--"
    	 // is tested before "-" because the single dash would also match it. Empty or
    	 // whitespace-only text gives 0.
    	 int value = 0;
    	 String s = CLRString.trim(text);
         if (!StringUtils.isEmpty(s))
         {
        	 if (calcWhitespace)
        	 {
		         for (int i = 0; i< text.length(); i++)
		         {
		        	 char ch = text.charAt(i);
		        	 if (!CLRString.isWhitespace(ch))
		        	 {
		        		 break;
		        	 }
                     value += WdIndentInfo.getWhitespaceWidth(ch);
		         }
        	 }
        
	         if (s.startsWith("其中："))
	         {
	             value += 300;
	         }
	         else if (s.startsWith("其中:"))
	         {
	             value += 250;
	         }
	         else if (s.startsWith("--"))
	         {
	            value += 100;
	         }
	
	         else if (s.startsWith("-"))
	         {
	             value += 50;
	         }
	         else if (s.startsWith("－"))
	         {
	             value += 100;
	         }
         }
         return value;
    }
    
    public static String generateMarkupID(MapType mapType)
    {
    	 // Builds a 5-char prefix chosen by mapType (Item and unlisted types share "_GBC_", Tuple
    	 // and AxisTuple share "_TUP_", Section and Region share "_SEC_"), followed by a random
    	 // UUID with its dashes removed: 37 chars in all, within the builder's capacity of 40.
    	 StringBuilder builder = new StringBuilder(40);
    	 switch (mapType)
     	{
    	 case Item:   
 			builder.append("_GBC_");
 			break;
     	 case Tuple:
     	 case AxisTuple:
     			builder.append("_TUP_");
     			break;
     	 case Loop:
     			builder.append("_LOP_");
     			break;
     	 case Section:	
     	 case Region:
     			builder.append("_SEC_");
     			break;
     	 case Placeholder:
     		builder.append("_PLD_");
     			break;
     	 default:
     		builder.append("_GBC_");
 		    break;
    	 }

    	 builder.append(StringUtils.replace(UUID.randomUUID().toString(), "-", ""));

    	 return builder.toString();
    }
    
    
	/// 产生一个新的唯一标签，标识字符控制与映射的数据。
	public static String getNewTag(IWordControl control, MapType mapType)
    {
        // The generated id is also stored as the control's tag when a control is given.
        String value = generateMarkupID(mapType);
        if (control != null)
        {
        	control.setTag(value);
        }
        return value;
    }   
    
	public static String removeNoteText(String text)
	{
		// Null stays null. The first "[注...]" group is cut out, or else the first "(注...)" group;
		// the closing bracket is the first one in the whole text and must come after the opening.
		// Otherwise the text is cut before "详见" (see details), then "见注" (see note), and failing
		// both, before the first 注 anywhere. "营业收入[注1]" gives "营业收入".
		if (text == null)
		{
			return null;
		}
		
		int start = text.indexOf("[注");
		if (start != -1)
		{
			int end = text.indexOf(']');
			if (end > start)
			{
				String t2 = text.substring(0, start);
				String t3 = text.substring(end + 1);
				if (t2.length() == 0)
				{
					return t3;
				}
				if (t3.length() == 0)
				{
					return t2;
				}
				return t2 + t3;
			}
		}

		start = text.indexOf("(注");
		if (start != -1)
		{
			int end = text.indexOf(')');
			if (end > start)
			{
				String t2 = text.substring(0, start);
				String t3 = text.substring(end + 1);
				if (t2.length() == 0)
				{
					return t3;
				}
				if (t3.length() == 0)
				{
					return t2;
				}
				return t2 + t3;
			}
		}

		int idx = text.indexOf("详见");
		if (idx != -1)
		{
			return text.substring(0, idx);
		}

		idx = text.indexOf("见注");
		if (idx != -1)
		{
			return text.substring(0, idx);
		}
		
		idx = text.indexOf("注");
		if (idx != -1)
		{
			return text.substring(0, idx);
		}

		return text;
	}
    
    
	public static boolean swapContains(String value1, String value2)
	{
		if (value1 == null || value2 == null)
		{
			return false;
		}
		
		// 或 (or) becomes the enumeration comma in both values. The longer value may exceed the
		// shorter by at most twice the shorter's length (2 chars against 7 gives 5 / 2 = 2.5,
		// which fails). Every char of the shorter value must occur somewhere in the longer one, in
		// any order, so "A、B" and "B或A" match. An empty shorter value gives false.
		value1 = StringUtils.replace(value1, "或", "、");
		value2 = StringUtils.replace(value2, "或", "、");
		
		String temp1 = value1.length() < value2.length() ? value1 : value2;
		String temp2 = value1.length() < value2.length() ? value2 : value1;
		
		if (temp1.length() == 0)
		{
			return false;
		}
		double value = (temp2.length() - temp1.length() ) / (temp1.length() + 0.0d);
		if (value > 2)
		{
			return false;
		}
		
		for (int i = 0; i < temp1.length(); i++)
		{
			if (temp2.indexOf(temp1.charAt(i)) == -1)
			{
				return false;
			}
		}
		return true;
	}
	
	public static String trimNumber(String value)
	{
		if (StringUtils.isEmpty(value))
		{
			return "";
		}
		// Whitespace is removed and CLRString.trimToNumber extracts the number; a value enclosed
		// in half-width brackets gets a leading '-', and a result that is only a dash or a slash
		// becomes "".
		value = CLRString.trimAll(value);
		
		String result = CLRString.trimToNumber(value);
		if (value.length() > 0)
		{
			char ch1 = value.charAt(0);
			char ch2 = value.charAt(value.length() - 1);
			if (ch1 == '(' && ch2 == ')')
			{
				result = "-" + result;
			}
		}
		
		if ("-".equals(result) || "－".equals(result) || "/".equals(result))
		{
			result = "";
		}
		return result;
	}
	

	public static boolean containsDigit(String value)
	{
		// Uses Character.isDigit, so full-width digits count, unlike in hasDigital.
		if (value == null || value.length() == 0)
		{
			return false;
		}
		for (int i=0; i<value.length(); i++)
		{
			if (Character.isDigit(value.charAt(i)))
			{
				return true;
			}
		}
		return false;
	}
	public static boolean containsNegatedLabel(String label)
    {
        // True when any of the two-char words for price drop, loss, offset, impairment, decrease
        // or expense appears; the loop stops one char short of the end so that charAt(i + 1) stays
        // in range.
        if (label == null)
        {
            return false;
        }

        int length = label.length() - 1;
        for (int i = 0; i < length; i++)
        {
            switch (label.charAt(i))
            {
                case '跌':
                    if ('价' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
                case '亏':
                    if ('损' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
                case '损':
                    if ('失' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
                case '抵':
                    if ('销' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
                case '减':
                    if ('值' == label.charAt(i + 1) 
                        || '少' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
                case '支':
                    if ('出' == label.charAt(i + 1))
                    {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

	
	public static boolean isEmptyZero(String value)
	{
		// True for null, empty or text made only of '0' chars; equalsLax uses it to accept
		// differences in leading zeros.
		if (value == null || value.length() == 0)
		{
			return true;
		}
		for (int i=0; i < value.length(); i++)
		{
			if (value.charAt(i) != '0')
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean equalsLax(String paramX, String paramY)
	{
		// Null or empty becomes "" and both sides are trimmed. The strings then count as equal
		// when they share a suffix as long as the shorter one and whatever precedes it on each
		// side is only zeros: "001" equals "1 " and "0012" equals "012", but "002" does not equal
		// "1".
		if (paramX == null || paramX.length() == 0)
		{
			paramX = "";
		}
		if (paramY == null || paramY.length() == 0)
		{
			paramY = "";
		}
		paramX = paramX.trim();
		paramY = paramY.trim();

		if (StringUtils.equals(paramX, paramY))
		{
			return true;
		}

		int signLength = Math.min(paramX.length(), paramY.length());
		if (paramX.substring(paramX.length() - signLength).equals(paramY.substring(paramY.length() - signLength)))
		{
			if (isEmptyZero(paramX.substring(0, paramX.length() - signLength))
				&& isEmptyZero(paramY.substring(0, paramY.length() - signLength)))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	public static int parseInt(String label, String numberType)
	{
		// For a multi-char label, the last run of chars of the given type is taken, scanning from
		// the end and skipping trailing chars of other types, so "(12)" with type "1" reads "12".
		// For Chinese, one char gives 1 to 10 (zero gives -1), ten plus one char gives 11 to 19,
		// and longer runs go to parseChineseNumber, so "（十二）" gives 12. Roman uses RomaNums and
		// circled uses the first char; any miss or unknown type gives -1.
		if (StringUtils.isEmpty(label) || StringUtils.isEmpty(numberType))
		{
			return -1;
		}
		
		if (label.length() > 1)
		{
			StringBuilder builder = new StringBuilder();
			for (int i=label.length() - 1; i>-1; i--)
			{
				char ch = label.charAt(i);
				String type2 = getNumberType(ch);
				if (numberType.equals(type2))
				{
					builder.insert(0, ch);
				}
				else
				{
					if (builder.length() != 0)
					{
						break;
					}
				}
			}
			
			if (builder.length() != 0)
			{
				label = builder.toString();
			}
		}

		switch (numberType.charAt(0))
		{
			case 'A':
				int idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(label);
				return idx == -1 ? -1 : idx + 1;
			case 'a':
				idx = "abcdefghijklmnopqrstuvwxyz".indexOf(label);
				return idx == -1 ? -1 : idx + 1;
			case 'I':
				idx = ArrayUtils.indexOf(RomaNums, label);
				return idx == -1 ? -1 : idx + 1;
			case '1':
				return Int32.parse(label, -1);
			case '一':
				if (label.length() == 1)
				{
					idx = "一二三四五六七八九十零".indexOf(label.charAt(0));
					return idx == -1 || idx == 10 ? -1 : idx + 1;
				}
				else if (label.length() == 2 && label.charAt(0) == '十')
				{
					idx = "一二三四五六七八九十零".indexOf(label.charAt(1));
					return idx == -1 || idx == 10 ? 10 : 10 + idx + 1;
				}
				else
				{
					return parseChineseNumber(label);
				}
			case '①':
				idx = "①②③④⑤⑥⑦⑧⑨⑩".indexOf(label.charAt(0));
				return idx == -1  ? -1 : idx + 1;
			default:
			    break;
		}
		
		return -1;
	}
	
	public static int parseChineseNumber(String value)
	{
		// Digits accumulate in current as Arabic text. 十, 百 and 千 fix the multiplier for tens,
		// hundreds and thousands (1 when no digit precedes them), and 万 folds everything so far
		// into the ten-thousands slot. "二十三" gives 23, "三百零五" gives 305 (the zero char is skipped)
		// and "十二万" gives 120000. Text containing the hundred-million char 亿, or empty text, gives
		// -1.
		int[] levelValues = new int[10];
		if (StringUtils.isEmpty(value) || value.contains("亿"))
		{
			return -1; 
		}
		
		StringBuilder current = new StringBuilder();
		for (int i=0; i<value.length(); i++)
		{
			switch (value.charAt(i))
			{
			case '千':
				levelValues[3] = current.length() == 0 ? 1 : Int32.parse(current.toString(), 0);
				current.setLength(0);
				break;
			case '百':
				levelValues[2] = current.length() == 0 ? 1 : Int32.parse(current.toString(), 0);
				current.setLength(0);
				break;
			case '十':
				levelValues[1] = current.length() == 0 ? 1 : Int32.parse(current.toString(), 0);
				current.setLength(0);
				break;
			case '万':
				levelValues[4] = current.length() == 0 ? 1 : Int32.parse(current.toString(), 0);
				levelValues[4] += levelValues[3] * 1000;
				levelValues[4] += levelValues[2] * 100;
				levelValues[4] += levelValues[1] * 10;
				levelValues[1] = 0;
				levelValues[2] = 0;
				levelValues[3] = 0;
				current.setLength(0);
				break;
			default:
				int idx = "一二三四五六七八九十零".indexOf(value.charAt(i));
				if(idx == -1 || idx >= 9)
				{
					break;
				}
				
				current.append(idx + 1);
				
			}
		}
		
		return levelValues[4] * 10000 + levelValues[3] * 1000 + levelValues[2] * 100 + levelValues[1] * 10 + (current.length() > 0 ? Int32.parse(current.toString(), 0) : 0);
	}
	
	public static String getLastDayOfMonth(String value)
	{
		try
		{
			// If the value fails DataFixer's date check, its last two chars are replaced by "01",
			// the date is moved one month on and one day back ("-P1D"), and the result is
			// formatted as yyyy-MM-dd; so a failing "2022-02-31" becomes "2022-02-28". Otherwise,
			// or on any error (which is logged), the value returned by fixDateValue is returned.
			value = DataFixer.fixDateValue(value);
			if (!DataFixer.isValiateDate(value, true))
			{
				if (value != null && value.length() > 4)
				{
					Date date = null;
					date = Date.parseDate(value.substring(0, value.length() - 2) + "01");
					if (date != null)
					{
						date.addMonths(1);
						date = (Date) date.add(Duration.parseDuration("-P1D"));
						return DateUtils.formatDate(date.toJavaDate(), "yyyy-MM-dd");
					}
				}
			}
		}
		catch (Throwable ex)
		{
			logger.error("get month end date:  " + value, ex);
		}
		return value;
	}
	public static boolean isTypeOf(String value, String type)
	{
		// Checks a single type in non-internal mode.
		return isTypeOf(value, type, false);
	}

	public static boolean isTypeOf(String value, List<String> typeHierarchy, boolean internal)
	{
		// True as soon as any type in the list matches.
		for (String type : typeHierarchy)
		{
			if (isTypeOf(value, type, internal))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isTypeOf(String value, String type, boolean internal)
	{
		// decimal and int both use the character-set test of isDecimal, so "1.5" passes as int. In
		// non-internal mode, bool accepts the yes/no and applicable/not-applicable words plus
		// "true" and "false". string always passes, and unknown types fail.
		if ("decimal".equals(type) || "int".equals(type))
		{
			return isDecimal(value);
		}
		else if ("date".equals(type))
		{
			return isDate(value);
		}
		else if ("bool".equals(type) || "boolean".equals(type))
		{
			if (internal)
			{
				if ("是" == value || "否" == value || "不适用" == value || "适用" == value || "true" == value || "false" == value)
				{
					return true;
				}
				return false;
			}

			if ("是".equals(value) || "否".equals(value) || "不适用".equals(value) || "适用".equals(value) || "true".equals(value) || "false".equals(value))
			{
				return true;
			}

			return false;
		}
		else if ("token".equals(type))
		{
			return isToken(value);
		}
		else if ("string".equals(type))
		{
			return true;
		}

		return false;
	}
	

	public static int getIntegerLength(String text)
	{
		// Counts the digits before the first '.', ignoring '+' and '-' wherever they appear; any
		// other char gives -1. "-1234.5" gives 4, "1,234" gives -1, and empty or null input gives
		// 0.
		int length = 0;
		if (text == null || text.length() == 0)
		{
			return 0;
		}
		int end = text.length();
		for (int i = 0; i < end; i++)
		{
			char ch = text.charAt(i);
			switch (ch) 
			{
				case '.':
					return length;
				case '-':
				case '+':
					break;
				default:
					if (ch < '0' || ch > '9')
					{
						return -1;
					}
					length++;
					break;
			}
		}	
		return length;
	}
	
	public static void saveAsFile(byte[] data, String fileName) throws IOException
	{
		IOHelpUtils.saveAsFile(data, fileName);
	}

	public static String trimAll(String value)
	{
		// Same whitespace removal as trimWhitespace: every whitespace char anywhere is deleted.
		if (value == null)
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(value);
		for (int i = builder.length() - 1; i > -1; i--)
		{
			if (isWhitespace(builder.charAt(i)))
			{
				builder.delete(i, i + 1);
			}
		}
		
		return builder.length() == value.length() ? value : builder.toString();
	}

	public static boolean isCheckboxParagraph(String text)
	{
		// True for checkbox field codes (MACROBUTTON, SnrToggleCheckbox), for a box or check-mark
		// glyph anywhere, or for a paragraph that is just the yes or no word.
		if (StringUtils.isEmpty(text))
		{
			return false;
		}
		
		if (text.contains("MACROBUTTON") || text.contains("SnrToggleCheckbox"))
		{
			return true;
		}
		if (text.contains("□") || text.contains("√"))
		{
			return true;
		}
		
		String s = text.trim();
		if ("是".equals(s) || "否".equals(s))
		{
			return true;
		}
		return false;
	}
	
	public static String getTrunkText(String label)
	{
		// Runs getPureText, then removes all whitespace with CLRString.trimAll.
		label = getPureText(label);
		return CLRString.trimAll(label);
	}
	
    
    public static String getReportYear(String value)
    {
    	// Finds the last run of ASCII digits that is exactly four long, scanning from the end. A
    	// shorter or longer run is discarded when the next non-digit is reached, while a
    	// four-digit run stops the scan. "2023年第3季度" drops the run "3" and returns "2023"; if
    	// there is no such run, the result is "".
    	if (StringUtils.isEmpty(value))
    	{
    		return "";
    	}
    	StringBuilder builder = new StringBuilder();
    	for (int i=value.length()-1; i>-1; i--)
    	{
    		char ch = value.charAt(i);
    		if (ch >= '0' && ch <= '9')
    		{
    			builder.append(ch);
    			i--;
    			while (i > -1)
    			{
    				char ch2 = value.charAt(i);
    				if (ch2 >= '0' && ch2 <= '9')
    				{
    					builder.insert(0, ch2);
    					i--;
    					continue;
    				}
    				
    				if (builder.length() == 4)
    				{
    					break;
    				}
    				break;
    			}
    			// The inner loop prepends digits while moving left; i++ undoes the extra step, so
    			// the outer loop's decrement lands on the non-digit that ended the run.
    			i++;
    			
    			
    		}
			else if (builder.length() == 4)
			{
				break;
			}
			else
			{
				builder.setLength(0);
			}
    	}
    	String text = builder.toString();
    	return text.length() == 4 ? text.toString() : "";
    }
    
    public static boolean equalsPartialAlias(String paramX, String paramY, Map<String, List<String>> map)
    {
    	// After the common prefix, the rest of paramX is looked up in the alias map, and the
    	// answer is whether its list holds the rest of paramY: with the map {"收入": ["营收"]}, "本期收入"
    	// and "本期营收" match. An entry without a match returns false at once. With no entry, or no
    	// common prefix, the same lookup is tried with the common suffix and the leading parts.
    	// Identical strings, or one string being a prefix of the other, give false.
    	if (paramX == null || paramY == null || map == null)
    	{
    		return false;
    	}

    	int startIndex = 0;
    	
    	int length = Math.min(paramX.length(), paramY.length());
    	for (int i=0; i<length; i++)
    	{
    		if (paramX.charAt(i) == paramY.charAt(i))
    		{
    			startIndex++;
    			continue;
    		}

    		if (i == 0)
    		{
    			break;
    		}

    		String text1 = paramX.substring(i);
    		String text2 = paramY.substring(i);
    		
    		List<String> vs = map.get(text1);
    		if (vs != null)
    		{
    			if (vs.contains(text2))
    			{
            		return true;
    			}
    			else
    			{
    				return false;
    			}
    		}

    		break;
    	}
    	
    	length = Math.min(paramX.length(), paramY.length());
    	for (int i=0; i<length; i++)
    	{
    		int idx1 = paramX.length() - 1 -i;
    		int idx2 = paramY.length() - 1 -i;
    		
    		if (paramX.charAt(idx1) == paramY.charAt(idx2))
    		{
    			continue;
    		}

    		if (i == 0)
    		{
    			break;
    		}

    		String text1 = paramX.substring(0, idx1 + 1);
    		String text2 = paramY.substring(0, idx2 + 1);
    		
    		List<String> vs = map.get(text1);
    		if (vs != null)
    		{
    			if (vs.contains(text2))
    			{
            		return true;
    			}
    			else
    			{
    				return false;
    			}
    		}

    		break;
    	}
    	
    	return false;
    }
}
