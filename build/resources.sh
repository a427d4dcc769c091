#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds R and the resource APK with Debian's aapt
# (Maven resolves AARs but uses none of them). Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar-x
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

if [ ! -d "$X" ]; then
    for kind in main test; do
        for aar in "$T"/aar/$kind/*.aar; do
            name=$(basename "$aar" .aar)
            [ $kind = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
            out=$X/$name
            classes=$T/classes
            [ $kind = test ] && classes=$T/test-classes
            mkdir -p "$out"
            unzip -qo "$aar" -d "$out"
            for jar in "$out"/classes.jar "$out"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
            done
            # aapt v1 rejects some newer syntax in the AARs' resources.
            if [ -d "$out/res" ]; then
                find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
                    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
                find "$out/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            fi
        done
    done
fi

res=(-S src/main/res)
pkgs=com.jallevio.garakuta.commonlib
for out in "$X"/*/; do
    [ -e "$out/AndroidManifest.xml" ] || continue
    [ -d "$out/res" ] && res+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jallevio.garakuta.rssreader
PROPS
