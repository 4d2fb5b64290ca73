/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;

/**
 * The dimensions a dimensional validation found on a fact.
 */
public class XdtMemberInfo {
	/**
	 * A dimension of the fact and whether its value is the dimension default.
	 */
	public static class Member {
		private final QName dimension;
		private final boolean isDefault;

		public Member(QName dimension, boolean isDefault) {
			this.dimension = dimension;
			this.isDefault = isDefault;
		}

		public QName getDimension() {
			return dimension;
		}

		public boolean isDefault() {
			return isDefault;
		}
	}

	private final List<Member> members = new ArrayList<Member>();

	public List<Member> getMembers() {
		return members;
	}
}
