/*
 * Splits expression text into RPN tokens, and builds an RpnOperator from a token, which may throw.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

public interface ITokeniser
{

	List<RpnToken> Tokenise(String expression);

	RpnOperator CreateOperator(RpnToken name) throws Exception;

}
