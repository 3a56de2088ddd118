#!/bin/bash
# Builds the MIDlet, starts the stand-in server (stubs/) on 127.0.0.1:8765, which program.jad's
# Server-URL names, and opens the MIDlet in MicroEmulator's phone window.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djava.awt.headless=true stubs/StandInServer.java 8765 stubs/standin.txt &
trap 'kill $!' EXIT
until (: > /dev/tcp/127.0.0.1/8765) 2>/dev/null; do sleep 0.5; done
java -Dfile.encoding=ISO-8859-1 -cp "target/program-1.0.0.jar:$(cat target/classpath.txt)" \
	org.microemu.app.Main FW --propertiesjad program.jad
