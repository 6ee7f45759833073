/*
 * Renders text with native graphics and checks three cases. An empty string and a glyph wider than
 * a 32 px preview must still give bitmaps. A 32 px built-in font on a 16 px high paged window must
 * give one page. Turned scrolling text must sit centred across its frame. page builds a TextPage
 * in black with the size, font and mode given.
 */
package com.ixvitia.android.xlgwifiled.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.bitmap.BitmapDrawer;
import com.ixvitia.android.xlgwifiled.protocol.TextPage;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Text drawn into panel frames: the editor's preview renderer and the program's text pages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRenderTest extends AppTest {

    private TextPage page(CharSequence text, int width, int height, int font, int mode) {
        TextPage page = new TextPage(context, text, Color.BLACK, false);
        page.setWidth(width);
        page.setHeight(height);
        page.setFont(font);
        page.setMode(mode);
        return page;
    }

    @Test
    public void emptyTextAndAGlyphWiderThanThePanelStillRender() {
        // An empty string still yields a bitmap 8 px high, neither an exception nor an empty
        // image.
        assertEquals(8, BitmapDrawer.createTextBitmap("", Color.RED, Color.BLACK).getHeight());
        // "ii" fills the first line of a 32 px preview, the large "W" alone is wider than it
        Bitmap preview = new TextBitmapRenderer("iiW", 32, 32, 1, 0, Color.RED, null, 9, 0, 0, 0, 0, 3, Color.BLACK)
                .toBitmap();
        assertNotNull(preview);
        assertEquals(32, preview.getWidth());
    }

    @Test
    public void aBuiltInFontTallerThanThePageGivesAPagePerLine() {
        // the 32 px font on a 16 px high window, paged
        assertEquals(1, page("AB", 64, 16, 2, 1).buildPages().size());
    }

    @Test
    public void aRotatedScrollingLineIsCentredOnItsPage() {
        // a 64x16 window with turned text: the page is 64 px high and the line is centred in it
        TextPage page = page("AB", 64, 16, 3, 9);
        page.setFontRotate(1);
        page.setVerticalAlign(1);
        page.setColor(1);
        Bitmap frame = page.buildPages().get(0);
        // first and last become the leftmost and rightmost columns holding any pixel that is not
        // black.
        int first = -1, last = -1;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (frame.getPixel(x, y) != Color.BLACK) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
        }
        // Centred means the two edge columns add up to the frame width within 8 px. On a 16 px
        // wide frame, columns 4 and 11 sum to 15, which is 1 off. first > 0 also rules out text
        // clipped at the left edge.
        assertTrue(first > 0 && Math.abs(first + last - frame.getWidth()) <= 8);
    }
}
