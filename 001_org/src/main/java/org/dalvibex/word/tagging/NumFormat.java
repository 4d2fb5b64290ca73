/*
 * Lists numbering styles for list items, covering none, letters, Roman numerals, decimal,
 * counting, bullet, enclosed and ideograph variants.
 */
package org.dalvibex.word.tagging;

public enum NumFormat {
	/**
	 * '-', 不适用
	 */
	None,
	/**
	 * a,b,c,...
	 */
	LowerLetter,
	LowerRoman,
	Decimal,
	UpperLetter,
	UpperRoman,
	ChineseCountingThousand,
	Ordinal,
	IdeographTraditional,
	JapaneseCounting,
	Bullet,
	ChineseCounting,
	DecimalEnclosedCircle,
	TaiwaneseCountingThousand,
	DecimalEnclosedParen,
	DecimalEnclosedCircleChinese,
	DecimalZero,
	DecimalEnclosedFullstop,
	DecimalFullWidth,
	IdeographEnclosedCircle,
	IdeographDigital,
	KoreanDigital2,
}
