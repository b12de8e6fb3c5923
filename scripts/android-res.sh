#!/bin/bash
# Prepares what Maven can't: unpacks the support-library AARs (Maven puts no AAR on a class path),
# runs Debian's aapt for R and the compiled resources, and tells Robolectric where they are.
# Called by the pom in generate-sources (phase "res") and process-test-resources (phase "test").
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if [ "$1" = res ]; then
  rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
  RES=() PKGS=()
  for f in $T/aars-main/*.aar; do
    d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    "${ASSETS[@]}" -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
else
  mkdir -p $T/test-classes/com/android/tools
  for f in $T/aars-test/*.aar; do
    [ -f "$T/aars-main/$(basename "$f")" ] && continue
    d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-aar-classes -x 'META-INF/*' >/dev/null 2>&1
  done
  P=$(pwd)
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=syvito.somali\n' \
    "$P/$T/resources.ap_" "$P/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
fi
