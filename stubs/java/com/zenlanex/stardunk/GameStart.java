/*
 * Start of the game under Robolectric, which hosts it here: this driver plays the device's part
 * and no more. It starts the game-server stand-in and points the game at it, launches Main, makes
 * the surface calls on the view's GL thread with a stand-in GL10, submits friends once the game
 * has loaded, sends a touch and the back key, then closes the activity. The log is printed as it
 * comes. Run it with: mvn test -Dtest=GameStart
 */
package com.zenlanex.stardunk;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.StandInGL;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		GameServer server = new GameServer();
		System.setProperty("stardunk.baseURL", server.url());
		try {
			ActivityController<Main> controller = launch();
			Main main = controller.get();

			main.renderer.submitFriends("friends=ann%2Cbob&count=2");
			awaitLog("Game", "requestSucceeded");

			long now = SystemClock.uptimeMillis();
			main.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 360, 0));
			main.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 700, 400, 0));
			awaitLog("Game", "touchesEnded");

			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			awaitLog("Game", "back0");

			controller.pause().stop().destroy();
			awaitLog("Game", "runLoop() ended");
		} finally {
			server.stop();
			System.clearProperty("stardunk.baseURL");
		}
	}

	/**
	 * Launches Main and makes the first surface calls on its GL thread, as the device does, then
	 * waits until the game has loaded.
	 */
	static ActivityController<Main> launch() throws InterruptedException {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		GL10 gl = StandInGL.create();
		main.view.queueEvent(() -> {
			main.renderer.onSurfaceCreated(gl, null);
			main.renderer.onSurfaceChanged(gl, 1280, 720);
			main.renderer.onDrawFrame(gl);
		});
		awaitLog("SD::Main", "Initialization done");
		return controller;
	}

	static void awaitLog(String tag, String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.contains(text)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No \"" + text + "\" in the " + tag + " log");
	}
}
