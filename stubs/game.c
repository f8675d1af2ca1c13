/*
 * Stand-in for the game's native library (libgame): ToolKit's two native methods, which print
 * what the Java side hands to the game.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_nortavo_Toolkit_ToolKit_wxRecvBack(JNIEnv *env, jclass cls, jstring data)
{
	const char *text = (*env)->GetStringUTFChars(env, data, NULL);
	printf("libgame: wxRecvBack(\"%s\")\n", text);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, data, text);
}

JNIEXPORT void JNICALL Java_com_nortavo_Toolkit_ToolKit_adwallReduceCallBack(JNIEnv *env, jclass cls, jint type, jint points)
{
	printf("libgame: adwallReduceCallBack(%d, %d)\n", type, points);
	fflush(stdout);
}
