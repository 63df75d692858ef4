/*
 * Stand-in for JSR-135's Manager, shadowing MicroEmulator's (this folder comes first on the class
 * path): "capture://video" gives the camera stand-in, CameraPlayer, which MicroEmulator lacks; sound
 * streams are handed on to MicroEmulator's own MIDI and sampled-audio players.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator.startsWith("capture://video"))
        {
            return new CameraPlayer(System.getProperty("camera.image"));
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        Player player;
        if (type.equals("audio/midi"))
        {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        else if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        }
        else
        {
            throw new MediaException("no player for " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
