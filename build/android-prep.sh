#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#  - explodes every AAR that maven-dependency-plugin copied to target/aar/
#  - mode "classes" (android-libs, android-test-libs modules): puts each AAR's classes.jar (and libs/*.jar) into
#    that module's target/classes; the reactor hands that directory to the app module as a class path entry.
#    (Not into the app's own target/classes: kotlinc then reports "Cannot access <supertype>" errors.)
#  - runs Debian's aapt over app res + all AAR res -> R.java (app + every AAR package) and target/resources.ap_
#  - writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
# usage: android-prep.sh classes BASEDIR TARGET        (library holder module: AAR classes only)
#        android-prep.sh app     BASEDIR TARGET PKG [EXTRA] (app module: aapt + Robolectric config;
#                                                     EXTRA: own library packages that also get an R class)
MODE="$1"; BASEDIR="$2"; TARGET="$3"; PKG="${4:-}"; OWN_EXTRA="${5:-}"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}
if [ "$MODE" = app ]; then
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
fi

EXPL="$TARGET/aar-exploded"; CLASSES="$TARGET/classes"; RGEN="$TARGET/generated-sources/r"
rm -rf "$EXPL" "$RGEN"; mkdir -p "$EXPL" "$CLASSES" "$RGEN" "$TARGET/test-classes/com/android/tools"

res_args=(); pkgs=()
shopt -s nullglob
for aar in "$TARGET"/aar/*.aar; do
  name=$(basename "$aar" .aar); d="$EXPL/$name"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ "$MODE" = classes ]; then
  # kept: META-INF/*.kotlin_module, which kotlinc needs to find top-level functions (androidx.core.content.edit)
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$CLASSES" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
  for j in "$d"/libs/*.jar; do unzip -q -o "$j" -d "$CLASSES" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only shorthand that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
    # aapt (v1) rejects a declare-styleable that names the same attr twice (aapt2 tolerates it): keep the first
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e 's{(<declare-styleable\b.*?</declare-styleable>)}{my $b=$1; my %seen; $b =~ s{(\s*<attr name="([^"]+)"\s*/>)}{$seen{$2}++ ? "" : $1}ge; $b}gse' {} +
    # aapt (v1) takes <attr format="x" name="android:y"/> as a redefinition of a framework attr; drop the format
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt (v1) needs an id to be declared before "@id/x" refers to it within a file; "@+id/x" declares it
    find "$d/res" \( -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' -o -path '*/menu*/*.xml' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class is needed for every library package that has resources (R.txt non-empty)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
if [ "$MODE" != app ]; then echo "android-prep: classes of $(ls "$TARGET"/aar/*.aar | wc -l) AARs -> $CLASSES"; exit 0; fi
[ -n "$OWN_EXTRA" ] && pkgs+=("$OWN_EXTRA")
extra=$(IFS=:; echo "${pkgs[*]:-}")

args=(package -f -m --auto-add-overlay
      -M "$BASEDIR/src/main/AndroidManifest.xml"
      -S "$BASEDIR/src/main/res" "${res_args[@]}"
      -I "$FRAMEWORK_RES"
      -J "$RGEN" -F "$TARGET/resources.ap_")
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
echo "aapt ${args[*]}" > "$TARGET/aapt-command.txt"
"$AAPT" "${args[@]}"

# BuildConfig, as the Android build writes it for the app package (release build)
bc="$RGEN/$(echo "$PKG" | tr . /)"; mkdir -p "$bc"
cat > "$bc/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
JAVA

# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads exactly these three keys;
# assets must be inside the resource APK (aapt -A above).
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: $(ls "$TARGET"/aar/*.aar | wc -l) AARs, R for: $PKG ${extra}"
