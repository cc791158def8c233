#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (main: compile scope, all: with
# test scope), puts their classes on the class paths, links the app's and the libraries' resources
# with Debian's aapt into R classes and a resource package, and tells Robolectric where they are.
set -eu
t=${1:-target}
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$t/aar/x/$name"
  unzip -q -o "$aar" -d "$x"
  into="$t/test-classes"
  [ -e "$t/aar/main/$name.aar" ] && into="$t/classes"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$into"
  if [ -e "$t/aar/main/$name.aar" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    [ -d "$x/res" ] && res+=(-S "$x/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.obletec.launcher
END
