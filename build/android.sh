#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (called by maven-antrun-plugin from the
# project folder): unpacks the AARs that maven-dependency-plugin copied to target/aars, builds the
# resource APK and the library R classes with Debian's aapt, puts the AARs' classes on the class
# paths and writes Robolectric's test config.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: main or test; the AARs' jars go to $2
  for aar in "$t/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$1" = main ] && [ -d "$d/res" ]; then
      # aapt1 reads neither <id name=".."/>, a format on an android: attr, nor @id/ for a new id
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
      res_args+=(-S "$d/res")
      packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
}

res_args=()
packages=()
mkdir -p "$t/classes" "$t/test-classes"
unpack main "$t/classes"
unpack test "$t/test-classes"

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" \
  -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --custom-package androidx.appcompat --extra-packages "$extra"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.pellevik.shop
EOF
