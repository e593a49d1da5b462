#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the support library's AARs that
# copy-dependencies put in aars/ (classes into classes/, the androidx.test ones that Robolectric
# needs into test-aar-classes/), makes R and resources.ap_ with aapt, and writes the
# test_config.properties through which Robolectric finds the app's resources.
# Arguments: the project's base directory and the framework-res.apk to link against.
set -euo pipefail
base=$1
framework=$2
mkdir -p classes test-aar-classes generated-sources/r classes/com/android/tools
res=()
for aar in $(find aars -name '*.aar' | sort); do
  dir=aar-unpacked/$(echo "$aar" | tr / _)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  case $aar in */androidx/*) dest=test-aar-classes;; *) dest=classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; fi
  done
  if [ "$dest" = classes ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/r -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cloud.torviria.mahmudalibanna\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
