#!/usr/bin/env bash
# Starts the backend stand-in and runs the app in Robolectric as a device would (stubs/host/DeviceHost.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q generate-sources
mvn -B -q test -Dandroid.resources.skip=true -Dtest=DeviceHost -Dsurefire.failIfNoSpecifiedTests=false
