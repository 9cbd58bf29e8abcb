#!/bin/bash
# Unpacks the aars that Maven copied to target/aars: their classes go to target/classes
# (androidx.test's to target/test-classes), their res dirs to aapt, which writes R for the app,
# com.solrator.bathymetry and each library package, and the resources apk Robolectric loads.
set -euo pipefail
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/aars" target/classes target/test-classes target/generated-sources/r
res_args=()
packages=com.solrator.bathymetry
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aars/$name"
    unzip -qo "$aar" -d "$dir"
    case "$name" in
        monitor-*|espresso-idling-resource-*) classes=target/test-classes; test_aar=1 ;;
        *) classes=target/classes; test_aar=0 ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes"
    fi
    [ "$test_aar" = 1 ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$packages" \
    -J target/generated-sources/r \
    -F "$out/resources.ap_"
