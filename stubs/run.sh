#!/usr/bin/env bash
# Runs one of the stand-ins in stubs/ with the classpath the build wrote (it builds first when
# there is no build yet; after a change, build with "mvn -B verify" or "mvn -B -DskipTests package"):
#   stubs/run.sh stubs.Launcher --username NAME [--gameDir DIR] [--adminPort N] [--stunPort N]
#   stubs/run.sh stubs.AdminServer [PORT] [DATA_FILE]
#   stubs/run.sh stubs.StunServer [PORT]
# JAVA_OPTS is passed to java (for example -Dselmevex.banRecheckTicks=200).
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -d target/classes ]; then
  mvn -B -q -Dstyle.color=never -DskipTests package >&2
fi
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" "$@"
