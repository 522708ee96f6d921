#!/usr/bin/env bash
# Runs one of the stand-ins in stubs/ with the classpath the build wrote (build first with
# "mvn -B verify" or "mvn -B -DskipTests package"):
#   stubs/run.sh stubs.Launcher --username NAME [--gameDir DIR] [--adminPort N] [--stunPort N]
#   stubs/run.sh stubs.AdminServer [PORT] [DATA_FILE]
#   stubs/run.sh stubs.StunServer [PORT]
# JAVA_OPTS is passed to java (for example -Dselmevex.banRecheckTicks=200).
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -d target/classes ]; then
  echo "stubs/run.sh: build first: mvn -B -DskipTests package" >&2
  exit 1
fi
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" "$@"
