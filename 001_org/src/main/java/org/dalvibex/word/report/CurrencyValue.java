/*
 * Parses amount text, made of an optional currency prefix, digits, and a Chinese unit or currency
 * suffix, into one or more values, each holding a number string, a scale multiplier and a currency
 * code. parse first normalizes the text (full-width digits, whitespace, delimiters, thousands
 * commas). It then scans the text character by character into raw pieces and calls normalize on
 * each piece. normalize resolves scale and currency against a caller-supplied name-to-code map, an
 * optional Repository and a static table loaded once from the TypeDefine.xml resource.
 */
package org.dalvibex.word.report;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.utils.StringHelper;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.Decimal;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 货币
 */
public class CurrencyValue
{
	public String Value = "";

	/**
	 * @return currency prefix is not empty
	 */
	public boolean CurrencyPrefix()
	{
		return !org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix);
	}

	/**
	 * 是否包含比例设定
	 */
	public boolean ContainScale()
	{
		// True for a bare "元" after a prefix currency, or for any scale other than null, 0 or 1;
		// e.g. "万" gives 10000 and so true.
		if (!this.unitYuan && (scale == null || BigDecimal.ZERO.equals(scale) || BigDecimal.ONE.equals(scale)))
		{
			return false;
		}
		return true;
	}

	public BigDecimal Scale()
	{
		return this.scale;
	}

	/**
	 * 货币代码
	 */
	public String Currency()
	{
		return this.currencyCode;
	}

	// 是否有效
	boolean valid;

	boolean isValid()
	{
		return valid;
	}

	@Override
	public String toString()
	{
		if (this.CurrencyPrefix())
		{
			return this.currencyCode + this.Value + "[" + scale + "]";
		}
		return this.Value + "[" + scale + "]" + this.currencyCode;
	}

	/**
	 * 是否空白
	 */
	boolean isBlank()
	{
		// parse drops blank pieces before normalize, so blank pieces never make the parse fail.
		if (StringUtils.isEmpty(this.Value) && org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix) && StringUtils.isEmpty(this.scaleText))
		{
			return true;
		}
		return false;
	}

	/**
	 * Resolves in place and clears valid on the first failure, returning early. Trace, with an
	 * empty zh2Codes and a null repository: "$1200万元" has prefix "$", which the static table maps
	 * to "USD". The trailing "元" is dropped, giving scale 10000, code "USD" and toString
	 * "USD1200[10000]".
	 */
	private void normalize(Map<String, String> zh2Codes, Repository repository)
	{
		this.valid = true;
		if (org.apache.commons.lang3.StringUtils.isEmpty(this.Value))
		{
			this.valid = false;
			return;
		}

		if (!org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix))
		{
			this.currencyPrefix = this.currencyPrefix.trim();
			// A prefix known to neither zh2Codes (as a name or a code) nor the repository must be
			// a key of the static table, whose code then replaces it.
			if (!zh2Codes.containsKey(this.currencyPrefix) && !zh2Codes.containsValue(this.currencyPrefix) && (repository == null || !repository.isValidCurrency(this.currencyPrefix)))
			{
				String ftemp = CurrencyValue.currencyCodes.get(this.currencyPrefix);
				if (ftemp == null)
				{
					this.valid = false;
					return;
				}
				this.currencyPrefix = ftemp;
			}
		}

		if (!org.apache.commons.lang3.StringUtils.isEmpty(this.scaleText))
		{
			this.scaleText = this.scaleText.trim();

			boolean finded = false;
			// After a prefix currency, a trailing "元" only names the unit and is cut off; a bare
			// "元" also sets unitYuan and scale 1, and leaves empty text that resolves with no
			// suffix code.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix) && org.apache.commons.lang3.StringUtils.endsWith(this.scaleText, "元"))
			{
				if ("元".equals(this.scaleText))
				{
					this.unitYuan = true;
					this.scale = BigDecimal.ONE;
				}
				this.scaleText = this.scaleText.substring(0, this.scaleText.length() - 1);
			}

			// Tries every split into a leading unit word and a trailing currency, shortest unit
			// first. For example, "万元" fails at split 0 unless "万元" is itself a known currency. It
			// then succeeds at split 1, with scale 10000 and code "人民币".
			for (int i = 0; i <= this.scaleText.length(); i++)
			{
				String s1 = this.scaleText.substring(0, i).trim();
				String ctemp = this.scaleText.substring(i).trim();

				if (this.setScale(s1))
				{
					if (this.resolveCurrency(ctemp, zh2Codes, repository))
					{
						finded = true;
						break;
					}
				}
			}
			if (!finded)
			{
				this.valid = false;
				return;
			}
		}

		// The prefix becomes the code only when the suffix named none; a currency on both sides of
		// the number is rejected.
		if (org.apache.commons.lang3.StringUtils.isEmpty(this.currencyCode))
		{
			if (!org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix))
			{
				this.currencyCode = this.currencyPrefix;
			}
		}
		else if (!org.apache.commons.lang3.StringUtils.isEmpty(this.currencyPrefix))
		{
			this.valid = false; // 前缀与后缀只能有一个
		}
	}

	/**
	 * Clears currencyCode first so a failed split leaves none. Empty text succeeds with no code,
	 * and "元" or "元人民币" map to "人民币". Any other text must be a key or value of zh2Codes, or a
	 * repository currency, and is kept as written.
	 */
	private boolean resolveCurrency(String scaleText, Map<String, String> zh2Codes, Repository repository)
	{
		this.currencyCode = null;

		if (org.apache.commons.lang3.StringUtils.isEmpty(scaleText))
		{
			return true;
		}

		if (!"元".equals(scaleText) && !"元人民币".equals(scaleText))
		{
			if (zh2Codes.containsKey(scaleText))
			{
				this.currencyCode = scaleText;
				return true;
			}
			if (zh2Codes.containsValue(scaleText))
			{
				this.currencyCode = scaleText;
				return true;
			}
			if (repository != null && repository.isValidCurrency(scaleText))
			{
				this.currencyCode = scaleText;
				return true;
			}
			return false;
		}

		this.currencyCode = "人民币";
		return true;
	}

	/**
	 * 比例单位
	 */
	private BigDecimal scale = BigDecimal.ZERO;

	private boolean unitYuan;

	/**
	 * 货币
	 */
	private String currencyCode;

	/**
	 * 前缀货币
	 */
	private String currencyPrefix = "";

	/**
	 * 后缀比例
	 */
	private String scaleText = "";

	/**
	 * Characters that close one value and open the next during the scan in parse.
	 */
	private static char[] separators = new char[] { ',', '，', ';', '；', '、', '\t', '\n', '\r' };

	/*
	 * 中文数量单位
	 */
	private static final char[] bigUnits = new char[] { '十', '百', '千', '万', '亿' };

	/**
	 * Pre-pass delimiters: a delimiter that splits the text into several pieces has them rejoined
	 * with "、", which the scan treats as a separator.
	 */
	private static final char[] delimiters = new char[] { '；', ';', '\t', '\r', '\n', '和' };
	private static final boolean hasCollapseWhitespace;

	/**
	 * The two strings align digit for digit, so replaceChars and indexOf map each full-width digit
	 * to its ASCII form.
	 */
	private static final String fullWidthDigits = new String(new char[] { '１', '２', '３', '４', '５', '６', '７', '８', '９', '０' });
	private static final String asciiDigits = new String(new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' });

	private static final Map<String, String> currencyCodes;
	/**
	 * Built-in symbols go in first, and TypeDefine.xml entries (text and each "|"-separated alias,
	 * mapped to value) may override them. Load errors are printed and whatever was read is kept,
	 * so class initialization does not fail.
	 */
	static
	{
		Map<String, String> map = new ConcurrentHashMap<String, String>();

		map.put("美金", "USD");
		map.put("$", "USD");
		map.put("港币", "HKD");
		map.put("HK$", "HKD");
		map.put("US$", "USD");
		map.put("€", "EUR");
		map.put("￥", "CNY");

		try
		{
			InputStream stream = CurrencyValue.class.getResourceAsStream("TypeDefine.xml");
			if (stream != null)
			{
				try
				{
					XdmDocument doc = new XdmDocument();
					doc.load(stream);

					ItemSequence seq = doc.selectItems("//enumeration");
					while (seq.moveToNextItem())
					{
						XdmElement node = (XdmElement) seq.getNode();
						String value = node.getAttributeValue("value");
						String text = node.getAttributeValue("text");
						if (!org.apache.commons.lang3.StringUtils.isEmpty(value) && !org.apache.commons.lang3.StringUtils.isEmpty(text))
						{
							map.put(text.trim(), value.trim());
						}
						// 增加别名

						String alias = node.getAttributeValue("alias");
						if (!org.apache.commons.lang3.StringUtils.isEmpty(alias))
						{
							for (String al : org.apache.commons.lang3.StringUtils.split(alias, '|'))
							{
								map.put(al, value.trim());
							}
						}
					}

					stream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		currencyCodes = map;

		// 检查当前版本的 CLRString 是否提供 collapseWhitespace 方法
		boolean collapseWhitespace = false;
		try
		{
			Method[] mths = CLRString.class.getMethods();
			for (Method m : mths)
			{
				if (m.getName().equals("collapseWhitespace"))
				{
					collapseWhitespace = true;
				}
			}
		}
		catch (Throwable e2)
		{
			e2.printStackTrace();
		}
		hasCollapseWhitespace = collapseWhitespace;
	}

	/**
	 * 设定比例单位
	 */
	public boolean setScale(String scaleText)
	{
		// Accepts only empty text, which means 1, or one of the listed unit words, mapped to its
		// power of ten; e.g. "百万" gives 1000000.
		if (org.apache.commons.lang3.StringUtils.isEmpty(scaleText))
		{
			this.scale = BigDecimal.ONE;
		}
		else if ("万".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("10000");
		}
		else if ("百万".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("1000000");
		}
		else if ("千万".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("10000000");
		}
		else if ("亿".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("100000000");
		}
		else if ("十亿".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("1000000000");
		}
		else if ("百亿".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("10000000000");
		}
		else if ("百".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("100");
		}
		else if ("千".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("1000");
		}
		else if ("十".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("10");
		}
		else if ("十万".equals(scaleText))
		{
			this.scale = BigDecimalConstants.valueOf("100000");
		}
		else
		{
			// Any other unit text returns false and keeps the earlier scale, so normalize moves on
			// to the next split.
			if (scaleText.length() != 0)
			{
				return false;
			}
			this.scale = BigDecimal.ONE;
		}
		return true;
	}

	/**
	 * 是否有效的货币
	 */
	public static boolean isValidCurrency(String currency)
	{
		// Checks only keys of the static table, which are names and symbols such as "$"; codes
		// such as "USD" are values there and do not match.
		if (currency != null && currencyCodes.containsKey(currency))
		{
			return true;
		}
		return false;
	}

	/**
	 * 归一化全角字符
	 */
	public static String toAnsiDigitals(String text)
	{
		if (StringUtils.isEmpty(text))
		{
			return "";
		}

		try
		{
			// Text that already parses as a Decimal is returned unchanged. Otherwise full-width
			// digits are replaced, and the plain-notation number is returned if the result parses.
			// In every other case the original text is returned.
			Decimal dec = Decimal.parse(text);
			if (dec == null)
			{
				boolean full = false;
				StringBuilder sb = new StringBuilder(text);
				for (int i = 0; i < sb.length(); i++)
				{
					char ch = sb.charAt(i);
					int pos = fullWidthDigits.indexOf(ch);
					if (pos != -1)
					{
						sb.setCharAt(i, asciiDigits.charAt(pos));
						full = true;
					}
				}

				if (full)
				{
					Decimal dec2 = Decimal.parse(sb.toString());
					if (dec2 != null)
					{
						return dec2.toPlainString();
					}
				}
				return text;
			}

			// 如果当前已经是半角
			return text;
		}
		catch (Throwable e)
		{
			return text;
		}
	}

	public static CurrencyValue[] parse(String text, Map<String, String> zh2Codes, Repository repository)
	{
		return parse(text, zh2Codes, repository, true);
	}

	/**
	 * Returns the input unchanged when the call throws.
	 */
	private static String safeCollapseWhitespace(String text)
	{
		try
		{
			return CLRString.collapseWhitespace(text);
		}
		catch (Throwable e)
		{
			return text;
		}
	}

	/**
	 * 尝试解析金额数值：
	 * <ol>
	 * <li>文本不含阿拉伯数字，返回空
	 * <li>如果是空文本， 返回空
	 * <li>支持多个货币值，分隔符包含","、"，"、"、"分别是半角/全角;"、"；"、"、"以及制表符
	 * <li>包含 元、万、千万、百万、亿、十亿等单位
	 * <li>包含货币文本分析
	 * </ol>
	 */
	public static CurrencyValue[] parse(String text, Map<String, String> zh2Codes, Repository repository, boolean trimWhitespace)
	{
		if (org.apache.commons.lang3.StringUtils.isEmpty(text))
		{
			return null;
		}

		boolean maybeMutli = false;
		String org = text;
		// A "+" after the first character is tried as a separator. That result is kept only when
		// it has several values and every one has a currency code; otherwise parsing continues on
		// the original text, where "+" becomes part of a number.
		if (text.indexOf("+") > 0) // 组合金额
		{
			CurrencyValue[] list = CurrencyValue.parse(StringUtils.replace(text, "+", ";"), zh2Codes, repository, trimWhitespace);
			if (list != null && list.length > 1)
			{
				// 所有值均具有货币标识时直接返回
				int cc = 0;
				for (CurrencyValue c : list)
				{
					if (!StringUtils.isEmpty(c.currencyCode))
					{
						cc++;
					}
				}
				if (cc == list.length)
				{
					return list;
				}
			}
		}

		text = StringUtils.replaceChars(text, fullWidthDigits, asciiDigits); // 先将全角数字替换成半角

		// 再将连续的空白字符(包含空格)合并成一个换行
		if (hasCollapseWhitespace)
		{
			int nlPos = text.indexOf("\n");
			// Set only when hasDigit finds digits on both sides of the first newline. The
			// collapsed text then has its spaces turned into newlines, so each line parses as its
			// own value.
			boolean firstLine = nlPos != -1 && StringHelper.hasDigit(text, 0, nlPos - 1); // 换行前有数字
			firstLine = firstLine && StringHelper.hasDigit(text, nlPos + 1, text.length() - 1); // 换行后有数字
			text = safeCollapseWhitespace(text);

			if (firstLine)
			{
				maybeMutli = true;
				text = StringUtils.replace(text, " ", "\n");
			}
		}

		// 将中文逗号替换成分号
		text = text.replace('，', ';');

		// 看看是否收到分隔符影响
		char[] chars = text.toCharArray();
		// The first delimiter that yields a single piece has all whitespace removed from that
		// piece and stops the loop. A delimiter that yields several pieces strips each one and
		// rejoins them with "、", and the loop goes on.
		for (char delimiter : delimiters)
		{
			if (ArrayUtils.contains(chars, delimiter))
			{
				String[] array = StringUtils.split(text, delimiter);
				if (array.length == 1)
				{
					StringBuilder sb = new StringBuilder(array[0]);

					// 尝试将空格删除
					for (int i = sb.length() - 1; i > -1; i--)
					{
						if (Character.isWhitespace(sb.charAt(i)))
						{
							sb.delete(i, i + 1);
						}
					}
					text = sb.toString();
					break;
				}
				else
				{
					// 都需要处理文本
					text = null;
					for (String str : array)
					{
						StringBuilder sb = new StringBuilder(str);
						// 尝试将空格删除
						for (int i = sb.length() - 1; i > -1; i--)
						{
							if (Character.isWhitespace(sb.charAt(i)))
							{
								sb.delete(i, i + 1);
							}
						}

						if (text == null)
						{
							text = sb.toString();
						}
						else
						{
							text += "、" + sb.toString();
						}
					}
				}
			}
		}

		List<CurrencyValue> list = new ArrayList<CurrencyValue>();

		StringBuilder sb = new StringBuilder(text);
		// 将诸如900,000的逗号去除
		for (int i = sb.length() - 1; i > -1; i--)
		{
			char ch = sb.charAt(i);
			if (ch == ',' || ch == '，')
			{
				if (i < sb.length() - 1 && i > 0 && Character.isDigit(sb.charAt(i - 1)) && Character.isDigit(sb.charAt(i + 1)))
				{
					sb.delete(i, i + 1);
				}
			}
		}
		text = sb.toString();

		// Characters before a piece's first number character go to currencyPrefix and those after
		// it go to scaleText; a separator starts a new piece.
		CurrencyValue cv = new CurrencyValue();
		list.add(cv);

		// 截取数字以及其它非数字
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// 是否是数字
			if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == '.')
			{
				cv.Value += ch;
			}
			else if (ArrayUtils.contains(separators, ch))
			{
				cv = new CurrencyValue();
				list.add(cv);
			}
			else
			{
				// 如果没有数字值
				if (StringUtils.isEmpty(cv.Value))
				{
					if (cv.currencyPrefix == null)
					{
						cv.currencyPrefix = "" + ch;
					}
					else
					{
						cv.currencyPrefix += ch;
					}
				}
				else
				{
					if (cv.scaleText == null)
					{
						cv.scaleText = "" + ch;
					}
					else
					{
						cv.scaleText += ch;
					}
				}
			}
		}

		// Walks backwards so removals keep lower indexes valid; the first non-blank piece,
		// counting from the end, that fails normalize makes the whole parse return null.
		for (int i = list.size() - 1; i > -1; i--)
		{
			if (list.get(i).isBlank())
			{
				list.remove(i);
			}
			else
			{
				list.get(i).normalize(zh2Codes, repository);

				if (!list.get(i).valid)
				{
					return null;
				}
			}
		}

		if (list.size() == 0)
		{
			return null;
		}

		// With trimWhitespace false, a single bare number with no prefix, unit or code is not
		// taken as an amount; the three-argument overload passes true.
		if (list.size() == 1 && !trimWhitespace)
		{
			CurrencyValue c = list.get(0);
			if (StringUtils.isEmpty(c.currencyPrefix) && StringUtils.isEmpty(c.currencyCode) && StringUtils.isEmpty(c.scaleText))
			{
				return null;
			}
		}

		// When newlines became value breaks and two or more values share a code (no code counts as
		// one key), the original text is reparsed after only collapsing its whitespace.
		if (maybeMutli && list.size() > 1)
		{
			// 存在相同的货币，则还是需要强制分开
			Map<String, Integer> map = new HashMap<String, Integer>();
			boolean group = false;
			for (CurrencyValue cc : list)
			{
				String key = (cc.currencyCode == null) ? "" : cc.currencyCode;
				Integer c = map.get(key);
				if (c == null)
				{
					map.put(key, 1);
				}
				else
				{
					map.put(key, c + 1);
					group = true;
				}
			}

			if (group)
			{
				// 强制按行处理
				return parse(safeCollapseWhitespace(org), zh2Codes, repository, trimWhitespace);
			}
		}

		return list.toArray(new CurrencyValue[list.size()]);
	}

	/**
	 * Loads zh2Codes from TypeDefine.xml without aliases, parses with no repository, and prints
	 * success or failure with each value's toString.
	 */
	private static void testParse(String text1) throws EvaluationException, XMLStreamException, CompilationException
	{
		Map<String, String> zh2Code = new HashMap<String, String>();
		InputStream stream = CurrencyValue.class.getResourceAsStream("TypeDefine.xml");

		if (stream != null)
		{
			XdmDocument doc = new XdmDocument();
			doc.load(stream);

			ItemSequence seq = doc.selectItems("//enumeration");
			while (seq.moveToNextItem())
			{
				XdmElement node = (XdmElement) seq.getNode();
				String value = node.getAttributeValue("value");
				String text = node.getAttributeValue("text");
				if (!org.apache.commons.lang3.StringUtils.isEmpty(value) && !org.apache.commons.lang3.StringUtils.isEmpty(text))
				{
					zh2Code.put(text.trim(), value.trim());
				}
			}
		}
		CurrencyValue[] cs = CurrencyValue.parse(text1, zh2Code, null);

		if (cs == null || cs.length == 0)
		{
			System.out.println(text1 + " - 失败");
		}
		else
		{
			System.out.println(text1 + " - 成功");

			for (CurrencyValue c : cs)
			{
				System.out.println("\t\t" + c.toString());
			}
		}
	}

	public static void main(String[] args) throws EvaluationException, CompilationException, XMLStreamException
	{
		testParse("人民币2,500,000,000元");
		testParse("7,174.32\n万元");
		System.out.println(toAnsiDigitals("１２３４４５６７８９０１２３.４５６"));
	}
}
