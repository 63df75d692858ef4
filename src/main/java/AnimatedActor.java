import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Frame-based actor: pieces are image regions, groups place pieces, sequences time groups.
 */
public final class AnimatedActor
{
    public Sprite[] sprites;
    public String[] pieceNames;
    public byte[] pieceIds;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    public short[] frameWidths;
    public short[] frameHeights;
    public byte[] pieceSheets;
    public int pieceCount;
    public byte groupCount;
    public String[] groupNames;
    public short[][] groups;
    public String[] sequenceNames;
    public short[][] sequences;
    public int sequenceCount;
    public int currentFrame;
    public int sequenceOffset;
    public int frameTimer;
    public int currentSequence;
    public boolean visible = false;
    public Sprite spriteMask;
    public int maskWidth;
    public int maskHeight;
    public int maskPiece;
    public int posX;
    public int posY;
    public int drawX;
    public int drawY;
    public int angle;
    public int tickCount;
    public int tickLimit;
    public boolean bobVertical = false;
    public boolean bobHorizontal = false;
    public int bobRadius;
    public AnimatedActor parent = null;
    public int velX;
    public int velY;
    public boolean enabled;
    public int moveState;
    public boolean paused;

    public AnimatedActor(int x, int y)
    {
        setPosition(x, y);
        bobVertical = false;
        bobHorizontal = false;
        enabled = true;
        paused = false;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void drawFrame(Graphics g, int x, int y, int areaIndex)
    {
        if (!enabled)
        {
            return;
        }

        // The piece chosen by attachMask is replaced by the circular masked buffer.
        if (visible && areaIndex == maskPiece)
        {
            g.setClip(x, y, frameWidths[maskPiece], frameHeights[maskPiece]);
            spriteMask.drawBuffer(g, x, y);
        }
        else
        {
            g.setClip(x, y, frameWidths[areaIndex], frameHeights[areaIndex]);
            // pieceSheets picks which sheet Sprite holds the piece; the frame offset moves it to the
            // clip origin.
            sprites[pieceSheets[areaIndex]].drawAt(g, x - frameOffsetX[areaIndex], y - frameOffsetY[areaIndex]);
        }
    }

    /**
     * Stream order must be: sheet names, pieces, groups, then sequences; any read error leaves
     * later arrays unset.
     */
    public final void load(DataInputStream dis, Sprite[] set)
    {
        currentFrame = 0;
        currentSequence = 0;

        try
        {
            //sheet 
            int nrSheet = dis.readByte();
            sprites = set;

            for (int i = 0; i < nrSheet; i++)
            {
                // Sheet names are skipped; sprites come from the set argument.
                dis.readUTF();
            }

            {
                //Now create our frame arrays
                pieceCount = dis.readByte();
                pieceNames = new String[pieceCount];
                pieceIds = new byte[pieceCount];
                frameOffsetX = new short[pieceCount];
                frameOffsetY = new short[pieceCount];
                frameWidths = new short[pieceCount];
                frameHeights = new short[pieceCount];
                pieceSheets = new byte[pieceCount];

                for (int i = 0; i < pieceCount; i++)
                {
                    //Piece Name
                    pieceNames[i] = dis.readUTF();
                    //Piece ID
                    pieceIds[i] = dis.readByte();
                    //X and Y 
                    frameOffsetX[i] = dis.readShort();
                    frameOffsetY[i] = dis.readShort();
                    //Width and Height
                    frameWidths[i] = dis.readShort();
                    frameHeights[i] = dis.readShort();
                    //Piece sheet id
                    pieceSheets[i] = dis.readByte();
                }
            }
            { //Read set info
                //How many groups do we have?
                groupCount = dis.readByte();
                groupNames = new String[groupCount];
                groups = new short[groupCount][];

                for (int i = 0; i < groupCount; i++)
                {
                    //SetName
                    groupNames[i] = dis.readUTF();
                    //amount of pieces
                    short nrPieces = dis.readShort();
                    //Create Set Array
                    groups[i] = new short[nrPieces];

                    //Get Busy Reading All the Pieces
                    for (int k = 0; k < groups[i].length; k++)
                    {
                        groups[i][k] = dis.readShort();
                    }
                }
            }
            {
                //read animation info
                //How many sequences do we have?
                sequenceCount = dis.readByte();
                sequenceNames = new String[sequenceCount];
                sequences = new short[sequenceCount][];

                for (int i = 0; i < sequenceCount; i++)
                {
                    //Sequence Name
                    sequenceNames[i] = dis.readUTF();
                    //amount of shorts in sequence
                    short size = dis.readShort();
                    //Create Sequence Array
                    sequences[i] = new short[size];

                    // Sequences hold pairs of group index and duration, so size should be even.
                    for (int k = 0; k < sequences[i].length; k += 2)
                    {
                        //Which group to show
                        sequences[i][k] = dis.readShort();
                        //How long to hold it, converted to ticks
                        sequences[i][k + 1] = dis.readShort();
                        // Durations convert from milliseconds into 40 ms ticks: 200 becomes 5;
                        // values below 40 become 0.
                        sequences[i][k + 1] /= 40;
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Shares all arrays with the source actor, so editing one changes both.
     */
    public final void copyFrom(AnimatedActor source)
    {
        currentFrame = 0;
        currentSequence = 0;
        sprites = source.sprites;
        pieceCount = source.pieceCount;
        pieceNames = source.pieceNames;
        pieceIds = source.pieceIds;
        frameOffsetX = source.frameOffsetX;
        frameOffsetY = source.frameOffsetY;
        frameWidths = source.frameWidths;
        frameHeights = source.frameHeights;
        pieceSheets = source.pieceSheets;
        groupCount = source.groupCount;
        groupNames = source.groupNames;
        groups = source.groups;
        sequenceCount = source.sequenceCount;
        sequenceNames = source.sequenceNames;
        sequences = source.sequences;
    }

    public final void setSequence(int sequence)
    {
        // Selecting the current sequence again does not restart it; use restartSequence.
        if (currentSequence == sequence)
        {
            return;
        }

        if (sequence >= sequenceCount)
        {
            return;
        }

        currentFrame = 0;
        currentSequence = sequence;
        sequenceOffset = 0;
        frameTimer = sequences[currentSequence][sequenceOffset + 1];
    }

    public final void restartSequence()
    {
        currentFrame = 0;
        sequenceOffset = 0;
        frameTimer = sequences[currentSequence][sequenceOffset + 1];
    }

    public final boolean advanceFrame()
    {
        if (!enabled)
        {
            return false;
        }

        // A 0-tick duration still lasts one call, since the check is after the decrement.
        frameTimer--;

        if (frameTimer <= 0)
        {
            sequenceOffset += 2;

            // Wraps to the first pair when the offset passes the last pair; true means the
            // sequence looped.
            if (sequenceOffset >= sequences[currentSequence].length - 1)
            {
                sequenceOffset = 0;
                frameTimer = sequences[currentSequence][sequenceOffset + 1];
                return true;
            }
            else
            {
                frameTimer = sequences[currentSequence][sequenceOffset + 1];
                return false;
            }
        }

        return false;
    }

    public final boolean isSequenceDone()
    {
        // True while the last pair is showing.
        return sequenceOffset == sequences[currentSequence].length - 2;
    }

    public final void drawAnimated(Graphics g)
    {
        currentFrame = sequences[currentSequence][sequenceOffset];

        if (bobVertical)
        {
            // Bob phase advances 10 degrees per draw, a full cycle every 36 draws.
            angle += 10;

            if (angle > 360)
            {
                angle -= 360;
            }

            // Fixed-point product of radius and sine, shifted down 8 to pixels.
            int bob = TrigTables.multiply(TrigTables.toFixed(bobRadius), TrigTables.sin(angle)) >> 8;
            drawGroup(g, posX, posY + bob, currentFrame);
        }
        else if (bobHorizontal)
        {
            angle += 10;

            if (angle > 360)
            {
                angle -= 360;
            }

            int bob = TrigTables.multiply(TrigTables.toFixed(bobRadius), TrigTables.sin(angle)) >> 8;
            drawGroup(g, posX + bob, posY, currentFrame);
        }
        else
        {
            drawGroup(g, posX, posY, currentFrame);
        }
    }

    public final void drawGroup(Graphics g, int x, int y, int setIndex)
    {
        if (!enabled)
        {
            return;
        }

        if (parent != null)
        {
            // Children are drawn relative to where the parent was last drawn, so parents must draw
            // first.
            x += parent.drawX;
            y += parent.drawY;
        }

        drawX = x;
        drawY = y;

        if (groups[setIndex].length == 0)
        {
            return;
        }

        for (int i = 0; i < groups[setIndex].length; i += 3)
        {
            drawFrame(g, x + groups[setIndex][i + 1], y + groups[setIndex][i + 2], groups[setIndex][i]);
        }
    }

    public final int indexOfPiece(String anim)
    {
        for (int i = 0; i < pieceNames.length; i++)
            if (pieceNames[i].indexOf(anim) != -1)
            {
                return i;
            }

        return -1;
    }

    public final int[] findPartPosition(int setIndex, int partIndex)
    {
        int[] result = new int[2];

        // Lets setIndex equal groupCount, which then indexes past the array.
        if (setIndex > groupCount)
        {
            return null;
        }

        if (partIndex == -1)
        {
            return null;
        }

        for (int i = 0; i < groups[setIndex].length; i += 3)
        {
            if (groups[setIndex][i] == partIndex)
            {
                result[0] = posX + groups[setIndex][i + 1];
                result[1] = posY + groups[setIndex][i + 2];
                break;
            }
        }

        // If the part is absent, the result stays at 0,0.
        return result;
    }

    public final void startIdle()
    {
        velX = 0;
        velY = 0;
        moveState = 2;

        // Moves to the idle variant of the current walk sequence: 0 goes to 1, 2 to 3.
        if (currentSequence == 0)
        {
            setSequence(1);
        }
        else if (currentSequence == 2)
        {
            setSequence(3);
        }
    }

    public final void applyMove()
    {
        posX += velX;
        posY += velY;
    }

    public final void moveTowards(int targetX, int targetY)
    {
        int vx = targetX - posX;
        int vy = targetY - posY;
        // Covers half the remaining distance each call, settling once within 2 pixels.
        posX += vx >> 1;
        posY += vy >> 1;
        int dx = targetX - posX;
        int dy = targetY - posY;

        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2)
        {
            startIdle();
        }
    }

    public final void attachMask(Sprite sprite, String frame)
    {
        visible = true;
        spriteMask = sprite;

        // Picks the first piece whose name contains frame; if none matches, the previous index
        // stays.
        for (int i = 0; i < pieceNames.length; i++)
            if (pieceNames[i].indexOf(frame) != -1)
            {
                maskPiece = i;
                maskWidth = frameWidths[i];
                maskHeight = frameHeights[i];
                break;
            }
    }
}
