#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that target/aars.txt lists,
# puts their classes into target/classes, makes their resources readable by Debian's aapt (v1),
# compiles the app's resources into target/resources.ap_ for Robolectric, writes the libraries'
# R classes, and fails when aapt gives a resource another id than the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip"; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res"; exit 1; }
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

IFS=: read -r -a AARS < "$T/aars.txt" || true
stamp="$T/aar/.stamp"
if [ ! -f "$stamp" ] || ! cmp -s "$T/aars.txt" "$stamp"; then
  rm -rf "$T/aar"/*
  for a in "${AARS[@]}"; do
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  done
  python3 build/fix_aar_res.py "$T/aar"
  cp "$T/aars.txt" "$stamp"
fi

# Resource folders in resolution order (the first -S wins), and the packages that get an R class.
RES_ARGS=(-S src/main/res); PKGS=()
for a in "${AARS[@]}"; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
extra=$(IFS=:; echo "${PKGS[*]}")

if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$stamp" -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  rm -rf "$T/generated-sources/r" "$T/r-check"; mkdir -p "$T/generated-sources/r" "$T/r-check"
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -F "$T/resources.ap_" -J "$T/r-check" --extra-packages "$extra"
  python3 build/check_r.py "$T/r-check" "$T/generated-sources/r" src/main/java/com/example/dstapp/R.java
fi
