#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) after it copied the AAR dependencies to target/aar.
# Unpacks each AAR, puts its classes into target/classes and links its resources with
# src/main/res through Debian's aapt into target/resources.ap_ and the R classes of the AARs'
# packages in target/generated-sources/r. The committed com.belriza.R and androidx.fragment.R
# are compiled as they are, so neither is generated here.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
t="$top/target"
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/generated-sources/r"

res=()
packages=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then
        (cd "$t/classes" && jar xf "$d/classes.jar")
    fi
    if [ -d "$d/res" ]; then
        # Debian's aapt rejects <id name="..."/> in values files.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        if [ "$package" != androidx.fragment ]; then
            packages+=("$package")
        fi
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
rm "$t/generated-sources/r/com/belriza/R.java"
