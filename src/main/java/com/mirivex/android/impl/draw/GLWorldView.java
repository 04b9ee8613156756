/*
 * Renders each frame on the GL thread while holding the engine's mutex. It first deletes the
 * textures the model queued. Once the map is ready it sets a perspective camera from the model's
 * eye and target, draws tiles and polylines in world units, then switches to a bottom-up pixel
 * projection for mode-1 overlays. Bitmaps become textures lazily inside the frame, so a tile or
 * overlay only has to reset its texID to -1 to get a fresh upload.
 */
package com.mirivex.android.impl.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.View;

import com.mirivex.android.Overlay;
import com.mirivex.android.impl.GeoKitContext;
import com.mirivex.android.impl.OverlayAndZIndexWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of the map and its renderer (OpenGL ES 1.x): tiles, polylines and mode-1
 * overlays, seen from the model's camera.
 */
public class GLWorldView extends GLSurfaceView implements GLSurfaceView.Renderer {
	// The model.
	private GeoKitContext gk;

	// The texture coordinates of a quad, its top row at the top of the image.
	private FloatBuffer texCoords = buffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0});

	// The corners of the quad being drawn, filled again for each one.
	private FloatBuffer quadCorners = buffer(new float[8]);

	// The frames drawn since fpsStart, the uptime in ms when the count began.
	private int frames;
	/**
	 * fpsStart starts at 0, so the first counted frame reports as soon as the uptime is past one
	 * second.
	 */
	private long fpsStart;

	public GLWorldView(Context context, GeoKitContext gk) {
		super(context);
		this.gk = gk;
		setRenderer(this);
		// With the model's renderMode at 0, frames are drawn only when requestRender asks for one.
		setRenderMode(gk.renderMode);
	}

	private static FloatBuffer buffer(float[] values) {
		// GL reads client arrays from direct buffers in native byte order, four bytes per float;
		// position 0 makes it read from the first value.
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values).position(0);
		return b;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES10.glClearColor(1f, 1f, 1f, 1f);
		GLES10.glEnable(GLES10.GL_BLEND);
		GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		// Every draw uses a vertex array, so this stays on; the texture coordinate array is
		// switched on only around each quad.
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES10.glViewport(0, 0, width, height);
		// The model learns the surface size here, which is what makes the viewport ready and fires
		// onMapReady.
		gk.refreshViewportSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (gk.geokit.mutex) {
			// Queued deletions run before the stop check, so a stopped renderer still empties the
			// queue. IDs below 0 mark textures that were never made and are skipped.
			for (Long id : gk.texIDToRemove) {
				if (id >= 0) {
					GLES10.glDeleteTextures(1, new int[]{id.intValue()}, 0);
				}
			}
			gk.texIDToRemove.clear();
			if (gk.stopRendererFlag || !gk.isMapReady) {
				return;
			}

			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
			float[] m = new float[16];
			// A 70-degree vertical field, with the near plane at a tenth of the eye's height and
			// the far plane at twice it: an eye at z 10 sees from 1 to 20.
			Matrix.perspectiveM(m, 0, 70f, (float) gk.width / gk.height, gk.gEye.z / 10f, gk.gEye.z * 2f);
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadMatrixf(m, 0);
			double roll = gk.cameraRollAngle * GeoKitContext.RAD;
			// The up vector turns with cameraRollAngle in degrees: 0 makes +x up and 90 makes +y
			// up.
			Matrix.setLookAtM(m, 0, gk.gEye.x, gk.gEye.y, gk.gEye.z, gk.gTo.x, gk.gTo.y, gk.gTo.z,
					(float) Math.cos(roll), (float) Math.sin(roll), 0f);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
			GLES10.glLoadMatrixf(m, 0);

			for (Tile tile : gk.tileManager.tileIDsToDisplay) {
				// Uploads wait while a finger is down unless loadTexDuringFling is set, which
				// keeps texture work out of drag frames.
				if (tile.texID == -1 && tile.bitmap != null && (gk.UIAtStop || gk.loadTexDuringFling)) {
					tile.texID = upload(tile.bitmap);
				}
				if (tile.texID != -1) {
					float s = gk.tileObjSizes[tile.level];
					// Tile x, y sits x and y tile sizes away from worldX(0), worldY(0), the world
					// point of 0 degrees. With a tile size of s, tile -1 starts at worldX(0) - s.
					float x = worldX(0) + tile.x * s, y = worldY(0) + tile.y * s;
					quad(tile.texID, x, y, s, s);
				}
			}

			// Mode-1 overlays are collected here and drawn after all polylines, under a different
			// projection.
			List<OverlayAndZIndexWrapper> screenOverlays = new ArrayList<OverlayAndZIndexWrapper>();
			for (OverlayAndZIndexWrapper ow : gk.overlays) {
				RenderInfo ri = ow.overlay.getRenderInfo();
				if (ri == null || !ri.isVisible) {
					continue;
				}
				if (ri.mode == 1) {
					screenOverlays.add(ow);
				}
				else {
					// Any mode other than 1 is drawn as a polyline, still under the camera's
					// matrices.
					drawPolyline(ri);
				}
			}

			// mode-1 overlays in screen pixels, the lowest zIndex drawn last
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadIdentity();
			// Pixels run from 0 to width and 0 to height, bottom-up, matching how screenX and
			// screenY are given.
			GLES10.glOrthof(0, gk.width, 0, gk.height, -1, 1);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
			GLES10.glLoadIdentity();
			Collections.sort(screenOverlays, new Comparator<OverlayAndZIndexWrapper>() {
				@Override
				public int compare(OverlayAndZIndexWrapper a, OverlayAndZIndexWrapper b) {
					return Integer.compare(b.zIndex, a.zIndex);
				}
			});
			for (OverlayAndZIndexWrapper ow : screenOverlays) {
				RenderInfo ri = ow.overlay.getRenderInfo();
				if (ri.texID == -1 && ow.overlay.getView() != null) {
					// The view is drawn into a texture only once; later frames reuse ri.texID
					// until something resets it to -1.
					ri.texID = upload(drawView(ow.overlay.getView(), ri.w, ri.h));
				}
				if (ri.texID != -1) {
					// The box is centred on the screen position: a 40 x 40 box at 240, 400 covers
					// 220 to 260 across and 380 to 420 up.
					quad(ri.texID, ri.screenX - ri.w / 2f, ri.screenY - ri.h / 2f, ri.w, ri.h);
				}
			}

			if (gk.showFPS) {
				countFrame();
			}
		}
	}

	private float worldX(double x) {
		// Converts degrees to world units in level-0 tiles of tileObjSizes[0] each. With zooms[0]
		// at 90, -180 degrees maps to 0 and 0 degrees to two tiles; worldY offsets by 90, so 0
		// degrees there is one tile up.
		return (float) ((180.0 + x) / gk.zooms[0]) * gk.tileObjSizes[0];
	}

	private float worldY(double y) {
		return (float) ((90.0 + y) / gk.zooms[0]) * gk.tileObjSizes[0];
	}

	private static long upload(Bitmap bitmap) {
		int[] id = new int[1];
		GLES10.glGenTextures(1, id, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, id[0]);
		// Without mipmaps the minification filter must be a non-mipmap one, or the texture is
		// incomplete.
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		return id[0];
	}

	private static Bitmap drawView(View view, int w, int h) {
		// The view is measured and laid out at exactly w x h off screen, then drawn into an ARGB
		// bitmap of that size.
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// Draws the texture on the w x h rectangle whose lower left corner is at x, y.
	private void quad(long texID, float x, float y, float w, float h) {
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, (int) texID);
		GLES10.glColor4f(1f, 1f, 1f, 1f);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoords);
		// Corners go lower left, lower right, upper left, upper right. That is the order a
		// triangle strip needs for two triangles, and it matches texCoords so the image stands
		// upright.
		quadCorners.put(new float[]{x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, quadCorners);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
	}

	private void drawPolyline(RenderInfo ri) {
		float[] v = new float[ri.positions.length * 2];
		for (int i = 0; i < ri.positions.length; ++i) {
			v[2 * i] = worldX(ri.positions[i].getMercatorDegreeX());
			v[2 * i + 1] = worldY(ri.positions[i].getMercatorDegreeY());
		}
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, buffer(v));
		// A fill is a triangle fan from the first position, and the outline is stroked over it
		// afterwards; fillColor 0 means no fill.
		if (ri.fillColor != 0) {
			color(ri.fillColor);
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, ri.positions.length);
		}
		color(ri.strokeColor);
		GLES10.glLineWidth(ri.strokeWidth);
		GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, ri.positions.length);
	}

	private static void color(int c) {
		// Turns an ARGB int into components from 0 to 1: 0x8000ff00 gives green 1 at an alpha of
		// 128/255, about 0.5.
		GLES10.glColor4f(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, Color.alpha(c) / 255f);
	}

	// Posts the frame rate to the FPS view once a second.
	private void countFrame() {
		++frames;
		long now = SystemClock.uptimeMillis();
		if (now - fpsStart >= 1000) {
			// This is integer frames per second over the elapsed span: 30 frames in 1200 ms give
			// 25 fps.
			final String text = (frames * 1000 / (now - fpsStart)) + " fps";
			// The text is set through the model's handler because the FPS view belongs to the UI
			// thread.
			gk.mHandler.post(new Runnable() {
				@Override
				public void run() {
					gk.framerateView.setText(text);
				}
			});
			frames = 0;
			fpsStart = now;
		}
	}
}
