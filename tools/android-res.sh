#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR dependency on the class
# path, and has Debian's aapt make R (for the app and each library package) and the resource file
# that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aars/x"

res_args=()
packages=()
unpack() { # $1 = folder of AARs, $2 = where their classes go, $3 = "res" to take their resources
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aars/x/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$3" = res ]; then
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$T/aars/main" "$T/classes" res
unpack "$T/aars/test" "$T/test-classes" none

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -A src/main/assets -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=id.ixtanex.siti
PROPS
