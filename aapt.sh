#!/usr/bin/env bash
# Run by the pom in generate-sources. Unpacks the AARs that Maven collected in target/aars,
# puts their classes on the class path (the app's in target/classes, the tests' in
# target/test-classes) and makes R and target/resources.ap_ from the app's and the AARs'
# resources with Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
for scope in main test; do
  classes=classes; [ "$scope" = test ] && classes=test-classes
  mkdir -p "$classes"
  for aar in aars/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "../$dir/classes.jar")
    [ "$scope" = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages androidx.appcompat:androidx.cardview:androidx.coordinatorlayout:androidx.core:com.google.android.material:androidx.recyclerview:androidx.transition
