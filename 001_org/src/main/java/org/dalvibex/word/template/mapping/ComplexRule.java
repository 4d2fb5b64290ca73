/*
 * ComplexRule holds one checking formula that refers to other mapped items as $name, plus its
 * message level, tolerance radius, comparator, preconditions and any extra XML attributes.
 * parseXml fills it from a complexRule element, and writeContent writes it back, leaving out
 * values still at their defaults. Some queries scan the formula text for $ references and look
 * them up in DocumentMapping to compare cell columns and rows. Others read sign weights from a
 * CompiledExpression that getItemWeigth builds lazily with Parser.Compile; getSubstractItems only
 * reads that cache, so it sees nothing until the expression has been compiled or set. rename
 * rewrites names in the text and passes the map on to each precondition.
 */
package org.dalvibex.word.template.mapping;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.template.annotation.DefaultEnum;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.MutableDecimal;
import org.dalvibex.word.utils.StringHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * Validation rule expressed as a formula over other mapped items ($name references).
 */
public class ComplexRule implements Cloneable, IConditionContainer,IItemRule {
	public static final ComplexRule[] EMPTY_ARRAY = new ComplexRule[0];

	/**
	 * Filled lazily by getId; writeContent and parseXml use the field directly, so writing emits
	 * whatever is stored at that moment.
	 */
	private String id;
	boolean custom;
	@JsonIgnore
	public String Title;
	private ContentDataType contentDataType;

	/**
	 * writeContent omits the level attribute while this is Error, and parseXml leaves this default
	 * when the attribute is absent, so the value survives a round trip.
	 */
	ErrorLevel errorLevel = ErrorLevel.Error;
	String em;
	String expression;
	String remark;

	MapItemType parent;
	static ComplexRule[] EMPTY_RULES = new ComplexRule[0];

	RadiusType radiusType;

	/**
	 * A null radius is treated as zero by getAcceptanceRadius and isEquals, and writeContent
	 * writes it only when it is non-zero.
	 */
	BigDecimal acceptanceRadius;

	private String ruleItem;
	/**
	 * Set by setCompiledExpression or built on demand by getItemWeigth; getSubstractItems reads it
	 * without compiling.
	 */
	CompiledExpression compiledExpression;
	private boolean autoCalc;

	private PrimaryItemCmp comparator = PrimaryItemCmp.Eq;

	private boolean general;
	private boolean disabled;
	/**
	 * Holds null rather than an empty list whenever getPreconditions has been called on an empty
	 * list.
	 */
	private List<Precondition> preconditions;

	private SerialProcessType serialType = SerialProcessType.None;

	private boolean multiValue;

	private MappingMarker properties;
	
	private boolean alwaysCheck;

	/**
	 * Collects attributes parseXml does not recognise, plus named extras such as scenario set
	 * through setUnhandlerAttribute; writeContent writes every entry back as a plain attribute.
	 */
	private Map<String , String > unhandledAttributes;
	
	private  boolean denominatorGt0;

	/**
	 * Returns the rule id, generating a unique one on first access if none is set.
	 */
	@JsonIgnore
	public String getId() {
		if (StringUtils.isEmpty(id)) {
			// A generated id is "C" followed by the 32 hex digits of a random UUID with its dashes
			// removed.
			id = new StringBuilder("C").append(
					UUID.randomUUID().toString().replace("-", ""))
					.toString();
		}
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	

	/**
	 * Returns the column of the first $ reference whose mapped item has a usable cell address, or
	 * -1 when the expression is empty or no reference resolves to a column.
	 */
	public int getColIndex(DocumentMapping mapping) {
		String expr = getExpression();
		if (StringUtils.isEmpty(expr))
			return -1;
		int end0, c;

		end0 = expr.length();
		// Each '$' starts a name that runs to the first delimiter character, or to the end of the
		// text; for "$A+$B" the names tried are "A" and then "B".
		for (c = expr.indexOf("$", 0); c != -1; c = expr.indexOf("$", c + 1)) {
			int c2 = end0;
			for (int j = c + 1; j < expr.length(); j++) {
				switch (expr.charAt(j)) {
				case ' ':
				case '*':
				case '/':
				case '+':
				case '-':
				case ',':
				case ')':
				case '.':
				case ']':
				case '\t':
				case '\r':
				case '\n':
					c2 = j;
					break;
				default:
					break;
				}
				if (c2 != end0)
					break;
			}

			// Characters not in the delimiter list, such as '(' or '>', stay in the name, and the
			// lookup is made with that longer name.
			String ruleName = expr.substring(c + 1, c2);
			IMapInfo info = mapping.getMapping(ruleName);
			if (info != null) {
				String pos = info.getCellAddress();
				int result = StringHelper.getColumnIndexFromCellAddress(pos);
				if (result != -1)
					return result;
			}
		}
		return -1;
	}

	/**
	 * Checks whether the first referenced item with a cell address lies in the same column as the given item.
	 */
	public boolean isVerticalRef(MapItemType result) {
		// Despite its name, rowIndex holds the column of the given item, which is compared with
		// the column of the first resolvable reference.
		int rowIndex = StringHelper
				.getColumnIndexFromCellAddress(result.getCellAddress());
		if (rowIndex == -1)
			return false;
		DocumentMapping mapping = result.getOwnerDocument();
		String expr = getExpression();
		if (StringUtils.isEmpty(expr))
			return false;
		int end0, c;

		end0 = expr.length();
		// The same scan as getColIndex; only the first reference with a column decides the answer,
		// and later references are never compared.
		for (c = expr.indexOf("$", 0); c != -1; c = expr.indexOf("$", c + 1)) {
			int c2 = end0;
			for (int j = c + 1; j < expr.length(); j++) {
				switch (expr.charAt(j)) {
				case ' ':
				case '*':
				case '/':
				case '+':
				case '-':
				case ',':
				case ')':
				case '.':
				case ']':
				case '\t':
				case '\r':
				case '\n':
					c2 = j;
					break;
				default:
					break;
				}
				if (c2 != end0)
					break;
			}

			String ruleName = expr.substring(c + 1, c2);
			IMapInfo info = mapping.getMapping(ruleName);
			if (info != null) {
				String pos = info.getCellAddress();
				int result1 = StringHelper.getColumnIndexFromCellAddress(pos);
				if (result1 != -1) {
					return result1 == rowIndex;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the expression references the given item as $name.
	 * If positive is given, it receives whether the item is added (weight 1).
	 */
	public boolean hasDetailItem(String itemRuleName, MutableBoolean positive) {
		String expr = getExpression();
		if (StringUtils.isEmpty(expr) || StringUtils.isEmpty(itemRuleName)) {
			return false;
		}
		int c = expr.indexOf(itemRuleName);
		// A match at index 0 ends the loop, since no '$' can come before it. Later matches are
		// found by plain substring search, and each hit needs '$' before it and no name character
		// after it.
		while (c > 0) {
			int end = c + itemRuleName.length();
			if (expr.charAt(c - 1) == '$'
					&& (end == expr.length() || !isNameChar(expr.charAt(end)))) {
				if (positive != null) {
					// The weight comes from the compiled expression, so positive becomes false
					// both for a subtracted item and when the item cannot be found or the
					// expression fails to compile.
					int weight = getItemWeigth(itemRuleName);
					positive.setValue(1 == weight);
				}
				return true;
			}
			// The search restarts after the whole match, so overlapping occurrences of the name
			// are not examined.
			c = expr.indexOf(itemRuleName, c + itemRuleName.length());
		}
		return false;
	}

	public BigDecimal getAcceptanceRadius() {
		return acceptanceRadius == null ? BigDecimal.ZERO : acceptanceRadius;
	}

	public RadiusType getRadiusType() {
		return radiusType;
	}

	@JsonIgnore
	public String getRuleItem() {
		return this.ruleItem;
	}

	public void setRuleItem(String value) {
		this.ruleItem = value;
	}

	public void setParent(MapItemType value) {
		parent = value;
	}

	public MapItemType getParent() {
		return parent;
	}

	public CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}

	/**
	 * Returns 1 if the named variable is added, -1 if it is subtracted, 0 if it is not found.
	 * Compiles the expression on first use.
	 */
	public int getItemWeigth(String name) {
		if (compiledExpression == null) {
			// On a compile failure the stack trace is printed and the field stays null, so the
			// next call tries to compile again and this call returns 0.
			try {
				compiledExpression = Parser.Compile(getExpression());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (compiledExpression != null) {
			return getItemWeightIn(compiledExpression, name);
		}
		return 0;
	}

	/**
	 * Returns the names of variables preceded by a minus sign in the compiled expression.
	 */
	public List<String> getSubstractItems() {
		List<String> items = new ArrayList<String>();
		// Without a prior compile the result is an empty list, even when the text contains
		// subtractions.
		if (compiledExpression != null) {
			return collectSubtractItems(compiledExpression, items);
		}
		return items;
	}

	/**
	 * Walks the tree from the last child to the first and recurses into groups, so names come out
	 * in reverse order; for "$A-$B-$C" the list is [C, B], and a name subtracted twice appears
	 * twice.
	 */
	private List<String> collectSubtractItems(IExpression parent,
			List<String> items) {

		if (parent.getChildren() != null) {
			// A variable is checked against the operator just before it, so a variable at index 0
			// is never collected. Example: for "$A-$B+$C" only B is collected.
			for (int i = parent.getChildren().size() - 1; i > -1; i--) {
				IExpression child = parent.getChildren().get(i);
				if (child instanceof FormulaVar) {
					FormulaVar var = (FormulaVar) child;
					IExpression lastItem = i > 0 ? parent.getChildren().get(i - 1) : null;
					if (lastItem instanceof FormulaOperator) {

						String sign = ((FormulaOperator) lastItem).getSign();
						if ("-".equals(sign)) {
							items.add(var.getName());
						}
					}
				} else if (child.getChildren() != null) {
					collectSubtractItems(child, items);
				}
			}
		}
		return items;
	}

	@SuppressWarnings("unused")
	private int getItemWeightIn(IExpression parent, String name) {
		if (parent.getChildren() != null && name != null) {
			for (int i = parent.getChildren().size() - 1; i > -1; i--) {
				IExpression child = parent.getChildren().get(i);
				if (child instanceof FormulaVar) {
					FormulaVar var = (FormulaVar) child;
					if (name.equals(var.getName())) {
						if (i == 0)
							return 1;
						IExpression lastItem = parent.getChildren().get(i - 1);
						if (lastItem instanceof FormulaOperator) {

							String sign = ((FormulaOperator) lastItem).getSign();
							if ("+".equals(sign))
								return 1;
							if ("-".equals(sign))
								return -1;
						}

					}
				} else if (child.getChildren() != null) {
					int c = getItemWeightIn(child, name);
					// A nested result of 0 means not found in that group, so the search goes on
					// among earlier children.
					if (c != 0)
						return c;
				}
			}
		}
		return 0;
	}

	public void setCompiledExpression(CompiledExpression value) {
		compiledExpression = value;
	}

	@JSONField(name = "expr")
	@JsonProperty(value = "expr")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String value) {
		expression = value;
	}

	@JsonIgnore
	public boolean isAutoCalc() {
		return autoCalc;
	}

	/**
	 * Compares only the fields that shape the check and its message; id, custom, autoCalc,
	 * ruleItem, serialType, multiValue, alwaysCheck, denominatorGt0, extra attributes and parent
	 * are ignored. Radii compare by value, so 1.0 equals 1.00 and null equals 0.
	 */
	public boolean isEquals(ComplexRule other) {
		if (other == null)
			return false;
		if (this == other)
			return true;
		if (radiusType != other.radiusType)
			return false;
		if (!StringUtils.equals(Title, other.Title))
			return false;
		if (contentDataType != other.contentDataType)
			return false;
		if (errorLevel != other.errorLevel)
			return false;
		if (!StringUtils.equals(em, other.em))
			return false;
		if (comparator != other.comparator)
			return false;
		if (general != other.general)
			return false;
		if (disabled != other.disabled)
			return false;
		if (getAcceptanceRadius().compareTo(other.getAcceptanceRadius()) != 0)
			return false;
		if (!StringUtils.equals(expression, other.expression))
			return false;

		return preconditionsMatch(other);
	}

	/**
	 * Sizes must match and each precondition here must match some precondition there through
	 * ignoreNsMatches. Matching is not one-to-one, so [p, p] against [p, q] passes when p matches
	 * p.
	 */
	private boolean preconditionsMatch(ComplexRule other) {
		List<Precondition> cTions = getPreconditions();
		List<Precondition> oCtions = other.getPreconditions();
		// getPreconditions turns empty lists into null, so an empty list and a null list count as
		// equal here.
		if (cTions == null && oCtions == null)
			return true;

		if (cTions == null || oCtions == null)
			return false;
		if (cTions.size() != oCtions.size())
			return false;

		for (Precondition item : cTions) {
			boolean finded = false;
			for (Precondition other2 : oCtions) {
				if (item.ignoreNsMatches(other2)) {
					finded = true;
				}
			}
			if (!finded)
				return false;
		}
		return true;
	}

	@Override
	public ComplexRule clone() {
		try {
			// super.clone copies every field shallowly; only the precondition list is rebuilt, and
			// addPrecondition points each cloned precondition's container at the new rule. The
			// unhandledAttributes map and the compiled expression stay shared with the original.
			ComplexRule rule = (ComplexRule) super.clone();
			if (rule.preconditions != null) {
				rule.preconditions = new ArrayList<Precondition>();
				for (Precondition p : preconditions) {
					rule.addPrecondition(p.clone());
				}
			}

			return rule;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@JsonIgnore
	public String getCaption() {
		// Title wins over em; the result is null when both are empty.
		if (!StringUtils.isEmpty(Title)) {
			return Title;
		}
		if (!StringUtils.isEmpty(em)) {
			return em;
		}
		return null;
	}

	@DefaultEnum("Error")
	public MsgLevel getMsgLevel() {
		// ErrorLevel values not listed here fall back to MsgLevel.Error.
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

	public void setMsgLevel(MsgLevel value) {
		// A MsgLevel not listed here becomes Warn, unlike getMsgLevel, whose fallback is Error; a
		// null value throws from the switch.
		switch (value) {
		case Note:
			errorLevel = ErrorLevel.Infor;
			break;
		case Warning:
			errorLevel = ErrorLevel.Warn;
			break;
		case Error:
			errorLevel = ErrorLevel.Error;
			break;
		case Fatal:
			errorLevel = ErrorLevel.Fatal;
			break;
		default:
			errorLevel = ErrorLevel.Warn;
		}
	}

	@JSONField(name = "cmp")
	@JsonProperty(value = "cmp")
	@JsonIgnore
	public PrimaryItemCmp getComparator() {
		return comparator;

	}

	/**
	 * @return the general
	 */
	public boolean isGeneral() {
		return general;
	}

	public boolean isDisabled() {
		return disabled;
	}

	@JsonIgnore
	public boolean isCustom() {
		return this.custom;
	}

	public void setCustom(boolean value) {
		custom = value;
	}

	/**
	 * Writes attributes only when they differ from the defaults that parseXml assumes, followed by
	 * the extra attributes and then one child element per precondition.
	 */
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m", "complexRule",
				"http://mapping.word.org/2012/mapping");
		MapInfo.writeAttribute(writer, "comparator", comparator.toString());
		if (!StringUtils.isEmpty(Title))
			MapInfo.writeAttribute(writer, "title", Title);
		if (errorLevel != ErrorLevel.Error)
			MapInfo.writeAttribute(writer, "level", errorLevel.toString());
		if (custom)
			MapInfo.writeAttribute(writer, "custom", "true");
		if (disabled)
			MapInfo.writeAttribute(writer, "disabled", "true");
		if (!StringUtils.isEmpty(em))
			MapInfo.writeAttribute(writer, "em", em);
		MapInfo.writeAttribute(writer, "test", expression);

		MapInfo.writeAttribute(writer, "id", id);
		if (acceptanceRadius != null
				&& BigDecimal.ZERO.compareTo(acceptanceRadius) != 0)
			MapInfo.writeAttribute(writer, "radius", acceptanceRadius.toString());

		// The radius type is written as its numeric value, which parseXml reads back through
		// RadiusType.parse.
		if (radiusType != null && radiusType != RadiusType.Absolute)
			MapInfo.writeAttribute(writer, "radiusType", Integer
					.toString(getRadiusType().value()));
		if (general)
			MapInfo.writeAttribute(writer, "general", "true");

		// Flags written as "1" are read back through XmlBoolean.valueOf in parseXml.
		if (autoCalc)
			MapInfo.writeAttribute(writer, "autoCalc", "1");
		if (!StringUtils.isEmpty(ruleItem))
			MapInfo.writeAttribute(writer, "rule_item", ruleItem);
		if (getSerialType() != SerialProcessType.None)
			MapInfo.writeAttribute(writer, "serialType",
					Integer.toString(getSerialType().value()));
		if (multiValue)
			MapInfo.writeAttribute(writer, "multiValue", "1");
		
		if (this.alwaysCheck)
			MapInfo.writeAttribute(writer, "alwaysCheck", "1");
		
		if (this.isDenominatorGt0())
			MapInfo.writeAttribute(writer, "denoGt0", "true");
		
		if(unhandledAttributes!=null){
			for(Map.Entry<String, String> attr:unhandledAttributes.entrySet()){
				MapInfo.writeAttribute(writer, attr.getKey(), attr.getValue());
			}
		}
		IConditionContainer icc = this;
		if (icc.getPreconditions() != null
				&& icc.getPreconditions().size() > 0) {
			for (Precondition p : icc.getPreconditions()) {
				p.writeContent(writer);
			}
		}
		writer.writeEndElement();
	}

	@SuppressWarnings("static-access")
	void parseXml(XdmNode node) {
		try {
			for (Node attr : node.getAttributes()) {
				// interned so that the identity comparisons below work
				String attrName = ((XdmAttribute) attr).getLocalName().trim()
						.intern();
				String value = ((XdmAttribute) attr).getInnerText();
				if ("comparator" == attrName || "comparator".equals(attrName)) {
					comparator = PrimaryItemCmp.valueOf(value);
				} else if ("level" == attrName || "level".equals(attrName)) {
					errorLevel = ErrorLevel.valueOf(value);
				}
				else if ("em" == attrName || "em".equals(attrName))
					em = value;
				else if ("title" == attrName || "title".equals(attrName))
					Title = value;
				else if ("test" == attrName || "test".equals(attrName))
					expression = value;
				else if ("id" == attrName || "id".equals(attrName))
					id = value;
				else if ("custom" == attrName || "custom".equals(attrName)) {
					custom = XmlBoolean.valueOf(value);
				} else if ("radius" == attrName || "radius".equals(attrName)) {
					// A radius that does not parse becomes zero rather than keeping its previous
					// value.
					MutableDecimal d = new MutableDecimal();
					BigDecimal result = BigDecimal.ZERO;
					if (Decimal.tryParse(value, d))
						result = d.value;
					acceptanceRadius = result;
				} else if ("radiusType" == attrName
						|| "radiusType".equals(attrName)) {
					// A radiusType that does not parse is handed to RadiusType.parse as 0.
					MutableInt result = new MutableInt();
					int temp = 0;
					if (Int32.tryParse(value, result))
						temp = result.intValue();
					radiusType = RadiusType.parse(temp);
				} else if ("general" == attrName || "general".equals(attrName)) {
					general = XmlBoolean.valueOf(value);
				}
				else if ("disabled" == attrName || "disabled".equals(attrName))
					disabled = XmlBoolean.valueOf(value);
				else if ("serialType" == attrName
						|| "serialType".equals(attrName))
					serialType = SerialProcessType.parse(value);
				else if ("autoCalc" == attrName)
					autoCalc = XmlBoolean.valueOf(value);
				else if ("rule_item" == attrName)
					ruleItem = value;
				else if ("multiValue" == attrName)
					multiValue = XmlBoolean.valueOf(value);
				else if ("alwaysCheck" == attrName)
					this.alwaysCheck = XmlBoolean.valueOf(value);
				else if ("denoGt0".equals(attrName))
					this.denominatorGt0 = XmlBoolean.valueOf(value);
				else{
					if(unhandledAttributes==null){
						unhandledAttributes = new HashMap<String,String>();
					}
					unhandledAttributes.put(attrName, value);
				}

			}
		} catch (DataModelException e) {
			// A DataModelException stops reading the remaining attributes, but child elements are
			// still processed below.
			e.printStackTrace();
		}

		// without a "test" attribute the expression is taken from the text content
		boolean trySetExpr = StringUtils
				.isEmpty(expression);
		for (XdmNode sub = node.getFirstChild(); sub != null; sub = sub
				.getNextSibling()) {
			if (sub.isElement()) {
				String localName = sub.getLocalName();
				if ("precondition".equals(localName)) {
					Precondition p = new Precondition();
					p.load(sub);
					addPrecondition(p);
				}
			} else if (trySetExpr) {
				if (sub.getNodeNature() == 7) {
					// Text pieces are appended in document order, starting from an empty string.
					expression = (expression == null ? "" : expression) + sub.getInnerText();
				}
			}
		}

	}

	@SuppressWarnings("unused")
	@Override
	@JSONField(name = "preCon")
	@JsonProperty(value = "preCon")
	public List<Precondition> getPreconditions() {
		// Replaces an empty list with null as a side effect, so callers need only a null check.
		if (preconditions != null && preconditions.size() == 0) {
			preconditions = null;
		}
		return preconditions;
	}

	@Override
	public void addPrecondition(Precondition cond) {
		if (preconditions == null) {
			preconditions = new ArrayList<Precondition>();
		}

		if (!preconditions.contains(cond)) {
			preconditions.add(cond);
			cond.container = this;
		}

	}

	public SerialProcessType getSerialType() {
		return serialType;
	}

	/**
	 * Replaces variable names found in the sub-expression according to the given map.
	 */
	void replaceVariables(IExpression parent,Map<String,String> names)
	{
		for(IExpression expr:parent.getChildren())
		{
			if(expr instanceof FormulaVar)
			{
				FormulaVar var=(FormulaVar)expr;
				String newName=names.get(var.getName());
				if(newName!=null){
					// Replacement covers the whole expression, so every $ reference to the old
					// name is replaced, not only this variable node.
					expression=replaceName(this.expression, var.getName(), newName);
				}

			}else if(expr.getChildren()!=null)
			{
				replaceVariables(expr,names);
			}
			
		}
	}

	private static boolean isNameChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_';
	}

	private static String replaceName(String text, String oldName, String newName) {
		// Keeps the '$' and replaces only a whole name; for text "$A+$AB", old "A" and new "X",
		// the match at 0 is followed by '+' and becomes "$X", while the match at 3 is followed by
		// 'B' and is skipped, giving "$X+$AB".
		String token = "$" + oldName;
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int c = text.indexOf(token);
		while (c != -1) {
			int end = c + token.length();
			if (end == text.length() || !isNameChar(text.charAt(end))) {
				sb.append(text, from, c + 1).append(newName);
				from = end;
			}
			c = text.indexOf(token, end);
		}
		return sb.append(text.substring(from)).toString();
	}

	/**
	 * The parameter shadows the field, so the field is reached through this.expression. The text
	 * is compiled afresh and the cache is not used.
	 */
	public void rename(Map<String,String> expression) {
		try {
			CompiledExpression e = Parser.Compile(getExpression());
			if (e.getChildren() != null) {
				for (IExpression expr : e.getChildren()) {
					// Names are replaced in tree order on the current text, so renames can chain:
					// with A→B and B→C, "$A+$B" first becomes "$B+$B", and then every "$B" becomes
					// "$C".
					if (expr instanceof FormulaVar) {
						FormulaVar var = (FormulaVar) expr;
						String newName = expression.get(var.getName());
						if (newName != null) {
							this.expression = replaceName(
									this.expression, var.getName(), newName);
						}

					} else if (expr.getChildren() != null) {
						replaceVariables(expr, expression);
					}

				}
			}
		} catch (Exception e) {
			// If compiling fails the expression is left as it was, but the preconditions below are
			// still renamed.
			e.printStackTrace();
		}
		
		if(preconditions!=null){
			for(Precondition d:preconditions){
				d.rename(expression);
			}
		}
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	@JsonIgnore
	public MappingMarker getProperties() {
		return properties;
	}

	public void setProperties(MappingMarker value) {
		properties = value;
	}

	public boolean isAlwaysCheck() {
		return this.alwaysCheck;
	}

	public void setAlwaysCheck(boolean alwaysCheck) {
		this.alwaysCheck = alwaysCheck;
	}
	
	public boolean isDenominatorGt0() {
		return denominatorGt0;
	}

	public void setDenominatorGt0(boolean b) {
		this.denominatorGt0 = b;
	}
	
	/**
	 * An empty name is ignored and an empty value removes the entry, so the value setters below
	 * can also clear an attribute.
	 */
	public void setUnhandlerAttribute(String unhandlerAttrName,String value){
		if(StringUtils.isEmpty(unhandlerAttrName))
			return;
		if(StringUtils.isEmpty(value)){
			if(unhandledAttributes!=null){
				unhandledAttributes.remove(unhandlerAttrName);
			}
		}else{
			if(unhandledAttributes==null){
				unhandledAttributes = new HashMap<String,String>();
			}
			unhandledAttributes.put(unhandlerAttrName, value);
		}
	}
	
	public String getUnhandlerAttribute(String unhandlerAttrName){
		if(unhandledAttributes==null || unhandlerAttrName ==null){
			return null;
		}else{
			return unhandledAttributes.get(unhandlerAttrName);
		}
	}
	
	@JsonIgnore
	public String getScenarioCondition(){
		return getUnhandlerAttribute("scenario");
	}
	
	public void setScenarioCondition(String value){
		setUnhandlerAttribute("scenario",value);
	}
	
	@JsonIgnore
	public String getCheckResultConcept(){
		return getUnhandlerAttribute("checkResultConcept");
	}
	
	@JsonIgnore
	public void setCheckResultConcept(String value){
		setUnhandlerAttribute("checkResultConcept",value);
	}
	
	@JsonIgnore
	public String getVarianceConcept(){
		return getUnhandlerAttribute("varianceConcept");
	}
	
	@JsonIgnore
	public void setVarianceConcept(String value){
		setUnhandlerAttribute("varianceConcept",value);
	}
	
	@JsonIgnore
	public String getVarianceDescConcept(){
		return getUnhandlerAttribute("varianceDescConcept");
	}
	
	@JsonIgnore
	public void setVarianceDescConcept(String value){
		setUnhandlerAttribute("varianceDescConcept",value);
	}
	
	/**
	 * Compares the row of the given item (or the parent) with the first referenced item in another row.
	 * @return 0 if no such item, -1 if it lies above, 1 if it lies below
	 */
	public int getDetailRowInfo(MapItemType result)
	{
		// Without an explicit item, the rule's parent supplies the reference row.
		if(result==null)
			result=parent;
		if(result==null)
			return 0;
		int rowIndex = StringHelper.getRowIndexFromCellAddress(result.getCellAddress());
		if (rowIndex == -1)
			return 0;
		String expr = getExpression();
		if (StringUtils.isEmpty(expr))
			return 0;
		DocumentMapping mapping = result.getOwnerDocument();
		
		int end0, c;

		end0 = expr.length();
		// References without a row, or in the same row as the item, are skipped; the first
		// reference in another row decides the sign.
		for (c = expr.indexOf("$", 0); c != -1; c = expr.indexOf("$", c + 1)) {
			int c2 = end0;
			for (int j = c + 1; j < expr.length(); j++) {
				switch (expr.charAt(j)) {
				case ' ':
				case '*':
				case '/':
				case '+':
				case '-':
				case ',':
				case ')':
				case '.':
				case ']':
				case '\t':
				case '\r':
				case '\n':
					c2 = j;
					break;
				default:
					break;
				}
				if (c2 != end0)
					break;
			}

			String ruleName = expr.substring(c + 1, c2);
			IMapInfo info = mapping.getMapping(ruleName);
			if (info != null) {
				int n1 = StringHelper.getRowIndexFromCellAddress(info.getCellAddress());
				if(n1==-1)continue;
				if(n1==rowIndex)
					continue;
				// For an item in row 5 and a first differing reference in row 3, v is -2 and the
				// result is -1.
				int v = n1-rowIndex;
				return v<0?-1:1;

			}
		}
		return 0;
	}
}
