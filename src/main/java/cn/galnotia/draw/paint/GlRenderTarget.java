/*
 * Wraps an offscreen OpenGL ES 3 render target made of a framebuffer, a colour texture of a fixed
 * size, a renderbuffer name and a vertex buffer covering the target in pixel units. Either
 * constructor generates the framebuffer first, because the texture setup binds it to clear the new
 * texture to transparent. After that comes the texture, empty or loaded from a bitmap, then the
 * renderbuffer and the vertices. The texture is attached to the framebuffer only for the span of a
 * clear and is detached again afterwards. All methods issue GL calls, so they need a current GL
 * context on the calling thread. Deleted objects have their ids reset to -1, which makes repeated
 * deletes do nothing.
 */
package cn.galnotia.draw.paint;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlRenderTarget {
	private int textureId;
	private int framebufferId;
	private int renderbufferId;
	private FloatBuffer vertexBuffer;
	private int width;
	private int height;
	/**
	 * Set true when texture storage was created, and false when a bitmap upload failed and an
	 * empty texture was made instead.
	 */
	private boolean textureReady;

	public GlRenderTarget(int width, int height) {
		this.textureId = -1;
		this.framebufferId = -1;
		this.renderbufferId = -1;
		// Room for 6 vertices of 3 floats each, 18 floats or 72 bytes, in native byte order as GL
		// expects for direct buffers.
		this.vertexBuffer = ByteBuffer.allocateDirect(18 * Float.SIZE / 8).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		this.width = width;
		this.height = height;
		createFramebuffer();
		createTexture(width, height);
		createRenderbuffer();
		fillVertices(this.width, this.height);
	}

	/**
	 * Takes its size from the bitmap; the texture holds the bitmap's pixels, or a cleared texture
	 * of that size if the upload fails.
	 */
	public GlRenderTarget(Bitmap bitmap) {
		this.textureId = -1;
		this.framebufferId = -1;
		this.renderbufferId = -1;
		this.vertexBuffer = ByteBuffer.allocateDirect(18 * Float.SIZE / 8).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		createFramebuffer();
		createTextureFromBitmap(bitmap);
		createRenderbuffer();
		fillVertices(width, height);
	}

	private void createFramebuffer() {
		final int[] array = new int[1];
		GLES30.glGenFramebuffers(1, array, 0);
		this.framebufferId = array[0];
	}

	private void createTexture(int w, int h) {
		final int[] array = new int[1];
		GLES30.glGenTextures(1, array, 0);
		this.textureId = array[0];
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferId);
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		// Allocates RGBA storage with 8 bits per channel and no initial data, so the contents are
		// undefined until the clear that follows.
		GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, w, h, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, (Buffer) null);
		// The texture is attached just long enough to clear it to transparent black, then detached
		// and unbound so later GL state is not disturbed.
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.textureId, 0);
		GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		textureReady = true;
	}

	private void fillVertices(int w, int h) {
		// Two triangles, (0,0)(0,h)(w,0) and (w,0)(0,h)(w,h), covering the full target in pixel
		// coordinates with z set to 0.
		final float[] values = { 0.0f, 0.0f, 0.0f, 0.0f, h, 0.0f, w, 0.0f, 0.0f, w, 0.0f, 0.0f, 0.0f, h, 0.0f, w, h,
				0.0f };
		// The buffer position stays at 18 after put; a reader must rewind it or pass an explicit
		// offset.
		vertexBuffer.position(0);
		vertexBuffer.put(values);
	}

	public int getRenderbufferId() {
		return this.renderbufferId;
	}

	public int getTextureId() {
		return textureId;
	}

	public int getFramebufferId() {
		return framebufferId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public boolean isTextureDeleted() {
		return this.textureId == -1;
	}

	public boolean isTextureReady() {
		return textureReady;
	}

	/**
	 * Attaches the texture, sets a viewport and clears the colour buffer to transparent, then
	 * detaches the texture and resets the viewport to the full size. When attachFramebuffer is
	 * false, the caller must already have the right framebuffer bound.
	 */
	public void draw(Rect rect, boolean attachFramebuffer) {
		if (attachFramebuffer)
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferId);
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.textureId, 0);
		if (rect != null) {
			// The y offset is flipped because GL's origin is at the bottom left: with height 100
			// and a rect from top 10 to bottom 30, the viewport starts at y 70 and is 20 high.
			GLES30.glViewport(rect.left, this.height - rect.bottom, rect.width(), rect.height());
		} else {
			GLES30.glViewport(0, 0, width, height);
		}
		GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
		if (attachFramebuffer)
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		GLES30.glViewport(0, 0, this.width, this.height);
	}

	public void draw(Rect rect) {
		draw(rect, true);
	}

	/**
	 * Safe to call more than once; each delete checks for -1 first.
	 */
	public void release() {
		deleteTexture();
		deleteRenderbuffer();
		deleteFramebuffer();
	}

	public void deleteFramebuffer() {
		if (this.framebufferId != -1) {
			GLES30.glDeleteFramebuffers(1, new int[] { this.framebufferId }, 0);
			this.framebufferId = -1;
		}
	}

	public void deleteTexture() {
		if (this.textureId != -1) {
			GLES30.glDeleteTextures(1, new int[] { this.textureId }, 0);
			this.textureId = -1;
		}
	}

	public void deleteRenderbuffer() {
		if (this.renderbufferId != -1) {
			GLES30.glDeleteRenderbuffers(1, new int[] { this.renderbufferId }, 0);
			this.renderbufferId = -1;
		}
	}

	/**
	 * Only generates a renderbuffer name; no storage is allocated and nothing is attached to it
	 * here.
	 */
	public void createRenderbuffer() {
		final int[] array = { 0 };
		GLES30.glGenRenderbuffers(1, array, 0);
		this.renderbufferId = array[0];
	}

	public void createTextureFromBitmap(Bitmap bmp) {
		final int[] array = new int[1];
		GLES30.glGenTextures(1, array, 0);
		this.textureId = array[0];
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		try {
			// Uses the bitmap's own format and type for the texture.
			GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			textureReady = true;
		} catch (IllegalArgumentException ex) {
			// Bitmap could not be uploaded: fall back to an empty cleared texture of the same size
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferId);
			GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, bmp.getWidth(), bmp.getHeight(), 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, (Buffer) null);
			GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureId, 0);
			GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
			GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
			// Marks the texture as not loaded, so callers can tell that the bitmap's pixels are
			// missing.
			textureReady = false;
		}
		GlUtils.checkGlError();
	}

	/**
	 * Does nothing when the size is unchanged. Otherwise it replaces the texture with a new one
	 * under a new id, keeps the framebuffer and renderbuffer, and rebuilds the vertices. Callers
	 * holding the old texture id must fetch it again.
	 */
	public void resize(int w, int h) {
		if (this.width != w || this.height != h) {
			this.width = w;
			this.height = h;
			deleteTexture();
			createTexture(this.width, this.height);
			fillVertices(this.width, this.height);
		}
	}
}
