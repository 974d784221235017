#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run for one module (see pom.xml):
# - puts the classes of the AARs that copy-dependencies left in target/aar on the class path,
# - makes with Debian's aapt the module's R, the R class of every AAR package with resources
#   (with the same ids) and the resource apk, and tells Robolectric where they are,
# - builds the native SDK library's stand-in, stubs/native, as target/native/libEOSSDK.so.
# Usage: android-build.sh MODULE_DIR JAVA_HOME FRAMEWORK_RES_APK
set -euo pipefail
module=$1
java_home=$2
framework_res=$3
target=$module/target

unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools" "$target/native"

res_dirs=()
[ -d "$module/src/main/res" ] && res_dirs+=(-S "$module/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
	dir=$unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
	done
	if [ -d "$dir/res" ]; then
		# This aapt wants <item type="id" name="x"/> where some AARs write <id name="x"/>.
		find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		res_dirs+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$module/src/main/AndroidManifest.xml" "${res_dirs[@]}" \
	${extra_packages:+--extra-packages "$extra_packages"} \
	-I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evrivel.mobile.eossdk
PROPERTIES

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$target/native/libEOSSDK.so" "$module/../stubs/native/eossdk_stub.c"
