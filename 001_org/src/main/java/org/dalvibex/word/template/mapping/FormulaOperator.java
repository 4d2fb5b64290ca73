/*
 * Defines formula operators: four arithmetic signs and two parentheses. These are kept as shared
 * static prototypes and collected in Operators. Parse and Create return a copy of the prototype
 * whose sign matches the text. Text that matches no prototype becomes a new operator that uses the
 * text as both sign and description.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

// 运算符。
public class FormulaOperator extends Expression {


    /**
     * The raw operator text. getText returns it, and toString uses it as the first part of the
     * result.
     */
    private String sign;

    public String getSign() {
        return this.sign;
    }

    private String description;

    public String getDescription() {
        return this.description;
    }


    @Override
    public String toString() {
        // For example, AddOp gives "+ 加".
        return this.sign + " " + this.description;
    }


    public String getSignReadable() {
        // Only "==" is rewritten. It reads as "=", while every other sign is shown unchanged.
        if ("==".equals(sign))
            return "=";
        return sign;
    }

    /**
     * 初始化 FormulaOperator 实例。
     */
    private FormulaOperator(String sign, String desc) {
        // Private, so instances come only from the static prototypes, CloneNew, Parse and Create.
        // None of them carries a token.
        super((RpnToken) null);
        this.sign = sign;
        description = desc;
    }


    /**
     * 加法。
     */
    public static FormulaOperator AddOp = new FormulaOperator("+", "加");

    /**
     * 减法。
     */
    public static FormulaOperator MinusOp = new FormulaOperator("-",
            "减");

    /**
     * 乘法
     */
    public static FormulaOperator MultipleOp = new FormulaOperator("*",
            "乘");

    /**
     * 除法
     */
    public static FormulaOperator DivideOp = new FormulaOperator("/", "除");

    /**
     * 左括号
     */
    public static FormulaOperator LeftParenthesisOp = new FormulaOperator("(", "左括号");

    /**
     * 右括号
     */
    public static FormulaOperator RighParenthesistOp = new FormulaOperator(
            ")", "右括号");

	/*
     * (non-Javadoc)
	 * 
	 * @see org.dalvibex.word.template.mapping.Expression#CloneNew()
	 */

    @Override
    public FormulaOperator CloneNew() {
        // Copies the sign and description only.
        return new FormulaOperator(this.sign, this.description);
    }

    /**
     * 解析运算符。
     *
     * @param text 要解析的文本。
     * @return 被解析成运算符的对象。
     */
    public static FormulaOperator Parse(String text) {
        // A copy is returned rather than the shared prototype, so state later set on the result,
        // such as its parent, does not touch AddOp and the others.
        if (FormulaOperator.AddOp.getSign().equals(text))
            return FormulaOperator.AddOp.CloneNew();
        if (FormulaOperator.MinusOp.getSign().equals(text))
            return FormulaOperator.MinusOp.CloneNew();
        if (FormulaOperator.MultipleOp.getSign().equals(text))
            return FormulaOperator.MultipleOp.CloneNew();
        if (FormulaOperator.DivideOp.getSign().equals(text))
            return FormulaOperator.DivideOp.CloneNew();
        if (FormulaOperator.LeftParenthesisOp.getSign().equals(text))
            return FormulaOperator.LeftParenthesisOp.CloneNew();
        if (FormulaOperator.RighParenthesistOp.getSign().equals(text))
            return FormulaOperator.RighParenthesistOp.CloneNew();

        // Unknown text falls through to here. For example, Parse("==") yields sign "==" and
        // description "==". A null text matches nothing and yields an operator whose sign is null.
        return new FormulaOperator(text, text);
    }

    /**
     * Runs the same six checks and the same fallback as Parse, so both give equal results for the
     * same text.
     */
    public static FormulaOperator Create(String text) {
        if (FormulaOperator.AddOp.getSign().equals(text))
            return FormulaOperator.AddOp.CloneNew();
        if (FormulaOperator.MinusOp.getSign().equals(text))
            return FormulaOperator.MinusOp.CloneNew();
        if (FormulaOperator.MultipleOp.getSign().equals(text))
            return FormulaOperator.MultipleOp.CloneNew();
        if (FormulaOperator.DivideOp.getSign().equals(text))
            return FormulaOperator.DivideOp.CloneNew();
        if (FormulaOperator.LeftParenthesisOp.getSign().equals(text))
            return FormulaOperator.LeftParenthesisOp.CloneNew();
        if (FormulaOperator.RighParenthesistOp.getSign().equals(text))
            return FormulaOperator.RighParenthesistOp.CloneNew();

        return new FormulaOperator(text, text);
    }

    /**
     * 所有的表达式运算符。
     */
    public static List<FormulaOperator> Operators = new ArrayList<FormulaOperator>();

    static {
        Operators.add(AddOp);
        Operators.add(MinusOp);
        Operators.add(MultipleOp);
        Operators.add(DivideOp);
        Operators.add(LeftParenthesisOp);
        Operators.add(RighParenthesistOp);
    }

    @Override
    public String getText() {
        // Returns the bare sign, without the description that toString appends.
        return this.sign;
    }

    @Override
    public String getImageKey() {
        return "Operator";
    }

}
