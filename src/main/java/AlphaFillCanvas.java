/*
 * Fills rectangles with a translucent color on MIDP devices in one of three ways. It uses Nokia
 * DirectGraphics ARGB filling when a one-time pixel probe shows that it blends. Otherwise, when
 * the display has more than two alpha levels, it uses drawRGB from a cached buffer of identical
 * ARGB pixels. If both fail, it falls back to an opaque fillRect in the base color. The canvas
 * itself paints nothing and reports a fixed size.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlphaFillCanvas extends FullCanvas
{

    public AlphaFillCanvas()
    {
    }

    /**
     * c is a 0xRRGGBB color and a is an alpha from 0 to 255; they are joined as c + (a << 24), so
     * c = 0x000080 with a = 0x7F gives 0x7F000080.
     */
    static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int c, int a)
    {
        if (checkAlphaSupport())
        {
            fillSolidRect(g, x, y, w, h, c, a);
            return;
        }
        int ox = g.getTranslateX();
        int oy = g.getTranslateY();
        // Drawing happens with the translation cleared and x, y shifted by the old origin, so the
        // rectangle lands on the same pixels; the origin is restored at the end on every path
        // except the early return above.
        g.translate(-ox, -oy);
        x += ox;
        y += oy;
        boolean fillFailed = true;
        // drawRGB reads w values per row from the buffer, so the buffer must hold at least w
        // entries; the size starts at 416, grows to w when needed, and never drops below an
        // existing buffer's length.
        int bSize = 416;
        if (bSize < w)
        {
            bSize = w;
        }
        if (alphaBuffer != null && bSize < alphaBuffer.length)
        {
            bSize = alphaBuffer.length;
        }
        try
        {
            int alphaC = c + (a << 24);
            if (Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2)
            {
                // Refilling is skipped when the cached buffer already has this size and its first
                // entry equals the color, because every entry is always written with the same
                // value.
                if (alphaBuffer == null || alphaBuffer.length != bSize || alphaBuffer[0] != alphaC)
                {
                    if (alphaBuffer == null || alphaBuffer.length != bSize)
                    {
                        alphaBuffer = new int[bSize];
                    }
                    for (int i = 0; i < alphaBuffer.length; i++)
                    {
                        alphaBuffer[i] = alphaC;
                    }
                }
                // A scanlength of 0 makes every row read the same first w entries, so one row's
                // worth of pixels covers all h rows.
                g.drawRGB(alphaBuffer, 0, 0, x, y, w, h, true);
                fillFailed = false;
            }
        }
        catch (Exception ex)
        {
        }
        // Reached when the display reports two or fewer alpha levels or drawRGB throws; the
        // rectangle is then filled opaque in c and the alpha is dropped.
        if (fillFailed)
        {
            try
            {
                int prevColor = g.getColor();
                g.setColor(c);
                g.fillRect(x, y, w, h);
                g.setColor(prevColor);
            }
            catch (Exception ex2)
            {
            }
        }
        g.translate(ox, oy);
    }

    static final void fillSolidRect(Graphics g, int x, int y, int w, int h, int c, int a)
    {
        try
        {
            int prevColor = g.getColor();
            int alphaC = c + (a << 24);
            try
            {
                // If DirectGraphics is unavailable, the exception is swallowed and fillRect uses
                // whatever color is already set.
                DirectUtils.getDirectGraphics(g).setARGBColor(alphaC);
            }
            catch (Exception ex2)
            {
            }
            g.fillRect(x, y, w, h);
            // Restores the caller's color, since setARGBColor changes the color of the context.
            g.setColor(prevColor);
        }
        catch (Exception ex)
        {
        }
    }

    static final int mapKeyCode(int c)
    {
        return c;
    }

    // Probes once whether Nokia DirectGraphics blends ARGB colors: 60 = no, 40 = yes
    static final boolean checkAlphaSupport()
    {
        // alphaSupport is set before the probe, so a failed probe (missing Nokia classes or any
        // thrown exception) is not retried.
        if (alphaSupport == 0)
        {
            alphaSupport = 60;
            try
            {
                Class.forName("com.nokia.mid.ui.DirectUtils");
                Class.forName("com.nokia.mid.ui.DirectGraphics");
                Image testImg = Image.createImage(1, 1);
                Graphics testGraphics = testImg.getGraphics();
                testGraphics.setColor(0xFFFFFF);
                testGraphics.fillRect(0, 0, 1, 1);
                DirectUtils.getDirectGraphics(testGraphics).setARGBColor(0x7F000000);
                testGraphics.fillRect(0, 0, 1, 1);
                int[] result = new int[1];
                testImg.getRGB(result, 0, 1, 0, 0, 1, 1);
                // Half-transparent black over white blends to roughly 128 per channel, so a blue
                // value from 97 to 159 counts as blending; an opaque result near 0 or an ignored
                // fill near 255 does not.
                int blue = result[0] & 0xFF;
                if (blue > 128 - 32 && blue < 128 + 32)
                {
                    alphaSupport = 40;
                }
            }
            catch (Exception ex)
            {
            }
        }
        return alphaSupport == 40;
    }

    public void paint(Graphics g)
    {
    }

    public int getWidth()
    {
        // Fixed size of 208 by 208 pixels, independent of the device screen.
        return 16 * 13;
    }

    public int getHeight()
    {
        return 16 * 13;
    }
    static int alphaSupport = 0;
    static int[] alphaBuffer;
}
