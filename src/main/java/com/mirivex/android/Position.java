/*
 * Holds two coordinates in one array. The type passed to the constructor only sets isPixel, and
 * any type other than PIXEL counts as mercator degrees.
 */
package com.mirivex.android;

/**
 * A position, either on the map in mercator degrees (x and y from -180 to 180) or on the
 * screen in pixels.
 */
public class Position {
	// Map coordinates, in mercator degrees.
	public static final int MERCATOR_DEGREE = 0;
	// Screen coordinates, in pixels.
	public static final int PIXEL = 1;

	// The coordinates: x, then y.
	public double[] internCoord;

	// Indicates whether the coordinates are screen pixels.
	public boolean isPixel;

	public Position(int type, double x, double y) {
		internCoord = new double[]{x, y};
		isPixel = (type == PIXEL);
	}

	/**
	 * Both pairs of getters read the same array; neither converts between degrees and pixels.
	 */
	public double getMercatorDegreeX() {
		return internCoord[0];
	}

	public double getMercatorDegreeY() {
		return internCoord[1];
	}

	public double getPixelX() {
		return internCoord[0];
	}

	public double getPixelY() {
		return internCoord[1];
	}
}
