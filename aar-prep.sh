#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their jars' classes
# into target/classes (so they are on the compile, test and exec class paths), compiles the app's
# res + every AAR's res with aapt1 into target/aapt/resources.ap_, and generates the libraries'
# R.java (never the app's: the hand-written R.java files of com.belratro.info and com.belratro.core
# are the app's R, and their ids are pinned by a public.xml generated from them).
set -euo pipefail
BASE=${1:-.}
APP_PKG=${2:-com.example.app}
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/aapt"
rm -rf "$T/aar" "$GEN" "$T/aapt"
mkdir -p "$T/aar" "$T/classes" "$GEN" "$T/aapt/pass1" "$T/aapt/app-res"
pkgs=(); resargs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # keep META-INF/*.kotlin_module: kotlinc needs it to see top-level Kotlin functions (core-ktx etc.)
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 links against API 29 framework-res: drop -v30+ resource dirs (API 30+ attrs/colors)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    # aapt2-isms that aapt1 rejects: <id name=".."/>, and format= on re-declared android: attrs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    # aapt1 also rejects forward @id/ references (aapt2 allows them): turn them into @+id/
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resargs+=(-S "$d/res")
  fi
  # every AAR package gets an R (code may use its own R for symbols of its dependencies)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt1 has no <macro>: inline every @macro/NAME and drop the definitions
if grep -rqs '<macro ' "$T"/aar/*/res/values*/; then
  cat "$T"/aar/*/res/values*/*.xml | sed -n -E \
    's#.*<macro name="([^"]*)">([^<~&]*)</macro>.*#s~@macro/\1([^A-Za-z0-9_]|$)~\2\\1~g#p' > "$T/aar/macros.sed"
  for i in 1 2 3; do   # macros may refer to macros
    { grep -rlZ '@macro/' "$T"/aar/*/res || true; } | xargs -0 -r sed -i -E -f "$T/aar/macros.sed"
  done
  find "$T"/aar/*/res -path '*/values*/*.xml' -exec sed -i -E '/<macro name=.*<\/macro>/d' {} +
fi
run_aapt() { # $1 = app res dir, rest = extra args
  local appres=$1; shift
  aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" -S "$appres" "${resargs[@]}" "$@"
}
# pass 1 (without public.xml): learn which resource types exist
cp -r "$BASE/src/main/res/." "$T/aapt/app-res/"
PUB="$T/aapt/app-res/values/public.xml"
run_aapt "$T/aapt/app-res" -J "$T/aapt/pass1" --output-text-symbols "$T/aapt/pass1"
# pin every resource of the hand-written R classes that exists, at the id they give it
awk 'FNR==NR { have[$2" "$3]=1; next }
     /static final class/ { type=$5 }
     /static final int [A-Za-z_0-9]+ = [0-9]+;/ { name=$5; id=$7; sub(";","",id)
       if (type!="styleable" && have[type" "name] && !seen[type" "name]++) {
         if (type=="style") gsub("_",".",name)
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id } }' \
  "$T/aapt/pass1/R.txt" "$BASE"/src/main/java/com/belratro/{info,core}/R.java > "$T/aapt/public.xml.app"
# aapt1 aborts ("First type is not attr!") unless type 0x01 is attr or empty. The app pins attr=0x03,
# so pin every other type too (its first entry at entry 0) on a free type id >= 0x02.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  sed -n '/<public /p' "$T/aapt/public.xml.app"
  # aapt1 checks public ids before layouts' @+id/ are seen: declare pinned ids as values too
  sed -n 's#.*<public type="id" name="\([^"]*\)".*#  <item type="id" name="\1"/>#p' "$T/aapt/public.xml.app"
  used=" $(sed -n 's/.*id="0x7f\(..\).*/\1/p' "$T/aapt/public.xml.app" | sort -u | tr '\n' ' ') "
  pinned=" $(sed -n 's/.*type="\([^"]*\)".*/\1/p' "$T/aapt/public.xml.app" | sort -u | tr '\n' ' ') "
  next=2
  for ty in $(awk '$2!="styleable"{print $2}' "$T/aapt/pass1/R.txt" | awk '!s[$0]++'); do
    case "$pinned" in *" $ty "*) continue;; esac
    while case "$used" in *" $(printf %02x $next) "*) true;; *) false;; esac; do next=$((next+1)); done
    name=$(awk -v t="$ty" '$2==t{print $3; exit}' "$T/aapt/pass1/R.txt")
    printf '  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$ty" "$name" "$next"
    used="$used$(printf %02x $next) "
  done
  echo '</resources>'
} > "$PUB"
# pass 2: the real one. The full R goes to a neutral package (aaptgen.R, nested classes made
# non-final); each library package gets a tiny R whose nested classes extend it (the JVM resolves
# static fields through superclasses), instead of 15+ copies of a 40k-line R.java.
run_aapt "$T/aapt/app-res" -F "$T/aapt/resources.ap_" -m -J "$GEN" --custom-package aaptgen \
  --output-text-symbols "$T/aapt"
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$GEN/aaptgen/R.java"
classes=$(sed -n -E 's/^ *public static class ([A-Za-z_]+) \{.*/\1/p' "$GEN/aaptgen/R.java")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  dir="$GEN/$(echo "$p" | tr . /)"; mkdir -p "$dir"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends aaptgen.R.$c {}"; done
    echo "}"; } > "$dir/R.java"
done
# tell Robolectric (binary resources mode) about the manifest and the resource apk
ABS=$(cd "$BASE" && pwd)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/target/aapt/resources.ap_
android_custom_package=$APP_PKG
EOP
