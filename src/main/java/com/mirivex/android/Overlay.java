/*
 * Anything the model draws and hit-tests on the map.
 */
package com.mirivex.android;

import android.content.Context;
import android.view.View;

import com.mirivex.android.impl.draw.RenderInfo;

/**
 * An object drawn on the map. A RenderInfo of mode 1 places it on the screen at its position,
 * moved by its anchor, its view drawn in a w x h box.
 */
public interface Overlay {
	/**
	 * The renderer reads this on every frame and stores the texture ID in the returned object, so
	 * returning the same object keeps the view from being uploaded on each frame.
	 */
	RenderInfo getRenderInfo();

	// Makes the view again once the textures are gone.
	void reload(Context activity);

	View getView();

	void redraw(Box deviceBound);

	boolean isSelectable();

	void setVisibility(boolean b);

	Box getBounds();

	Point getAnchor();

	boolean isResizable();

	Position getPosition();

	boolean displayMoreInfoButton();

	String infoSubTitle();
}
