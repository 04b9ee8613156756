/*
 * Carries an overlay's drawing state between the overlay and the renderer. Polylines supply their
 * positions and parsed style, and mode-1 overlays their box size and screen position. The renderer
 * writes the texture ID back for both.
 */
package com.mirivex.android.impl.draw;

import android.graphics.Color;

import com.mirivex.android.Position;
import com.mirivex.android.overlay.Polyline;

import java.util.Properties;

/**
 * How an overlay is rendered: in mode 1 as a w x h box at a screen position, its view drawn
 * into the texture; in MODE_POLYLINE as a line through its positions.
 */
public class RenderInfo {
	public static final int MODE_POLYLINE = 2;

	public int mode = MODE_POLYLINE;

	public boolean isVisible = true;

	// The size of the box in mode 1, in pixels.
	public int w, h;

	// The texture ID, -1 when there is no texture.
	public long texID = -1;

	// The screen position in mode 1, in bottom-up pixels.
	public float screenX, screenY;

	public Position[] positions;

	public int[] levels;

	public int strokeColor;

	// The fill colour, 0 when none was given.
	public int fillColor;

	public float strokeWidth;

	// Throws when a property cannot be parsed.
	public RenderInfo(Position[] positions, int[] levels, Properties p) {
		// The arrays are kept as given. Properties missing from p fall back to a black stroke of
		// width 1 and no fill, so empty properties always parse.
		this.positions = positions;
		this.levels = levels;
		strokeColor = Color.parseColor(p.getProperty(Polyline.STROKE_COLOR, "black"));
		String fill = p.getProperty(Polyline.FILL_COLOR);
		// Color.parseColor refuses unknown names such as nocolor, and Float.parseFloat refuses
		// text such as wide; both throw IllegalArgumentException or a subclass of it.
		fillColor = (fill == null ? 0 : Color.parseColor(fill));
		strokeWidth = Float.parseFloat(p.getProperty(Polyline.STROKE_WIDTH, "1"));
	}

	public void updateScreenPosition(float x, float y) {
		screenX = x;
		screenY = y;
	}
}
