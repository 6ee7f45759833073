#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml): puts the classes of each AAR on the class paths,
# has aapt make R and the resource table from src/main/res and the AARs' res, and writes the
# test_config.properties through which Robolectric finds them.
# Arguments: the target folder, the project folder, framework-res.apk.
set -e
target=$1 base=$2 framework=$3
cd "$target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
packages='' res=''
for aar in aar/*.aar aar-test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    aar-test/*) out=test-classes ;;
    *) out=classes
       package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
       packages=$packages${packages:+:}$package
       [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
done
assets=''
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  $assets -I "$framework" --extra-packages "$packages" -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ixvitia.android.xlgwifiled\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
