#!/bin/bash
# Unpacks the AARs that Ivy retrieved into target/lib, puts every class on target/classes, and
# makes the resource apk and the libraries' R classes with Debian's aapt. pom.xml runs it.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes
for f in lib/*.aar; do unzip -qo "$f" -d "aar/$(basename "$f" .aar)"; done
# Debian's aapt (API 29) knows neither the <id name=…/> shorthand nor android:lStar.
find aar -path '*/res/values/values.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
for j in lib/*.jar aar/*/classes.jar aar/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes -x module-info.class 'META-INF/versions/*'
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
resources=$(for d in aar/*/res; do echo "-S $d"; done)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r \
    -S ../src/main/res $resources --extra-packages "$packages"
# The app keeps its own R.java; only the libraries' R classes are compiled here.
find r -name R.java ! -path 'r/com/example/irm/*' | xargs javac -nowarn -d classes
