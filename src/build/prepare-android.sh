#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has put every AAR of the graph into target/aar. Needs Debian's aapt (aapt2) and unzip.
#   1. classes.jar + libs/*.jar of every AAR  -> target/classes  (javac and surefire see them there)
#   2. aapt2: own res + every AAR's res       -> target/resources.ap_ (Robolectric's binary resources)
#                                               target/generated-sources/r: R.java for our package
#                                               and for every AAR package that has resources
#   3. test_config.properties                 -> target/test-classes/com/android/tools/
set -euo pipefail
base=$1 build=$2 framework=$3
manifest=$base/src/main/AndroidManifest.xml          # the one manifest (library entries written in by hand)
work=$build/android gen=$build/generated-sources/r classes=$build/classes
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$work/aar" "$gen" "$classes" "$build/test-classes/com/android/tools"

packages=""
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$work/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -s "$dir/R.txt" ]; then   # library code refers to <its package>.R: generate that class
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # framework-res.apk is API 29: androidx.core >= 1.7 declares android:lStar (API 31) in a styleable.
    # Keep the styleable field name (ColorStateListItem_android_lStar) with a local attr instead.
    for f in $(grep -rl 'name="android:lStar"' "$dir/res" || true); do
      sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$f"
    done
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
  fi
done

# Link: AAR resources first, then ours (later overlays win).
links=()
for z in "$work"/flat/*.zip; do links+=(-R "$z"); done
aapt2 compile --dir "$base/src/main/res" -o "$work/main.zip"; links+=(-R "$work/main.zip")
extra=$(echo "${packages#:}" | tr ':' '\n' | sort -u | paste -sd: -)
aapt2 link -I "$framework" --manifest "$manifest" --auto-add-overlay "${links[@]}" -A "$base/src/main/assets" \
  --java "$gen" ${extra:+--extra-packages "$extra"} -o "$build/resources.ap_"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_custom_package=$package
android_resource_apk=$build/resources.ap_
android_merged_manifest=$manifest
PROPS
echo "prepare-android: $(ls "$build"/aar/*.aar | wc -l) AARs, R for $(find "$gen" -name R.java | wc -l) packages, manifest $manifest"
