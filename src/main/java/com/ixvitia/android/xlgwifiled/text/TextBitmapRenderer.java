package com.ixvitia.android.xlgwifiled.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.BitmapDrawer;
import com.ixvitia.android.xlgwifiled.bitmap.LedBitmapEncoder;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Renders text into a list of {@link Bitmap} frames for the LED panel.
 * <p>
 * Depending on the display mode and orientation, the text is either drawn as one wide
 * strip cut into screen-width frames, drawn line by line and cut into screen-height frames,
 * or laid out page by page. Font index 0 uses the built-in bitmap font, other indexes use
 * a {@link TextPaint} with the given typeface.
 *
 * @see LedBitmapEncoder
 * @see BitmapDrawer#createTextBitmap(CharSequence, int, int)
 */
public class TextBitmapRenderer
{
  private CharSequence text;
  private int width;
  private int height;
  private int scaledWidth;
  private int scaledHeight;
  private int displayMode;
  private int speed;
  private int color;
  private int charSpacing;
  private int sizeIndex;
  private int alignment;
  private int verticalAlign;
  private int orientation;
  private int fontIndex;
  private int backgroundColor;
  private Typeface typeface;
  /** Resolved font name passed to the glyph metric helpers. */
  private String fontName;

  /**
   * Create a new text bitmap renderer.
   *
   * @param text text content to render
   * @param width panel width in pixels
   * @param height panel height in pixels
   * @param displayMode display mode, combined with the orientation to pick the render mode
   * @param speed scroll speed
   * @param color text color
   * @param typeface typeface for custom font rendering, or null
   * @param sizeIndex font size index
   * @param charSpacing value passed to the paint style helper
   * @param alignment horizontal alignment
   * @param verticalAlign vertical alignment
   * @param orientation orientation flag
   * @param fontIndex font index (0 = built-in bitmap font; 1 and 2 are treated as 3)
   * @param backgroundColor background color
   */
  public TextBitmapRenderer(
      CharSequence text,
      int width,
      int height,
      int displayMode,
      int speed,
      int color,
      Typeface typeface,
      int sizeIndex,
      int charSpacing,
      int alignment,
      int verticalAlign,
      int orientation,
      int fontIndex,
      int backgroundColor)
  {
    this.text = text;
    this.width = width;
    this.height = height;
    float density = LedApplication.getInstance().getResources().getDisplayMetrics().density;
    // Panel size in device pixels, rounded to the nearest integer; a width of 64 at density 2.0
    // gives 128.
    this.scaledWidth = (int) (width * density + 0.5f);
    this.scaledHeight = (int) (density * height + 0.5f);
    this.displayMode = displayMode;
    this.speed = speed;
    this.color = color;
    this.typeface = typeface;
    this.sizeIndex = sizeIndex;
    this.charSpacing = charSpacing;
    this.alignment = alignment;
    this.verticalAlign = verticalAlign;
    this.orientation = orientation;
    this.backgroundColor = backgroundColor;

    // Font indexes 1 and 2 resolve to the same entry as 3.
    if (fontIndex == 1 || fontIndex == 2)
      fontIndex = 3;

    this.fontIndex = fontIndex;

    // The font list is loaded once and shared through the application class.
    if (LedApplication.fontNames == null)
    {
      LedApplication.fontNames =
          FontLoader.getInstance().getFontNames(true);
    }

    // An index past the end of the list throws here, outside any catch.
    this.fontName = LedApplication.fontNames.get(fontIndex);
    // Entries above index 7 are file paths: keep only the file name without extension
    if (fontIndex > 7)
      this.fontName = this.fontName.substring(this.fontName.lastIndexOf('/') + 1, this.fontName.lastIndexOf('.'));
  }

  /** Draws the text line by line into one tall bitmap and cuts it into screen-height frames. */
  private ArrayList<Bitmap> renderLines(TextPaint textPaint, CharSequence finalText)
  {
    ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    if (fontIndex == 0)
    {
      CharSequence[] lines = splitByWidth(finalText);
      // Height of 8 px glyph rows plus 3 px gaps; 3 lines give 24 + 6 = 30. Padding by at least
      // one panel height keeps the crop below inside the bitmap.
      int totalH = lines.length * 8 + (lines.length - 1) * 3;
      if (totalH < height)
        totalH = height * 2;
      else
        totalH += height;
      Bitmap opBmp = Bitmap.createBitmap(width, totalH, Bitmap.Config.ARGB_8888);
      Canvas opCanvas = new Canvas(opBmp);
      opCanvas.drawColor(backgroundColor);
      int y = 0;
      for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
      {
        Bitmap textBitmap =
            BitmapDrawer.createTextBitmap(lines[lineIndex], this.color, backgroundColor);
        opCanvas.drawBitmap(
            textBitmap,
            LedBitmapEncoder.alignOffset(alignment, width, textBitmap.getWidth()),
            y,
            null);
        // The row is already copied into opBmp, so its bitmap is released straight away.
        textBitmap.recycle();
        // Advances one 8 px glyph row plus a 3 px gap, matching the height computed above.
        y += 11;
      }
      // Only the first panel-height frame is kept for the built-in font.
      frames.add(Bitmap.createBitmap(opBmp, 0, 0, width, height));
      opBmp.recycle();
    }
    else
    {
      CharSequence[] segs = splitLines(textPaint, finalText);
      int opBMPHeight;
      StaticLayout staticTextLayout =
          new StaticLayout(
              segs[0], textPaint, scaledWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
      int[] fontMetrics =
          {
            staticTextLayout.getLineTop(0),
            staticTextLayout.getLineAscent(0),
            staticTextLayout.getLineBaseline(0),
            staticTextLayout.getLineDescent(0),
            staticTextLayout.getLineBottom(0)
          };
      // Row pitch is glyph base + 3, taken from the first segment's metrics and applied to every
      // row.
      opBMPHeight = (LedBitmapEncoder.getGlyphBase(fontName, fontMetrics) + 3) * segs.length;
      if (opBMPHeight < scaledHeight)
        opBMPHeight = scaledHeight * 2;
      else
        opBMPHeight += scaledHeight;
      int y = 0;
      Bitmap opBmp = Bitmap.createBitmap(scaledWidth, opBMPHeight, Bitmap.Config.ARGB_8888);
      Canvas opCanvas = new Canvas(opBmp);
      opCanvas.drawColor(backgroundColor);
      // 1536 to 1791 is the Unicode Arabic block (U+0600 to U+06FF), tested on the first character
      // only. An empty text throws here, and render() then returns null.
      boolean isArabic = finalText.charAt(0) >= 1536 && finalText.charAt(0) <= 1791;
      for (int i = 0; i < segs.length; i++)
      {
        StaticLayout staticLayout =
            new StaticLayout(
                segs[i],
                textPaint,
                scaledWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                true);
        // Row bitmap is one pixel taller than the first segment's line bottom.
        int rowH = fontMetrics[4] + 1;
        Bitmap bmp = Bitmap.createBitmap(scaledWidth, rowH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(backgroundColor);
        // The offset is computed from the whole text with top alignment, not from this segment.
        int glyphOffset =
            LedBitmapEncoder.getGlyphOffset(fontName, 0, scaledHeight, finalText.toString(), fontMetrics);
        staticLayout.draw(canvas);
        opCanvas.save(Canvas.ALL_SAVE_FLAG);
        opCanvas.drawBitmap(
            bmp,
            LedBitmapEncoder.getTextAlignOffset(
                    textPaint, alignment, scaledWidth, segs[i], isArabic),
            y + glyphOffset,
            null);
        bmp.recycle();
        y =
            LedBitmapEncoder.getGlyphBase(fontName, fontMetrics) + y + 3;
      }
      opCanvas.save(Canvas.ALL_SAVE_FLAG);
      // The strict < means a slice ending exactly at the bottom is never taken. With a bitmap
      // height of 2 * scaledHeight, only y2 = 0 is cut, so one frame results.
      for (int y2 = 0; y2 + scaledHeight < opBmp.getHeight(); y2 += scaledHeight)
      {
        Bitmap bitmap = Bitmap.createBitmap(opBmp, 0, y2, scaledWidth, scaledHeight);
        frames.add(bitmap);
      }
      opBmp.recycle();
    }
    return frames;
  }

  /**
   * Split text into wrapped lines using {@link Paint#measureText}.
   *
   * @param p paint used for measurement
   * @param s text to split
   * @return array of line strings
   */
  private CharSequence[] splitLines(Paint p, CharSequence s)
  {
    CharSequence line = null;
    ArrayList<CharSequence> arr = new ArrayList<CharSequence>();
    // Each pass takes the longest prefix of the remaining text that fits scaledWidth, then
    // continues after it.
    for (CharSequence rest = s; !TextUtils.isEmpty(rest); rest = rest.subSequence(line.length(), rest.length()))
    {
      line = null;
      int max = rest.length();
      for (int i = 1; i <= max; i++)
      {
        CharSequence sub = rest.subSequence(0, i);
        int size = (int) p.measureText(sub, 0, i);
        // Stops at the first prefix wider than the panel; the previous prefix stays as the line.
        if (size > scaledWidth) break;
        else
          line = sub;
      }
      if (line == null)
      {
        // Not even one character fits: fall back to one character per line
        CharSequence[] out = new CharSequence[s.length()];
        for (int i = 0; i < s.length(); i++)
        {
          out[i] = s.subSequence(i, i + 1);
        }
        return out;
      }
      else
        arr.add(line);
    }
    return arr.toArray(new CharSequence[arr.size()]);
  }

  /** Maps the display mode and orientation to a render mode. */
  private int resolveMode()
  {
    // Modes 0 and 1 scroll, modes 2 and 3 render line by line, and anything else renders pages.
    // Orientation 1 picks a different mode for each listed display mode.
    switch (displayMode)
    {
      case 3:
        return orientation == 1 ? 2 : 0;
      case 5:
        return orientation == 1 ? 3 : 1;
      case 7:
        return orientation == 1 ? 1 : 2;
      case 9:
        return orientation == 1 ? 0 : 3;
      default:
        return 9;
    }
  }

  /**
   * Renders the text as one horizontal strip.
   *
   * <p>Layout strategy depends on the font type:
   * <ul>
   *   <li><b>Font 0</b> (built-in bitmap font): the whole text is drawn into one strip
   *   and only the first screen-width frame is returned.</li>
   *   <li><b>Other fonts</b>: the text is drawn into one wide bitmap which is then split
   *   into screen-width frames (left-to-right). If the text starts with an Arabic
   *   character, the frame order is reversed.</li>
   * </ul>
   */
  private ArrayList<Bitmap> renderScrolling(TextPaint textPaint, CharSequence finalText)
  {
    ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    if (fontIndex == 0)
    {
      Bitmap opBmp =
          Bitmap.createBitmap(
              ((finalText.length() * 6 - 1) / width + 1) * width,
              height,
              Bitmap.Config.ARGB_8888);
      Canvas opCanvas = new Canvas(opBmp);
      opCanvas.drawColor(backgroundColor);
      Bitmap textBitmap =
          BitmapDrawer.createTextBitmap(finalText, this.color, backgroundColor);
      opCanvas.drawBitmap(
          textBitmap,
          0,
          LedBitmapEncoder.alignOffsetAlt(verticalAlign, height, textBitmap.getHeight()),
          null);
      // Only the first panel-width part of the strip is returned for the built-in font.
      frames.add(Bitmap.createBitmap(opBmp, 0, 0, width, height));
      opBmp.recycle();
    }
    else
    {
      // Rounds the measured width up to whole panels. With a measured width of 300 and a
      // scaledWidth of 128, (299 / 128) + 1 = 3 panels, so 384 px. Empty text measures 0, and
      // since -1 / 128 truncates to 0 this still gives one panel.
      int bmpW =
          ((int) textPaint.measureText(finalText.toString()) - 1) / scaledWidth + 1;
      bmpW *= scaledWidth;
      Bitmap opBmp = Bitmap.createBitmap(bmpW, scaledHeight, Bitmap.Config.ARGB_8888);
      Canvas opCanvas = new Canvas(opBmp);
      opCanvas.drawColor(backgroundColor);
      StaticLayout staticTextLayout =
          new StaticLayout(
              finalText,
              textPaint,
              bmpW,
              Layout.Alignment.ALIGN_NORMAL,
              1.0f,
              0.0f,
              true);
      int[] metrics =
          {
            staticTextLayout.getLineTop(0),
            staticTextLayout.getLineAscent(0),
            staticTextLayout.getLineBaseline(0),
            staticTextLayout.getLineDescent(0),
            staticTextLayout.getLineBottom(0)
          };
      Bitmap bitmap = Bitmap.createBitmap(bmpW, metrics[4] + 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(backgroundColor);
      int glyphOffset =
          LedBitmapEncoder.getGlyphOffset(
              fontName, verticalAlign, scaledHeight, finalText.toString(), metrics);
      staticTextLayout.draw(canvas);
      opCanvas.save(Canvas.ALL_SAVE_FLAG);
      opCanvas.drawBitmap(bitmap, 0, glyphOffset, null);
      bitmap.recycle();
      // Unlike renderLines, <= keeps the last slice. bmpW is a multiple of scaledWidth, so every
      // slice is a whole frame.
      for (int i = 0; i + scaledWidth <= opBmp.getWidth(); i += scaledWidth)
      {
        Bitmap splitToScreenBmp =
            Bitmap.createBitmap(opBmp, i, 0, scaledWidth, scaledHeight);
        frames.add(splitToScreenBmp);
      }
      opBmp.recycle();
      // Checks the text given to the constructor and reverses the frame order when it starts in
      // the Arabic block.
      if (text.charAt(0) >= 1536 && text.charAt(0) <= 1791)
        Collections.reverse(frames);
    }
    return frames;
  }

  /** Splits the text into chunks of as many 6-pixel characters as fit the panel width. */
  private CharSequence[] splitByWidth(CharSequence s)
  {
    CharSequence[] arr;
    // Chunk length in 6 px characters; a width of 64 gives 10. A width under 6 gives 0, and the
    // division below then throws ArithmeticException, which render() catches.
    int w = width / 6;
    // Ceiling division; an empty text still yields one empty chunk.
    arr = new CharSequence[(s.length() - 1) / w + 1];
    for (int i = 0; i < arr.length; i++)
    {
      if (i == arr.length - 1) arr[i] = s.subSequence(i * w, s.length());
      else
        arr[i] = s.subSequence(i * w, (i + 1) * w);
    }
    return arr;
  }

  /** Lays the text out in pages of as many lines as fit the panel height, one frame per page. */
  private ArrayList<Bitmap> renderPages(
      TextPaint textPaint, CharSequence finalText)
  {
    ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    CharSequence[] segs;
    if (fontIndex == 0)
    {
      segs = splitByWidth(finalText);
      int lineNum;
      // Finds the largest n with 8n + 3(n - 1) <= height. For a height of 32 that is 3, since 3
      // lines take 30 and 4 take 41. A height under 8 leaves 0 and makes the division below throw.
      for (lineNum = 1;
          8 * lineNum + 3 * (lineNum - 1) <= height;
          lineNum++)
        ;
      lineNum--;
      CharSequence[][] pages = new CharSequence[(segs.length - 1) / lineNum + 1][];
      for (int i = 0; i < pages.length; i++)
      {
        // The last page takes the remaining segments, which may be fewer than lineNum.
        if (i == pages.length - 1) pages[i] = new CharSequence[segs.length - (i) * lineNum];
        else pages[i] = new CharSequence[lineNum];
        for (int j = 0; j < pages[i].length; j++)
        {
          if (i * lineNum + j < segs.length) pages[i][j] = segs[i * lineNum + j];
        }
      }
      Bitmap opBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas opCanvas = new Canvas(opBmp);
      opCanvas.drawColor(backgroundColor);
      // Only the first page is drawn for the built-in font, so one frame results.
      CharSequence[] pageSegs = pages[0];
      int totalH = pageSegs.length * 8 + (pageSegs.length - 1) * 3;
      // Vertical offset for the whole block of rows on the page.
      int y = LedBitmapEncoder.alignOffsetAlt(verticalAlign, height, totalH);
      for (int k = 0; k < pageSegs.length; k++)
      {
        Bitmap textBitmap =
            BitmapDrawer.createTextBitmap(
                pageSegs[k],
                color, backgroundColor);
        opCanvas.drawBitmap(
            textBitmap,
            LedBitmapEncoder.alignOffset(alignment, width, textBitmap.getWidth()),
            y,
            null);
        textBitmap.recycle();
        y += 11;
      }
      frames.add(opBmp);
      return frames;
    }
    segs = splitLines(textPaint, finalText);
    StaticLayout staticTextLayout =
        new StaticLayout(
            segs[0], textPaint, scaledWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
    int[] metrics =
        {
          staticTextLayout.getLineTop(0),
          staticTextLayout.getLineAscent(0),
          staticTextLayout.getLineBaseline(0),
          staticTextLayout.getLineDescent(0),
          staticTextLayout.getLineBottom(0)
        };
    int lineHeight =
        LedBitmapEncoder.getGlyphBase(fontName, metrics) + 3;
    // At least one line per page, so the page count division works even when one line is taller
    // than the panel.
    int lineNum = scaledHeight / lineHeight;
    if (lineNum == 0) lineNum = 1;
    CharSequence[][] segLines = new CharSequence[(segs.length - 1) / lineNum + 1][];
    for (int i = 0; i < segLines.length; i++)
    {
      if (i == segLines.length - 1)
        segLines[i] = new CharSequence[segs.length - (i) * lineNum];
      else segLines[i] = new CharSequence[lineNum];
      for (int j = 0; j < segLines[i].length; j++)
      {
        if (i * lineNum + j < segs.length) segLines[i][j] = segs[i * lineNum + j];
      }
    }
    boolean isArabic = finalText.charAt(0) >= 1536 && finalText.charAt(0) <= 1791;
    for (int num = 0; num < segLines.length; num++)
    {
      // Double height keeps rows that overflow the panel until the aligned crop below.
      Bitmap pageBmp = Bitmap.createBitmap(scaledWidth, scaledHeight * 2, Bitmap.Config.ARGB_8888);
      Canvas pageCanvas = new Canvas(pageBmp);
      pageCanvas.drawColor(backgroundColor);
      CharSequence[] pageSegs = segLines[num];
      // Block height without the gap after the last row; the alignment cases below use it.
      int totalH =
          pageSegs.length * LedBitmapEncoder.getGlyphBase(fontName, metrics)
              + (pageSegs.length - 1) * 3;
      int y = 0;
      for (int k = 0; k < pageSegs.length; k++)
      {
        StaticLayout rowStaticTextLayout =
            new StaticLayout(
                pageSegs[k],
                textPaint,
                scaledWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                true);
        int rowH = metrics[4] + 1;
        Bitmap rowBitmap = Bitmap.createBitmap(scaledWidth, rowH, Bitmap.Config.ARGB_8888);
        Canvas rowCanvas = new Canvas(rowBitmap);
        rowCanvas.drawColor(backgroundColor);
        int glyphOffset =
            LedBitmapEncoder.getGlyphOffset(
                fontName, 0, scaledHeight, pageSegs[k].toString(), metrics);
        rowStaticTextLayout.draw(rowCanvas);
        pageCanvas.save(Canvas.ALL_SAVE_FLAG);
        pageCanvas.drawBitmap(
            rowBitmap,
            LedBitmapEncoder.getTextAlignOffset(
                    textPaint, alignment, scaledWidth, pageSegs[k], isArabic),
            y + glyphOffset,
            null);
        rowBitmap.recycle();
        y += LedBitmapEncoder.getGlyphBase(fontName, metrics) + 3;
      }
      Bitmap frame = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
      Canvas frameCanvas = new Canvas(frame);
      frameCanvas.drawColor(backgroundColor);
      // 0 is top, 1 is centre and 2 is bottom. Any other value leaves the frame as plain
      // background.
      switch (verticalAlign)
      {
        case 0:
          frameCanvas.drawBitmap(pageBmp, 0, 0, null);
          break;
        case 2:
          y = scaledHeight - totalH;
          int dy =
              LedBitmapEncoder.getGlyphShift(fontName, pageSegs[pageSegs.length - 1], metrics);
          frameCanvas.drawBitmap(pageBmp, 0, y + dy, null);
          break;
        case 1:
          y = LedBitmapEncoder.getGlyphShift(fontName, pageSegs[pageSegs.length - 1], metrics);
          int uy = (scaledHeight - totalH) / 2;
          // Centres the block in the free space and adds half of the last row's glyph shift.
          frameCanvas.drawBitmap(pageBmp, 0, y / 2 + uy, null);
          break;
      }
      pageBmp.recycle();
      frames.add(frame);
    }
    return frames;
  }

  /**
   * Convert the text content into a single bitmap (snapshot).
   *
   * @return rendered text bitmap, or null on failure
   */
  public Bitmap toBitmap()
  {
    Bitmap bmp = null;
    try
    {
      ArrayList<Bitmap> bmps = this.render(this.text);
      // An empty or null frame list throws here and ends as a null result.
      bmp = bmps.get(0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return bmp;
  }

  /**
   * Render the given text into a list of bitmap frames.
   * <p>
   * Dispatches to {@link #renderScrolling}, {@link #renderLines}, or {@link #renderPages}
   * based on {@link #displayMode} and {@link #orientation}.
   *
   * @param finalText text to render
   * @return list of bitmap frames, or null on failure
   */
  public ArrayList<Bitmap> render(CharSequence finalText)
  {
    ArrayList<Bitmap> bmps = null;
    try
    {
      TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(color);
      float density = LedApplication.getInstance().getResources().getDisplayMetrics().density;
      // Size is density × palette size × 1.5 × 1.35. Size 16 at density 2 gives 64.8 px.
      textPaint.setTextSize(density * ColorPalette.textSizes[sizeIndex] * 1.5f * 1.35f);
      if (typeface != null) textPaint.setTypeface(typeface);
      LedBitmapEncoder.applyFontStyle(textPaint, charSpacing);
      switch (resolveMode())
      {
        case 0:
        case 1:
          bmps = renderScrolling(textPaint, finalText);
          break;
        case 2:
        case 3:
          bmps = renderLines(textPaint, finalText);
          break;
        default:
          bmps = renderPages(textPaint, finalText);
          break;
      }
    }
    catch (Exception e)
    {
      // Any failure is printed and leaves the result null.
      e.printStackTrace();
    }
    return bmps;
  }
}
