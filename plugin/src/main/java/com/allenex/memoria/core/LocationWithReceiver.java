package com.allenex.memoria.core;

/**
 * The location of a call or access made through a receiver.
 */
public class LocationWithReceiver extends Location {

	private final NamedModelElement receiver;

	private final NamedModelElement target;

	public LocationWithReceiver(File file, NamedModelElement receiver, NamedModelElement target) {
		super(file, Kind.UNKNOWN_RECEIVER);
		this.receiver = receiver;
		this.target = target;
	}
}
