#!/bin/bash
# generate-sources step, run by exec-maven-plugin after maven-dependency-plugin copied the AARs to
# target/aars (app libs) and target/test-aars (Robolectric's own AAR deps).  Unpacks the AARs, puts
# their classes on the classpath (target/classes, target/test-classes), makes library res digestible
# for aapt v1 + API-29 framework-res, compiles app + library res into target/resources.ap_ + R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
unpack() {  # unpack AAR CLASSES_DIR: unzip AAR to $T/aar/NAME (=$d), its jars into CLASSES_DIR
  d=$T/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}
for f in $T/test-aars/*.aar; do unpack "$f" $T/test-classes; done
RES=(-S src/main/res) PKGS=()
for f in $T/aars/*.aar; do
  unpack "$f" $T/classes
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -m1 -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v[3-9][0-9]   # API>=30 variants: need @android:color/system_*, android:lStar
  # Rewrite what aapt v1 (+ API-29 framework-res) rejects; one element per line in AAR res xml.
  find "$d/res" -name '*.xml' -exec env RES="$d/res" perl -i -pe '
    BEGIN { for (glob "$ENV{RES}/values*/*.xml") { open F, $_;
            while (<F>) { $m{$1} = $2 if /<macro name="([^"]+)">([^<]*)</ } } }
    s{\@macro/(\w+)}{$m{$1} // "\@macro/$1"}ge; $_ = "" if /<macro name=/;  # aapt2 <macro>: inline
    s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;  # API 31 attr
    s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;                  # aapt2 <id> shorthand
    s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;           # re-typed framework
    s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g;           #   attrs: drop format
    s#"\@id/#"\@+id/#g;                                           # ids used before their @+id
    s#<dimen name="([^"]+)">([\d.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;
  ' {} +
  RES+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets -I $FW \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
