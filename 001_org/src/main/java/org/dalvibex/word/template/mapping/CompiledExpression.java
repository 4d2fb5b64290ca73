/*
 * Holds a parsed formula in two forms that are filled separately: an RPN list that execute runs on
 * an operand stack, and a tree that setTokens builds from the tokens in source order. The variable
 * queries walk only the tree, and execute reads only the RPN list. Callers must therefore fill the
 * list returned by getRpnElements, and call setTokens, before using the matching part. Operands
 * are wrapped by toOperand, and arithmetic, comparison and functions share the same rules for null
 * (zero or empty text), numbers and sequences.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * 编译后的表达式：getRpnElements() 为 Parser 生成的逆波兰式，由 execute 求值；setTokens 按原始的记号顺序
 * 建立表达式树（变量 FormulaVar、常量 FormulaConst、运算符 FormulaOperator、括号 FormulaGroup、函数
 * FunctionCall，函数参数之间的逗号不进入树）。
 */
public class CompiledExpression extends Expression {

	/**
	 * Returned live to the caller, who fills it; conditional operators hold absolute indexes into
	 * it, so its elements must keep their order once filled.
	 */
	private final List<RpnElement> rpnElements = new ArrayList<RpnElement>();
	/**
	 * Kept only for toString; the variable queries read the tree in children.
	 */
	private List<RpnToken> tokens;

	public CompiledExpression() {
		super((RpnToken) null);
	}

	public List<RpnElement> getRpnElements() {
		return rpnElements;
	}

	/**
	 * Keeps the tokens and rebuilds the expression tree from them. In a call with several
	 * arguments, an argument made of more than one item is wrapped in a FormulaGroup, so each
	 * argument is one child of the call.
	 */
	public void setTokens(List<RpnToken> value) {
		tokens = value;
		// Clearing first lets a second call rebuild the tree rather than append to it; children
		// may still be null when nothing was added.
		if (children != null)
			children.clear();
		if (value == null)
			return;
		// Each call or group pushes the enclosing frame, and GroupEnd pops back to it. Tokens
		// Function max, Identifier $a, Argument, Identifier $b, Operator +, Constant 1, GroupEnd
		// give a FunctionCall whose children are $a and a FormulaGroup holding $b, + and 1.
		Stack<Frame> frames = new Stack<Frame>();
		Frame frame = new Frame(this);
		for (RpnToken token : value) {
			IExpression owner = frame.owner;
			switch (token.getElementType()) {
			case Literal:
			case HexLiteral:
			case UCLiteral:
			case Constant:
				owner.AddChild(new FormulaConst(token.getStrValue(), token));
				break;
			case Identifier:
				owner.AddChild(new FormulaVar(token));
				break;
			case Function:
			case GroupStart:
				Expression group = token.getElementType() == ElementType.Function ? new FunctionCall(token)
						: new FormulaGroup();
				owner.AddChild(group);
				frames.push(frame);
				frame = new Frame(group);
				break;
			case Argument:
				frame.endArgument(true);
				break;
			case GroupEnd:
				frame.endArgument(false);
				// An unmatched GroupEnd keeps the current frame instead of popping an empty stack.
				if (!frames.isEmpty())
					frame = frames.pop();
				break;
			case Operator:
			case CondTrue:
			case CondFalse:
			case Assignment:
				owner.AddChild(FormulaOperator.Parse(token.getStrValue()));
				break;
			// Any other element type adds nothing to the tree.
			default:
				break;
			}
		}
	}

	/**
	 * Tracks one open owner and the child index where its current argument began.
	 */
	private static class Frame {
		final IExpression owner;
		int argStart;
		/**
		 * Set by the first comma; a single-argument call is never regrouped, so f($a + 1) keeps
		 * three direct children.
		 */
		boolean severalArguments;

		Frame(IExpression owner) {
			this.owner = owner;
		}

		void endArgument(boolean comma) {
			if (comma)
				severalArguments = true;
			List<IExpression> items = owner.getChildren();
			int end = items != null ? items.size() : 0;
			// Only a FunctionCall regroups, and only an argument of two or more items. Removing
			// from the end keeps the lower indexes valid while the slice is moved.
			if (severalArguments && owner instanceof FunctionCall && end - argStart > 1) {
				List<IExpression> moved = new ArrayList<IExpression>(items.subList(argStart, end));
				for (int i = end - 1; i >= argStart; i--)
					items.remove(i);
				FormulaGroup group = new FormulaGroup();
				for (IExpression e : moved)
					group.AddChild(e);
				owner.AddChild(group);
				// The moved argument now fills one slot, so the next argument starts right after
				// it.
				end = argStart + 1;
			}
			argStart = end;
		}
	}

	@Override
	public String getImageKey() {
		return "Formula";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (tokens != null) {
			for (RpnToken t : tokens) {
				if (sb.length() > 0)
					sb.append(' ');
				// Literals are quoted and each function name is followed by "(", e.g. Literal abc
				// becomes 'abc'.
				sb.append(t.getElementType() == ElementType.Literal ? "'" + t.getStrValue() + "'" : t.getStrValue());
				if (t.getElementType() == ElementType.Function)
					sb.append('(');
			}
		}
		return sb.toString();
	}

	/**
	 * Names of all variables, without '$', in order of first appearance.
	 */
	public Set<String> getVariables() {
		Set<String> names = new LinkedHashSet<String>();
		collectVariables(this, names);
		return names;
	}

	/**
	 * Names of the variables the expression reads, without those it assigns itself (":=").
	 */
	public Collection<String> getMapItems() {
		Set<String> names = getVariables();
		List<IExpression> items = getChildren();
		if (items != null) {
			// Only adjacent pairs at the top level count: in "$x := $a + $b", x is dropped and a
			// and b stay; an assignment inside a group or call is not removed.
			for (int i = 0; i + 1 < items.size(); i++) {
				if (items.get(i) instanceof FormulaVar && items.get(i + 1) instanceof FormulaOperator
						&& ":=".equals(((FormulaOperator) items.get(i + 1)).getSign())) {
					names.remove(((FormulaVar) items.get(i)).getName());
				}
			}
		}
		return names;
	}

	/**
	 * Names of the variables that are subtracted: a variable, or any variable inside a group,
	 * written right after a "-" sign. For "$A - $B + $C - ($D + $E)" these are B, D and E.
	 */
	public Set<String> getMinusVariables() {
		Set<String> names = new LinkedHashSet<String>();
		collectAfterOperator(this, names, "-", null);
		return names;
	}

	/**
	 * Names of the variables in a divisor: written right after "/" or "÷", directly or inside a
	 * group or call. For "$v1 = ($v2 - $v3) / ($v3 + $v4)" these are v3 and v4.
	 */
	public Set<String> getDenominatorVariable() {
		Set<String> names = new LinkedHashSet<String>();
		collectAfterOperator(this, names, "/", "÷");
		return names;
	}

	private static void collectVariables(IExpression parent, Set<String> names) {
		if (parent.getChildren() == null)
			return;
		for (IExpression child : parent.getChildren()) {
			if (child instanceof FormulaVar)
				names.add(((FormulaVar) child).getName());
			else
				collectVariables(child, names);
		}
	}

	private static void collectAfterOperator(IExpression parent, Set<String> names, String sign1, String sign2) {
		if (parent.getChildren() == null)
			return;
		IExpression last = null;
		for (IExpression child : parent.getChildren()) {
			// With sign2 null, as for minus, equals(null) is false and only sign1 matches.
			boolean after = last instanceof FormulaOperator && (((FormulaOperator) last).getSign().equals(sign1)
					|| ((FormulaOperator) last).getSign().equals(sign2));
			if (after) {
				// Only the item right after the sign counts: "$a - $b * $c" gives b alone, while
				// "-($b + $c)" gives both through the subtree walk.
				if (child instanceof FormulaVar)
					names.add(((FormulaVar) child).getName());
				else
					collectVariables(child, names);
			} else if (!(child instanceof FormulaVar)) {
				// Items that are not after the sign are searched for their own signs, so "$a * ($b
				// - $c)" gives c.
				collectAfterOperator(child, names, sign1, sign2);
			}
			last = child;
		}
	}

	/**
	 * Evaluates the RPN. Variables come from the context (null when absent); a value that is an
	 * array or a collection is a sequence, for count, sum, min, max and join. Arithmetic on text
	 * that is not a number, and division by zero, throw an exception whose message starts with
	 * "Invalid Nan"; "+" joins such text instead. Returns null for an empty expression.
	 */
	public RpnOperand execute(ExecutionContext context) throws Exception {
		Stack<RpnOperand> stack = new Stack<RpnOperand>();
		int i = 0;
		while (i < rpnElements.size()) {
			RpnElement e = rpnElements.get(i);
			if (e instanceof RpnOperator) {
				RpnOperator op = (RpnOperator) e;
				// CondTrue pops the condition and jumps when it is false; CondFalse always jumps,
				// skipping the other branch. continue bypasses i++, so getCondGoto is the absolute
				// index of the next element to run.
				if (op.getOpGroup() == OperatorGroup.Conditional) {
					if (op.getOpType() == OperatorType.CondTrue) {
						if (!isTrue(pop(stack))) {
							i = op.getCondGoto();
							continue;
						}
					} else {
						i = op.getCondGoto();
						continue;
					}
				} else if (op.IsMonadic()) {
					stack.push(unary(op, pop(stack)));
				} else {
					// The right operand is on top, so it is popped first.
					RpnOperand right = pop(stack);
					RpnOperand left = pop(stack);
					if (op.getOpType() == OperatorType.Assign) {
						// The left operand's field name, set when its identifier was pushed, names
						// the variable; the assigned value stays on the stack as the result.
						if (context != null && left.getFieldName() != null)
							context.setVariable(left.getFieldName(), right);
						stack.push(right);
					} else {
						stack.push(binary(op, left, right));
					}
				}
			} else if (e instanceof RpnFunction) {
				RpnFunction f = (RpnFunction) e;
				List<RpnOperand> args = new ArrayList<RpnOperand>();
				// Inserting at 0 undoes the pop order: f(1, 2) pops 2, then 1, and gets [1, 2].
				for (int k = 0; k < f.getArgCount(); k++)
					args.add(0, pop(stack));
				stack.push(call(f.getName(), args));
			} else if (e instanceof RpnToken) {
				RpnToken t = (RpnToken) e;
				if (t.getElementType() == ElementType.Identifier) {
					Object value = context != null ? context.GetVariable(t.getStrValue()) : null;
					RpnOperand operand = toOperand(value);
					// The name without its leading '$' serves Assign and the division-by-zero
					// message.
					operand.setFieldName(t.getStrValue().startsWith("$") ? t.getStrValue().substring(1) : t.getStrValue());
					stack.push(operand);
				} else {
					stack.push(new RpnOperand(t));
				}
			}
			i++;
		}
		// The top of the stack is the result; anything left below it is ignored.
		return stack.isEmpty() ? null : stack.peek();
	}

	/**
	 * A sequence of values; its own value is its only item, else the sum of its items when all are
	 * numbers, else its items joined.
	 */
	private static class SequenceOperand extends RpnOperand {
		final List<RpnOperand> items = new ArrayList<RpnOperand>();

		SequenceOperand(Object values) {
			if (values instanceof Collection) {
				for (Object o : (Collection<?>) values)
					items.add(toOperand(o));
			} else {
				for (int i = 0; i < Array.getLength(values); i++)
					items.add(toOperand(Array.get(values, i)));
			}
			// A single item stands for itself: [5] is 5 and ["a"] is "a".
			if (items.size() == 1) {
				RpnOperand o = items.get(0);
				if (isNumber(o))
					setValue(o.getDecimalValue());
				else
					setValue(o.toString());
				return;
			}
			BigDecimal sum = BigDecimal.ZERO;
			StringBuilder sb = new StringBuilder();
			boolean numbers = true;
			// Nulls don't stop the numeric case, so [1, null, 2] sums to 3, while a list with any
			// non-numeric text is joined as text.
			for (RpnOperand o : items) {
				if (isNumber(o))
					sum = sum.add(o.getDecimalValue());
				else if (!o.IsNull())
					numbers = false;
				sb.append(o.toString());
			}
			if (numbers)
				setValue(sum);
			else
				setValue(sb.toString());
		}
	}

	/**
	 * Boolean is tested before Number and sequences. A Number goes through its toString so its
	 * decimal digits are kept exactly; a NaN or infinite Double fails that parse and is stored as
	 * a double instead.
	 */
	static RpnOperand toOperand(Object value) {
		if (value instanceof RpnOperand)
			return (RpnOperand) value;
		if (value == null)
			return new RpnOperand((BigDecimal) null);
		if (value instanceof BigDecimal)
			return new RpnOperand((BigDecimal) value);
		if (value instanceof Boolean)
			return new RpnOperand(((Boolean) value) ? 1 : 0, true);
		if (value instanceof Number) {
			try {
				return new RpnOperand(new BigDecimal(value.toString()));
			} catch (NumberFormatException e) {
				return new RpnOperand(((Number) value).doubleValue());
			}
		}
		// Collections and arrays of any element type become sequences; every other object becomes
		// its toString text.
		if (value instanceof Collection || value.getClass().isArray())
			return new SequenceOperand(value);
		return new RpnOperand(value.toString());
	}

	private static RpnOperand pop(Stack<RpnOperand> stack) throws Exception {
		// Too few operands for an operator or function ends evaluation with this message.
		if (stack.isEmpty())
			throw new Exception("Operand missing in expression");
		return stack.pop();
	}

	private static boolean isNumber(RpnOperand o) {
		return o.IsNumeric() && !o.IsNull() && !Double.isNaN(o.getNumValue());
	}

	private static BigDecimal number(RpnOperand o) {
		// Null counts as zero in arithmetic, so null + 5 is 5; non-numeric text fails here with
		// the "Invalid Nan" message.
		if (o.IsNull())
			return BigDecimal.ZERO;
		if (!isNumber(o))
			throw new ArithmeticException("Invalid Nan value: " + o.getStrValue());
		return o.getDecimalValue();
	}

	private static String text(RpnOperand o) {
		return o.IsNull() ? "" : o.toString();
	}

	private static boolean isTrue(RpnOperand o) {
		if (o.IsNull())
			return false;
		// Booleans and non-string numbers are true when non-zero, and an operand that is both
		// numeric and a string uses the decimal sign. Other text is true unless it is blank or
		// "false" in any case, so "no" is true.
		if (o.isBoolean() || (isNumber(o) && !o.IsString()))
			return o.getNumValue() != 0;
		if (isNumber(o))
			return o.getDecimalValue().signum() != 0;
		String s = o.toString().trim();
		return s.length() > 0 && !"false".equalsIgnoreCase(s);
	}

	private static RpnOperand bool(boolean b) {
		return new RpnOperand(b ? 1 : 0, true);
	}

	private static RpnOperand unary(RpnOperator op, RpnOperand o) {
		switch (op.getOpType()) {
		case Negate:
			return new RpnOperand(number(o).negate());
		case Not:
			return bool(!isTrue(o));
		default:
			return new RpnOperand(number(o));
		}
	}

	private static int compare(RpnOperand left, RpnOperand right) {
		// A boolean on either side compares truthiness, with false before true.
		if (left.isBoolean() || right.isBoolean())
			return Boolean.compare(isTrue(left), isTrue(right));
		// Numbers and nulls compare numerically with null as zero, so null < 3. Two nulls, or any
		// text, compare as strings, so two nulls are equal.
		if ((isNumber(left) || left.IsNull()) && (isNumber(right) || right.IsNull()) && !(left.IsNull() && right.IsNull()))
			return number(left).compareTo(number(right));
		return text(left).compareTo(text(right));
	}

	private static RpnOperand binary(RpnOperator op, RpnOperand left, RpnOperand right) {
		switch (op.getOpType()) {
		case Add:
			// Text on either side makes "+" concatenate, e.g. "a" + null gives "a".
			if ((isNumber(left) || left.IsNull()) && (isNumber(right) || right.IsNull()))
				return new RpnOperand(number(left).add(number(right)));
			return new RpnOperand(text(left) + text(right));
		case Subtract:
			return new RpnOperand(number(left).subtract(number(right)));
		case Multiply:
			return new RpnOperand(number(left).multiply(number(right)));
		case Divide:
		case Modulo: {
			BigDecimal d = number(right);
			// Checked for both / and % before either runs; the message names the divisor's
			// variable when it has one.
			if (d.signum() == 0)
				throw new ArithmeticException("Invalid Nan: division by zero " + (right.getFieldName() != null ? right.getFieldName() : ""));
			if (op.getOpType() == OperatorType.Modulo)
				return new RpnOperand(number(left).remainder(d));
			// Exact division is tried first. A non-terminating quotient such as 1 / 3 throws, and
			// the division is retried with 34 significant digits, rounded half-even.
			try {
				return new RpnOperand(number(left).divide(d));
			} catch (ArithmeticException e) {
				return new RpnOperand(number(left).divide(d, MathContext.DECIMAL128));
			}
		}
		case And:
			return bool(isTrue(left) && isTrue(right));
		case Or:
			return bool(isTrue(left) || isTrue(right));
		case CompEqual:
			return bool(compare(left, right) == 0);
		case CompNotEqual:
			return bool(compare(left, right) != 0);
		case CompGreater:
			return bool(compare(left, right) > 0);
		case CompGreaterEqual:
			return bool(compare(left, right) >= 0);
		case CompLessThan:
			return bool(compare(left, right) < 0);
		case CompLessThanEqual:
			return bool(compare(left, right) <= 0);
		default:
			throw new ArithmeticException("Unsupported operator: " + op.getStrValue());
		}
	}

	/**
	 * Flattens sequences one level and drops null arguments, but nulls inside a sequence are kept:
	 * count($list, null, 5) with a three-item list gives 4.
	 */
	private static List<RpnOperand> items(List<RpnOperand> args) {
		List<RpnOperand> list = new ArrayList<RpnOperand>();
		for (RpnOperand a : args) {
			if (a instanceof SequenceOperand)
				list.addAll(((SequenceOperand) a).items);
			else if (!a.IsNull())
				list.add(a);
		}
		return list;
	}

	private static RpnOperand arg(List<RpnOperand> args, int index, String name) {
		if (index >= args.size())
			throw new IllegalArgumentException("Function " + name + " needs " + (index + 1) + " argument(s)");
		return args.get(index);
	}

	private static RpnOperand call(String name, List<RpnOperand> args) {
		// The fn: prefix is stripped and case is ignored, so "fn:SUM" and "sum" match; the error
		// below still shows the name as written.
		String fn = name.startsWith("fn:") ? name.substring(3) : name;
		fn = fn.toLowerCase();
		switch (fn) {
		case "if":
		case "iif":
			// Both branches were evaluated before the call, since RPN pushes all arguments first;
			// a missing third argument gives null.
			if (isTrue(arg(args, 0, fn)))
				return arg(args, 1, fn);
			return args.size() > 2 ? args.get(2) : new RpnOperand((BigDecimal) null);
		case "not":
			return bool(!isTrue(arg(args, 0, fn)));
		case "true":
			return bool(true);
		case "false":
			return bool(false);
		case "count":
			return new RpnOperand(new BigDecimal(items(args).size()));
		case "sum": {
			BigDecimal sum = BigDecimal.ZERO;
			for (RpnOperand o : items(args))
				sum = sum.add(number(o));
			return new RpnOperand(sum);
		}
		case "min":
		case "max": {
			// With no items the result stays null; null items inside a sequence count as zero
			// through number().
			BigDecimal result = null;
			for (RpnOperand o : items(args)) {
				BigDecimal v = number(o);
				if (result == null || ("min".equals(fn) ? v.compareTo(result) < 0 : v.compareTo(result) > 0))
					result = v;
			}
			return new RpnOperand(result);
		}
		case "abs":
			return new RpnOperand(number(arg(args, 0, fn)).abs());
		case "floor":
			return new RpnOperand(number(arg(args, 0, fn)).setScale(0, RoundingMode.FLOOR));
		case "trunc":
			return new RpnOperand(number(arg(args, 0, fn)).setScale(0, RoundingMode.DOWN));
		case "ceiling":
			return new RpnOperand(number(arg(args, 0, fn)).setScale(0, RoundingMode.CEILING));
		case "round": {
			// The optional second argument is the scale, rounded half up: round(2.345, 2) gives
			// 2.35 and round(-2.5) gives -3.
			int scale = args.size() > 1 ? number(args.get(1)).intValue() : 0;
			return new RpnOperand(number(arg(args, 0, fn)).setScale(scale, RoundingMode.HALF_UP));
		}
		case "sqrt":
		case "sqr":
			// Computed as a double, so the result has double precision rather than BigDecimal's.
			return new RpnOperand(Math.sqrt(number(arg(args, 0, fn)).doubleValue()));
		case "square": {
			BigDecimal v = number(arg(args, 0, fn));
			return new RpnOperand(v.multiply(v));
		}
		case "length":
			return new RpnOperand(new BigDecimal(text(arg(args, 0, fn)).length()));
		case "trim":
		case "normalize-space":
			// Trims, then collapses inner runs of whitespace, so "  a \t b " gives "a b".
			return new RpnOperand(text(arg(args, 0, fn)).trim().replaceAll("\\s+", " "));
		case "contains":
			return bool(text(arg(args, 0, fn)).contains(text(arg(args, 1, fn))));
		case "concat": {
			StringBuilder sb = new StringBuilder();
			for (RpnOperand o : items(args))
				sb.append(text(o));
			return new RpnOperand(sb.toString());
		}
		case "join": {
			// With two or more arguments the last is the separator, so join($list, ", ") over [x,
			// y] gives "x, y"; with one argument its items are simply concatenated.
			String separator = args.size() > 1 ? text(args.get(args.size() - 1)) : "";
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (RpnOperand o : items(args.size() > 1 ? args.subList(0, args.size() - 1) : args)) {
				if (!first)
					sb.append(separator);
				first = false;
				sb.append(text(o));
			}
			return new RpnOperand(sb.toString());
		}
		case "string":
			return new RpnOperand(text(arg(args, 0, fn)));
		case "number":
			return new RpnOperand(number(arg(args, 0, fn)));
		default:
			throw new IllegalArgumentException("Unknown function: " + name);
		}
	}
}
