package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds a native resource loader over the application's assets, with a buffer of the given size
 * (-1 for the engine's default). Free it with dispose().
 */
public class Loader {
	private int nativeInstancePtr;

	public Loader(Context context, int bytes) {
		nativeInstancePtr = createNativeInstance(context.getAssets(), bytes);
	}

	public int getNativeInstance() {
		return nativeInstancePtr;
	}

	public void dispose() {
		freeNativeInstance(nativeInstancePtr);
		nativeInstancePtr = 0;
	}

	private native int createNativeInstance(AssetManager assets, int bytes);

	private native void freeNativeInstance(int ptr);

	static {
		System.loadLibrary("Game");
	}
}
