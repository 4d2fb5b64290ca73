/*
 * Holds one visibility condition of a template node: a test expression, an id, a description, an
 * error level and an optional ref naming another condition's id. load fills these from an XDM
 * element's attributes, and writeContent writes them back as an m:precondition element.
 * getEffectiveExpression resolves a ref by searching the preconditions of the container and its
 * ancestors. rename rewrites variable names inside the expression through a name dictionary. A
 * precondition must be loaded or set before getEffectiveExpression or rename gives a useful
 * result.
 */
package org.dalvibex.word.template.mapping;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

/**
 * 代表某一个模板节点是否可见的条件(或者XPath)
 * <p>
 * 其对应XML结构如下:
 * <code>
  		&lt;m:precondition test=&quot;@Type='B11'&quot;  desc=&quot;此处填写条件的描述文本&quot; /&gt; 
 * </code>
 * </p>
 *     条目也可以通过引用的方式从其他条目继承前馈条件, 此时通过 <code>ref</code> 属性描述引用的条件条目.
 * 其对应XML结构如下:
 * <code>
 *   	&lt; m:precondition ref=&quot;common1&quot; /&gt;
 *  </code>
*/
public class Precondition implements Cloneable{

	private String id;

	/**
	 * 条件的描述文本
	 */
	String desc;

	public String getId() {
		return id;
	}

	@Override
	public Precondition clone() {
		// Object.clone makes a shallow copy, so the clone shares its compiledExpression and
		// container references with the original.
		Precondition precondition = null;
		try {
			precondition = (Precondition) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return precondition;
	}

	/**
	 * Copies expression, desc, level and ref from pr, but keeps this object's own id, container
	 * and compiledExpression; the result is true in every case.
	 */
	public boolean syncFrom(Precondition pr) {
		this.expression = pr.expression;
		desc = pr.desc;
		this.level = pr.getLevel();
		this.ref = pr.ref;
		return true;
	}
	
	/**
	 * Changed only through setCompiledExpression; setExpression, syncFrom and rename leave it as
	 * it is.
	 */
	CompiledExpression compiledExpression;
	public CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}
	public void setCompiledExpression(CompiledExpression compiledExpression) {
		this.compiledExpression = compiledExpression;
	}
	
	ErrorLevel getLevel()
	{
		return level;
	}


	/**
	 * None is the default, and writeContent omits the level attribute for it, so a condition
	 * loaded without a level writes back without one.
	 */
	private ErrorLevel level = ErrorLevel.None;

	/**
	 * 引用的其他前馈条件的 id, 在上级节点的前馈条件中查找
	 */
	 String ref ;

    /**
     * <precondition  test="data[@Type='B0']"  desc="data"/>
     *
     * @param writer
     *            需要写入XDM文档的 <code>XMLStreamWriter</code>
     * @throws XMLStreamException
     */
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("m", "precondition", "http://mapping.word.org/2012/mapping");
        MapInfo.writeAttribute(writer,"id", this.id);
        MapInfo.writeAttribute(writer,"desc", this.desc);
        MapInfo.writeAttribute(writer,"test", this.expression);
        MapInfo.writeAttribute(writer,"ref", this.ref);

        if (getLevel() != ErrorLevel.None) {
            MapInfo.writeAttribute(writer,"level", level.toString());
        }
        writer.writeEndElement();
    }

    void load(XdmNode node)
    {
        try {
            // Attributes with other local names are ignored. A level text that is not an
            // ErrorLevel constant name makes Enum.valueOf throw IllegalArgumentException, and this
            // catch does not handle that exception.
            for (Node at : node.getAttributes()) {
                XdmAttribute att = (XdmAttribute) at;
                String locName = att.getLocalName();
                String value = att.getInnerText();

                if ("test".equals(locName)) {
                    this.expression = value;
                } else if ("ref".equals(locName)) {
                    this.ref = value;
                } else if ("id".equals(locName)) {
                    id = value;
                } else if ("level".equals(locName)) {
                    this.level = ErrorLevel.valueOf(value);
                } else if ("desc".equals(locName)) {
                    this.desc = value;
                }
            }
        } catch (DataModelException e) {
            e.printStackTrace();
        }
    }
    String expression;

    @JSONField(name="expr")
    @JsonProperty("expr")
	public String getExpression() {
		return expression;
	}

    public String getEffectiveExpression(){
    	// With no ref, or with no container to search from, the condition's own expression is
    	// returned.
    	if(StringUtils.isEmpty(ref) || container == null){
    		return expression;
    	}
    	
    	// The search starts only when the container is also an IMapInfo. Otherwise parent is null
    	// and the method falls through to the condition's own expression.
    	IMapInfo parent = container instanceof IMapInfo ? (IMapInfo)container :null;
    	int i = 0;
    	// The pre-increment caps the walk at 19 levels: the container itself at i=1, then up to 18
    	// ancestors.
    	while(parent!=null && ++i<20){
        	IConditionContainer conditionContainer = parent instanceof IConditionContainer ?((IConditionContainer)parent) : null;
        	if(conditionContainer!=null && conditionContainer.getPreconditions() != null){
    			for(Precondition con : conditionContainer.getPreconditions()){
    				// The first precondition whose id equals ref and whose expression is not empty
    				// wins. A match with an empty expression is skipped, and the search goes on to
    				// later entries and higher levels.
    				if(con!=null && StringUtils.equals(con.getId(),ref)){
    					if(!StringUtils.isEmpty(con.expression)){
    						return con.expression;
    					}
    				}
    			}
        	}
        	parent = parent.getParent();
    	}
    	return expression;
    	
    }
    
    public void setExpression(String expr) {
        this.expression = expr;
    }

	/**
	 * 比较两个 <code>Precondition</code>元素的属性值是否相等
	 * 
	 * @param pre
	 * @return true: 相等
	 * @return false: 不相等
	 */
	boolean ignoreNsMatches(Precondition pre) {
		// Compares id, ref, desc, expression and level only, not container or compiledExpression.
		// StringUtils.equals treats two nulls as equal but null and "" as different.
		if (pre == null)
			return false;
		if (StringUtils.equals(this.id, pre.id)
				&& StringUtils.equals(this.ref, pre.ref)
				&& StringUtils.equals(this.desc, pre.desc)
				&& StringUtils.equals(this.expression, pre.expression)
				&& this.level == pre.level
				) {

			return true;
		}
		return false;
	}

	/**
	 * parent-level precondition 对象
	 */
	IConditionContainer container;

	/**
	 * Recursively walks the expression tree. For each FormulaVar whose name has an entry in dic,
	 * every occurrence of that name text in expression is replaced, one name at a time in tree
	 * order.
	 */
	void replaceVariables(IExpression part, Map<String, String> dic) {
	
		for (IExpression e : part.getChildren()) {
			if (e instanceof FormulaVar) {
				FormulaVar fv = (FormulaVar) e;
				String name = dic.get(fv.getName());

				if(name != null)
					this.expression =StringUtils.replace(this.expression, fv.getName(), name);

			} else if (e.getChildren() != null) {
				replaceVariables(e, dic);
			}
		}
	}

	/**
	 * Records each FormulaVar name that dic maps, together with its new name. A variable that
	 * appears several times yields one map entry.
	 */
	private void collectVariables(IExpression part, Map<String, String> dic, Map<String, String> found) {
		for (IExpression e : part.getChildren()) {
			if (e instanceof FormulaVar) {
				FormulaVar fv = (FormulaVar) e;
				String name = dic.get(fv.getName());
				if (name != null)
					found.put(fv.getName(), name);
			} else if (e.getChildren() != null) {
				collectVariables(e, dic, found);
			}
		}
	}

	/**
	 * Parses the current expression, collects the names to change, then applies them in one
	 * replaceEach pass so the replacements do not chain. For example, with A to B and B to C,
	 * "A+B" becomes "B+C", not "C+C". The key and value arrays come from the same map, so their
	 * indexes pair up. Any exception, including a parse failure, is printed and leaves expression
	 * unchanged.
	 */
	public void rename(Map<String, String> dic) {
		try {
			CompiledExpression exp = Parser.Compile(getExpression());
			if (exp.getChildren() != null) {
				Map<String, String> found = new LinkedHashMap<String, String>();
				collectVariables(exp, dic, found);
				this.expression = StringUtils.replaceEach(this.expression,
						found.keySet().toArray(new String[0]), found.values().toArray(new String[0]));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
