#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), compiles their resources and the app's with aapt2, and links them into
# target/resources.ap_ and the R classes (target/generated-sources/r). It also writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

packages=()
libzips=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
        # core 1.9.0 declares android:lStar (API 31), which the API 29 framework-res lacks.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
        fi
        touch "$dir/.done"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    case "$name" in
        # The support libraries' resources clash with androidx's: their R classes are made
        # from the androidx resources of the same names (--extra-packages).
        com.android.support.*|android.arch.*) continue ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        if [ ! -f "$T/flat/$name.zip" ]; then
            aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        fi
        libzips+=(-R "$T/flat/$name.zip")
    fi
done

rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.mirobex.zokea$' | sort -u | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --warn-manifest-validation "${libzips[@]}" -R "$T/flat/app.zip" \
    --java "$T/generated-sources/r" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mirobex.zokea
PROPS

bash scripts/stand-in-cert.sh
