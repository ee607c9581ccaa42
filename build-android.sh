#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aars, puts
# their classes in target/classes, and runs aapt once over the app's resources and theirs, making the
# R classes and the resource apk that Robolectric loads. $1 is the framework-res.apk to link against.
set -euo pipefail
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=()
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 takes neither <id name=.../>, nor format= on a redeclared android: attr, nor @id/x
        # before its @+id/x, which aapt2 allows.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -m1 -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$1" \
    -J $out/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.ap_
echo "android_resource_apk=$PWD/$out/resources.ap_" > $out/test-classes/com/android/tools/test_config.properties
