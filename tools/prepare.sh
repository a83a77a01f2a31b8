#!/usr/bin/env bash
# Build step that Maven runs before compiling: unpacks the AARs copied to target/aar, puts their
# classes in target/classes (colorpicker's remapped to AndroidX by tools/Remap.java), and has
# Debian's aapt make R for the app and its libraries, and target/app.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
res=()
packages=()
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [[ $dir == */colorpicker-* ]]; then
    java -cp $T/tools/asm.jar:$T/tools/asm-commons.jar tools/Remap.java "$dir/classes.jar" $T/classes
  else
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt from Android 10 cannot read <id name="x"/>.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/app.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_custom_package=com.selveno.qrscanner
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
