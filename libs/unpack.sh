#!/usr/bin/env bash
# unpack.sh AARS CLASSES [RES]: unpacks each aar in AARS: its classes (and libs/*.jar) into
# CLASSES; with RES, its res/, R.txt and AndroidManifest.xml into RES/<aar>/, and RES/packages
# lists the library packages that have resources (aapt's --extra-packages). Stale output goes first.
set -euo pipefail
aars=$1 classes=$2 res=${3:-}
rm -rf "$classes" ${res:+"$res"}
mkdir -p "$classes"
packages=()
for aar in "$aars"/*.aar; do
  dir=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
  done
  if [ -n "$res" ] && { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; }; then
    out="$res/$(basename "$aar" .aar)"
    mkdir -p "$out"
    cp -r "$dir/AndroidManifest.xml" "$out/"
    [ -d "$dir/res" ] && cp -r "$dir/res" "$out/"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  rm -rf "$dir"
done
[ -z "$res" ] || (IFS=:; echo "${packages[*]}") > "$res/packages"
