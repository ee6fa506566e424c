#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root, with java.home as $1.
# Puts each AAR's classes on the class paths (target/classes, test-only ones in target/test-classes),
# then makes R for the app and each library package, and the resource package that Robolectric loads,
# with Debian's aapt.
set -euo pipefail
jar="$1/bin/jar"
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res_args=()
packages=()
unpack() { # $1: the AAR, $2: where its classes go
    local dir="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && "$jar" xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$2" && "$jar" xf "$j"); fi
    done
    AAR_DIR="$dir"
}

main=$(tr ':' '\n' < "$t/aar-main.txt")
for aar in $main; do
    unpack "$aar" "$t/classes"
    if [ -d "$AAR_DIR/res" ]; then
        # aapt v1 takes no <id name="x"/> shorthand in values.
        find "$AAR_DIR/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$AAR_DIR/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AAR_DIR/AndroidManifest.xml" | head -n1)")
done
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xyz.quadaro.ultragenstudio
EOF
