#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Unpacks the AARs that Maven copied (AndroidX, CameraX,
# ML Kit), puts their classes on the class paths, links the app's and the AARs' resources with
# Debian's aapt into the resource package Robolectric reads, writes the libraries' R classes, and
# makes the TLS keystore of the backend stand-in in stubs/.
# Usage: android.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
out=$target/aar-unpacked; gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes"

res=(); packages=()
unpack() {  # <aar> <classes dir> [link: its resources join the app's]
    local dir=$out/$(basename "$1" .aar) jar
    mkdir -p "$dir"; (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF); fi
    done
    [ -n "${3:-}" ] || return 0
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read the aapt2 form <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The app's R and androidx.fragment's R are sources of their own.
    case "$pkg" in ""|androidx.fragment|mx.com.midabex.posmovil) ;; *) packages+=("$pkg") ;; esac
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes" link; done
for aar in "$target"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -F "$target/posmovil.ap_" -J "$gen" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

keystore=$target/stubs/tls.p12
if [ ! -f "$keystore" ]; then
    mkdir -p "$target/stubs"
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=pos.tienda-movil.example -ext SAN=dns:pos.tienda-movil.example,dns:updates.example \
        -keystore "$keystore" -storetype PKCS12 -storepass changeit -keypass changeit
fi
