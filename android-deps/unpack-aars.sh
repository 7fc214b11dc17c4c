#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar/<name>/ and its classes.jar (and libs/*.jar) into
# target/classes, which is this module's jar on the app module's class path.
set -e
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: a jar with nothing but META-INF (support-v4 is such an umbrella)
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x "META-INF/*" -d "$target/classes" || [ $? -eq 11 ]; fi
  done
done
