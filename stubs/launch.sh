#!/usr/bin/env bash
# Start helper for trying the launcher on this machine: lays out a sample application folder
# (only the files it lacks, so a second start in the same folder works) and starts the launcher
# in it as a macOS user would. The application started is the stand-in in stubs/app.
# Usage, after mvn -B package: bash stubs/launch.sh FOLDER
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1/lib"
cd "$1"
if [ ! -f MaxLocalApp.jar ] || [ ! -f lib/sample.jar ]; then
	tmp=$(mktemp -d)
	javac -d "$tmp/app" "$root/stubs/app/de/eq3/max/MaxLocalAppStarter/Application.java"
	echo "sample library" > "$tmp/sample.txt"
	[ -f MaxLocalApp.jar ] || jar cf MaxLocalApp.jar -C "$tmp/app" .
	[ -f lib/sample.jar ] || jar cf lib/sample.jar -C "$tmp" sample.txt
	rm -rf "$tmp"
fi
[ -f version.txt ] || echo 1.0 > version.txt
if [ ! -f digest.txt ]; then
	for f in version.txt MaxLocalApp.jar lib/sample.jar; do
		echo "$f=$(md5sum < "$f" | cut -d ' ' -f 1)"
	done > digest.txt
	echo "digest.txt=$(cat version.txt)" >> digest.txt
fi
exec java -Dos.name="Mac OS X" -Dsun.awt.fontconfig="$root/stubs/fontconfig.properties" -jar "$root/target/max-runtime.jar"
