/*
 * Names one tile layer; computeTiles builds tiles only for layers whose isVisible is set.
 */
package com.mirivex.android.impl.draw;

/**
 * A layer of tiles: roadmap, satellite or hybrid.
 */
public class TileLayer {
	// The type that names the layer to the tile server.
	public String type;

	public boolean isVisible;

	public TileLayer(String type, boolean isVisible) {
		this.type = type;
		this.isVisible = isVisible;
	}
}
