#!/usr/bin/env bash
# aapt.sh TARGET LIBRES: runs Debian's aapt over the app's manifest, res and assets and over
# every library's res (LIBRES/<aar>/res, app first so that its values win). It writes R.java for
# the app package and each library package into TARGET/generated-sources/r, the R.txt symbols
# into TARGET, and the resource apk that Robolectric reads to TARGET/resources.ap_.
set -euo pipefail
target=$1 libres=$2
main=$(cd "$(dirname "$0")/../src/main" && pwd)
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
args=(-S "$main/res")
for res in "$libres"/*/res; do args+=(-S "$res"); done
[ -d "$main/assets" ] && args+=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(cat "$libres/packages")" \
  --output-text-symbols "$target" -F "$target/resources.ap_"
