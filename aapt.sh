#!/bin/bash
# Generates R.java and the resource package from src/main/res and the unpacked AARs' res.
set -e
cd "$(dirname "$0")"
out=target; mkdir -p $out/generated-sources/r $out/classes
for f in $out/aar/*.aar; do n=$(basename "$f" .aar); mkdir -p "$out/aar/$n"; unzip -qo "$f" -d "$out/aar/$n"; [ -f "$out/aar/$n/classes.jar" ] && unzip -qo "$out/aar/$n/classes.jar" -d $out/classes -x 'META-INF/*'; done
args=(); pk=(com.garrevan.baseapp com.garrevan.base com.ixritec.ralvitra)
for d in $out/aar/*/; do
  [ -d "$d/res" ] || continue
  # aapt (v1) takes ids as <item type="id">, not the newer <id> tag
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  args+=(-S "$d/res"); pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $([ -d src/main/assets ] && echo -A src/main/assets) "${args[@]}" \
  --extra-packages $extra -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.garrevan.zhinengnuanju
EOT
