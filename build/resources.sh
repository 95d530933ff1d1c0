#!/usr/bin/env bash
# Links the app's resources with those of its AARs (Debian's aapt): writes the R classes,
# the resource package Robolectric loads and its test_config.properties, and unpacks each
# AAR's classes.jar into target/libclasses. Run by Maven after the AARs are unpacked.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/libclasses "${GEN:-$T/generated-sources/r}" $T/classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -q -o "$f" -d "$d"

  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
    unzip -q -o "$d/classes.jar" -d $T/libclasses
    touch "$d/.unpacked"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && pkgs+=("$pkg")
  [ -n "$pkg" ] && [ "$pkg" = com.github.clans.fab ] && pkgs+=("$pkg")
done
cp -r $T/libclasses/. $T/classes/
apk=(-F $T/resources.ap_); [ -n "${GEN:-}" ] && apk=()
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I $FRAMEWORK \
  -J "${GEN:-$T/generated-sources/r}" --extra-packages "$extra" "${apk[@]}"
[ -n "${GEN:-}" ] && exit 0
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.apostle.joshua.selman.messages
PROPS
