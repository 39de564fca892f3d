#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (their classes.jar into target/classes, so that
# javac and Robolectric see them), then makes R for the app and each library with Debian's aapt and
# packs the resources, with the map2d jar's assets, into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
classes=target/classes
gen=target/generated-sources/r
mkdir -p "$classes" "$gen" target/assets
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
unzip -qo "$aars/map2d.jar" 'assets/*' -d target >/dev/null 2>&1 || true
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F target/resources.ap_
