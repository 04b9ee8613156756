package com.mirivex.android;

/**
 * The bounds of an overlay.
 */
public class Box {
}
