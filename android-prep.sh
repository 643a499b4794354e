#!/bin/bash
# Called by Maven (generate-sources) after maven-dependency-plugin copied the AAR files
# into target/aar/main (compile scope) and target/aar/test.  Arg 1: JDK home (jar, jni.h).
# 1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (test AARs -> target/test-classes)
# 2. aapt: app res + every AAR res -> target/resources.ap_ and R.java for app + each AAR package
# 3. gcc: stubs/native/*.c -> target/native/lib<name>.so
set -euo pipefail
cd "$(dirname "$0")"
JDK=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "missing aapt/framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

x() { # x <zip> <dir>: unzip is much faster than one JVM per `jar xf`
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JDK/bin/jar" xf "$1"); fi; }
unjar() { # unjar <dest> <x.aar>: unpack x.aar to x/, then its jars into <dest>
  local d=${2%.aar} j; rm -rf "$d"; mkdir -p "$d"; x "$2" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$1"; done; return 0; }

RES=() PKGS=()
for a in "$T"/aar/main/*.aar; do
  d=${a%.aar}; unjar "$T/classes" "$a"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ] && continue # no resources: no R class needed
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# our sources win over a library's class of the same name (firebase-components' EventBus): the
# unpacked copy is older than our source, so it goes and javac writes ours
find src/main/java -name '*.java' | while read -r j; do
  n=${j#src/main/java/}; n=${n%.java}
  if [ "$T/classes/$n.class" -ot "$j" ]; then rm -f "$T/classes/$n.class" "$T/classes/$n\$"*.class; fi
done
for a in "$T"/aar/test/*.aar; do [ -f "$a" ] && unjar "$T/test-classes" "$a"; done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"

for c in stubs/native/*.c; do
  [ -f "$c" ] || continue; n=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/lib$n.so" "$c"
done
