/*
 * Declares add and find by handle for attributes, global functions, global variables and methods,
 * one pair for each kind.
 */
package com.allenex.infusion.util;

import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.GlobalVariable;
import com.allenex.memoria.core.Method;

/**
 * Registers the model's functions and variables by handle and finds them again.
 */
public interface ModelRepository {

	/**
	 * In DefaultModelRepository each add returns the element already held under the handle instead
	 * of the given one, so callers must go on with the returned value.
	 */
	Attribute addAttribute(String handle, Attribute attribute);

	Attribute findAttribute(String handle);

	GlobalFunction addGlobalFunction(String handle, GlobalFunction function);

	GlobalFunction findGlobalFunction(String handle);

	GlobalVariable addGlobalVariable(String handle, GlobalVariable variable);

	GlobalVariable findGlobalVariable(String handle);

	Method addMethod(String handle, Method method);

	Method findMethod(String handle);
}
