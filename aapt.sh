#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt into BUILD_DIR/resources.ap_ (the resources apk that Robolectric
# loads), its ids pinned to the committed R.java by a public.xml made here, and writes Robolectric's
# test_config.properties. Run by the build (pom.xml, generate-resources) as: bash aapt.sh BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")"
build=${1:-$PWD/target}
R=src/main/java/china/labourprotection/medianetwork/R.java
out=$build/aapt
mkdir -p "$out/res/values" "$out/config/com/android/tools"
# type/name of each resource that res/ defines
{
  for f in src/main/res/*/*; do d=${f%/*}; d=${d##*/}; b=${f##*/}; echo "${d%%-*}/${b%%.*}"; done
  grep -ohE '<(string|color|dimen|style|attr|string-array|integer-array|array|integer|bool|drawable) name="[^"]+"' src/main/res/values*/*.xml |
    sed -E 's/<(string|integer)-array /<array /; s/<([a-z]+) name="([^"]+)"/\1\/\2/; s/\./_/g'
} | sort -u > "$out/defined"
awk -v defined="$out/defined" '
  BEGIN { while ((getline l < defined) > 0) d[l] = 1; print "<resources>" }
  /static final class [a-z]+ \{/ { t = $5 }
  /static final int [A-Za-z0-9_]+ = [0-9]+;/ {
    n = $5; v = $7; sub(";", "", v)
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
    else if (!((t "/" n) in d)) next
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, v
  }
  END { print "</resources>" }' "$R" > "$out/res/values/public.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$out/res" -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$build/resources.ap_"
cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=china.labourprotection.medianetwork
PROPS
