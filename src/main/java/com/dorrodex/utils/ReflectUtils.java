/*
 * Reflection helpers that run calls and field writes on objects whose classes come from a
 * caller-supplied ClassLoader. callStatic and callMethod both hand the class's public methods,
 * inherited ones included, to invoke, which calls the first method whose name matches and whose
 * parameters accept the arguments. matches relies on boxed to compare primitive parameters with
 * boxed arguments. setField searches declared fields up the superclass chain, and newProxy wraps a
 * handler in a dynamic proxy.
 */
package com.dorrodex.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection helpers for classes loaded through a given ClassLoader. Methods are picked by name
 * and by the runtime types of the arguments (a subclass fits its superclass parameter, a boxed
 * value fits its primitive). Any reflection failure is rethrown as a RuntimeException.
 */
public class ReflectUtils {

	/**
	 * The class is loaded and initialized through cl, and invoke receives a null target, so only a
	 * static method can be called without error.
	 */
	public static Object callStatic(ClassLoader cl, String className, String method, Object... args) {
		Class<?> cls;
		try {
			cls = Class.forName(className, true, cl);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return invoke(cls.getMethods(), null, method, args);
	}

	public static Object callMethod(Object target, String method, Object... args) {
		return invoke(target.getClass().getMethods(), target, method, args);
	}

	public static Object newInstance(ClassLoader cl, String className) {
		try {
			// The class needs a no-argument constructor; any failure, including one thrown by the
			// constructor, becomes a RuntimeException.
			return Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field declared in the object's class or a superclass; boxed values fill primitive fields. */
	public static void setField(Object target, String name, Object value) {
		// The search runs from the runtime class upward, so a field in a subclass hides a
		// superclass field with the same name.
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("No field " + name + " in " + target.getClass().getName());
	}

	public static Object newProxy(ClassLoader cl, String interfaceName, InvocationHandler handler) {
		try {
			Class<?> iface = Class.forName(interfaceName, true, cl);
			// The proxy is defined in cl and implements only that interface; each call on it goes
			// to handler.
			return Proxy.newProxyInstance(cl, new Class<?>[] { iface }, handler);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object invoke(Method[] methods, Object target, String name, Object[] args) {
		if (args == null) {
			args = new Object[0];
		}
		// The first match in getMethods order wins, and that order is not specified, so two
		// overloads that both accept the arguments may resolve either way.
		for (Method m : methods) {
			if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("No method " + name + " matching the arguments");
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
			// A null argument fits any reference parameter but no primitive one. There is no
			// widening: an Integer 5 fits an int parameter because Integer.isInstance(5) is true,
			// but a Long 5L fails for int.
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> boxed(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == byte.class) return Byte.class;
		if (primitive == short.class) return Short.class;
		if (primitive == char.class) return Character.class;
		if (primitive == float.class) return Float.class;
		if (primitive == double.class) return Double.class;
		return Void.class;
	}
}
