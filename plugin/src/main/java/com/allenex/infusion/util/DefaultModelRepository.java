package com.allenex.infusion.util;

import com.allenex.infusion.gui.icons.IIconRepository;
import com.allenex.memoria.core.Access;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.Call;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Function;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.GlobalVariable;
import com.allenex.memoria.core.LocalVariable;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Package;
import com.allenex.memoria.core.Parameter;
import com.allenex.memoria.core.Primitive;
import com.allenex.memoria.core.Subsystem;
import com.allenex.memoria.core.System;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.Variable;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the model being built: each element kind by handle. An add returns the element
 * already registered under the handle, else registers the given one; a null handle registers
 * nothing.
 */
public class DefaultModelRepository implements ModelRepository {

	private static DefaultModelRepository modelRepository;

	public IIconRepository iconRepository;

	private final Map<String, Type> types = new HashMap<String, Type>();

	private final Map<String, File> files = new HashMap<String, File>();

	private final Map<String, Package> packages = new HashMap<String, Package>();

	private final Map<String, Namespace> namespaces = new HashMap<String, Namespace>();

	private final Map<String, Method> methods = new HashMap<String, Method>();

	private final Map<String, GlobalFunction> globalFunctions = new HashMap<String, GlobalFunction>();

	private final Map<String, Attribute> attributes = new HashMap<String, Attribute>();

	private final Map<String, GlobalVariable> globalVariables = new HashMap<String, GlobalVariable>();

	private final Map<String, LocalVariable> localVariables = new HashMap<String, LocalVariable>();

	private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();

	private final Map<String, Subsystem> subsystems = new HashMap<String, Subsystem>();

	private SubsystemConfiguration subsystemConfiguration;

	private System system;

	public static DefaultModelRepository getModelRepository() {
		if (modelRepository == null) {
			modelRepository = new DefaultModelRepository();
		}
		return modelRepository;
	}

	public static DefaultModelRepository getNewModelRepository() {
		modelRepository = new DefaultModelRepository();
		return modelRepository;
	}

	private static <T> T add(Map<String, T> map, String handle, T element) {
		if (handle == null) {
			return element;
		}
		T found = map.get(handle);
		if (found != null) {
			return found;
		}
		map.put(handle, element);
		return element;
	}

	/**
	 * Creates the system and one subsystem for each subsystem of the configuration.
	 */
	public void createSystem(SubsystemConfiguration subsystemConfiguration, String name) {
		this.subsystemConfiguration = subsystemConfiguration;
		system = new System(name);
		system.setStatute(1);
		if (subsystemConfiguration != null) {
			for (String subsystemName : subsystemConfiguration.getSubsystems().keySet()) {
				getSubsystem(subsystemName);
			}
		}
	}

	public System getSystem() {
		return system;
	}

	public void setLanguage(Languages language) {
		system.theLanguage = language;
	}

	private Subsystem getSubsystem(String name) {
		Subsystem subsystem = subsystems.get(name);
		if (subsystem == null) {
			subsystem = new Subsystem(name);
			subsystem.setStatute(1);
			subsystem.setSystem(system);
			system.addSubsystem(subsystem);
			subsystems.put(name, subsystem);
		}
		return subsystem;
	}

	/**
	 * Puts a package into the subsystem whose configured folder its folder ends with, or else into
	 * the subsystem named after the system.
	 */
	private void placePackage(Package aPackage, String folder) {
		String path = folder.replace('\\', '/');
		String name = system.getName();
		if (subsystemConfiguration != null) {
			for (Map.Entry<String, List<String>> entry : subsystemConfiguration.getSubsystems().entrySet()) {
				for (String configured : entry.getValue()) {
					String relative = configured.replace('\\', '/');
					if (path.endsWith("/" + relative) || path.equals(relative)) {
						name = entry.getKey();
					}
				}
			}
		}
		Subsystem subsystem = getSubsystem(name);
		aPackage.setSubsystem(subsystem);
		subsystem.addPackage(aPackage);
	}

	public void addPackage(URI uri, String handle, Package aPackage) {
		if (packages.containsKey(handle)) {
			return;
		}
		packages.put(handle, aPackage);
		placePackage(aPackage, uri == null ? aPackage.getName() : uri.getPath());
	}

	public Package findPackage(String handle) {
		return packages.get(handle);
	}

	public File addFile(String handle, File file) {
		return add(files, handle, file);
	}

	/**
	 * Registers a file and puts it into the package of its folder, which is made when missing.
	 */
	public File addFile(String handle, File file, String path, String packagePath) {
		File result = add(files, handle, file);
		Package aPackage = packages.get(packagePath);
		if (aPackage == null) {
			aPackage = new Package(packagePath);
			aPackage.setStatute(1);
			packages.put(packagePath, aPackage);
			placePackage(aPackage, packagePath);
		}
		aPackage.addFile(result);
		result.setPackage(aPackage);
		return result;
	}

	public File findFile(String handle) {
		return files.get(handle);
	}

	/**
	 * With a null namespace, only finds the one registered under the handle.
	 */
	public Namespace addNamespace(String handle, Namespace namespace) {
		if (namespace == null) {
			return namespaces.get(handle);
		}
		return add(namespaces, handle, namespace);
	}

	public Type addType(String handle, Type type) {
		return add(types, handle, type);
	}

	public ExplicitlyDefinedType findType(String handle) {
		return (ExplicitlyDefinedType) types.get(handle);
	}

	public Annotation addAnnotation(String handle, String name) {
		return (Annotation) add(types, handle, new Annotation(name));
	}

	/**
	 * A primitive type, made once for its handle and kept in the unknown file.
	 */
	public Primitive addPrimitiveType(String handle, String name) {
		Type type = types.get(handle);
		if (type == null) {
			Primitive primitive = new Primitive(name);
			primitive.setScope(File.getUnknownFile());
			File.getUnknownFile().addType(primitive);
			type = add(types, handle, primitive);
		}
		return (Primitive) type;
	}

	/**
	 * A type the sources use but do not declare, kept as a class of the unknown file.
	 */
	public Type addUnknownType(String handle, String name) {
		Type type = types.get(handle);
		if (type == null) {
			Class unknown = new Class(name);
			unknown.setStatute(3);
			unknown.setScope(File.getUnknownFile());
			File.getUnknownFile().addType(unknown);
			type = add(types, handle, unknown);
		}
		return type;
	}

	public Method addMethod(String handle, Method method) {
		return add(methods, handle, method);
	}

	public Method findMethod(String handle) {
		return methods.get(handle);
	}

	/**
	 * A method that a call names but that could not be resolved, kept in the unknown class.
	 */
	public Method addUnknownMethod(String handle, String name) {
		Method method = methods.get(handle);
		if (method == null) {
			method = new Method(name);
			method.setStatute(3);
			method.setScope(Class.getUnknownClass());
			Class.getUnknownClass().addMethod(method);
			methods.put(handle, method);
		}
		return method;
	}

	public GlobalFunction addGlobalFunction(String handle, GlobalFunction function) {
		return add(globalFunctions, handle, function);
	}

	public GlobalFunction findGlobalFunction(String handle) {
		return globalFunctions.get(handle);
	}

	/**
	 * A global function that a call names but that could not be resolved, kept in the unknown
	 * file.
	 */
	public GlobalFunction getUnknownFunction(String name) {
		GlobalFunction function = globalFunctions.get(name);
		if (function == null) {
			function = new GlobalFunction(name);
			function.setStatute(3);
			function.setScope(File.getUnknownFile().getModule());
			File.getUnknownFile().getModule().addFunction(function);
			globalFunctions.put(name, function);
		}
		return function;
	}

	public Attribute addAttribute(String handle, Attribute attribute) {
		return add(attributes, handle, attribute);
	}

	public Attribute findAttribute(String handle) {
		return attributes.get(handle);
	}

	public GlobalVariable addGlobalVariable(String handle, GlobalVariable variable) {
		return add(globalVariables, handle, variable);
	}

	public GlobalVariable findGlobalVariable(String handle) {
		return globalVariables.get(handle);
	}

	public LocalVariable addLocalVariable(String handle, LocalVariable variable) {
		return add(localVariables, handle, variable);
	}

	public Parameter addParameter(String handle, Parameter parameter) {
		return add(parameters, handle, parameter);
	}

	/**
	 * The call of the body to the function, made on the first call.
	 */
	public Call configureCall(Function callee, FunctionBody body) {
		for (Call call : body.getCalls()) {
			if (call.getCallee() == callee) {
				return call;
			}
		}
		Call call = new Call(callee, body);
		body.addCall(call);
		return call;
	}

	/**
	 * The access of the body to the variable, made on the first access.
	 */
	public Access configureAccess(Variable variable, FunctionBody body) {
		for (Access access : body.getAccesses()) {
			if (access.getVariable() == variable) {
				return access;
			}
		}
		Access access = new Access(variable, body);
		body.addAccess(access);
		variable.addAccess(access);
		return access;
	}

	public Access addAccess(Variable variable, FunctionBody body) {
		return configureAccess(variable, body);
	}

	/**
	 * Forgets every handle; the system built stays as it is.
	 */
	public void clearAll() {
		types.clear();
		files.clear();
		packages.clear();
		namespaces.clear();
		methods.clear();
		globalFunctions.clear();
		attributes.clear();
		globalVariables.clear();
		localVariables.clear();
		parameters.clear();
		subsystems.clear();
	}
}
