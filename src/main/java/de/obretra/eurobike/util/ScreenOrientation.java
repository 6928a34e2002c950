/*
 * Screen orientation choices, each with a fixed integer index from 0 to 2 that index() returns.
 */
package de.obretra.eurobike.util;

/**
 * Enum describing the screen orientation
 */
public enum ScreenOrientation {
	
	AUTO(0),
	PORTRAIT(1),
	LANDSCAPE(2);
	
	private final int index;

	private ScreenOrientation(int index) {
		this.index= index;
	}
	
	public int index(){
		return index;
	}

}
