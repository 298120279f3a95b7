// Stand-in for OpenCV's Android loader callback org.opencv.android.LoaderCallbackInterface (Debian's OpenCV has
// no Android part): the status codes and the callback that OpenCVLoader reports to.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
