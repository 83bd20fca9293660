/*
 * Tests the model repository on a new system "demo" whose configuration has one subsystem, core,
 * made of src/core. The tests cover handle-keyed registration of types and methods, files placed
 * into one package per folder inside their subsystem, the unknown class, file and function that
 * unresolved elements fall into, and calls and accesses made once per target.
 */
package com.allenex.infusion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.Primitive;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultModelRepositoryTest {

	private DefaultModelRepository repository;

	@BeforeEach
	void newRepository() {
		SubsystemConfiguration configuration = new SubsystemConfiguration();
		// The subsystem's folder is given relative, as src/core.
		configuration.addSubsystem("core", Arrays.asList("src/core"));
		repository = DefaultModelRepository.getNewModelRepository();
		repository.createSystem(configuration, "demo");
	}

	@Test
	void registersOnceByHandleAndFindsAgain() {
		Class first = new Class("A");
		// A second Class under a handle already in use is not stored; the first one comes back, so
		// callers must use the returned object.
		assertSame(first, repository.addType("=p/A", first));
		assertSame(first, repository.addType("=p/A", new Class("A")));
		assertSame(first, repository.findType("=p/A"));
		Class unregistered = new Class("B");
		// With a null handle the type is returned as is and not registered, so it cannot be found
		// later.
		assertSame(unregistered, repository.addType(null, unregistered));
		assertNull(repository.findType("B"));
		Method method = repository.addMethod("=p/A/m", new Method("m"));
		assertSame(method, repository.findMethod("=p/A/m"));
		// clearAll empties the method registry as well.
		repository.clearAll();
		assertNull(repository.findMethod("=p/A/m"));
	}

	@Test
	void filesGoIntoOnePackagePerFolderInTheirSubsystem() {
		// A and B share /w/src/core, which falls in core; /w/src/ui matches no configured folder,
		// so C lands in a subsystem named after the system, and there are two subsystems in all.
		File a = repository.addFile("a", new File("/w/src/core/A.java", "A.java"), "/w/src/core/A.java", "/w/src/core");
		File b = repository.addFile("b", new File("/w/src/core/B.java", "B.java"), "/w/src/core/B.java", "/w/src/core");
		File c = repository.addFile("c", new File("/w/src/ui/C.java", "C.java"), "/w/src/ui/C.java", "/w/src/ui");
		assertSame(a.getPackage(), b.getPackage());
		assertEquals(Arrays.asList(a, b), a.getPackage().getFiles());
		assertEquals("core", a.getPackage().getSubsystem().getName());
		assertEquals("demo", c.getPackage().getSubsystem().getName());
		assertEquals(2, repository.getSystem().getSubsystems().size());
	}

	@Test
	void unresolvedElementsLandInTheUnknownChain() {
		// The unknown class and file are static, so their contents outlast this repository; asking
		// again with the same names returns the same method.
		Method unknown = repository.addUnknownMethod("m", "m");
		assertSame(Class.getUnknownClass(), unknown.getScope());
		assertTrue(Class.getUnknownClass().getMethods().contains(unknown));
		assertSame(unknown, repository.addUnknownMethod("m", "m"));
		Primitive primitive = repository.addPrimitiveType("int", "int");
		assertSame(primitive, repository.addPrimitiveType("int", "int"));
		assertTrue(File.getUnknownFile().getTypes().contains(primitive));
		GlobalFunction function = repository.getUnknownFunction("f");
		assertTrue(File.getUnknownFile().getModule().getFunctions().contains(function));
		// The unknown class itself belongs to the unknown file.
		assertSame(File.getUnknownFile(), Class.getUnknownClass().getScope());
	}

	@Test
	void callsAndAccessesAreMadeOncePerTarget() {
		Method caller = new Method("caller");
		FunctionBody body = new FunctionBody(caller);
		Method callee = new Method("callee");
		// A second configureCall with the same callee and body returns the same call and adds
		// none.
		assertSame(repository.configureCall(callee, body), repository.configureCall(callee, body));
		assertEquals(1, body.getCalls().size());
		com.allenex.memoria.core.Attribute field = new com.allenex.memoria.core.Attribute("x");
		// configureAccess and addAccess return the same access for one field and body, which is
		// recorded once on the body and once on the field.
		assertSame(repository.configureAccess(field, body), repository.addAccess(field, body));
		assertEquals(1, body.getAccesses().size());
		assertEquals(1, field.getAccesses().size());
	}
}
