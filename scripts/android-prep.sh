#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources:  android-prep.sh <basedir> <project.build.directory>
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs), so every later plugin sees them on its class path
#  3. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against the API-29
#     framework-res.apk: R.java for the app and for every AAR package (--extra-packages),
#     plus the binary resource APK that Robolectric loads
#  4. writes com/android/tools/test_config.properties (the keys AGP writes for Robolectric)
set -euo pipefail
BASE=$1
BUILD=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
R_OUT=$BUILD/generated-sources/aapt
RES_APK=$BUILD/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() {  # extract <zip> <dest-dir> [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -q -o "$zip" "$@" -d "$dest" 2>/dev/null || [ $? -eq 11 ]   # 11: no matching entry
  else
    (cd "$dest" && jar xf "$zip")   # no unzip: the JDK's jar (extracts everything)
  fi
}

res_args=(-S "$BASE/src/main/res")
pkgs=()
for kind in main test; do
  classes_dir=$BUILD/classes
  [ "$kind" = test ] && classes_dir=$BUILD/test-classes
  for aar in "$BUILD"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$BUILD/aar-unpacked/$kind/$(basename "$aar" .aar)
    rm -rf "$dir"
    extract "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$classes_dir" -x 'META-INF/MANIFEST.MF'
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand: rewrite it as <item type="id">
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # androidx.core's styleable ColorStateListItem uses <attr name="android:lStar"/> (API 31),
      # which the API-29 framework-res.apk lacks, so aapt fails. Deleting the line makes
      # R.styleable.ColorStateListItem_android_lStar vanish (NoSuchFieldError in
      # ColorStateListInflaterCompat); a local attr named android_lStar yields the same field name.
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$dir/res")
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
    fi
  done
done

rm -rf "$R_OUT"
mkdir -p "$R_OUT"
# The API-29 framework-res.apk has no foregroundServiceType "microphone" (API 30), so aapt links a
# copy of the manifest without that attribute; Robolectric reads the manifest itself.
AAPT_MANIFEST=$BUILD/aapt-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$AAPT_MANIFEST")"
sed -E 's#android:foregroundServiceType="[^"]*"##' "$BASE/src/main/AndroidManifest.xml" > "$AAPT_MANIFEST"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$AAPT_MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$R_OUT" \
  --extra-packages "$extra" \
  -F "$RES_APK"

mkdir -p "$BUILD/test-classes/com/android/tools" "$BUILD/assets"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$RES_APK
android_merged_assets=$BUILD/assets
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prep: R.java for $APP_PACKAGE + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages; $RES_APK"
