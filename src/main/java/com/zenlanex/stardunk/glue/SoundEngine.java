/*
 * Plays short sound effects through a four-stream SoundPool and one looping background track
 * through a MediaPlayer, with music volume fades advanced by updateVolume. Effects are registered
 * with load, whose returned list index is the sampleId for start(int, float, float) and stop. A
 * music change stores the wanted track in nextMusic and fades out, and later updateVolume calls,
 * each finishing one fade, swap the player and fade back in to musicMasterVolume. The native run
 * loop is set up by start and torn down by dispose, and the native isEnabled decides whether music
 * plays.
 */
package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.zenlanex.stardunk.Config;
import com.zenlanex.stardunk.R;

import java.util.ArrayList;

public class SoundEngine implements Config {
	private static final String TAG = "SD::Glue::SoundEngineJ";

	private static final int kMusic_War = 1;
	private static final int kMusic_Ambient = 2;
	
	/**
	 * Stage read by updateVolume when a fade ends: 0 starts the fade-out stage, 1 swaps the track
	 * and fades in, 2 applies the final volume and moves to 3, after which finished fades change
	 * nothing more.
	 */
	private int musicTransitionState;
	
	private float musicMasterVolume;
	private float currentMusicVolume;
	private float targetMusicVolume;
	private float musicVolumeElapsedTime;
	private float musicVolumeInterpolationDuration;
	
	/**
	 * Holds kMusic_War or kMusic_Ambient; nextMusic is 0 when no switch is pending, and a pending
	 * switch is kept while music is disabled.
	 */
	private int currentMusic;
	private int nextMusic;

	
	MediaPlayer player;
	Context ctx;
	
	static {
		System.loadLibrary("Game");
		init();
	}
	
	public static class Sound {
		int soundId;		// Identifier which sound buffer has been loaded
		int streamId;		// Play/stop the sound buffer associated with this track
		boolean looping;	// flag if this sound is looping
	}
	SoundPool soundPool;
	ArrayList<Sound> sounds;


	public SoundEngine(Context ctx) {
		this.ctx = ctx;
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sounds = new ArrayList<Sound>();
	}

	synchronized public void onPause() {
		int count = sounds.size();
		for(int i = 0; i < count; ++i) {
			Sound sound = sounds.get(i);
			if (sound.streamId != 0)
				soundPool.pause(sound.streamId);
		}
		// While music is off, the player is not playing and is left as it is.
		if (player != null && isEnabled()) {
			player.pause();
		}
	}

	synchronized public void onResume() {
		int count = sounds.size();
		for(int i = 0; i < count; ++i) {
			Sound sound = sounds.get(i);
			if (sound.streamId != 0)
				soundPool.resume(sound.streamId);
		}
		if (player != null && isEnabled()) {
			player.start();
		}
	}
	
	/**
	 * setupRunLoop runs on the calling thread before the new thread enters runLoop; dispose ends
	 * the loop through stopRunLoop.
	 */
	public void start() {
		setupRunLoop();
		
		new Thread() {
			@Override
			public void run() {
				runLoop();
			}
		}.start();
	}
	
	public void dispose() {
		stopRunLoop();
		if (player != null) {
			player.release();
			player = null;
		}
		soundPool.release();
	}
	
	/**
	 * Resolves fileName as a raw resource of the app package and throws an Error if it is missing;
	 * loading the same name twice adds a second entry with its own index.
	 */
	public int load(String fileName, boolean loop) {
		Sound sound = new Sound();
		int resource = ctx.getResources().getIdentifier(fileName, "raw", ctx.getPackageName());
		if (resource == 0) {
			throw new Error("Cannot find id for sound " + fileName);
		}
		sound.looping = loop;
		sound.soundId = soundPool.load(ctx, resource, 1);
		sound.streamId = 0;	// Not playing a stream yet
		sounds.add(sound);
		return sounds.size() - 1;
	}
	
	public void start(int sampleId, float volume, float pitch) {
		Sound sound = sounds.get(sampleId);
		Log.d(TAG, "Starting sample " + sampleId + " ("+volume+", "+pitch+")");
		
		// Check if this sound is looping, if so it may already be playing
		if (sound.looping && sound.streamId != 0) {	// It is playing
			soundPool.stop(sound.streamId);
			sound.streamId = 0;
		}
		
		// Looping sounds get priority 1 and loop count -1, which repeats until stopped; others
		// play once at priority 0, and pitch is passed as the playback rate.
		sound.streamId = soundPool.play(sound.soundId, volume, volume, sound.looping?1:0, sound.looping?-1:0, pitch);		
	}
	
	public void stop(int sampleId) {
		Sound sound = sounds.get(sampleId);
		Log.d(TAG, "Stoping sample " + sampleId + " (streamid = "+sound.streamId+")");
		if (sound.streamId != 0) {
			soundPool.stop(sound.streamId);
			sound.streamId = 0;
		}
	}	
	
	synchronized public void setEnabled(boolean enabled) {
		if (enabled) {
			if (nextMusic > 0) {
				Log.d(TAG, "Eanabling music -> executing stored transition to " + nextMusic);
				// Cleared first, or transitionToMusic would take the request as already pending.
				int track = nextMusic;
				nextMusic = 0;
				transitionToMusic(track);
			}
			else if (player != null) {
				Log.d(TAG, "Eanabling music -> restarting player");
				player.start();
				player.setVolume(musicMasterVolume, musicMasterVolume);
			}
		}
		else {
			// Paused rather than stopped, so that start() can restart it.
			if (player != null) {
				player.pause();
			}
		}
	}

	public void setMusicVolume(float volume, float duration) {
		musicMasterVolume = volume;
		fadeTo(volume, duration);
	}
	
	public void transitionToMusic(int trackId) {
		// Asking again for the track already pending does nothing; state 0 is set after fadeTo
		// because fadeTo sets 2.
		if (nextMusic != trackId) {
			Log.d(TAG, "Transition to track " + trackId + " scheduled");
			nextMusic = trackId;
			fadeTo(0.0f, 0.5f);
			musicTransitionState = 0;
		}
	}
	
	public void resetBgTrack() {
		// Switch music to ambient
		if (kMusic_Ambient != currentMusic) {
			Log.d(TAG, "Reseting track to ambient");
			if (player != null) {
				player.release();
				player = null;
			}
			
			player = MediaPlayer.create(ctx, R.raw.ambient);
			player.setLooping(true);
			if (isEnabled()) {
				player.start();
			}
			currentMusic = kMusic_Ambient;
		}
		
		// Fade in
		if (player != null) {
			player.setVolume(0.0f, 0.0f);
		}
		fadeTo(musicMasterVolume, 0.5f);
	}
	
	private void fadeTo(float volume, float duration) {
		targetMusicVolume = volume;
		musicVolumeElapsedTime = 0.f;
		musicVolumeInterpolationDuration = duration;
		musicTransitionState = 2;
	}
	
	private synchronized void switchToNextMusic() {
		if (isEnabled() && nextMusic > 0) {
			if (player != null) {
				player.release();
				player = null;
			}
	
			switch(nextMusic) {
			case kMusic_War:
				player = MediaPlayer.create(ctx, R.raw.bgm_war);
				break;
			case kMusic_Ambient:
				player = MediaPlayer.create(ctx, R.raw.ambient);
				break;
			}

			if (player != null) {
				player.setVolume(0.0f, 0.0f);
				player.setLooping(true);
				player.start();
			}
			
			currentMusic = nextMusic;
			nextMusic = 0;
		}
	}
	
	private static float lerp(float start, float stop, float factor) {
		float k;
		if (factor < 0.f) k = start;
		else if (factor > 1.f) k = stop;
		else k = start + (stop - start) * factor;
		return k;
	}
	
	public void updateVolume(float timeStep) {
		
		// Update volume interpolation
		musicVolumeElapsedTime += timeStep;
		float remainingBlendTime = Math.max(0.f, musicVolumeInterpolationDuration - musicVolumeElapsedTime);
		// Moving timeStep/remainingBlendTime of the remaining gap each step gives a straight-line
		// fade: from 1 to 0 over 0.5 with steps of 0.1, the volume goes 0.75, 0.5, 0.25, then
		// snaps to the target once the remaining time no longer exceeds the step.
		if (remainingBlendTime > timeStep) {
			currentMusicVolume = lerp(currentMusicVolume, targetMusicVolume, timeStep/remainingBlendTime);
			if (player != null) {
				player.setVolume(currentMusicVolume, currentMusicVolume);
			}
		}
		// Current fade has completed -> advance the transition
		else {
			
			currentMusicVolume = targetMusicVolume;
			switch (musicTransitionState)
			{
			case 0: // Begin transition (fade out current music)
				// After the first fade-out ends, a second half-second fade at zero runs before the
				// switch; fadeTo sets state 2, so state 1 is assigned after it.
				fadeTo(0.f, 0.5f);
				musicTransitionState = 1;
				break;
			case 1: // Transition : switch to next song -> fade in
				// While music is disabled this switch does nothing, so the fade-in runs without a
				// track change and nextMusic stays stored.
				switchToNextMusic();
				fadeTo(musicMasterVolume, 0.4f);
				break;
			case 2: // Transition done
				if (player != null) {
					player.setVolume(currentMusicVolume, currentMusicVolume);
					musicTransitionState = 3;
				}
				break;
			}
		}
	}

	
	native void setupRunLoop();
	native void runLoop();
	native void stopRunLoop();
	native boolean isEnabled();
	static native void init();
}
