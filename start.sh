#!/bin/sh
# The start: builds Book if needed and opens it in the MicroEmulator window. The phone's file
# system is the folder "phone" here (property phone.fs), with its storage folders a/Misc and
# a/Text. Extra arguments go to the java command line before the main class, e.g. -Dphone.fs=dir.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PHONE=phone
for arg in "$@"; do
  case "$arg" in -Dphone.fs=*) PHONE="${arg#-Dphone.fs=}" ;; esac
done
mkdir -p "$PHONE/a/Misc" "$PHONE/a/Text"
exec java -Dcom.siemens.OSVersion=11 -Dphone.fs="$PHONE" "$@" \
  -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --appclassloader system --propertiesjad Book.jad Book
