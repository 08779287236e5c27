#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes R and the resource APK with
# aapt, builds libkayak.so with gcc and writes Robolectric's test_config.properties.
# Usage: android-build.sh <build dir> <classes dir> <java home>
set -euo pipefail
BUILD=$1 CLASSES=$2 JDK=$3
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$BUILD/aar-classes" "$BUILD/unpacked" "$BUILD/r" "$BUILD/native" "$CLASSES" "$BUILD/test-config/com/android/tools"

res_args=() packages=()
for aar in "$BUILD"/aar/*.aar; do
  dir="$BUILD/unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$BUILD/aar-classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$BUILD/aar-classes/META-INF" && cp -a "$BUILD/aar-classes/." "$CLASSES/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" \
  "${res_args[@]}" -A "$ROOT/src/main/assets" -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$BUILD/r" -F "$BUILD/resources.ap_"

gcc -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$BUILD/native/libkayak.so" "$ROOT"/src/main/c/*.c

cat > "$BUILD/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$BUILD/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.pelteto.gifmaker.gifcreator
PROPS
