/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.op;

import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.xquery.XQType;

/** A declared global variable: name, type and optional initial value. */
public class GlobalVariable
{
	public final QName name;
	public final XQType type;
	public final Item initValue;

	public GlobalVariable(QName name, XQType type, Item initValue)
	{
		this.name = name;
		this.type = type;
		this.initValue = initValue;
	}
}
