#!/usr/bin/env bash
# Run by Maven before the compile: unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, merges the assets (the app's, the stand-ins' and highlight.js from
# its webjar) and runs Debian's aapt, which makes R for the app and each library and the resource
# package that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets/code" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
cp -r src/main/assets/. stubs/assets/. "$t/assets/"
unzip -qjo "$t"/webjars/highlightjs-*.jar '*/highlight.min.js' '*/styles/default.min.css' -d "$t/assets/code"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -J "$t/generated-sources/r" \
  -F "$t/sitesources.ap_" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
echo "android_resource_apk=$PWD/$t/sitesources.ap_" > "$t/classes/com/android/tools/test_config.properties"
