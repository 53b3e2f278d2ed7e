#!/usr/bin/env bash
# Unpacks the AndroidX and Material AARs that Maven copied to target/aars: their classes go to
# target/aar-classes, their res is compiled with the app's res in one aapt run, giving the R
# classes (target/generated-sources/r) and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/aar-classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects a format on framework attrs that a library re-declares.
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
