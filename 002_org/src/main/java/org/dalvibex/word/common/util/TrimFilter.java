/*
 * Acts as a fastjson property filter: apply returns false to drop a property from the output and
 * true to keep it. It drops null, empty strings and empty lists. It then checks the matching
 * public field and getter for JsonIgnore and IgnoreKey. Last, it drops empty object arrays and
 * values equal to a type default or to a DefaultBoolean, DefaultInteger or DefaultEnum default.
 * Public fields and no-argument public methods are read by reflection once per class and cached in
 * this instance's two maps.
 */
package org.dalvibex.word.common.util;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class TrimFilter implements PropertyFilter {

	/**
	 * Maps each class to its public fields by name; loadMembers fills it lazily.
	 */
	private Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<Class<?>, Map<String, Field>>();
	/**
	 * Maps each class to its public no-argument methods by name, plus the property-name aliases
	 * that findGetter adds.
	 */
	private Map<Class<?>, Map<String, Method>> methodCache = new HashMap<Class<?>, Map<String, Method>>();

	/**
	 * When empty, IgnoreKey annotations are never consulted.
	 */
	private String ignoreKey;

	public TrimFilter(String ignoreKey) {
		super();
		this.ignoreKey = ignoreKey;
	}

	/**
	 * Finds only public fields, inherited ones included, because loadMembers uses getFields;
	 * private fields return null.
	 */
	private Field findField(Class<?> clazz, String name) {
		name = name.intern();
		loadMembers(clazz);
		Map<String, Field> map = fieldCache.get(clazz);
		if (map != null) {
			return map.get(name);
		}
		return null;
	}

	/**
	 * Tries the exact method name first, then get plus the capitalized name, then is; for example,
	 * active tries active, getActive and isActive. A hit under get or is is stored under the plain
	 * name, so later lookups skip the prefix checks.
	 */
	private Method findGetter(Class<?> clazz, String name) {
		loadMembers(clazz);
		Map<String, Method> map = methodCache.get(clazz);
		if (map != null) {
			Method method = map.get(name);
			if (method != null) {
				return method;
			}

			String capitalize = capitalize(name);
			method = map.get("get" + capitalize);
			if (method != null) {
				map.put(name, method);
				return method;
			}

			method = map.get("is" + capitalize);
			if (method != null) {
				map.put(name, method);
				return method;
			}
		}

		return null;
	}

	/**
	 * Each map is registered before it is filled. Methods with parameters are skipped, so only
	 * no-argument methods are cached.
	 */
	private void loadMembers(Class<?> clazz) {
		if (fieldCache.get(clazz) == null) {
			Map<String, Field> map = new HashMap<String, Field>();
			fieldCache.put(clazz, map);
			for (Field field : clazz.getFields()) {
				map.put(field.getName(), field);
			}
		}

		if (methodCache.get(clazz) == null) {
			Map<String, Method> map = new HashMap<String, Method>();
			methodCache.put(clazz, map);
			for (Method method : clazz.getMethods()) {
				if (method.getParameterTypes().length == 0) {
					map.put(method.getName(), method);
				}
			}
		}
	}

	/**
	 * Upper-cases only the first character using the English locale, so the result does not change
	 * with the default locale. For example, name becomes Name, and null or empty input comes back
	 * unchanged.
	 */
	public static String capitalize(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}

		return name.substring(0, 1).toUpperCase(Locale.ENGLISH)
				+ name.substring(1);
	}

	public boolean apply(Object source, String name, Object value) {
		if (value == null) {
			return false;
		}

		if (value instanceof String) {
			// Only zero-length strings are dropped; whitespace-only strings such as a single space
			// are kept.
			if (org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) {
				return false;
			}
		}
		if (value instanceof List) {
			if (((List) value).size() == 0) {
				return false;
			}
		}
		try {
			Class<?> clazz = source.getClass();

			{
				// Field annotations are checked before the getter's, and either one can drop the
				// property.
				Field field = findField(clazz, name);
				if (field != null) {
					JsonIgnore ji = field
							.getAnnotation(JsonIgnore.class);
					if (ji != null) {
						return false;
					}
					if (!StringUtils.isEmpty(ignoreKey)) {
						IgnoreKey ik = field
								.getAnnotation(IgnoreKey.class);
						if (ik != null) {
							String item = ik.value();
							if (!StringUtils.isEmpty(item)) {
								// A substring test: an annotation value of list,detail drops the
								// property when ignoreKey is detail, and also when it is just
								// tail.
								if (item.indexOf(ignoreKey) >= 0) {
									return false;
								}
							}
						}
					}
				}
			}
			Method method = findGetter(clazz, name);
			if (method != null) {
				JsonIgnore ji = method
						.getAnnotation(JsonIgnore.class);
				if (ji != null) {
					return false;
				}
				if (!StringUtils.isEmpty(ignoreKey)) {
					IgnoreKey ik = method
							.getAnnotation(IgnoreKey.class);
					if (ik != null) {
						String item = ik.value();
						if (!StringUtils.isEmpty(item)) {
							if (item.indexOf(ignoreKey) >= 0) {
								return false;
							}
						}
					}
				}

				// Default checks depend on the getter's declared return type, not only on the
				// value's runtime class.
				String typeStr = method.getReturnType().getName();
				if ("boolean".equals(typeStr)) {
					DefaultBoolean defaultBoolean = method
							.getAnnotation(DefaultBoolean.class);
					// With DefaultBoolean present, the property is dropped only when it equals
					// that default and is kept otherwise; for example, DefaultBoolean(true) drops
					// true and keeps false.
					if (defaultBoolean != null) {
						if (value instanceof Boolean) {
							if (defaultBoolean.value() == ((Boolean) value)
									.booleanValue()) {
								return false;
							}
						} else if (value instanceof Byte) {
							if ((Byte) value == (defaultBoolean.value() ? (byte) 1
									: (byte) 0)) {
								return false;
							}
						}
						return true;
					}

					// Without the annotation, false or a Byte of 0 counts as the default and is
					// dropped.
					if (value instanceof Boolean) {
						// Type default value is false;
						return ((Boolean) value) ? true : false;
					} else if (value instanceof Byte) {
						return (Byte) value == (byte) 0 ? false : true;
					}
				} else if (typeStr.startsWith("[L")) {
					if (((Object[]) value).length == 0) {
						return false;
					}
				} else if (value.getClass() == BigDecimal.class) {
					DefaultInteger defaultInt = method
							.getAnnotation(DefaultInteger.class);
					// intValue truncates, so with DefaultInteger(0) a value of 0.75 is also
					// dropped.
					if ((defaultInt != null)
							&& (defaultInt.value() == ((BigDecimal) value)
									.intValue())) {
						return false;
					}
				} else if (value instanceof Enum) {
					DefaultEnum defaultE = method
							.getAnnotation(DefaultEnum.class);

					// An explicit DefaultEnum compares by constant name. Without it, the first
					// constant (ordinal 0) is treated as the default and dropped.
					if (defaultE != null) {
						if (StringUtils.equals(defaultE.value(),
								((Enum) value).name())) {
							return false;
						}
					} else if (((Enum) value).ordinal() == 0) {
						return false;
					}
				}
			}
			return true;
		} catch (SecurityException ex) {
		}

		// Reached when reflection throws SecurityException, in which case the property is kept.
		return true;
	}

}
