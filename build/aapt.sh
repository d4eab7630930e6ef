#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources for aapt) and runs
# Debian's aapt over src/main/res and the libraries' res: makes R for every package that the
# sources import it from, and the resource apk that Robolectric loads.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
APP_R_PACKAGES="com.evnelio.homeautomation:app:res:core:resources:d.f.b:homeautomation"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
sargs=() pkgs="$APP_R_PACKAGES"
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) dir="$T/aar/$name"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt2-only forms that Debian's aapt (aapt1) rejects
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    sargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${sargs[@]}" --extra-packages "$pkgs" -I "$FW" -F "$T/app.ap_"
