/*
 * Stand-in for the native game library libavs2-core (not in this repository). The Java side only
 * loads it; it exports nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
