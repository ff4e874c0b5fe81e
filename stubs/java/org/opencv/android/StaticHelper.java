// Stand-in for OpenCV's Android library loader: loads the native OpenCV library that the served
// OpenCV package carries for this machine.
package org.opencv.android;

public class StaticHelper {

    public static boolean initOpenCV(boolean initCuda) {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
