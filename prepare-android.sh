#!/usr/bin/env bash
# Prepares the Android libraries for the build: unpacks each AAR copied by Maven, puts its classes
# into the build's class folder, and links the app's resources with every AAR's res/ by Debian's aapt
# against Android 10's framework-res, making R classes for the app and every library package.
# Usage: prepare-android.sh <copied AARs> <class folder> <generated sources> <resource apk>
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
unpack() { # <aar file> -> <folder beside it, named after it>
    local dir=${1%.aar}
    [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$1"); }
}
for aar in "$aars"/../test-aar/*.aar; do unpack "$(realpath "$aar")"; done
res=() packages=()
mkdir -p "$classes" "$gen" src/main/assets
for aar in "$aars"/*.aar; do
    aar=$(realpath "$aar") dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unpack "$aar"
        # aapt2's short form <id name="x"/> is unknown to aapt
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
