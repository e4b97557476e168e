#!/bin/bash
# The Android steps that Maven has no plugin for, run in generate-sources (see README):
# unpacks the AARs that the dependency plugin copied to target/aars and puts their classes on the class path,
# runs Debian's aapt for cn.com.ralrizo.laser.R and the resource file that Robolectric reads,
# writes a small R for each library package, and builds native-lib from src/main/cpp with gcc.
set -euo pipefail
base=$1
target=$2
javahome=$3
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"

resdirs=()
for f in "$target"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir=$target/aar/$name
  case $name in
    monitor-*|espresso-*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects some library XML: no format on android: attrs, <id> as <item type="id">, @+id in layouts
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g; s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g; s/<id\s+name=/<item type="id" name=/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
  fi
  [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$base/src/main/res"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -J "$gen" -F "$target/resources.ap_"

# the app's R with open nested classes (fields stay static final, so switch on R.id compiles)
app=$gen/cn/com/ralrizo/laser/R.java
sed -i 's/public static final class/public static class/' "$app"
classes=$(grep -o 'public static class [a-z_]*' "$app" | awk '{print $4}')
for f in "$target"/aar/*/AndroidManifest.xml; do
  pkg=$(grep -o 'package="[^"]*"' "$f" | head -n 1 | sed 's/package="\(.*\)"/\1/')
  [ -z "$pkg" ] || [ "$pkg" = cn.com.ralrizo.laser ] && continue
  r=$gen/${pkg//.//}/R.java
  [ -f "$r" ] && continue
  mkdir -p "$(dirname "$r")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $classes; do echo "  public static class $c extends cn.com.ralrizo.laser.R.$c {}"; done
    echo "}"
  } >"$r"
done

# what Robolectric reads to find the app
mkdir -p "$target/test-classes/com/android/tools"
cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.com.ralrizo.laser
EOF

# native-lib, this program's own C library, for the machine it runs on
if compgen -G "$base/src/main/cpp/*.c" >/dev/null; then
  mkdir -p "$target/native"
  gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libnative-lib.so" "$base"/src/main/cpp/*.c -lm -lpthread
fi
