#!/bin/bash
# Build step run by Maven at generate-sources: unpacks the AARs (classes into the class folders,
# res for aapt), makes R with Debian's aapt, and relocates the synthetic-imports compiler plugin
# so that the plain Kotlin compiler loads it.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
packages=""
resargs=""
for kind in main test; do
  for aar in $T/aars/$kind/*.aar; do
    [ -f "$aar" ] || continue
    [ $kind = test ] && [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      resargs="$resargs -S $d/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res $resargs -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${packages#:}" -F $T/resources.ap_
tools=$T/tools
java -cp $tools/asm-9.7.1.jar:$tools/asm-commons-9.7.1.jar build/Relocate.java \
  $tools/kotlin-android-extensions-1.7.21.jar $tools/kotlin-android-extensions-relocated.jar
