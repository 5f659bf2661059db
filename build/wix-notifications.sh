#!/bin/sh
# Fetches wix react-native-notifications (served only by the npm registry; it ships Java sources) into
# target/, and writes the BuildConfig its Gradle build would generate. The pom compiles both folders.
set -e
V=5.2.2
D=target/wix-notifications
if [ ! -d "$D/package" ]; then
  mkdir -p "$D"
  (cd "$D" && npm pack --silent "react-native-notifications@$V" >/dev/null && tar xzf "react-native-notifications-$V.tgz")
fi
mkdir -p "$D/gen/com/wix/reactnativenotifications"
printf 'package com.wix.reactnativenotifications;\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n}\n' \
  > "$D/gen/com/wix/reactnativenotifications/BuildConfig.java"
