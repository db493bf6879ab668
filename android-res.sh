#!/usr/bin/env bash
# Android resources for the Robolectric build (Debian aapt v1 + API-29 framework-res).
# Run by exec-maven-plugin at generate-sources, after dependency:copy-dependencies has put the
# AARs into $B/aar-files/{main,test}. Usage: android-res.sh <project.build.directory>   (cwd = basedir)
set -euo pipefail
B=$1
FW=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do command -v $t >/dev/null || { echo "missing $t: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y android-framework-res" >&2; exit 1; }
W=$B/android
GEN=$B/generated-sources/aapt
rm -rf "$W" "$GEN"
mkdir -p "$W/res" "$W/manifest" "$GEN" "$B/classes" "$B/test-classes/com/android/tools"

# 1. Explode AARs; their classes.jar (+ libs/*.jar) go on the class path:
#    main AARs -> target/classes (compile + test), test-only AARs -> target/test-classes.
explode() { # <aar> <dir> <classes-dest>
  mkdir -p "$2" && unzip -q -o "$1" -d "$2"
  for j in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$3"
  done
  return 0
}
for f in "$B"/aar-files/main/*.aar; do explode "$f" "$W/aar/$(basename "$f" .aar)" "$B/classes"; done
for f in "$B"/aar-files/test/*.aar; do explode "$f" "$W/aar-test/$(basename "$f" .aar)" "$B/test-classes"; done

# 2. Library resources and packages (for --extra-packages: one R class per library package).
S=(); P=()
for d in "$W"/aar/*; do
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$W/res/$(basename "$d")"; S+=(-S "$W/res/$(basename "$d")"); fi
done
# made digestible for aapt v1 against the API-29 framework:
# - folders qualified for API > 29 go (core-splashscreen's values-v31 uses android:windowSplashScreen*)
find "$W/res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
# - aapt2's shorthand <id name="x"/> becomes <item type="id" name="x"/>; android:lStar (API 31) leaves the styleables
find "$W/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# 3. Manifest for aapt without the attributes the API-29 framework does not know (aapt v1 rejects them).
#    Robolectric's PackageManager data (components, meta-data, permissions) comes from this binary copy.
sed -E -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > "$W/manifest/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

# 4. aapt: the resource APK (app res first, library res as overlays; main and test-only assets)
#    and R.java for every library package.
ASSETS=()
for a in src/main/assets src/test/assets; do [ -d "$a" ] && ASSETS+=(-A "$a"); done
aapt package -f -m --auto-add-overlay \
  -M "$W/manifest/AndroidManifest.xml" \
  -S src/main/res "${S[@]}" "${ASSETS[@]}" \
  -I "$FW" --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$W/resources.ap_"
rm -rf "$GEN/${APP_PKG//.//}"            # the app's R is hand-written (com.syvora.game.R)
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$GEN/androidx/core/R.java"

# 5. Where Robolectric finds resources, assets, the binary manifest (APK) and targetSdk (text manifest).
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$W/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
PROPS
