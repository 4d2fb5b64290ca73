package org.dalvibex.word.tagging;

/**
 * Digit, Letter and Period use separate bits, so Digit | Period = 5 marks both.
 */
public class ValueType
{
	public static int Digit = 1;
	public static int Letter = 2;
	public static int Period = 4;
	private static final char dateChar1 = "期".toCharArray()[0];
	private static final char dateChar2 = "年".toCharArray()[0];
	private static final char dateChar3 = "月".toCharArray()[0];
}
