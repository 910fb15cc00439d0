#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, makes R for the app and every library with Debian's aapt, and writes
# Robolectric's test_config.properties, which points the tests at the manifest and resources.
set -e
t=$PWD/target; rm -rf "$t/aars" "$t/gen"; mkdir -p "$t/classes" "$t/gen" "$t/aars" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pk=()
for a in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  v=$d/res/values/values.xml
  # aapt v1 and the API 29 framework refuse these two forms.
  [ -f "$v" ] && sed -i -E 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' "$v"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay --extra-packages "$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)" \
  -J "$t/gen" -F "$t/res.apk" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalvaren.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/res.apk" > "$t/test-classes/com/android/tools/test_config.properties"
