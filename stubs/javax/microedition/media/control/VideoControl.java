/*
 * Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator does
 * not ship: only the members that CameraCapture calls, so the camera screen compiles and runs.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
