#!/usr/bin/env bash
# Android build step without Gradle/SDK (run by exec-maven-plugin in generate-sources):
# unpack AARs into target/classes, run Debian's aapt (v1) over app + AAR resources, write R classes
# and Robolectric's test_config.properties. Skips itself when its inputs are unchanged.
set -euo pipefail
SELF=$(realpath "$0"); cd "$(dirname "$SELF")/.."
ROOT=$PWD T=$PWD/target A=$PWD/target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml GEN=$T/generated-sources/r
[ -f "$MANIFEST" ] || { echo "prepare-android: $MANIFEST is missing" >&2; exit 1; }
command -v aapt >/dev/null || { echo "prepare-android: needs 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1; }

stamp=$( { cat "$SELF" "$A/aar-runtime.txt" "$A/aar-test.txt"
           find "$MANIFEST" src/main/res src/main/assets -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true; } | md5sum)
if [ -f "$A/stamp" ] && [ "$(cat "$A/stamp")" = "$stamp" ] && [ -f "$T/resources.apk" ] && [ -d "$GEN" ] \
   && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then
  echo "prepare-android: inputs unchanged, skipping"; exit 0
fi
rm -rf "$A/aar" "$A/assets" "$A/rtxt" "$A/app-ids" "$GEN" "$A/stamp"
mkdir -p "$A/aar" "$A/assets" "$A/rtxt" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. unpack AARs; classes.jar and libs/*.jar go to target/classes (test-only AARs to target/test-classes)
runtime=$(tr ':' '\n' < "$A/aar-runtime.txt" | grep . || true)
testonly=$(tr ':' '\n' < "$A/aar-test.txt" | grep . | grep -vxF -f <(echo "$runtime") || true)
unpack() { # aar-file dest-classes-dir -> prints unpacked dir
  local d; d=$A/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  echo "$d"
}
for f in $testonly; do unpack "$f" "$T/test-classes" >/dev/null; done
res_args=() dirs=()
for f in $runtime; do dirs+=("$(unpack "$f" "$T/classes")"); done

# 2. make the AAR resources acceptable to aapt v1
ids_file() { # res-dir out-dir: declare each @+id in a values file (aapt v1 misses ids made in another layout)
  local ids; ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.:]+' "$1" | grep -v : | cut -d/ -f2 | sort -u || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$2/values"
  { echo '<resources>'; printf '  <item type="id" name="%s"/>\n' $ids; echo '</resources>'; } > "$2/values/zz_aapt1_ids.xml"
}
for d in "${dirs[@]}"; do
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id( [^>]*)/>#<item type="id"\1/>#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
  ids_file "$d/res" "$d/res"
  res_args+=(-S "$d/res")
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$A/assets/"
app_res=()
if [ -d src/main/res ]; then
  ids_file src/main/res "$A/app-ids"; app_res=(-S src/main/res); [ -d "$A/app-ids" ] && app_res+=(-S "$A/app-ids")
fi

# 3. one aapt run: app R.java, R.txt and target/resources.apk
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${app_res[@]}" "${res_args[@]}" \
  -A "$A/assets" -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$A" -F "$T/resources.apk"
pkg=$(grep -oE 'package="[^"]+"' "$MANIFEST" | head -1 | cut -d'"' -f2)

# 4. each library's R from its R.txt, with the ids aapt gave (symbols the app table lacks are skipped)
for d in "${dirs[@]}"; do
  [ -s "$d/R.txt" ] || continue
  lib=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$lib" ] && [ "$lib" != "$pkg" ] && cat "$d/R.txt" >> "$A/rtxt/$lib"
done
for f in "$A"/rtxt/*; do
  [ -f "$f" ] || continue
  lib=$(basename "$f") out=$GEN/$(basename "$f" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  sort -u -k2,2 -k3,3 "$f" | awk -v lib="$lib" '
    NR == FNR { k = $2 " " $3; v = $4; for (i = 5; i <= NF; i++) v = v " " $i; app[k] = v; next }
    !(($2 " " $3) in app) { next }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    { print "    public static final " $1 " " $3 " = " app[$2 " " $3] ";" }
    BEGIN { print "package " lib ";\n\npublic final class R {" }
    END { if (type != "") print "  }"; print "}" }' "$A/R.txt" - > "$out"
done

# 5. Robolectric binary resources mode
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$ROOT/$MANIFEST
android_merged_assets=$A/assets
android_custom_package=$pkg
EOF
echo "$stamp" > "$A/stamp"
echo "prepare-android: R for $pkg and $(ls "$A/rtxt" | wc -l) libraries, ${#dirs[@]} AARs unpacked"
