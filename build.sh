# Run by Maven before compiling: fetches the Android libraries listed in deps.txt (as Gradle would,
# one version each and no transitive look-ups), puts their classes in target/classes and has aapt
# build the resources and the R classes of the app, Capacitor and each library.
set -e
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/gen
if [ ! -d $T/libs ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < deps.txt
    echo '</dependencies></project>'
  } > $T/libs.xml
  mvn -q -f $T/libs.xml dependency:copy-dependencies -DoutputDirectory=libs
  for f in $T/libs/*.jar; do (cd $T/classes && jar xf $f); done
  for f in $T/libs/*.aar; do
    d=$T/aar/$(basename $f .aar)
    mkdir -p $d && (cd $d && jar xf $f)
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && jar xf $j); done
  done
  # aapt v1 (Android 10) reads neither the <id name=".."/> shorthand nor the API 31 attribute lStar.
  sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/' $T/aar/*/res/*/*.xml
fi
pk=com.getcapacitor.android
for d in $T/aar/*; do
  [ -d $d/res ] && S="$S -S $d/res" && pk=$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $CAP/res $S -A src/main/assets -A $CAP/assets --extra-packages $pk -J $T/gen -F $T/resources.ap_
# The committed R.java holds the app's own ids.
rm $T/gen/br/com/jalledor/financas/R.java
