#!/bin/bash
# Maven's generate-sources step (pom.xml): brings Capacitor from npm, puts the AARs'
# classes in target/classes, links all resources with Debian's aapt into
# target/resources.ap_ (R classes of the libraries into target/generated-sources/r;
# the app's own R.java is committed) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$T/aar" "$T/assets" "$T/lstar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/lstar/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=() packages=()
for aar in "$T"/aar-deps/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name="x"/> shorthand.
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# androidx.core declares android:lStar (API 31), which the API 29 framework-res lacks.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android"/>
EOF
cat > "$T/lstar/res/values/values.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk" 2> >(grep -v "entry count" >&2)

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$T/lstar.apk" -I "$FRAMEWORK" \
    -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -F "$T/resources.ap_" \
    -J "$T/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> >(grep -v 'entry count\|entryCount' >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.brasavex.tvbox
EOF
