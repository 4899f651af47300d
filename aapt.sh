#!/bin/sh
# What Gradle's Android plugin would do: unpack the AARs Maven fetched, link all resources with aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
mkdir -p target/classes target/gen
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  # Debian's aapt knows API 29: drop API 31 values and lStar, and write <id> tags its way.
  rm -rf "$d"/res/values-v31
  [ -d "$d"/res ] && find "$d"/res -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' -e 's/<id name=/<item type="id" name=/' {} + && res="$res -S $d/res"
  [ -s "$d"/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res --extra-packages $pkgs -J target/gen -F target/app.ap_ -A src/main/assets -A $cap/assets
# R.java of the app is kept in src; its ids are pinned by <public> in the values.
rm target/gen/com/calvavex/app/R.java
