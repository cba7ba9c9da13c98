#!/bin/bash
# Unpacks each AAR that Maven copied, puts its classes on the class path (target/classes; androidx.test's in
# target/test-classes), then runs aapt over the app's res/ and every library's res/: R for the app
# and each library package, the resource apk, and the config through which Robolectric reads them.
set -e
T=target
res=(-S src/main/res)
pkgs=()
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/*.aar; do
    d=${a%.aar}
    rm -rf $d && unzip -qo $a -d $d
    out=$T/classes
    case $(basename $d) in androidx.test.*) out=$T/test-classes ;; esac
    for j in $d/classes.jar $d/libs/*.jar; do
        # unzip's 11: the jar holds nothing outside META-INF
        [ ! -f "$j" ] || unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]
    done
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.caldatix.saltuapp
PROPS
