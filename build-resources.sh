#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that the dependency plugin
# copied to target/aar, puts their classes on the class path (target/classes) and makes R and
# target/aapt/resources.apk with Debian's aapt from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/aapt
res=(-S src/main/res)
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 has no <id> tag, and android:lStar (API 31) is not in the API 29 framework-res.apk.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id /<item type="id" /g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -J $t/generated-sources/r -F $t/aapt/resources.apk
