import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data into src/main/resources/data: flat images, the animation
 * streams in AnimatedActor.load's format, the two bitmap fonts in BitmapFont.loadFont's format and
 * silent sound tracks. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final File DIR = new File("src/main/resources/data");
    static final Map<Integer, int[]> sizes = new HashMap<>();

    static void size(int w, int h, int... indices) {
        for (int i : indices) sizes.put(i, new int[] {w, h});
    }

    public static void main(String[] args) throws Exception {
        DIR.mkdirs();
        // the controller's own: digits (10), frame pieces (3), arrow buttons (6)
        size(200, 20, 0);
        size(18, 8, 1);
        size(72, 12, 2);
        // HUD and puzzles
        size(64, 32, 67);            // 65603 settings mode icons (2)
        size(168, 28, 84);           // 65620 group icons (6)
        size(64, 16, 91);            // 65627 reveal effect (4)
        size(14, 14, 94);            // 65630 cursor
        size(16, 24, 101);           // 65637 bar caps (2)
        size(40, 20, 113);           // 65649 splash (2)
        size(68, 34, 134, 135);      // 65670/65671 letter tiles (2)
        size(48, 12, 148);           // 65684 hit and miss bars (2)
        size(128, 32, 124);          // 65660 grade markers (4)
        size(180, 30, 66);           // 65602 clouds (3)
        size(240, 60, 55);           // 65591 far layer
        size(240, 40, 75);           // 65611 near layer
        size(32, 8, 76);             // 65612 sparkles (4)
        size(240, 320, 73, 155);     // backgrounds of scenes 2 and 3
        size(240, 240, 56);          // scene 5 background
        size(240, 100, 31, 34);      // scene 1 and 6 far layers
        size(120, 80, 32);
        size(100, 60, 33);
        size(240, 60, 23, 35);
        size(240, 40, 24);
        size(48, 48, 83);            // 65619 variant 19 head sheet

        writeStream(9, new int[] {10, 11, 12, 13, 14, 15, 16, 17, 123}, 8, 8, null, 16);
        writeStream(20, new int[] {98, 95, 99}, 5, 5, null, 48);
        writeStream(25, new int[] {27, 28, 29, 30}, 4, 4, null, 16);
        int[] scene1 = {54, 42, 43, 44, 136, 137, 138, 149, 150, 151, 129, 130, 80, 81, 82, 40, 41, 89, 125, 90, 126, 144, 145, 146, 147};
        writeStream(21, scene1, 12, 12, null, 48);
        int[] scene1b = new int[26];
        System.arraycopy(scene1, 0, scene1b, 0, 25);
        scene1b[25] = 83;
        writeStream(22, scene1b, 12, 28, "Bighead", 48);
        writeStream(74, new int[] {141, 142, 143, 97, 69}, 4, 4, "Face_blank", 48);
        writeStream(102, new int[] {103, 105, 106, 107, 108, 109, 110, 111, 112, 104}, 1, 1, null, 10);
        writeStream(116, new int[] {115, 114}, 3, 3, null, 16);
        writeStream(154, new int[] {18, 38, 96, 79, 100}, 7, 7, "Weight_barshort", 48);
        writeStream(156, new int[] {96, 100}, 1, 10, null, 12);
        writeStream(118, new int[] {157, 39, 78, 158, 77, 71, 26}, 4, 4, "bike", 48);
        writeStream(117, new int[] {120, 121}, 1, 3, null, 12);
        writeStream(119, new int[] {139}, 1, 3, null, 10);
        writeStream(57, new int[] {62, 60, 64, 48, 52, 63, 65, 61, 59}, 5, 5, "clown_car", 48);
        writeStream(128, new int[] {127}, 1, 1, null, 40);
        writeStream(58, new int[] {48, 46, 47, 49, 50, 51, 53}, 1, 9, null, 12);
        writeStream(131, new int[] {37, 36, 86, 88, 152, 87, 68, 19, 140}, 4, 4, null, 48);
        writeStream(132, new int[] {72}, 1, 1, null, 24);
        writeStream(133, new int[] {153}, 1, 2, null, 240);
        writeStream(92, new int[] {70, 85}, 1, 4, null, 32);

        // every image index that the game loads
        int[] images = {0, 1, 2};
        for (int i : images) image(i);
        for (int i = 10; i < 159; i++) {
            if (i == 20 || i == 21 || i == 22 || i == 25 || i == 57 || i == 58 || i == 74 || i == 92 || i == 102
                    || i == 116 || i == 117 || i == 118 || i == 119 || i == 128 || i == 131 || i == 132 || i == 133
                    || i == 154 || i == 156 || i == 45 || i == 93 || i == 122) continue;
            image(i);
        }
        font(159, 160, new Font(Font.SANS_SERIF, Font.BOLD, 10), new Color(0xf7e846));
        font(161, 162, new Font(Font.SANS_SERIF, Font.BOLD, 16), Color.WHITE);
        midi();
        wav();
    }

    static int colorOf(int i) {
        return Color.HSBtoRGB((i * 37 % 360) / 360f, 0.45f, 0.85f) & 0xffffff;
    }

    static int[] sizeOf(int i) {
        int[] s = sizes.get(i);
        return s != null ? s : new int[] {32, 32};
    }

    static void image(int i) throws IOException {
        int[] s = sizeOf(i);
        BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colorOf(i)));
        g.fillRect(0, 0, s[0], s[1]);
        if (i != 1) {
            g.setColor(new Color(colorOf(i)).darker());
            g.drawRect(0, 0, s[0] - 1, s[1] - 1);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(DIR, "1_" + i));
    }

    /**
     * One piece per sheet (the whole sheet), named after the part where one is asked for; group k
     * places piece k % pieces centred on the actor, and the named part in every group; sequence s
     * shows groups s and s + 1 for 200 ms each.
     */
    static void writeStream(int index, int[] sheetImages, int sequences, int groups, String part, int size) throws IOException {
        for (int img : sheetImages) if (!sizes.containsKey(img)) size(size, size, img);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int n = sheetImages.length;
        out.writeByte(n);
        for (int i = 0; i < n; i++) out.writeUTF("sheet" + i);
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            int[] s = sizeOf(sheetImages[i]);
            out.writeUTF(part != null && i == n - 1 ? part : "piece" + i);
            out.writeByte(i);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(s[0]);
            out.writeShort(s[1]);
            out.writeByte(i);
        }
        out.writeByte(groups);
        for (int k = 0; k < groups; k++) {
            out.writeUTF("group" + k);
            int piece = k % n;
            boolean withPart = part != null && piece != n - 1;
            out.writeShort(withPart ? 6 : 3);
            int[] s = sizeOf(sheetImages[piece]);
            out.writeShort(piece);
            // the falling letters' bubbles hang from their position, the rest are centred on it
            out.writeShort(index == 92 ? 0 : -s[0] / 2 + (k % 3) * 2);
            out.writeShort(index == 92 ? 0 : -s[1] / 2);
            if (withPart) {
                int[] p = sizeOf(sheetImages[n - 1]);
                out.writeShort(n - 1);
                out.writeShort(-p[0] / 2);
                out.writeShort(-s[1] / 2 - p[1]);
            }
        }
        out.writeByte(sequences);
        for (int s = 0; s < sequences; s++) {
            out.writeUTF("sequence" + s);
            out.writeShort(4);
            out.writeShort(s % groups);
            out.writeShort(200);
            out.writeShort((s + 1) % groups);
            out.writeShort(200);
        }
        write("1_" + index, bytes.toByteArray());
    }

    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?-_'/%()*#+";

    /** A sheet of glyphs in a row and its metrics, in BitmapFont.loadFont's layout. */
    static void font(int sheet, int dataIndex, Font font, Color color) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        int width = 0;
        for (char c : CHARS.toCharArray()) width += fm.charWidth(c);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(fm.charWidth(' ') * 2);
        out.writeByte(height);
        out.writeByte(1);
        out.writeByte(CHARS.length());
        out.writeUTF(CHARS);
        int x = 0;
        for (char c : CHARS.toCharArray()) out.writeByte(fm.charWidth(c));
        for (char c : CHARS.toCharArray()) {
            g.drawString("" + c, x, fm.getAscent());
            out.writeShort(x);
            out.writeShort(0);
            x += fm.charWidth(c);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(DIR, "1_" + sheet));
        write("1_" + dataIndex, bytes.toByteArray());
    }

    /** Tracks 0..5: a MIDI file of one silent bar. */
    static void midi() throws IOException {
        byte[] m = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
        for (int i = 0; i < 6; i++) write("0_" + i, m);
    }

    /** Track 6: half a second of silence, 8 kHz, 8 bit, mono. */
    static void wav() throws IOException {
        int n = 4000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) out.writeByte(0x80);
        write("0_6", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(DIR, name))) {
            f.write(data);
        }
    }
}
