#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are packaged with the app's by Debian's aapt, and R classes are made for the library
# packages (the app's R is the checked-in R.java). Writes the file Robolectric reads to find them.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$T/aar" "$T/gen"
RES_ARGS=""
PACKAGES=""
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither API 31's android:lStar nor aapt2's <id name=.../>.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        RES_ARGS="$RES_ARGS -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PACKAGES="$PACKAGES $pkg"
    fi
done
set -- $PACKAGES
FIRST=$1
shift
EXTRA=$(echo "$@" | tr ' ' ':')
mkdir -p "$T/gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res $RES_ARGS -F "$T/resources.ap_" -m -J "$T/gen" \
    --custom-package "$FIRST" --extra-packages "$EXTRA"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.kakaoparserapp_v2
PROPS
