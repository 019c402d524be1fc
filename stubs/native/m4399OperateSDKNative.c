/*
 * Stand-in for the SDK's own native library (libm4399OperateSDKNative.so), which can't be had
 * here. Initialization checks that it loads (ApiInitialize.loadNativeLib); its one native method,
 * the upgrade's patch merge TaskMerge.applyPatch, hands the merge on to Debian's xdelta3.
 * tools/android-build.sh builds it into target/native, which the tests and the start put on
 * java.library.path.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

/* Writes the new apk from the installed one and the patch: 0 when xdelta3 succeeded, else its
 * non-zero status (-1 when it could not be run). */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass clazz, jstring patchFile, jstring oldApk, jstring newApk) {
    const char *patch = (*env)->GetStringUTFChars(env, patchFile, NULL);
    const char *old = (*env)->GetStringUTFChars(env, oldApk, NULL);
    const char *out = (*env)->GetStringUTFChars(env, newApk, NULL);
    /* -f: TaskMerge creates the output file before the merge. */
    char *argv[] = {"xdelta3", "-d", "-f", "-s", (char *) old, (char *) patch, (char *) out, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        status = -1;
    }
    (*env)->ReleaseStringUTFChars(env, patchFile, patch);
    (*env)->ReleaseStringUTFChars(env, oldApk, old);
    (*env)->ReleaseStringUTFChars(env, newApk, out);
    return status;
}
