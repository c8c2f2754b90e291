#!/bin/bash
set -e
npm ci --silent
C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/test-classes/com/android/tools
cp -r $C/java/. target/gen
S=(-S src/main/res -S $C/res)
for a in target/dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d target/classes
  ls $d/res/* &>/dev/null || continue
  find $d/res -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/g" {} +
  S+=(-S $d/res)
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
