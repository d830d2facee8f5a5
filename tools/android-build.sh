#!/bin/bash
# Build step of pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), makes R and the binary resources
# (target/resources.ap_) with aapt, writes Robolectric's test_config.properties and builds
# the native stand-ins of stubs/native with gcc for this machine.
# Arguments: target directory, framework-res.apk, java.home.
set -e
T=$1; FW=$2; JH=$3
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
RES=(); PKGS=(com.prirara.basic)
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
MAIN=(-S src/main/res)
[ -d src/main/assets ] && MAIN+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${MAIN[@]}" "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_" -I "$FW"
B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.pribelor.elrerix.avatar
PROPS
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  so=$T/native/lib$(basename "$c" .c).so
  [ "$so" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$so" "$c"
done
