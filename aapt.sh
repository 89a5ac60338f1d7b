#!/bin/bash
# Unpacks the aars given as arguments into target/aar, puts their classes in target/classes
# and builds the app's resources with Debian's aapt (target/resources.ap_, R classes in
# target/generated-sources/r). Called by the Maven build (pom.xml).
set -e
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=() packages=()
for aar in "$@"; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes -x 'META-INF/*' > /dev/null
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither attributes newer than API 29 nor aapt2's short id form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $framework \
  -S src/main/res -S "$capacitor/res" "${res[@]}" \
  -A src/test/assets -A src/main/assets -A "$capacitor/assets" \
  -J $out/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$extra" -F $out/resources.ap_
