#!/usr/bin/env bash
# Called from the pom (maven-antrun-plugin, generate-sources), after maven-dependency-plugin
# copied the AARs to target/aar/{main,test}/*.aar.
# 1. unzips each AAR to target/aar/{main,test}/<name>/ and merges its classes.jar (+ libs/*.jar)
#    into target/classes (main) or target/test-classes (test);
# 2. links the app's res/ plus every AAR's res/ with Debian's aapt (v1) into one
# resource APK (for Robolectric's binary resource mode) and writes R.java for the app
# package and for every library package that has resources (R.txt non-empty).
set -euo pipefail
BASEDIR=${1:?basedir}
TARGET=${2:?target dir}
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
AARS="$TARGET/aar"
GEN="$TARGET/generated-sources/r"
CFG="$TARGET/generated-test-resources/robolectric/com/android/tools"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$GEN" "$TARGET/r-all"; mkdir -p "$GEN" "$TARGET/r-all" "$CFG"

xzip() { # zip dest  (unzip if present, else the JDK's jar tool)
  local z=$1 d=$2; shift 2
  mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -q -o "$z" -d "$d"; else (cd "$d" && jar xf "$z"); fi
}
for scope in main test; do
  case $scope in main) out="$TARGET/classes";; test) out="$TARGET/test-classes";; esac
  stamp="$AARS/$scope/.classes-merged"
  for aar in "$AARS/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="${aar%.aar}"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; xzip "$aar" "$d"
      # aapt v1 predates the <id name="x"/> shorthand that AndroidX res uses (aapt2 syntax)
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ] || [ ! -d "$out" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && xzip "$j" "$out"; done
    fi
  done
  mkdir -p "$out"; rm -f "$out/META-INF/MANIFEST.MF"; touch "$stamp"
done
# Framework attrs newer than Debian's framework-res (API 29), e.g. android:lStar (API 31) in androidx.core's
# <declare-styleable ColorStateListItem>: turn <attr name="android:X"/> into a local attr "android_X" so the
# styleable field (ColorStateListItem_android_X) and index still exist in R; style items using them are dropped.
[ -s "$TARGET/fw-attrs.txt" ] || aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' \
  | sed 's#android:attr/##' | sort -u > "$TARGET/fw-attrs.txt"
used=$(cat "$AARS"/*/*/res/values*/*.xml 2>/dev/null | grep -oE '"android:[A-Za-z0-9_]+"|android:attr/[A-Za-z0-9_]+' \
  | sed -E 's#.*android:(attr/)?##; s#"##g' | sort -u)
for x in $(comm -13 "$TARGET/fw-attrs.txt" <(echo "$used")); do
  echo "aapt-resources: framework attr android:$x unknown to $FRAMEWORK, rewriting"
  find "$AARS" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
    -e "/<item name=\"android:$x\"/d" {} +
done

# The same for the manifest: attributes newer than API 29 (android:dataExtractionRules) are left out of the copy
# that aapt links; Robolectric reads the manifest itself.
LINK_MANIFEST="$TARGET/aapt-manifest/AndroidManifest.xml"; mkdir -p "${LINK_MANIFEST%/*}"
cp "$MANIFEST" "$LINK_MANIFEST"
for x in $(grep -oE 'android:[A-Za-z0-9_]+=' "$MANIFEST" | sed -E 's#android:##; s#=##' | sort -u | comm -23 - "$TARGET/fw-attrs.txt"); do
  echo "aapt-resources: manifest attr android:$x unknown to $FRAMEWORK, left out of the linked copy"
  sed -i -E "/android:$x=/d" "$LINK_MANIFEST"
done

res_args=()
pkgs=()
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  d=${d%/}; [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# -S order = priority (app first). --auto-add-overlay lets later -S add new resources.
aapt package -f --auto-add-overlay \
  -M "$LINK_MANIFEST" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -m -J "$TARGET/r-all" --extra-packages "$extra" \
  --min-sdk-version 21 --target-sdk-version 35 \
  -F "$TARGET/resources.ap_"

# A hand-written R.java for the app package (src/main/java/<pkg>/R.java) wins over the generated one.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
app_dir=${app_pkg//./\/}
cp -r "$TARGET/r-all/." "$GEN/"
hand="$BASEDIR/src/main/java/$app_dir/R.java"
if [ -f "$hand" ]; then
  rm -f "$GEN/$app_dir/R.java"
  # every "class.name=0x..." of the hand-written R must equal aapt's (pinned by res/values/public.xml)
  ids() { tr -d ' ;' < "$1" | awk '/classR\{|finalclassR\{/{next} /staticfinalclass/{sub(/.*staticfinalclass/,""); sub(/\{.*/,""); c=$0; next}
                                    /static(final)?int[A-Za-z0-9_]+=0x/{sub(/.*static(final)?int/,""); split($0,a,"="); print c "." a[1] "=" tolower(a[2])}' | sort; }
  bad=$(comm -23 <(ids "$hand") <(ids "$TARGET/r-all/$app_dir/R.java"))
  if [ -n "$bad" ]; then
    echo "aapt-resources: hand-written R.java disagrees with aapt (pin these in res/values/public.xml):" >&2
    for b in $bad; do echo "  R.java: $b   aapt: $(ids "$TARGET/r-all/$app_dir/R.java" | grep "^${b%%=*}=" || echo missing)" >&2; done
    exit 1
  fi
  echo "aapt-resources: hand-written $hand matches aapt ($(ids "$hand" | wc -l) ids); generated app R dropped"
fi

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$app_pkg
EOF
echo "aapt-resources: $(echo "${res_args[@]}" | wc -w | awk '{print $1/2}') library res dirs, R for $app_pkg + ${#pkgs[@]} library packages"
