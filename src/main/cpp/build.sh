#!/bin/sh
# Builds <targetdir>/libGameTrack.so against the system's shared OpenCV 4 (the one its Java binding loads).
set -e
out=${1:?usage: build.sh <targetdir>}
src=$(dirname "$0")
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
g++ -O2 -shared -fPIC -std=c++17 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	$(pkg-config --cflags opencv4) "$src"/*.cpp -o "$out/libGameTrack.so" \
	$(pkg-config --libs-only-L opencv4) -lopencv_calib3d -lopencv_imgproc -lopencv_core
