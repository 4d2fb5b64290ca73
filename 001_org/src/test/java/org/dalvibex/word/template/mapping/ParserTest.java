/*
 * Checks the rule-expression engine. Parser.Compile turns text into a CompiledExpression, and
 * execute evaluates it against variables held in an ExecutionContext. The result is read as text
 * with getStrValue, so true tests come back as 1 and false ones as 0. Other tests look into the
 * compiled RPN elements, the variable lists the expression collects, and Parser.getItems.
 */
package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rule expressions compiled by Parser and evaluated by CompiledExpression. */
class ParserTest {

	/**
	 * Arguments come as name, value pairs; an odd count fails on the missing value. Values may be
	 * numbers, text, arrays or lists.
	 */
	private static String eval(String expression, Object... namesAndValues) throws Exception {
		ExecutionContext context = new ExecutionContext();
		for (int i = 0; i < namesAndValues.length; i += 2)
			context.setVariable((String) namesAndValues[i], namesAndValues[i + 1]);
		return Parser.Compile(expression).execute(context).getStrValue();
	}

	@Test
	void mainStopsAtItsDivisionByZero() {
		// Its last expression divides by $v3 + v4 with $v3 = 0 and the bare word v4, which is text.
		ArithmeticException e = assertThrows(ArithmeticException.class, () -> Parser.main(new String[0]));
		assertTrue(e.getMessage().startsWith("Invalid Nan"), e.getMessage());
	}

	@Test
	void arithmeticFollowsPrecedenceAndGroups() throws Exception {
		// The first line computes 1 + 6 - 2 = 5, showing that * and / bind before + and -. The
		// second computes 10 - 4 - 3 = 3, showing left-to-right grouping.
		assertEquals("5", eval("1 + 2 * 3 - 4 / 2"));
		assertEquals("3", eval("10 - 4 - 3"));
		assertEquals("14", eval("2 * (3 + 4)"));
		assertEquals("2", eval("-3 + 5"));
		// 10 div 2 gives 5, then 5 mod 3 gives 2, read left to right.
		assertEquals("2", eval("$a div 2 mod 3", "a", 10));
		// (2 - 1) / (1 + 1) gives 0.5, so / on whole numbers yields a decimal.
		assertEquals("0.5", eval("($v2 - $v3) / ($v3 + $v4)", "v2", 2, "v3", 1, "v4", 1));
	}

	@Test
	void comparisonsAndLogic() throws Exception {
		// count of the two-element array is 2, which equals $v1, so the result is 1.
		assertEquals("1", eval("$v1 = count($v2)", "v1", 2, "v2", new String[] { "1", "2" }));
		// Dates are compared as text.
		assertEquals("1", eval("$REPORT_END_DATE < $v2", "REPORT_END_DATE", "2024-06-30", "v2", "2024-12-31"));
		// fn:not of the text false gives true, and 2 >= 2 holds, so the result is 1.
		assertEquals("1", eval("fn:not($a) and $b >= 2", "a", "false", "b", 2));
		// 0 > 1 is false and 5 != 5 is false, giving 0.
		assertEquals("0", eval("$a > 1 or $b != 5", "a", 0, "b", 5));
	}

	@Test
	void negatedNotEqualBecomesEqual() throws Exception {
		// Negate changes the operator in place, so != becomes = and 5 = 5 gives 1.
		CompiledExpression e = Parser.Compile("$a != 5");
		for (RpnElement el : e.getRpnElements())
			if (el instanceof RpnOperator)
				((RpnOperator) el).Negate();
		ExecutionContext context = new ExecutionContext();
		context.setVariable("a", 5);
		assertEquals("1", e.execute(context).getStrValue());
	}

	@Test
	void conditionalsPickOneBranch() throws Exception {
		// 0 counts as false, so the else branch is taken.
		assertEquals("y", eval("$a ? 'x' : 'y'", "a", 0));
		assertEquals("two", eval("if($a = 1, 'one', if($a = 2, 'two', 'many'))", "a", 2));
		// "+" joins text; the unset branches give 0.
		assertEquals("法人担保00抵押担保", eval("if(($V1 = 'true'), '法人担保', 0) + if(($V2 = 'true'), '自然人担保', 0) + 0"
				+ " + if(($V3 = 'true'), '抵押担保', 0)", "V1", "true", "V2", "false", "V3", "true"));
	}

	@Test
	void trueBranchSkipsACallInTheFalseBranch() throws Exception {
		assertEquals("x", eval("$a ? 'x' : max(1, 5)", "a", 1));
	}

	@Test
	void functionsTakeSequences() throws Exception {
		// The sum of 1, 2 and 3 is 6; adding max 5 gives 11.
		assertEquals("11", eval("sum($a) + max(1, 5, 3)", "a", Arrays.asList(1, 2, 3)));
		assertEquals("4", eval("fn:string-length($s)", "s", "abcd"));
		assertEquals("a-b", eval("fn:string-join($s, '-')", "s", new String[] { "a", "b" }));
		assertEquals("2.35", eval("round(2.345, 2)"));
	}

	@Test
	void truncDropsTheFractionTowardZero() throws Exception {
		// Rounding toward zero turns -2.5 into -2, not the floor -3.
		assertEquals("-2", eval("trunc(-2.5)"));
	}

	@Test
	void assignmentStoresTheValue() throws Exception {
		ExecutionContext context = new ExecutionContext();
		// := returns 7 and also stores it under x, where it reads back as an RpnOperand.
		assertEquals("7", Parser.Compile("$x := 3 + 4").execute(context).getStrValue());
		assertEquals("7", ((RpnOperand) context.GetVariable("x")).getStrValue());
	}

	@Test
	void errors() throws Exception {
		// Division by zero throws an ArithmeticException whose message starts with Invalid Nan, as
		// in the main run. Multiplying text throws as well.
		ArithmeticException e = assertThrows(ArithmeticException.class, () -> eval("$a / $b", "a", 1, "b", 0));
		assertTrue(e.getMessage().startsWith("Invalid Nan"), e.getMessage());
		assertThrows(ArithmeticException.class, () -> eval("$a * 2", "a", "abc"));
		// Unbalanced brackets fail at compile time, before any context is made.
		assertThrows(Exception.class, () -> Parser.Compile("(1 + 2"));
		assertThrows(Exception.class, () -> Parser.Compile("1 + 2)"));
	}

	@Test
	void variablesByRole() throws Exception {
		// getVariables keeps first-seen order. getMinusVariables holds every subtracted variable,
		// including each one inside a subtracted group, here D and E. getDenominatorVariable holds
		// the divisor F.
		CompiledExpression e = Parser.Compile("$A - $B + $C - ($D + $E) / $F");
		assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F"), List.copyOf(e.getVariables()));
		assertEquals(Arrays.asList("B", "D", "E"), List.copyOf(e.getMinusVariables()));
		assertEquals(Arrays.asList("F"), List.copyOf(e.getDenominatorVariable()));
		// getMapItems lists the right side of the assignment, y, and not the assigned x.
		assertEquals(Arrays.asList("y"), List.copyOf(Parser.Compile("$x := $y * 2").getMapItems()));
		// getItems lists each name once in first-seen order and leaves out names bound by let.
		assertEquals(Arrays.asList("a", "b"), Parser.getItems("$a + $b*$a"));
		assertEquals(Arrays.asList("b"), Parser.getItems("let $a := 1 return $a + $b"));
	}
}
