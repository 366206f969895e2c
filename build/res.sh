#!/bin/bash
# Compiles the app's and the AARs' resources with aapt into one table, and puts the AARs'
# classes into target/classes.
set -e
t=target
S=(); P=()
for f in $t/aar/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    # Kotlin finds the libraries' top-level functions through their module files.
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || true
    [ ! -d "$d/res" ] || perl build/aapt-fix.pl "$d/res"
  fi
  [ -d "$d/res" ] || continue
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/generated-sources/r $t/aapt
# Debian's framework-res predates foregroundServiceType="microphone"; aapt reads a copy without it.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F $t/resources.ap_ -J $t/generated-sources/r
rm $t/generated-sources/r/com/zendafen/mozhi/R.java
