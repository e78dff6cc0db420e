#!/bin/sh
# Unpacks the androidx AARs (classes into target/classes) and builds the resource apk
# and the androidx R classes with Debian's aapt. Called by Maven in generate-sources.
set -e
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes
res="-S src/main/res"
pkgs=""
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$OLDPWD/$d/classes.jar")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $res -F $T/writeup.ap_ -J $T/gen --extra-packages "${pkgs#:}"
rm $T/gen/ai/writeup/R.java
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
