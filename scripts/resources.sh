#!/usr/bin/env bash
# Build step run by Maven in `initialize`: puts the classes of the AAR dependencies (copied to target/aars)
# on the class path, and makes the R classes and the resource package with Debian's aapt from src/main/res,
# src/main/assets and the AARs' res, linked against framework-res.apk. Also writes the settings through
# which Robolectric finds the manifest and the resource package.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
target=${2:-target}
mkdir -p $target/classes $target/aar-res $target/generated-sources/r $target/test-classes/com/android/tools

packages=()
rm -rf $target/generated-sources/r && mkdir -p $target/generated-sources/r
overlays=()
for aar in $target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir/jars"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d $target/classes
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know a few aapt2-only forms and newer folders: rewrite or drop them.
      find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
    fi
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    overlays+=(-S "$dir/res")
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\\$")" != 0 ]; then
      packages+=("$pkg")
    fi
  fi
done

# Forward references to ids (@id/x before its @+id/x) need the ids declared in a values file.
mkdir -p $target/aar-res/ids/values
{ echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' $target/aar-res/*/res 2>/dev/null | sort -u | sed -E 's#"@id/([^"]*)"#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > $target/aar-res/ids/values/ids.xml
overlays+=(-S $target/aar-res/ids)

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -J $target/generated-sources/r -F $target/resources.ap_ --min-sdk-version 21 \
  -S src/main/res "${overlays[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"}

# The R classes are compiled here, once per change of the resources, rather than with the sources.
sum=$(find $target/generated-sources/r -name R.java | sort | xargs cat | md5sum | cut -d' ' -f1)
if [ "$(cat $target/r-classes.md5 2>/dev/null)" != "$sum" ]; then
  rm -rf $target/r-classes && mkdir -p $target/r-classes
  javac -nowarn -encoding UTF-8 -d $target/r-classes $(find $target/generated-sources/r -name R.java)
  echo "$sum" > $target/r-classes.md5
fi
cp -r $target/r-classes/. $target/classes/

here=$(pwd)
cat > $target/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$(cd $target && pwd)/resources.ap_
android_custom_package=com.rallarel.SwingCatalyst
EOT
