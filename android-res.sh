#!/usr/bin/env bash
# Android resources with Debian's aapt, run by Maven (generate-sources): unpacks the AARs that
# Maven copied to target/aars, puts their classes beside the app's, links the app's, Capacitor's
# and the AARs' res and assets into target/resources.ap_ (R classes in target/generated-sources/r)
# and points Robolectric at the manifest and that apk. $1: Capacitor's src/main (pom.xml's capacitor.dir).
set -euo pipefail
cd "$(dirname "$0")"
cap=$1
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses the <id name="…"/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I target/android.jar \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=fr.dranovik.app
PROPS
