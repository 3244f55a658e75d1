/*
 * Stand-in for the native scan engine (libavscan and libdexavscan), which can't be had.
 * It is not the engine: both of CloudScan's native methods give a one-element array holding the
 * file's MD5 (32 lowercase hex characters, computed by com.landara.SetHash.SetMd5), or null when
 * the path is null or the file can't be read.
 * The build compiles it twice: as libavscan.so with getFileInfo, and with -DDEXAVSCAN as
 * libdexavscan.so with getFiledex.
 */
#include <jni.h>

static jobjectArray md5_array(JNIEnv *env, jstring path)
{
	if (path == NULL)
		return NULL;
	jclass fileClass = (*env)->FindClass(env, "java/io/File");
	jobject file = (*env)->NewObject(env, fileClass,
			(*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"), path);
	jclass setHash = (*env)->FindClass(env, "com/landara/SetHash");
	jobject md5 = (*env)->CallStaticObjectMethod(env, setHash,
			(*env)->GetStaticMethodID(env, setHash, "SetMd5", "(Ljava/io/File;)Ljava/lang/String;"), file);
	if (md5 == NULL)
		return NULL;
	return (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), md5);
}

#ifdef DEXAVSCAN
JNIEXPORT jobjectArray JNICALL Java_com_landara_CloudScan_getFiledex(JNIEnv *env, jobject self, jstring path)
{
	return md5_array(env, path);
}
#else
JNIEXPORT jobjectArray JNICALL Java_com_landara_CloudScan_getFileInfo(JNIEnv *env, jclass cls, jstring path)
{
	return md5_array(env, path);
}
#endif
