package de.obretra.eurobike.util;

/**
 * enum indicating the map source, online or offline
 */
public enum MapStyle {
	
	ONLINE(0),
	OFFlINE(1);
	
	/**
	 * The explicit index keeps each constant's number fixed even if the constants are reordered.
	 */
	private final int index;

	private MapStyle(int index) {
		this.index = index;
	}
	
	public int index(){

		return index;
	}
}
