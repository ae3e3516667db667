#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class path and runs Debian's aapt over
# the app's and the AARs' resources: it writes the R classes and the resource package Robolectric reads.
set -euo pipefail
T=target
rm -rf "$T/aar/x"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=my.card.lib
for a in "$T"/aar/all/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar/x/$n"
    unzip -qo "$a" -d "$d"
    out="$T/test-classes"
    if [ -f "$T/aar/main/$n.aar" ]; then
        out="$T/classes"
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
            pkgs+=":$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
        fi
    fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
done
before=$(find "$T/generated-sources/r" -name R.java -exec cat {} + | md5sum)
aapt package -m -f --auto-add-overlay -0 "" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
# The ids are compiled into the classes that use them, so new ids mean compiling those again.
if [ "$before" != "$(find "$T/generated-sources/r" -name R.java -exec cat {} + | md5sum)" ]; then
    rm -rf "$T/classes/my" "$T/test-classes/my"
fi
