#!/bin/bash
# Unpacks the AARs: classes for the class paths, resources for aapt, which makes R and the resource table.
set -e
# The sources that compile: a tree of links to src/main/java less the files named in left-out.txt.
rm -rf target/src; mkdir -p target/src; cp -rs "$PWD/src/main/java/." target/src/
grep -v '^#' left-out.txt | awk 'NF{print $1}' | sed 's|^src/main/java/|target/src/|' | xargs -r rm -f
T=target/aar
rm -rf $T/jars $T/classes $T/res $T/gen; mkdir -p $T/jars $T/classes $T/res $T/gen
S=""; P=""
for a in $T/*.aar; do
  n=$(basename "$a" .aar)
  if unzip -l "$a" classes.jar >/dev/null 2>&1; then
    unzip -q -o -p "$a" classes.jar > "$T/jars/$n.jar"; unzip -q -o "$T/jars/$n.jar" -d $T/classes
  fi
  if unzip -l "$a" 'res/*' >/dev/null 2>&1; then
    unzip -q -o "$a" 'res/*' -d "$T/res/$n"
    # aapt predates <id> tags and the lStar attribute.
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' $T/res/$n/res/values/*.xml 2>/dev/null || true
    S="$S -S $T/res/$n/res"; P="$P:$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages "${P#:}:org.zalvotix.admin.shared" -F $T/resources.ap_
ls $T/jars/*.jar | sed "s|^|$PWD/|" | paste -sd: | sed "s/^/aar.cp=/" > $T/aar.properties
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.zalvotix.vault
P
