#!/usr/bin/env bash
# The Android steps that pom.xml hands to this script, as no Maven plugin here does them: unpack the
# AARs, link the resources with aapt (which makes R), and compile the Kotlin sources with kotlinc and
# its kotlin-android-extensions plugin (synthetic views, @Parcelize).
# Usage (from the pom): android-build.sh main|test CLASSPATH KOTLINC_CLASSPATH M2_REPO KOTLIN_VERSION ANDROID_ALL
set -euo pipefail
mode=$1 cp=$2 kotlinc_cp=$3 m2=$4 kotlin=$5 T=$PWD/target
# android-all's .kotlin_module files carry newer Kotlin metadata than this kotlinc reads.
cp=${cp//$m2\/$6/$T/android-all.jar}
[ -f "$T/android-all.jar" ] || { cp "$m2/$6" "$T/android-all.jar"; zip -qd "$T/android-all.jar" 'META-INF/*.kotlin_module'; }

kotlinc() { # output dir, class path, sources
    local out=$1 classpath=$2; shift 2
    rm -rf "$out"
    java -cp "$kotlinc_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -nowarn \
        -Xnullability-annotations=@android.annotation:warn \
        -Xplugin="$m2/org/jetbrains/kotlin/kotlin-android-extensions/$kotlin/kotlin-android-extensions-$kotlin.jar" \
        -P "plugin:org.jetbrains.kotlin.android:package=com.zaltebex.apkxlite,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res,plugin:org.jetbrains.kotlin.android:experimental=true" \
        -cp "$classpath" -d "$out" "$@"
}

if [ "$mode" = main ]; then
    rm -rf "$T/aar" "$T/gen" "$T/r-classes"
    mkdir -p "$T/aar" "$T/gen" "$T/r-classes" "$T/classes"
    jars= res= pkgs=
    for a in "$T"/aars/main/*.aar; do
        d=$T/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && jars+=:$j; done
        if [ -d "$d/res" ]; then
            res+=" -S $d/res"
            # aapt1 reads <id name="x"/> only as <item type="id" name="x"/>.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        fi
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
        -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" --extra-packages "${pkgs#:}" -F "$T/resources.ap_"
    javac -nowarn -d "$T/r-classes" $(find "$T/gen" -name '*.java')
    kotlinc "$T/kotlin-classes" "$T/r-classes$jars:$cp" src/main/java
    cp -r "$T/r-classes/." "$T/kotlin-classes/." "$T/classes/"
    for j in ${jars//:/ }; do unzip -qo "$j" -d "$T/classes"; done
else
    mkdir -p "$T/test-classes/com/android/tools"
    for a in "$T"/aars/test/*.aar; do
        d=$T/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
    done
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zaltebex.apkxlite\n' \
        "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
    kotlinc "$T/test-kotlin-classes" "$(tr : '\n' <<< "$cp" | grep -v test-parameter-injector | paste -sd:)" src/test/java
    cp -r "$T/test-kotlin-classes/." "$T/test-classes/"
fi
