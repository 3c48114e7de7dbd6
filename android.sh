#!/usr/bin/env bash
# Run by Maven in generate-sources. Installs @capacitor/android from package-lock.json, puts the
# classes of the AARs that Maven copied to target/aar into target/classes, and links the app's
# manifest with the resources of Capacitor and of those AARs through Debian's aapt: R classes for
# every package, and the resource package with Capacitor's assets that Robolectric loads.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for file in target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d target/classes
    if [ -d "$aar/res" ]; then
        # Debian's aapt reads ids only in the <item type="id"> form.
        find "$aar/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$packages" -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
    > target/test-classes/com/android/tools/test_config.properties
