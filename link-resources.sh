#!/usr/bin/env bash
# Build step that Maven runs in generate-sources. It unpacks the androidx AARs that Maven copied
# to target/aar (Maven puts no AAR on a class path): their classes go to target/classes, or to
# target/test-classes for the test-only ones, and their res/ folders are linked with the app's
# and Capacitor's by Debian's aapt (v1) into target/resources.ap_, the resource APK the tests
# load. aapt also writes the R class of each library package. The app's R and
# androidx.coordinatorlayout's R are committed with fixed ids, which res/values/public.xml
# pins, so the generated copies of those two are dropped.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res)
pkgs=com.getcapacitor.android
mkdir -p $t/classes $t/test-classes $t/assets $t/generated-sources/aapt
for aar in $t/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out=$t/test-classes
    if [ -f "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id> tag, only its <item type="id"> form.
            sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
            res+=(-S "$dir/res")
        fi
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
res+=(-S $cap/res)
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
    --extra-packages "$pkgs" -F $t/resources.ap_
rm -f $t/generated-sources/aapt/com/pelrevio/finanzasvip/R.java \
    $t/generated-sources/aapt/androidx/coordinatorlayout/R.java
