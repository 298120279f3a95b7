// Stand-in for OpenCV's Android loader callback org.opencv.android.BaseLoaderCallback (Debian's OpenCV has no
// Android part): on any status but SUCCESS the screen that asked for OpenCV is closed, as nothing can run there.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;

public class BaseLoaderCallback implements LoaderCallbackInterface {
    private final Context context;

    public BaseLoaderCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
