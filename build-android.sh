#!/usr/bin/env bash
# Run by Maven (generate-sources). Fetches the Android libraries in android-libs.txt, unpacks their classes
# into target/classes (target/test-classes for test ones), and links their resources with src/main/res
# through Debian's aapt2 into R classes and the resource APK that Robolectric loads.
set -euo pipefail
T=target/android
rm -rf $T && mkdir -p $T/lib $T/gen $T/lstar/res/values target/classes target/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"\
      "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libs.txt
  echo '</dependencies></project>'
} > $T/pom.xml
mvn -B -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib

res=() packages=()
while IFS=: read -r g a v t s; do
  out=target/$([ "$s" = test ] && echo test-classes || echo classes)
  if [ "$t" = jar ]; then unzip -qo $T/lib/$a-$v.jar -d $out; continue; fi
  d=$T/lib/$a && unzip -qo $T/lib/$a-$v.aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && [ "$s" != test ] || continue
  # aapt2 of Android 10 knows no <macro> (material >= 1.6): put each value in place of its @macro reference.
  find $d/res -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe 'BEGIN { for (@ARGV) { open F, $_; local $/;
    my $x = <F>; $m{$1} = $2 while $x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
    s/<macro name="[^"]+">[^<]*<\/macro>//g; s/\@macro\/(\w+)/$m{$1}/g'
  # API 29's framework-res lacks what the -v31 and newer folders name.
  rm -rf $d/res/*-v3[1-9]*
  aapt2 compile --dir $d/res -o $T/lib/$a.zip
  res+=(-R $T/lib/$a.zip) && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done < android-libs.txt

# androidx.core names android:attr/lStar (API 31): a stub framework package gives it its real id.
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > $T/lstar/res/values/public.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt2 compile --dir src/main/res -o $T/app.zip
aapt2 link -o $T/app.apk -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
  --manifest src/main/AndroidManifest.xml --java $T/gen --auto-add-overlay "${res[@]}" -R $T/app.zip \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find $T/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.meltetor.mahanmk\n' \
  "$PWD/$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
