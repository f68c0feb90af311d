#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the AAR and apklib dependencies that
# maven-dependency-plugin copied to target/aar-files, puts their classes on the class path (target/classes),
# and the test-only AARs' on the test class path (target/test-classes), then runs Debian's aapt once:
# R for the app and every library package in one id space, and resources.ap_.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aars" "$t/test-aars" "$t/apklib" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
for f in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(manifest_package "$d/AndroidManifest.xml")")
done
for f in "$t"/test-aar-files/*.aar; do
  d="$t/test-aars/$(basename "$f" .aar)"
  mkdir -p "$d"
  unzip -qo "$f" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/test-classes"
done
for f in "$t"/aar-files/*.apklib; do
  unzip -qo "$f" -d "$t/apklib"
  # the apklib's IcsLinearLayout hides a method that LinearLayout made protected after it was written
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$t/apklib/src/com/viewpagerindicator/IcsLinearLayout.java"
  res+=(-S "$t/apklib/res")
  pkgs+=("$(manifest_package "$t/apklib/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/classes/resources.ap_"
