#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aars, puts their classes on the class path
# ($1/classes), links the app's and the AARs' resources with aapt into $1/resources.ap_ and
# R.java files, and tells Robolectric where they are.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
packages=com.brimeno.android:android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.v7.cardview:android.support.compat:android.support.coordinatorlayout:android.support.transition:com.malinskiy.superrecyclerview
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -A "$base/src/main/assets" "${res_args[@]}" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brimeno.zzfv
PROPS
