/*
 * Callbacks the model sends to every registered listener. They cover the viewport becoming ready,
 * camera moves, zooms and rotations, and the three tap kinds, each tap with the overlay hit or
 * nearest and its distance in pixels.
 */
package com.mirivex.android;

/**
 * Receives the events of the map. Register it on the model's eventListeners.
 */
public interface EventListener {
	// The viewport has its size: the map can be centred.
	void onMapReady();

	void onMapMoved(Position oldPosition, Position newPosition);

	void onMapZoomed(double oldZoom, double newZoom);

	void onMapRotated(float angle);

	void onMapSingleTap(Position position, Overlay overlay, double distance);

	void onMapDoubleTap(Position position, Overlay overlay, double distance);

	void onMapLongPress(Position position, Overlay overlay, double distance);
}
