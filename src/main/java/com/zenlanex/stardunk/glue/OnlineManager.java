/*
 * Runs the game's HTTP POST requests on one background thread and hands each outcome back to
 * native code on the GL thread. execute() stores a single pending request under requestLock and
 * wakes the worker, which takes the request, clears the slot and runs it outside the lock. The
 * worker then posts a RequestSucceeded or RequestFailed runnable through main.postToGLThread, and
 * those call into native code with nativeInstancePtr. Callers construct the object, call start()
 * once before requests can run, and call dispose() to stop the worker and free the native
 * instance. uploadData is a separate static fire-and-forget POST on its own thread and client.
 */
package com.zenlanex.stardunk.glue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenlanex.stardunk.Config;
import com.zenlanex.stardunk.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OnlineManager implements Config {
    private final static String TAG = "SD::Glue::OnlineManagerJ";

    private int nativeInstancePtr;
    private HttpClient client;
    private Thread clientThread;
    private Object requestLock = new Object();
    private InternalPostRequest currentRequest = null;

    private HttpParams params;

    /**
     * Runs on the GL thread and reads nativeInstancePtr when it runs, not when it is created, so
     * it passes 0 once dispose() has cleared the pointer.
     */
    private class RequestSucceeded implements Runnable {
        private int id;
        private byte[] data;

        public RequestSucceeded(int id, byte[] data) {
            super();
            this.id = id;
            this.data = data;
        }

        @Override
        public void run() {
            requestSucceeded(nativeInstancePtr, id, data);
        }
    }

    /**
     * Carries either an HTTP status or a negative local code: -1 for protocol errors, -2 for I/O
     * errors, -3 for a body that detectBadJSonData rejects.
     */
    private class RequestFailed implements Runnable {
        private int id;
        private int errorCode;
        private String errorMessage;

        public RequestFailed(int id, int errorCode, String errorMessage) {
            super();
            this.id = id;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            requestFailed(nativeInstancePtr, id, errorCode, errorMessage);
        }
    }

    private Main main;
    private int ptr;
  private final float  DEFAULT_VERSION = 1.51F;
    private static class InternalPostRequest extends HttpPost {
        private int id;

        /**
         * The full URI is baseURL() plus uri, so uri must begin with the path, as in
         * "/submitFriends". postData is sent as-is as a form-encoded UTF-8 body and is not
         * re-encoded here.
         */
        public InternalPostRequest(int id, String uri, String postData)
                throws URISyntaxException, UnsupportedEncodingException {
            Log.d(TAG, "Preparing request to " + uri);
            Log.d(TAG, "    with params: " + postData);
            this.id = id;
            setURI(new URI(baseURL() + uri));
            setHeader("Content-Type", "application/x-www-form-urlencoded");
            setEntity(new StringEntity(postData, "utf-8"));
        }

        public int getId() {
            return id;
        }
    }

  public OnlineManager(Main activity, int gameViewPtr){
    super();
    // The native instance is created before the HTTP client, so getNativeInstance() is valid as
    // soon as the constructor returns.
    nativeInstancePtr = createNativeInstance(gameViewPtr);
    main = activity;
    client = new DefaultHttpClient(getParams());
    clientThread = new Thread() {
      @Override
      public void run() {
        try {
          Log.d(TAG, "Online manager HTTP request thread started");
          while (true) {
            InternalPostRequest iRequest;
            // Wait for a request to be set
            synchronized (requestLock) {
              // The loop guards against spurious wakeups and only leaves once execute() has stored
              // a request.
              while (currentRequest == null) {
                requestLock.wait();
              }
              iRequest = currentRequest;
              // Clearing the slot inside the lock lets execute() queue the next request while this
              // one runs outside the lock.
              currentRequest = null;
            }

            // execute
            try {
              HttpResponse response = client.execute(iRequest);
              Log.d(TAG, "Request executed, staus received: "
                  + response.getStatusLine());
              int statusCode = response.getStatusLine().getStatusCode();
              // Only 2xx counts as success. A 204 with no entity still succeeds and delivers an
              // empty array from readData.
              if (statusCode >= 200 && statusCode < 300) {
                // Ok, deliver data
                byte[] data = readData(response);
                if (detectBadJSonData(data)) {
                    main.postToGLThread(new RequestFailed(iRequest.getId(), -3, "Bad JSON data"));
                } else {
                    main.postToGLThread(new RequestSucceeded(iRequest.getId(), data));
                }
              } else {
                // Error
                main.postToGLThread(new RequestFailed(iRequest.getId(),
                    statusCode, response.getStatusLine().getReasonPhrase()));
              }
            } catch (ClientProtocolException ex) {
              Log.d(TAG, "Error when executing request", ex);
              main.postToGLThread(new RequestFailed(iRequest.getId(), -1, ex
                  .getMessage()));
            } catch (IOException ex) {
              Log.d(TAG, "Error when executing request", ex);
              main.postToGLThread(new RequestFailed(iRequest.getId(), -2, ex
                  .getMessage()));
            }
          }
        } catch (InterruptedException ex) {
          // This is OK
        }
      }
    };
  }

    /**
     * Calling this twice makes Thread.start throw IllegalThreadStateException.
     */
    public void start() {
        clientThread.start();
    }

    public void logIn() {
        logIn(nativeInstancePtr);
    }

    public void dispose() {
        // Only the request still waiting in the slot is aborted. A request the worker has already
        // taken is no longer in currentRequest.
        synchronized (requestLock) {
            if (currentRequest != null) {
                currentRequest.abort();
            }
        }
        clientThread.interrupt();
        freeNativeInstance(nativeInstancePtr);
        nativeInstancePtr = 0;
    }

  // JNI glue
  public String getCountryCode() {
    return Locale.getDefault().getCountry();
  }

  /**
   * The installed versionName must parse as a float. "1.6" gives 1.6f, but "1.6.2" throws
   * NumberFormatException, and the catch then keeps DEFAULT_VERSION.
   */
  public float getVersion() {
      float version = DEFAULT_VERSION;

      try {
          PackageManager pm = main.getPackageManager();
          PackageInfo   pi = pm.getPackageInfo(main.getPackageName(), 0);
          version = Float.parseFloat(pi.versionName);
      } catch (Throwable t) {
          // Just report default value
      }

      return version;

  }

  public void playedOnlineContest() {
    // Nothing to do here on Android
  }

  public String getDeviceId() {
    return "Android_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
  }

  /**
   * Only one request can be pending at a time. A new call replaces one the worker has not yet
   * taken, and the replaced id never gets a success or failure callback.
   */
  public void execute(int id, String uri, String postData) {
        synchronized (requestLock) {
            if (currentRequest != null) {
                currentRequest.abort();
            }

            try {
                currentRequest = new InternalPostRequest(id, uri, postData);
                requestLock.notify();
            } catch (URISyntaxException ex) {
                // Bad input is turned into an unchecked exception on the caller's thread, so no
                // failure callback is posted for it.
                throw new RuntimeException("Data format error (invalid url)");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Data format error (invalid body)");
            }
        }
    }

    public int getNativeInstance() {
        return nativeInstancePtr;
    }

    /**
     * Each call starts its own thread and builds its own client with fresh timeouts. The response
     * is ignored, and every error is only logged.
     */
    public static void uploadData(final String url, final String body) {
        Log.d(TAG, "Uploading data to server " + url + " " + body);
        new Thread() {
            @Override
            public void run() {
                try {
                    BasicHttpParams params = new BasicHttpParams();
                    setParams(params);
                    DefaultHttpClient client = new DefaultHttpClient(params);
                    InternalPostRequest request = new InternalPostRequest(-1,
                            url, body);
                    Log.d(TAG, "Executing asynchronous post " + url);
                    client.execute(request);
                } catch (Throwable t) {
                    Log.e(TAG,
                            "Cannot synchronize profile data from async update thread", t);
                }
            }
        }.start();
    }

    /**
     * Synchronized lazy creation means all requests from this manager share one params object with
     * the timeouts from setParams.
     */
    private synchronized HttpParams getParams() {
        if (params == null) {
            params = new BasicHttpParams();
            setParams(params);
        }
        return params;
    }

    private byte[] readData(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // A response such as 204 No Content has no entity at all.
        if (entity == null) {
            return new byte[0];
        }

        InputStream is = null;
        try {
            is = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // read may return fewer than 8192 bytes, so only r bytes are copied each time. A
            // 20000-byte body takes at least three reads, after which -1 ends the loop.
            byte[] buffer = new byte[8192];
            while (true) {
                int r = is.read(buffer);
                if (-1 == r) {
                    break;
                }
                baos.write(buffer, 0, r);
            }
            return baos.toByteArray();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean detectBadJSonData(byte[] bytes) {
        // Starting with true means a decoding exception reports the data as bad.
        boolean errors = true;

        try {
            String data = new String(bytes, "utf-8");
            // Not exhaustive test
            if (data.indexOf("html") >= 0 && data.indexOf("Traceback") >= 0
                    && data.indexOf("Server Error") >= 0) {
                errors = true;
            } else {
                errors = false;
            }
        } catch (UnsupportedEncodingException ex) {
            // utf-8 should exists as required in the specs
            Log.d(TAG, "Data is incorrectly encoded");
        }

        return errors;
    }

    private native int createNativeInstance(int gameViewPtr);

    private static native void initNative();

    private native int freeNativeInstance(int ptr);

  private native void requestSucceeded(int ptr, int id, byte[] data);

  private native void requestFailed(int ptr, int id, int errorCode,
                                    String message);

  private native void logIn(int ptr);

  static {
    // The native library is loaded and initialised once per class load, before any instance can
    // call a native method.
    System.loadLibrary("Game");
    initNative();
  }

  // Static data
  private static String baseURL() {
    // The base URL can be overridden with the system property "stardunk.baseURL".
    return System.getProperty("stardunk.baseURL", "https://game-server.example");
  }

  private static void setParams(HttpParams params) {
    // The connection timeout is 10 s, the socket read timeout is 15 s, and the socket buffer is 64
    // KiB.
    HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
    HttpConnectionParams.setSoTimeout(params, 15 * 1000);
    HttpConnectionParams.setSocketBufferSize(params, 64 * 1024);
  }
}
