#!/usr/bin/env bash
# Developer aid (not part of the build): quick javac check of some files against the prepared class path.
#   bash src/build/check-compile.sh --r          relink R after res/ changes
#   bash src/build/check-compile.sh Foo.java...   compile those files (others are pulled from the source path)
set -uo pipefail
cd "$(dirname "$0")/../.."
if [ "${1:-}" = "--r" ]; then
  exec 9>/tmp/check-compile.lock; flock 9
  w=target/android; out=$(mktemp -d)
  aapt2 compile --dir src/main/res -o "$out/main.zip" || exit 1
  links=(); for z in $w/flat/*.zip; do links+=(-R "$z"); done
  extra=$(cat $w/extra-packages 2>/dev/null || true)
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" -R "$out/main.zip" --java "$out/r" ${extra:+--extra-packages "$extra"} -o "$out/res.ap_" || exit 1
  mkdir -p target/generated-sources/r && cp -r "$out/r/." target/generated-sources/r/ && echo "R relinked"
  exit 0
fi
out=$(mktemp -d)
javac -nowarn -proc:none -d "$out" -cp "target/classes:$(cat target/classpath.txt)" \
  -sourcepath src/main/java:stubs:target/generated-sources/r "$@" 2>&1 | grep -v "^Note:" | head -150
rm -rf "$out"
