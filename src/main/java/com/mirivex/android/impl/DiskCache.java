/*
 * Stores and reads whole tile files by name under one static folder. init must run before get or
 * put, because both resolve names against dir.
 */
package com.mirivex.android.impl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The tiles' cache on disk: one file a tile, in a folder under the app's cache dir.
 */
public class DiskCache {
	// The folder of the cached tiles.
	public static File dir;

	public static void init(Context ctx) {
		dir = new File(ctx.getCacheDir(), "tiles");
		dir.mkdirs();
	}

	// The bytes stored under this name, or null.
	public static byte[] get(String name) {
		// A missing or unreadable file comes back as null, which sends the tile loader to the tile
		// server.
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "r")) {
			byte[] data = new byte[(int) f.length()];
			f.readFully(data);
			return data;
		}
		catch (IOException e) {
			return null;
		}
	}

	public static void put(String name, byte[] data) throws IOException {
		// This overwrites any file of the same name, and a write error reaches the caller.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
