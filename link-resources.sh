#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that pom.xml copied to target/aar, puts their
# classes in target/classes, links the app's resources with theirs and Capacitor's by Debian's
# aapt into target/resources.ap_, writes the R classes that Capacitor and androidx compile
# against and merges the assets (the app's page and Capacitor's native-bridge.js).
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/aar/unpacked $out/assets $out/generated-sources/r
mkdir -p $out/classes $out/generated-sources/r $out/assets
res=(-S src/main/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
  dir=$out/aar/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $out/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name=".."/> in values files nor android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
unzip -qo $out/aar/test/monitor-*.aar classes.jar -d $out/aar/test
cp -r src/main/assets/. $out/assets
cp $capacitor/assets/native-bridge.js $out/assets
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -S $capacitor/res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A $out/assets -F $out/resources.ap_ \
  -m -J $out/generated-sources/r --extra-packages $packages
# The checked-in R.java is the app's R.
rm $out/generated-sources/r/ru/telrono/app/R.java
