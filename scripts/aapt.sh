#!/usr/bin/env bash
# Unzips the AARs (copied to target/aar) with their classes into target/classes, rewrites a copy
# of their res for aapt v1, runs aapt (R.java for the app and each library, target/resources.ap_)
# and writes Robolectric's test_config.properties.
set -euo pipefail
pkg() { grep -om1 'package="[^"]*"' "$1" | cut -d'"' -f2; }
X=target/aar-x S= P=
rm -rf $X; mkdir -p $X target/classes target/generated-sources/r target/test-classes/com/android/tools
for a in target/aar/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d target/classes; done
  [ ! -d $d/res ] || { S="$S -S $d/res"; P="$P:$(pkg $d/AndroidManifest.xml)"; }
done
find $X -path '*/res/values*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g
s/(<attr name="android:[^"]*") format="[^"]*"/\1/g
s/<attr format="[^"]*" (name="android:)/<attr \1/g
s|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
find $X -path '*/res/*.xml' ! -path '*/res/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
aapt package -f -m --auto-add-overlay --max-res-version 30 -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r --extra-packages ${P#:} -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.ap_" $(pkg src/main/AndroidManifest.xml) > target/test-classes/com/android/tools/test_config.properties
