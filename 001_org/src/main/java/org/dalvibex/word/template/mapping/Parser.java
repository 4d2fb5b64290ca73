/*
 * Compiles a formula string into a reverse-Polish list of elements using a shunting-yard pass, and
 * separately pulls out the $-prefixed variable names a formula reads. Compile rewrites a few
 * spellings and hands the text to parseTokens. parseTokens tokenises it with a MathParser, appends
 * operands straight to the output list and sends operators through the Shunter, which shares the
 * operator stack with it. A stack of FrameState records saves the enclosing call's operand count
 * and conditional depth when a function or parenthesis opens, and restores it on close. A second
 * stack of pending false-branch jumps is patched with target indices as arguments, groups and the
 * whole expression end.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class Parser {
    public static CompiledExpression Compile(String expression) throws Exception {
        ITokeniser tokeniser = new MathParser();
        // A null expression compiles as empty text. The rewrites map the XPath-style prefix and
        // names onto shorter ones and turn spaced word operators into symbols, e.g.
        // 'fn:string-length($a) > 1 and $b' becomes 'length($a) > 1 && $b'. 'or' and 'and' are
        // only rewritten with a space on both sides.
        expression = (expression != null ? expression.replace("fn:", "") : "");
        expression = expression.replace("string-length", "length");
        expression = expression.replace("string-join", "join");
        expression = expression.replace(" or ", " || ");
        expression = expression.replace(" and ", " && ");
        return parseTokens(tokeniser, expression, false);
    }

    /**
     * The third parameter is not read. The output list filled here is the one the returned
     * CompiledExpression holds, so every add below becomes part of the result, while the raw
     * tokens are stored on it as well.
     */
    static CompiledExpression parseTokens(ITokeniser tokeniser, String expression, boolean unused) throws Exception {
        CompiledExpression compiledExpression;
        RpnOperator opFunc;
        Stack<RpnToken> opStack;
        Stack<RpnToken> condStack;
        Stack<FrameState> groupStack;
        int i;
        RpnToken token;
        FrameState frame;
        Shunter shunter;
        opStack = new Stack<RpnToken>();
        condStack = new Stack<RpnToken>();
        groupStack = new Stack<FrameState>();
        frame = new FrameState();
        compiledExpression = new CompiledExpression();
        List<RpnElement> rpn = compiledExpression.getRpnElements();
        shunter = new Shunter(opStack, tokeniser, rpn);
        // The top-level frame has no function, so operands outside any call are not counted.
        frame.condDepth = 0;
        frame.operandCount = 0;
        frame.func = null;
        // The prefix is stripped again so that direct callers of this method get the same
        // treatment as Compile.
        expression = expression.replace("fn:", "");
        List<RpnToken> result;
        result = tokeniser.Tokenise(expression);
        compiledExpression.setTokens(result);
        for (i = 0; i < result.size(); i++) {
            token = result.get(i);
            switch (token.elementType) {
                case Literal:
                case HexLiteral:
                case UCLiteral:
                case Constant:

                    // Operands go straight to the output. Inside a call they also count toward the
                    // current argument, so the Argument and GroupEnd cases can tell whether it was
                    // empty.
                    rpn.add(token);
                    if (frame.func != null) {
                        frame.operandCount++;
                    }
                    break;
                case Identifier:

                    rpn.add(token);
                    if (frame.func != null) {
                        frame.operandCount++;
                    }
                    break;
                case Function:

                    // A nested call counts as one operand of the enclosing argument, e.g. in
                    // max(min(a,b),c) the min call is one operand of max's first argument.
                    if (frame.func != null) {
                        frame.operandCount++;
                    }

                    // The outer frame is saved with the current conditional depth, so argument
                    // ends inside this call only patch conditionals opened after this point.
                    frame.condDepth = condStack.size();
                    groupStack.push(frame);
                    frame = new FrameState();
                    frame.operandCount = 0;
                    frame.func = new RpnFunction(token);
                    opStack.push(token);
                    break;
                case Argument:

                    if (frame.func == null) {
                        throw new Exception("No matching Function token for Argument token");
                    }

                    frame.func.argCount++;
                    // An argument with no operands, as in f(,x), gets an empty token so the
                    // following arguments keep their positions.
                    if (frame.operandCount == 0) {
                        rpn.add(new RpnToken());
                    }
                    frame.operandCount = 0;
                    // Emits every operator of the finished argument down to the nearest function
                    // or group marker.
                    shunter.flush(true);
                    // After the flush the top must be the call's own Function token. A bare
                    // GroupStart is accepted only for min and max, as in min((a, b)).
                    if (opStack.peek().elementType != ElementType.Function) {
                        String functionName = frame.func.getStrValue();
                        if (!("min".equals(functionName) || "max".equals(functionName)) || opStack.peek().elementType != ElementType.GroupStart) {
                            throw new Exception("No matching function for argument");
                        }
                    }

                    // A finished argument ends every pending conditional opened inside this call,
                    // so their false jumps land on the next argument's first element.
                    while (condStack.size() > groupStack.peek().condDepth) {
                        opFunc = (RpnOperator) rpn.get((condStack.pop()).getOpIndex());
                        opFunc.condGoto = rpn.size();
                    }
                    continue;
                case GroupStart:

                    // A plain parenthesis saves the same frame object rather than a new one, so
                    // operand counting for the enclosing call carries on inside it and GroupEnd
                    // restores that same frame.
                    opStack.push(token);
                    frame.condDepth = condStack.size();
                    groupStack.push(frame);
                    break;
                case GroupEnd:
                    // Emits the group's operators first; the marker popped next tells whether this
                    // closes a call, closes a plain group or is unmatched.
                    shunter.flush(true);
                    ElementType curGroupType = ElementType.Null;
                    if (opStack.size() > 0) {
                        curGroupType = opStack.pop().elementType;
                    }
                    if (curGroupType != ElementType.GroupStart) {
                        if (curGroupType == ElementType.Function) {
                            // The last argument is counted only if it has operands: f(a,b) gets 1
                            // from the comma and 2 here, and f() stays at 0.
                            if (frame.operandCount > 0) {
                                frame.func.argCount++;
                            }
                            // The function element follows all its argument values, so it is the
                            // last element of the call.
                            rpn.add(frame.func);
                        } else if (curGroupType == ElementType.CondTrue) {
                            throw new Exception("False condition missing from conditional expression");
                        } else {
                            throw new Exception("Unmatched perentheses: " + expression);
                        }
                    }
                    frame = groupStack.pop();
                    // Conditionals opened inside the closing call target the call's own element at
                    // rpn.size() - 1; inside a plain group they target the index just past the
                    // group.
                    while (condStack.size() > frame.condDepth) {
                        opFunc = (RpnOperator) rpn.get((condStack.pop()).getOpIndex());
                        if (curGroupType == ElementType.Function) {
                            opFunc.condGoto = rpn.size() - 1;
                            continue;
                        }
                        opFunc.condGoto = rpn.size();
                    }
                    break;
                case Operator:

                    shunter.push(token);

                    break;
                case CondTrue:

                    // Pushes the marker and emits the true-branch jump now, keeping its output
                    // index in opIndex so ':' can patch it. For condition C, true value T and
                    // false value F, the output is C, CondTrue op, T, CondFalse op, F; the first
                    // op jumps to F's index and the second to the index after F.
                    shunter.push(token);
                    shunter.mark();
                    RpnElement condTrueOpFunc = tokeniser.CreateOperator(token);
                    token.opIndex = rpn.size();
                    rpn.add(condTrueOpFunc);
                    break;
                case CondFalse:

                    // Emits the true branch's operators but stops at the CondTrue marker, which
                    // must be directly on top afterwards.
                    shunter.flush(false);
                    RpnElement condFalseOpFunc = tokeniser.CreateOperator(token);
                    token.opIndex = rpn.size();
                    rpn.add(condFalseOpFunc);
                    condStack.push(token);
                    ElementType condType = ElementType.Null;
                    if (opStack.size() > 0) {
                        token = opStack.pop();
                        condType = token.elementType;
                    }
                    if (condType != ElementType.CondTrue) {
                        throw new Exception("True condition missing from conditional expression");
                    }
                    opFunc = (RpnOperator) rpn.get(token.getOpIndex());
                    // The true-branch jump lands on the first element of the false branch, just
                    // after the CondFalse op.
                    opFunc.condGoto = rpn.size();
                    break;
                case Assignment:

                    // Shunter.push never pops an Assignment, so it stays until the final drain and
                    // applies to the whole right side. For example, '$v1 = $v2 + 1' gives v1, v2,
                    // 1, +, =.
                    opStack.push(token);
                    break;
                default:

                    throw new Exception("Unknown Token type: " + token.toString());
            }
        }

        // Conditionals still open at the end jump past the last element emitted by this flush.
        shunter.flush(false);
        while (condStack.size() > 0) {
            opFunc = (RpnOperator) rpn.get((condStack.pop()).getOpIndex());
            opFunc.condGoto = rpn.size();
        }

        // A leftover '(' or an unpaired CondTrue is an error; any other remaining operator is
        // emitted in stack order.
        while (opStack.size() != 0) {
            token = opStack.pop();
            if (StringUtils.equals(token.getStrValue(), "(")) {
                throw new Exception("Unmatched perentheses: " + expression);
            }
            if (token.elementType == ElementType.CondTrue) {
                throw new Exception("False condidtion missing from condition expression");
            }
            rpn.add(tokeniser.CreateOperator(token));
        }

        return compiledExpression;

    }

    /**
     * Demo that compiles sample formulas and runs two of them against an ExecutionContext with
     * variables set.
     */
    public static void main(String[] args) throws Exception {
        Compile("$REPORT_END_DATE < $v2");
        Compile("if( ( $V1 =   'true'   ) ,   '法人或其他组织保证担保'   ,   0   ) +   0   + if( ( $V2 =   'true'   ) ,   '自然人保证担保'   ,   0   ) +   0   + if( ( $V3 =   'true'   ) ,   '抵押或质押担保'   ,   0   ) ");
        CompiledExpression ce = Compile(" $v1 = count($v2) ");
        ExecutionContext context = new ExecutionContext();
        context.setVariable("v1", 2);
        context.setVariable("v2", new String[]{"1", "2"});
        ce.execute(context);
        CompiledExpression ce3 = Compile(" $v1 = ($v2 - $v3) /  ( $v3  +v4) ");
        ce3.getDenominatorVariable();
        ExecutionContext context3 = new ExecutionContext();
        context3.setVariable("v1", 1);
        context3.setVariable("v2", 2);
        context3.setVariable("v3", 0);
        RpnOperand res3 = ce3.execute(context3);
        System.out.print(res3 != null ? res3.getStrValue() : "");

    }

    /**
     * Collects the distinct names that follow '$', in first-seen order and without the '$', then
     * drops names the formula defines with let. A name ends at whitespace, a parenthesis, a comma,
     * + - * / or '[', or at the end of the text; e.g. '$a+$b*($a)' yields [a, b]. Characters such
     * as '=' or '<' do not end a name, and a '$' as the last character yields an empty name.
     */
    public static List<String> getItems(String calcExpr) {

        List<String> varIds = new ArrayList<>();
        int start = calcExpr.indexOf('$');
        int len = calcExpr.length();
        // Reaching the last index without a delimiter takes the rest of the string, including that
        // final character.
        int nextIndex = len - 1;
        do {
            if (start != -1) {
                // 获取一段字 计算公式
                int index = start;
                while (index < len) {
                    char ch = calcExpr.charAt(index);
                    int gindex = -1;
                    if (Character.isWhitespace(ch) || ch == ')' || ch == '(' || ch == ',' || ch == '+'
                            || ch == '-' || ch == '*' || ch == '/' || ch == '[') {
                        // 发现判断条件 添加
                        gindex = index;
                        String itemCode = calcExpr.substring(start + 1, gindex);
                        if (!varIds.contains(itemCode)) {
                            varIds.add(itemCode);
                        }
                        break;
                    } else if (index == nextIndex) {
                        //说明到公式结尾 跳出 直接添加
                        String itemCode = calcExpr.substring(start + 1);
                        if (!varIds.contains(itemCode)) {
                            varIds.add(itemCode);
                        }
                        break;
                    }
                    index++;

                }
                // 下一个出现$ 继续读
                start = calcExpr.indexOf('$', index);
            } else {
                break;
            }
        } while (true);

        // Walking backwards keeps indices of unvisited entries valid while entries are removed.
        for (int i = varIds.size() - 1; i > -1; i--) {
            String item = varIds.get(i);
            // 去掉公式中由 let 定义的变量
            if (definedByLet(calcExpr, item)) {
                varIds.remove(i);
            }
        }
        return varIds;
    }

    /**
     * Matches 'let $' plus the name only when it is followed by the end of the text or a character
     * that is not a letter, digit or '_'. For name 'a', 'let $a := 1' matches but 'let $ab := 1'
     * does not, and the search continues from the next position.
     */
    private static boolean definedByLet(String calcExpr, String item) {
        String key = "let $" + item;
        int pos = calcExpr.indexOf(key);
        while (pos != -1) {
            int end = pos + key.length();
            if (end == calcExpr.length()) {
                return true;
            }
            char c = calcExpr.charAt(end);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return true;
            }
            pos = calcExpr.indexOf(key, pos + 1);
        }
        return false;
    }


    /**
     * Holds the shunting-yard rules over the operator stack it shares with parseTokens. markDepth
     * is the stack size below the first open conditional, or -1 when there is none.
     */
    private static class Shunter {
        private Stack<RpnToken> opStack;
        private List<RpnElement> rpn;
        private ITokeniser tokeniser;
        private int markDepth;

        Shunter(Stack<RpnToken> opStack, ITokeniser tokens, List<RpnElement> rpn) {
            this.opStack = opStack;
            this.tokeniser = tokens;
            this.rpn = rpn;
            this.markDepth = -1;
        }

        /**
         * Only the first conditional sets the mark: on an empty stack the CondTrue makes size 1
         * and markDepth 0, while inside one '(' it becomes 1.
         */
        void mark() {
            if (this.markDepth < 0) {
                this.markDepth = this.opStack.size() - 1;
            }

        }

        /**
         * Pops and emits operators that bind at least as tightly as the new one, e.g. a - b + c
         * gives a b - c +. Popping never crosses a GroupStart, Function or Assignment, nor a
         * CondTrue when the new token is also CondTrue, and an equal-precedence right-associative
         * token stops the popping.
         */
        void push(RpnToken token) throws Exception {
            while (this.opStack.size() != 0) {
                RpnToken stackToken = this.opStack.peek();
                ElementType elementType = stackToken.elementType;
                if (token.precedence <= stackToken.precedence
                        && elementType != ElementType.GroupStart
                        && elementType != ElementType.Function
                        && (elementType != ElementType.Assignment)
                        && (elementType != ElementType.CondTrue || token.elementType != ElementType.CondTrue)) {
                    if (token.association != Association.Right || token.precedence != stackToken.precedence) {
                        stackToken = this.opStack.pop();
                        RpnOperator op = this.tokeniser.CreateOperator(stackToken);
                        this.rpn.add(op);
                        continue;
                    }
                }
                break;
            }

            this.opStack.push(token);
        }

        /**
         * With true, pops everything down to the nearest GroupStart or Function. With false, it
         * also stops at a CondTrue or CondFalse, or when the stack size equals markDepth. The
         * markers themselves are never popped here.
         */
        void flush(boolean calledByGroupEnd) throws Exception {
            while (this.opStack.size() > 0) {
                RpnToken stackToken = this.opStack.peek();
                ElementType elementType = stackToken.elementType;
                if (calledByGroupEnd
                        || this.opStack.size() != this.markDepth
                        && elementType != ElementType.CondTrue
                        && elementType != ElementType.CondFalse) {
                    if (elementType == ElementType.GroupStart
                            || elementType == ElementType.Function) {
                        // For '( C ...' the GroupStart sits at size 1 with markDepth 1, so closing
                        // that group clears the mark and a later conditional can set it again.
                        if (this.opStack.size() == this.markDepth) {
                            this.markDepth = -1;
                        }
                        break;
                    }
                    stackToken = this.opStack.pop();
                    RpnOperator op = this.tokeniser.CreateOperator(stackToken);
                    this.rpn.add(op);
                    continue;
                }
                break;
            }

        }
    }

    private static class FrameState {
        // operands seen in the current function argument
        int operandCount;
        // size of the conditional stack when this frame was saved
        int condDepth;
        /**
         * The call whose arguments are being read, whose argCount the Argument and GroupEnd cases
         * increment; it is null at top level.
         */
        RpnFunction func;

        private FrameState() {
        }
    }


}
