/*
 * Wraps a mapsforge LatLong for Java serialization. After the default fields, it writes latitude
 * and then longitude as two doubles, and it rebuilds the LatLong from them when read.
 */
package de.obretra.eurobike.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.mapsforge.core.model.LatLong;

/**
 * This class is used to make the {@link LatLong} Serializable
 */
public class SerializableLatLng implements Serializable {

	private static final long serialVersionUID = 42543445L;
	
	/**
	 * Marked transient because LatLong is written by hand in writeObject rather than by default
	 * serialization.
	 */
	private transient LatLong mLocation;

	public SerializableLatLng(LatLong location) {
		mLocation = location;
	}

	public LatLong getLocation() {
		return mLocation;
	}

	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.defaultWriteObject();
		out.writeDouble(mLocation.getLatitude());
		out.writeDouble(mLocation.getLongitude());
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Java evaluates arguments left to right, so the first double read becomes the latitude,
		// matching the write order.
		mLocation = new LatLong(in.readDouble(), in.readDouble());
	}
}
