package com.allenex.metameta.utils;

/**
 * Progress of a long computation; getObject gives the monitor it reports to.
 */
public interface IProgressIncrement {

	void beginTask(String name, int totalWork);

	IProgressIncrement createChild(int work);

	void increment();

	Object getObject();
}
