#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs onto the class path, makes R
# and the resource APK with Debian's aapt, writes Robolectric's test config and the key of the site
# stand-in under stubs/.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$x/res" ]; then
        # aapt v1 knows neither <id name=…> nor attributes newer than its framework (API 29).
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$x/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done
rm -f $t/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenralia.floattimer
EOF
[ -f $t/timer-site.p12 ] || keytool -genkeypair -keystore $t/timer-site.p12 -storepass changeit \
    -alias timer-site -keyalg RSA -validity 3650 -dname CN=timer-site.example \
    -ext SAN=dns:timer-site.example >/dev/null 2>&1
