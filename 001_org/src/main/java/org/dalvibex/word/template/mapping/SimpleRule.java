/*
 * Holds one validation rule for a mapped item: a data type, a comparator, min and max bounds, a
 * required count, an error level and message, and an optional condition. checkValue tests a raw
 * string in Java. asCopmlexRule goes through buildComplexCondition to turn the same settings into
 * an XPath 2 expression inside a ComplexRule. readAttributes loads a rule from XML attributes and
 * writeContent writes it back, while ToJsonString and FromJsonString round-trip it as JSON through
 * one shared static mapper. parseCondition lazily splits a "$name cmp(values)" condition into a
 * cached ParsedCondition, and rename rewrites the variable name inside the condition.
 */
package org.dalvibex.word.template.mapping;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.dalvibex.word.template.annotation.DefaultEnum;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.MutableDecimal;

import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;

/**
 * 用于指标有效性检查.
 */
public class SimpleRule implements Cloneable, IItemRule {

  /**
   * Picks the branch used by both checkValue and buildComplexCondition; with Any, checkValue
   * accepts every non-empty value and buildComplexCondition returns null.
   */
  private ContentDataType dataType = ContentDataType.Any;
  /**
   * Converted to MsgLevel by getMsgLevel; Error is the default and is the one level writeContent
   * omits.
   */
  private ErrorLevel errorLevel = ErrorLevel.Error;

  private String errorTarget;
  private String errorMessage;
  /**
   * Written as uie="false" only when false; on reading, any value other than the literal "false"
   * makes it true.
   */
  boolean userInteractive = true;

  /**
   * A value above zero makes an empty value fail checkValue; for non-regex types it also cuts
   * buildComplexCondition down to a presence check only.
   */
  private int minOccurs;
  /**
   * Either "COMPLEX:" followed by a precondition expression, or the "$name cmp(values)" form read
   * by parseCondition.
   */
  private String condition;
  
  private static final Logger logger = Logger.getLogger(SimpleRule.class);
  
  private DataTypeComparator comparator = DataTypeComparator.None;
  private int specialCheck;
  /**
   * Lower bound or single comparand for numeric and length checks; for Regex it holds the pattern
   * itself.
   */
  private String minValue;
  private String maxValue;

  /**
   * Shared by every instance; the static block configures it to skip null properties and ignore
   * unknown ones when reading.
   */
  private static ObjectMapper jsonMapper = new ObjectMapper();
  
  /**
   * Filled on the first parseCondition call and returned as-is afterwards.
   */
  private ParsedCondition parsedCondition;
  private String id;
  /**
   * Keeps XML attributes this class does not recognise so writeContent can emit them again; it
   * also stores the "scenario" value.
   */
  private Map<String, String> extraAttributes;
  
  static {
    // Prints which jar supplied the Jackson mapper; if configuring the mapper throws, the message
    // goes to stderr and the mapper keeps its defaults.
    System.out.println("Jackson: "
        + ObjectMapper.class.getProtectionDomain().getCodeSource().getLocation().toString());
    try {
      jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
      jsonMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    } catch (Throwable e) {
      System.err.println(e.getMessage());
    }
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String value) {
    this.errorMessage = value;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public void setMinOccurs(int value) {
    this.minOccurs = value;
  }

  @DefaultEnum("Error")
  public MsgLevel getMsgLevel() {
    // Infor maps to Note and Warn to Warning; any constant not listed falls through to Error.
    switch (errorLevel) {
      case Fatal:
        return MsgLevel.Fatal;
      case Error:
        return MsgLevel.Error;
      case Warn:
        return MsgLevel.Warning;
      case Infor:
        return MsgLevel.Note;
    }
    return MsgLevel.Error;
  }

  /**
   * Field-by-field comparison that leaves out id, specialCheck and extraAttributes;
   * StringUtils.equals counts two nulls as equal.
   */
  public boolean isEquals(SimpleRule other) {
    if (other == null)
      return false;
    if (this.minOccurs == other.minOccurs && dataType == other.dataType && this.comparator == other.comparator
        && StringUtils.equals(this.errorMessage, other.errorMessage)
        && StringUtils.equals(this.errorTarget, other.errorTarget) && this.userInteractive == other.userInteractive
        && this.errorLevel == other.errorLevel && StringUtils.equals(this.minValue, other.minValue)
        && StringUtils.equals(this.maxValue, other.maxValue) && StringUtils.equals(this.getCondition(), other.getCondition())) {
      return true;
    }
    return false;
  }

  @Deprecated
  public boolean Check(String value, MapItemType mapItem, boolean isXbrlValue) {
    return this.check(value, mapItem, isXbrlValue, null);
  }

  @Deprecated
  public boolean check(String value, MapItemType mapItem, boolean isXbrlValue, SimpleRuleExecutor v) {
    if (mapItem != null) {
      if (v != null && !StringUtils.isEmpty(this.condition)) {
        // 不应该被调用
        logger.error("error call SimpleRule.check. call it from SimpleRuleExecutor");
        return true;
      }
      return this.checkValue(value, mapItem, isXbrlValue, v);
    }
    return true;
  }

  /**
   * Returns true for pass and false for fail, and also passes when mapItem is null or the data
   * type has no branch here.
   */
  boolean checkValue(String value, MapItemType mapItem, boolean isXbrlValue, SimpleRuleExecutor v) {
    MutableInteger mi = new MutableInteger();
    if (mapItem != null) {
      // Empty or null values pass unless minOccurs is positive, so bounds and patterns never apply
      // to empty input.
      if (StringUtils.isEmpty(value)) {
        if (this.minOccurs > 0)
          return false;
        return true;
      }
      ContentDataType dt = dataType;
      if (dt == ContentDataType.Any)
        return true;
      // A value that Decimal.tryParse rejects fails the rule outright.
      if (dt == ContentDataType.Decimal || dt == ContentDataType.Integer) {
        BigDecimal dec = BigDecimal.ONE;
        MutableDecimal decMax = new MutableDecimal();
        if (Decimal.tryParse(value, decMax)) {
          dec = decMax.value;
          // 按指标的基础比例换算后再比较
          if (isXbrlValue && mapItem.getBaseScale().compareTo(BigDecimal.ONE) != 0)
            dec = dec.multiply(mapItem.getBaseScale());
          // Bounds default to 0 and 1 when they do not parse, so In with neither bound set accepts
          // only 0 through 1 inclusive.
          BigDecimal v1 = BigDecimal.ZERO;
          BigDecimal v2 = BigDecimal.ONE;
          if (Decimal.tryParse(minValue, decMax))
            v1 = decMax.value;
          if (Decimal.tryParse(this.maxValue, decMax))
            v2 = decMax.value;
          // In and NotIn use both bounds inclusively; the remaining comparators use only v1, and
          // None falls to default and passes.
          switch (this.comparator) {
            case In:
              if (dec.compareTo(v1) >= 0 && dec.compareTo(v2) <= 0)
                return true;
              return false;
            case NotIn:
              if (dec.compareTo(v1) >= 0 && dec.compareTo(v2) <= 0)
                return false;
              return true;
            case Eq:
              if (dec.compareTo(v1) == 0)
                return true;
              return false;
            case NotEq:
              if (dec.compareTo(v1) != 0)
                return true;
              return false;
            case Gt:
              if (dec.compareTo(v1) > 0)
                return true;
              return false;
            case Lt:
              if (dec.compareTo(v1) < 0)
                return true;
              return false;
            case GtEq:
              if (dec.compareTo(v1) >= 0)
                return true;
              return false;
            case LtEq:
              if (dec.compareTo(v1) <= 0)
                return true;
              return false;
            default:
              return true;
          }
        }
        return false;
      }
      else if (dt == ContentDataType.TextLength || dt == ContentDataType.TextByteLengthGBK
          || dt == ContentDataType.TextByteLengthUTF8) {
        // 字符长度
        int len = value.length();
        if (dt == ContentDataType.TextByteLengthGBK)
          len = value.getBytes(CLRString.GB18030).length;
        else if (dt == ContentDataType.TextByteLengthUTF8)
          len = value.getBytes(CLRString.UTF8).length;
        // A missing bound is open-ended, so In with only maxValue "10" means length at most 10.
        int v1 = Integer.MIN_VALUE;
        int v2 = Integer.MAX_VALUE;
        if (Int32.tryParse(minValue, mi))
          v1 = mi.intValue();
        if (Int32.tryParse(this.maxValue, mi))
          v2 = mi.intValue();

        switch (this.comparator) {
          case In:
            if (len >= v1 && len <= v2)
              return true;
            return false;
          case NotIn:
            if (len >= v1 && len <= v2)
              return false;
            return true;
          case Eq:
            if (len == v1)
              return true;
            return false;
          case NotEq:
            if (len != v1)
              return true;
            return false;
          case Gt:
            if (len > v1)
              return true;
            return false;
          case Lt:
            if (len < v1)
              return true;
            return false;
          case GtEq:
            if (len >= v1)
              return true;
            return false;
          case LtEq:
            if (len <= v1)
              return true;
            return false;
          default:
            return true;
        }
      }
      else if (dt == ContentDataType.Regex) {
        // 正则表达式
        String pattern = this.minValue;
        if (StringUtils.isEmpty(pattern))
          return true;
        try {
          java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
          // 如果允许值有多个，用;分隔，每一个都比较一次
          if (pattern.contains("[；;]") || pattern.contains("(；|;)")) {
            String[] values = StringUtils.split(value, "；;");
            if (values.length == 0)
              return false;
            for (String c : values) {
              // Pieces longer than 400 chars are dumped to stdout, together with the fund code
              // when an executor is present; matching still goes ahead.
              if (c != null && c.length() > 400) {
                // 问题排查
                if (v != null && v.getXbrlBuilder() != null)
                  System.out.println("FUND_CODE:" + v.getXbrlBuilder().getDefaultIdentifier());
                System.out.println(pattern);
                System.out.println(c);
              }
              if (!p.matcher(c + "；").matches())
                return false;
            }
            return true;
          }
          else {
            if (value != null && value.length() > 400) {
              // 问题排查
              if (v != null && v.getXbrlBuilder() != null)
                System.out.println("FUND_CODE:" + v.getXbrlBuilder().getDefaultIdentifier());
              System.out.println(pattern);
              System.out.println(value);
            }
            // matches() needs the whole value to match, not just a substring.
            return p.matcher(value).matches();
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    return true;
  }

  /**
   * Builds a string of 9999 copies of the sample entry, splits it on semicolons and prints the
   * full-match result for each piece, running the same split-and-match path as checkValue.
   */
  public static void main(String[] args) {
    String reg = "^\\s*(按成本估值|按实际利率和摊余成本估值|按公允价值估值|其他估值方法#.+)*\\s*$";
    reg = "^([^#；;]*[^#；;0-9]+[^#；;]*#\\s*-?[0-9,]+(\\.[0-9]{2})?\\s*[；;]\\s*)*$";
    
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(reg);

    String value = "其他估值方法#1111111111111111111111111；";
    String str = "";
    for (int i = 1; i < 10000; i++) {
      str += value;
    }
    System.out.println(1111);
    String [] values = org.apache.commons.lang3.StringUtils.split(str, "；;");
    for (String c : values) {
      System.out.println("["+c+"]");

    boolean b = p.matcher(c+"；").matches();
    System.out.println(b);
    }
  }

  /**
   * 数据类型.
   */
  public ContentDataType getDataType() {
    return dataType;
  }

  /**
   * 数据范围比较符号.
   */
  public DataTypeComparator getComparator() {
    // Treats a null comparator as None.
    return comparator == null ? DataTypeComparator.None : comparator;
  }

  public int getSpecialCheck() {
    return this.specialCheck;
  }

  public void setSpecialCheck(int value) {
    this.specialCheck = value;
  }

  public String getMaxValue() {
    return this.maxValue;
  }

  public String getMinValue() {
    return this.minValue;
  }

  public String ToJsonString() {
    // Serialises through the getters, with nulls skipped; getId and getScenarioCondition are
    // excluded by @JsonIgnore, and any failure yields null.
    try {
      return jsonMapper.writeValueAsString(this);
    } catch (JsonGenerationException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public SimpleRule clone() {
    try {
      // Object.clone is shallow, so the copy shares the same extraAttributes map and cached
      // ParsedCondition.
      return (SimpleRule) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void writeContent(XMLStreamWriter xsw) throws XMLStreamException {
    // Only non-default values are written, and readAttributes starts from field defaults, so
    // omitted attributes read back unchanged. The id field is passed directly rather than through
    // getId.
    xsw.writeStartElement("m", "simpleRule", "http://mapping.word.org/2012/mapping");
    if (this.dataType != null && this.dataType != ContentDataType.Any)
      xsw.writeAttribute("dataType", dataType.toString());
    if (this.comparator != null && this.comparator != DataTypeComparator.None)
      xsw.writeAttribute("comparator", comparator.toString());
    if (this.getSpecialCheck() != 0)
      xsw.writeAttribute("specialCheck", Integer.toString(this.getSpecialCheck()));
    if (!StringUtils.isEmpty(minValue))
      xsw.writeAttribute("minValue", minValue);
    if (!StringUtils.isEmpty(maxValue))
      xsw.writeAttribute("maxValue", maxValue);
    if (this.errorLevel != ErrorLevel.Error)
      xsw.writeAttribute("level", errorLevel.toString());
    MapInfo.writeAttribute(xsw, "id", id);
    if (!StringUtils.isEmpty(this.errorTarget))
      xsw.writeAttribute("et", this.errorTarget);
    if (!StringUtils.isEmpty(this.errorMessage))
      xsw.writeAttribute("em", this.errorMessage);
    if (!StringUtils.isEmpty(condition))
      xsw.writeAttribute("condition", condition);
    if (!this.userInteractive)
      xsw.writeAttribute("uie", "false");
    if (minOccurs != 0)
      xsw.writeAttribute("minOccurs", Integer.toString(this.minOccurs));
    // Extras are written after the known attributes, which keeps unrecognised ones, including
    // "scenario", across a read/write round trip.
    if (extraAttributes != null) {
      for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
        xsw.writeAttribute(entry.getKey(), entry.getValue());
      }
    }
    xsw.writeEndElement();
  }

  /**
   * Enum attributes must match constant names exactly; valueOf throws IllegalArgumentException for
   * unknown names, and that exception is not caught here, since only DataModelException is.
   */
  void readAttributes(XdmElement elem) {
    try {
      for (Node node : elem.getAttributes()) {
        XdmAttribute attr = (XdmAttribute) node;
        String name = attr.getLocalName();
        String value = attr.getInnerText();
        if ("dataType".equals(name)) {
          this.dataType = ContentDataType.valueOf(value);
        }
        else if ("comparator".equals(name)) {
          this.comparator = DataTypeComparator.valueOf(value);
        }
        else if ("minValue".equals(name)) {
          this.minValue = value;
        }
        else if ("maxValue".equals(name)) {
          this.maxValue = value;
        }
        else if ("level".equals(name)) {
          this.errorLevel = ErrorLevel.valueOf(value);
        }
        else if ("et".equals(name)) {
          this.errorTarget = value;
        }
        else if ("em".equals(name)) {
          this.errorMessage = value;
        }
        else if ("uie".equals(name)) {
          this.userInteractive = !"false".equals(value);
        }
        else if ("minOccurs".equals(name)) {
          // A non-integer minOccurs is ignored and the earlier value stays.
          try {
            this.minOccurs = Integer.valueOf(value);
          } catch (Exception e) {
          }
        }
        else if ("condition".equals(name)) {
          // Trimmed so that prefix tests such as startsWith("COMPLEX:") and startsWith("$") see
          // the first real character.
          this.condition = value.trim();
        }
        else if ("id".equals(name)) {
          this.id = value;
        }
        else if ("specialCheck".equals(name)) {
          this.specialCheck = Int32.parse(value.trim(), 0);
        }
        else {
          // The map is created only when the first unrecognised attribute appears.
          if (extraAttributes == null)
            extraAttributes = new HashMap<String, String>();
          extraAttributes.put(name, value);
        }
      }
    } catch (DataModelException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null for empty input or when parsing fails; thanks to the static configuration,
   * unknown JSON properties do not cause a failure.
   */
  public static SimpleRule FromJsonString(String json) {
    if (!StringUtils.isEmpty(json)) {
      try {
        return jsonMapper.readValue(json, SimpleRule.class);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  // 解析后的条件：变量名、比较方式和取值集合
  static class ParsedCondition {

    String targetName;
    ConditionCmpType comparison;
    final Set<String> values = new HashSet<String>();
    boolean hasEmptyValue = false;
    boolean invalid;
    IMapInfo mapInfo;

    @Override
    public String toString() {
      return targetName + " " + comparison + " " + values.toString();
    }

    /**
     * When the set contains the literal word "contains", matching switches to substring mode, and
     * any member found inside the value matches. For example, {contains, access} matches "has
     * access". Otherwise it is exact set membership.
     */
    private boolean matchesContains(String value) {
      if (values.contains("contains")) {
        // in(contains, access)
        for (String v : values) {
          if (value.indexOf(v) >= 0) {
            return true;
          }
        }
      }
      return values.contains(value);
    }

    /**
     * Null is treated as empty and the value is trimmed. For In, an empty value matches only when
     * the set is empty or '' was listed, and a non-empty value goes to matchesContains. NotIn is
     * the reverse, and a non-empty value also passes when the set is empty. Any other comparison
     * returns false.
     */
    boolean matches2(String value) {
      value = value != null ? value.trim() : "";
      switch (comparison) {
        case In:
        case In2:
          if (StringUtils.isEmpty(value)) {
            if (this.values.size() == 0 || this.hasEmptyValue) {
              return true;
            }
          }
          else {
            return matchesContains(value);
          }
          break;
        case NotIn:
        case NotIn2:
          if (StringUtils.isEmpty(value)) {
            if (this.values.size() == 0 || this.hasEmptyValue) {
              return false;
            }
            return true;
          }
          else {
            if (values.size() == 0)
              return true;
            return !matchesContains(value);
          }
        default:
          return false;
      }
      return false;
    }
  }

  /**
   * Scans the text once: each '$' resets the name start, the first space after it ends the name
   * and starts the comparator, the first '(' ends the comparator and starts the arguments, and the
   * first ')' ends them. For example, "$x in('a','')" gives target "x", comparator text "in",
   * values {a} and hasEmptyValue true.
   */
  ParsedCondition parseCondition() {
    if (parsedCondition == null && !StringUtils.isEmpty(condition)) {
      ParsedCondition pc = new ParsedCondition();
      // Cached before parsing, so an invalid result is also returned on later calls without
      // parsing again.
      parsedCondition = pc;
      int nameStart = -1;
      int nameStop = -1;
      int cmpStart = -1;
      int cmpStop = -1;
      int argsStart = -1;
      int argsStop = -1;
      // Rewrites the condition field itself, so getCondition returns the "$"-prefixed form from
      // then on.
      if (condition.startsWith("_GBC_")) {
        // 补全变量前缀
        condition = "$" + condition;
      }
      int size = condition.length();
      for (int i = 0; i < size; i++) {
        char ch = condition.charAt(i);
        if (ch == '$') {
          nameStart = i + 1;
        }
        if (ch == ' ' && nameStop == -1 && nameStart != -1) {
          nameStop = i;
          if (cmpStart == -1)
            cmpStart = i + 1;
        }
        if (ch == '(' && argsStart == -1) {
          argsStart = i + 1;
          cmpStop = i;
        }
        if (ch == ')' && argsStop == -1) {
          argsStop = i;
        }
      }
      // If any marker is missing, the result is flagged invalid and logged, with targetName and
      // comparison left null.
      if (nameStart == -1 || nameStop == -1 || cmpStart == -1 || cmpStop == -1 || argsStart == -1
          || argsStop == -1) {
        pc.invalid = true;
        logger.error("SimpleRule.condition error:  " + condition);
        return pc;
      }
      pc.targetName = condition.substring(nameStart, nameStop).trim();
      pc.comparison = ConditionCmpType.parse(condition.substring(cmpStart, cmpStop).trim());

      String arg = condition.substring(argsStart, argsStop);
      // In quoted mode only text between a matching pair of quotes is kept, so commas and spaces
      // outside quotes are dropped. The other quote character inside a value is kept as text, and
      // an empty pair sets hasEmptyValue.
      if (arg.contains("\"") || arg.contains("'")) {
        boolean inValue = false;
        char beginChar = '"';
        StringBuilder buffer = new StringBuilder();
        for (int i = 0, charLen = arg.length(); i < charLen; i++) {
          char ch = arg.charAt(i);
          if ((ch == '\'' || ch == '"') && (i == 0 || inValue == false)) {
            // 开始
            beginChar = ch;
            inValue = true;
            buffer.setLength(0);
          }
          else if (inValue && ch == beginChar) {
            inValue = false;
            if (buffer.length() > 0) {
              pc.values.add(buffer.toString());
              buffer.setLength(0);
            }
            else {
              pc.hasEmptyValue = true;
            }
          }
          else {
            if (inValue)
              buffer.append(ch);
          }
        }
      }
      else {
        // StringUtils.split drops empty tokens, and the pieces are not trimmed, so "a, b" yields
        // "a" and " b".
        String[] vals = StringUtils.split(arg, ',');
        for (String v : vals) {
          pc.values.add(v);
        }
      }
      // The values are still filled in, but an unrecognised comparison or a blank name marks the
      // whole condition invalid.
      if (pc.comparison == ConditionCmpType.None || StringUtils.isEmpty(pc.targetName)) {
        pc.invalid = true;
        logger.error("SimpleRule.condition error:  " + condition);
      }
    }
    return parsedCondition;
  }

  @JsonIgnore
  public String getId() {
    // Created on first use as "C" plus the 32 hex digits of a random UUID, then stored so later
    // calls and the ComplexRule share it.
    if (StringUtils.isEmpty(id)) {
      id = "C" + UUID.randomUUID().toString().replace("-", "");
    }
    return id;
  }

  // 生成 XPath2 形式的检查表达式，如:
  // if (not(empty( $x) or string-length($x) eq 0 ) then (xs:decimal($x) ge 0 and xs:decimal($x) le 1 ) else true()
  private String buildComplexCondition(MapItemType mapItem, ComplexRule rule, MappingMarker context) {
    MutableInteger mi = new MutableInteger();
    if (mapItem != null) {

      StringBuilder calc = new StringBuilder();
      // xpath2 语法
      String var = "$" + mapItem.getName();
      calc.append("not(empty( ").append(var).append(") or string-length(").append(var).append(")"
          + " eq 0 ) ");
      String varOK = calc.toString();
      // A required non-regex rule checks only for presence and skips the range comparison. Regex
      // rules are handled below, where presence is checked only when the pattern is empty.
      if (minOccurs > 0 && dataType != ContentDataType.Regex) {
        rule.em = StringUtils.isEmpty(errorMessage) ? mapItem.toString() + "必填" : errorMessage;
        return varOK;
      }

      ContentDataType dt = dataType;
      if (dt == ContentDataType.Any) {
        return null;
      }
      if (dt == ContentDataType.Decimal || dt == ContentDataType.Integer) {
        calc.setLength(0);
        calc.append("if (").append(varOK).append(") then (");

        String cmp = "xs:decimal(" + var + ")";
        MutableDecimal decMax = new MutableDecimal();

        // Uses the same 0 and 1 defaults as checkValue but no base scaling. For example, In with
        // bounds 0 and 100 on $a yields "if (...) then (xs:decimal($a) ge 0 and xs:decimal($a) le
        // 100 ) else true()".
        BigDecimal v1 = BigDecimal.ZERO;
        BigDecimal v2 = BigDecimal.ONE;
        if (Decimal.tryParse(this.minValue, decMax))
          v1 = decMax.value;
        if (Decimal.tryParse(this.maxValue, decMax))
          v2 = decMax.value;

        switch (comparator) {
          case In:
            calc.append(cmp).append(" ge ").append(v1).append(" and ");
            calc.append(cmp).append(" le ").append(v2);
            break;
          case NotIn:
            // NotIn is written as the complement of In's inclusive range.
            calc.append(cmp).append(" lt ").append(v1).append(" or ");
            calc.append(cmp).append(" gt ").append(v2);
            break;
          case Eq:
            calc.append(cmp).append(" eq ").append(v1);
            break;
          case NotEq:
            calc.append(cmp).append(" ne ").append(v1);
            break;
          case Gt:
            calc.append(cmp).append(" gt ").append(v1);
            break;
          case Lt:
            calc.append(cmp).append(" lt ").append(v1);
            break;
          case GtEq:
            calc.append(cmp).append(" ge ").append(v1);
            break;
          case LtEq:
            calc.append(cmp).append(" le ").append(v1);
            break;
          default:
            calc.append(" true() ");
            break;
        }
        rule.em = StringUtils.isEmpty(errorMessage) ? mapItem.toString() + "不满足有效性检查" : errorMessage;
        calc.append(" ) else true()");
        return calc.toString();
      }
      else if (dt == ContentDataType.TextLength || dt == ContentDataType.TextByteLengthGBK
          || dt == ContentDataType.TextByteLengthUTF8) {
        // 字符长度
        String cmp = "string-length(" + var + ")";
        // The byte variants call a sql:string-length function with 'byte' and an encoding name,
        // while checkValue's GBK variant encodes with GB18030.
        if (dt == ContentDataType.TextByteLengthGBK)
          cmp = "sql:string-length(" + var + ",'byte','GBK')";
        else if (dt == ContentDataType.TextByteLengthUTF8)
          cmp = "sql:string-length(" + var + ",'byte','UTF-8')";

        calc.setLength(0);
        calc.append("if (").append(varOK).append(") then (");
        // Open bounds are emitted as the int extremes, for example "ge -2147483648".
        int v1 = Integer.MIN_VALUE;
        int v2 = Integer.MAX_VALUE;
        if (Int32.tryParse(minValue, mi))
          v1 = mi.intValue();
        if (Int32.tryParse(this.maxValue, mi))
          v2 = mi.intValue();

        switch (comparator) {
          case In:
            calc.append(cmp).append(" ge ").append(v1).append(" and ");
            calc.append(cmp).append(" le ").append(v2);
            break;
          case NotIn:
            calc.append(cmp).append(" lt ").append(v1).append(" or ");
            calc.append(cmp).append(" gt ").append(v2);
            break;
          case Eq:
            calc.append(cmp).append(" eq ").append(v1);
            break;
          case NotEq:
            calc.append(cmp).append(" ne ").append(v1);
            break;
          case Gt:
            calc.append(cmp).append(" gt ").append(v1);
            break;
          case Lt:
            calc.append(cmp).append(" lt ").append(v1);
            break;
          case GtEq:
            calc.append(cmp).append(" ge ").append(v1);
            break;
          case LtEq:
            calc.append(cmp).append(" le ").append(v1);
            break;
          default:
            calc.append(" true() ");
            break;
        }
        rule.em = StringUtils.isEmpty(errorMessage) ? mapItem.toString() + "长度不符合要求" : errorMessage;
        calc.append(" ) else true()");
        return calc.toString();
      }
      else if (dt == ContentDataType.Regex) {
        // 正则表达式
        String pattern = this.minValue;
        // With no pattern, a required rule reduces to the presence test; otherwise no expression
        // is produced.
        if (StringUtils.isEmpty(pattern)) {
          if (this.minOccurs > 0) {
            rule.em = StringUtils.isEmpty(errorMessage) ? mapItem.toString() + "必填" : errorMessage;
            return varOK;
          }
          else {
            return null;
          }
        }
        try {
          // Java compiles the pattern only to validate it. It is then embedded as an XPath string
          // literal with single quotes doubled, so a'b becomes 'a''b'. If compilation fails, the
          // error is printed and null is returned.
          Pattern.compile(pattern);
          rule.em = StringUtils.isEmpty(errorMessage) ? mapItem.toString() + "格式错误" : errorMessage;
          calc.setLength(0);
          calc.append("if (").append(varOK).append(") then (");
          calc.append(" matches(").append(var).append(", '").append(pattern.replace("'", "''")).append("')");
          calc.append(" ) else true()");
          return calc.toString();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Copies the id, generating it if needed, and the message level. Only a "COMPLEX:" condition,
   * matched case-insensitively, becomes a precondition; "$name cmp(values)" conditions are not
   * carried over. Returns null when buildComplexCondition produced no expression.
   */
  public ComplexRule asCopmlexRule(MapItemType mapItem) {
    ComplexRule rule = new ComplexRule();
    rule.setId(this.getId());
    rule.setMsgLevel(this.getMsgLevel());

    if (!StringUtils.isEmpty(this.getCondition())
        && StringUtils.startsWithIgnoreCase(this.getCondition(), "COMPLEX:")) {
      String text = this.getCondition().substring("COMPLEX:".length());
      Precondition pre = new Precondition();
      pre.setExpression(text);
      rule.addPrecondition(pre);
    }

    String ok = buildComplexCondition(mapItem, rule, new MappingMarker());
    if (ok != null) {
      // 设置条件
      rule.expression = ok;
      return rule;
    }
    return null;
  }

  /**
   * The "COMPLEX:" check here is case-sensitive; substring(8) drops exactly that prefix, and the
   * expression's renaming is left to Precondition.rename.
   */
  public void rename(Map<String, String> map) {
    try {
      String cdt = this.getCondition();
      if (StringUtils.isEmpty(cdt))
        return;

      if (cdt.startsWith("COMPLEX:")) {
        Precondition pre = new Precondition();
        pre.setExpression(cdt.substring(8));
        pre.rename(map);
        this.condition = "COMPLEX:" + pre.getExpression();
        return;
      }

      // For example, with map {x→y}, "$x in(a)" becomes "$y in(a)". A name not found in the map,
      // or a condition with no space after the name, leaves the condition unchanged.
      if (cdt.startsWith("$")) {
        int in = cdt.indexOf(" ");
        if (in <= 0)
          return;
        String name = map.get(cdt.substring(1, in));
        if (name == null)
          return;
        this.condition = "$" + name + cdt.substring(in);
        return;
      }

      // Without a leading "$", the first word is looked up and a "$" is added in the result: "x
      // in(a)" becomes "$y in(a)". A leading space or no space leaves the condition unchanged.
      int in = cdt.indexOf(" ");
      if (in <= 0)
        return;
      String name = map.get(cdt.substring(0, in));
      if (name == null)
        return;
      this.condition = "$" + name + cdt.substring(in);

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @JsonIgnore
  public String getScenarioCondition() {
    String scenario = null;
    // Reads the "scenario" entry that readAttributes collects into extraAttributes; it is not a
    // separate field.
    if (extraAttributes != null) {
      scenario = extraAttributes.get("scenario");
    }
    return scenario;
  }

  public void setScenarioCondition(String value) {
    // An empty value is ignored when no map exists yet; once the map exists, the value is stored
    // even when empty.
    if (!StringUtils.isEmpty(value) || extraAttributes != null) {
      if (extraAttributes == null) {
        extraAttributes = new HashMap<String, String>();
      }
      extraAttributes.put("scenario", value);
    }
  }

}
