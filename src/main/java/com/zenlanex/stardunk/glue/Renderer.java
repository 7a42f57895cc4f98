/*
 * Drives the native game from a GLSurfaceView and passes Android input and UI calls to it. On the
 * first surface change it initialises the native game and sounds, then starts LoadingThread. That
 * thread loads resources off the GL thread and queues loadingThreadDone back onto the GL thread,
 * which creates the OnlineManager and finishes initialisation. Methods called from other threads
 * mostly wrap native calls in Runnables given to surface.queueEvent, so the native code runs on
 * the GL thread. Touch events travel in pooled EventDeliver objects, and those objects return
 * themselves to the pool after they run.
 */
package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bytestorm.utils.PoolList;
import com.zenlanex.stardunk.Config;
import com.zenlanex.stardunk.Main;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer, View.OnTouchListener,
		Config {
  public static final int SET_PREMIUM_STATUS = 1;
  public static final int REVOKE_PREMIUM_STATUS = 2;
  public static final int DO_NOT_CHANGE_PREMIUM_STATUS = 3;
  private static final int POOL_SIZE = 20;
  public static final int BUTTON_ACCEPT = 2;
  public static final int BUTTON_CANCEL = 1;
  public static final int BUTTON_OTHER = 3;

	private static final String TAG = "SD::Glue::RendererJ";

	int gameViewPtr;
	private boolean resume;
	Main activity;
	Loader glThreadLoader;
	private GLSurfaceView surface;

	/**
	 * Touch runnables are reused from a pool of POOL_SIZE, filled in the constructor, so no
	 * runnable is allocated for each touch.
	 */
	PoolList<EventDeliver> events = new PoolList<EventDeliver>(POOL_SIZE);
	private float savedX, savedY;
	OnlineManager onlineManager;
	/**
	 * Stays true until loadingThreadDone finishes. onSurfaceCreated uses it to choose how to
	 * restore the context.
	 */
	private boolean loadingInProgress = true;
	private String version;
    /**
     * Holds only the latest friends payload passed before the OnlineManager exists, and
     * loadingThreadDone submits it.
     */
    String friendsDataToSubmit;

  private Runnable backAct = new Runnable() {
		@Override
		public void run() {
			back0();
		}
	};

  private Runnable showMainMenuAct = new  Runnable() {
    @Override
    public void run() {
      showMainMenu0();
    }
  };

  private Runnable logInAct = new Runnable() {
    @Override
    public void run() {
      onlineManager.logIn();
    }
  };

  private Runnable updateFeaturesAct = new Runnable() {
    @Override
    public void run() {
      Log.d(TAG, "Updating features");
      if(gameViewPtr != 0) {
        updateFeatures0();
      }
    }
  };

  private Runnable openStarShopAct = new Runnable() {
    @Override
    public void run() {
      openStarShop0();
    }
  };


  public Location location ;


	public Renderer(Main mainParam, GLSurfaceView viewParam) {
		activity = mainParam;
		surface = viewParam;
        LocationManager locationManager = (LocationManager) mainParam.getSystemService(Context.LOCATION_SERVICE);
        // Can be null when the network provider has no fix. loadingThreadDone then sends 0, 0 as
        // coordinates.
        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		for (int i = 0; i < POOL_SIZE; i++) {
			events.addPoolElement(new EventDeliver());
		}

	      try {
	            PackageManager      pm = mainParam.getPackageManager();
	            PackageInfo			pi = pm.getPackageInfo(mainParam.getPackageName(), 0);
	            version = pi.versionName;
	        } catch (Throwable t) {
	            // Version stays unset
	        }


		Log.d(TAG, "Instance created");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderView();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "onSurfaceChanged");

		// The GL-thread loader is created once and kept until dispose().
		if (glThreadLoader == null) {
			glThreadLoader = new Loader(activity, -1);
		}

		// resume is false only on the first surface change, which runs full initialisation. Later
		// changes only reset the viewport.
		if (!resume) {
			String glRenderer = gl.glGetString(GL10.GL_RENDERER);
			resume = true;
			Log.d(TAG, "Initialize game - screen size ["+width+", "+height+"]");
            Log.d(TAG, "GLRenderer: [" + glRenderer + "]");
			// The version is sent with a "v" prefix, so "1.6" becomes "v1.6". If the package
			// lookup failed, it becomes "vnull".
			initialize(glThreadLoader.getNativeInstance(), width, height, "v" + version,getDetailsForRenderer(glRenderer));
			SoundEngine soundEngine = activity.getSoundEngine();
			initAndLoadSounds(soundEngine);
			soundEngine.start();
			new LoadingThread().start();
		} else {
			Log.d(TAG, "Surface change " + width + " x " + height);
			gl.glViewport(0, 0, width, height);
		}
	}

	/**
	 * Returns false when the lowercased GL renderer string contains the checked substring, and
	 * true otherwise.
	 */
	private boolean getDetailsForRenderer(String glRenderer) {
        glRenderer = glRenderer.toLowerCase();
        return glRenderer.indexOf("adreno 200") < 0;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");

		// Check if running on debug mode
		if (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			// Stop here to attach debugger if necessary
			SystemClock.sleep(5000);
		} else {
			Log.w(TAG, "Application is not debuggable but DEBUG is enabled");
		}

		// resume is set only after the first initialisation, so this branch handles a recreated
		// context. It uses a temporary loader once loading has finished, and 0 while LoadingThread
		// is still running.
		if (resume) {
			if (!loadingInProgress) {
				Log.d(TAG, "Resuming game");
				Loader loader = new Loader(activity, 1024 * 1024);
				restoreContext(loader.getNativeInstance());
				loader.dispose();
			} else {
				restoreContext(0);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent mEvent) {
		try {
			// Sleeps 1000 / 125 = 8 ms on the UI thread for each event, which limits touch input
			// to about 125 events per second.
			Thread.sleep(1000 / 125);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Process event
		int action = mEvent.getAction();
		// Coordinates are saved only on down and move. Up and cancel are sent with the last saved
		// position, not the position they report.
		if (MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_MOVE == action) {
			savedX = mEvent.getX();
			savedY = mEvent.getY();
		}

		EventDeliver deliver = events.addNewChecked();

		// When the pool yields null, the event is dropped, but it is still reported as consumed.
		if (deliver != null) {
			deliver.action = action;
			deliver.x = savedX;
			deliver.y = savedY;

			surface.queueEvent(deliver);
		}

		return true;
	}

	public boolean back() {
		// isInMainMenu runs on the calling thread, not on the GL thread. True means the back press
		// was handled and queued.
		boolean inMenu = isInMainMenu();
		if (!inMenu) {
			surface.queueEvent(backAct);
            return true;
		}
        return false;
	}

    public void logIn() {
        surface.queueEvent(logInAct);
    }

    public void openMenu(){
          surface.queueEvent(showMainMenuAct);
    }

    public void onAlertBoxResult(final int alertId, final int buttonId,
                                 final int nativePtr) {
        surface.queueEvent(new Runnable() {
          @Override
          public void run() {
            Log.d("RETRIEVE profil"," profil passe 2 "+alertId);
            onAlertBoxResult0(alertId, buttonId, nativePtr);
          }
        });
    }

    public boolean isFriendCodeEntered() {
      return isFriendCodeEntered0();
    }

    public void sendStarCode(final String starCode){
      surface.queueEvent(new Runnable() {
        @Override
        public void run(){
          sendStarCode0(starCode);
        }
      });
    }

    public void updateTapPoints(final int totalTapPoints) {
      surface.queueEvent(new Runnable() {
        @Override
        public void run() {
          updateTapPoints0(totalTapPoints);
        }
      });
    }

    public void updateFeatures() {
          surface.queueEvent(updateFeaturesAct);
    }

    public void openStarShop() {
          surface.queueEvent(openStarShopAct);
    }

    /**
     * Synchronized so concurrent saves do not overlap. Nothing is saved when gameViewPtr is 0.
     */
    public synchronized void saveProfile(Context context) {
        // Keep it from changes in the middle of the game
        if (gameViewPtr != 0) {
          Loader loader = new Loader(context, -1);
          saveProfileData(loader.getNativeInstance());
          loader.dispose();
        }
    }

  public String getStarCode() {
    return getStarCode0();
  }

  public int getBestScore() {
    return getBestScore0();
  }

  public String getFacebookFeedBody() {
    return getFacebookFeedBody0();
  }

  public String getTwitterStatusBody() {
    return getTwitterStatusBody0();
  }

  /**
   * Frees the GL loader, clears the activity reference and tears down the native view, then stops
   * the online manager.
   */
  public void dispose() {
		if (glThreadLoader != null) {
			glThreadLoader.dispose();
		}

		glThreadLoader = null;
		activity = null;

		disposeView();

		// onlineManager is null until loadingThreadDone runs.
		if (onlineManager != null) {
			onlineManager.dispose();
		}
	}

	public void unlockItemsForAchievement(String achievementId) {
		unlockItemsForAchievement0(achievementId);
	}

	/**
	 * Before loading finishes, the data is stored and any earlier stored payload is overwritten.
	 * Afterwards it goes through OnlineManager.execute with id -1, which replaces any request
	 * still pending.
	 */
	public void submitFriends(String params) {
        if (onlineManager != null) {
            Log.d(TAG, "Submitting friends data");
            onlineManager.execute(-1, "/submitFriends", params);
        } else {
            Log.d(TAG, "Storing friends data for upload");
            this.friendsDataToSubmit = params;
        }
	}

	/**
	 * When feint is non-null, it must hold at least two elements, which are sent as the user id
	 * and key. A null feint sends nulls for both and for deviceId.
	 */
	public static void syncProfileAfterPurchase(Loader loader, int starPoints, int premiumStatus, String[] feint, String deviceId) {
        if (feint != null) {
            Log.d(TAG, "Full sync after purchase");
            syncProfileAfterPurchase0(loader.getNativeInstance(), starPoints, premiumStatus, feint[0], feint[1], deviceId);
        } else {
            Log.d(TAG, "Syncing profile.xml after purchase");
            syncProfileAfterPurchase0(loader.getNativeInstance(), starPoints, premiumStatus, null, null, null);
        }
	}
    public void setRatioMainMenuAds(int ratioAds){
        setRatioMainMenuAds0(ratioAds);

    }

	// Called from LoadingThread
	void loadingThreadDone() {
		Log.d(TAG, "Loading thread done, finishing game initialization "+gameViewPtr);
		onlineManager = new OnlineManager(activity, gameViewPtr);
        if (friendsDataToSubmit != null) {
            this.submitFriends(friendsDataToSubmit);
            friendsDataToSubmit = null;
        }
        float lon = 0, lat = 0;
        if(location != null){
            lon  = (float)location.getLongitude();
            lat = (float)location.getLatitude();
        }

        // The worker thread starts only after the native side has received the manager's pointer.
        // A null version string is passed here.
        loadingFinished(glThreadLoader.getNativeInstance(), onlineManager.getNativeInstance(), null, lon, lat);
		onlineManager.start();
        activity.initializationDone();
        // Cleared last, so a context loss during this method still takes the restoreContext(0)
        // path.
        this.loadingInProgress = false;
	}


	// Called from EventDeliver
	void processTouchEvent(int action, float x, float y) {
		// Cancel is handled as up. Any other action is ignored.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchesBegan(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchesEnded(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touchesMoved(x, y);
			break;
		}
	}

	// NATIVE METHODS
	private native void renderView();
	private native void touchesBegan(float x, float y);
	private native void touchesEnded(float x, float y);
	private native void touchesMoved(float x, float y);
	private native void initialize(int ptr, int width, int height, String version, boolean detailsForRenderer);
	private native void disposeView();
	private native void back0();
	private native void restoreContext(int loaderPtr);
	private static native void initNative();
    private native void sendStarCode0(String starCode);
    private native boolean isFriendCodeEntered0();
    private native int  getBestScore0();
    private native String getFacebookFeedBody0();
    private native String getTwitterStatusBody0();
    private native String getStarCode0();
    private native void onAlertBoxResult0(final int alertId, final int buttonId,
                                          final int nativePtr);
    private native void showMainMenu0();
    private native void loadGameResources(int loaderPtr);
    private native void loadingFinished(int loaderPtr, int onlineManagerPtr,String ver, float longitude, float latitude);
	private native boolean isInMainMenu();
	private native void unlockItemsForAchievement0(String achievementId);
    private native void saveProfileData(int loader);
    private native void initAndLoadSounds(SoundEngine engine);
    private native void setRatioMainMenuAds0(int ratioAds);
    private native void updateFeatures0();
    private native void updateTapPoints0(int totalTapPoints);
    private native void openStarShop0();

    private static native void syncProfileAfterPurchase0(int loaderPtr, int starPoints, int premiumStatus, String userId, String userKey, String deviceId);

// Nested classes
	class EventDeliver implements Runnable {
		int action;
		float x, y;

		/**
		 * Runs on the GL thread. Its fields were written on the UI thread before queueEvent, and
		 * removing itself afterwards returns it to the pool for reuse.
		 */
		@Override
		public void run() {
			processTouchEvent(action, x, y);
			events.remove(this);
		}
	}

  class LoadingThread extends Thread {
    @Override
    public void run() {
      Log.d(TAG, "Loading thread started");
      // Resources are loaded on this thread with a loader of its own, separate from the GL-thread
      // loader, and that loader is disposed before the GL thread is told to finish.
      Loader loader = new Loader(activity, 1024 * 1024);
      loadGameResources(loader.getNativeInstance());
      loader.dispose();
      surface.queueEvent(new Runnable() {
        @Override
        public void run() {
          loadingThreadDone();
        }
      });
    }
  }

  static {
    System.loadLibrary("Game");
    initNative();
  }
}
