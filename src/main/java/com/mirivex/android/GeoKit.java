/*
 * Ties the engine together. The constructor builds the model on a main-looper handler and then the
 * view. Code that touches the model holds mutex, and refresh asks the GL surface for one more
 * frame.
 */
package com.mirivex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mirivex.android.impl.GeoKitContext;

/**
 * The entry of the map engine: an app creates it with its activity, puts its view in its
 * layout and reaches the model through its context.
 */
public class GeoKit {
	// Guards the model between the UI, the tile loader and the renderer.
	public final Object mutex = new Object();

	// The model.
	public GeoKitContext context;

	// The view to put in the app's layout.
	public GeoKitView view;

	public GeoKit(Activity activity) {
		Handler handler = new Handler(Looper.getMainLooper());
		context = new GeoKitContext(this, activity, handler);
		// The model must exist first: the view's constructor reads framerateView and renderMode
		// from it and writes geokitView and worldView into it.
		view = new GeoKitView(activity, context, handler);
	}

	// Asks the renderer for a frame.
	public void refresh() {
		// TileManager's loader thread calls this too, not only the UI thread.
		view.worldView.requestRender();
	}
}
