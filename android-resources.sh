#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to target/aars
# (classes into target/classes, androidx.test's into target/test-libs) and makes R for the app and
# every library package, with the resource apk that Robolectric reads, with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-res
mkdir -p classes test-libs aar-res generated-sources/r
packages=()
resources=()
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "aar-res/$name" || true
    case "$name" in
        androidx.test.*) unzip -qo "aar-res/$name/classes.jar" -d test-libs; continue ;;
    esac
    unzip -qo "aar-res/$name/classes.jar" -d classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml" | head -n 1)")
    if [ -d "aar-res/$name/res" ]; then resources+=(-S "aar-res/$name/res"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
