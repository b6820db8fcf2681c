#!/usr/bin/env bash
# The Android part of the Maven build (no Android SDK, no Gradle): puts the AARs' classes on the
# class path, packages the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ for Robolectric, writes the libraries' R classes, and writes BuildConfig
# from the checked-in file with API_BASE_URL taken from the Maven property api.base.url.
# Usage: scripts/android.sh main API_BASE_URL | scripts/android.sh test
set -euo pipefail
cd "$(dirname "$0")/.."
t=target

# Unpacks each AAR of folder $1 into target/aar/NAME and its jars' classes into folder $2.
unpack() {
  for aar in "$1"/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

if [ "$1" = test ]; then
  rm -rf $t/test-classes && mkdir -p $t/test-classes
  unpack $t/aars/test $t/test-classes
  exit 0
fi

rm -rf $t/classes $t/aar $t/res-ids $t/generated-sources/r $t/generated-sources/buildconfig
mkdir -p $t/classes $t/res-ids/values $t/generated-sources/r $t/generated-sources/buildconfig/com/evdania/foodclient
unpack $t/aars/main $t/classes

# The checked-in R.java keeps its ids: one <public> entry a field.
awk 'BEGIN { print "<resources>" }
  /static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(";", "", id); if (type == "style") gsub("_", ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id }
  END { print "</resources>" }' src/main/java/com/evdania/foodclient/R.java > $t/res-ids/values/public.xml

# aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (newer than its platform).
res=() packages=()
for dir in $t/aar/*/; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S $t/res-ids -S src/main/res "${res[@]}" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
rm $t/generated-sources/r/com/evdania/foodclient/R.java

sed "/API_BASE_URL =/{n;s|\".*\"|\"$2\"|}" src/main/buildconfig/com/evdania/foodclient/BuildConfig.java \
  > $t/generated-sources/buildconfig/com/evdania/foodclient/BuildConfig.java
