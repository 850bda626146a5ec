#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: unpacks the AndroidX AARs that Maven copied to
# target/aars (their classes into target/classes), compiles the app's and the libraries' resources
# with Debian's aapt into target/app.ap_ (assets added stored, with directory entries and UTF-8 names), generates
# the R classes, and tells Robolectric where the resources are.
set -euo pipefail
export LC_ALL=C.UTF-8  # the jar tool reads the non-ASCII asset names
cd "$(dirname "$0")/../.."
target="$PWD/target"
rm -rf "$target/aar" "$target/generated-sources/r" "$target/app.ap_"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

res_args=()
packages=app
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] || continue
    # aapt1 refuses <id name=…/>, format= on android: attributes, and forward "@id/" references.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
        -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/app.ap_"
jar --update --file "$target/app.ap_" --no-compress --no-manifest -C src/main assets

echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
