/*
 * Recomputes, under the mutex, the tiles of every visible layer that cover the viewport, reusing
 * tiles already shown so their bitmaps and textures carry over. Missing images are queued on a
 * single loader thread, which tries the disk cache and then the server and asks for a frame once
 * an image is decoded. Tiles that leave the view queue their textures for the renderer to delete.
 */
package com.mirivex.android.impl.draw;

import android.graphics.BitmapFactory;

import com.mirivex.android.impl.DiskCache;
import com.mirivex.android.impl.GeoKitContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Works out the tiles of the visible layer that cover the viewport, and loads their images
 * off the UI thread from the disk cache or the tile server.
 */
public class TileManager {
	// The model.
	private GeoKitContext gk;

	// The tiles the renderer draws.
	public List<Tile> tileIDsToDisplay = new ArrayList<Tile>();

	// The worker that loads the tiles, one after the other.
	private ExecutorService loader = Executors.newSingleThreadExecutor();

	public TileManager(GeoKitContext gk) {
		this.gk = gk;
	}

	public void computeTiles(boolean isNewLayerAdded) {
		synchronized (gk.geokit.mutex) {
			// the level nearest zl
			int z = (int) Math.round(gk.zl);
			// size is a tile's width in degrees at that level, for example 11.25 at level 3.
			double size = gk.zooms[z];
			// The limit arrays are indexed from the top, MAX_ZOOMS - z, and clamp the range to the
			// map's tiles. With vx1 at -0.546875, vx2 at 20.546875 and size 11.25, x runs from
			// floor(-0.049) = -1 to ceil(1.83) - 1 = 1.
			int x1 = Math.max((int) Math.floor(gk.vx1 / size), gk.tileXMin[GeoKitContext.MAX_ZOOMS - z]);
			int x2 = Math.min((int) Math.ceil(gk.vx2 / size) - 1, gk.tileXMax[GeoKitContext.MAX_ZOOMS - z]);
			int y1 = Math.max((int) Math.floor(gk.vy1 / size), gk.tileYMin[GeoKitContext.MAX_ZOOMS - z]);
			int y2 = Math.min((int) Math.ceil(gk.vy2 / size) - 1, gk.tileYMax[GeoKitContext.MAX_ZOOMS - z]);

			List<Tile> tiles = new ArrayList<Tile>();
			for (TileLayer layer : gk.tileLayers) {
				if (!layer.isVisible) {
					continue;
				}
				for (int x = x1; x <= x2; ++x) {
					for (int y = y1; y <= y2; ++y) {
						Tile tile = find(layer, x, y, z);
						if (tile == null) {
							tile = new Tile(layer, x, y, z);
						}
						tiles.add(tile);
						// isLoading stops a later call from queuing a tile that is already queued.
						if (tile.bitmap == null && !tile.isLoading) {
							load(tile);
						}
					}
				}
			}

			// the tiles that leave the view give their textures back
			for (Tile tile : tileIDsToDisplay) {
				// contains compares by identity because Tile does not override equals; this works
				// because reused tiles are the same objects. A texID of -1 queued here is skipped
				// by the renderer.
				if (!tiles.contains(tile)) {
					gk.texIDToRemove.add(tile.texID);
				}
			}
			tileIDsToDisplay = tiles;
		}
	}

	private Tile find(TileLayer layer, int x, int y, int z) {
		// Only tiles from the last computation are reused; any other tile is rebuilt and loaded
		// again, from the disk cache when it is there.
		for (Tile tile : tileIDsToDisplay) {
			if (tile.layer == layer && tile.x == x && tile.y == y && tile.level == z) {
				return tile;
			}
		}
		return null;
	}

	// Loads the tile's image from the disk cache, else from the tile server, then asks for a frame.
	private void load(final Tile tile) {
		// The flag is set before the task is queued, so it covers the wait in the queue as well as
		// the load.
		tile.isLoading = true;
		loader.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// For example, roadmap_3_-1_0.png for tile -1, 0 of level 3.
					String name = tile.layer.type + "_" + tile.level + "_" + tile.x + "_" + tile.y + ".png";
					byte[] data = DiskCache.get(name);
					if (data == null) {
						data = gk.requestManager.getTile(tile.layer.type, tile.level, tile.x, tile.y);
						if (data == null) {
							// A refused tile keeps no bitmap, and the finally block clears
							// isLoading so the next computeTiles queues it again.
							return;
						}
						// The file is written before decoding, so a write error lands in the catch
						// block and leaves the tile without a bitmap.
						DiskCache.put(name, data);
					}
					tile.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// The refresh lets the GL thread turn the new bitmap into a texture.
					gk.geokit.refresh();
				}
				catch (Exception e) {
					// the tile stays without a bitmap and is tried again by the next computeTiles
					e.printStackTrace();
				}
				finally {
					tile.isLoading = false;
				}
			}
		});
	}

	// After a resume the textures are gone: every kept tile uploads again from its bitmap.
	public void init() {
		synchronized (gk.geokit.mutex) {
			for (Tile tile : tileIDsToDisplay) {
				// A texID of -1 makes onDrawFrame upload the tile again from the bitmap it kept.
				tile.texID = -1;
			}
		}
	}
}
