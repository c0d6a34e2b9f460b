#!/usr/bin/env bash
# Puts the AARs' classes on the class path, makes R and the resource package with aapt, and
# unshades the synthetic-view compiler plugin. Run by Maven in generate-sources.
set -euo pipefail
T=target
X=$T/aar-x
R=$T/generated-sources/r
rm -rf "$X" "$R"
mkdir -p "$X" "$R" "$T/classes"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'module-info.class' 'META-INF/versions/*' \
      'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt rejects <id name="x"/>, format= on android: attrs and forward @id references.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$d/res" | sort -u | sed 's#@id/##') || true
    if [ -n "$ids" ]; then
      mkdir -p "$d/res/values"
      { echo '<resources>'; for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } \
        > "$d/res/values/zz_forward_ids.xml"
    fi
    res+=(-S "$d/res")
    pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R" -F "$T/resources.ap_"

B=$T/build-tools
if [ ! -f "$B/kotlin-android-extensions-unshaded.jar" ]; then
  java -cp "$B/asm.jar:$B/asm-commons.jar" build/Unshade.java \
    "$B/kotlin-android-extensions.jar" "$B/kotlin-android-extensions-unshaded.jar"
fi
