#!/bin/sh
# Builds the stand-in native libraries (JNI, gcc) from stubs/native/*/ into the folder given.
set -e
out="$1"; mkdir -p "$out"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for dir in stubs/native/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$dir"*.c
done
