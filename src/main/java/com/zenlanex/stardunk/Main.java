package com.zenlanex.stardunk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zenlanex.stardunk.glue.Renderer;
import com.zenlanex.stardunk.glue.SoundEngine;

/**
 * The game's activity: a GLSurfaceView drawn and fed with touches by the Renderer, and the
 * SoundEngine that the game plays through.
 */
public class Main extends Activity {
	private static final String TAG = "SD::Main";

	SoundEngine soundEngine;
	GLSurfaceView view;
	Renderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundEngine = new SoundEngine(this);
		view = new GLSurfaceView(this);
		renderer = new Renderer(this, view);
		view.setRenderer(renderer);
		view.setOnTouchListener(renderer);
		setContentView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
		soundEngine.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
		soundEngine.onResume();
	}

	@Override
	protected void onDestroy() {
		renderer.dispose();
		soundEngine.dispose();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The game goes back itself unless it is in its main menu.
		if (keyCode == KeyEvent.KEYCODE_BACK && renderer.back()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public SoundEngine getSoundEngine() {
		return soundEngine;
	}

	public void postToGLThread(Runnable runnable) {
		view.queueEvent(runnable);
	}

	/**
	 * Called on the GL thread once the game has loaded its resources and started going online.
	 */
	public void initializationDone() {
		Log.d(TAG, "Initialization done");
	}
}
