/* Stand-in for the game's native library: it logs each call, tag "game". */
#include <jni.h>
#include <string.h>

static void tell(JNIEnv *env, const char *what) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, what));
}

#define JNI(name) JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_##name
#define TELL(name) JNI(name)(JNIEnv *env, jobject self) { tell(env, #name); }
TELL(inAppPurchaseValid)
TELL(inAppPurchaseInvalid)
TELL(inAppPurchaseRefund)

JNI(newPurchase)(JNIEnv *env, jobject self, jstring item) {
	char what[256] = "newPurchase ";
	const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
	strncat(what, chars, sizeof what - 13);
	(*env)->ReleaseStringUTFChars(env, item, chars);
	tell(env, what);
}
