#!/usr/bin/env bash
# Builds and runs the tests: the whole suite with the Android-like file-system view, then the
# device-security test again with the host's own view (where /bin/su is present).
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/android-view.sh mvn -B test
mvn -B -o surefire:test -Dtest=DeviceSecurityTest
