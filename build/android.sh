#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res to aapt) and runs
# Debian's aapt to make the app's R class and the resource package that Robolectric loads.
# Called by the pom at generate-sources: android.sh BASEDIR BUILDDIR STUB_RES_PACKAGES
set -euo pipefail
base=$1; out=$2; stubpkgs=${3:-}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
    echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
}
x=$out/aar-x
rm -rf "$x"
mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
pkgs=()
for scope_dir in "$out"/aars/*/; do
    scope=$(basename "$scope_dir")
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for aar in "$scope_dir"*.aar; do
        [ -e "$aar" ] || continue
        d=$x/$scope/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
        done
        [ "$scope" = test ] && continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && pkgs+=("$pkg")
    done
done
[ -d "$base/stubs/res" ] && res+=(-S "$base/stubs/res")
for p in ${stubpkgs//[,:]/ }; do pkgs+=("$p"); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
    "${res[@]}" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
