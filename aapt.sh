#!/usr/bin/env bash
# Packages the app's resources with those of each AAR that Maven copied, makes the R classes, puts
# the AARs' classes beside the compiled ones and tells Robolectric where the app is.
# Usage: aapt.sh TARGET_DIR (Maven's build directory).
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
res=(-S "$top/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -f "$file" ] || continue
    aar=${file%.aar}
    classes="$target/classes"
    case "$aar" in "$target"/aar-test/*) classes="$target/test-classes" ;; esac
    unzip -o -q "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d "$classes"
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        # aapt v1 reads no <id name="..."/> in values.
        [ -f "$aar/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$aar/res/values/values.xml"
        res+=(-S "$aar/res")
    fi
    # A library's classes read its R class, which holds its own resources and those of its
    # dependencies.
    [ -s "$aar/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# API 29's framework knows no microphone service type; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="[^"]*"//' "$top/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ua.com.brinolix.meriradionanny.free
PROPS
