package com.mirivex.android.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirivex.android.EventListener;
import com.mirivex.android.GeoKit;
import com.mirivex.android.GeoKitView;
import com.mirivex.android.Overlay;
import com.mirivex.android.Position;
import com.mirivex.android.R;
import com.mirivex.android.impl.draw.GLWorldView;
import com.mirivex.android.impl.draw.Tile;
import com.mirivex.android.impl.draw.TileLayer;
import com.mirivex.android.impl.draw.TileManager;
import com.mirivex.android.impl.draw.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the model of GeoKit. We can see here the 'genuine' API implementation for
 * this engine.
 */
public class GeoKitContext {
    public static final int EVENT_MAP_READY = 1;
	public static final int EVENT_MAP_MOVED = 2;
	public static final int EVENT_MAP_ZOOMED = 3;
	public static final int EVENT_MAP_ROTATED = 4;
	public static final int EVENT_MAP_LONGPRESS = 5;
	public static final int EVENT_MAP_DOUBLETAP = 6;
	public static final int EVENT_MAP_SINGLETAP = 7;

	// Number of zoom levels.
	public static final int MAX_ZOOMS = 16;

	public static final int MIN_BORDER_X = 20;
	public static final int MIN_BORDER_Y = 20;

	public static final double PI = 3.14159265389;
	// Degrees to radians factor.
	public static final double RAD = 0.01745329252161111;

	public static String eglInfo;

	public static final float humanEyeRatio = 1f;
	public static final float reduceCoordSpace = 0.2f;

	public static final byte[][] tmpZ = new byte[MAX_ZOOMS+1][];

	public static boolean isStencilAvailable = true;

	public int mapType;

	// The activity context passed to GeoKit class.
	public Context context;

	// The handler of GeoKitView.
	public Handler mHandler;

	// The parent GeoKitView instance.
	public GeoKitView geokitView;

	public GLWorldView worldView;

	// The host GeoKit instance.
	public GeoKit geokit;

	// The IDs of the circle textures.
	public long circleTexID1;
	public long circleTexID2;

	// The Bitmaps of the circle textures.
	public Bitmap circleTexBitmap1;
	public Bitmap circleTexBitmap2;

	// The event listeners passed to GeoKit class, using eventListener interface.
	public List<EventListener> eventListeners;

	// The main overlay list, contains the overlays that
	// will be rendered during onDrawFrame().
	public List<OverlayAndZIndexWrapper> overlays;

	// The main tiles' layers list: roadmap, satellite and hybrid.
	public List<TileLayer> tileLayers;

	// The list of IDs of the textures that have to be removed during onDrawFrame().
	public List<Long> texIDToRemove;

	// The framerate TextView overlayed on the GLWorldView to display current FPS.
	public TextView framerateView;

	// The tiles' manager instance, responsible for computing all displayed tiles.
	public TileManager tileManager;

	// The request manager instance.
	public RequestManager requestManager;

	// the cache manager instance, responsible for all disk-based cache operations.
	public DiskCache diskCache;

	// Indicates whether or not the viewport is ready, in terms of width and height.
	// Used in 'refreshViewportSize()' method.
	public boolean isViewPortReady;
	
	// Indicates whether or not the map center is ready.
	// Used in 'setCenter()' method.
	public boolean isMapReady;
	
	// Indicates whether or not the UI is at stop.
	public boolean UIAtStop;
	
	// Indicates whether we are currently finger-zooming or not.
	public boolean isFingerZooming;
	
	// Indicates whether the zoomScroll has to be centered or not.
	// The value of this flag is set in the resources.
	public boolean zoomScrollCentered;

	// Indicates whether textures are loaded during map movement (dragging, flinging).
	// The value of this flag is set in the resources.
	public boolean loadTexDuringFling;

	// Indicates whether the FPS will be displayed or not.
	// The value of this flag is set in the resources.
	public boolean showFPS;

	// Indicates whether the Renderer will stop temporarily or not.
	// Used in pause(), resume() and terminate() methods.
	public boolean stopRendererFlag;

	// The actual coordinates of the center of the viewport
	public double cx, cy;

	// The x coordinate of the left edge of the viewport
	public double vx1;
	
	// The y coordinate of the bottom edge of the viewport
	public double vy1;
	
	// The x coordinate of the right edge of the viewport
	public double vx2;
	
	// The y coordinate of the top edge of the viewport
	public double vy2;
	
	// The current zoom level, -1 until a center has been set.
	public double zl = -1;
	
	// Allows to know if we zoom or dezoom
	public boolean zoomTopDown;
	
	// The maximum tile coordinate (in X) for each zoom level.
	public int tileXMax[] = new int[MAX_ZOOMS+1];
	
	// The minimum tile coordinate (in X) for each zoom level.
	public int tileXMin[] = new int[MAX_ZOOMS+1];
	
	// The maximum tile coordinate (in Y) for each zoom level.
	public int tileYMax[] = new int[MAX_ZOOMS+1];
	
	// The minimum tile coordinate (in Y) for each zoom level.
	public int tileYMin[] = new int[MAX_ZOOMS+1];

	public int tileSize;
	public int width, height;
	
	// The degrees covered by one tile for each zoom level.
	public double[] zooms;
	
	public float[] tileObjSizes;
	
	// The scale factor of the map.
	public float scaleFactor;
	
	public double pix2deg;
	public double deg2pix;
	
	// The 3 coordinates of the viewer point.
	public Vertex gEye;
	
	// The 3 coordinates of the looked point.
	public Vertex gTo;
	
	public int renderMode; 
	
	// The actual camera's Z position.
	public float camZ;
	
	// The base camera's Z position for the zoom level 15.
	public float baseCamZ; 
	
	public float screenTilePixelRatio;
	
	// The reference camera roll angle for each rendering.
	public float cameraRollAngle;
	
	public float maxCamZ;
	
	private double zoomInitialCoordF1x;
	private double zoomInitialCoordF1y;
	private double zoomInitialCoordF2x;
	private double zoomInitialCoordF2y;
	
	private float tmp;
	
	private double newPix2deg;
	private float newDx;
	private float newDy;
	private float newZL;
	private double newVx1;
	private double newVx2;
	private double newVy1;
	private double newVy2;
	private double newCx;
	private double newCy;
	
	private Position newPosition;
	private Position oldPosition;
	
	private Object[] positions;
	
	private double refreshCamRotatedY;
	private double refreshCamRotatedX;
	private float refreshCamScreenY;
	private float refreshCamScreenX;
	private float refreshCamPivotY;
	private float refreshCamPivotX;

	private int refreshCamOverlayIndex;
	private double refreshCamAngle;

	// Constructor
	public GeoKitContext(GeoKit gk, Context ctx, Handler handler) {
		// initialize model
		gEye = new Vertex(0f, 0f, 2.2633f);
		gTo = new Vertex(0f, 0f, 0f);
		
		overlays = new ArrayList<OverlayAndZIndexWrapper>();
		eventListeners = new ArrayList<EventListener>();
		// Synchronized, so that the wait in pause() sees the renderer's thread empty it.
		texIDToRemove = Collections.synchronizedList(new ArrayList<Long>());
		tileLayers = new ArrayList<TileLayer>();

		isViewPortReady = false;
		isMapReady = false;
		UIAtStop = true;
		isFingerZooming = false;
		zoomScrollCentered = true;
		loadTexDuringFling = false;
		showFPS = false;
		stopRendererFlag = false;

		circleTexID1 = -1;
		circleTexID2 = -1;

		cameraRollAngle = 90f;
		scaleFactor = 1f;
		zoomTopDown = true;

		this.geokit = gk;
		this.context = ctx;
        this.mHandler = handler;

		Resources localRes = this.context.getResources();
		this.tileManager = new TileManager(this);

		showFPS = localRes.getBoolean(R.bool.showFPS);
		if(showFPS && (framerateView == null)) {
			framerateView = new TextView(this.context);
			framerateView.setLayoutParams(new FrameLayout.LayoutParams(200+90, 28));
			framerateView.setBackgroundColor(Color.WHITE);
			framerateView.setTextColor(Color.BLACK);
			framerateView.setTextSize(14.0f);
			framerateView.setText("initializing fps...");
		}
		
		tileSize = localRes.getInteger(R.integer.tileSize);
		renderMode = localRes.getInteger(R.integer.renderMode);
		zoomScrollCentered = localRes.getBoolean(R.bool.zoomScrollCentered);
		loadTexDuringFling = localRes.getBoolean(R.bool.loadTexDuringFling);
		
		zooms = new double[MAX_ZOOMS];
		tileObjSizes = new float[MAX_ZOOMS];
		
		// Degrees covered by one tile at level 0: a 256 tileSize gives 90 and 512 gives 180. Each
		// level halves it, so level 15 at 256 is 90/32768.
		zooms[0] = tileSize/256f * 360f/4f;
		// World-space tile size is 0.2 at the deepest level and doubles per level upward, reaching
		// 0.2 * 2^15 = 6553.6 at level 0.
		tileObjSizes[MAX_ZOOMS-1] = reduceCoordSpace;
		for(int i=1; i<MAX_ZOOMS; ++i) {
			zooms[i] = zooms[i-1] / 2.0;
		}
		for(int i=MAX_ZOOMS-2; i>=0; --i) {
			tileObjSizes[i] = tileObjSizes[i+1] * 2f;
		}
		
		// A 256 tileSize gives -2..1 at index MAX_ZOOMS, 512 gives -1..0 and 128 gives
		// -4..3. Each lower index doubles the range, so 256 gives -4..3 at index 15. Max is always
		// -min - 1, so the range is symmetric around zero.
		tileXMin[MAX_ZOOMS] = -2 * 256 / tileSize;
		tileXMax[MAX_ZOOMS] = -tileXMin[MAX_ZOOMS] - 1;
		tileYMin[MAX_ZOOMS] = -2 * 256 / tileSize;
		tileYMax[MAX_ZOOMS] = -tileYMin[MAX_ZOOMS] - 1;
		for(int i=MAX_ZOOMS-1; i>=0; --i) {
			tileXMin[i] = tileXMin[i+1] * 2;
			tileXMax[i] = -tileXMin[i] - 1;
			tileYMin[i] = tileYMin[i+1] * 2;
			tileYMax[i] = -tileYMin[i] - 1;
		}
		
		// Initialisation of the disk-cache.
		DiskCache.init(ctx);

		requestManager = new RequestManager(localRes.getString(R.string.oymURL),
				localRes.getString(R.string.appKey),
				localRes.getString(R.string.appReferer)
		);

		tileLayers.add(new TileLayer(localRes.getString(R.string.roadmapType), true));
		tileLayers.add(new TileLayer(localRes.getString(R.string.satelliteType), false));
		tileLayers.add(new TileLayer(localRes.getString(R.string.hybridType), false));
	}

	/**
	 * Forwards the GeoKit events to the event listeners.
	 *
	 * @param code The event code to be forwarded.
	 * @param obj  The object fired with the event.
	 */
	public void forwardEvent(final int code, final Object obj[]) {
		// A local index, so a listener that fires another event from inside its callback does
		// not reset it for the others.
		int forwardIndex = 0;
		while(forwardIndex < eventListeners.size()) {
			switch (code) {
				case EVENT_MAP_DOUBLETAP:
					eventListeners.get(forwardIndex).onMapDoubleTap((Position)obj[0], (Overlay)obj[1], (Double)obj[2]);
					break;
				case EVENT_MAP_LONGPRESS:
					eventListeners.get(forwardIndex).onMapLongPress((Position)obj[0], (Overlay)obj[1], (Double)obj[2]);
					break;
				case EVENT_MAP_MOVED:
					eventListeners.get(forwardIndex).onMapMoved((Position)obj[0], (Position)obj[1]);
					break;
				case EVENT_MAP_ROTATED:
					eventListeners.get(forwardIndex).onMapRotated((Float)obj[0]);
					break;
				case EVENT_MAP_READY:
					eventListeners.get(forwardIndex).onMapReady();
					break;
				case EVENT_MAP_SINGLETAP:
					eventListeners.get(forwardIndex).onMapSingleTap((Position) obj[0], (Overlay) obj[1], (Double) obj[2]);
					break;
				case EVENT_MAP_ZOOMED:
					eventListeners.get(forwardIndex).onMapZoomed((Double) obj[0], (Double) obj[1]);
					break;
				default:
					break;
			}

			++forwardIndex;
		}
	}

	public Context getContext() {
		return this.context;
	}

	public void refreshViewportSize(int w, int h) {
		width = w;
		height = h;
		// Screen width in 256-pixel units; for example, 1080 pixels gives 4.21875.
		screenTilePixelRatio = width / 256f;
		baseCamZ =  getInitialCameraZFromScreen() * humanEyeRatio;
		// Camera height at zoom 0, the upper bound that setCenter clamps camZ to.
		maxCamZ = (float)(baseCamZ * Math.pow(2, 15));
		isViewPortReady = true;
		System.err.println("OYM Viewport is ready");
		// onMapReady takes no argument, so the null one is never read.
		forwardEvent(EVENT_MAP_READY, null);
	}
	
	/**
	 * Centers the viewport on the given coordinates at the given zoom level.
	 */
	public void setCenter(double centerX, double centerY, double zoomLevel, boolean updateTiles) {
		synchronized (geokit.mutex) {
			// backup of old values w.r.t. forwardEvent
			Position oldPosition = new Position(Position.MERCATOR_DEGREE, cx, cy);

			double oldZ = zl;

			if(zoomLevel < 0.0) {
				zoomLevel = 0;
			}
			
			// Zoom is clamped to 0..15. zl is -1 only before the first call, so the first call
			// always fires a zoom event.
			zl = (zoomLevel > 15 ? 15 : zoomLevel);

	        // Degrees per screen pixel: 90 / (256 * 2^zl). At zl 0 that is about 0.3516, so 256
	        // pixels span 90 degrees, matching zooms[0] for a 256 tileSize. Each level halves it.
	        pix2deg = (90.0 / (256.0 * Math.pow(2, zl)));
			deg2pix = 1.0 / pix2deg;
	
			vx1 = (centerX - width / 2f * pix2deg);
			vy1 = (centerY - height / 2f * pix2deg);
			vx2 = (vx1 + width * pix2deg);
			vy2 = (vy1 + height * pix2deg);
			cx = centerX;
			cy = centerY;
			// Each zoom level below 15 doubles the camera height: zl 15 gives baseCamZ, and zl 0
			// gives baseCamZ * 32768, which is maxCamZ.
			camZ = (float)(baseCamZ * Math.pow(2, (15 - zl)));

			Position newPosition = new Position(Position.MERCATOR_DEGREE, cx, cy);

			if(camZ < 0.5f) {
				camZ = 0.5f;
			}
			if(camZ > maxCamZ) {
				camZ = maxCamZ;
			}
	
			if(updateTiles) {
				// The first call computes tiles and overlay positions as for a newly added layer.
				boolean isNewLayerAdded = !isMapReady;
				isMapReady = true;
				refreshCamera(true, isNewLayerAdded);
			}

			// A move event fires only when the center shifts by more than 1e-6 degrees on either
			// axis.
			if (Math.abs(oldPosition.getMercatorDegreeX()-newPosition.getMercatorDegreeX()) > 1e-6 ||
					Math.abs(oldPosition.getMercatorDegreeY()-newPosition.getMercatorDegreeY()) > 1e-6) {
				forwardEvent(EVENT_MAP_MOVED, new Object[]{oldPosition, newPosition});
			}

			if (zl != oldZ) {
				forwardEvent(EVENT_MAP_ZOOMED, new Object[]{oldZ, zl});
			}

			isMapReady = true;
		}
	}
	
	/**
	 * Displaces the viewport, in terms of pixels.
	 * dx and dy are the move in pixels on the x-axis and on the y-axis.
	 * 
	 */
	public void move(float dx, float dy, boolean generateEvent) {
		// Moves are ignored until both the viewport size and a center are known, and while the map
		// is rolled away from 90 degrees.
		if(isViewPortReady == false || isMapReady == false || cameraRollAngle != 90f) {
			return;	
		}

		synchronized (geokit.mutex) {
			if (generateEvent) {
				if (oldPosition == null) {
					oldPosition = new Position(Position.MERCATOR_DEGREE, 0.0, 0.0);
				}
				// reuse existing Position instance as much as possible
				oldPosition.internCoord[0] = cx;
				oldPosition.internCoord[1] = cy;
			}

			// do not move past the map bounds
			if (dx > 0 && (cx - dx * pix2deg) - width / 2f * pix2deg < -190.0) {
				dx = 0f;
			} else if (dx < 0 && (cx - dx * pix2deg) + width / 2f * pix2deg > 190.0) {
				dx = 0f;
			}
			
			if (dy < 0 && ((cy + dy * pix2deg) - height / 2f * pix2deg < -130.0)) {
				dy = 0f;
			} else if (dy > 0 && ((cy + dy * pix2deg) + height / 2f * pix2deg > 130.0)) {
				dy = 0f;
			}

			// Content follows the finger, so a positive dx moves the center left. dy is added
			// because screen y grows downward while map y grows upward.
			cx = cx - dx * pix2deg;
			cy = cy + dy * pix2deg;

			if (generateEvent) {
				// reuse existing Position instance as much as possible
				if (newPosition == null) {
					newPosition = new Position(Position.MERCATOR_DEGREE, 0.0, 0.0);
				}
				
				newPosition.internCoord[0] = cx;
				newPosition.internCoord[1] = cy;
			}

			vx1 = (cx - width / 2f * pix2deg);
			vy1 = (cy - height / 2f * pix2deg);
			vx2 = (vx1 + width * pix2deg);
			vy2 = (vy1 + height * pix2deg);
			
			refreshCamera(generateEvent, false);

			if (generateEvent) {
				if (positions == null) {
					// Built once around the two reused Position fields, so every move event passes
					// the same objects with updated coordinates. A listener that keeps them will
					// see later moves.
					positions = new Object[]{oldPosition, newPosition};
				}

				forwardEvent(EVENT_MAP_MOVED, positions);
			}
		}
	}
	
	public void refreshCamera(boolean isMapFixed, boolean isNewLayerAdded) {
		// The eye is placed over the center in world units, measured from -180/-90. With a 256
		// tileSize and cx 0, this gives 180 / 90 * 6553.6 = 13107.2.
		gEye.x = (float)((180.0f + cx) / zooms[0]) * tileObjSizes[0];
		gEye.y = (float)((90.0f + cy) / zooms[0]) * tileObjSizes[0];

		gEye.z = camZ * (256f / tileSize) * reduceCoordSpace;
		
		gTo.x = gEye.x;
		gTo.y = gEye.y;
       	// The target sits 0.1 below the eye, so the camera always looks straight down.
       	gTo.z = gEye.z - 0.1f;
       	
		if(isMapReady == true) {
			if (isMapFixed == true) {
                tileManager.computeTiles(isNewLayerAdded);
			}

			// Compute the new screen-coords of the objects to display.
			for (refreshCamOverlayIndex = 0; refreshCamOverlayIndex < overlays.size(); ++refreshCamOverlayIndex) {
				Overlay o = overlays.get(refreshCamOverlayIndex).overlay;
				// Only overlays with render mode 1 get a screen position.
				if(o.getRenderInfo() == null || o.getRenderInfo().mode != 1) {
					continue;	
				}

				if(!o.getPosition().isPixel) {
                    refreshCamScreenX = (float)((o.getPosition().getMercatorDegreeX() - vx1) * deg2pix);
                    refreshCamScreenY = (float)((o.getPosition().getMercatorDegreeY() - vy1) * deg2pix);
				}
				else {
                    refreshCamScreenX = (float)o.getPosition().getPixelX();
                    refreshCamScreenY = (float)o.getPosition().getPixelY();
				}

				// rotate the screen position around the viewport center
				if(cameraRollAngle != 90f) {
					refreshCamPivotX = width / 2f;		
					refreshCamPivotY = height / 2f;
					refreshCamAngle = (cameraRollAngle - 90f) * RAD;	
					refreshCamRotatedX = refreshCamPivotX + (refreshCamScreenX - refreshCamPivotX) * Math.cos(refreshCamAngle) + (refreshCamScreenY - refreshCamPivotY) * Math.sin(refreshCamAngle);
					refreshCamRotatedY = refreshCamPivotY - (refreshCamScreenX - refreshCamPivotX) * Math.sin(refreshCamAngle) + (refreshCamScreenY - refreshCamPivotY) * Math.cos(refreshCamAngle);
					
					o.getRenderInfo().updateScreenPosition((float)(refreshCamRotatedX + o.getAnchor().getX()), (float)(refreshCamRotatedY + o.getAnchor().getY()));
				}
				else {
					o.getRenderInfo().updateScreenPosition(refreshCamScreenX + o.getAnchor().getX(), refreshCamScreenY + o.getAnchor().getY());
				}
			}
		}
		
		// always draw after an user event
		geokit.refresh();
	}
	
	/**
	 * Computes the distance of the camera from the textured surface.<br>
	 * <br>
	 * The distance is calculated according to the ratio of the width and the height,
	 * with a half "Field of view" of 35°, along the y-axis.<br>
	 * 
	 * @return The distance of the camera from the textured surface of the given width and the given height
	 * 
	 */
	private float getInitialCameraZFromScreen() {
		// Uses gEye and gTo only for the view direction, which is straight down as the constructor
		// and refreshCamera set them.
		float ratio = (float)width / height;
		float tang = (float) Math.tan(35 * PI / 180.0);
		
	    float fh = 65000 * tang;
	    float fw = fh * ratio;
		
		Vertex u = new Vertex(0f, 1f, 0f);

		Vertex Z = gEye.minus(gTo);
		Z.normalize();

		Vertex X = u.vectorialProduct(Z);
		X.normalize();

		Vertex Y = Z.vectorialProduct(X);
		
		Vertex fc = gEye.minus(Z.multiply(65000));
		Vertex fbl = fc.minus(Y.multiply(fh).minus(X.multiply(fw)));
		Vertex fbr = fc.minus(Y.multiply(fh).add(X.multiply(fw)));
		
		float farDist = fbr.minus(fbl).length();
		float totalDist = fbr.minus(gEye).length();
		
		// Scales the eye-to-far-corner distance so the far plane spans screenTilePixelRatio. Half
		// the width and half of lengthY are then removed by Pythagoras to get the perpendicular
		// camera height. A negative radicand yields NaN.
		float x = humanEyeRatio  * screenTilePixelRatio * totalDist / farDist;
		float y = (float) Math.sqrt(x * x - screenTilePixelRatio/2 * screenTilePixelRatio/2);
		float lengthY = screenTilePixelRatio * ((float)height/width);
		float z = (float)Math.sqrt(y * y - lengthY/2 * lengthY/2);
		
		return z;
	}
	
	public void initZoomScroll(float px1, float py1, float px2, float py2) {
		if(px1 > px2) {
			tmp = px1;
			px1 = px2;
			px2 = tmp;
		}
		
		// Screen y is flipped to bottom-up and the points are sorted, so F1 holds the lower-left
		// and F2 the upper-right map coordinates under the fingers.
		py1 = height - py1;
		py2 = height - py2;
		
		if(py1 > py2) {
			tmp = py1;
			py1 = py2;
			py2 = tmp;
		}

		zoomInitialCoordF1x = (vx1 + px1 * pix2deg);
		zoomInitialCoordF1y	= (vy1 + py1 * pix2deg);
		zoomInitialCoordF2x	= (vx1 + px2 * pix2deg);
		zoomInitialCoordF2y	= (vy1 + py2 * pix2deg);
	}
	
	public void stopZoomScroll() {
		refreshCamera(true, false);
	}
	
	public void updateZoomScroll(float px1, float py1, float px2, float py2) {
		if(cameraRollAngle != 90f) {
			return;	
		}

		if(px1 > px2) {
			tmp = px1;
			px1 = px2;
			px2 = tmp;
		}
		
		if(py1 > py2) {
			tmp = py1;
			py1 = py2;
			py2 = tmp;
		}

		newDx = (px2 - px1);
		newDy = (py2 - py1);
		
		// The new scale keeps the map span captured in initZoomScroll under the current finger
		// spread, using the larger of the two spreads. Fingers moving from 200 to 400 pixels apart
		// halve pix2deg and raise the zoom by one level.
		newPix2deg = (zoomInitialCoordF2x - zoomInitialCoordF1x) / newDx;
		if(newDx < newDy) {
			newPix2deg = (zoomInitialCoordF2y - zoomInitialCoordF1y) / newDy;
		}
		// Inverse of the pix2deg formula in setCenter: zl = log2(90 / (256 * pix2deg)).
		newZL = (float) (Math.log((90.0/newPix2deg) / 256f) / Math.log(2));
		
		// An out-of-range zoom is skipped, not clamped, so the gesture stops at levels 0 and 15.
		if(newZL == zl || newZL < 0 || newZL > 15) {
			return;	
		}

		zoomTopDown = newZL > zl;
		
		newVx1 = zoomInitialCoordF1x - px1 * newPix2deg;
		newVx2 = zoomInitialCoordF2x + (width - px2) * newPix2deg;
		newVy1 = zoomInitialCoordF2y - (height-py2) * newPix2deg;
		newVy2 = zoomInitialCoordF1y + (py1) * newPix2deg;
		
		newCx = newVx1 + (newVx2 - newVx1)/2;
		newCy = newVy1 + (newVy2 - newVy1)/2;

		// When zoomScrollCentered is set, the center stays put and only the zoom follows the
		// fingers.
		if(zoomScrollCentered) {
			setCenter(cx, cy, newZL, true);
		}
		else {
			setCenter(newCx, newCy, newZL, true);
		}
	}
	
	public void changeMapType(int newType) {
		if (mapType != newType) {
			synchronized (geokit.mutex) {
				// Types 0, 1 and 2 select the layer added at that index in the constructor:
				// roadmap, satellite and hybrid. Any other value is still stored but leaves
				// visibility unchanged.
				if(newType == 0) {
					tileLayers.get(0).isVisible = true;
					tileLayers.get(1).isVisible = false;
					tileLayers.get(2).isVisible = false;
				}
				else if(newType == 1) {
					tileLayers.get(0).isVisible = false;
					tileLayers.get(1).isVisible = true;
					tileLayers.get(2).isVisible = false;
				}
				else if(newType == 2) {
					tileLayers.get(0).isVisible = false;
					tileLayers.get(1).isVisible = false;
					tileLayers.get(2).isVisible = true;
				}
			}

			mapType = newType;
		}

		// Runs even when the type is unchanged, recomputing tiles as for a newly added layer.
		refreshCamera(true, true);
	}

	public void rotate(float angle, boolean updateTiles) {
		cameraRollAngle = angle;
		if(updateTiles) {
			refreshCamera(true, false);
		}
		forwardEvent(EVENT_MAP_ROTATED, new Object[]{360f - angle});
	}

	public boolean onMapHit(int event, MotionEvent e) {
		// get screen position
		float sx, sy;

		sx = e.getX();
		sy = height - e.getY();

		// Tap position in map degrees, with screen y flipped to bottom-up like vy1.
		Position position = new Position(Position.MERCATOR_DEGREE, vx1 + sx * pix2deg, vy1 + sy * pix2deg);
		Overlay bestMatchingOverlay = null;
		int bestMatchingZ = Integer.MAX_VALUE;
		double bestOnOverlayDistance = Double.MAX_VALUE;
		double onOverlayDistance;
		for (OverlayAndZIndexWrapper wrapper : overlays) {
			Overlay overlay = wrapper.overlay;

			if ((overlay.getRenderInfo() != null) && overlay.getRenderInfo().isVisible) {
				onOverlayDistance = hitOnOverlay(sx, sy, overlay);
				// A hit inside an overlay wins by lowest zIndex. Once one is found the best
				// distance is 0, so near misses can no longer replace it. With no candidate, the
				// overlay sent is null and the distance is Double.MAX_VALUE.
				if (onOverlayDistance == 0) {
					// only register topmost object among onParts
					if (wrapper.zIndex < bestMatchingZ) {
						bestMatchingZ = wrapper.zIndex;
						bestMatchingOverlay = overlay;
						bestOnOverlayDistance = 0.0;
					}
				}
				else if (onOverlayDistance>0.0) {
					// register all hits near to an object
					if (onOverlayDistance < bestOnOverlayDistance) {
						bestMatchingOverlay = overlay;
						bestOnOverlayDistance = onOverlayDistance;
					}
				}
			}
		}

		forwardEvent(event, new Object[] {position, bestMatchingOverlay, bestOnOverlayDistance});

		return true;
	}

	// computes distance of object (center) to screen position if sx, sy is not on the object.
	// if on the object, 0.0 is returned
	// if the object is not a screen-positioned one, -1.0 will be returned
	private double hitOnOverlay(float sx, float sy, Overlay o) {
		// -1 marks overlays not in mode 1, which onMapHit skips.
		double onOverlayDistance = -1.0;

		if(o.getRenderInfo().mode != 1) {
			return onOverlayDistance;
		}

		float x = (float) Math.floor((o.getPosition().getMercatorDegreeX() - vx1) * deg2pix);
		float y = (float) Math.floor((o.getPosition().getMercatorDegreeY() - vy1) * deg2pix);

		float fx = x + o.getAnchor().getX();
		float fy = y + o.getAnchor().getY();

		float xmin, xmax, ymin, ymax;

		xmin = fx - o.getRenderInfo().w / 2f;
		xmax = fx + o.getRenderInfo().w / 2f;
		ymin = fy - o.getRenderInfo().h / 2f;
		ymax = fy + o.getRenderInfo().h / 2f;

		// A point inside the w by h box centered on the anchored point counts as a hit. Outside
		// it, the Euclidean distance to that point is returned.
		if((sx >= xmin) && (sx <= xmax) && (sy >= ymin) && (sy <= ymax)) {
			onOverlayDistance = 0.0;
		}
		else {
			onOverlayDistance = Math.sqrt(Math.pow(Math.abs(sx - fx), 2) + Math.pow(Math.abs(sy - fy), 2));
		}

		return onOverlayDistance;
	}

	public void resume() {
		// we restart the renderer
		stopRendererFlag = false;

		synchronized (geokit.mutex) {
			geokitView.worldView.onResume();
			tileManager.init();

			if (overlays != null) {
				for (OverlayAndZIndexWrapper wrapper : overlays) {
					Overlay o = wrapper.overlay;
					if ((o.getRenderInfo() != null) && (o.getRenderInfo().mode == 1)) {
						// Old texture IDs are queued for deletion by the renderer and reset to -1
						// so that reload creates new ones. The circle textures are reset the same
						// way below.
						texIDToRemove.add(o.getRenderInfo().texID);
						o.getRenderInfo().texID = -1L;
						o.reload(context);
					}
				}
			}

			circleTexID1 = -1;
			circleTexID2 = -1;
		}
	}
	
	public void pause() {
		// A second pause while already stopped returns at once.
		if(stopRendererFlag) {
			return;	
		}

		stopRendererFlag = true;

		synchronized (geokit.mutex) {
			// Null entries in tileIDsToDisplay are skipped.
			for (Tile tile : tileManager.tileIDsToDisplay) {
				if (tile!=null) {
					texIDToRemove.add(tile.texID);
				}
			}

			for (OverlayAndZIndexWrapper ow : overlays) {
				if( ow.overlay.getRenderInfo() != null) {
					texIDToRemove.add(ow.overlay.getRenderInfo().texID);
				}
			}
		}

		// The refresh lets the renderer delete the queued textures. The loop below spins until
		// another thread empties texIDToRemove, so this method never returns if called on the
		// thread that drains that list.
		geokit.refresh();
		
		// we wait until the deleting of the remaining textures
		while(!texIDToRemove.isEmpty());
		synchronized (geokit.mutex) {
			geokitView.worldView.onPause();
		}
	}
	
	private void unbindDrawables(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup) {
			// Children are unbound first, then removed from the group.
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public void terminate() {
		// we put this variable at 'true' so the renderer stops
		synchronized (geokit.mutex) {
			stopRendererFlag = true;
			vx1 = 0;
			vy1 = 0;
			vx2 = 0;
			vy2 = 0;

			// we unbind all the drawables from the views we have attached to the objects
			// and eventually we remove the references to those views
			for (OverlayAndZIndexWrapper ow : overlays) {
				if(ow.overlay.getView() != null) {
					unbindDrawables(ow.overlay.getView());
				}
				// Each overlay is detached from its wrapper before the list is cleared.
				ow.overlay = null;
			}

			overlays.clear();

			System.gc();
			System.gc();
		}
	}
}
