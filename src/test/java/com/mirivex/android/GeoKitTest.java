/*
 * Drives the engine under Robolectric against a tile server process started once for the class.
 * Each test builds a fresh activity and GeoKit, sizes the surface to 480 x 800 and centres the
 * map. It then checks the model's viewport, tile lists, events, overlay placement, touches,
 * caching and texture handling. After each test the fixture waits until the loader is done with
 * the shown tiles.
 */
package com.mirivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivex.android.api.Route;
import com.mirivex.android.impl.DiskCache;
import com.mirivex.android.impl.GeoKitContext;
import com.mirivex.android.impl.OverlayAndZIndexWrapper;
import com.mirivex.android.impl.RequestManager;
import com.mirivex.android.impl.draw.RenderInfo;
import com.mirivex.android.impl.draw.Tile;
import com.mirivex.android.overlay.Polyline;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeoKitTest {
	// The tile server stand-in of stubs/, on the port that oymURL names.
	private static Process server;

	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private GeoKit geokit = new GeoKit(activity);
	private GeoKitContext gk = geokit.context;
	private Recorder events = new Recorder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server source on the same JVM, then polls its port every 100 ms; after about 30
		// seconds it gives up by throwing the last connection error.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TileServer.java")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; ; ++i) {
			try (Socket s = new Socket("localhost", 8089)) {
				return;
			} catch (Exception e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor blocks until the process has ended, so a following startServer begins with no
		// server running.
		server.destroy();
		server.waitFor();
	}

	/**
	 * Records events as strings in arrival order, plus the overlay and distance of the last single
	 * tap.
	 */
	static class Recorder implements EventListener {
		List<String> events = new ArrayList<String>();
		Overlay hit;
		double distance;

		public void onMapReady() { events.add("ready"); }
		public void onMapMoved(Position o, Position n) { events.add("moved"); }
		public void onMapZoomed(double o, double n) { events.add("zoomed " + o + " " + n); }
		public void onMapRotated(float angle) { events.add("rotated " + angle); }
		public void onMapSingleTap(Position p, Overlay o, double d) { events.add("tap"); hit = o; distance = d; }
		public void onMapDoubleTap(Position p, Overlay o, double d) { events.add("double tap"); }
		public void onMapLongPress(Position p, Overlay o, double d) { events.add("long press"); }
	}

	// An app's marker: a w x h view placed on the screen at its map position.
	static class Marker implements Overlay {
		/**
		 * Empty properties give the polyline defaults, which a mode-1 box ignores; positions stay
		 * null because the renderer reads them only for polylines.
		 */
		RenderInfo info = new RenderInfo(null, null, new Properties());
		Position position;
		View view;
		int reloads;

		Marker(Context ctx, double x, double y) {
			position = new Position(Position.MERCATOR_DEGREE, x, y);
			view = new TextView(ctx);
			info.mode = 1;
			info.w = info.h = 40;
		}

		public RenderInfo getRenderInfo() { return info; }
		public void reload(Context activity) { ++reloads; }
		public View getView() { return view; }
		public void redraw(Box deviceBound) { }
		public boolean isSelectable() { return true; }
		public void setVisibility(boolean b) { info.isVisible = b; }
		public Box getBounds() { return null; }
		public Point getAnchor() { return new Point(0, 0); }
		public boolean isResizable() { return false; }
		public Position getPosition() { return position; }
		public boolean displayMoreInfoButton() { return false; }
		public String infoSubTitle() { return null; }
	}

	// The app's part: listen, put the view on screen; the GL thread's part: the surface's size.
	private void ready(double x, double y, double zoom) {
		// The listener is registered before the surface is sized, because sizing the surface is
		// what fires onMapReady.
		gk.eventListeners.add(events);
		activity.setContentView(geokit.view);
		geokit.view.worldView.onSurfaceChanged(null, 480, 800);
		gk.setCenter(x, y, zoom, true);
	}

	// The loader is one worker: once the last tiles listed are loaded, so are those before.
	@After
	public void awaitTiles() throws InterruptedException {
		// Tests that need the bitmaps also call this directly; it waits only on tiles of the model
		// currently held in gk.
		for (Tile tile : gk.tileManager.tileIDsToDisplay) {
			while (tile.isLoading) Thread.sleep(20);
		}
	}

	private Marker addMarker(double x, double y) {
		Marker m = new Marker(activity, x, y);
		gk.overlays.add(new OverlayAndZIndexWrapper(m, 1));
		// Refreshing the camera gives the new marker its screen position, which tests read
		// straight after.
		gk.refreshCamera(true, false);
		return m;
	}

	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; ++i) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Pointer ids run from 0 to n - 1, and each event gets the current time as both its down
		// time and event time.
		geokit.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private Set<String> shownTiles() {
		Set<String> shown = new HashSet<String>();
		for (Tile t : gk.tileManager.tileIDsToDisplay) {
			// Keys look like "roadmap 3 -1 0": layer, level, x, y.
			shown.add(t.layer.type + " " + t.level + " " + t.x + " " + t.y);
		}
		return shown;
	}

	@Test
	public void createReadsResourcesAndBuildsLayers() {
		assertEquals(256, gk.tileSize);
		assertEquals(0, gk.renderMode);
		assertTrue(gk.zoomScrollCentered);
		assertFalse(gk.loadTexDuringFling || gk.showFPS);
		// Level-0 tiles are 90 degrees wide and each level halves that width, which the later tile
		// counts rely on.
		assertEquals(90.0, gk.zooms[0], 0);
		// Level-0 limits sit at index MAX_ZOOMS: x starts at -2 and y ends at 1.
		assertEquals(-2, gk.tileXMin[GeoKitContext.MAX_ZOOMS]);
		assertEquals(1, gk.tileYMax[GeoKitContext.MAX_ZOOMS]);
		assertEquals("roadmap", gk.tileLayers.get(0).type);
		assertEquals("satellite", gk.tileLayers.get(1).type);
		assertEquals("hybrid", gk.tileLayers.get(2).type);
		assertTrue(gk.tileLayers.get(0).isVisible);
		assertTrue(DiskCache.dir.isDirectory());
		assertSame(geokit.view, gk.geokitView);
		assertSame(gk.worldView, geokit.view.getChildAt(0));
	}

	@Test
	public void surfaceSizeMakesTheViewportReady() {
		gk.eventListeners.add(events);
		geokit.view.worldView.onSurfaceChanged(null, 480, 800);
		assertTrue(gk.isViewPortReady);
		// Checks baseCamZ against the renderer's 70-degree field. The width seen at that height, 2
		// · baseCamZ · tan 35° scaled by 480/800, must equal 480/256, with both sides multiplied
		// by 0.2.
		assertEquals(480 / 256f * 0.2f, 2 * gk.baseCamZ * 0.2f * Math.tan(35 * GeoKitContext.RAD) * 480 / 800, 1e-4);
		assertEquals("[ready]", events.events.toString());
	}

	@Test
	public void setCenterFromOnMapReadyReachesEveryListenerAndListsTheTiles() {
		// This listener is added first and recentres from onMapReady, so its moved and zoomed
		// events reach the recorder before the recorder's own ready.
		gk.eventListeners.add(new Recorder() {
			@Override
			public void onMapReady() {
				gk.setCenter(10, 20, 3, true);
			}
		});
		ready(10, 20, 3);
		// The zoom is -1 before any centring, and the second setCenter in ready(), to the same
		// place and zoom, adds no events.
		assertEquals("[moved, zoomed -1.0 3.0, ready]", events.events.toString());
		// At level 3 a pixel is 11.25/256 = 0.0439453125 degrees. So 240 pixels left of 10 is
		// -0.546875, and 400 pixels above 20 is 37.578125.
		assertEquals(-0.546875, gk.vx1, 1e-9);
		assertEquals(37.578125, gk.vy2, 1e-9);
		// level 3 tiles are 11.25 degrees wide
		Set<String> expected = new HashSet<String>();
		// x spans floor(-0.546875/11.25) = -1 to ceil(20.546875/11.25) - 1 = 1. y spans
		// floor(2.421875/11.25) = 0 to ceil(37.578125/11.25) - 1 = 3. That makes twelve tiles.
		for (int x = -1; x <= 1; ++x) {
			for (int y = 0; y <= 3; ++y) {
				expected.add("roadmap 3 " + x + " " + y);
			}
		}
		assertEquals(expected, shownTiles());
	}

	@Test
	public void tilesStopAtTheMapsEdge() {
		// the viewport spans 85.6 to 254.4 degrees east, the map's level 0 tiles x -2 to 1
		ready(170, 0, 0);
		// At level 0 a pixel is 90/256 degrees, so x runs from 0 to 2 before being clamped at 1,
		// and y runs from -2 to 1: 2 x 4 tiles.
		assertEquals(8, shownTiles().size());
		assertTrue(shownTiles().contains("roadmap 0 1 -2"));
		assertFalse(shownTiles().contains("roadmap 0 2 -2"));
	}

	@Test
	public void changeMapTypeShowsTheOtherLayer() {
		ready(0, 0, 2);
		// Only the chosen layer stays visible, so the list holds that layer's tiles alone.
		gk.changeMapType(1);
		assertTrue(gk.tileLayers.get(1).isVisible);
		assertFalse(gk.tileLayers.get(0).isVisible || gk.tileLayers.get(2).isVisible);
		assertTrue(shownTiles().contains("satellite 2 0 0"));
		gk.changeMapType(2);
		assertTrue(shownTiles().contains("hybrid 2 0 0"));
		// Level-2 tiles are 22.5 degrees wide: x from -1 to 0 and y from -2 to 1 give 8 tiles,
		// with the old layer's tiles dropped.
		assertEquals(8, gk.tileManager.tileIDsToDisplay.size());
	}

	@Test
	public void rotateTurnsOverlaysAndStopsDrags() {
		ready(0, 0, 4);
		Marker m = addMarker(100 * gk.pix2deg, 0);
		// At zoom 4, a marker 100 pixels' worth of degrees east of the centre lands at 240 + 100.
		assertEquals(340, m.info.screenX, 0.01);
		gk.rotate(0, true);
		// After rotate(0, true) the same marker sits 100 pixels above the centre in bottom-up
		// pixels, and listeners receive 360.
		assertEquals(240, m.info.screenX, 0.01);
		assertEquals(500, m.info.screenY, 0.01);
		assertEquals("rotated 360.0", events.events.get(events.events.size() - 1));
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, 340, 400);
		// After the rotation, a drag leaves the centre where it was.
		assertEquals(0, gk.cx, 0);
	}

	@Test
	public void polylineParsesItsPropertiesOrRefusesThem() {
		Position[] line = {new Position(Position.MERCATOR_DEGREE, 1, 2), new Position(Position.MERCATOR_DEGREE, 3, 4)};
		Properties bad = new Properties();
		bad.setProperty(Polyline.STROKE_COLOR, "nocolor");
		// Unknown colour names and non-numeric widths are refused; assertRefused expects Polyline
		// to wrap the parse error as the cause.
		assertRefused(line, bad);
		bad.setProperty(Polyline.STROKE_COLOR, "red");
		bad.setProperty(Polyline.STROKE_WIDTH, "wide");
		assertRefused(line, bad);

		Properties p = new Properties();
		p.setProperty(Polyline.STROKE_COLOR, "#ff0000");
		p.setProperty(Polyline.FILL_COLOR, "#8000ff00");
		p.setProperty(Polyline.STROKE_WIDTH, "3.5");
		Polyline polyline = new Polyline(new Route(line, new int[]{0, 1}), p);
		RenderInfo ri = polyline.getRenderInfo();
		assertEquals(Color.RED, ri.strokeColor);
		// #8000ff00 keeps its alpha of 0x80.
		assertEquals(0x8000ff00, ri.fillColor);
		assertEquals(3.5f, ri.strokeWidth, 0);
		// The route's array reaches the RenderInfo as the same object.
		assertSame(line, ri.positions);
		assertTrue(ri.isVisible);
		polyline.setVisibility(false);
		assertFalse(ri.isVisible);
	}

	private static void assertRefused(Position[] line, Properties p) {
		try {
			new Polyline(line, p);
			fail("accepted " + p);
		} catch (IllegalArgumentException e) {
			// Float.parseFloat's NumberFormatException also passes this check, since it is an
			// IllegalArgumentException.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void dragMovesTheMapUntilItsEdge() {
		ready(0, 0, 1);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		assertFalse(gk.UIAtStop);
		touch(MotionEvent.ACTION_MOVE, 340, 350);
		// Dragging 100 pixels right and 50 up lowers cx by 100 pixels' worth of degrees and cy by
		// 50.
		assertEquals(-100 * gk.pix2deg, gk.cx, 1e-9);
		assertEquals(-50 * gk.pix2deg, gk.cy, 1e-9);
		assertTrue(events.events.contains("moved"));
		// 1000 more pixels would show 190 degrees west
		touch(MotionEvent.ACTION_MOVE, 1340, 350);
		// At level 1 a pixel is 45/256 degrees, so 1000 pixels would be about 176 degrees. The
		// whole move is refused and cx keeps its value.
		assertEquals(-100 * gk.pix2deg, gk.cx, 1e-9);
		touch(MotionEvent.ACTION_UP, 1340, 350);
		assertTrue(gk.UIAtStop);
	}

	@Test
	public void pinchZoomsWithTheFingers() {
		ready(0, 0, 5);
		touch(MotionEvent.ACTION_DOWN, 140, 400);
		// Pointer index 1 goes into the action's index bits, and the two fingers start 200 pixels
		// apart.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 400, 340, 400);
		assertTrue(gk.isFingerZooming);
		touch(MotionEvent.ACTION_MOVE, 40, 400, 440, 400);
		// Doubling the spread from 200 to 400 pixels raises the zoom by one level, from 5 to 6.
		assertEquals(6, gk.zl, 1e-4);
		assertTrue(events.events.contains("zoomed 5.0 " + gk.zl));
		// 1500 times the spread would pass level 15: the zoom stays
		touch(MotionEvent.ACTION_MOVE, 0, 400, 300000, 400);
		assertEquals(6, gk.zl, 1e-4);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 400, 300000, 400);
		// Lifting pointer 1 ends the pinch.
		assertFalse(gk.isFingerZooming);
	}

	@Test
	public void tapFindsTheOverlayOrTheNearest() {
		ready(0, 0, 4);
		Marker m = addMarker(0, 0);
		touch(MotionEvent.ACTION_DOWN, 245, 395);
		touch(MotionEvent.ACTION_UP, 245, 395);
		// The single tap is confirmed only after the double-tap wait, so the main looper is run on
		// by a second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// 245, 395 lies inside the 40 x 40 box centred on 240, 400, so it is a direct hit at
		// distance 0.
		assertSame(m, events.hit);
		assertEquals(0, events.distance, 0);
		touch(MotionEvent.ACTION_DOWN, 240, 300);
		touch(MotionEvent.ACTION_UP, 240, 300);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertSame(m, events.hit);
		// 240, 300 is 100 pixels from the marker and outside its box, so the marker is reported as
		// the nearest at about that distance.
		assertEquals(100, events.distance, 1.5);
	}

	@Test
	public void tilesComeFromTheServerThenFromTheCache() throws Exception {
		ready(0, 0, 2);
		awaitTiles();
		for (Tile tile : gk.tileManager.tileIDsToDisplay) {
			assertEquals(256, tile.bitmap.getWidth());
		}
		// Level 2 over the 480 x 800 view shows 8 tiles, each cached as one file.
		assertEquals(8, DiskCache.dir.list().length);

		// With the server down, a second engine over the same view can get its bitmaps only from
		// the disk cache.
		stopServer();
		try {
			GeoKit second = new GeoKit(activity);
			second.view.worldView.onSurfaceChanged(null, 480, 800);
			second.context.setCenter(0, 0, 2, true);
			gk = second.context;
			awaitTiles();
			for (Tile tile : gk.tileManager.tileIDsToDisplay) {
				assertEquals(256, tile.bitmap.getWidth());
			}
		} finally {
			// Restarts the server for the remaining tests even when an assertion failed.
			startServer();
		}
	}

	@Test
	public void refusedTilesStayEmpty() throws Exception {
		// An empty key makes the server refuse every tile, so nothing is decoded or cached.
		gk.requestManager = new RequestManager(activity.getString(R.string.oymURL), "", activity.getString(R.string.appReferer));
		ready(0, 0, 2);
		awaitTiles();
		for (Tile tile : gk.tileManager.tileIDsToDisplay) {
			assertNull(tile.bitmap);
		}
		assertEquals(0, DiskCache.dir.list().length);
	}

	@Test
	public void aFrameDeletesQueuedTexturesAndUploadsTilesAtStop() throws Exception {
		ready(0, 0, 2);
		awaitTiles();
		// -1 marks no texture and is skipped, while 7 is deleted.
		gk.texIDToRemove.add(-1L);
		gk.texIDToRemove.add(7L);
		gk.UIAtStop = false;
		// A finger is down and loadTexDuringFling is off, so this frame uploads no tile.
		geokit.view.worldView.onDrawFrame(null);
		assertTrue(gk.texIDToRemove.isEmpty());
		assertEquals(-1, gk.tileManager.tileIDsToDisplay.get(0).texID);
		gk.loadTexDuringFling = true;
		geokit.view.worldView.onDrawFrame(null);
		assertNotEquals(-1, gk.tileManager.tileIDsToDisplay.get(0).texID);
		// init resets every texID, and with the UI at rest the next frame uploads them all again.
		gk.tileManager.init();
		gk.loadTexDuringFling = false;
		gk.UIAtStop = true;
		geokit.view.worldView.onDrawFrame(null);
		for (Tile tile : gk.tileManager.tileIDsToDisplay) {
			assertNotEquals(-1, tile.texID);
		}
	}

	@Test
	public void pauseWaitsForAFrameThenResumeAndTerminate() throws Exception {
		ready(0, 0, 2);
		awaitTiles();
		final Marker m = addMarker(0, 0);
		geokit.view.worldView.onDrawFrame(null);
		// The marker's view got its texture in that frame.
		assertNotEquals(-1, m.info.texID);

		// the GL thread's part: a frame once pause() has queued the textures
		final List<Long> queued = new ArrayList<Long>();
		// Acts as the GL thread: it waits until pause has queued textures, copies the queue, then
		// draws a frame that deletes them.
		Thread glThread = new Thread() {
			@Override
			public void run() {
				while (queued.isEmpty()) {
					synchronized (geokit.mutex) {
						queued.addAll(gk.texIDToRemove);
					}
				}
				// a frame that takes a while, as a real GL thread's does
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				geokit.view.worldView.onDrawFrame(null);
			}
		};
		glThread.start();
		gk.pause();
		glThread.join();
		// Nine textures were queued: the 8 level-2 tiles and the marker.
		assertEquals(9, queued.size());
		assertTrue(gk.texIDToRemove.isEmpty());

		// resume resets the marker's texture and calls its reload once; the next frame uploads the
		// marker and the tiles again.
		gk.resume();
		assertEquals(-1, m.info.texID);
		assertEquals(1, m.reloads);
		geokit.view.worldView.onDrawFrame(null);
		assertNotEquals(-1, m.info.texID);
		assertNotEquals(-1, gk.tileManager.tileIDsToDisplay.get(0).texID);

		ViewGroup group = new android.widget.FrameLayout(activity);
		group.addView(new View(activity));
		m.view = group;
		// terminate empties the views of overlays that are ViewGroups and clears the overlay list.
		gk.terminate();
		assertEquals(0, group.getChildCount());
		assertTrue(gk.overlays.isEmpty());
	}

	@Test
	public void theFpsViewShowsTheFrameRate() {
		// These are set before ready() so frames are counted; the FPS view is never put in the
		// layout, because it is assigned after the GeoKitView was built.
		gk.showFPS = true;
		gk.framerateView = new TextView(activity);
		ready(0, 0, 2);
		geokit.view.worldView.onDrawFrame(null);
		// Moving the main clock on by a second puts the next frame past the one-second mark, and
		// the second idle runs the posted text update.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		geokit.view.worldView.onDrawFrame(null);
		ShadowLooper.idleMainLooper();
		assertTrue(gk.framerateView.getText().toString().endsWith(" fps"));
	}
}
