#!/bin/bash
# Unpacks the support-library AARs (classes onto the class path, res/ to aapt) and has aapt write R and the
# resource package that Robolectric loads. Called by the build (pom.xml) with the build directory.
set -e
BD="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$BD/classes" "$BD/test-classes/com/android/tools" "$BD/generated-sources/r" "$BD/aar"
RES=(); PKGS=()
for aar in "$BD"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$BD/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; fi
  case "$name" in androidx.test*) out="$BD/test-classes";; *) out="$BD/classes";; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$out" = "$BD/classes" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
ARGS=(-S "$ROOT/src/main/res")
[ -d "$ROOT/src/main/res" ] || { mkdir -p "$BD/emptyres"; ARGS=(-S "$BD/emptyres"); }
[ -d "$ROOT/src/main/assets" ] && ARGS+=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${ARGS[@]}" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$BD/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$BD/resources.ap_"
cat > "$BD/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$BD/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.evsanor.pressreader.android
P
