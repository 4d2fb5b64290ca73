/*
 * Shifts a fact element within its XML document using comment nodes named after its local name as
 * position markers. targetFact must be set first. Then SaveCreateLocation or setCreateLocation
 * gives the place where the fact should go. GotoCreateLocation marks the fact's original place
 * once and puts the fact after the create marker. GotoTarget puts it back after the original
 * marker.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;

import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 事实的位置管理器
 * */
public class FactLocation {
	/**
	 * 目标事实
	 * */
	private Fact targetFact;

	public Fact getTargetFact() {
		return this.targetFact;
	}

	public void setTargetFact(Fact value) {
		this.targetFact = value;
	}

	/**
	 * 创建事实的位置
	 * */
	private XdmNode createLocation;

	public XdmNode getCreateLocation() {
		return this.createLocation;
	}

	public void setCreateLocation(XdmNode value) {
		this.createLocation = value;
	}

	/**
	 * 目标事实的原始位置
	 * */
	private XdmNode targetLocation;

	public XdmNode getTargetLocation() {
		return this.targetLocation;
	}

	/**
	 * 保存创建事实的位置
	 * */
	public void SaveCreateLocation() {
		// The marker goes right after the fact at its current place; a fact with no parent gets no
		// marker and createLocation stays as it was.
		XdmElement parent = getTargetFact().getParent();
		if (parent != null) {
			XdmComment c = targetFact.getOwnerDocument().createComment(targetFact.getLocalName());
			parent.insertAfter(c, targetFact);
			this.createLocation = c;
		}
	}

	/**
	 * 跳转到创建事实的位置
	 * */
	public void GotoCreateLocation() {
		// The original marker is made only once, so repeated moves still return to the first
		// position.
		if (targetLocation == null) {
			XdmElement parent = targetFact.getParent();
			if (parent != null) {
				XdmComment c = targetFact.getOwnerDocument().createComment(targetFact.getLocalName());
				parent.insertAfter(c, targetFact);
				targetLocation = c;
			}
		}
		if (createLocation == null)
			return;

		XdmElement parent = createLocation.getParent();
		if (parent != null) {
			parent.insertAfter(targetFact, createLocation);
		}
	}

	/**
	 * 回到事实的原始位置
	 * */
	public void GotoTarget() {
		// Without an earlier GotoCreateLocation that made a marker, nothing is done.
		if (targetLocation == null)
			return;

		XdmElement parent = targetLocation.getParent();
		if (parent != null) {
			parent.insertAfter(targetFact, targetLocation);
		}
	}

}
