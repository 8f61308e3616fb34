#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX and other AARs, puts their classes
# into target/classes, links the app's and the AARs' resources with Debian's aapt2 into the R classes
# (target/generated-sources/r) and the resource APK (target/app.ap_), and writes the settings that
# Robolectric's binary resource mode reads.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.welrovan.smart.android.beta
# R packages the code imports besides the app's own; those whose R.java is in the tree are not generated.
pkgs="$app_pkg.snakegame:$app_pkg.dytheme:$app_pkg.theme:com.android.launcher3"
keep_source_r=" androidx.recyclerview com.welrovan.smart.android.beta.widget com.welrovan.smart.android.beta.wallpaperpicker com.welrovan.smart.android.news "

rm -rf "$t/aar" "$t/generated-sources/r" "$t/res-flat"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/res-flat" "$t/test-classes/com/android/tools"
res_args=()
for a in "$t"/aars/*.aar; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    # Kotlin module files let kotlinc see the top-level functions of -ktx AARs (e.g. SharedPreferences.edit {}).
    [ -f "$j" ] && { unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$t/classes" 2>/dev/null || true; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$t/res-flat/$n.zip"
    res_args+=(-R "$t/res-flat/$n.zip")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$keep_source_r" in *" $p "*) ;; *) case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac;; esac
  fi
done
# The app's own resources come last, so they win over the libraries'.
aapt2 compile --dir "$base/src/main/res" -o "$t/res-flat/app.zip"
res_args+=(-R "$t/res-flat/app.zip")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# The R.java files kept as source hold fixed numbers: each of their names gets that number here too.
python3 "$base/tools/pin-ids.py" "$base/src/main/java" "$app_pkg" $keep_source_r > "$t/stable-ids.txt"
aapt2 link -o "$t/app.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --java "$t/generated-sources/r" \
  --auto-add-overlay --stable-ids "$t/stable-ids.txt" --extra-packages "$pkgs" "${assets[@]}" "${res_args[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$app_pkg
PROPS
