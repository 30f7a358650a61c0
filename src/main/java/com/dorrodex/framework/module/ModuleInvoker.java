/*
 * Calls a module method by name with variable arguments and returns its result.
 */
package com.dorrodex.framework.module;

public interface ModuleInvoker {
	public Object invoke(String method, Object... params);
}
