#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so each AAR that it copied to
# target/aars is unzipped here: its classes go to target/classes, its res/ joins aapt, which writes
# R for the app and for every library, and a resource apk that Robolectric loads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r-tmp $t/generated-sources/r
mkdir -p $t/aar $t/r-tmp $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf $t/classes/META-INF
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/r-tmp -F $t/resources.ap_
# Only R: the project keeps its own lanlafen/tecuento/Manifest.java.
(cd $t/r-tmp && find . -name R.java -exec cp --parents {} ../generated-sources/r/ \;)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=lanlafen.tecuento
PROPS
