#!/bin/sh
# Resource step of the build (generate-sources): unpacks the AAR dependencies,
# runs Debian's aapt over the app's res/ and assets/ (and the AARs' res), which makes
# R.java and the resource apk that Robolectric loads, then generates R's alias classes.
# Usage: build-res.sh <project dir> <target dir> <framework-res.apk>
set -e
base="$1"; target="$2"; framework="$3"
gen="$target/generated-sources/aapt"
mkdir -p "$gen" "$target/classes" "$target/aar-test-classes" "$target/aar-x"

res_args=""; packages="com.galnono.lite"
for aar in "$target"/aar-main/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
for aar in "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$target/aar-x/test-$name"
  [ -f "$target/aar-main/$name.aar" ] && continue
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/aar-test-classes"
  fi
done

asset_args=""
[ -d "$base/src/main/assets" ] && asset_args="-A $base/src/main/assets"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res_args \
  $asset_args -I "$framework" -F "$target/resources.ap_" --auto-add-overlay --extra-packages "$packages"
python3 "$base/tools/res_aliases.py" "$gen"
