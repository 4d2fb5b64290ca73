package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 规则表达式的分词器：把表达式切分为 RpnToken，供 Parser 转成逆波兰式。
 * <ul>
 * <li>'文本' 或 "文本" 为 Literal（两个连续引号表示引号本身）；数字为 Constant；</li>
 * <li>$名称 为 Identifier（名称可含 . 和前缀冒号，如 $ID.KEY）；</li>
 * <li>名称后紧跟 ( 为 Function；其它不带 $ 的单词（如 true、false）为 UCLiteral；</li>
 * <li>( ) , 分别为 GroupStart、GroupEnd、Argument；? : 为条件运算；:= 为赋值；</li>
 * <li>运算符优先级由低到高：|| ，&& ，比较（= == != &lt;&gt; &lt; &lt;= &gt; &gt;=），+ - ，* / ÷ % div mod，单目 - + !（16）。</li>
 * </ul>
 */
public class MathParser implements ITokeniser {

	static final int PREC_COND = 1;
	static final int PREC_OR = 3;
	static final int PREC_AND = 4;
	static final int PREC_COMPARE = 6;
	static final int PREC_ADD = 8;
	static final int PREC_MULTIPLY = 10;
	static final int PREC_MONADIC = 16;

	private static final String[] SYMBOLS = { ":=", "==", "!=", "<>", "<=", ">=", "&&", "||", "=", "<", ">", "+",
			"-", "*", "/", "÷", "%", "!", "?", ":" };

	@Override
	public List<RpnToken> Tokenise(String expression) {
		List<RpnToken> tokens = new ArrayList<RpnToken>();
		if (expression == null)
			return tokens;
		int len = expression.length();
		int i = 0;
		while (i < len) {
			char ch = expression.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
				continue;
			}
			RpnToken last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
			if (ch == '\'' || ch == '"') {
				StringBuilder sb = new StringBuilder();
				int j = i + 1;
				boolean closed = false;
				while (j < len) {
					char c = expression.charAt(j);
					if (c == ch) {
						if (j + 1 < len && expression.charAt(j + 1) == ch) {
							sb.append(ch);
							j += 2;
							continue;
						}
						closed = true;
						break;
					}
					sb.append(c);
					j++;
				}
				if (!closed)
					throw new IllegalArgumentException("Unclosed string literal at " + i + ": " + expression);
				tokens.add(createToken(sb.toString(), ElementType.Literal));
				i = j + 1;
			} else if (Character.isDigit(ch) || (ch == '.' && i + 1 < len && Character.isDigit(expression.charAt(i + 1)))) {
				int j = i;
				while (j < len && (Character.isDigit(expression.charAt(j)) || expression.charAt(j) == '.'))
					j++;
				if (j < len && (expression.charAt(j) == 'e' || expression.charAt(j) == 'E')) {
					int k = j + 1;
					if (k < len && (expression.charAt(k) == '+' || expression.charAt(k) == '-'))
						k++;
					if (k < len && Character.isDigit(expression.charAt(k))) {
						while (k < len && Character.isDigit(expression.charAt(k)))
							k++;
						j = k;
					}
				}
				String text = expression.substring(i, j);
				RpnToken token = createToken(text, ElementType.Constant);
				try {
					token.setDecimalConstant(new BigDecimal(text));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid number '" + text + "': " + expression);
				}
				tokens.add(token);
				i = j;
			} else if (ch == '$') {
				int j = readName(expression, i + 1, false);
				if (j == i + 1)
					throw new IllegalArgumentException("Variable name missing at " + i + ": " + expression);
				tokens.add(createToken(expression.substring(i, j), ElementType.Identifier));
				i = j;
			} else if (Character.isLetter(ch) || ch == '_') {
				int j = readName(expression, i, true);
				String word = expression.substring(i, j);
				int k = j;
				while (k < len && Character.isWhitespace(expression.charAt(k)))
					k++;
				if (k < len && expression.charAt(k) == '(') {
					tokens.add(createToken(word, ElementType.Function));
					i = k + 1;
					continue;
				}
				String symbol = wordOperator(word);
				if (symbol != null && !isOperandExpected(last)) {
					tokens.add(createOperatorToken(word, symbol, last));
				} else {
					tokens.add(createToken(word, ElementType.UCLiteral));
				}
				i = j;
			} else if (ch == '(') {
				tokens.add(createToken("(", ElementType.GroupStart));
				i++;
			} else if (ch == ')') {
				tokens.add(createToken(")", ElementType.GroupEnd));
				i++;
			} else if (ch == ',') {
				tokens.add(createToken(",", ElementType.Argument));
				i++;
			} else {
				String symbol = null;
				for (String s : SYMBOLS) {
					if (expression.startsWith(s, i)) {
						symbol = s;
						break;
					}
				}
				if (symbol == null)
					throw new IllegalArgumentException("Unexpected character '" + ch + "' at " + i + ": " + expression);
				tokens.add(createOperatorToken(symbol, symbol, last));
				i += symbol.length();
			}
		}
		return tokens;
	}

	/**
	 * Letters, digits, '_' and '.' make up a name; a ':' counts when a letter follows it (prefixed
	 * names), and in a bare word a '-' counts between letters (e.g. normalize-space).
	 */
	private static int readName(String s, int start, boolean bareWord) {
		int len = s.length();
		int j = start;
		while (j < len) {
			char c = s.charAt(j);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				j++;
			} else if ((c == ':' || (bareWord && c == '-')) && j > start && j + 1 < len
					&& Character.isLetter(s.charAt(j + 1)) && Character.isLetter(s.charAt(j - 1))) {
				j++;
			} else {
				break;
			}
		}
		return j;
	}

	/**
	 * XPath style operator words.
	 */
	private static String wordOperator(String word) {
		switch (word) {
		case "div":
			return "/";
		case "mod":
			return "%";
		case "eq":
			return "=";
		case "ne":
			return "!=";
		case "lt":
			return "<";
		case "le":
			return "<=";
		case "gt":
			return ">";
		case "ge":
			return ">=";
		case "and":
			return "&&";
		case "or":
			return "||";
		default:
			return null;
		}
	}

	/**
	 * True where the next token starts an operand: at the start, after an operator, an opening
	 * parenthesis, a function name or a comma.
	 */
	private static boolean isOperandExpected(RpnToken last) {
		if (last == null)
			return true;
		switch (last.getElementType()) {
		case Operator:
		case GroupStart:
		case Function:
		case Argument:
		case CondTrue:
		case CondFalse:
		case Assignment:
			return true;
		default:
			return false;
		}
	}

	private static RpnToken createToken(String text, ElementType type) {
		RpnToken token = new RpnToken(text);
		token.setElementType(type);
		return token;
	}

	private static RpnToken createOperatorToken(String text, String symbol, RpnToken last) {
		RpnToken token;
		if ("?".equals(symbol)) {
			token = createToken(text, ElementType.CondTrue);
			token.setPrecedence(PREC_COND);
			token.setAssociation(Association.Right);
			return token;
		}
		if (":".equals(symbol)) {
			token = createToken(text, ElementType.CondFalse);
			token.setPrecedence(PREC_COND);
			token.setAssociation(Association.Right);
			return token;
		}
		if (":=".equals(symbol)) {
			token = createToken(text, ElementType.Assignment);
			token.setAssociation(Association.Right);
			return token;
		}
		token = createToken(text, ElementType.Operator);
		if (("-".equals(symbol) || "+".equals(symbol) || "!".equals(symbol)) && isOperandExpected(last)) {
			token.setPrecedence(PREC_MONADIC);
			token.setAssociation(Association.Right);
			return token;
		}
		if ("!".equals(symbol))
			throw new IllegalArgumentException("Operator '!' needs one operand");
		token.setAssociation(Association.Left);
		switch (symbol) {
		case "||":
			token.setPrecedence(PREC_OR);
			break;
		case "&&":
			token.setPrecedence(PREC_AND);
			break;
		case "+":
		case "-":
			token.setPrecedence(PREC_ADD);
			break;
		case "*":
		case "/":
		case "÷":
		case "%":
			token.setPrecedence(PREC_MULTIPLY);
			break;
		default:
			token.setPrecedence(PREC_COMPARE);
			break;
		}
		return token;
	}

	@Override
	public RpnOperator CreateOperator(RpnToken token) throws Exception {
		RpnOperator op = new RpnOperator(token);
		switch (token.getElementType()) {
		case CondTrue:
			op.setOpType(OperatorType.CondTrue);
			op.setOpGroup(OperatorGroup.Conditional);
			return op;
		case CondFalse:
			op.setOpType(OperatorType.CondFalse);
			op.setOpGroup(OperatorGroup.Conditional);
			return op;
		case Assignment:
			op.setOpType(OperatorType.Assign);
			op.setOpGroup(OperatorGroup.Assignment);
			return op;
		case Operator:
			break;
		default:
			throw new Exception("Not an operator: " + token.getStrValue());
		}
		String text = token.getStrValue();
		String symbol = wordOperator(text);
		if (symbol == null)
			symbol = text;
		if (op.IsMonadic()) {
			if ("-".equals(symbol))
				op.setOpType(OperatorType.Negate);
			else if ("+".equals(symbol))
				op.setOpType(OperatorType.Plus);
			else if ("!".equals(symbol))
				op.setOpType(OperatorType.Not);
			else
				throw new Exception("Unknown operator: " + text);
			op.setOpGroup("!".equals(symbol) ? OperatorGroup.Logical : OperatorGroup.Arithmetic);
			return op;
		}
		switch (symbol) {
		case "+":
			op.setOpType(OperatorType.Add);
			break;
		case "-":
			op.setOpType(OperatorType.Subtract);
			break;
		case "*":
			op.setOpType(OperatorType.Multiply);
			break;
		case "/":
		case "÷":
			op.setOpType(OperatorType.Divide);
			break;
		case "%":
			op.setOpType(OperatorType.Modulo);
			break;
		case "&&":
			op.setOpType(OperatorType.And);
			break;
		case "||":
			op.setOpType(OperatorType.Or);
			break;
		case "=":
		case "==":
			op.setOpType(OperatorType.CompEqual);
			break;
		case "!=":
		case "<>":
			op.setOpType(OperatorType.CompNotEqual);
			break;
		case ">":
			op.setOpType(OperatorType.CompGreater);
			break;
		case ">=":
			op.setOpType(OperatorType.CompGreaterEqual);
			break;
		case "<":
			op.setOpType(OperatorType.CompLessThan);
			break;
		case "<=":
			op.setOpType(OperatorType.CompLessThanEqual);
			break;
		default:
			throw new Exception("Unknown operator: " + text);
		}
		switch (op.getOpType()) {
		case And:
		case Or:
			op.setOpGroup(OperatorGroup.Logical);
			break;
		case Add:
		case Subtract:
		case Multiply:
		case Divide:
		case Modulo:
			op.setOpGroup(OperatorGroup.Arithmetic);
			break;
		default:
			op.setOpGroup(OperatorGroup.Comparison);
			break;
		}
		return op;
	}
}
