package com.mirivex.android.overlay;

import android.content.Context;
import android.view.View;

import com.mirivex.android.Box;
import com.mirivex.android.Overlay;
import com.mirivex.android.Point;
import com.mirivex.android.Position;
import com.mirivex.android.api.Route;
import com.mirivex.android.impl.draw.RenderInfo;

import java.util.Properties;

/**
 * Polyline is specialized overlay class to draw polyline specified by
 * position array or Route.
 */
public class Polyline implements Overlay {

	private RenderInfo rInfo;

	public static final String STROKE_COLOR = "stroke_color";

	public static final String FILL_COLOR = "fill_color";

	public static final String STROKE_WIDTH = "stroke_width";

	/**
	 * Create Polyline object by Route attributes. Route provide necessary
	 * coordination of polyline.
	 * 
	 * @param r
	 *            Route object
	 * @param p
	 *            rendering property for display
	 */
	public Polyline(Route r, Properties p) {
		// Route supplies geometry levels as well as positions; the array constructor passes null
		// levels.
		init(r.getGeometryPositions(), r.getGeometryLevels(), p);
	}

	/**
	 * Create Polyline object by raw data. Position specifies coordinations,
	 * rendering properties describes how this Polyline should be displayed on
	 * the map.
	 * 
	 * @param p
	 *            location Array
	 * 
	 * @param r
	 *            rendering properties
	 */
	public Polyline(Position[] p, Properties r) {
		init(p, null, r);
	}

	/**
	 * Both constructors funnel here. An exception from RenderInfo is passed on to the caller,
	 * so a Polyline never exists without its render info.
	 */
	private void init(Position[] p, int[] l, Properties r) {
		try {
			rInfo = new RenderInfo(p, l, r);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid polyline positions or properties", e);
		}
	}

	@Override
	public RenderInfo getRenderInfo() {
		return rInfo;
	}

	@Override
	public void reload(Context activity) {
		// all we have is coordinate so no-op
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void redraw(Box deviceBound) {
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public void setVisibility(boolean b) {
		// Visibility is stored on rInfo, which init always sets.
		rInfo.isVisible = b;
	}

	@Override
	public Box getBounds() {
		// No bounds, anchor or position is kept here, so these getters return null.
		return null;
	}

	@Override
	public Point getAnchor() {
		return null;
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public Position getPosition() {
		return null;
	}

	@Override
	public boolean displayMoreInfoButton() {
		return false;
	}

	@Override
	public String infoSubTitle() {
		return null;
	}
}
