/*
 * Small 3D vector maths. minus, add, multiply and the cross product return new vertices, while
 * normalize changes this one in place.
 */
package com.mirivex.android.impl.draw;

/**
 * A point or a vector in the 3D world.
 */
public class Vertex {
	public float x, y, z;

	public Vertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vertex minus(Vertex v) {
		return new Vertex(x - v.x, y - v.y, z - v.z);
	}

	public Vertex add(Vertex v) {
		return new Vertex(x + v.x, y + v.y, z + v.z);
	}

	public Vertex multiply(float f) {
		return new Vertex(x * f, y * f, z * f);
	}

	// Scales this vector to a length of 1.
	public void normalize() {
		// A zero-length vector divides by zero and turns every coordinate into NaN.
		float l = length();
		x /= l;
		y /= l;
		z /= l;
	}

	// The cross product: this x v.
	public Vertex vectorialProduct(Vertex v) {
		// For example, (1, 0, 0) x (0, 1, 0) gives (0, 0, 1).
		return new Vertex(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
}
