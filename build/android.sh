#!/usr/bin/env bash
# Called by the Maven build (generate-sources) with the JDK's home as $1: unpacks the AARs,
# makes R and the resource apk with Debian's aapt, and builds the bf30 engine stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" \
  "$target/generated-test-resources/com/android/tools"

for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
done

res() { ls -d "$target"/aar/$1/res | head -n 1; }
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$(res 'appcompat-[0-9]*')" -S "$(res 'appcompat-resources-*')" -S "$(res 'core-[0-9]*')" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prilatia.brainfriend.mobile.android
PROPS

gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/bf30.c -o "$target/native/libbf30.so"
