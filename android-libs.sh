#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs copied to target/aar, puts their classes into
# target/classes, and has aapt build the resource apk that Robolectric loads, with each library's R.
set -e
cd "$(dirname "$0")"
rm -rf target/aarx target/r
mkdir -p target/classes target/r target/aarx
res= pkgs=
for aar in target/aar/*.aar; do
  dir=target/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=".."/> in values files nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
    res="$res -S $dir/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/r \
  --custom-package androidx.core --extra-packages "$(echo "${pkgs#:}" | tr : '\n' | sort -u | grep -vx androidx.core | paste -sd:)"
javac -nowarn -d target/classes $(find target/r -name R.java)
