/*
 * Pairs a geometry's positions with one level per position. The caller's arrays are kept as given,
 * so later changes to them show through the getters.
 */
package com.mirivex.android.api;

import com.mirivex.android.Position;

/**
 * A route: the positions of its geometry and their levels.
 */
public class Route {
	// The positions of the geometry.
	private Position[] geometryPositions;

	// The level of each position.
	private int[] geometryLevels;

	public Route(Position[] positions, int[] levels) {
		geometryPositions = positions;
		geometryLevels = levels;
	}

	public Position[] getGeometryPositions() {
		return geometryPositions;
	}

	public int[] getGeometryLevels() {
		return geometryLevels;
	}
}
