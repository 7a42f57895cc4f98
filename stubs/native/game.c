/*
 * Stand-in for the native library "Game", the game's engine and renderer, which is not rebuilt
 * here. It only lets the Java glue run: every native method of Renderer, OnlineManager,
 * SoundEngine and Loader logs its name and arguments through android.util.Log (tag "Game") and
 * answers zero, false or empty, except that
 * - each create call answers a fresh non-zero handle;
 * - initialize sets Renderer.gameViewPtr to a fresh handle, as the engine does, and disposeView
 *   sets it back to 0;
 * - isInMainMenu is true after showMainMenu0 until back0;
 * - getStarCode0 answers the code that sendStarCode0 was given, isFriendCodeEntered0 whether
 *   one was;
 * - SoundEngine's isEnabled is true, and runLoop calls updateVolume(1/60) about sixty times a
 *   second until stopRunLoop.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static volatile jint lastHandle;
static volatile int inMainMenu;
static volatile int runLoopOn;
static char *starCode;

static jint newHandle(void) {
	return __sync_add_and_fetch(&lastHandle, 1);
}

static void logd(JNIEnv *env, const char *format, ...) {
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Game");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, d, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 in buffer, "null" for null. */
static const char *utf(JNIEnv *env, jstring s, char *buffer, size_t size) {
	if (s == NULL) {
		return "null";
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buffer;
}

#define RENDERER(name) Java_com_zenlanex_stardunk_glue_Renderer_##name
#define ONLINE(name) Java_com_zenlanex_stardunk_glue_OnlineManager_##name
#define SOUND(name) Java_com_zenlanex_stardunk_glue_SoundEngine_##name
#define LOADER(name) Java_com_zenlanex_stardunk_glue_Loader_##name
#define LOG_CALL(name) JNIEXPORT void JNICALL RENDERER(name)(JNIEnv *env, jobject self) { logd(env, #name "()"); }

/* Renderer */

JNIEXPORT void JNICALL RENDERER(initNative)(JNIEnv *env, jclass cls) { logd(env, "Renderer.initNative()"); }
LOG_CALL(renderView)
LOG_CALL(updateFeatures0)
LOG_CALL(openStarShop0)

JNIEXPORT void JNICALL RENDERER(touchesBegan)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
	logd(env, "touchesBegan(%.1f, %.1f)", x, y);
}

JNIEXPORT void JNICALL RENDERER(touchesMoved)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
	logd(env, "touchesMoved(%.1f, %.1f)", x, y);
}

JNIEXPORT void JNICALL RENDERER(touchesEnded)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
	logd(env, "touchesEnded(%.1f, %.1f)", x, y);
}

static void setGameViewPtr(JNIEnv *env, jobject self, jint value) {
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "gameViewPtr", "I"), value);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL RENDERER(initialize)(JNIEnv *env, jobject self, jint loader, jint width,
		jint height, jstring version, jboolean detailsForRenderer) {
	char buffer[256];
	logd(env, "initialize(%d, %d, %d, %s, %s)", loader, width, height,
			utf(env, version, buffer, sizeof buffer), detailsForRenderer ? "true" : "false");
	setGameViewPtr(env, self, newHandle());
}

JNIEXPORT void JNICALL RENDERER(disposeView)(JNIEnv *env, jobject self) {
	logd(env, "disposeView()");
	setGameViewPtr(env, self, 0);
}

JNIEXPORT void JNICALL RENDERER(back0)(JNIEnv *env, jobject self) {
	logd(env, "back0()");
	inMainMenu = 0;
}

JNIEXPORT void JNICALL RENDERER(showMainMenu0)(JNIEnv *env, jobject self) {
	logd(env, "showMainMenu0()");
	inMainMenu = 1;
}

JNIEXPORT jboolean JNICALL RENDERER(isInMainMenu)(JNIEnv *env, jobject self) {
	logd(env, "isInMainMenu() -> %s", inMainMenu ? "true" : "false");
	return inMainMenu ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL RENDERER(restoreContext)(JNIEnv *env, jobject self, jint loader) {
	logd(env, "restoreContext(%d)", loader);
}

JNIEXPORT void JNICALL RENDERER(sendStarCode0)(JNIEnv *env, jobject self, jstring code) {
	char buffer[256];
	logd(env, "sendStarCode0(%s)", utf(env, code, buffer, sizeof buffer));
	free(starCode);
	starCode = NULL;
	if (code != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, code, NULL);
		starCode = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, code, chars);
	}
}

JNIEXPORT jboolean JNICALL RENDERER(isFriendCodeEntered0)(JNIEnv *env, jobject self) {
	logd(env, "isFriendCodeEntered0()");
	return starCode != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL RENDERER(getStarCode0)(JNIEnv *env, jobject self) {
	logd(env, "getStarCode0()");
	return (*env)->NewStringUTF(env, starCode != NULL ? starCode : "");
}

JNIEXPORT jint JNICALL RENDERER(getBestScore0)(JNIEnv *env, jobject self) {
	logd(env, "getBestScore0()");
	return 0;
}

JNIEXPORT jstring JNICALL RENDERER(getFacebookFeedBody0)(JNIEnv *env, jobject self) {
	logd(env, "getFacebookFeedBody0()");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL RENDERER(getTwitterStatusBody0)(JNIEnv *env, jobject self) {
	logd(env, "getTwitterStatusBody0()");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL RENDERER(onAlertBoxResult0)(JNIEnv *env, jobject self, jint alertId,
		jint buttonId, jint nativePtr) {
	logd(env, "onAlertBoxResult0(%d, %d, %d)", alertId, buttonId, nativePtr);
}

JNIEXPORT void JNICALL RENDERER(loadGameResources)(JNIEnv *env, jobject self, jint loader) {
	logd(env, "loadGameResources(%d)", loader);
}

JNIEXPORT void JNICALL RENDERER(loadingFinished)(JNIEnv *env, jobject self, jint loader,
		jint onlineManager, jstring version, jfloat longitude, jfloat latitude) {
	char buffer[256];
	logd(env, "loadingFinished(%d, %d, %s, %f, %f)", loader, onlineManager,
			utf(env, version, buffer, sizeof buffer), longitude, latitude);
}

JNIEXPORT void JNICALL RENDERER(unlockItemsForAchievement0)(JNIEnv *env, jobject self, jstring id) {
	char buffer[256];
	logd(env, "unlockItemsForAchievement0(%s)", utf(env, id, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL RENDERER(saveProfileData)(JNIEnv *env, jobject self, jint loader) {
	logd(env, "saveProfileData(%d)", loader);
}

JNIEXPORT void JNICALL RENDERER(initAndLoadSounds)(JNIEnv *env, jobject self, jobject engine) {
	logd(env, "initAndLoadSounds(%s)", engine != NULL ? "SoundEngine" : "null");
}

JNIEXPORT void JNICALL RENDERER(setRatioMainMenuAds0)(JNIEnv *env, jobject self, jint ratio) {
	logd(env, "setRatioMainMenuAds0(%d)", ratio);
}

JNIEXPORT void JNICALL RENDERER(updateTapPoints0)(JNIEnv *env, jobject self, jint points) {
	logd(env, "updateTapPoints0(%d)", points);
}

JNIEXPORT void JNICALL RENDERER(syncProfileAfterPurchase0)(JNIEnv *env, jclass cls, jint loader,
		jint starPoints, jint premiumStatus, jstring userId, jstring userKey, jstring deviceId) {
	char id[256], key[256], device[256];
	logd(env, "syncProfileAfterPurchase0(%d, %d, %d, %s, %s, %s)", loader, starPoints, premiumStatus,
			utf(env, userId, id, sizeof id), utf(env, userKey, key, sizeof key),
			utf(env, deviceId, device, sizeof device));
}

/* OnlineManager */

JNIEXPORT void JNICALL ONLINE(initNative)(JNIEnv *env, jclass cls) { logd(env, "OnlineManager.initNative()"); }

JNIEXPORT jint JNICALL ONLINE(createNativeInstance)(JNIEnv *env, jobject self, jint gameView) {
	jint handle = newHandle();
	logd(env, "OnlineManager.createNativeInstance(%d) -> %d", gameView, handle);
	return handle;
}

JNIEXPORT jint JNICALL ONLINE(freeNativeInstance)(JNIEnv *env, jobject self, jint ptr) {
	logd(env, "OnlineManager.freeNativeInstance(%d)", ptr);
	return 0;
}

JNIEXPORT void JNICALL ONLINE(requestSucceeded)(JNIEnv *env, jobject self, jint ptr, jint id,
		jbyteArray data) {
	jsize length = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
	char *body = calloc(length + 1, 1);
	if (length > 0) {
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) body);
	}
	logd(env, "requestSucceeded(%d, %d, %s)", ptr, id, body);
	free(body);
}

JNIEXPORT void JNICALL ONLINE(requestFailed)(JNIEnv *env, jobject self, jint ptr, jint id,
		jint errorCode, jstring message) {
	char buffer[512];
	logd(env, "requestFailed(%d, %d, %d, %s)", ptr, id, errorCode, utf(env, message, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL ONLINE(logIn)(JNIEnv *env, jobject self, jint ptr) {
	logd(env, "logIn(%d)", ptr);
}

/* SoundEngine */

JNIEXPORT void JNICALL SOUND(init)(JNIEnv *env, jclass cls) { logd(env, "SoundEngine.init()"); }

JNIEXPORT void JNICALL SOUND(setupRunLoop)(JNIEnv *env, jobject self) {
	logd(env, "setupRunLoop()");
	runLoopOn = 1;
}

JNIEXPORT void JNICALL SOUND(runLoop)(JNIEnv *env, jobject self) {
	logd(env, "runLoop()");
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID updateVolume = (*env)->GetMethodID(env, cls, "updateVolume", "(F)V");
	struct timespec frame = { 0, 1000000000L / 60 };
	while (runLoopOn) {
		(*env)->CallVoidMethod(env, self, updateVolume, 1.0f / 60);
		if ((*env)->ExceptionCheck(env)) {
			break;
		}
		nanosleep(&frame, NULL);
	}
	logd(env, "runLoop() ended");
}

JNIEXPORT void JNICALL SOUND(stopRunLoop)(JNIEnv *env, jobject self) {
	logd(env, "stopRunLoop()");
	runLoopOn = 0;
}

JNIEXPORT jboolean JNICALL SOUND(isEnabled)(JNIEnv *env, jobject self) {
	logd(env, "isEnabled() -> true");
	return JNI_TRUE;
}

/* Loader */

JNIEXPORT jint JNICALL LOADER(createNativeInstance)(JNIEnv *env, jobject self, jobject assets, jint bytes) {
	jint handle = newHandle();
	logd(env, "Loader.createNativeInstance(%d) -> %d", bytes, handle);
	return handle;
}

JNIEXPORT void JNICALL LOADER(freeNativeInstance)(JNIEnv *env, jobject self, jint ptr) {
	logd(env, "Loader.freeNativeInstance(%d)", ptr);
}
