#!/usr/bin/env bash
# Turns the AARs copied by maven-dependency-plugin (copy-dependencies) into something javac, kotlinc and Robolectric can use:
#   AAR classes.jar (+ libs/*.jar)  -> target/classes (main scope) / target/test-classes (test-only AARs)
#   app res + every AAR res         -> aapt -> R.java for the app and every library package (compiled into target/classes)
#                                              + target/resources.ap_ (binary resources + compiled manifest) for Robolectric
#   target/test-classes/com/android/tools/test_config.properties pointing Robolectric at both.
# usage: android-res.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
BASE=$1; T=$2; FW=$3
AAR=$T/aar; AART=$T/aar-test
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC=$JAVA_HOME/bin/javac

# 0. unzip each AAR copied by maven-dependency-plugin (target/aar/x.aar -> target/aar/x/)
for a in "$AAR"/*.aar "$AART"/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
done

# 1. library classes
unpack_classes() { # <aar dir root> <dest>
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}/
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
unpack_classes "$AAR" "$T/classes"
[ -d "$AART" ] && unpack_classes "$AART" "$T/test-classes"

# 2. resources: copy each AAR's res/, fix what Debian's aapt (v1) rejects but aapt2 accepts
RES=$T/aar-res; rm -rf "$RES"; mkdir -p "$RES"
SARGS=(); PKGS=()
for a in "$AAR"/*.aar; do
  d=${a%.aar}; n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"; SARGS+=(-S "$RES/$n")
    PKGS+=("$pkg")
  elif [ -s "$d/R.txt" ]; then
    PKGS+=("$pkg")       # code refers to its own R class for resources of its dependencies
  fi
done
# <id name="x"/>  -> <item type="id" name="x"/>       (aapt: "Found tag id where item is expected")
# <attr name="android:foo" format="..."/> -> no format (aapt: 'Attribute "android:foo" has already been defined')
find "$RES" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -pi -e '
  s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
  s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g;'

GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  -S "$BASE/src/main/res" "${SARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
{ set +x; } 2>/dev/null

# 3. R classes: compiled straight into target/classes (about 1 MB of source per package; kotlinc then sees them as binaries)
find "$GEN" -name R.java > "$T/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

# 4. Robolectric build-system config (keys read by org.robolectric.internal.DefaultManifestFactory in 4.18.1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
