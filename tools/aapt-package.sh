#!/usr/bin/env bash
# Compile the app's resources together with its AARs' resources using Debian's
# aapt (aapt1) against Debian's framework-res.apk (API 29).
# Writes:  $OUT/generated-sources/aapt/**/R.java   (app + every library package)
#          $OUT/android/resources.ap_               (binary resources, for Robolectric)
#          $OUT/android/AndroidManifest.xml         ("merged" manifest = the app's)
# Usage: aapt-package.sh APP_DIR OUT_DIR AARS_DIR...   (AARS_DIR: one sub-folder per unpacked AAR)
set -euo pipefail
APP=$1 OUT=$2; shift 2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

GEN=$OUT/generated-sources/aapt AND=$OUT/android
LIBRES=$AND/lib-res
rm -rf "$GEN" "$LIBRES"; mkdir -p "$GEN" "$LIBRES"

res_args=(-S "$APP/src/main/res")   # first -S wins on conflicts: the app's own resources
pkgs=()
for root in "$@"; do
  for aar in "$root"/*/; do
    aar=${aar%/}; name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      cp -r "$aar/res" "$LIBRES/$name"
      res_args+=(-S "$LIBRES/$name")
    fi
    # a library whose code uses R.* ships a non-empty R.txt; aapt writes an R class for it
    if [ -s "$aar/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
  done
done

"$(dirname "$0")/filter-lib-res.sh" "$LIBRES"

cp "$APP/src/main/AndroidManifest.xml" "$AND/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")

echo "aapt-package: $(( ${#res_args[@]} / 2 )) res folders, R classes for: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$AND/AndroidManifest.xml" "${res_args[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$extra" -F "$AND/resources.ap_"

# The app's own R.java is kept in its sources as given; res/values/public.xml pins the same ids.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AND/AndroidManifest.xml" | head -1)
rm -f "$GEN/${app_pkg//.//}/R.java"
