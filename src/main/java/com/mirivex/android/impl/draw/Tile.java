/*
 * Identifies one image by layer, level, x and y and carries its load state. bitmap and isLoading
 * are volatile because the loader thread writes them while the UI and GL threads read them.
 */
package com.mirivex.android.impl.draw;

import android.graphics.Bitmap;

/**
 * One tile of a layer: tile x of level z spans x*zooms[z] .. (x+1)*zooms[z] degrees, and so y.
 */
public class Tile {
	public TileLayer layer;

	public int x, y, level;

	// The decoded image, null until loaded.
	public volatile Bitmap bitmap;

	// The texture ID, -1 when there is no texture.
	public long texID = -1;

	// Indicates whether the tile is waiting for or being loaded.
	public volatile boolean isLoading;

	public Tile(TileLayer layer, int x, int y, int level) {
		this.layer = layer;
		this.x = x;
		this.y = y;
		this.level = level;
	}
}
