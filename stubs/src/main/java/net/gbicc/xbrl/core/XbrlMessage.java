/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.math.BigDecimal;

import net.gbicc.xbrl.core.messages.CalcDetail;
import system.qizx.api.QName;

/**
 * A message of XBRL processing: catalog (XBRL, Formula, COMMON...), id, text, level, the fact
 * it is about and a free tag the caller may attach.
 */
public class XbrlMessage {
	private BigDecimal radius;
	private String catalog;
	private String id;
	private String message;
	private MsgLevel level = MsgLevel.Info;
	private Fact targetFact;
	private Object tag;
	private String component;
	private QName code;
	private CalcDetail detail;

	public XbrlMessage() {
	}

	public XbrlMessage(String catalog, String message, MsgLevel level, Fact targetFact) {
		this.catalog = catalog;
		this.message = message;
		this.level = level;
		this.targetFact = targetFact;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public MsgLevel getLevel() {
		return level;
	}

	public void setLevel(MsgLevel level) {
		this.level = level;
	}

	public Fact getTargetFact() {
		return targetFact;
	}

	public void setTargetFact(Fact targetFact) {
		this.targetFact = targetFact;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * What the message is about, e.g. "instance".
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * The error code (a QName such as xbrl21e:...), when the message has one.
	 */
	public QName getCode() {
		return code;
	}

	/**
	 * Details of a calculation or formula result, when the message has them.
	 */
	/**
	 * The rounding radius of a calculation inconsistency, or null.
	 */
	public BigDecimal getRadius() {
		return radius;
	}

	public CalcDetail getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return catalog + "-" + id + " [" + level + "] " + message;
	}
}
