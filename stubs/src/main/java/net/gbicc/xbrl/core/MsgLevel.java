/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Level of an XBRL processing message. intValue grows with severity: Note 2, Warning 3, Error 4,
 * Fatal 5; OK and Info stand below Note. IgnoreVerify marks a rule that is not to be checked.
 */
public enum MsgLevel {
	Debug(0), Info(1), Note(2), Warning(3), Error(4), Fatal(5), OK(1), IgnoreVerify(0);

	private final int value;

	MsgLevel(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	/**
	 * The level of that name, case ignored; null when the text names none.
	 */
	public static MsgLevel tryParse(String text) {
		if (text == null)
			return null;
		text = text.trim();
		for (MsgLevel level : values()) {
			if (level.name().equalsIgnoreCase(text))
				return level;
		}
		return null;
	}
}
