#!/bin/bash
# Unpacks the AARs (Maven leaves them off the class path), packages the app's and the AARs'
# resources for Robolectric and writes an R class for every library package. The app's own R is
# the checked-in src/main/java/com/ixdafen/kaikou/R.java (ids pinned by res/values/public.xml).
set -e
T=${1:-target}; mkdir -p $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools
# Nothing to do when neither the AARs nor the app's resources changed since the last run.
if [ -f $T/resources.ap_ ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] && \
   [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar -newer $T/resources.ap_ | head -1)" ]; then exit 0; fi
args=(); pk=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d $T/classes || [ $? = 11 ]; }
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither the <id/> shorthand nor attributes newer than its framework.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's|<id name=|<item type="id" name=|' -e '/android:lStar/d' {} +
    args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -m -J $T/generated-sources/aapt \
  --extra-packages "$extra" --non-constant-id
rm -f $T/generated-sources/aapt/com/ixdafen/kaikou/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixdafen.kaikou
P
