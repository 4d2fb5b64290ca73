/*
 * Holds one opening and one closing quote string in chars[0] and chars[1]; the presets are
 * guillemets with inner spaces, curly quotes, and straight double quotes.
 */
package org.dalvibex.word.tagging;

/** 
 引号字符
*/
public final class QuoteChars
{
	/** 
	 IE
	*/
	public static final QuoteChars IE = new QuoteChars("« ", " »");
	/** 
	 Gecko
	*/
	public static final QuoteChars Gecko = new QuoteChars("“", "”");
	/** 
	 WebKit
	*/
	public static final QuoteChars WebKit = new QuoteChars("\"", "\"");
	public QuoteChars(String startQuote, String endQuote)
	{
		chars = new String[] { startQuote, endQuote };
	}

	/** 
	 引用字符表
	*/
	public String[] chars;
}
