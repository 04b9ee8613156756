/*
 * An immutable pair of screen coordinates in pixels, used for overlay anchors.
 */
package com.mirivex.android;

/**
 * A point on the screen, in pixels.
 */
public class Point {
	private float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
