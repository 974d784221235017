/*
 * Stand-in for the SDK's native library, libEOSSDK.so, which cannot be had here.
 *
 * It implements every `native` method that the two Java parts declare. Each call writes one line
 * that names the call and its arguments to the Android log (android.util.Log, tag "EOSSDKNative"),
 * so that the examples and the tests see what reached the native side. EOSLogger.Log takes the
 * message and answers true; EOSLog.IsIncludeRedactEnabled answers false, so redaction is on.
 * Nothing is written to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void log_line(JNIEnv *env, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	int length = vsnprintf(NULL, 0, format, args);
	va_end(args);

	char *line = malloc((size_t)length + 1);
	if (line == NULL)
	{
		return;
	}
	va_start(args, format);
	vsnprintf(line, (size_t)length + 1, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "EOSSDKNative");
	jstring message = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	free(line);
}

/* Runs body with the UTF-8 text of a Java string (or "null") in `name`. */
#define WITH_UTF(env, string, name, body) \
	do { \
		const char *name = (string) != NULL ? (*(env))->GetStringUTFChars((env), (string), NULL) : "null"; \
		body; \
		if ((string) != NULL) (*(env))->ReleaseStringUTFChars((env), (string), name); \
	} while (0)

/* Runs body with the name() of a Java enum constant in `name`. */
#define WITH_ENUM_NAME(env, constant, name, body) \
	do { \
		jclass enum_class = (*(env))->GetObjectClass((env), (constant)); \
		jmethodID name_method = (*(env))->GetMethodID((env), enum_class, "name", "()Ljava/lang/String;"); \
		jstring name_string = (jstring)(*(env))->CallObjectMethod((env), (constant), name_method); \
		WITH_UTF(env, name_string, name, body); \
	} while (0)

/* 001_eossdk: EOSSDK.auth(String), static. */
JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass clazz, jstring data)
{
	WITH_UTF(env, data, text, log_line(env, "EOSSDK.auth(%s)", text));
}

/* 002_eossdk: EOSAuthHandlerActivity.auth(String), on the activity. */
JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSAuthHandlerActivity_auth(JNIEnv *env, jobject activity, jstring url)
{
	WITH_UTF(env, url, text, log_line(env, "EOSAuthHandlerActivity.auth(%s)", text));
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLog_IsIncludeRedactEnabled(JNIEnv *env, jclass clazz)
{
	log_line(env, "EOSLog.IsIncludeRedactEnabled() = false");
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLogger_Log(JNIEnv *env, jclass clazz, jobject category, jobject level, jstring message)
{
	WITH_ENUM_NAME(env, category, category_name,
		WITH_ENUM_NAME(env, level, level_name,
			WITH_UTF(env, message, text, log_line(env, "EOSLogger.Log(%s, %s, %s)", category_name, level_name, text))));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnLoadURL(JNIEnv *env, jclass clazz, jlong instance_id, jlong browser_id, jboolean initial_load)
{
	log_line(env, "EOSOverlay.OnLoadURL(%lld, %lld, %s)", (long long)instance_id, (long long)browser_id, initial_load ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnExecuteJavascriptFunction(JNIEnv *env, jclass clazz, jlong instance_id, jlong browser_id, jstring function_name)
{
	WITH_UTF(env, function_name, text,
		log_line(env, "EOSOverlay.OnExecuteJavascriptFunction(%lld, %lld, %s)", (long long)instance_id, (long long)browser_id, text));
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnEvaluateJavascriptResult(JNIEnv *env, jclass clazz, jlong instance_id, jlong browser_id, jlong request_id, jstring result)
{
	WITH_UTF(env, result, text,
		log_line(env, "EOSOverlay.OnEvaluateJavascriptResult(%lld, %lld, %lld, %s)", (long long)instance_id, (long long)browser_id, (long long)request_id, text));
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnBrowserStatusChange(JNIEnv *env, jclass clazz, jlong instance_id, jlong browser_id, jobject status)
{
	WITH_ENUM_NAME(env, status, status_name,
		log_line(env, "EOSOverlay.OnBrowserStatusChange(%lld, %lld, %s)", (long long)instance_id, (long long)browser_id, status_name));
}
