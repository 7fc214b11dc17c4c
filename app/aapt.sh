#!/usr/bin/env bash
# Makes R (in cm.medicine.reminder, cm.medicine.reminder.alarm and each library's package) and the
# resource APK with Debian's aapt, and the test_config.properties that Robolectric reads.
set -e
root=$1 aars=$2 target=$3
res=(-S "$root/src/main/res")
packages=cm.medicine.reminder
for dir in "$aars"/*/; do
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.apk"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=cm.medicine.reminder
PROPS
