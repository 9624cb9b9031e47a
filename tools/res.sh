#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries' AARs (classes onto
# the class path, res for aapt), makes values/public.xml from the committed R.java so that its ids
# keep their values, and links the resources with Debian's aapt for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aars $t/classes $t/test-classes $t/res/public/values
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r

# $1: list of AARs (Maven's class path form), $2: where their classes go. Prints each res dir.
unpack() {
  local aar dir
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$t/aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      # Debian's aapt (API 29) rejects four forms in these resources: rewrite them in place.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
      if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar"); fi
    fi
    [ -d "$dir/res" ] && echo "$dir"
  done
}
main=$(unpack $t/aars.txt $t/classes)
unpack <(tr ':' '\n' < $t/test-aars.txt | grep -vxF -f <(tr ':' '\n' < $t/aars.txt) | paste -sd:) \
  $t/test-classes > /dev/null

# values/public.xml: each R.java name that src/main/res defines keeps its committed id.
public=$t/res/public/values/public.xml
{
  echo '<resources>'
  awk '/static final class/ {type=$5} /public static int/ {sub(";", "", $6); print type, $4, $6}' \
    src/main/java/dev/nornedex/client/R.java |
  while read -r type field id; do
    name=$field
    [ "$type" = style ] && name=${field//_/.}
    if [ "$type" = id ]; then
      echo "  <item type=\"id\" name=\"$name\"/>"
    elif ! compgen -G "src/main/res/$type*/$name.*" > /dev/null &&
         ! grep -rqs "<$type name=\"$name\"" src/main/res/values; then
      continue
    fi
    printf '  <public type="%s" name="%s" id="0x%x"/>\n' "$type" "$name" "$id"
  done
  echo '</resources>'
} > $public

# Debian's aapt (API 29) does not know API 34's foregroundServiceType "specialUse": it links a copy
# without it; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/res/AndroidManifest.xml
packages=$(for d in $main; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/res/AndroidManifest.xml -I $fw \
  -S src/main/res -S $t/res/public $(for d in $main; do echo "-S $d/res"; done) \
  -J $t/generated-sources/r -F $t/res/resources.ap_ --extra-packages "$packages"
# The committed R.java is the app's R.
rm $t/generated-sources/r/dev/nornedex/client/R.java
