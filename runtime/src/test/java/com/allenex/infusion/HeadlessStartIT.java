/*
 * Drives the headless start end to end: each test writes a small C, C++ or Java tree into a fresh
 * temporary folder and runs run.sh as a child process. analyse then reads back the printed HTML
 * page and the serialized model. It stores the model in the model field, which entity, calls,
 * accesses and modes all query, so those helpers work only after an analyse in the same test and
 * see its latest run. write and writeJavaFolder are static so JavaWizardIT can build the same
 * folders. System in this file is the model class, not java.lang.System.
 */
package com.allenex.infusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenex.memoria.core.Access;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.Call;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.Function;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.LocalVariable;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NamedModelElement;
import com.allenex.memoria.core.System;
import com.allenex.memoria.core.Union;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The headless start (run.sh, com.allenex.infusion.headless) in the assembled Equinox runtime, on
 * folders written here; it prints the result page and saves the model.
 */
class HeadlessStartIT {

	/**
	 * JUnit gives each test its own folder; page.html and model.dat live here, so a second analyse
	 * in one test overwrites the first run's files.
	 */
	@TempDir
	Path dir;

	private System model;

	private String analyse(String language, Path source, String... options) throws Exception {
		// The exit code is checked before reading, so a failed run cannot pass by reading files an
		// earlier run in the same test left behind.
		assertEquals(0, run(language, source, options));
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dir.resolve("model.dat")))) {
			model = (System) in.readObject();
		}
		return Files.readString(dir.resolve("page.html"));
	}

	private int run(String language, Path source, String... options) throws Exception {
		// The command is sh ../run.sh headless <language> <source> -output <page> -model <model>,
		// with the extra options appended, e.g. -include <dir> -macro DOUBLE=1 in cFolder;
		// ../run.sh resolves against this JVM's working directory, which the child inherits.
		List<String> command = new ArrayList<String>(Arrays.asList("sh", "../run.sh", "headless", language,
				source.toString(), "-output", dir.resolve("page.html").toString(), "-model",
				dir.resolve("model.dat").toString()));
		command.addAll(Arrays.asList(options));
		// inheritIO sends the child's output to the test console, so no unread pipe can fill up
		// and stall the child.
		Process process = new ProcessBuilder(command).inheritIO().start();
		// waitFor gives false when the child still runs after 240 seconds, and the assertion then
		// fails the test.
		assertTrue(process.waitFor(240, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private Path write(String file, String... lines) throws Exception {
		return write(dir, file, lines);
	}

	/**
	 * Creates the parent folders first, then writes each argument as one line followed by the line
	 * separator, creating or truncating the file.
	 */
	static Path write(Path dir, String file, String... lines) throws Exception {
		Path path = dir.resolve(file);
		Files.createDirectories(path.getParent());
		return Files.write(path, Arrays.asList(lines));
	}

	/**
	 * Takes the first entity in model order whose name matches, whose statute is 1 and which is an
	 * instance of kind, subtypes included; kind tells same-named elements apart, e.g. the class
	 * Circle as DataAbstraction and its constructor as Function. A miss throws AssertionError.
	 */
	private <T> T entity(String name, java.lang.Class<T> kind) {
		for (NamedModelElement element : model.getEntities()) {
			if (element.getName().equals(name) && element.getStatute() == 1 && kind.isInstance(element)) {
				return kind.cast(element);
			}
		}
		throw new AssertionError(name + " is not in the model");
	}

	/**
	 * One callee name per Call in body order, duplicates kept, so assertEquals on the list also
	 * checks the count.
	 */
	private List<String> calls(String function) {
		List<String> callees = new ArrayList<String>();
		for (Call call : entity(function, Function.class).getBody().getCalls()) {
			callees.add(call.getCallee().getName());
		}
		return callees;
	}

	private List<String> accesses(String function) {
		List<String> variables = new ArrayList<String>();
		for (Access access : entity(function, Function.class).getBody().getAccesses()) {
			variables.add(access.getVariable().getName());
		}
		return variables;
	}

	/**
	 * base.h lies in inc, outside the returned cpp root, and shapes.h includes it as "base.h", so
	 * Base resolves only when inc is passed with -include; extra() is declared only when
	 * WITH_EXTRA is defined.
	 */
	private Path writeCppFolder() throws Exception {
		write("inc/base.h", "class Base {", "public:", "    virtual double area() const = 0;", "};");
		write("cpp/geo/shapes.h", "#include \"base.h\"", "namespace geo {", "class Circle : public Base {", "public:",
				"    Circle(double r);", "    double area() const;", "#ifdef WITH_EXTRA", "    int extra();", "#endif",
				"private:", "    double r_;", "};", "}", "extern int counter;");
		write("cpp/geo/shapes.cpp", "#include \"shapes.h\"", "int counter = 0;", "namespace geo {",
				"Circle::Circle(double r) : r_(r) { counter++; }", "double Circle::area() const { return 3.14 * r_ * r_; }",
				"}", "int main() {", "    geo::Circle c(2.0);", "    return (int) c.area();", "}");
		return dir.resolve("cpp");
	}

	/**
	 * -include makes cfg.h, which calc.h includes, found in inc, and -macro DOUBLE=1 selects the
	 * #ifdef branch of twice, the only branch that calls add; NOTES.txt is a non-source file the
	 * page's counts must hold with.
	 */
	@Test
	void cFolder() throws Exception {
		write("inc/cfg.h", "typedef unsigned long ulong_t;");
		write("c/lib/calc.h", "#include \"cfg.h\"", "struct point { int x; int y; };", "extern int total;",
				"int add(int a, int b);");
		write("c/lib/calc.c", "#include \"calc.h\"", "int total = 0;", "int add(int a, int b) {", "    total = total + a;",
				"    return a + b;", "}", "int twice(struct point p) {", "#ifdef DOUBLE", "    return add(p.x, p.x);",
				"#else", "    return 0;", "#endif", "}");
		write("c/main.c", "#include \"lib/calc.h\"", "int main(void) { return add(1, 2); }");
		write("c/NOTES.txt", "not a source file");
		String page = analyse("c", dir.resolve("c"), "-include", dir.resolve("inc").toString(), "-macro", "DOUBLE=1");
		assertTrue(page.contains("<p>Language: TYPE_C</p>"), page);
		assertTrue(page.contains("<tr><td>function group</td><td>3</td><td>12</td></tr>"), page);
		assertTrue(page.contains("<tr><td>file group</td><td>3</td><td>19</td></tr>"), page);
		assertEquals(Arrays.asList("add"), calls("main"));
		assertEquals(Arrays.asList("add"), calls("twice"));
		// add reads and writes the global total in total = total + a.
		assertTrue(accesses("add").contains("total"), accesses("add").toString());
	}

	@Test
	void cppFolder() throws Exception {
		// The tally files go under cpp/geo beside shapes.h; writeCppFolder runs later, but nothing
		// is read until analyse.
		write("cpp/geo/tally.h", "struct Tally {", "    union Cell { int i; float f; } cell;", "    void hide(int /* flag */ f);",
				"};");
		write("cpp/geo/tally.cpp", "#include \"tally.h\"", "int pick(int k) {", "    for (int i = 0; i < k; i++) {",
				"        k--;", "    }", "    switch (k) {", "    case 1:", "        if (k > 0) { k++; }", "        break;",
				"    case 2:", "        while (k < 9) { k++; }", "        break;", "    }", "    return k;", "}");
		String page = analyse("cpp", writeCppFolder(), "-include", dir.resolve("inc").toString(), "-macro", "WITH_EXTRA=1");
		assertTrue(page.contains("<p>Language: TYPE_CPP</p>"), page);
		assertTrue(page.contains("<tr><td>creational methods</td><td>1</td>"), page);
		assertTrue(page.contains("<tr><td>regular methods</td><td>3</td>"), page);
		assertEquals("Base", entity("Circle", DataAbstraction.class).getAncestors().get(0).getName());
		assertTrue(calls("main").contains("area"), calls("main").toString());
		// Circle is looked up as a Function here, so it is the constructor, whose counter++
		// touches the global counter.
		assertTrue(accesses("Circle").contains("counter"), accesses("Circle").toString());

		// a nested union, loops and the nesting after a case, the comments of a declaration
		entity("Cell", Union.class);
		FunctionBody pick = entity("pick", Function.class).getBody();
		// pick holds one for and one while loop, hence 2.
		assertEquals(2, field(pick, "numberOfLoops"));
		assertEquals(2, field(pick, "maxNestingLevel"));
		List<?> comments = (List<?>) field(entity("hide", Method.class), "comments");
		assertEquals("tally.h", ((Location) comments.get(0)).getFile().getName());
	}

	/**
	 * Same tree through cpp-model with no -include and no -macro, so inc is off the include path
	 * and WITH_EXTRA is undefined.
	 */
	@Test
	void cppFolderThroughTheModelBuilder() throws Exception {
		String page = analyse("cpp-model", writeCppFolder());
		assertTrue(page.contains("<p>Language: TYPE_CPP</p>"), page);
		assertTrue(page.contains("<tr><td>creational methods</td><td>1</td>"), page);
		assertTrue(page.contains("<tr><td>function group</td><td>1</td>"), page);
	}

	/** A Java folder whose Main.report and Main.summary share 22 lines. */
	static Path writeJavaFolder(Path dir) throws Exception {
		write(dir, "java/geo/shapes/Shape.java", "package geo.shapes;", "public abstract class Shape {",
				"    protected double size;", "    public abstract double area();",
				"    public double scaled(double factor) {", "        size = size * factor;", "        return area();",
				"    }", "}");
		write(dir, "java/geo/shapes/Square.java", "package geo.shapes;", "@Deprecated", "public class Square extends Shape {",
				"    public double area() {", "        return size * size;", "    }", "}");
		List<String> report = new ArrayList<String>();
		// The multiplier runs 0 to 20, e.g. i = 3 gives total = total * 3 + 1;, so lines differ
		// within a body while report and summary repeat the same 21.
		for (int i = 0; i < 21; i++) {
			report.add("        total = total * " + i + " + 1;");
		}
		List<String> main = new ArrayList<String>(Arrays.asList("package geo.app;", "import geo.shapes.Square;",
				"public class Main {", "    static int total;", "    public static void main(String[] args) {",
				"        System.out.println(new Square().scaled(2));", "    }", "    static void report() {"));
		// Both bodies take the same list, each closed by the same brace line.
		main.addAll(report);
		main.addAll(Arrays.asList("    }", "    static void summary() {"));
		main.addAll(report);
		main.addAll(Arrays.asList("    }", "}"));
		write(dir, "java/geo/app/Main.java", main.toArray(new String[0]));

		return dir.resolve("java");
	}

	@Test
	void javaFolderAndItsIgnoreRules() throws Exception {
		String page = analyse("java", writeJavaFolder(dir));
		assertTrue(page.contains("<p>Language: TYPE_JAVA</p>"), page);
		assertTrue(page.contains("<tr><td>method group</td><td>6</td>"), page);
		assertTrue(page.contains(": 22 lines (Main.report ~ Main.summary)</li>"), page);
		assertEquals("Shape", entity("Square", DataAbstraction.class).getAncestors().get(0).getName());
		assertTrue(calls("main").contains("scaled"), calls("main").toString());
		assertTrue(accesses("scaled").contains("size"), accesses("scaled").toString());

		// rules.ign lies outside the java folder; naming the pair there makes the next run leave
		// that duplication off the page.
		Path rules = write("rules.ign", "Main.report ~ Main.summary");
		page = analyse("java", dir.resolve("java"), "-rules", rules.toString());
		assertFalse(page.contains("Main.report ~ Main.summary"), page);

		// run, not analyse, because analyse would fail on the non-zero exit code.
		assertEquals(1, run("java", dir.resolve("no-such-folder")), "a missing source folder fails the run");
	}

	/** A private member of a saved model element, e.g. an Access's modes (1 read, 2 write). */
	private static Object field(Object element, String name) throws Exception {
		// getDeclaredField sees only fields declared by that exact class, so the loop has no
		// condition and climbs the superclasses; once a class with no superclass also lacks the
		// field, the NoSuchFieldException is rethrown.
		for (java.lang.Class<?> kind = element.getClass();; kind = kind.getSuperclass()) {
			try {
				Field field = kind.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(element);
			} catch (NoSuchFieldException e) {
				if (kind.getSuperclass() == null) throw e;
			}
		}
	}

	/**
	 * Gives the modes of the first Access to that variable, one entry per use in order: n =
	 * this.count then return n + n gives [2, 1, 1], and count = count + 1 gives [2, 1], the write
	 * before the read on its right.
	 */
	private Object modes(String function, String variable) throws Exception {
		for (Access access : entity(function, Function.class).getBody().getAccesses()) {
			if (access.getVariable().getName().equals(variable)) {
				return field(access, "modes");
			}
		}
		throw new AssertionError(variable + " is not accessed in " + function);
	}

	@Test
	@SuppressWarnings("unchecked")
	void javaMembersAndLocals() throws Exception {
		write("members/shop/Named.java", "package shop;", "public interface Named {", "    int LIMIT = 3;", "    String name();", "}");
		write("members/shop/Level.java", "package shop;", "public enum Level {", "    LOW(1), HIGH(2);", "    private int weight;",
				"    Level(int weight) { this.weight = weight; }", "}");
		write("members/shop/Cart.java", "package shop;", "public class Cart {", "    private int count;", "    int size() {",
				"        int n;", "        n = this.count;", "        return n + n;", "    }", "    void add() { count = count + 1; }",
				"    int total(int[] prices) {", "        int sum = 0;", "        for (int p : prices) sum = sum + p;",
				"        class Line { int amount; int twice() { int d = amount * 2; return d; } }", "        return sum;", "    }",
				"    Runnable printer() {", "        if (count > 0) {", "            return new Runnable() {",
				"                public void run() { System.out.println(count); }", "            };", "        }", "        return null;",
				"    }", "}");
		analyse("java", dir.resolve("members"));
		DataAbstraction named = entity("Named", DataAbstraction.class);
		assertEquals(1, field(named.getAttributes().get(0), "accessMode"), "an interface field is public");
		assertEquals(1, field(named.getMethods().get(0), "accessMode"), "an interface method is public");
		// weight is typed int and every other attribute, the constants LOW and HIGH, is typed
		// Level.
		for (Attribute attribute : entity("Level", DataAbstraction.class).getAttributes()) {
			assertEquals(attribute.getName().equals("weight") ? "int" : "Level", ((NamedModelElement) attribute.getType()).getName());
		}
		assertEquals(Arrays.asList(1), modes("size", "count"), "this.count is read");
		assertEquals(Arrays.asList(2, 1, 1), modes("size", "n"));
		assertEquals(Arrays.asList(2, 1), modes("add", "count"));

		List<String> locals = new ArrayList<String>();
		for (LocalVariable local : (List<LocalVariable>) field(entity("total", Function.class).getBody(), "localVariables")) {
			locals.add(local.getName());
		}
		assertEquals(Arrays.asList("sum", "p"), locals, "the for-each variable, not the local class's field and local");
		// p is only read, in sum = sum + p.
		assertEquals(Arrays.asList(1), modes("total", "p"));
		// The first of printer's types is the anonymous Runnable; its run body is measured apart
		// from the if of printer around it.
		DataAbstraction anonymous = (DataAbstraction) ((List<?>) field(entity("printer", Function.class), "types")).get(0);
		assertEquals(1, field(anonymous.getMethods().get(0).getBody(), "maxNestingLevel"), "run counts no block of printer");
	}
}
