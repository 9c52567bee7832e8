#!/usr/bin/env bash
# Android resources + AAR classes for a plain-Maven build (run by exec-maven-plugin
# in generate-sources, after dependency:build-classpath wrote target/aars.txt).
#  - unpacks every AAR listed in target/aars.txt (Maven's resolution order)
#  - copies each AAR's classes.jar (+ libs/*.jar) into target/classes, so the
#    classes are on the compile and the test class path
#  - runs aapt (v1) once over src/main/res + every AAR's res/ and writes
#      target/generated-sources/r/**/R.java  (app package + each library package)
#      target/resources.ap_                   (resources.arsc, compiled xml, assets)
# Usage: android-res.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
base=$1 build=$2 framework=$3
aars=$build/aars gen=$build/generated-sources/r classes=$build/classes
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$classes"

res_args=(-S "$base/src/main/res")     # first -S wins; the app's own res first
pkgs=()
IFS=: read -r -a list < "$build/aars.txt" || true
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AAR res/ is written for aapt2; three things aapt v1 rejects, rewritten:
    #  <attr name="android:alpha" format="float"/> in a styleable -> no format
    #    (constraintlayout 2.x: 'Attribute "android:alpha" has already been defined')
    #  <id name="x"/> -> <item type="id" name="x"/>
    #    (lifecycle-runtime >= 2.3, savedstate >= 1.1: 'Found tag id where item is expected')
    #  layout "@id/x" -> "@+id/x" (material >= 1.3: forward references to ids)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' \
      -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # library code uses <its package>.R; it needs one whenever R.txt is non-empty
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

assets_args=()
[ -d "$base/src/main/assets" ] && assets_args=(-A "$base/src/main/assets")
pkgs+=(com.jalnevio.filepicker com.zl.tesseract)   # the code names these R classes too
extra=$(IFS=:; echo "${pkgs[*]}")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  "${assets_args[@]}" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$build/resources.ap_"
