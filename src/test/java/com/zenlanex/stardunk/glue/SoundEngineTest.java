package com.zenlanex.stardunk.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.zenlanex.stardunk.Main;
import com.zenlanex.stardunk.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Main's sound engine as the game engine drives it, with updateVolume stepped by hand instead of the run loop. */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private Main main;
	private SoundEngine engine;
	/** The game's music setting, as the engine answers isEnabled() in the tests that switch it. */
	private boolean musicOn = true;

	@Before
	public void setUp() {
		// The device's part: what the media player learns of each track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Main's engine, before the first surface change starts its run loop.
		main = Robolectric.buildActivity(Main.class).setup().get();
		engine = main.getSoundEngine();
	}

	@Test
	public void transitionFadesOutSwitchesToWarAndFadesIn() {
		engine.setMusicVolume(0.8f, 0f);
		engine.transitionToMusic(1);
		step(6);
		assertEquals(null, engine.player);

		step(10);
		ShadowMediaPlayer player = shadowOf(engine.player);
		assertEquals(R.raw.bgm_war, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(engine.player.isLooping());
		assertEquals(0.8f, player.getLeftVolume(), 1e-6f);
	}

	@Test
	public void fadeStepsCoverTheirShareOfTheGapLeft() {
		engine.setMusicVolume(1f, 0f);
		engine.transitionToMusic(2);
		step(16);
		ShadowMediaPlayer player = shadowOf(engine.player);
		assertEquals(R.raw.ambient, player.getSourceResId());
		assertEquals(1f, player.getLeftVolume(), 1e-6f);

		// With 0.4 s left after a 0.1 s step, the step covers a quarter of the gap.
		engine.setMusicVolume(0.2f, 0.5f);
		engine.updateVolume(0.1f);
		assertEquals(0.8f, player.getLeftVolume(), 1e-5f);
		engine.updateVolume(0.1f);
		assertEquals(0.6f, player.getLeftVolume(), 1e-5f);
		step(2);
		assertEquals(0.2f, player.getLeftVolume(), 1e-6f);
	}

	@Test
	public void resetBgTrackGoesBackToAmbientAndFadesIn() {
		engine.setMusicVolume(0.5f, 0f);
		engine.transitionToMusic(1);
		step(16);

		engine.resetBgTrack();
		ShadowMediaPlayer player = shadowOf(engine.player);
		assertEquals(R.raw.ambient, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(0f, player.getLeftVolume(), 0f);
		step(6);
		assertEquals(0.5f, player.getLeftVolume(), 1e-6f);
	}

	@Test
	public void pauseAndResumeThePlayingMusic() {
		engine.transitionToMusic(2);
		step(16);
		engine.onPause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(engine.player).getState());
		engine.onResume();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(engine.player).getState());
	}

	@Test
	public void switchAskedForWhileMusicIsOffHappensWhenItIsOn() {
		engine = engineWithMusicSetting();
		musicOn = false;
		engine.setEnabled(false);
		engine.transitionToMusic(1);
		step(16);
		assertEquals(null, engine.player);

		musicOn = true;
		engine.setEnabled(true);
		step(16);
		assertEquals(R.raw.bgm_war, shadowOf(engine.player).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(engine.player).getState());
	}

	@Test
	public void musicOffStaysOffThroughPauseAndResumeAndPlaysWhenOnAgain() {
		engine = engineWithMusicSetting();
		engine.transitionToMusic(2);
		step(16);
		ShadowMediaPlayer player = shadowOf(engine.player);
		// As on a device, a call that the player's state doesn't allow throws.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

		musicOn = false;
		engine.setEnabled(false);
		engine.onPause();
		engine.onResume();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

		musicOn = true;
		engine.setEnabled(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void loadFindsRawSoundsByNameOnly() {
		assertEquals(0, engine.load("ambient", false));
		assertEquals(1, engine.load("bgm_war", true));
		try {
			engine.load("no_such_sound", false);
			fail();
		} catch (Error expected) {
			assertTrue(expected.getMessage().contains("no_such_sound"));
		}
	}

	@Test
	public void loopingSamplesRepeatForeverAndOneShotsPlayOnce() {
		int once = engine.load("ambient", false);
		int looping = engine.load("bgm_war", true);
		engine.start(once, 0.5f, 1f);
		engine.start(looping, 1f, 1f);
		engine.start(looping, 1f, 1f);
		engine.stop(looping);

		ShadowSoundPool pool = shadowOf(engine.soundPool);
		List<ShadowSoundPool.Playback> oneShots = pool.getResourcePlaybacks(R.raw.ambient);
		assertEquals(1, oneShots.size());
		assertEquals(0, oneShots.get(0).loop);
		List<ShadowSoundPool.Playback> loops = pool.getResourcePlaybacks(R.raw.bgm_war);
		assertEquals(2, loops.size());
		assertEquals(-1, loops.get(1).loop);
		assertEquals(0, engine.sounds.get(looping).streamId);
		assertFalse(engine.sounds.get(once).streamId == 0);
	}

	private SoundEngine engineWithMusicSetting() {
		return new SoundEngine(main) {
			@Override
			boolean isEnabled() {
				return musicOn;
			}
		};
	}

	private void step(int tenthsOfASecond) {
		for (int i = 0; i < tenthsOfASecond; i++) {
			engine.updateVolume(0.1f);
		}
	}
}
