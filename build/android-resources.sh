#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (target/classes, or target/test-classes for test-only AARs), and with Debian's aapt makes R from
# the app's resources and target/test-resources.ap_, the resource apk the tests run with, where
# src/test/res is laid over the app's resources.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_dirs=()
packages=()
for scope in main test; do
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$(realpath "$aar")")
      [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
      # Debian's aapt wants ids declared as items.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_dirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
common=(-f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" -A src/main/assets)
aapt package "${common[@]}" -m -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r"
aapt package "${common[@]}" -S src/test/res -S src/main/res "${res_dirs[@]}" -F "$target/test-resources.ap_"
