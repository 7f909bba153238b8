#!/bin/bash
# Compiles the AARs' resources and src/main/res with aapt2 into R classes and target/resources.ap_,
# and unpacks each AAR's classes.jar into target/classes so that they are on the class path.
set -euo pipefail
BASE="$1"; TARGET="$2"; FRAMEWORK="$3"
AARS="$TARGET/aars"; WORK="$TARGET/aar-unpacked"; FLAT="$TARGET/flat"; GEN="$TARGET/generated-sources/r"
mkdir -p "$WORK" "$FLAT" "$GEN" "$TARGET/classes"
RES_ARGS=(); PACKAGES=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$WORK/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-done" ]; then
    unzip -q -o "$dir/classes.jar" -d "$TARGET/classes" -x 'META-INF/*' && touch "$dir/.classes-done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$FLAT/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$FLAT/$name.zip"
    RES_ARGS+=(-R "$FLAT/$name.zip")
    PACKAGES+=("$pkg")
  fi
done
rm -f "$FLAT/app.zip"
if [ -d "$BASE/src/main/res" ]; then
  aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
  RES_ARGS+=(-R "$FLAT/app.zip")
fi
rm -rf "$GEN" && mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt2 link -o "$TARGET/resources.ap_" -I "$FRAMEWORK" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${RES_ARGS[@]}" --java "$GEN" --extra-packages "$EXTRA"
