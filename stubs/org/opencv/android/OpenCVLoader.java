// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader (Debian's OpenCV has no Android part):
// initDebug loads Debian's OpenCV JNI library from java.library.path; there is no OpenCV Manager to ask here,
// so initAsync reports INIT_FAILED.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
