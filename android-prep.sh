#!/usr/bin/env bash
# Build helper, called by pom.xml (exec-maven-plugin); not meant to be run by hand.
#   android-prep.sh main  (generate-sources):  unpack every main-scope AAR copied to target/aar-files/main,
#        put its classes.jar + libs/*.jar classes into target/classes, then run aapt v1 once over the app
#        manifest/res plus every AAR res/ -> R.java (app + each AAR package) and target/resources.ap_
#   android-prep.sh test  (generate-test-resources): put test-only AAR classes (androidx.test:monitor, ...)
#        into target/test-classes and write com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
mode=${1:?main|test}
base=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
T=$base/target
APP_PKG=${APP_PKG:-com.quavazo.mynews360}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2"
  done
}

# AAPT2-era AAR resources that Debian's aapt v1 refuses, rewritten (in target/aar only) to equivalent aapt v1 syntax:
#  values:  <id name="x"/>                              -> <item type="id" name="x"/>
#  values:  <attr name="android:x" format="dimension"/> -> <attr name="android:x"/>  (framework attr given a format)
#  layouts: forward reference "@id/x"                   -> "@+id/x"
normalize_res() {
  local f
  for f in "$1"/values*/*.xml "$1"/layout*/*.xml; do
    [ -f "$f" ] || continue
    perl -0 -i -pe '
      my $o = $_;
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{(<attr\b[^>]*\bname="android:[^"]*"[^>]*>)}{ (my $t=$1) =~ s/\s+format="[^"]*"//; $t }ge;
      s{="\@id/}{="\@+id/}g if $ARGV =~ m{/layout[^/]*/[^/]+$};
      print STDERR "android-prep: normalized $ARGV\n" if $_ ne $o;' "$f"
  done
}

case "$mode" in
main)
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
  rm -rf "$T/aar" "$T/generated-sources/r"
  mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
  res_args=(); pkgs=()
  for f in "$T"/aar-files/main/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    case "$(basename "$f")" in # support-library era AARs, rewritten to androidx
      caldroid-*) # no output when the copy is jetified already
        java -cp "$T/jetifier/*" "$base/Jetify.java" "$f" "$d.aar"
        if [ -f "$d.aar" ]; then mv "$d.aar" "$f"; fi ;;
    esac
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    unpack_classes "$d" "$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then normalize_res "$d/res"; res_args+=(-S "$d/res"); fi
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
  done
  rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class"
  # the code also reads the R class of the package that BuildConfig.APPLICATION_ID names
  pkgs+=("$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' "$base/src/main/java/com/quavazo/mynews360/BuildConfig.java")")
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  echo "android-prep: $(ls "$T"/aar-files/main/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) with res/, $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -I "$FRAMEWORK_RES" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
  ;;
test)
  mkdir -p "$T/test-classes/com/android/tools" "$T/aar-test"
  for f in "$T"/aar-files/test/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aar-test/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    unpack_classes "$d" "$T/test-classes"
  done
  rm -f "$T/test-classes/META-INF/MANIFEST.MF" "$T/test-classes/module-info.class"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
  ;;
*) echo "usage: $0 main|test" >&2; exit 2 ;;
esac
