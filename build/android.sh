#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs onto the class path, run aapt once over the app's and the
# libraries' resources (resource table + every R class), and point Robolectric at the manifest and the table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; GEN=$T/generated-sources
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AAR classes: runtime ones into target/classes, test-only ones into target/test-classes.
if [ ! -f $T/aar/.unpacked ]; then
  mkdir -p $T/classes $T/test-classes $T/aar/x
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/x/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    dest=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # aapt1 patches: <id name=".."/> is read as <item type="id">; lStar (API 31) is unknown to it.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  done
  touch $T/aar/.unpacked
fi

# One aapt run for the app and the runtime libraries.
res_args=(-S src/main/res); pkgs=()
for aar in $T/aar/main/*.aar; do
  dir=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$GEN/r"; mkdir -p "$GEN/r"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${res_args[@]}" -J "$GEN/r" --extra-packages "$extra" -F $T/resources.ap_
# The app's R.java is kept by hand in src (res/values/public.xml pins aapt to its numbers).
rm -f "$GEN/r/com/dalvenor/claudeusage/R.java"
core=$GEN/r/androidx/core/R.java
if [ -f "$core" ]; then
  sed -i 's#public static int ColorStateListItem_lStar=\(.*\);#&\n        public static int ColorStateListItem_android_lStar=\1;#' "$core"
fi

# Robolectric finds the manifest and the resource table through this file on the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalvenor.claudeusage
PROPS
