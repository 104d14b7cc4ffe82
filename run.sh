#!/usr/bin/env bash
# Installs what the build needs, starts the OSS and backend stand-in (stubs/OssServer.java),
# then runs every test (./run.sh test) or the example that plays React Native's part
# (./run.sh example).
set -euo pipefail
cd "$(dirname "$0")"
B=build
mkdir -p $B/libs $B/aar

# aapt, Android's framework resources and unzip, from Debian's packages
if ! { command -v aapt && command -v unzip; } >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# React Native's Android classes, from the npm registry's tarball
if [ ! -f $B/libs/react-native.jar ]; then
    (cd $B && npm pack -q react-native@0.57.8 >/dev/null)
    tar xzf $B/react-native-0.57.8.tgz -C $B --strip-components=7 \
        package/android/com/facebook/react/react-native/0.57.8/react-native-0.57.8.aar
    unzip -p $B/react-native-0.57.8.aar classes.jar > $B/libs/react-native.jar
fi

# Maven puts no AAR on a class path: take each one's classes.jar
for artifact in com.android.support:support-compat:28.0.0 com.aliyun.dpa:oss-android-sdk:2.9.21 \
        androidx.test:monitor:1.8.0; do
    name=$(echo $artifact | cut -d: -f2)
    if [ ! -f $B/libs/$name.jar ]; then
        mvn -q dependency:copy -Dartifact=$artifact:aar -DoutputDirectory=$B/aar
        unzip -p $B/aar/$name-*.aar classes.jar > $B/libs/$name.jar
    fi
done

# The app's manifest and resources, as Robolectric reads them
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $B/resources.ap_

# The stand-in's certificate, and a trust store that holds it
if [ ! -f $B/truststore.p12 ]; then
    keytool -genkeypair -keystore $B/server.p12 -storepass changeit -alias server -keyalg RSA \
        -validity 3650 -dname CN=stand-in -ext SAN=dns:backend.example,dns:oss-cn-hangzhou.aliyuncs.com,dns:on-bkt-vis.oss-cn-hangzhou.aliyuncs.com
    keytool -exportcert -keystore $B/server.p12 -storepass changeit -alias server -file $B/server.cer
    keytool -importcert -noprompt -keystore $B/truststore.p12 -storepass changeit -alias server -file $B/server.cer
fi

rm -rf $B/oss
java stubs/OssServer.java $B/server.p12 changeit $B/oss &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done

case "${1:-test}" in
    test) mvn -q test ;;
    example) mvn -q test -Dtest=ReactNativeExample -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: $0 [test|example]" >&2; exit 2 ;;
esac
