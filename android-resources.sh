#!/usr/bin/env bash
# Run by Maven at generate-sources, after dependency:copy-dependencies has put the AARs in
# target/aar. Unpacks each AAR's classes to target/aar-classes, links src/main/res with every
# AAR's res through Debian's aapt into the R classes (the app's and each library's) and the
# resource APK, and points Robolectric at that APK and the manifest.
set -eu
cd "$(dirname "$0")"
out=target
rm -rf $out/aar-unpacked $out/aar-classes $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/aar-classes $out/generated-sources/r $out/test-classes/com/android/tools
res=() packages=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/aar-classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  -F $out/resources.ap_ --extra-packages "${packages[*]}"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.norriro.bgremover
PROPERTIES
