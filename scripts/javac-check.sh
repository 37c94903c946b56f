#!/usr/bin/env bash
# For helpers: compiles the given files against the whole tree into a temporary folder.
cd /work/main
out=$(mktemp -d)
javac -proc:none -nowarn -Xmaxerrs 2000 -encoding UTF-8 -d "$out" \
    -cp "target/classes:$(cat target/cp.txt)" \
    -sourcepath "src/main/java:stubs/java:target/generated-sources/r" "$@" 2>&1 | grep -v '^Note:'
rm -rf "$out"
