#!/usr/bin/env bash
# usage: aars.sh main AAR_DIR CLASSES_OUT_DIR
#        aars.sh test AAR_DIR CLASSES_OUT_DIR MAIN_AAR_DIR
#  - unzips each AAR_DIR/*.aar into AAR_DIR/<name>/ and its classes.jar (+ libs/*.jar) into CLASSES_OUT_DIR
#    (test: skips the AARs that MAIN_AAR_DIR already holds; they are in target/classes)
#  - main only: runs aapt v1 -> R.java of every library package (GEN_DIR) + resource apk (RES_APK)
#    env: AAPT FRAMEWORK_RES APP_MANIFEST APP_RES GEN_DIR RES_APK
set -euo pipefail
MODE=$1
mkdir -p "$2" "$3"
AARS=$(realpath "$2") OUT=$(realpath "$3")
x() { # x ZIP DEST [entries...]  (unzip if present, else the JDK's jar)
  local z d; z=$(realpath "$1"); d=$2; shift 2
  if command -v unzip >/dev/null; then unzip -qo "$z" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]
  else (cd "$d" && jar xf "$z" "$@"); fi
}
shopt -s nullglob
for aar in "$AARS"/*.aar; do
  if [ "$MODE" = test ] && [ -f "$4/$(basename "$aar")" ]; then rm -f "$aar"; continue; fi
  d="${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  x "$aar" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$OUT"
  done
done
rm -f "$OUT/META-INF/MANIFEST.MF"
[ "$MODE" = main ] || exit 0

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
app_pkg=$(pkg_of "$APP_MANIFEST")
res_args=(-S "$APP_RES")
pkgs=()
for aar in "$AARS"/*.aar; do
  d="${aar%.aar}"
  p=$(pkg_of "$d/AndroidManifest.xml")
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  [ -d "$d/res" ] || continue
  res_args+=(-S "$d/res")
  # aapt v1 does not know aapt2's <id name=".."/> shorthand
  { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } | xargs -0r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
  # aapt v1 links against API-29 framework-res.apk, which lacks android:lStar (API 31):
  # drop that styleable entry (androidx.core's ColorStateListItem); aapt fails on it otherwise.
  { grep -rlZ 'name="android:lStar"' "$d/res" --include='*.xml' || true; } | xargs -0r sed -i '/<attr name="android:lStar"[^>]*\/>/d'
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR" "$(dirname "$RES_APK")"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP_MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --extra-packages "$extra" -J "$GEN_DIR" -F "$RES_APK"
# The app keeps its hand-written R.java (APP_R): check that every id in it matches the table
# aapt built (pinned by res/values/public.xml), then drop aapt's copy of the app's R.
gen_r="$GEN_DIR/${app_pkg//.//}/R.java"
r_ids() { awk '/static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
  /static (final )?int [A-Za-z_0-9]+ *= *0x/ { l = $0; sub(/.*static (final )?int /, "", l); gsub(/[ ;]/, "", l); print c "." tolower(l) }' "$1" | sort; }
if [ -n "${APP_R:-}" ] && [ -f "$APP_R" ]; then
  bad=$(comm -23 <(r_ids "$APP_R") <(r_ids "$gen_r"))
  if [ -n "$bad" ]; then
    echo "ids of $APP_R not given by aapt (pin them in res/values/public.xml):" >&2; echo "$bad" >&2; exit 1
  fi
fi
rm -f "$gen_r"
echo "aapt: R classes for $(echo "$extra" | tr ':' '\n' | wc -l) library packages; resource apk $RES_APK"
