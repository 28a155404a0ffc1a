/*
 * Keeps up to 82 images that callers draw by slot index. The images are filled from a packed .msr
 * resource whose frames are found through an offset table; the class also draws text from a
 * fixed-width font strip and draws a gradient progress bar. load must be called first, because it
 * opens the stream and reads the offsets that loadFrame and setFrame depend on. loadFrame keeps
 * one open stream and tracks its byte position in streamPos. It skips forward when the target is
 * ahead and reopens the resource to go back, so fetching frames in rising order avoids reopening.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public String resourcePath;

    public DataInputStream stream;

    public int[] frameOffsets = null;

    public int streamPos = 0;

    private AdventureCanvas game;

    /**
     * Slots filled by setFrame and read by drawFrame; a slot may hold any sheet frame, not
     * necessarily the one with the same index.
     */
    public Image[] frames = new Image[82];

    private int posX;

    private int posY;

    public Image background = null;

    public Image spare = null;

    public Image font = null;

    public SpriteSheet(AdventureCanvas game) {
        this.game = game;
    }

    public void drawFrame(Graphics g, int frameIndex, int x, int y) {
        g.drawImage(frames[frameIndex], x, y, Graphics.TOP|Graphics.LEFT);
    }

    public void drawImageFile(Graphics g, String imageFile, int x, int y) {
        try {
            Image img = Image.createImage("/"+imageFile+".png");
            g.drawImage(img, x, y, Graphics.TOP|Graphics.LEFT);
        } catch (Exception e) { System.out.println("Error reading file= "+imageFile+".png");}
    }

    public void drawPlaceholder(Graphics g, int frameIndex) {
    }

    public void drawLoadedFrame(int frameIndex, Graphics g, int x, int y) {
        g.drawImage(loadFrame(frameIndex), x, y, Graphics.TOP|Graphics.LEFT);
    }

    public void drawText(Graphics g, int x, int y, String text) {
        int i;
        int glyph;

        for( i = 0; i < text.length(); i++) {
            glyph = text.charAt(i);
            // Each character from 40 to 122 becomes a glyph index (character minus 40) in the
            // horizontal font strip, 7 pixels per glyph. For example, 'A' (65) becomes glyph 25,
            // so the strip is drawn 175 pixels left and only that glyph shows through the clip.
            // Other characters leave a blank 7-pixel gap.
            if ((glyph >= 40) && (glyph <= 122)) {
                glyph -= 40;
                g.setClip(x + (7 * i), y, 7, 10);
                g.drawImage(font, x + (7*i) - (glyph * 7), y, Graphics.TOP|Graphics.LEFT);
            }
        }
        // Restores a 128 by 160 clip after the last glyph, whatever clip was set before the call.
        g.setClip(0, 0, 128, 160);
    }

    public void drawUnused(Graphics g, int centerX, int centerY, int unusedParam1, int unusedParam2, int unusedParam3, boolean hidden, int unusedParam4) {
    }

    public void drawProgressBar(Graphics g, int current, int total) {
        g.setClip(0, 0, 208, 198);

        int colors[] = {0x80, 0x800000, 0x8000, 0x808000, 0x0};
        int colorIndex = 0;
        int progress = 0;

        // The quotient picks the colour and the remainder gives the fill. For example, with total
        // 10 and current 20, the remainder is 0, so the bar shows full (progress 10) in colours[1]
        // rather than empty in colours[2]. total must not be 0.
        colorIndex = (current / total);
        progress = current % total;
        if ( (progress == 0) && (current != 0) ) {
            progress = total;
            colorIndex--;
        }
        // The bar width is the fraction scaled to 100 pixels, and the colour index wraps through
        // the 5 colours.
        drawGradient(g, 38, 79, progress*100/total, 15, 0xffffff, colors[colorIndex%5]);

        g.setColor(0x0);
        g.drawRect(37, 79, progress*100/total, 15);
    }

     public void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {

            int startR = (startColor&0xff0000)>>16;
            int startG = (startColor&0xff00)>>8;
            int startB = startColor&0xff;
            int endR = (endColor&0xff0000)>>16;
            int endG = (endColor&0xff00)>>8;
            int endB = endColor&0xff;

            // Lines are drawn in pairs mirrored around the vertical centre, blending from
            // startColor at the centre toward endColor at the edges. For height 15, i runs 0 to 6,
            // so the covered rows run from y + 1 to y + 13.
            y=y+(height/2);
            // drawLine includes both end points, so reducing width by one keeps each line exactly
            // width pixels long.
            width--;

            for (int i = 0; i < height/2; i++) {
                g.setColor(((endR-startR)*i/(height/2)+startR<<16) + ((endG-startG)*i/(height/2)+startG<<8) + ((endB-startB)*i/(height/2)+startB));
                g.drawLine(x, y+i, x+width, y+i);
                g.drawLine(x, y-i, x+width, y-i);
            }

    }

    /**
     * Layout: a little-endian count N, then N+1 offsets. Frame i is bytes offsets[i] up to
     * offsets[i+1]. A read error names the resource.
     */
    public void load(String resourceFile) {
        resourcePath = "/"+resourceFile+".msr";

        try {
                stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));

                // The stored count is one less than the number of offsets, so reading count + 1
                // offsets also gives the end of the last frame.
                int totalFrames = readInt() + 1;

                frameOffsets = new int[totalFrames];
                for (int i = 0; i < totalFrames; i++) {
                    frameOffsets[i] = readInt();
                }
        } catch (Exception e) {
            throw new RuntimeException(resourcePath + ": " + e);
        }

        // Assumes the stream now sits at the first frame's offset, which holds when frame data
        // begins right after the offset table.
        streamPos = frameOffsets[0];

    }

    public void setFrame(int sheetIndex, int slot) {
        frames[slot] = null;
        frames[slot] = loadFrame(sheetIndex);
    }

    public Image loadFrame(int index) {

        // A frame's byte length is the gap to the next offset, so index must be at most the frame
        // count minus one.
        int size = frameOffsets[index+1] - frameOffsets[index];

        byte frame[] = new byte[size];

        try {
            // For example, with streamPos 100 and a target offset of 250, it skips 150 bytes; a
            // target of 40 reopens the stream and skips 40 from the start.
            if (streamPos <= frameOffsets[index]) {
                //skip ahead by X = # of bytes
                stream.skipBytes(frameOffsets[index] - streamPos);
            } else {
                //target lies behind the current position: reopen and skip from the start
                stream.close();
                stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
                stream.skipBytes(frameOffsets[index]);
            }
            stream.readFully(frame);
            // The read leaves the stream at the start of the next frame, so loading index + 1 next
            // needs no skip.
            streamPos = frameOffsets[index+1];
        } catch (Exception e) {
        }

        return Image.createImage(frame, 0, frame.length);
    }

    public int readInt() throws Exception {
        //little-endian 32-bit int
        byte dat[] = new byte[4];

        stream.readFully(dat);

        // Bytes 0x10, 0x01, 0, 0 give 16 + 256 = 272.
        return (dat[0]&0xFF) + ((dat[1]&0xFF)<<8) + ((dat[2]&0xFF)<<16) + ((dat[3]&0xFF)<<24);
    }

    /**
     * Drops the offset table, so loadFrame and setFrame need a new load before they can be used
     * again.
     */
    public void release() {
        frameOffsets = null;
        try {
            stream.close();
        } catch( Exception e) {}
        System.gc();
    }

    public void releaseFrame(int index) {
        frames[index] = null;
        System.gc();
    }

    /**
     * Discards the background image and records x and y; the Graphics and offset arguments are not
     * used.
     */
    public void resetAt(Graphics g, int x, int y, int xOff, int yOff) {
        clearBackground();
        posX = x;
        posY = y;
    }

    public void drawBackground(Graphics g, int xPos, int yPos) {
        if (background != null) {
                g.drawImage(background, xPos, yPos, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void clearBackground() {
        background = null;
        System.gc();
    }

}
