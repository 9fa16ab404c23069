#!/bin/sh
# Run by pom.xml (antrun, generate-sources) once maven-dependency-plugin has listed every AAR
# in target/aars. Unpacks the AARs, puts their classes.jar contents on the class path
# (target/classes), compiles app + library res/ with Debian's aapt v1 (API 29) into R classes
# and target/app.ap_, and points Robolectric (binary resources) at them.
# Needs: apt-get install aapt android-framework-res (and unzip, javac).
set -e
T=target
rm -rf $T/aar $T/classes $T/r
mkdir -p $T/aar $T/r $T/test-classes/com/android/tools
for a in $(tr : ' ' < $T/aars); do
  d=$T/aar/$(basename $a .aar) && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
done
# aapt v1 knows neither <id name=".."/> nor a format on an android: attr (constraintlayout 2.1+),
# nor a forward reference @id/x to an id made later in the same layout (material)
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' $T/aar/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' $T/aar/*/res/layout*/*.xml
S=$(for d in $T/aar/*/res; do printf ' -S %s' $d; done)
P=$(for d in $T/aar/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S --extra-packages $P -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $PWD/$T/app.ap_ \
  > $T/test-classes/com/android/tools/test_config.properties
