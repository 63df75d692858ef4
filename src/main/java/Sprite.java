import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image wrapper that can also stand for a sub-rectangle of a shared image, selected by the x and y
 * origin.
 */
public final class Sprite
{
    private Image image;
    private int x;
    private int y;
    public short width;
    public short height;
    public int[] pixels;
    public int maskWidth;
    public int maskHeight;
    public int[] buffer;
    public Image maskImage;

    public Sprite(byte[] bytes)
    {
        loadImage(bytes);
    }

    private void loadImage(byte[] bytes)
    {
        try
        {
            // A decode failure is swallowed, leaving image null and width and height zero.
            image = Image.createImage(bytes, 0, bytes.length);
            width = (short)image.getWidth();
            height = (short)image.getHeight();
        }
        catch (Exception e) {}
    }

    /**
     * Shares the base image rather than copying it; x and y give the region's top-left inside that
     * image.
     */
    public Sprite(Sprite base, int x, int y, int width, int height)
    {
        this.width = (short)width;
        this.height = (short)height;
        image = base.image;
        this.x = x;
        this.y = y;
    }

    public final Sprite[] splitByWidth(int cols)
    {
        // cols is the number of tiles; their width is passed to splitGrid as the cell width.
        int tileWidth = width / cols;
        return splitGrid(tileWidth, height);
    }

    /**
     * Cell sizes are in pixels: a 64x32 sprite split 16x16 gives i = 4, j = 2, so 8 tiles.
     */
    public final Sprite[] splitGrid(int cellWidth, int cellHeight)
    {
        int i = width / cellWidth;
        int j = height / cellHeight;
        Sprite[] sprites = new Sprite[i * j];

        for (int k = 0, y2 = 0; y2 < j; y2++)
            for (int x2 = 0; x2 < i; x2++)
            {
                sprites[k++] = new Sprite(this, x2 * cellWidth, y2 * cellHeight, cellWidth, cellHeight);
            }

        return sprites;
    }

    public final void drawClipped(Graphics g, int x, int y)
    {
        g.setClip(x, y, width, height);
        // Shifting by the region origin lines the wanted region up with the clip rectangle; 20 is
        // TOP|LEFT anchoring.
        g.drawImage(image, x - this.x, y - this.y, 20);
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        // Draws without setting a clip, so the caller's clip decides how much of the shared image
        // shows.
        g.drawImage(image, x - this.x, y - this.y, 20);
    }

    /**
     * Copies the region at sx,sy, scales it to w by h, and makes the corners outside an inscribed
     * circle transparent.
     */
    public final void buildMask(int sx, int sy, int w, int h)
    {
        pixels = new int[width * height];
        buffer = new int[w * h];
        maskWidth = w;
        maskHeight = h;
        maskImage = Image.createImage(w, h);
        Graphics g = maskImage.getGraphics();
        g.setColor(0x0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        // A white outline on black marks the circle edge; row scans below stop at the first
        // non-black pixel.
        g.drawArc(0, 0, w - 1, h - 1, 0, 360);
        // Reads width x height pixels starting at sx,sy, so that rectangle must lie inside the
        // image.
        image.getRGB(pixels, 0, width, sx, sy, width, height);
        blitScaled(pixels, width, height, buffer, maskWidth, maskHeight, maskWidth, maskHeight, 0, 0);
        pixels = null;
        int[] p = new int[w * h];
        maskImage.getRGB(p, 0, w, 0, 0, w, h);

        // Make the pixels outside the circle transparent, scanning in from both edges of each row.
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w / 2; i++)
                if ((p[i + j * w] & 0xffffff) == 0)
                {
                    // Clearing the top byte zeroes alpha while keeping the colour; the mirrored
                    // pixel is cleared too, so the mask is symmetric.
                    buffer[i + j * w] &= 0xffffff;
                    buffer[(w - 1) - i + j * w] &= 0xffffff;
                }
                else
                {
                    break;
                }

        maskImage = null;
    }

    public final void drawBuffer(Graphics g, int x, int y)
    {
        // The true argument makes drawRGB honour the alpha cleared by buildMask.
        g.drawRGB(buffer, 0, maskWidth, x, y, maskWidth, maskHeight, true);
    }

    // Nearest-neighbour scaling of src into dst using 16.16 fixed-point steps.
    private void blitScaled(int[] src, int srcW, int srcH, int[] dst, int dstW, int dstH, int dstStride, int rows, int dstX, int dstY)
    {
        int dx = 0;
        int dy = 0;
        int strideOffset = 0;

        if (dstW == 0 || dstH == 0)
        {
            return;
        }

        int width = Math.abs(dstW);
        int height = Math.abs(dstH);
        // Fixed-point step: scaling 100 pixels into 50 gives (100 << 16) / 50 = 131072, i.e. 2
        // source pixels per output pixel.
        int stepX = (srcW << 16) / width;
        int stepY = (srcH << 16) / height;
        int srcRowOffset = 0;

        if (dstW > 0)
        {
            if (dstH > 0)
            {
                // Moves from a row's end to the next row's start; negative sizes walk the
                // destination backwards to mirror it.
                strideOffset = dstStride - width;
            }
            else
            {
                strideOffset = (-dstStride) - width;
            }
        }
        else
        {
            if (dstH > 0)
            {
                strideOffset = dstStride + width;
            }
            else
            {
                strideOffset = (-dstStride) + width;
            }
        }

        int dstIndex = dstX + (dstY * dstStride);
        int sampleY = dy;

        for (int row = 0; row < height; row++)
        {
            int sampleX = dx;

            for (int col = 0; col < width; col++)
            {
                int srcIndex = (sampleX >> 16) + srcRowOffset;
                dst[dstIndex] = src[srcIndex];
                dstIndex++;
                sampleX += stepX;
            }

            dstIndex += strideOffset;
            sampleY += stepY;
            // The whole part of the accumulated Y advances the source row; the mask keeps only the
            // fraction.
            srcRowOffset += (sampleY >> 16) * srcW;
            sampleY &= 65535;
        }
    }

    public Sprite(byte[] bytes, int width, int height)
    {
        loadImage(bytes);
        // The decoded image is replaced by a scaled copy, and the stored size is the requested
        // one.
        image = resizeImage(image, width, height);
        this.width = (short)width;
        this.height = (short)height;
    }

    // Scales by drawing one clipped source pixel for every destination pixel.
    public static final Image resizeImage(Image src, int nw, int nh)
    {
        int ow = src.getWidth();
        int oh = src.getHeight();
        Image dest = Image.createImage(nw, nh);
        Graphics g = dest.getGraphics();

        for (int x = 0; x < nw; x++)
            for (int y = 0; y < nh; y++)
            {
                g.setClip(x, y, 1, 1);
                // Offsets the source so that pixel (x*ow/nw, y*oh/nh) falls on the 1x1 clip at
                // x,y; costs nw*nh draw calls.
                g.drawImage(src, x - x * ow / nw, y - y * oh / nh, 20);
            }

        return dest;
    }
}
