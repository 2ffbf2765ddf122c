#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied to target/aar
# onto the classpath (target/classes), and packages src/main/res with theirs through Debian's aapt
# into target/res.apk plus R classes, for Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
t=$PWD/target; c=$t/classes; x=$t/aar-x
rm -rf "$x" "$t/gen"; mkdir -p "$c" "$x" "$t/gen"
res=(); pkgs=()
for f in "$t"/aar/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$c"; continue; fi
  d=$x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$c"; done
  if [ -d "$d/res" ]; then
    # aapt1 takes neither <id name/> nor attributes that API 29's framework lacks.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/gen" -F "$t/res.apk"
# core reads ColorStateListItem_android_lStar, which the lStar lines dropped above: point it at lStar.
f=$t/gen/androidx/core/R.java
sed -i -E 's/(public static( final)? int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' "$f"
javac -nowarn -d "$c" $(find "$t/gen" -name R.java)
mkdir -p "$c/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.lib\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/res.apk" > "$c/com/android/tools/test_config.properties"
