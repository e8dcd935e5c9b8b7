#!/bin/bash
# Usage: aar-prep.sh <target dir> <src/main dir> [framework resources for aapt -I]
# Puts AAR classes on the class path (by unzipping them into target/classes) and runs aapt:
# R.java for the app and every library package, plus target/resources.ap_ for Robolectric.
set -euo pipefail
T=$1; MAIN=$2
AAR=$T/aar; GEN=$T/generated-sources/r; CLS=$T/classes
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$GEN" "$CLS"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AAR/$n"
  unzip -qo "$f" -d "$AAR/$n" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  # aapt (v1) knows no <id name="x"/> (an aapt2 form): rewrite it as <item type="id">
  [ -d "$AAR/$n/res" ] && find "$AAR/$n/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
  # android:lStar (API 31) is not in Debian's framework-res.apk (API 29): drop it from the AARs' values
  [ -d "$AAR/$n/res" ] && find "$AAR/$n/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e 's#<attr name="android:lStar"\s*/>##g' -e 's# android:lStar="[^"]*"##g' {} +
done
S=(); PKGS=()
for d in "$AAR"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
# the app's manifest with Gradle's placeholder filled in, as the manifest merger would
sed 's/\${applicationId}/com.GalneVo.dvizhuhadetector/g' "$MAIN/AndroidManifest.xml" > "$T/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
echo "$EXTRA" > "$T/r-packages.txt"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/AndroidManifest.xml" -S "$MAIN/res" "${S[@]}" -I "$FW" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
# Robolectric (binary resources mode) reads this, as in a Gradle build with includeAndroidResources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.GalneVo.dvizhuhadetector
PROPS
