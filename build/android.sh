#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs fetched into target/libs (their
# classes into target/classes, androidx.test's into target/test-classes), then makes the R classes
# and the resource apk with Debian's aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for lib in "$T"/libs/*; do
  name=$(basename "${lib%.*}")
  into=$T/classes
  [[ $name == monitor-* ]] && into=$T/test-classes
  if [[ $lib == *.jar ]]; then
    unzip -qo "$lib" -d "$into"
    continue
  fi
  dir=$T/aar/$name
  unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$into"
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ -d "$dir/res" ] || continue
  # aapt v1 reads framework-res of API 29: folders for newer APIs name attributes it lacks.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
  # aapt v1 wants <item type="id"> for the <id> shorthand; android:lStar (API 31) becomes a
  # library attribute that keeps the field name ColorStateListItem_android_lStar.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
  res+=(-S "$dir/res")
done

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"

top=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$T/assets
android_resource_apk=$top/$T/resources.ap_
android_custom_package=cn.evbefen.wenku
PROPS
