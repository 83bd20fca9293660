/*
 * Holds what a function's body contains: the local variables, accesses and calls that an importer
 * records into it, and the metric counts it sets one by one. Accesses and calls are kept once
 * each, in insertion order. Local variables are appended as given.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a function: its local variables, the calls and accesses it makes, and its metrics.
 */
public class FunctionBody extends Body {

	private final Function scope;

	private final List<LocalVariable> localVariables = new ArrayList<LocalVariable>();

	private final List<Access> accesses = new ArrayList<Access>();

	private final List<Call> calls = new ArrayList<Call>();

	/**
	 * All seven counts start at zero and keep that value until their setter is called.
	 */
	private int cyclomaticNumber, maxNestingLevel, numberOfDecisions, numberOfExceptions, numberOfExits,
			numberOfLoops, numberOfStatements;

	public FunctionBody(Function scope) {
		this.scope = scope;
	}

	public Function getScope() {
		return scope;
	}

	/**
	 * No duplicate check is made here, unlike for accesses and calls.
	 */
	public void addLocalVar(LocalVariable localVariable) {
		localVariables.add(localVariable);
	}

	public void addAccess(Access access) {
		// contains goes by equals, so an access equal to one already held is dropped. Each add
		// scans the whole list, so adding n accesses costs on the order of n squared comparisons.
		if (!accesses.contains(access)) {
			accesses.add(access);
		}
	}

	public List<Access> getAccesses() {
		return accesses;
	}

	public void addCall(Call call) {
		if (!calls.contains(call)) {
			calls.add(call);
		}
	}

	public List<Call> getCalls() {
		return calls;
	}

	public void setCyclomaticNumber(int cyclomaticNumber) {
		this.cyclomaticNumber = cyclomaticNumber;
	}

	public void setMaxNestingLevel(int maxNestingLevel) {
		this.maxNestingLevel = maxNestingLevel;
	}

	public void setNumberOfDecisions(int numberOfDecisions) {
		this.numberOfDecisions = numberOfDecisions;
	}

	public void setNumberOfExceptions(int numberOfExceptions) {
		this.numberOfExceptions = numberOfExceptions;
	}

	public void setNumberOfExits(int numberOfExits) {
		this.numberOfExits = numberOfExits;
	}

	public void setNumberOfLoops(int numberOfLoops) {
		this.numberOfLoops = numberOfLoops;
	}

	public void setNumberOfStatements(int numberOfStatements) {
		this.numberOfStatements = numberOfStatements;
	}
}
