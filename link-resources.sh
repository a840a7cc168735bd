#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aars, puts their
# classes in target/classes, links every resource with Debian's aapt (writing the libraries' R
# classes and the resource apk) and tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $t/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar" */>#<attr format="float" name="android_lStar"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -S $capacitor/res -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.apk
# The first commit's R.java holds the app's own ids.
rm $t/generated-sources/r/com/nortetra/streambox/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=com.nortetra.streambox
PROPERTIES
