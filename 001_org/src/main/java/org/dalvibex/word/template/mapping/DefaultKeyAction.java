/*
 * A key action binds a key code to a KeyActionType and a title, and serializes to JSON under the
 * names KeyCode, KeyAction, KeyActionTitle and OtherActions. Several actions travel as one string
 * of JSON objects joined by '|'. toJsonString(IKeyAction[]) builds that string and parse splits it
 * back, skipping empty or unparsable pieces. getLevelValue and hasKeyAction let callers filter
 * actions by the level or the type of their KeyActionType.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.utils.JSonHelper;

import system.lang.CLRString;

public class DefaultKeyAction implements IKeyAction {

	static final DefaultKeyAction[] EMPTY = new DefaultKeyAction[0];

	@Override
	@JsonProperty("KeyCode")
	public String getKeyCode() {
		return keyCode;
	}
	
	public static void main(String[] args) {
		DefaultKeyAction[] actions = DefaultKeyAction.parse("{\"KeyCode\":\"-\",\"KeyAction\":100}");
		for(DefaultKeyAction action : actions){
			System.out.println(action.getKeyAction());
		}
	}

	@Override
	public void setKeyCode(String value) {
		// A null or empty code is ignored and the previous code is kept. Any other code is stored
		// trimmed.
		if (!StringUtils.isEmpty(value))
			this.keyCode = CLRString.trim(value);
	}

	@Override
	@JsonProperty("KeyAction")
	public KeyActionType getKeyAction() {
		return keyAction;
	}

	@Override
	public void setKeyAction(KeyActionType value) {
		// Null falls back to KeyActionType.None, so this setter never leaves the field null.
		this.keyAction = value == null ? KeyActionType.None : value;
	}

	private KeyActionType keyAction = KeyActionType.None;
	private String keyCode;
	private String keyActionTitle;

	@Override
	@JsonProperty("KeyActionTitle")
	public String getKeyActionTitle() {
		return keyActionTitle;
	}

	@Override
	public void setKeyActionTitle(String value) {
		keyActionTitle = value;
	}

	// 额外的按键动作
	@Override
	@JsonProperty("OtherActions")
	public DefaultKeyAction[] getOtherActions() {
		return null;
	}

	@Override
	public void setOtherActions(DefaultKeyAction[] value) {
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(keyCode)).append(" ").append(keyActionTitle).toString();
	}

	public static DefaultKeyAction fromJsonString(String value) {
		if (!StringUtils.isEmpty(value)) {
			return (DefaultKeyAction) JSonHelper.readValue(value, DefaultKeyAction.class);
		}

		return null;
	}

	public String toJsonString() {
		return JSonHelper.fromObject(this);
	}

	/**
	 * A null or empty array gives null, and a single DefaultKeyAction gives its JSON alone.
	 * Otherwise null entries are skipped and the rest are joined with '|', so two actions give
	 * "{...}|{...}". Each entry is cast to DefaultKeyAction.
	 */
	public static String toJsonString(IKeyAction[] actions) {
		if (actions == null || actions.length == 0)
			return null;

		if (actions.length == 1 && actions[0] instanceof DefaultKeyAction) {
			return ((DefaultKeyAction) actions[0]).toJsonString();
		}

		StringBuilder sb = new StringBuilder();
		for (IKeyAction a : actions) {
			DefaultKeyAction action = (DefaultKeyAction) a;
			if (action != null) {
				if (sb.length() != 0) {
					sb.append("|");
				}
				sb.append(action.toJsonString());
			}
		}
		return sb.toString();
	}

	/**
	 * Empty input gives EMPTY. Each non-empty piece between '|' characters is parsed on its own,
	 * and a failing piece is logged and skipped. If no piece yields an action, the result is null
	 * rather than EMPTY.
	 */
	public static DefaultKeyAction[] parse(String value) {
		if (StringUtils.isEmpty(value)) {
			return EMPTY;
		}
		try {
			String[] cells = StringUtils.split(value, '|');
			List<DefaultKeyAction> actions = new ArrayList<DefaultKeyAction>();
			for (String cell : cells) {
				try {
					if (StringUtils.isEmpty(cell))
						continue;

					DefaultKeyAction action = fromJsonString(cell);
					if (action != null) {
						actions.add(action);
					}
				} catch (Exception e) {
					LogWatch.error(e+" 无效的JSON格式："+cell);
				}
			}

			return actions.size() == 0 ? null : actions.toArray(new DefaultKeyAction[actions.size()]);
		} catch (Exception e) {
			System.out.println(value);
			e.printStackTrace();
		}

		return EMPTY;
	}

	@Override
	public IKeyAction getLevelValue(int valueLevel) {
		// Returns this action only when its type's level is at least valueLevel. An action at
		// level 2 passes for requests of 1 or 2 but gives null for 3.
		if (this.getKeyAction().getValueLevel() >= valueLevel)
			return this;
		else
			return null;
	}

	@Override
	public boolean hasKeyAction(KeyActionType value) {
		// Checks the main action first, then each entry of OtherActions. A null type never
		// matches.
		if (value != null) {
			if (this.getKeyAction() == value)
				return true;

			DefaultKeyAction[] otherActions = getOtherActions();
			if (otherActions != null) {
				for (DefaultKeyAction action : otherActions) {
					if (action.getKeyAction() == value)
						return true;
				}
			}
		}
		return false;
	}
}
