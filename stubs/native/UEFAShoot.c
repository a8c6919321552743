/*
 * Stand-in for the native game library libUEFAShoot (not in this repository): it receives
 * KWebDialog's two callbacks and prints what it got.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_jp_obririx_android_common_KWebDialog_callbackOnClickingUrl(JNIEnv *env, jclass cls, jstring url)
{
	const char *s = (*env)->GetStringUTFChars(env, url, NULL);
	fprintf(stderr, "UEFAShoot: page finished: %s\n", s);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, url, s);
}

JNIEXPORT void JNICALL
Java_jp_obririx_android_common_KWebDialog_callbackReceivedError(JNIEnv *env, jclass cls)
{
	fprintf(stderr, "UEFAShoot: received error\n");
	fflush(stderr);
}
