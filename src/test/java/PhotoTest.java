import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PhotoTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
        System.setProperty("camera.image", "stubs/camera.jpg");
    }

    private static void waitForState(int state) throws Exception
    {
        for (int i = 0; i < 100 && GameController.state != state; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(state, GameController.state);
    }

    /** The file connections that MicroEmulator's JSR-75 connector holds open. */
    private static int openConnections() throws Exception
    {
        Object connector = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///c:/");
        java.lang.reflect.Field open = connector.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((java.util.List) open.get(connector)).size();
    }

    /** Takes a picture with the camera stand-in, as its capture command does. */
    private static void capture() throws Exception
    {
        assertNotNull(CameraCapture.instance);
        CameraCapture.instance.commandAction(CameraCapture.command, CameraCapture.form);
        for (int i = 0; i < 100 && CameraCapture.instance != null; i++)
        {
            Thread.sleep(50);
        }
    }

    @Test
    public void exifThumbnailIsReadFromTheJpeg() throws Exception
    {
        byte[] jpeg = Files.readAllBytes(new File("stubs/photos/portrait.jpg").toPath());
        PhotoLoader.parseJpeg(new DataInputStream(new ByteArrayInputStream(jpeg)));
        byte[] thumb = PhotoLoader.thumbData;
        PhotoLoader.thumbData = null;
        Image image = Image.createImage(thumb, 0, thumb.length);
        assertEquals(120, image.getWidth());
        assertEquals(160, image.getHeight());

        // a JPEG with no EXIF block has no thumbnail
        byte[] plain = Files.readAllBytes(new File("stubs/camera.jpg").toPath());
        PhotoLoader.parseJpeg(new DataInputStream(new ByteArrayInputStream(plain)));
        assertNull(PhotoLoader.thumbData);

        // after that thumbnail, a JPEG whose EXIF block holds only an orientation tag has none
        byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
            1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
        byte[] tagged = new byte[plain.length + exif.length];
        System.arraycopy(plain, 0, tagged, 0, 2);
        System.arraycopy(exif, 0, tagged, 2, exif.length);
        System.arraycopy(plain, 2, tagged, 2 + exif.length, plain.length - 2);
        Files.write(new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/oriented.jpg").toPath(), tagged);
        assertNull(PhotoLoader.loadThumbnail("file:///c:/oriented.jpg"));
    }

    @Test
    public void photoFromTheFolderOpensTheSettingsScreenAndItsKeysMoveAndResizeTheCircle() throws Exception
    {
        int connections = openConnections();
        GameController.showMenu(GameController.photoMenu);
        MidletHost.choose(47);
        assertEquals("portrait.jpg", GameController.photoList[1]);
        MidletHost.key(-5);
        assertEquals(GameController.STATE_SETTINGS, GameController.state);
        // the folder and the photo were closed after reading
        assertEquals(connections, openConnections());
        assertEquals(240, TrigTables.bigHeadImage.width);

        int radius = TrigTables.ballRadius;
        int x = TrigTables.ballX;
        MidletHost.key(-1);
        assertEquals(radius + 1, TrigTables.ballRadius);
        assertEquals(x - 1, TrigTables.ballX);
        MidletHost.key(-2);
        MidletHost.key(-2);
        assertEquals(TrigTables.ballPadding, TrigTables.ballRadius);
        MidletHost.key(-5);
        x = TrigTables.ballX;
        int z = TrigTables.ballY;
        MidletHost.key(-3);
        MidletHost.key(-2);
        assertEquals(x - 1, TrigTables.ballX);
        assertEquals(z + 1, TrigTables.ballY);
        TrigTables.ballX = 0;
        MidletHost.key(-3);
        assertEquals(0, TrigTables.ballX);

        MidletHost.key(-6);
        assertSame(GameController.restartMenu, GameController.currentMenu);
        MidletHost.choose(61);
        assertEquals(GameController.STATE_SETTINGS, GameController.state);
    }

    @Test
    public void cameraPhotoAndBackdropLeadToARoundWithThePhotoHead() throws Exception
    {
        GameController.showMenu(GameController.photoMenu);
        MidletHost.choose(46);
        capture();
        waitForState(GameController.STATE_SETTINGS);
        assertEquals(320, TrigTables.bigHeadImage.height);
        MidletHost.key(-6);
        MidletHost.choose(59);
        MidletHost.choose(63);
        assertTrue(GameController.captureSecond);
        capture();
        waitForState(GameController.STATE_GAME);
        assertEquals(19, TrigTables.variant);
        assertEquals(1, GameController.game.screenId);
        assertNotNull(TrigTables.menuBackdrop);
        TrigTables game = GameController.game;
        assertTrue(game.headPiece >= 0);
        assertTrue(game.player.visible);
        // the head is the circle cut from the first photo: corners transparent, centre opaque
        Sprite head = game.bigHeadSprite;
        assertEquals(game.player.maskWidth, head.maskWidth);
        assertEquals(0, head.buffer[0] >>> 24);
        assertEquals(0, head.buffer[head.buffer.length - 1] >>> 24);
        assertEquals(255, head.buffer[head.maskWidth * (head.maskHeight / 2) + head.maskWidth / 2] >>> 24);
        MidletHost.untilPhase(0, 100);
        MidletHost.frames(5);
    }

    @Test
    public void failedCaptureReturnsToThePhotoMenuWithAMessage() throws Exception
    {
        System.setProperty("camera.image", "stubs/missing.jpg");
        GameController.showMenu(GameController.photoMenu);
        MidletHost.choose(46);
        capture();
        waitForState(GameController.STATE_MENU);
        MidletHost.frames(1);
        assertEquals(GameController.strings[32], GameController.currentMenu[0]);
        MidletHost.key(-5);
        assertSame(GameController.photoMenu, GameController.currentMenu);
    }
}
