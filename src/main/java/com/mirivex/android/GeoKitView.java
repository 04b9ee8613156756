/*
 * Hosts the GL surface and turns touches into model calls. Every event first goes to the gesture
 * detector for taps. One finger then drags the map by the pixels moved since the last event, and a
 * second finger starts a pinch that zooms with both. Lifting the last finger marks the UI at rest
 * and asks for a frame.
 */
package com.mirivex.android;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mirivex.android.impl.GeoKitContext;
import com.mirivex.android.impl.draw.GLWorldView;

/**
 * The map's view: the GL surface, the FPS view when the model made one, and the touch
 * handling that drags, pinches and taps the map.
 */
public class GeoKitView extends FrameLayout {
	// The GL surface that draws the map.
	public GLWorldView worldView;

	// The handler given to the model.
	public Handler handler;

	// The model.
	private GeoKitContext gk;

	// Turns taps, double taps and long presses into onMapHit calls.
	private GestureDetector detector;

	// The last position of the dragging finger.
	private float lastX, lastY;

	public GeoKitView(Context ctx, GeoKitContext gkc, Handler h) {
		super(ctx);
		gk = gkc;
		handler = h;
		worldView = new GLWorldView(ctx, gkc);
		// worldView is added first, so it is child 0 and lies below any FPS view.
		gk.geokitView = this;
		gk.worldView = worldView;
		addView(worldView);
		// Only an FPS view the model already holds at this point is shown; one assigned later is
		// never added to the layout.
		if (gk.framerateView != null) {
			addView(gk.framerateView);
		}

		detector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap is confirmed only once the double-tap wait has passed, so a double
				// tap never also reports a single tap.
				return gk.onMapHit(GeoKitContext.EVENT_MAP_SINGLETAP, e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return gk.onMapHit(GeoKitContext.EVENT_MAP_DOUBLETAP, e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				gk.onMapHit(GeoKitContext.EVENT_MAP_LONGPRESS, e);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every event before the drag and pinch handling, whatever that handling
		// does with it.
		detector.onTouchEvent(e);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// While a finger is down, the renderer holds back texture uploads unless
				// loadTexDuringFling is set.
				gk.UIAtStop = false;
				lastX = e.getX();
				lastY = e.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				gk.isFingerZooming = true;
				// The pinch is driven by the first two pointers only.
				gk.initZoomScroll(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
				break;
			case MotionEvent.ACTION_MOVE:
				if (gk.isFingerZooming) {
					gk.updateZoomScroll(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
				}
				else {
					// The drag uses the delta since the previous event: a finger going from x 240
					// to 340 moves the map by 100 pixels.
					gk.move(e.getX() - lastX, e.getY() - lastY, true);
					lastX = e.getX();
					lastY = e.getY();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				gk.stopZoomScroll();
				gk.isFingerZooming = false;
				// the drag goes on from the remaining finger
				int i = (e.getActionIndex() == 0 ? 1 : 0);
				// Lifting pointer 0 leaves pointer 1, and lifting any other pointer leaves pointer
				// 0, so the next move starts from that finger without a jump.
				lastX = e.getX(i);
				lastY = e.getY(i);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Marking the stop and then refreshing lets the next frame upload the tile
				// textures held back during the gesture.
				gk.UIAtStop = true;
				gk.geokit.refresh();
				break;
		}
		// Returning true on ACTION_DOWN is what keeps the rest of the gesture coming to this view.
		return true;
	}
}
