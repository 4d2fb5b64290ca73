/*
 * Represents a function-call node in a formula. Calls is a static table of five known functions,
 * each with a full fn: name and a short alias. Parse looks up either form and returns the shared
 * table instance itself. getText shows the alias when there is one, otherwise the full name.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 函数调用。
 */
public class FunctionCall extends Expression {

    public String FunctionName;

    /**
     * Stays 0 unless the three-argument constructor is used.
     */
    public int ArgCount;

    private String aliasName;

    public String getAliasName() {
        return this.aliasName;
    }


    /**
     * 初始化 FunctionCall 类实例。
     *
     * @param funcName 函数名称。
     */
    public FunctionCall(String funcName, RpnToken rpnToken) {
        super(rpnToken);
        this.FunctionName = funcName;
    }

    public String getFunctionName() {
        return this.FunctionName;
    }

    /**
     * 初始化 FunctionCall 类实例。
     *
     * @param funcName 函数名称。
     */
    public FunctionCall(String funcName, int argCount, RpnToken rpnToken) {
        super(rpnToken);
        this.FunctionName = funcName;
        this.ArgCount = argCount;
    }

    /**
     * 设置别名。
     *
     * @param alias 别名。
     */
    public FunctionCall Alias(String alias) {
        // Returns this so that an alias can be chained onto construction, as the static table
        // entries do.
        this.aliasName = alias;
        return this;
    }

    /**
     * 初始化 FunctionCall 类实例。
     *
     * @param rpnToken 标识。
     */
    public FunctionCall(RpnToken rpnToken) {
        // The function name is taken from the token's string value, and is null when the token is
        // null.
        super(rpnToken);
        if (rpnToken != null)
            this.FunctionName = rpnToken.getStrValue();
        else
            this.FunctionName = null;
    }


    /**
     * 复制函数名称和别名。
     *
     * @return FunctionCall
     */
    @Override
    public FunctionCall CloneNew() {
        // Copies the name and alias only. ArgCount stays 0 and the token is null.
        FunctionCall fc = new FunctionCall(this.FunctionName, (RpnToken) null);
        fc.aliasName = this.aliasName;
        return fc;
    }


    /**
     * Matches the alias first, then the full name, and returns the shared entry, not a copy. For
     * example, Parse("trunc") gives the fn:floor entry. Unknown names give null.
     */
    public static FunctionCall Parse(String functionName) {
        for (FunctionCall func : Calls) {
            if (StringUtils.equals(func.getAliasName(), functionName)
                    || StringUtils.equals(func.FunctionName, functionName))
                return func;
        }
        return null;
    }


    /**
     * These entries are declared above the static block, so static initialisation has already
     * created them when the block adds them to Calls.
     */
    static FunctionCall absCall = new FunctionCall("fn:abs", 1, null).Alias("abs");
    static FunctionCall lengthCall = new FunctionCall("fn:string-length", 1,
            null).Alias("length");
    static FunctionCall trimCall = new FunctionCall("fn:normalize-space", 1,
            null).Alias("trim");
    static FunctionCall truncCall = new FunctionCall("fn:floor", 1, null)
            .Alias("trunc");
    static FunctionCall roundCall = new FunctionCall("fn:round", 1, null)
            .Alias("round");

    public static List<FunctionCall> Calls = new ArrayList<>();

    static {
        Calls.add(absCall);
        Calls.add(lengthCall);
        Calls.add(trimCall);
        Calls.add(truncCall);
        Calls.add(roundCall);
    }


    @Override
    public String getImageKey() {
        return "FunctionCall";
    }

    @Override
    public String getText() {
        // For example, the absCall entry shows "abs( ... )". An entry with no alias shows its full
        // name.
        return (!StringUtils.isEmpty(this.aliasName) ? this.aliasName
                : this.FunctionName) + "( ... )";
    }
}
