#!/usr/bin/env bash
# Unpacks each AAR that Maven copied: its classes (classes.jar, libs/*.jar) go to target/classes, on
# the compile and test class path. Links the app's resources with each AAR's res/ through Debian's
# aapt (API 29 framework): writes R for the app and for every AAR package, the resource APK, and the
# test_config.properties through which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")"
out=target; aar=$out/aar
args=(-S src/main/res); pkgs=()
mkdir -p "$out/classes"
for f in "$aar"/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ]; then
        unzip -q -o "$f" -d "$d"
        # Old aapt reads neither <id> tags nor a format given again for a framework attribute.
        if [ -d "$d/res" ]; then find "$d/res" -path '*values*' -name '*.xml' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +; fi
        for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$out/classes"; fi; done
    fi
    if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.zaldelia.sp
PROPS
