package com.zenlanex.stardunk;

import static com.zenlanex.stardunk.GameStart.awaitLog;
import static com.zenlanex.stardunk.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenlanex.stardunk.glue.Loader;
import com.zenlanex.stardunk.glue.Renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.StandInGL;

/** The game through Main and the Renderer as the program joins them; the engine is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final GL10 gl = StandInGL.create();

	@Test
	public void startInitializesLoadsAndGoesOnline() throws Exception {
		Main main = launch().get();
		drainGL(main);

		assertLogged("initialize(", ", 1280, 720, \"v1.51\", true)");
		assertLogged("initAndLoadSounds(SoundEngine)");
		assertLogged("setupRunLoop()");
		assertLogged("loadGameResources(");
		assertLogged("loadingFinished(");
		assertLogged("renderView()");
	}

	@Test
	public void touchesReachTheEngineAndUpCarriesTheLastPosition() throws Exception {
		Main main = launch().get();
		touch(main, MotionEvent.ACTION_DOWN, 10, 20);
		touch(main, MotionEvent.ACTION_MOVE, 30, 40);
		touch(main, MotionEvent.ACTION_UP, 99, 99);
		drainGL(main);

		List<String> touches = gameLog("touches");
		assertEquals(List.of("touchesBegan(10.0, 20.0)", "touchesMoved(30.0, 40.0)", "touchesEnded(30.0, 40.0)"),
				touches);
	}

	@Test
	public void touchesBeyondTwentyInFlightAreDropped() throws Exception {
		Main main = launch().get();
		CountDownLatch release = new CountDownLatch(1);
		main.postToGLThread(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		for (int i = 0; i < 25; i++) {
			touch(main, MotionEvent.ACTION_DOWN, i, i);
		}
		release.countDown();
		drainGL(main);
		assertEquals(20, gameLog("touchesBegan").size());

		// Delivered events go back to the pool.
		touch(main, MotionEvent.ACTION_DOWN, 5, 5);
		drainGL(main);
		assertEquals(21, gameLog("touchesBegan").size());
	}

	/** The stand-in's main menu state is shared, so both cases stay in this one test and in this order. */
	@Test
	public void backGoesToTheEngineOutsideTheMainMenuOnly() throws Exception {
		Main main = launch().get();
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		drainGL(main);
		assertLogged("back0()");
		assertFalse(main.isFinishing());

		main.renderer.openMenu();
		drainGL(main);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		drainGL(main);
		assertEquals(1, gameLog("back0()").size());
		assertTrue(main.isFinishing());
	}

	@Test
	public void gameCommandsReachTheEngine() throws Exception {
		Main main = launch().get();
		Renderer renderer = main.renderer;
		renderer.logIn();
		renderer.onAlertBoxResult(7, Renderer.BUTTON_ACCEPT, 42);
		renderer.sendStarCode("STAR-1");
		renderer.updateTapPoints(15);
		renderer.updateFeatures();
		renderer.openStarShop();
		drainGL(main);
		renderer.unlockItemsForAchievement("first_dunk");
		renderer.setRatioMainMenuAds(3);

		assertLogged("logIn(");
		assertLogged("onAlertBoxResult0(7, 2, 42)");
		assertLogged("updateTapPoints0(15)");
		assertLogged("updateFeatures0()");
		assertLogged("openStarShop0()");
		assertLogged("unlockItemsForAchievement0(\"first_dunk\")");
		assertLogged("setRatioMainMenuAds0(3)");
		assertTrue(renderer.isFriendCodeEntered());
		assertEquals("STAR-1", renderer.getStarCode());
		assertEquals(0, renderer.getBestScore());
	}

	@Test
	public void profileIsSavedAndSyncedAfterPurchase() throws Exception {
		Main main = launch().get();
		main.renderer.saveProfile(main);
		assertLogged("saveProfileData(");

		Loader loader = new Loader(main, -1);
		Renderer.syncProfileAfterPurchase(loader, 100, Renderer.SET_PREMIUM_STATUS,
				new String[] {"user-9", "key-9"}, "device-9");
		Renderer.syncProfileAfterPurchase(loader, 5, Renderer.DO_NOT_CHANGE_PREMIUM_STATUS, null, "device-9");
		loader.dispose();

		List<String> syncs = gameLog("syncProfileAfterPurchase0");
		assertTrue(syncs.get(0), syncs.get(0).endsWith(", 100, 1, \"user-9\", \"key-9\", \"device-9\")"));
		assertTrue(syncs.get(1), syncs.get(1).endsWith(", 5, 3, null, null, null)"));
	}

	@Test
	public void profileAndFeaturesWaitForTheGameView() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.renderer.saveProfile(main);
		main.renderer.updateFeatures();
		drainGL(main);

		assertTrue(ShadowLog.getLogsForTag("SD::Glue::RendererJ").stream()
				.anyMatch(item -> item.msg.equals("Updating features")));
		assertEquals(List.of(), gameLog("saveProfileData"));
		assertEquals(List.of(), gameLog("updateFeatures0"));
	}

	@Test
	public void friendsAreKeptUntilLoadedThenPostedAtOnce() throws Exception {
		GameServer server = new GameServer();
		System.setProperty("stardunk.baseURL", server.url());
		try {
			ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
			Main main = controller.get();
			main.renderer.submitFriends("friends=ann");
			main.renderer.submitFriends("friends=bob");
			main.postToGLThread(() -> main.renderer.onSurfaceChanged(gl, 800, 480));
			awaitLog("Game", "{\"friends\":\"bob\"}");

			main.renderer.submitFriends("friends=cy");
			awaitLog("Game", "{\"friends\":\"cy\"}");
			assertEquals(List.of(), gameLog("ann"));
		} finally {
			server.stop();
			System.clearProperty("stardunk.baseURL");
		}
	}

	@Test
	public void lostContextIsRestoredThroughALoaderOnceLoaded() throws Exception {
		Main main = launch().get();
		main.postToGLThread(() -> main.renderer.onSurfaceCreated(gl, null));
		drainGL(main);

		List<String> restores = gameLog("restoreContext(");
		assertEquals(1, restores.size());
		assertFalse(restores.get(0), restores.get(0).equals("restoreContext(0)"));
	}

	@Test
	public void lostContextWhileLoadingIsRestoredWithoutALoader() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.postToGLThread(() -> {
			main.renderer.onSurfaceChanged(gl, 800, 480);
			main.renderer.onSurfaceCreated(gl, null);
		});
		awaitLog("SD::Main", "Initialization done");

		assertEquals(List.of("restoreContext(0)"), gameLog("restoreContext("));
	}

	@Test
	public void destroyDisposesTheGameAndTheSoundEngine() throws Exception {
		ActivityController<Main> controller = launch();
		controller.pause().stop().destroy();

		assertLogged("disposeView()");
		assertLogged("OnlineManager.freeNativeInstance(");
		assertLogged("stopRunLoop()");
	}

	@Test
	public void destroyBeforeLoadingFinishesDisposesTheGameAndTheSoundEngine() {
		Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();

		assertLogged("disposeView()");
		assertLogged("stopRunLoop()");
	}

	private static void touch(Main main, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		main.view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits until what was queued to the GL thread so far has run. */
	private static void drainGL(Main main) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		main.postToGLThread(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static List<String> gameLog(String containing) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
			if (item.msg.contains(containing)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	private static void assertLogged(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
			boolean all = true;
			for (String part : parts) {
				all &= item.msg.contains(part);
			}
			if (all) {
				return;
			}
		}
		throw new AssertionError("Not in the Game log: " + String.join(" ... ", parts));
	}
}
