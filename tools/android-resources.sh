#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (and target/test-aars), puts their classes
# on the class paths (target/classes, target/test-classes) and runs Debian's aapt over the app's
# resources and every library's, writing the R classes and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
unpack() { # $1 aar folder, $2 class folder
    for aar in "$1"/*.aar; do
        [[ -e $aar ]] || continue
        dir=target/aar/$(basename "$aar" .aar)
        if [[ ! -d $dir ]]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [[ -e $jar ]]; then unzip -qqo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack target/aars target/classes
unpack target/test-aars target/test-classes
res=() packages=()
for dir in target/aar/*/; do
    if [[ -d $dir/res ]]; then res+=(-S "$dir/res"); fi
    [[ -f $dir/AndroidManifest.xml ]] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [[ -n $pkg && -d $dir/res ]]; then packages+=("$pkg"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J target/generated-sources/r --extra-packages "$extra" \
    -F target/app.ap_
