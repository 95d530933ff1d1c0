#!/usr/bin/env bash
# Developer check: compiles main + stubs (and tests with -t) into a private temp folder, so that
# several people can check at once without touching target/. Needs one `mvn -q compile` run first.
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=$(mktemp -d /tmp/devc.XXXXXX)
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
GEN=$OUT/r bash build/resources.sh >$OUT/aapt.log 2>&1 || { cat $OUT/aapt.log; exit 1; }
srcs=$(find src/main/java stubs $OUT/r -name '*.java' 2>/dev/null)
[ "${1:-}" = -t ] && srcs="$srcs $(find src/test/java -name '*.java')"
javac -nowarn -encoding UTF-8 -Xmaxerrs 2000 -d $OUT/classes -cp "target/libclasses:$(cat target/cp.txt)" $srcs 2>&1 | grep -v '^Note:'
echo "classes in $OUT/classes"
