#!/usr/bin/env bash
# Android steps that Maven has no plugin for: puts the AARs' classes on the class paths, makes R
# and the packed resources with Debian's aapt, tells Robolectric where they are, and gives javac
# copies of View and WebView without their hidden onActivityResult (the public SDK has none).
# Usage: android-build.sh TARGET_DIR ANDROID_ALL_JAR
set -euo pipefail
target=$1 android_all=$2
base=$(cd "$(dirname "$0")" && pwd)
classes=$target/classes test_classes=$target/test-classes
mkdir -p "$classes" "$test_classes" "$target/generated-sources/r"

unpack() { # AAR dir, destination: classes.jar and libs/*.jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    # exit code 1 is a warning, such as an empty classes.jar
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 1 ]; }
  done
  return 0
}
for f in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done
res_args=() packages=()
for aar in "$target"/aar/*/; do
  unpack "$aar" "$classes"
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$aar/res" ] && packages+=("$pkg")
done
for aar in "$target"/aar-test/*/; do unpack "$aar" "$test_classes"; done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorrodex.yunxiaoji
PROPS

# same-length rename, so the class files stay valid
(cd "$classes" && unzip -qo "$android_all" android/view/View.class android/webkit/WebView.class &&
  perl -0777 -pi -e 's/onActivityResult/onActivityResulx/g' android/view/View.class android/webkit/WebView.class)
