#!/usr/bin/env bash
# Prepara lo que Gradle haría en un proyecto Android: desempaqueta los AAR que
# copió Maven (clases a target/classes, recursos aparte) y compila con aapt los
# recursos de la app, de Capacitor y de cada AAR en target/resources.ap_, con
# sus clases R en target/generated-sources/r. Lo llama Maven en «initialize».
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

recursos=(-S src/main/res -S "$CAP/res")
paquetes=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 no acepta <id name="x"/>, solo <item type="id" name="x"/>.
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    recursos+=(-S "$d/res")
    paquetes+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# framework-res de Debian (API 29) no tiene android:lStar (API 31), que usa
# androidx.core: un paquete «android» mínimo lo declara con su id de API 35.
L=$T/lstar
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${recursos[@]}" -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$L/lstar.apk" \
  -J "$T/generated-sources/r" --custom-package com.caldatro.app.aapt \
  --extra-packages "$paquetes" -F "$T/resources.ap_" 2>&1 \
  | { grep -vE "beyond type entryCount|entry count inconsistent" || true; }  # avisos del lStar añadido

# Robolectric lee de aquí el manifiesto y los recursos compilados.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
