/*
 * Pairs a mapped control with the option chosen for it. It provides reference-based equality, a
 * display string and a compact "value@name" string.
 */
package org.dalvibex.word.template.mapping;

import org.dalvibex.word.template.XmtOption;

public class ControlApplyTo implements Cloneable {

	private IMapInfo controlCC;
	private XmtOption option;

	public IMapInfo getControlCC() {
		return controlCC;
	}

	public void setControlCC(IMapInfo value) {
		this.controlCC = value;
	}

	public XmtOption getOption() {
		return option;
	}

	public ControlApplyTo(IMapInfo controlCC, XmtOption option) {
		this.controlCC = controlCC;
		this.option = option;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof ControlApplyTo))
			return false;

		ControlApplyTo test = (ControlApplyTo) obj;
		// Compares both fields by reference, not with equals, so pairs holding distinct but
		// equal-valued objects are unequal. hashCode agrees with this, because identical fields
		// give identical hashes.
		if (this.controlCC == test.controlCC && this.option == test.option) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.option != null ? this.option.hashCode() : 0) + (this.controlCC != null ? this.controlCC.hashCode() : 0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.option == null) {
			// A null option prints as the fixed text for "no selection".
			sb.append("不选择");
		} else {
			sb.append(this.option.getText());
		}
		sb.append("@");
		sb.append(this.controlCC != null ? this.controlCC.toString() : "");
		return sb.toString();
	}

	/**
	 * Deep-copies both fields; a field that is null stays null in the copy.
	 */
	@Override
	public Object clone() {
		// Starts from this, so if super.clone throws, the original instance is returned instead of
		// a copy.
		ControlApplyTo obj = this;
		try {
			obj = (ControlApplyTo) super.clone();
			if (obj != null) {
				obj.controlCC = this.controlCC != null ? this.controlCC.clone() : null;
				obj.option = this.option != null ? this.option.clone() : null;
			}
		} catch (CloneNotSupportedException e) {
		}
		return obj;
	}

	/**
	 * Builds "<option value>@<control name>". A null option gives "null", and a null control also
	 * appends "null", so value 2 with control name X gives "2@X".
	 */
	public String StringValue() {
		return new StringBuilder(option == null ? "null" : String.valueOf(option.getValue())).append("@").append(controlCC != null ? controlCC.getName() : null).toString();
	}
}
