#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# the AARs' classes into target/classes (test AARs into target/test-classes), compiles the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_ and compiles the
# generated R classes. Skipped when nothing it reads changed since its last run.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.example.nfcgemini25
STAMP=$T/.prepared
if [ -f $STAMP ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml build -newer $STAMP | head -n 1)" ]; then
  exit 0
fi
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes

for aar in $T/test-aars/*.aar; do
  d=$T/aar/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/test-classes
done

packages=()
resdirs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for lib in "$d"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $T/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # Rewrites of what aapt v1 (API 29) can't read in the libraries' resources.
    rm -rf "$d"/res/*-v31
    find "$d/res" -name '*.xml' -exec sed -i \
      -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' \
      -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets -I $FW -J $T/gen -F $T/resources.ap_ --custom-package $APP_PACKAGE \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Without comments javac takes a third of the time; the dropped lStar lines leave
# ColorStateListItem_android_lStar missing, which Toolbar reads: it gets the index of app:lStar.
find $T/gen -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs;
  s#(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)#$1 public static final int ColorStateListItem_android_lStar=$2;#' {} +
find $T/gen -name R.java > $T/gen/sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen/sources.txt
touch $STAMP
