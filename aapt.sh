# Unpacks the AARs that Maven copied onto the class paths and links the app's resources with theirs (Debian's aapt)
# into R.java and the resource apk that Robolectric reads.
set -e
t=target; res=""; pk=""
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/r
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  case $a in *monitor*|*espresso*) c=$t/test-classes;; *) c=$t/classes;; esac
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $c
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages ${pk#:} -F $t/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.privalio.gpstracking\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/test-classes/com/android/tools/test_config.properties
