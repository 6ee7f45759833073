/*
 * Renders a possibly styled text into LED display frames and serializes them as one packet.
 * getData builds the packet once and caches it. buildPages sizes the page from the inherited
 * screen settings. renderPages then picks one of six layouts from getSplitMode, and from whether
 * fontType is a built-in bitmap font (up to 2) or a loaded typeface. buildPayload encodes each
 * frame and packs them with the speed. Built-in font 0 is drawn pixel by pixel from CharFont
 * tables, the other built-in fonts from bit strings read out of the raw gsm resource, and
 * typefaces through StaticLayout. pageWidth, pageHeight and fontName are shared state set during
 * buildPages and renderPages, so the renderers rely on buildPages running first.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.BitmapDrawer;
import com.ixvitia.android.xlgwifiled.bitmap.CharFont;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.LedBitmapEncoder;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.text.FontLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class TextPage extends ConfigPacket {
    private final String logTag = "LedTextPage";
    /**
     * Used only to open the raw glyph resource in readGlyphBits.
     */
    private Context context;
    /**
     * Source text handed to renderPages by buildPages; built-in fonts take per-character colors
     * from its color spans when it is Spanned.
     */
    private CharSequence text;
    private Typeface typeface;
    /**
     * When set, the horizontal scroll renderers report the width of the text on its last, partly
     * filled page through setTailWidth.
     */
    private boolean fillLast;
    private int firstLength; // 存储第一帧(数据)的大小
    /**
     * Usable page size in pixels, set by buildPages before any renderer runs; swapped against the
     * screen size when orientation is 1 and reduced by 2 for a border in align or ambilight mode.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Display name of the loaded font, set in renderPages and passed to the LedBitmapEncoder
     * metric helpers by the typeface renderers.
     */
    private String fontName;
    /**
     * Finished packet from getData; once filled it is returned unchanged, so later field changes
     * do not alter the output.
     */
    private byte[] cache;
    /**
     * Page background color; every canvas is cleared to it, and in font 0 a cell's background is
     * drawn only where its span color differs from it.
     */
    private int bgColor;

    /**
     * Stores the inputs only; page size, font and frame data are computed later when getData runs
     * buildPages.
     */
    public TextPage(Context context, CharSequence text, int bgColor, boolean fillLast) {
        this.context = context;
        this.text = text;
        this.fillLast = fillLast;
        this.bgColor = bgColor;
    }

    /**
     * Pixel height of a built-in font: 8, 16 or 32 for ids 0, 1 and 2, and 0 for any other id.
     * renderSplit, renderGrid, renderAligned and splitGlyphRuns take row height and full-width
     * advance from it.
     */
    private int glyphHeight(int fontId) {
        int height = 0;
        switch (fontId) {
            case 0: // 5*8 字体
                height = 8;
                break;
            case 1:
                height = 16;
                break;
            case 2:
                height = 32;
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Draws text into a bitmap width px wide, 8 px high for font 0, otherwise wordHeight high. For
     * fonts other than 0, xsAdvance[k] is the left x of character k. Font 0 ignores it and uses
     * fixed 6 px cells.
     */
    private Bitmap renderGlyphs(CharSequence text, int width, int[] xsAdvance) {
        // Per-character colors start from the resolved textColor and bgColor; each span then
        // overwrites its range, so where spans overlap the one returned later by getSpans wins.
        Paint fgPaint = new Paint();
        Paint bgPaint = new Paint();
        int len = text.length();
        int[] colors = new int[len];
        int[] bgColors = new int[len];
        Arrays.fill(colors, ColorUtil.resolveColor(textColor, false));
        Arrays.fill(bgColors, bgColor);
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            ForegroundColorSpan[] fgSpans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
            BackgroundColorSpan[] bgSpans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
            for (ForegroundColorSpan fgSpan : fgSpans) {
                int color = fgSpan.getForegroundColor();
                int start = spanned.getSpanStart(fgSpan);
                int end = spanned.getSpanEnd(fgSpan);
                for (int i = start; i < end; i++) {
                    colors[i] = color;
                }
            }
            for (BackgroundColorSpan bgSpan : bgSpans) {
                int color = bgSpan.getBackgroundColor();
                int start = spanned.getSpanStart(bgSpan);
                int end = spanned.getSpanEnd(bgSpan);
                for (int i = start; i < end; i++) {
                    bgColors[i] = color;
                }
            }
        }

        int wordWidth = 0, wordHeight = 0, size = 0, wordByteCount = 0;
        int byteOffset = 0;
        Bitmap bm = null;

        switch (fontType) {
            case 0:
                // Font 0: each character takes a 6 px cell at i * 6, of which 5 columns come from
                // bits 0x80 down to 0x08 of each of the 8 row bytes.
                bm = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                canvas.drawColor(bgColor);
                for (int i = 0; i < len; i++) {
                    fgPaint.setColor(colors[i]);
                    bgPaint.setColor(bgColors[i]);
                    char ch = text.charAt(i);

                    // A character missing from CharFont.CHARS is drawn with glyph 10.
                    int glyphIndex = CharFont.CHARS.indexOf(ch);
                    int[] glyph;
                    if (glyphIndex < 0) { // 找不到时使用默认字模
                        glyph = CharFont.GLYPHS[10];
                    } else {
                        glyph = CharFont.GLYPHS[glyphIndex];
                    }

                    int offset = i * 6;
                    for (int j = 0; j < 8; j++) {
                        int lineData = glyph[j];
                        for (int k = 0; k < 5; k++) {
                            if ((0x80 >> k & lineData) == 0) {
                                // The canvas is already filled with bgColor, so unset bits are
                                // painted only for characters whose span background differs from
                                // it.
                                if (bgColors[i] != bgColor) {
                                    canvas.drawPoint(offset + k, j, bgPaint);
                                }
                            } else {
                                canvas.drawPoint(offset + k, j, fgPaint);
                            }
                        }
                    }
                }
                break;
            // Fonts 1 to 4 only set glyph size and the base offset of their table inside the raw
            // resource; the drawing happens after the switch.
            case 1:
                wordWidth = 16;
                wordHeight = 16;
                break;
            case 2:
                wordWidth = 32;
                wordHeight = 32;
                byteOffset = 1822720;
                break;
            case 3:
                wordWidth = 16;
                wordHeight = 16;
                byteOffset = 9113600;
                break;
            case 4:
                wordWidth = 32;
                wordHeight = 32;
                byteOffset = 10936320;
                break;
            default:
                break;
        }
        if (fontType != 0) {
            // For a 16x16 font, a half-width glyph (8x16) is 16 bytes and a full-width one 32
            // bytes; for 32x32 they are 64 and 128. The bitmap is wordHeight tall and each
            // character starts at xsAdvance[k].
            wordByteCount = wordWidth * wordHeight / 16;
            size = wordWidth * wordHeight / 8;
            bm = Bitmap.createBitmap(width, wordHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(bgColor);
            String data = null;
            for (int k = 0; k < len; k++) {
                fgPaint.setColor(colors[k]);
                bgPaint.setColor(bgColors[k]);
                // The full-width threshold equals the 0x1100 used by splitGlyphRuns and
                // renderAligned, so the widths computed there match the glyphs drawn here.
                int ch = text.charAt(k);
                int fullWidthStart = 4352; // 看第4352 ,开始为韩文区

                int startOffset = 0, glyphWidth = wordWidth;
                if (ch >= fullWidthStart) {
                    // Full-width glyphs follow the half-width entries of all codes below
                    // fullWidthStart. For font 1 and code 0x1101 that is 0 + 16 + 16*4352 + 1*32 =
                    // 69680. A half-width 'A' (65) in font 1 sits at 16 + 65*16 = 1056.
                    startOffset = byteOffset + 16 + wordByteCount * fullWidthStart + (ch - fullWidthStart) * size;
                    // The bit string is split into rows of glyphWidth bits.
                    glyphWidth = wordHeight;
                } else {
                    startOffset = byteOffset + 16 + ch * wordByteCount;
                    glyphWidth = wordWidth / 2;
                }

                // Full-width glyphs read size bytes and half-width ones wordByteCount bytes,
                // giving exactly glyphWidth * wordHeight bits. The resource is opened again for
                // every character.
                data = readGlyphBits(startOffset, glyphWidth == wordHeight ? size : wordByteCount);
                int l = data.length();
                for (int m = 0; m < l; m++) {
                    // 48 is '0'. A 0 bit draws the foreground and a 1 bit the background. Bit m
                    // lands at column m % glyphWidth, row m / glyphWidth.
                    if (data.charAt(m) == 48) {
                        canvas.drawPoint(xsAdvance[k] + m % glyphWidth, m / glyphWidth, fgPaint);
                    } else {
                        canvas.drawPoint(xsAdvance[k] + m % glyphWidth, m / glyphWidth, bgPaint);
                    }
                }
            }
        }
        return bm;
    }

    // 从字库读取指定偏移处的字模数据
    private String readGlyphBits(int offset, int size) {
        // Opens the raw gsm resource, consumes the leading bytes into a scratch array of length
        // offset, reads size bytes and returns them through bytesToBitString. On IOException the
        // trace is printed and null is returned.
        String data = null;
        try {
            InputStream is = context.getResources().openRawResource(R.raw.gsm);
            BufferedInputStream bufferedIs = new BufferedInputStream(is);
            bufferedIs.read(new byte[offset]);
            byte[] buf = new byte[size];
            bufferedIs.read(buf);
            data = bytesToBitString(buf);
            bufferedIs.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Paged mode for typeface fonts. Wraps the text to pageWidth, puts linesPerPage lines on each
     * page and aligns each page vertically. All line metrics come from the first wrapped line and
     * are used for every line.
     */
    private ArrayList<Bitmap> paginateLines(TextPaint paint, CharSequence text) {
        // Text must be non-empty: texts[0] and text.charAt(0) are read unconditionally, and only
        // the first wrapped line's metrics are measured.
        CharSequence[] texts = splitByWidth(paint, text);
        StaticLayout layout = new StaticLayout(texts[0], paint, pageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, true);
        int lineTop = layout.getLineTop(0);
        int lineAscent = layout.getLineAscent(0);
        int lineBaseline = layout.getLineBaseline(0);
        int lineDescent = layout.getLineDescent(0);
        int lineBottom = layout.getLineBottom(0);
        int[] lineArray = new int[] {
                lineTop, lineAscent, lineBaseline, lineDescent, lineBottom
        };
        int glyphHeight = LedBitmapEncoder.getGlyphBase(fontName, lineArray);
        int rowSpacing = 3;
        // The row pitch counts spacing after every line, so the count is conservative: pageHeight
        // 32 and glyphHeight 13 give 32 / 16 = 2 lines. A glyph taller than the page still gets
        // one line per page.
        int linesPerPage = pageHeight / (glyphHeight + rowSpacing);
        if (linesPerPage == 0) {
            linesPerPage = 1;
        }
        // Ceiling division: 5 lines with linesPerPage = 2 give 3 pages, and the last page holds 1
        // line.
        int pages = (texts.length - 1) / linesPerPage + 1;
        CharSequence[][] pageLines = new CharSequence[pages][];
        for (int i = 0; i < pages; i++) {
            if (i == pages - 1) {
                // The last page takes whatever lines remain, so only it can hold fewer than
                // linesPerPage.
                pageLines[i] = new CharSequence[texts.length - i * linesPerPage];
            } else {
                pageLines[i] = new CharSequence[linesPerPage];
            }
            for (int j = 0; j < pageLines[i].length; j++) {
                if ((i * linesPerPage + j) < texts.length)
                    pageLines[i][j] = texts[i * linesPerPage + j];
            }
        }

        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        char ch = text.charAt(0);
        // True when the first character is in the Arabic block U+0600 to U+06FF;
        // getTextAlignOffset receives it for every line.
        boolean align = (ch >= 0x600 && ch <= 0x06ff);
        for (int i = 0; i < pages; i++) {
            // Twice the page height, so lines drawn past the page bottom are kept until the
            // aligned copy into the page.
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(bgColor);
            CharSequence[] lines = pageLines[i];
            int lineCount = lines.length;
            // Height of the line block without trailing spacing, used by centre and bottom
            // alignment: two lines of height 13 give 16 * 2 - 3 = 29.
            int height = (glyphHeight + rowSpacing) * lineCount - rowSpacing;
            int startY = 0;
            for (int j = 0; j < lineCount; j++) {
                layout = new StaticLayout(lines[j], paint, pageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, true);
                // Each line is drawn into its own bitmap, lineBottom + 1 tall from the first
                // line's metrics, then placed in the page buffer with getGlyphOffset and the
                // horizontal offset.
                Bitmap lineBmp = Bitmap.createBitmap(pageWidth, lineBottom + 1, Bitmap.Config.ARGB_8888);
                Canvas lineCanvas = new Canvas(lineBmp);
                lineCanvas.drawColor(bgColor);
                int lineOffset = LedBitmapEncoder.getGlyphOffset(fontName, 0, pageHeight, pageLines[i][j].toString(), lineArray);
                layout.draw(lineCanvas);
                canvas.save(Canvas.ALL_SAVE_FLAG);
                float offsetX = LedBitmapEncoder.getTextAlignOffset(paint, horizontalAlign, pageWidth, pageLines[i][j], align);
                canvas.drawBitmap(lineBmp, offsetX, startY + lineOffset, null);
                lineBmp.recycle();
                startY += (glyphHeight + rowSpacing);
            }

            Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas pageCanvas = new Canvas(page);
            pageCanvas.drawColor(bgColor);
            int glyphShift = 0;
            // The double-height buffer is copied into the page at a vertical offset. With
            // pageHeight 32 and a 29 px block, centring puts it at y = 1 plus half of
            // getGlyphShift. A verticalAlign outside 0 to 2 copies nothing and leaves a blank
            // page.
            switch (verticalAlign) {
                case 0: // 顶端对齐
                    pageCanvas.drawBitmap(bitmap, 0F, 0F, null);
                    break;
                case 1: // 居中对齐
                    glyphShift = LedBitmapEncoder.getGlyphShift(fontName, pageLines[i][lines.length - 1], lineArray);
                    int y = (pageHeight - height) / 2;
                    pageCanvas.drawBitmap(bitmap, 0F, y + glyphShift / 2, null);
                    break;
                case 2: // 底端对齐
                    glyphShift = LedBitmapEncoder.getGlyphShift(fontName, pageLines[i][lines.length - 1], lineArray);
                    int y1 = pageHeight - height;
                    pageCanvas.drawBitmap(bitmap, 0F, y1 + glyphShift, null);
                    break;
            }
            // Only the page-sized copy is kept; the buffer is freed once it has been copied.
            bitmap.recycle();
            bms.add(page);
        }
        return bms;
    }

    private ArrayList<Bitmap> renderWrapped(TextPaint paint, CharSequence text, boolean isLeft) {
        // Vertical scroll for typeface fonts: wraps the text with splitByWidth, stacks every line
        // on one tall bitmap and cuts it into page-height frames. If the split throws, texts stays
        // empty, and texts[0] below needs at least one line.
        CharSequence[] texts = new CharSequence[0];
        try {
            texts = splitByWidth(paint, text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        int numLines = texts.length;
        StaticLayout layout = new StaticLayout(texts[0], paint, pageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, true);
        int lineTop = layout.getLineTop(0);
        int lineAscent = layout.getLineAscent(0);
        int lineBaseline = layout.getLineBaseline(0);
        int lineDescent = layout.getLineDescent(0);
        int lineBottom = layout.getLineBottom(0);
        int[] lineArray = new int[] {
                lineTop, lineAscent, lineBaseline, lineDescent, lineBottom
        };
        int glyphHeight = LedBitmapEncoder.getGlyphBase(fontName, lineArray);
        int rowSpacing = 3;
        int contentHeight = (glyphHeight + rowSpacing) * numLines;
        // The canvas gets one page of extra room below the content, or is two pages tall when the
        // content is shorter than one page.
        int heightExtra = contentHeight < pageHeight ? pageHeight * 2 : (contentHeight + pageHeight);
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, heightExtra, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        char ch = text.charAt(0);
        boolean align = (ch >= 0x600 && ch <= 0x06ff);
        for (int j = 0, startY = 0; j < numLines; startY += glyphHeight + rowSpacing, j++) {
            StaticLayout lineLayout = new StaticLayout(texts[j], paint, pageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, true);
            Bitmap lineBmp = Bitmap.createBitmap(pageWidth, lineBottom + 1, Bitmap.Config.ARGB_8888);
            Canvas lineCanvas = new Canvas(lineBmp);
            lineCanvas.drawColor(bgColor);
            // The offset is computed from the whole text with alignment 0, so it is the same for
            // every line.
            int lineOffset = LedBitmapEncoder.getGlyphOffset(fontName, 0, pageHeight, text.toString(), lineArray);
            lineLayout.draw(lineCanvas);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            float offsetX = LedBitmapEncoder.getTextAlignOffset(paint, horizontalAlign, pageWidth, texts[j], align);
            canvas.drawBitmap(lineBmp, offsetX, startY + lineOffset, null);
            lineBmp.recycle();
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        int startY = 0;
        // Strips are cut while a full page fits strictly inside the bitmap. With pageHeight 32,
        // content of 40 px gives a 72 px bitmap and 2 frames; content of 19 px gives 64 px and 1
        // frame.
        while (startY + pageHeight < bitmap.getHeight()) {
            Bitmap bm = Bitmap.createBitmap(bitmap, 0, startY, pageWidth, pageHeight);
            startY += pageHeight;
            bms.add(bm);
        }
        bitmap.recycle();
        // For the reverse direction the same frames are returned last to first.
        if (!isLeft) {
            Collections.reverse(bms);
        }
        return bms;
    }

    /**
     * Like renderWrapped, for the built-in fonts. Runs come from splitGlyphRuns and each one is
     * drawn by renderGlyphs with the width and x offsets that method returned for it.
     */
    private ArrayList<Bitmap> renderSplit(CharSequence text, boolean isLeft) {
        // splitGlyphRuns fills sizeAdvance and xsAdvance in step with texts, so index i of each
        // refers to the same run.
        ArrayList<int[]> xsAdvance = new ArrayList<int[]>();
        ArrayList<Integer> sizeAdvance = new ArrayList<Integer>();
        CharSequence[] texts = splitGlyphRuns(text, sizeAdvance, xsAdvance);
        int numLines = texts.length;
        int glyphHeight = glyphHeight(fontType);
        int rowSpacing = 3;
        // Spacing appears only between rows: three 16 px rows give 48 + 6 = 54.
        int contentHeight = glyphHeight * numLines + (numLines - 1) * rowSpacing;
        int heightExtra = contentHeight < pageHeight ? pageHeight * 2 : (contentHeight + pageHeight);
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, heightExtra, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        for (int i = 0, startY = 0; i < numLines; i++, startY += glyphHeight + rowSpacing) {
            Bitmap temp = renderGlyphs(texts[i], sizeAdvance.get(i), xsAdvance.get(i));
            // Rows are placed horizontally by alignOffset but are always stacked from the top of
            // the tall bitmap.
            float startX = LedBitmapEncoder.alignOffset(horizontalAlign, pageWidth, temp.getWidth());
            canvas.drawBitmap(temp, startX, startY, null);
            temp.recycle();
        }
        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        int startY = 0;
        // Same strict slicing as renderWrapped, so the extra room below the content yields no
        // trailing blank frame.
        while (startY + pageHeight < bitmap.getHeight()) {
            Bitmap bm = Bitmap.createBitmap(bitmap, 0, startY, pageWidth, pageHeight);
            startY += pageHeight;
            bms.add(bm);
        }
        bitmap.recycle();
        if (!isLeft) {
            Collections.reverse(bms);
        }
        return bms;
    }

    /**
     * Emits the bits of each byte least significant first, so 0x01 becomes 10000000 and 0x80
     * becomes 00000001; renderGlyphs relies on this order when it maps bit m to a pixel.
     */
    private String bytesToBitString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            for (int k = 0; k < 8; k++) {
                if ((b[i] & (1 << k)) != 0)
                    sb.append("1");
                else
                    sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * Greedy wrap: for each remaining tail it grows a prefix one character at a time, remeasuring
     * the whole prefix, and keeps the longest one no wider than pageWidth.
     */
    private CharSequence[] splitByWidth(Paint paint, CharSequence text) {
        ArrayList<CharSequence> out = new ArrayList<CharSequence>();
        CharSequence last = null;
        CharSequence remainder = text;
        while (!TextUtils.isEmpty(remainder)) {
            last = null;
            final int length = remainder.length();
            for (int start = 0, end = 1; end <= length; end++) {
                CharSequence current = remainder.subSequence(start, end);
                int advance = (int) paint.measureText(current, 0, end);
                if (advance > pageWidth) {
                    break;
                }
                last = current;
            }
            // If not even one character of the remainder fits, the lines found so far are dropped
            // and the whole original text is returned one character per line.
            if (null == last) {
                int len = text.length();
                CharSequence[] texts = new CharSequence[len];
                for (int i = 0; i < len; i++) {
                    texts[i] = text.subSequence(i, i + 1);
                }
                return texts;
            }
            out.add(last);
            // The kept prefix is cut off and the loop repeats on the rest until nothing remains,
            // so empty text yields an empty array.
            remainder = remainder.subSequence(last.length(), remainder.length());
        }
        return out.toArray(new CharSequence[out.size()]);
    }

    /**
     * Splits text into runs that fit pageWidth using fixed widths: 6 for font 0, otherwise glyph
     * height from 0x1100 up and half of it below. For every run it appends the total width to
     * widths and the per-character x offsets to xsAdvance, so all three results share indexes.
     * With font 1, "ab" followed by U+1100 needs 8 + 8 + 16 = 32 px, with offsets 0, 8, 16.
     */
    private CharSequence[] splitGlyphRuns(CharSequence text, ArrayList<Integer> widths, ArrayList<int[]> xsAdvance) {
        ArrayList<CharSequence> out = new ArrayList<CharSequence>();
        CharSequence run;
        CharSequence tail = text;
        // Full-width advance for fonts 1 and 2; font 0 ignores it and uses 6 px per character.
        int width = glyphHeight(fontType);
        while (!TextUtils.isEmpty(tail)) {
            run = null;
            int length = tail.length();
            ArrayList<Integer> advancesList = new ArrayList<Integer>();
            int candidateWidth = 0;
            for (int i = 0; i < length; i++) {
                char ch = tail.charAt(i);
                int glyphWidth = 0;
                if (fontType == 0) {
                    glyphWidth = 6;
                } else {
                    if (ch >= 0x1100) {
                        glyphWidth = width;
                    } else {
                        glyphWidth = width / 2;
                    }
                }

                int nextWidth = candidateWidth + glyphWidth;
                // While the next character still fits, its left offset is recorded; reaching the
                // end of the tail closes the run with its total width.
                if (nextWidth <= pageWidth) {
                    advancesList.add(candidateWidth);
                    if (i == length - 1) {
                        xsAdvance.add(ColorUtil.toIntArray(advancesList));
                        run = tail;
                        widths.add(nextWidth);
                    }
                } else {
                    // The first character that overflows ends the run before it, with the width
                    // accumulated so far.
                    if (i != 0) {
                        run = tail.subSequence(0, i);
                        xsAdvance.add(ColorUtil.toIntArray(advancesList));
                        widths.add(candidateWidth);
                    } else { // 第一个不能显示
                        run = tail.subSequence(0, 1);
                        widths.add(nextWidth);
                        xsAdvance.add(new int[] {
                                0
                        });
                    }
                    break;
                }
                candidateWidth = nextWidth;
            }

            if (null == run) {
                int len = text.length();
                CharSequence[] texts = new CharSequence[len];
                for (int i = 0; i < len; i++) {
                    texts[i] = text.subSequence(i, i + 1);
                }
                return texts;
            }
            out.add(run);
            // The next run starts right after this one, so the runs cover the text in order
            // without gaps.
            tail = tail.subSequence(run.length(), tail.length());
        }

        return out.toArray(new CharSequence[out.size()]);
    }

    private ArrayList<Bitmap> renderSingleLine(TextPaint paint, CharSequence text, boolean atStart) {
        // Horizontal scroll for typeface fonts: draws the text on one line, pads its width up to
        // whole pages and cuts it into page-width frames.
        int lencnt = 0, lastX = 0, i = 0;
        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        int requestedWidth = (int) paint.measureText(text.toString());
        if (fillLast) {
            // Width left on the last page: 100 px of text on 64 px pages reports 36, and an exact
            // multiple reports 0.
            lencnt = requestedWidth % pageWidth;
            setTailWidth(lencnt);
        }
        lastX = requestedWidth - 1;
        // Page count, rounded up: 100 px with pageWidth 64 gives 99 / 64 + 1 = 2 and a 128 px
        // canvas. A zero width also gives one page, since -1 / 64 truncates to 0.
        i = lastX / pageWidth + 1;
        int actualWidth = pageWidth * i;
        Logger.info("TAG", "实际宽度：" + actualWidth);
        Bitmap bitmap = Bitmap.createBitmap(actualWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        // The layout is as wide as the padded canvas, so the text stays on one line unless its
        // measured width exceeds that.
        StaticLayout layout = new StaticLayout(text, paint, actualWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, true);
        int lineTop = layout.getLineTop(0);
        int lineAscent = layout.getLineAscent(0);
        int lineBaseline = layout.getLineBaseline(0);
        int lineDescent = layout.getLineDescent(0);
        int lineBottom = layout.getLineBottom(0);
        Bitmap lineBmp = Bitmap.createBitmap(actualWidth, lineBottom + 1, Bitmap.Config.ARGB_8888);
        Canvas lineCanvas = new Canvas(lineBmp);
        lineCanvas.drawColor(bgColor);
        int[] lineArray = new int[] {
                lineTop, lineAscent, lineBaseline, lineDescent, lineBottom
        };
        // Vertical placement comes from getGlyphOffset with the actual verticalAlign, applied once
        // to the whole line.
        int baseOffset = LedBitmapEncoder.getGlyphOffset(fontName, verticalAlign, pageHeight, text.toString(), lineArray);
        layout.draw(lineCanvas);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(lineBmp, 0, baseOffset, null);
        lineBmp.recycle();
        i = 0;
        // The inclusive test cuts exactly the page count computed above, with no trailing blank
        // frame.
        while (i + pageWidth <= bitmap.getWidth()) {
            Bitmap bm = Bitmap.createBitmap(bitmap, i, 0, pageWidth, pageHeight);
            i += pageWidth;
            bms.add(bm);
        }
        bitmap.recycle();
        if (!atStart) {
            Collections.reverse(bms);
        }
        return bms;
    }

    private ArrayList<Bitmap> renderGrid(CharSequence text) {
        // Paged mode for built-in fonts: fits as many glyph rows as the page height allows and
        // renders each page on its own, aligned by verticalAlign and horizontalAlign.
        ArrayList<int[]> xsAdvance = new ArrayList<int[]>();
        ArrayList<Integer> sizeAdvance = new ArrayList<Integer>();
        CharSequence[] texts = splitGlyphRuns(text, sizeAdvance, xsAdvance);
        Logger.debug("TAG", "texts" + Arrays.toString(texts));
        int glyphHeight = glyphHeight(fontType);
        int numLines = 1;
        int rowSpacing = 3;
        // Finds the largest line count whose block fits. With height 16 and page 32, 1 line (16)
        // fits and 2 lines (35) do not, so numLines ends at 1. A line taller than the page still
        // gets a page of its own.
        while (numLines * glyphHeight + (numLines - 1) * rowSpacing <= pageHeight) {
            numLines++;
        }
        numLines--;
        if (numLines == 0) {
            numLines = 1;
        }

        // Ceiling division, as in paginateLines: 5 runs with 2 rows per page make 3 pages.
        int pages = (texts.length - 1) / numLines + 1;
        CharSequence[][] pageLines = new CharSequence[pages][];

        for (int i = 0; i < pages; i++) {
            if (i == pages - 1) {
                pageLines[i] = new CharSequence[texts.length - i * numLines];
            } else {
                pageLines[i] = new CharSequence[numLines];
            }
            for (int j = 0; j < pageLines[i].length; j++) {
                if ((i * numLines + j) < texts.length)
                    pageLines[i][j] = texts[i * numLines + j];
            }
        }

        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        for (int i = 0; i < pages; i++) {
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(bgColor);
            CharSequence[] lines = pageLines[i];
            int lineCount = lines.length;
            int height = glyphHeight * lineCount + (lineCount - 1) * rowSpacing;
            int startY = LedBitmapEncoder.alignOffsetAlt(verticalAlign, pageHeight, height);
            for (int j = 0; j < lines.length; j++, startY += (glyphHeight + rowSpacing)) {
                // i * numLines + j is the run's index in the whole text, which picks its width and
                // offsets from the lists filled by splitGlyphRuns.
                Bitmap temp = renderGlyphs(pageLines[i][j], sizeAdvance.get(i * numLines + j), xsAdvance.get(i * numLines + j));
                float startX = LedBitmapEncoder.alignOffset(horizontalAlign, pageWidth, temp.getWidth());
                canvas.drawBitmap(temp, startX, startY, null);
                temp.recycle();
            }
            bms.add(bitmap);
        }
        return bms;
    }

    /**
     * Built-in font horizontal scroll. xsAdvance holds left offsets only for fonts other than 0;
     * font 0 places cells itself. With font 1, "ab" followed by U+1100 is 32 px wide.
     */
    private ArrayList<Bitmap> renderAligned(CharSequence text, boolean isLeft) {
        // Horizontal scroll for built-in fonts: draws all text on one strip with renderGlyphs and
        // cuts it into page-width frames.
        int lenAdj = 0;
        int textCount = text.length();
        int gh = glyphHeight(fontType);
        int[] xsAdvance = new int[textCount];
        int w = 0;
        if (fontType == 0) {
            // Font 0 cells are 6 px each, so 5 characters need 30 px.
            w = textCount * 6;
        } else {
            for (int i = 0; i < textCount; i++) {
                char ch = text.charAt(i);
                int width = 0;
                xsAdvance[i] = w;
                if (ch >= 0x1100) {
                    width = gh;
                } else {
                    width = gh / 2;
                }
                w += width;
            }
        }
        int requestedWidth = w;
        // Reports the width used on the last page: 100 px on 64 px pages gives 36.
        if (fillLast) {
            lenAdj = requestedWidth % pageWidth;
            setTailWidth(lenAdj);
        }
        // One blank page of margin follows the text, or the strip is two pages wide for text
        // narrower than a page. The strict test below then cuts ceil(w / pageWidth) frames, or one
        // for a narrower non-empty strip: w = 100 on 64 px pages gives a 164 px strip and frames
        // at 0 and 64.
        int totalWidth = (requestedWidth < pageWidth) ? (pageWidth * 2) : (pageWidth + requestedWidth);
        Bitmap textBitmap = renderGlyphs(text, requestedWidth, xsAdvance);
        Bitmap bitmap = Bitmap.createBitmap(totalWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        // The text starts at x 0, so the last frame shows the remaining text at its left edge
        // followed by background.
        canvas.drawBitmap(textBitmap, 0f, LedBitmapEncoder.alignOffsetAlt(verticalAlign, pageHeight, textBitmap.getHeight()), null);
        textBitmap.recycle();
        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        int cnt = 0;
        while (cnt + pageWidth < totalWidth) {
            Bitmap bm = Bitmap.createBitmap(bitmap, cnt, 0, pageWidth, pageHeight);
            bms.add(bm);
            cnt += pageWidth;
        }
        bitmap.recycle();
        if (!isLeft) {
            Collections.reverse(bms);
        }
        return bms;
    }

    private byte[] buildPayload() {
        // The frame count is published through setFrameCount before any frame is encoded.
        ArrayList<Bitmap> bms = buildPages();
        ArrayList<byte[]> payloads = new ArrayList<byte[]>();
        int frameCount = bms.size();
        setFrameCount(frameCount);
        int totalLength = 0;
        for (int i = 0; i < frameCount; i++) {
            byte[] bytes;
            // The encoder depends on the application-wide mode: align mode wins over ambilight
            // mode, and the planar encoding is used when neither is set.
            if (LedApplication.alignMode) {
                bytes = LedBitmapEncoder.encodeCompressedBitmap(bms.get(i));
            } else if (LedApplication.ambilightMode) {
                bytes = LedBitmapEncoder.toBgraBytes(bms.get(i));
            } else {
                bytes = LedBitmapEncoder.encodePlanarBitmap(bms.get(i));
            }
            if (i == 0) {
                firstLength = bytes.length;
            }
            // Each frame adds 4 bytes to the total beyond its payload: frames of 100 and 120 bytes
            // give 228, which packFrames receives with speed.
            totalLength += (bytes.length + 4);
            payloads.add(bytes);
            // Frames are recycled right after encoding, so the bitmaps from buildPages cannot be
            // drawn again afterwards.
            bms.get(i).recycle();
        }
        return LedBitmapEncoder.packFrames(payloads, totalLength, speed);
    }

    public ArrayList<Bitmap> renderPages(CharSequence text) {
        TextPaint paint = new TextPaint();
        // A zero alpha byte marks textColor as an index into ColorPalette.colors, so 2 picks
        // palette entry 2; otherwise it is used as an ARGB color such as 0xFFFF0000.
        if ((textColor >> 24 & 0xff) == 0) {
            paint.setColor(ColorPalette.colors[textColor]);
        } else {
            paint.setColor(textColor);
        }
        // fontSizeIndex selects a base size from ColorPalette.textSizes, scaled by 1.35.
        paint.setTextSize(ColorPalette.textSizes[fontSizeIndex] * 1.35F);
        // The font list is loaded once and kept on LedApplication for all later pages.
        if (LedApplication.fontNames == null) {
            FontLoader fontLoader = FontLoader.getInstance();
            LedApplication.fontNames = fontLoader.getFontNames(true);
        }
        // Types up to 2 are the built-in bitmap fonts drawn by renderGlyphs; higher types use the
        // paint with its typeface.
        boolean isBuiltin = this.fontType <= 2;
        int fontIndex = this.fontType;
        // A type beyond the end of the font list falls back to index 3, and get then needs at
        // least four entries.
        if (fontIndex > LedApplication.fontNames.size() - 1) {
            fontIndex = 3;
        }
        String fontPath = LedApplication.fontNames.get(fontIndex);
        // fontName and typeface stay unchanged when the path is null, and the paint keeps its
        // default typeface when loading returns null.
        if (fontPath != null) {
            fontName = FontLoader.getInstance().toDisplayNames(LedApplication.fontNames).get(fontIndex);
            typeface = FontLoader.getInstance().getTypeface(fontPath);
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }
        LedBitmapEncoder.applyFontStyle(paint, fontStyle);

        ArrayList<Bitmap> bms;
        // Modes 0 and 1 scroll horizontally, 2 and 3 stack lines vertically, and the odd mode of
        // each pair returns the frames in reverse order; any other mode pages the text.
        switch (getSplitMode()) {
            case 0:
                if (isBuiltin) {
                    bms = renderAligned(text, true);
                } else {
                    bms = renderSingleLine(paint, text, true);
                }
                break;
            case 1:
                if (isBuiltin) {
                    bms = renderAligned(text, false);
                } else {
                    bms = renderSingleLine(paint, text, false);
                }
                break;
            case 2:
                if (isBuiltin) {
                    bms = renderSplit(text, true);
                } else {
                    bms = renderWrapped(paint, text, true);
                }
                break;
            case 3:
                if (isBuiltin) {
                    bms = renderSplit(text, false);
                } else {
                    bms = renderWrapped(paint, text, false);
                }
                break;
            default:
                if (isBuiltin) {
                    bms = renderGrid(text);
                } else {
                    bms = paginateLines(paint, text);
                }
                break;
        }
        return bms;
    }

    /**
     * Layout: header, then dataSize bytes left at zero, then the frame payload.
     */
    @Override
    public byte[] getData() {
        // Built on the first call and then reused. The dataSize gap after the header stays zero
        // because new Java arrays start zeroed, and header must hold at least headerSize bytes.
        if (null == cache) {
            byte[] payload = buildPayload();
            cache = new byte[headerSize + dataSize + payload.length];
            System.arraycopy(header, 0, cache, 0, headerSize);
            System.arraycopy(payload, 0, cache, headerSize + dataSize, payload.length);
        }
        return cache;
    }

    /**
     * Calling this builds and caches the packet if getData has not run yet, at the same rendering
     * cost.
     */
    @Override
    public int getDataLength() {
        return (null == cache) ? getData().length : cache.length;
    }

    /**
     * Order matters: the page size is set before renderPages because every renderer reads
     * pageWidth and pageHeight.
     */
    @Override
    public ArrayList<Bitmap> buildPages() {
        if (orientation == 1) {
            pageWidth = screenHeight;
            pageHeight = screenWidth;
        } else {
            pageWidth = screenWidth;
            pageHeight = screenHeight;
        }
        // In align or ambilight mode with a border, each dimension loses 2 px, and in align mode
        // alignBitmaps then receives left + 1.
        pageWidth = LedApplication.alignMode || LedApplication.ambilightMode ? (hasBorder ? pageWidth - 2 : pageWidth) : pageWidth;
        pageHeight = LedApplication.alignMode || LedApplication.ambilightMode ? (hasBorder ? pageHeight - 2 : pageHeight) : pageHeight;
        ArrayList<Bitmap> bms = renderPages(text);
        // playType 2 keeps only the first frame; an empty list stays empty.
        if (playType == 2) {
            ArrayList<Bitmap> temp = new ArrayList<Bitmap>();
            if (bms.size() > 0)
                temp.add(bms.get(0));
            bms = temp;
        }

        if (LedApplication.alignMode) {
            BitmapDrawer.alignBitmaps(bms, left + (hasBorder ? 1 : 0), pageWidth);
        }
        int frameLength = bms.size();
        // For orientation 1 the pages were rendered with swapped dimensions. Each is rotated -90
        // degrees about its centre, and createBitmap with the matrix returns the rotated bounds,
        // so a 16x64 page becomes 64x16; the unrotated frame is then recycled.
        if (orientation == 1) {
            for (int i = 0; i < frameLength; i++) {
                Bitmap frame = bms.get(i);
                int rw = frame.getWidth();
                int rh = frame.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(-90, rw / 2, rh / 2);
                bms.set(i, Bitmap.createBitmap(frame, 0, 0, rw, rh, matrix, true));
                frame.recycle();
            }
        }
        return bms;
    }

    /**
     * Zero until buildPayload has run, that is until getData has been called.
     */
    @Override
    public int getFirstLength() {
        return firstLength;
    }

    /**
     * Maps playType and orientation to a layout mode for renderPages: playType 7 gives 2 (vertical
     * stacking) normally and 1 (reversed horizontal scroll) when orientation is 1. With
     * orientation 1 the horizontal and stacked modes trade places, matching the -90 degree
     * rotation in buildPages. Any other playType returns 9, which renderPages treats as the paged
     * layout.
     */
    public int getSplitMode() {
        int nSplit = 1;
        Logger.debug("TAG", "playType=" + playType);
        switch (playType) {
            case 3:
                nSplit = orientation == 1 ? 2 : 0;
                break;
            case 5:
                nSplit = orientation == 1 ? 3 : 1;
                break;
            case 7:
                nSplit = orientation == 1 ? 1 : 2;
                break;
            case 9:
                nSplit = orientation == 1 ? 0 : 3;
                break;
            default:
                nSplit = 9;
                break;
        }
        Logger.debug("TAG", "nSplit=" + nSplit);
        return nSplit;
    }
}
