/*
 * Stand-in for the SDK's own native library (libm4399OperateSDKNative.so), which can't be had
 * here. The Java code declares no native method of it; initialization only checks that it loads
 * (ApiInitialize.loadNativeLib), so this library is empty. tools/android-build.sh builds it into
 * target/native, which the tests and the start put on java.library.path.
 */
