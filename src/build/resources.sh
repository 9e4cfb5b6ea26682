#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched, puts their classes on the class path and links the app's
# resources with theirs through Debian's aapt, writing R.java for every package that names R.
# Called by the pom in generate-sources: resources.sh <project dir> <build dir>
set -euo pipefail
base="$1"; out="$2"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$out/aar-unpacked"; gen="$out/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$out/classes" "$out/aar-test-classes"

packages="com.service.common:com.service.ads:com.service.mpandroidchart:com.velralix.scanner"
resdirs=()
unpack() { # aar, folder for its classes
  local name dir
  name=$(basename "$1" .aar); dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && unzip -qo "$1")
    # aapt v1 does not know the <id name="x"/> tag
    [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
  fi
  [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qo "$dir/classes.jar" )
  if [ -d "$dir/res" ] && [ "$2" = "$out/classes" ]; then
    resdirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
  return 0
}
for aar in "$out"/aar/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aar-test/*.aar; do
  [ -f "$out/aar/$(basename "$aar")" ] || unpack "$aar" "$out/aar-test-classes"
done

aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -I "$framework" \
  --extra-packages "$packages" -F "$out/resources.ap_"

# com.service.base and com.service.billing keep their own R.java (ids pinned in public.xml)
rm -rf "$gen/com/service/base" "$gen/com/service/billing"

# Robolectric reads the app's resources, manifest and package from here
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velmerex.consumption
PROPS
