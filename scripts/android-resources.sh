#!/usr/bin/env bash
# The part of an Android build that Maven has no plugin for, run by pom.xml before kotlinc:
# unpacks the AARs that Maven copied to target/aars (their classes go to target/aar-classes.jar,
# the test ones to target/test-aars), links the app's res/ with theirs through Debian's aapt
# (R.java for the app and each library package, and the resource apk), and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/test-aars/com/android/tools" "$T/generated-sources/r"
res=() packages=() assets=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$T/aar-classes
    [[ $name == androidx.test* ]] && dest=$T/test-aars
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # assets go into the resource apk too (threetenabp's time-zone data)
    [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ] && assets+=(-A "$dir/assets")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # aapt 10 refuses three things these libraries write: <id name=…/>, format= on android:
    # attributes in a declare-styleable, and @id/x used before @+id/x defines it.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$dir/res" --include='*.xml' | sed 's#@id/##' | sort -u || true)
    if [ -n "$ids" ]; then
        { echo '<resources>'; for id in $ids; do echo "<item type=\"id\" name=\"$id\"/>"; done; echo '</resources>'; } \
            > "$dir/res/values/aapt-declared-ids.xml"
    fi
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"
rm -f "$T/aar-classes.jar"
jar cf "$T/aar-classes.jar" -C "$T/aar-classes" .
cat > "$T/test-aars/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.melrorel.campusshield
PROPS
