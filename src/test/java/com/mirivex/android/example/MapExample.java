/*
 * Starts a map in a Robolectric-hosted activity and drives it by hand, then prints what the map
 * ended up holding. The GeoKit's context `gk` is shared by every step. The listener registered on
 * it recentres the map once it reports ready, and a triangle polyline is added as an overlay. The
 * test thread then plays the GL thread's role: it creates the surface, sizes it, and draws frames,
 * with a map type change between them. Finally it prints the viewport, the tiles to display and
 * the polyline's render info.
 */
package com.mirivex.android.example;

import android.app.Activity;

import com.mirivex.android.EventListener;
import com.mirivex.android.GeoKit;
import com.mirivex.android.Overlay;
import com.mirivex.android.Position;
import com.mirivex.android.impl.GeoKitContext;
import com.mirivex.android.impl.OverlayAndZIndexWrapper;
import com.mirivex.android.impl.draw.RenderInfo;
import com.mirivex.android.impl.draw.Tile;
import com.mirivex.android.overlay.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * An app that shows a map, Robolectric as its host: see the README. Centre and zoom come from
 * the system properties cx, cy and zoom.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {
	@Test
	public void showTheMap() throws Exception {
		// Each missing property falls back to its default. A non-numeric value makes parseDouble
		// throw NumberFormatException, which fails the test before any map is built.
		final double cx = Double.parseDouble(System.getProperty("cx", "2.35"));
		final double cy = Double.parseDouble(System.getProperty("cy", "48.85"));
		final double zoom = Double.parseDouble(System.getProperty("zoom", "4"));

		// the app's part
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final GeoKit geokit = new GeoKit(activity);
		final GeoKitContext gk = geokit.context;
		activity.setContentView(geokit.view);
		gk.eventListeners.add(new EventListener() {
			public void onMapReady() {
				System.out.println("map ready");
				// Centring waits until the map reports ready, so cx, cy and zoom apply only after
				// that callback runs.
				gk.setCenter(cx, cy, zoom, true);
			}
			public void onMapMoved(Position o, Position n) {
				System.out.println("moved to " + n.getMercatorDegreeX() + ", " + n.getMercatorDegreeY());
			}
			public void onMapZoomed(double o, double n) {
				System.out.println("zoomed from " + o + " to " + n);
			}
			public void onMapRotated(float angle) {
				System.out.println("rotated " + angle);
			}
			public void onMapSingleTap(Position p, Overlay o, double d) {
				System.out.println("tap");
			}
			public void onMapDoubleTap(Position p, Overlay o, double d) {
				System.out.println("double tap");
			}
			public void onMapLongPress(Position p, Overlay o, double d) {
				System.out.println("long press");
			}
		});
		Properties p = new Properties();
		p.setProperty(Polyline.STROKE_COLOR, "#d02020");
		p.setProperty(Polyline.FILL_COLOR, "#402020d0");
		p.setProperty(Polyline.STROKE_WIDTH, "4");
		// The triangle's vertices sit 1 degree around the centre. With the defaults they are
		// (1.35, 47.85), (3.35, 47.85) and (2.35, 49.85).
		Polyline line = new Polyline(new Position[]{new Position(Position.MERCATOR_DEGREE, cx - 1, cy - 1),
				new Position(Position.MERCATOR_DEGREE, cx + 1, cy - 1),
				new Position(Position.MERCATOR_DEGREE, cx, cy + 1)}, p);
		gk.overlays.add(new OverlayAndZIndexWrapper(line, 0));

		// the GL thread's part
		geokit.view.worldView.onSurfaceCreated(null, null);
		geokit.view.worldView.onSurfaceChanged(null, 480, 800);
		drawUntilLoaded(gk);
		// The tiles and viewport printed below are those after this map type change and its
		// redraw, not those of the first draw.
		gk.changeMapType(1);
		drawUntilLoaded(gk);

		System.out.println("viewport: " + gk.vx1 + ", " + gk.vy1 + " to " + gk.vx2 + ", " + gk.vy2);
		for (Tile t : gk.tileManager.tileIDsToDisplay) {
			System.out.println("tile " + t.layer.type + " level " + t.level + " x " + t.x + " y " + t.y
					+ (t.texID == -1 ? ": no texture" : ": texture " + t.texID));
		}
		RenderInfo ri = line.getRenderInfo();
		System.out.println("polyline stroke #" + Integer.toHexString(ri.strokeColor)
				+ " fill #" + Integer.toHexString(ri.fillColor) + " width " + ri.strokeWidth);
	}

	/**
	 * Polls each tile every 20 ms until it stops loading, with no timeout, so a tile that never
	 * finishes hangs the test. Only the tiles listed when the loop starts are waited on, and then
	 * exactly one frame is drawn.
	 */
	private static void drawUntilLoaded(GeoKitContext gk) throws InterruptedException {
		for (Tile t : gk.tileManager.tileIDsToDisplay) {
			while (t.isLoading) Thread.sleep(20);
		}
		gk.worldView.onDrawFrame(null);
	}
}
