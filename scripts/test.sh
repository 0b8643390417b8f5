#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric. Maven resolves every dependency before a
# build starts, so the first run writes the AARs' merged classes (target/aar-classes.jar) that the
# second one compiles against (and need not make again); see the profile at the end of pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q generate-sources
mvn -B test -Dandroid.resources.skip=true "$@"
