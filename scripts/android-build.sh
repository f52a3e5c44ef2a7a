#!/usr/bin/env bash
# Run by Maven (generate-sources): installs aapt, puts the AARs' classes on the class path and
# compiles the app's resources with theirs into R and a resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# React Native's bridge classes: the AAR inside the npm package
RN=react-native-0.59.10
if [ ! -f $T/aars/com.facebook.react.$RN.aar ]; then
  (cd $T && npm pack -q react-native@0.59.10 >/dev/null && tar xzf $RN.tgz package/android/com/facebook/react/react-native/0.59.10/$RN.aar)
  mv $T/package/android/com/facebook/react/react-native/0.59.10/$RN.aar $T/aars/com.facebook.react.$RN.aar
  rm -rf $T/package $T/$RN.tgz
fi

res=() packages=()
for aar in $T/aars/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case $(basename "$aar") in
    androidx.test.*) classes=$T/test-classes ;;
    *) classes=$T/classes ;;
  esac
  mkdir -p $classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ] && [ "$(basename "$aar")" != "com.facebook.react.$RN.aar" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welvedor.wallet
PROPS
