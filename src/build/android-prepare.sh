#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (run by exec-maven-plugin in generate-sources):
#  1. unzip each AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar)
#  2. put each AAR's classes.jar (+ libs/*.jar) contents into target/classes (main AARs)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor) -> on Maven's class paths
#  3. link src/main/res + all AAR res/ with aapt (v1) against the given framework-res.apk:
#     target/resources.ap_ (read by Robolectric) and R.java for the app package and for
#     every AAR package (AAR classes.jar has no R classes) -> target/generated-sources/r;
#     the player's package com.dravilor.bplayer shares the app's res/ and gets the app's R
# usage: android-prepare.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
BASE=$1; BUILD=$2; FRAMEWORK=$3
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_

unpack() { # <aar dir> <classes dest>
  local src=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # AAR values are written for aapt2; rewrite the few aapt2-only forms aapt v1 rejects
      if [ -d "$dir/res" ]; then
        # the framework we link against is API 29: drop resource dirs for API 30+
        find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
          -e 's#<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        # aapt v1 does not accept forward references to ids declared later (@+id) in a layout
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
  done
}
unpack "$BUILD/aar/main" "$BUILD/classes"
unpack "$BUILD/aar/test" "$BUILD/test-classes"

res_args=(-S "$BASE/src/main/res")
libs=()
for dir in "$BUILD"/aar/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  libs+=("$dir")
done

rm -rf "$GEN" "$BUILD/aapt-symbols" && mkdir -p "$GEN" "$BUILD/aapt-symbols"
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-crunch \
  --min-sdk-version 21 --target-sdk-version 29 \
  -M "$BASE/src/main/AndroidManifest.xml" --extra-packages com.dravilor.bplayer \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" \
  --output-text-symbols "$BUILD/aapt-symbols" \
  -F "$APK"

# R classes of the libraries: only their own symbols (from each AAR's R.txt), app ids
n=0
for dir in "${libs[@]}"; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  out="$GEN/${pkg//.//}/R.java"
  [ -e "$out" ] && continue   # same package seen already (or the app's own)
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -f "$BASE/src/build/r-from-symbols.awk" "$BUILD/aapt-symbols/R.txt" "$dir/R.txt" > "$out"
  n=$((n+1))
done
echo "aapt: linked $(( ${#res_args[@]} / 2 )) res dirs -> $APK; R.java for the app + $n library packages"
