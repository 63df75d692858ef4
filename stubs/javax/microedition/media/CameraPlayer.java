/*
 * Camera stand-in: MicroEmulator has no camera. Its "preview" shows the picture in the file named
 * by the system property camera.image, and its snapshot is that file's bytes; with no file there,
 * the snapshot fails as a camera would.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player, VideoControl
{
    private final String imageFile;
    private int state = UNREALIZED;

    public CameraPlayer(String imageFile)
    {
        this.imageFile = imageFile;
    }

    private byte[] readImage() throws IOException
    {
        if (imageFile == null)
        {
            throw new IOException("camera.image is not set");
        }
        InputStream in = new FileInputStream(imageFile);
        try
        {
            byte[] data = new byte[in.available()];
            int n = 0;
            while (n < data.length)
            {
                n += in.read(data, n, data.length - n);
            }
            return data;
        }
        finally
        {
            in.close();
        }
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg)
    {
        try
        {
            byte[] data = readImage();
            Image preview = Image.createImage(data, 0, data.length);
            return new ImageItem(null, preview, Item.LAYOUT_CENTER, "camera");
        }
        catch (Exception e)
        {
            return new StringItem(null, "no picture at " + imageFile);
        }
    }

    public void setDisplayLocation(int x, int y) {}

    public void setDisplaySize(int width, int height) {}

    public void setVisible(boolean visible) {}

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        try
        {
            return readImage();
        }
        catch (IOException e)
        {
            throw new MediaException(e.toString());
        }
    }

    // Player

    public Control getControl(String name)
    {
        return name.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public void realize()
    {
        state = REALIZED;
    }

    public void prefetch()
    {
        state = PREFETCHED;
    }

    public void start()
    {
        state = STARTED;
    }

    public void stop()
    {
        state = PREFETCHED;
    }

    public void deallocate()
    {
        state = REALIZED;
    }

    public void close()
    {
        state = CLOSED;
    }

    public int getState()
    {
        return state;
    }

    public long setMediaTime(long now)
    {
        return 0;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {}

    public void addPlayerListener(PlayerListener listener) {}

    public void removePlayerListener(PlayerListener listener) {}
}
