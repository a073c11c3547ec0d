#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that dependency:copy-dependencies put in
# target/aar/{main,all}, adds their classes to target/classes (main) and target/test-classes
# (test only), and compiles src/main/res with each AAR's res through Debian's aapt, which writes
# the R classes and target/resources.ap_ (Robolectric reads it).
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar/unpacked"
res=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    out="$t/test-classes"; [ -f "$t/aar/main/$name.aar" ] && out="$t/classes"
    dir="$t/aar/unpacked/$name"
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name=".."/> and the API 31 attr android:lStar (framework-res is API 29).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
# Compose UI tests start androidx.activity.ComponentActivity, which must be in the manifest
# that Robolectric reads from the resource table.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
