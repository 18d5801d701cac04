#!/bin/sh
# One command from a clean checkout: Debian's aapt when missing, the AARs' classes + R.java +
# resources.ap_ (tools/aar.py), then Maven's tests. Extra arguments go to Maven, e.g. -Dtest=StartTest.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
python3 tools/aar.py
exec mvn -B -q test "$@"
