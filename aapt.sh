#!/bin/bash
# mvn 在 generate-sources 调用：解包 target/aar 中的 AAR（类放进 target/classes），
# 用 aapt 由 src/main/res、各 AAR 的 res 和 assets 生成 R 与 target/resources.ap_，再编译 R。
set -e
cd target
mkdir -p classes r
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p $dir && (cd $dir && jar xf ../../$aar)
  [ -f $dir/classes.jar ] && (cd classes && jar xf ../$dir/classes.jar)
  if [ -d $dir/res ]; then
    # aapt 1 不认 <id name="x"/>，改成同义的 <item type="id" name="x"/>
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $dir/res/values/values.xml 2>/dev/null || true
    res+=(-S $dir/res) pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
