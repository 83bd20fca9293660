package com.allenex.duplication;

import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NamedModelElement;

import java.io.Serializable;

/**
 * Code duplicated between two entities: length lines (of the first) from the given lines of each.
 */
public class DuplicationChain implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NamedModelElement first, second;

	private final int firstLine, secondLine, length;

	public DuplicationChain(NamedModelElement first, int firstLine, NamedModelElement second, int secondLine,
			int length) {
		this.first = first;
		this.firstLine = firstLine;
		this.second = second;
		this.secondLine = secondLine;
		this.length = length;
	}

	public NamedModelElement getFirst() {
		return first;
	}

	public NamedModelElement getSecond() {
		return second;
	}

	public int getLength() {
		return length;
	}

	/**
	 * As ignore rules name it: "first ~ second", methods with their class, e.g. "Shape.area ~ f".
	 */
	public String getName() {
		return nameOf(first) + " ~ " + nameOf(second);
	}

	private static String nameOf(NamedModelElement element) {
		if (element instanceof Method && ((Method) element).getScope() != null) {
			return ((Method) element).getScope().getName() + "." + element.getName();
		}
		return element.getName();
	}
}
