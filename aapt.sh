#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and makes R with Debian's aapt.
set -e
t=$1; cd "$t/aar"; pk=; res=
for a in *.aar; do
  d=${a%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d ../classes -x 'META-INF/*' || true
  if [ -d "$d/res" ]; then
    res="$res -S $t/aar/$d/res"
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cd "$t/.."
assets=; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -0 mp3 -0 ogg -0 wav -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pk#:}" -F "$t/resources.ap_"
