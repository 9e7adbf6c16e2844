#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AAR dependencies on the class paths,
# and makes R (app + libraries) and the resources APK that Robolectric reads, with Debian's aapt.
set -euo pipefail
T=target
APP_PACKAGE=com.ixveria.oodielink
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

if [ ! -f "$T/aar-x/.done" ] || [ pom.xml -nt "$T/aar-x/.done" ]; then
    rm -rf "$T/aar-x"
    for scope in main test; do
        for aar in "$T/aar/$scope"/*.aar; do
            name=$(basename "$aar" .aar)
            # An AAR of the test scope that main also has is already in target/classes.
            [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
            d="$T/aar-x/$scope/$name"
            mkdir -p "$d"
            unzip -q -o "$aar" -d "$d"
            out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
            for jar in "$d/classes.jar" "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
            done
            # This aapt knows no <id> tag in values and no android:lStar (API 31).
            if [ "$scope" = main ] && [ -d "$d/res" ]; then
                find "$d/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[ ]*/>#<item name="\1" type="id"/>#g' \
                    -e '/<attr name="android:lStar"[ ]*\/>/d' \
                    -e 's# android:lStar="[^"]*"##g' {} +
            fi
        done
    done
    touch "$T/aar-x/.done"
fi

res_args=()
packages=()
for d in "$T"/aar-x/main/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

sed "s/\${applicationId}/$APP_PACKAGE/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# androidx.core reads ColorStateListItem_android_lStar, which went with the attribute above.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
    's#^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static\2 int ColorStateListItem_android_lStar = \3;#' {} +
