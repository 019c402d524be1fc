#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class paths and makes R and the resources apk
# with Debian's aapt. Called by Maven (generate-sources) with the build directory.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aars/x" "$target/generated-sources/r"

unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aars/x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  true
}

res_args=()
packages=cn.m4399.operate.samples
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aars/x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  "${assets[@]}" "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"

# The stand-in for the SDK's native library (stubs/native), loaded by initialization.
mkdir -p "$target/native"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I "$jdk/include" -I "$jdk/include/linux" \
  -o "$target/native/libm4399OperateSDKNative.so" stubs/native/m4399OperateSDKNative.c
