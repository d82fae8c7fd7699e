#!/bin/bash
# Unpacks the AARs, compiles the Android resources with Debian's aapt and writes Robolectric's test config.
set -e
cap=$1 t=$PWD/target res="-S src/main/res -S $1/res" pk=com.getcapacitor.android
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/classes $t/r $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar) && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res="$res -S $d/res" pk="$pk:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r --extra-packages $pk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.valrovel.student\n' \
  $PWD/src/main/AndroidManifest.xml $t/app.ap_ $cap/assets > $t/test-classes/com/android/tools/test_config.properties
