#!/usr/bin/env bash
# Called by the build in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR
# that Maven resolved: its classes go to target/classes (the app's) or target/test-classes (the tests'),
# its res/ to Debian's aapt, which writes R for the app and each library package and the resource apk
# that Robolectric loads (named in src/test/resources/com/android/tools/test_config.properties).
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar
res=(-S src/main/res)
packages=
while read -r aar; do
    case "$aar" in *.aar) ;; *) continue ;; esac
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/test-classes
    if tr ':' '\n' < $t/main-aars.txt | grep -qxF "$aar"; then
        out=$t/classes
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done < <(tr ":" "\n" < $t/classpath.txt; echo)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
