#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the resolved AARs onto the class paths,
# compiles the app's and the AARs' resources with Debian's aapt into target/resources.ap_ (with R
# sources for the libraries), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/aapt"

read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
runtime=$(read_list "$T/aars-runtime.txt")

res_args=()
packages=()
unpack() { # aar, classes dir
  local dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    [ -f "$dir/res/values/values.xml" ] &&
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in $runtime; do unpack "$aar" "$T/classes"; done
for aar in $(read_list "$T/aars-test.txt"); do
  grep -qxF "$aar" <<< "$runtime" || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" -J "$T/generated-sources/aapt" --extra-packages "$extra"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$T/generated-sources/aapt/net/caldator/phonesender/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.caldator.phonesender
EOF
