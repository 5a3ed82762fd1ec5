#!/usr/bin/env bash
# Unpacks the support AARs, runs aidl and aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $GEN $T/classes $T/test-classes/com/android/tools $T/aar-res

res_args=()
packages=()
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir=$T/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in $T/aars/*.aar; do unpack "$aar" $T/classes; done
# test scope only: classes such as androidx.test:monitor's, no resources
for aar in $T/test-aars/*.aar; do
  if [ ! -e "$T/aars/$(basename "$aar")" ]; then
    unzip -p "$aar" classes.jar > $T/test.jar && unzip -qo $T/test.jar -d $T/test-classes
  fi
done

aidl --lang=java -I src/main/aidl -o $GEN $(find src/main/aidl -name '*.aidl')

# assets: the app's own, plus the native programs' stand-ins where the APK carries them (jni/<abi>/)
rm -rf $T/assets; cp -r src/main/assets $T/assets
for abi in armeabi-v7a arm64-v8a x86 x86_64; do
  mkdir -p $T/assets/jni/$abi && cp stubs/bin/*.so $T/assets/jni/$abi/
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A $T/assets -I $FRAMEWORK --extra-packages "$extra" -J $GEN -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brinoren.linkcn
PROPS
