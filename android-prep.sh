#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks the classes of the AARs that maven-dependency-plugin
# copied into target/aar, and makes the R classes and the resource apk (for Robolectric) with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
for scope in main test; do
    out=classes; [ "$scope" = test ] && out=test-classes
    for aar in aar/$scope/*.aar; do
        unzip -p "$aar" classes.jar > aar/classes.jar
        unzip -qo aar/classes.jar -d "$out"
    done
done
unzip -qo aar/main/media3-ui-*.aar 'res/*' -d aar/media3-ui
mkdir -p "$1"
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../stubs/res -S aar/media3-ui/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --custom-package androidx.media3.ui --extra-packages com.brightcove.player -J "$1" -F resources.apk
