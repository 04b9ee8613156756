/*
 * Pairs an overlay with its zIndex. The renderer sorts mode-1 overlays by descending zIndex, so
 * the lowest one is drawn last.
 */
package com.mirivex.android.impl;

import com.mirivex.android.Overlay;

/**
 * An overlay of the map and its zIndex: the lowest is on top.
 */
public class OverlayAndZIndexWrapper {
	public Overlay overlay;

	public int zIndex;

	public OverlayAndZIndexWrapper(Overlay overlay, int zIndex) {
		this.overlay = overlay;
		this.zIndex = zIndex;
	}
}
