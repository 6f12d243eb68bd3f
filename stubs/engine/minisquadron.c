/*
 * Stand-in for the game's native engine and renderer, libminisquadron.so.
 * It implements the JNI natives that the Java shell calls and logs each call through
 * android.util.Log under the tag "Engine", as the real library logs on a device. It draws
 * nothing and runs no game: the only state it keeps is the player name that GetPlayerName
 * reads back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define PKG(cls, name) Java_com_garlevex_android_coregame_##cls##_##name
#define TEXT_SIZE 512

static char player_name[TEXT_SIZE] = "Player";

/* Copies a Java string into buf, or "null". */
static const char *Str(JNIEnv *env, jstring s, char *buf)
{
	if (s == NULL)
		return strcpy(buf, "null");
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, TEXT_SIZE, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

static void Say(JNIEnv *env, const char *format, ...)
{
	char message[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof(message), format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, message));
	(*env)->DeleteLocalRef(env, log);
}

#define B(x) ((x) ? "true" : "false")
#define NO_ARGS(cls, name, this_type) \
	JNIEXPORT void JNICALL PKG(cls, name)(JNIEnv *env, this_type self) { Say(env, #name "()"); }
#define ONE_STRING(cls, name) \
	JNIEXPORT void JNICALL PKG(cls, name)(JNIEnv *env, jclass c, jstring a) \
	{ char b[TEXT_SIZE]; Say(env, #name "(%s)", Str(env, a, b)); }
#define ONE_BOOL(cls, name) \
	JNIEXPORT void JNICALL PKG(cls, name)(JNIEnv *env, jclass c, jboolean a) { Say(env, #name "(%s)", B(a)); }
#define ONE_INT(cls, name) \
	JNIEXPORT void JNICALL PKG(cls, name)(JNIEnv *env, jclass c, jint a) { Say(env, #name "(%d)", a); }

/* GameBase */
JNIEXPORT void JNICALL PKG(GameBase, NativeRegisterAsset)(JNIEnv *env, jclass c, jstring name, jlong offset, jlong size, jstring apk)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE];
	Say(env, "NativeRegisterAsset(%s, %lld, %lld, %s)", Str(env, name, b1), (long long)offset, (long long)size, Str(env, apk, b2));
}
JNIEXPORT void JNICALL PKG(GameBase, NativeFileSystemInit)(JNIEnv *env, jclass c, jstring apk, jlong offset, jstring sd_dir, jstring internal_dir)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE], b3[TEXT_SIZE];
	Say(env, "NativeFileSystemInit(%s, %lld, %s, %s)", Str(env, apk, b1), (long long)offset, Str(env, sd_dir, b2), Str(env, internal_dir, b3));
}
JNIEXPORT void JNICALL PKG(GameBase, SetAvailableNetworkConnection)(JNIEnv *env, jclass c, jstring name, jstring ip, jint port)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE];
	Say(env, "SetAvailableNetworkConnection(%s, %s, %d)", Str(env, name, b1), Str(env, ip, b2), port);
}
JNIEXPORT void JNICALL PKG(GameBase, SetDeviceInfo)(JNIEnv *env, jclass c, jstring manufacturer, jstring model)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE];
	Say(env, "SetDeviceInfo(%s, %s)", Str(env, manufacturer, b1), Str(env, model, b2));
}
JNIEXPORT jstring JNICALL PKG(GameBase, GetPlayerName)(JNIEnv *env, jclass c)
{
	Say(env, "GetPlayerName()");
	return (*env)->NewStringUTF(env, player_name);
}
JNIEXPORT void JNICALL PKG(GameBase, SetDefaultPlayerName)(JNIEnv *env, jclass c, jstring name)
{
	Str(env, name, player_name);
	Say(env, "SetDefaultPlayerName(%s)", player_name);
}
NO_ARGS(GameBase, ClearAvailableNetworkConnections, jclass)
NO_ARGS(GameBase, FinaliseAvailableNetworkConnections, jclass)
ONE_BOOL(GameBase, SetUseBluetoothDiscovery)
ONE_STRING(GameBase, SetLocale)
ONE_STRING(GameBase, SetAppVersionString)
ONE_STRING(GameBase, NotifyBluetoothPeerConnected)
ONE_STRING(GameBase, SetNativeDeviceID)
ONE_BOOL(GameBase, SetAppWaiting)
ONE_BOOL(GameBase, EnableGamePortal)
ONE_BOOL(GameBase, EnableInfoButton)
ONE_BOOL(GameBase, EnableMultiplayer)
ONE_STRING(GameBase, SetStoreButtonTextOverride)
ONE_STRING(GameBase, SetPreferredNetworkIP)
ONE_BOOL(GameBase, EnableExternalControllers)
ONE_BOOL(GameBase, SetLowSpecGPU)

/* GameRenderer */
JNIEXPORT jstring JNICALL PKG(GameRenderer, TestNative)(JNIEnv *env, jclass c)
{
	Say(env, "TestNative()");
	return (*env)->NewStringUTF(env, "engine stand-in loaded");
}
JNIEXPORT void JNICALL PKG(GameRenderer, NativeInit)(JNIEnv *env, jobject self, jstring path, jint sdk, jstring device_id)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE];
	Say(env, "NativeInit(%s, %d, %s)", Str(env, path, b1), sdk, Str(env, device_id, b2));
}
JNIEXPORT void JNICALL PKG(GameRenderer, NativeResize)(JNIEnv *env, jobject self, jint w, jint h)
{
	Say(env, "NativeResize(%d, %d)", w, h);
}
JNIEXPORT jfloat JNICALL PKG(GameRenderer, GetFrameTime)(JNIEnv *env, jclass c)
{
	return 1.0f / 60.0f;
}
NO_ARGS(GameRenderer, NativeUpdate, jobject)
NO_ARGS(GameRenderer, NativeSuspend, jobject)
NO_ARGS(GameRenderer, NativeResume, jobject)
NO_ARGS(GameRenderer, NativeExit, jobject)
NO_ARGS(GameRenderer, NativePreDestroyContext, jclass)

/* OnlineStoreBase */
JNIEXPORT void JNICALL PKG(OnlineStoreBase, SetIAPAvailable)(JNIEnv *env, jclass c, jstring store, jboolean available)
{
	char b1[TEXT_SIZE];
	Say(env, "SetIAPAvailable(%s, %s)", Str(env, store, b1), B(available));
}
JNIEXPORT void JNICALL PKG(OnlineStoreBase, SetIAPProductAvailable)(JNIEnv *env, jclass c, jstring store, jstring product, jstring name, jstring price, jstring description)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE], b3[TEXT_SIZE], b4[TEXT_SIZE], b5[TEXT_SIZE];
	Say(env, "SetIAPProductAvailable(%s, %s, %s, %s, %s)", Str(env, store, b1), Str(env, product, b2), Str(env, name, b3), Str(env, price, b4), Str(env, description, b5));
}
JNIEXPORT void JNICALL PKG(OnlineStoreBase, OnProductStatusChanged)(JNIEnv *env, jclass c, jstring store, jstring product, jstring feedback, jboolean success, jstring transaction)
{
	char b1[TEXT_SIZE], b2[TEXT_SIZE], b3[TEXT_SIZE], b4[TEXT_SIZE];
	Say(env, "OnProductStatusChanged(%s, %s, %s, %s, %s)", Str(env, store, b1), Str(env, product, b2), Str(env, feedback, b3), B(success), Str(env, transaction, b4));
}

/* InputHandler */
ONE_INT(InputHandler, KeyDown)
ONE_INT(InputHandler, KeyUp)
ONE_INT(InputHandler, SetControllerConnected)
ONE_INT(InputHandler, SetControllerDisconnected)
ONE_STRING(InputHandler, TextEditDone)
JNIEXPORT void JNICALL PKG(InputHandler, JoystickEventMove)(JNIEnv *env, jclass c, jint joystick, jfloat x, jfloat y)
{
	Say(env, "JoystickEventMove(%d, %.2f, %.2f)", joystick, x, y);
}
JNIEXPORT void JNICALL PKG(InputHandler, TouchEvent)(JNIEnv *env, jclass c, jint action, jint pointer_id, jfloat x, jfloat y)
{
	Say(env, "TouchEvent(%d, %d, %.1f, %.1f)", action, pointer_id, x, y);
}
JNIEXPORT void JNICALL PKG(InputHandler, AccelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	Say(env, "AccelerometerEvent(%.2f, %.2f, %.2f)", x, y, z);
}

/* SoundPlayerAudioTrack: the engine mixes its sound into the buffer; the stand-in mixes silence. */
JNIEXPORT jint JNICALL PKG(SoundPlayerAudioTrack, MixAudio)(JNIEnv *env, jclass c, jshortArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	memset(samples, 0, length * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
	return length;
}
