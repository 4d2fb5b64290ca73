/*
 * Fastjson property filter that decides, property by property, whether a value is written to JSON.
 * apply first drops null values, empty strings and empty lists. It then applies the
 * KeyActionType.SetValue rules, looks up the bean's public field and no-arg getter through
 * per-class caches that cacheMembers fills, and honours JsonIgnore and IgnoreKey on either one.
 * Last, by the getter's return type, it drops values equal to the Default* annotations or to
 * built-in defaults. A value that no rule drops is kept.
 */
package org.dalvibex.word.template.annotation;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.template.mapping.KeyActionType;

/**
 * 用于在序列化json时过滤去除不需要的属性
 * 
 * 
 */
public class TrimFilter implements PropertyFilter {
	/**
	 * Public fields of each class keyed by name, built once per class by cacheMembers.
	 */
	private Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<Class<?>, Map<String, Field>>();

	/**
	 * Public no-arg methods of each class keyed by method name; findMethod also stores each
	 * resolved property name here, so a later lookup hits directly.
	 */
	private Map<Class<?>, Map<String, Method>> methodCache = new HashMap<Class<?>, Map<String, Method>>();
	/**
	 * Substring searched for in IgnoreKey values; when null or empty, IgnoreKey annotations are
	 * not checked at all.
	 */
	private String ignoreKey;

	public TrimFilter(String ignoreKey) {
		super();
		this.ignoreKey = ignoreKey;

	}

	/**
	 * Sees only public fields, because cacheMembers uses getFields; a private field yields null,
	 * so its annotations are never read here.
	 */
	private Field findField(Class<?> clazz, String name) {
		String field_key = name.intern();
		cacheMembers(clazz);
		Map<String, Field> fneMap = fieldCache.get(clazz);
		if (fneMap != null) {
			return fneMap.get(field_key);
		}
		return null;
	}

	/**
	 * Resolves in order: an exact method name, then "get" plus the capitalized name, then "is"
	 * plus it. For "enabled" it tries enabled, getEnabled, isEnabled, and caches the hit under
	 * "enabled".
	 */
	private Method findMethod(Class<?> clazz, String name) {
		cacheMembers(clazz);
		Map<String, Method> mneMap = methodCache.get(clazz);
		if (mneMap != null) {
			Method method = mneMap.get(name);
			if (method != null)
				return method;
			String mname = capitalize(name);
			method = mneMap.get("get" + mname);
			if (method != null) {
				mneMap.put(name, method);
				return method;
			}
			method = mneMap.get("is" + mname);
			if (method != null) {
				mneMap.put(name, method);
				return method;
			}
		}
		return null;
	}

	/**
	 * Each map is built only on the first call for a class; getMethods includes inherited public
	 * methods, and only those taking no parameters are kept.
	 */
	private void cacheMembers(Class<?> beanClass) {
		Map<String, Field> fneMap = fieldCache.get(beanClass);
		if (fneMap == null) {
			fneMap = new HashMap<String, Field>();
			fieldCache.put(beanClass, fneMap);
			for (Field f : beanClass.getFields()) {
				fneMap.put(f.getName(), f);
			}
		}
		Map<String, Method> mneMap = methodCache.get(beanClass);
		if (mneMap == null) {
			mneMap = new HashMap<String, Method>();
			methodCache.put(beanClass, mneMap);
			for (Method m : beanClass.getMethods()) {
				if (m.getParameterTypes().length == 0) {
					mneMap.put(m.getName(), m);
				}
			}
		}
	}

	/**
	 * Uses Locale.ENGLISH so the result does not depend on the default locale; "visible" becomes
	 * "Visible", and null or "" is returned unchanged.
	 */
	public static String capitalize(String str) {
		if (str == null || str.length() == 0)
			return str;
		return new StringBuilder(str.substring(0, 1).toUpperCase(
				Locale.ENGLISH)).append(str.substring(1)).toString();
	}

	/**
	 * 判断字段是否需要序列化输出
	 */
	@Override
	public boolean apply(Object object, String name, Object value) {
		// Null values, empty strings and empty lists are dropped before any reflection is done.
		if (value == null) {
			return false;
		} else if (value instanceof String) {
			if (StringUtils.isEmpty(value.toString())) {
				return false;
			}
		} else if (value instanceof List<?>) {
			if (((List<?>) value).size() == 0) {
				return false;
			}
		}
		try {
			Class<?> clazz = object.getClass();
			// 增加对keyaction的判断
			if (value == KeyActionType.SetValue) {
				return false;
			} else if ("keyCode".equals(name)) {
				// 寻找keyaction直接判断
				Method keyActionMethod = findMethod(clazz, "keyAction");
				if (keyActionMethod != null) {
					try {
						if (keyActionMethod.invoke(object) == KeyActionType.SetValue) {
							return false;
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
			// 判断是否忽略
			Field field = findField(clazz, name);
			if (field != null) {
				JsonIgnore jsonIgnore = field.getAnnotation(JsonIgnore.class);
				if (jsonIgnore != null) {
					return false;
				}

				if (!StringUtils.isEmpty(this.ignoreKey)) {
					IgnoreKey ignoreKeyAnn = field
							.getAnnotation(IgnoreKey.class);
					if (ignoreKeyAnn != null) {
						String ignoreFlag = ignoreKeyAnn.value();
						// 这里只要含有
						if (!StringUtils.isEmpty(ignoreFlag)
								&& ignoreFlag.indexOf(this.ignoreKey) >= 0) {
							return false;
						}
					}
				}

			}

			// The default-value checks below run only when a getter is found, and they branch on
			// the name of its declared return type.
			Method method = findMethod(clazz, name);
			if (method != null) {
				JsonIgnore jsonIgnore = method
						.getAnnotation(JsonIgnore.class);
				if (jsonIgnore != null) {
					return false;
				}
				if (!StringUtils.isEmpty(this.ignoreKey)) {
					IgnoreKey ignoreKeyAnn = method
							.getAnnotation(IgnoreKey.class);
					if (ignoreKeyAnn != null) {
						String ignoreFlag = ignoreKeyAnn.value();
						// 这里只要含有
						if (!StringUtils.isEmpty(ignoreFlag)
								&& ignoreFlag.indexOf(this.ignoreKey) >= 0) {
							return false;
						}
					}
				}

				String rtypeName = method.getReturnType().getName();
				// Matches only primitive boolean, so a java.lang.Boolean return type falls
				// through. With DefaultBoolean(true), true is dropped and false kept; without the
				// annotation, only true, or a nonzero Byte, is kept.
				if ("boolean".equals(rtypeName)) {
					DefaultBoolean db = method
							.getAnnotation(DefaultBoolean.class);
					if (db != null) {
						if (value instanceof Boolean) {
							return db.value() != ((Boolean) value);
						} else if (value instanceof Byte) {
							return ((Byte) value) != (db.value() ? 1 : 0);
						} else {
							return true;
						}
					} else {
						if (value instanceof Boolean) {
							return ((Boolean) value);
						} else if (value instanceof Byte) {
							return ((Byte) value) != 0;
						} else {
							return true;
						}
					}
				} else if (rtypeName.startsWith("[L")) {
					return ((Object[]) value).length != 0;
				} else if (value.getClass() == BigDecimal.class) {
					BigDecimal number = (BigDecimal) value;
					DefaultInteger di = method
							.getAnnotation(DefaultInteger.class);
					if (di != null) {
						return di.value() != number.intValue();
					} else {
						return true;
					}
				} else if (value instanceof Enum) {
					DefaultEnum de = method.getAnnotation(DefaultEnum.class);
					if (de != null) {
						return !StringUtils.equals(de.value(),
								((Enum<?>) value).name());
					} else {
						return ((Enum<?>) value).ordinal() != 0;
					}
				}
			}
			return true;
		} catch (SecurityException e) {
			// A SecurityException during reflection keeps the property.
			return true;
		}
	}

}
