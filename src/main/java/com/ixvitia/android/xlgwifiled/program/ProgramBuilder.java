/*
 * Turns a list of DisplayConfig programs into the byte image sent to the LED controller; the
 * constructor does all the work, so the getters can be called right after construction. For each
 * program buildPrograms calls constructPages, which dispatches every window entry by pageType to
 * the text, image, analog clock or digital clock builder, each returning a configured
 * ForwardingPacket. In align or ambient mode the pages are wrapped in a WndFileWriter, otherwise
 * in a PageGroup, and their sizes fix each program's file offset before all of them go to a
 * Program. The builders share the imageDelay field, and decodeGif blocks on flags set by the GIF
 * decoder's listener.
 */
package com.ixvitia.android.xlgwifiled.program;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bean.DisplayConfig;
import com.ixvitia.android.xlgwifiled.bean.WndInfoBean;
import com.ixvitia.android.xlgwifiled.bitmap.BitmapDrawer;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.gif.DecodeListener;
import com.ixvitia.android.xlgwifiled.gif.GifDecoder;
import com.ixvitia.android.xlgwifiled.gif.GifFrame;
import com.ixvitia.android.xlgwifiled.protocol.AnalogClockPage;
import com.ixvitia.android.xlgwifiled.protocol.DigitalClockPage;
import com.ixvitia.android.xlgwifiled.protocol.ForwardingPacket;
import com.ixvitia.android.xlgwifiled.protocol.ImagePage;
import com.ixvitia.android.xlgwifiled.program.page.PageGroup;
import com.ixvitia.android.xlgwifiled.protocol.TextPage;
import com.ixvitia.android.xlgwifiled.protocol.WndFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 节目组装
 *
 */
public class ProgramBuilder {

    private String logTag = "BuildProgramBody";
    private ArrayList<DisplayConfig> beans;
    private Program program;
    /**
     * Delay in milliseconds shared across pages: written by buildImagePage for still images and by
     * decodeGif from a GIF's first frame, then read by whichever image page is built next,
     * including blank pages, so it carries over between entries. It starts at 0.
     */
    private int imageDelay;
    /**
     * Written from the GifDecoder listener and polled by decodeGif; volatile so the waiting loop
     * sees the listener's writes.
     */
    private volatile boolean decodeDone = false, decodeFailed = false;
    private GifDecoder gifDecoder;
    /**
     * Static and reassigned by every constructor; buildPrograms deletes this file before laying
     * out programs in align or ambient mode.
     */
    public static String videoCachePath;
    private Context context;
    private int displayMode;

    public ProgramBuilder(ArrayList<DisplayConfig> list) {
        beans = list;
        context = LedApplication.getInstance();
        displayMode = LedApplication.displayMode;
        videoCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/powerled/vedio.cache";
        // Everything is built here, so the getters below rely on program having been set by this
        // call.
        buildPrograms();
    }

    private ForwardingPacket buildTextPage(WndInfoBean wndInfoBean) {
        int bgColor = wndInfoBean.backcolor;
        // A zero top byte means backcolor is a palette index, e.g. 3 becomes
        // ColorPalette.backColors[3]; any other value, such as 0xFF112233, is used directly as an
        // ARGB color.
        int type = (bgColor >> 24) & 0xff;
        if (type == 0) {
            bgColor = ColorPalette.backColors[wndInfoBean.backcolor];
        }
        TextPage textPage = new TextPage(context, wndInfoBean.cs, bgColor, wndInfoBean.trimSpace == 1);
        ForwardingPacket forwardingPacket = new ForwardingPacket(textPage);
        int displayFlags = 0;
        // delayTimes is indexed by the entry's choice and the result scaled by 100.
        forwardingPacket.setDelay(ColorPalette.delayTimes[wndInfoBean.delayTime] * 100);
        forwardingPacket.setAction(wndInfoBean.action);
        // In ambient mode overlapType goes to bits 8-15, and bit 17 (0x20000) marks an ambient
        // entry while bit 16 marks the rest; outside ambient mode the flags stay 0.
        if (LedApplication.ambilightMode) {
            displayFlags = (wndInfoBean.overlapType & 0xff) << 8;
            displayFlags |= 0x0000;
            if (wndInfoBean.ambllight == 1) {
                displayFlags |= 0x20000;
            } else {
                displayFlags |= 0x10000;
            }
        }
        forwardingPacket.setDisplayFlags(displayFlags);
        forwardingPacket.setClear(wndInfoBean.clear);
        forwardingPacket.setPageType(wndInfoBean.pageType);
        forwardingPacket.setSpeed(wndInfoBean.speed);
        // The stored step is zero-based and the packet takes it one higher.
        forwardingPacket.setStep(wndInfoBean.step + 1);
        forwardingPacket.setStayTime(0);
        forwardingPacket.setRepeatCount(0);
        forwardingPacket.setFont(wndInfoBean.font);
        forwardingPacket.setFontColor(wndInfoBean.color);
        forwardingPacket.setFontSize(wndInfoBean.size);
        forwardingPacket.setTextAttr(wndInfoBean.textAttr);
        forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);

        int h = wndInfoBean.textHorizon;
        int v = wndInfoBean.textVertical;
        // With rotated text the axes swap: the vertical alignment takes the horizontal value
        // unchanged, and the horizontal one takes the vertical value mirrored (0 to 2, 1 to 1, 2
        // to 0). Values outside 0..2 leave that axis as it was.
        if (wndInfoBean.fontRotate == 1) {
            switch (wndInfoBean.textHorizon) {
                case 0:
                    v = 0;
                    break;
                case 1:
                    v = 1;
                    break;
                case 2:
                    v = 2;
                    break;
            }
            switch (wndInfoBean.textVertical) {
                case 0:
                    h = 2;
                    break;
                case 1:
                    h = 1;
                    break;
                case 2:
                    h = 0;
                    break;
            }
        }
        forwardingPacket.setHorizontalAlign(h);
        forwardingPacket.setVerticalAlign(v);
        forwardingPacket.setFontRotate(wndInfoBean.fontRotate);
        forwardingPacket.setLeft(wndInfoBean.left);
        forwardingPacket.setTop(wndInfoBean.top);
        forwardingPacket.setWidth(wndInfoBean.width);
        forwardingPacket.setHeight(wndInfoBean.height);
        return forwardingPacket;
    }

    private ForwardingPacket buildImagePage(WndInfoBean wndInfoBean, String imageUri, boolean isLast) throws IOException {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // Resolves the content URI to a file path; only the path's suffix decides between GIF
        // decoding and a plain bitmap.
        String imagePath = ColorUtil.getPath(context, Uri.parse(imageUri));
        Logger.debug(logTag, "imagePath=" + imagePath);
        int width = wndInfoBean.width;
        int height = wndInfoBean.height;
        // With a frame enabled in align or ambient mode the picture area shrinks by 2 in each
        // dimension, e.g. a 64x32 window gets a 62x30 picture.
        if ((LedApplication.alignMode || LedApplication.ambilightMode) && wndInfoBean.frameEnable == 1) {
            width -= 2;
            height -= 2;
        }
        if (imagePath.endsWith("gif") || imagePath.endsWith("GIF")) {
            bitmaps = decodeGif(new FileInputStream(imagePath), width, height);
        } else {
            Uri uri = Uri.parse(imageUri);
            // Still images are read through the content resolver and stretched to fill width x
            // height regardless of aspect ratio, e.g. a 31x15 source for a 62x30 area is scaled
            // 2.0 by 2.0.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            int bWidth = bitmap.getWidth();
            int bHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            double width2 = width * 1.0;
            double height2 = height * 1.0;
            // Only this path sets imageDelay from the entry, in seconds turned to milliseconds;
            // GIFs take their first frame's delay instead.
            imageDelay = wndInfoBean.delayTime * 1000;
            matrix.postScale((float) (width2 / bWidth), (float) (height2 / bHeight)); //长和宽放大缩小的比例
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, true);
            bitmaps.add(bitmap);
        }
        if (LedApplication.alignMode) {
            // The alignment offset is the window's left edge, plus one when the frame is enabled.
            int alignPos = wndInfoBean.left;
            alignPos += wndInfoBean.frameEnable == 1 ? 1 : 0;
            BitmapDrawer.alignBitmaps(bitmaps, alignPos, width);
        }
        ImagePage imagePage = new ImagePage(bitmaps, wndInfoBean.limit, wndInfoBean.remove);
        ForwardingPacket forwardingPacket = new ForwardingPacket(imagePage);
        Logger.debug(logTag, "imageDelay=" + imageDelay);
        forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);
        int displayFlags = 0;
        // Bit 0 marks an image that is not the last of its entry. In ambient mode overlapType
        // fills bits 8-15 and bit 16 is set.
        if (LedApplication.ambilightMode || LedApplication.alignMode) {
            displayFlags = 0;
            if (!isLast) {
                displayFlags |= 0x0001;
            }
            if (LedApplication.ambilightMode) {
                displayFlags |= (wndInfoBean.overlapType & 0xff) << 8;
                displayFlags |= 0x10000;
            }
        } else {
            if (!isLast) {
                displayFlags |= 0x0001;
            }
        }
        forwardingPacket.setDisplayFlags(displayFlags);
        // Delay is passed in tens of milliseconds, e.g. delayTime 3 gives 3000 ms and a packet
        // delay of 300.
        forwardingPacket.setDelay(imageDelay / 10);
        forwardingPacket.setPageType(wndInfoBean.pageType);
        forwardingPacket.setClear(wndInfoBean.clear);
        // Image pages map the action through ColorPalette.actions, while text pages pass the raw
        // action value.
        forwardingPacket.setAction(ColorPalette.actions[wndInfoBean.action]);
        forwardingPacket.setSpeed(wndInfoBean.speed);
        forwardingPacket.setStep(1);
        forwardingPacket.setStayTime(0);
        forwardingPacket.setRepeatCount(0);
        forwardingPacket.setLeft(wndInfoBean.left);
        forwardingPacket.setTop(wndInfoBean.top);
        // The packet keeps the full window size even when the picture was shrunk for the frame.
        forwardingPacket.setWidth(wndInfoBean.width);
        forwardingPacket.setHeight(wndInfoBean.height);
        return forwardingPacket;
    }

    /**
     * Builds a page from frames that are already decoded. addImagePages calls it only with isLast
     * true, so bit 0 stays clear on that path.
     */
    private ForwardingPacket buildBitmapPage(ArrayList<Bitmap> bitmaps, WndInfoBean wndInfoBean, boolean isLast) {
        ImagePage imagePage = new ImagePage(bitmaps, wndInfoBean.limit, wndInfoBean.remove);
        ForwardingPacket forwardingPacket = new ForwardingPacket(imagePage);
        Logger.debug(logTag, "imageDelay=" + imageDelay);
        forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);
        int displayFlags = 0;
        if (LedApplication.ambilightMode || LedApplication.alignMode) {
            if (isLast) {
                displayFlags = 0;
            } else {
                displayFlags = 0;
                displayFlags |= 0x0001;
            }
            if (LedApplication.ambilightMode) {
                displayFlags |= (wndInfoBean.overlapType & 0xff) << 8;
                // An ambient entry sets bits 16 and 17 (0x30000); other entries set only bit 16.
                if (wndInfoBean.ambllight == 1) {
                    displayFlags |= 0x30000;
                } else {
                    displayFlags |= 0x10000;
                }
            }
        } else {
            if (isLast) {
                displayFlags = 0;
            } else {
                displayFlags = 0;
                displayFlags |= 0x0001;
            }
        }
        forwardingPacket.setDisplayFlags(displayFlags);
        // Floors the shared imageDelay at 100 ms, so a GIF whose first frame has delay 40 is sent
        // with delay 10; the raised value stays in the field for later pages.
        if (imageDelay < 100) {
            imageDelay = 100;
        }
        forwardingPacket.setDelay(imageDelay / 10);
        forwardingPacket.setPageType(wndInfoBean.pageType);
        forwardingPacket.setClear(wndInfoBean.clear);
        forwardingPacket.setAction(ColorPalette.actions[wndInfoBean.action]);
        forwardingPacket.setSpeed(wndInfoBean.speed);
        forwardingPacket.setStep(1);
        forwardingPacket.setStayTime(0);
        forwardingPacket.setRepeatCount(0);
        forwardingPacket.setLeft(wndInfoBean.left);
        forwardingPacket.setTop(wndInfoBean.top);
        forwardingPacket.setWidth(wndInfoBean.width);
        forwardingPacket.setHeight(wndInfoBean.height);
        return forwardingPacket;
    }

    private PageGroup createPageGroup(ArrayList<ForwardingPacket> pages, DisplayConfig displayConfig, int fileOffset) {
        return new PageGroup(pages, displayConfig, fileOffset);
    }

    private ArrayList<ForwardingPacket> constructPages(DisplayConfig displayConfig) {
        Logger.info(logTag, "constructPages");
        // Any exception from a builder discards this program's pages and returns null, which
        // buildPrograms hands to the writer or group as it is.
        ArrayList<ForwardingPacket> pages = null;
        try {
            int size = displayConfig.windowList.size();
            pages = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                WndInfoBean wndInfoBean = displayConfig.windowList.get(i);
                // An ambient text entry gets a copy inserted right after it. Size grows so the
                // loop also visits the copy at i + 1. This changes the caller's windowList.
                if (LedApplication.ambilightMode
                        && wndInfoBean.pageType == 1
                        && wndInfoBean.ambllight == 1) {
                    WndInfoBean newBean = new WndInfoBean(wndInfoBean);
                    displayConfig.windowList.add(i + 1, newBean);
                    size++;
                }
                // Types other than 1, 2, 10 and 11 add no page, while type 2 can add several.
                switch (wndInfoBean.pageType) {
                    case 1:
                        pages.add(buildTextPage(wndInfoBean));
                        break;
                    case 2:
                        addImagePages(wndInfoBean, pages);
                        break;
                    case 10:
                        pages.add(buildAnalogClockPage(wndInfoBean));
                        break;
                    case 11:
                        pages.add(buildDigitalClockPage(wndInfoBean));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pages = null;
        }
        return pages;
    }

    /**
     * Decodes a GIF scaled to width x height and waits for it: only a success callback with index
     * -1 collects frames, walking the frame list from frame 0 through next and then setting
     * decodeDone; a failure callback sets decodeFailed and the list comes back empty.
     */
    private ArrayList<Bitmap> decodeGif(InputStream inputStream, int width, int height) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        decodeDone = false;
        decodeFailed = false;
        gifDecoder = new GifDecoder(inputStream, new DecodeListener() {
            @Override
            public void onDecode(boolean success, int index) {
                if (success) {
                    if (index == -1) {
                        int count = gifDecoder.getFrameCount();
                        GifFrame frame = gifDecoder.getFrame(0);
                        for (int i = 0; i < count; i++) {
                            Bitmap currentBitmap;
                            if (i == 0) {
                                currentBitmap = frame.image;
                                // The first frame's delay becomes the shared imageDelay used by
                                // the page built from these frames.
                                imageDelay = frame.delay;
                                Logger.debug("TAG", "ambllight delay=" + imageDelay);
                            } else {
                                frame = frame.next;
                                currentBitmap = frame.image;
                            }
                            bitmaps.add(currentBitmap);
                        }
                        decodeDone = true;
                    }
                } else {
                    decodeFailed = true;
                }
            }
        }, width, height);
        gifDecoder.start();
        // 等待解码线程结束
        while (!decodeDone && !decodeFailed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The decoder is released once either flag is set, after the frames have been gathered
        // into the list.
        gifDecoder.release();
        return bitmaps;
    }

    private void addImagePages(WndInfoBean wndInfoBean, ArrayList<ForwardingPacket> pages) throws IOException {
        // Ambient image entries ignore uri and play a built-in GIF resource chosen by
        // ambllightIndex, decoded at full window size without the frame reduction, as a single
        // last page.
        if (wndInfoBean.ambllight == 1) {
            int resId = ColorPalette.ambilightResIds[wndInfoBean.ambllightIndex];
            ArrayList<Bitmap> bitmaps = decodeGif(context.getResources().openRawResource(resId), wndInfoBean.width, wndInfoBean.height);
            pages.add(buildBitmapPage(bitmaps, wndInfoBean, true));
        } else {
            // With no uri the page shows one blank ARGB_8888 bitmap of window size, whose pixels
            // start transparent.
            if (TextUtils.isEmpty(wndInfoBean.uri)) {
                ArrayList<Bitmap> bmps = new ArrayList<>();
                Bitmap bitmap = Bitmap.createBitmap(wndInfoBean.width, wndInfoBean.height, Bitmap.Config.ARGB_8888);
                bmps.add(bitmap);
                int width = wndInfoBean.width;
                // Only the width is reduced here because only the alignment step uses it.
                if ((LedApplication.alignMode || LedApplication.ambilightMode) && wndInfoBean.frameEnable == 1) {
                    width -= 2;
                }
                if (LedApplication.alignMode) {
                    int alignPos = wndInfoBean.left;
                    alignPos += wndInfoBean.frameEnable == 1 ? 1 : 0;
                    BitmapDrawer.alignBitmaps(bmps, alignPos, width);
                }
                ImagePage imagePage = new ImagePage(bmps, wndInfoBean.limit, wndInfoBean.remove);
                ForwardingPacket forwardingPacket = new ForwardingPacket(imagePage);
                forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);
                int displayFlags = (LedApplication.ambilightMode ? (((wndInfoBean.overlapType & 0xff) << 8) | 0x0000 | 0x10000) : 0x0000);
                forwardingPacket.setDisplayFlags(displayFlags);
                // Uses whatever imageDelay an earlier entry left, or 0 if none set it.
                forwardingPacket.setDelay(imageDelay / 10);
                forwardingPacket.setPageType(wndInfoBean.pageType);
                forwardingPacket.setClear(wndInfoBean.clear);
                forwardingPacket.setAction(ColorPalette.actions[wndInfoBean.action]);
                forwardingPacket.setSpeed(wndInfoBean.speed);
                forwardingPacket.setStep(1);
                forwardingPacket.setStayTime(0);
                forwardingPacket.setRepeatCount(0);
                forwardingPacket.setLeft(wndInfoBean.left);
                forwardingPacket.setTop(wndInfoBean.top);
                forwardingPacket.setWidth(wndInfoBean.width);
                forwardingPacket.setHeight(wndInfoBean.height);
                pages.add(forwardingPacket);
            } else {
                // Several images are joined with the separator #a#; each becomes a page and only
                // the last is passed isLast, e.g. "x#a#y" gives two pages with bit 0 set on the
                // first only.
                String[] images = wndInfoBean.uri.split("#a#");
                for (int i = 0; i < images.length; i++) {
                    String img = images[i];
                    Logger.debug(logTag, "paths=" + img);
                    pages.add(buildImagePage(wndInfoBean, img, i == images.length - 1));
                }
            }
        }
    }

    private ForwardingPacket buildDigitalClockPage(WndInfoBean wndInfoBean) {
        DigitalClockPage dateTimePage = new DigitalClockPage(context, null);
        ForwardingPacket forwardingPacket = new ForwardingPacket(dateTimePage);
        forwardingPacket.setDateStyle(wndInfoBean.dateStyle);
        forwardingPacket.setWeekStyle(wndInfoBean.weekStyle);
        forwardingPacket.setTimeStyle(wndInfoBean.timeStyle);
        forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);
        int clockFlags = 0x00;
        // timeSizes supplies the base bits; the checks then add 0x02 for date, 0x04 for week and
        // 0x08 for time.
        clockFlags |= ColorPalette.timeSizes[wndInfoBean.timeSize];
        byte[] clockStyles = new byte[3];
        if (wndInfoBean.dateCheck == 1) {
            clockFlags |= 0x02;
            int color;
            // Palette colors (top byte 0) map through colorCodes, while any explicit ARGB color
            // sends code 1. The style byte puts the color code above the low four bits and the
            // font style in them, e.g. code 2 with style 1 gives 0x21.
            int type = (wndInfoBean.dateColor >> 24) & 0xff;
            if (type == 0) {
                color = ColorPalette.colorCodes[wndInfoBean.dateColor];
            } else {
                color = 1;
            }
            int dateFontType = ColorPalette.dateStyles[wndInfoBean.dateStyle];
            clockStyles[0] = (byte) ((color << 4) | dateFontType);
        }
        if (wndInfoBean.weekCheck == 1) {
            clockFlags |= 0x04;
            int colorType = (wndInfoBean.weekColor >> 24) & 0xff;
            int color;
            if (colorType == 0) {
                color = ColorPalette.colorCodes[wndInfoBean.weekColor];
            } else {
                color = 1;
            }
            int weekStyle = ColorPalette.weekStyles[wndInfoBean.weekStyle];
            clockStyles[1] = (byte) ((color << 4) | weekStyle);
        }
        if (wndInfoBean.timeCheck == 1) {
            clockFlags |= 0x08;
            int color;
            int type = (wndInfoBean.timeColor >> 24) & 0xff;
            if (type == 0) {
                color = ColorPalette.colorCodes[wndInfoBean.timeColor];
            } else {
                color = 1;
            }
            int timeFontType = ColorPalette.timeStyles[wndInfoBean.timeStyle];
            clockStyles[2] = (byte) ((color << 4) | timeFontType);
        }
        forwardingPacket.setClockStyles(clockStyles);
        byte[] xPos = new byte[3];
        byte[] linePositions = new byte[3];
        // Positions are cast to a byte, so values above 255 wrap.
        xPos[0] = (byte) wndInfoBean.dateX;
        xPos[1] = (byte) wndInfoBean.weekX;
        xPos[2] = (byte) wndInfoBean.timeX;

        // Each line position names the row a part sits on: 0x00 first, 0x40 second, 0x80 third,
        // and the date stays at 0x00. Example: week and time shown without the date put week at
        // 0x00 and time at 0x40.
        if (wndInfoBean.weekCheck == 1) {
            if (wndInfoBean.dateCheck == 1) {
                linePositions[1] = 0x40;
            } else {
                linePositions[1] = 0x00;
            }
        }
        if (wndInfoBean.timeCheck == 1) {
            if (wndInfoBean.weekCheck == 1 && wndInfoBean.dateCheck == 1) {
                linePositions[2] = (byte) 0x80;
            } else if (wndInfoBean.weekCheck == 1 || wndInfoBean.dateCheck == 1) {
                linePositions[2] = 0x40;
            } else {
                linePositions[2] = 0x00;
            }
        }
        // Single-line layout puts all three parts on the first row, overriding the values above.
        if (wndInfoBean.singleLine == 1) {
            linePositions[2] = linePositions[1] = linePositions[0] = 0x00;
        }
        forwardingPacket.setXPositions(xPos);
        forwardingPacket.setLinePositions(linePositions);
        forwardingPacket.setClockFlags(clockFlags);
        int displayFlags = (LedApplication.ambilightMode ? (((wndInfoBean.overlapType & 0xff) << 8) | 0x0000 | 0x10000) : 0x0000);
        forwardingPacket.setDisplayFlags(displayFlags);
        forwardingPacket.setDelay(0);
        forwardingPacket.setPageType(wndInfoBean.pageType);
        forwardingPacket.setClockType(0);
        // In align or ambient mode a 24-byte RGB table is sent; only the first nine bytes (date,
        // week, time) are filled and the rest stay zero. Palette indices resolve through
        // ColorPalette.colors, other values are read as ARGB.
        if (LedApplication.alignMode || LedApplication.ambilightMode) {
            int rgb;
            byte[] rgbs = new byte[8 * 3];
            //[0]date;[1]week;[2]time
            int colorType = (wndInfoBean.dateColor >> 24) & 0xff;
            rgb = wndInfoBean.dateColor;
            if (colorType == 0) {
                rgb = ColorPalette.colors[wndInfoBean.dateColor];
            }
            rgbs[0 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[0 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[0 * 3 + 2] = (byte) Color.blue(rgb);
            colorType = (wndInfoBean.weekColor >> 24) & 0xff;
            rgb = wndInfoBean.weekColor;
            if (colorType == 0) {
                rgb = ColorPalette.colors[wndInfoBean.weekColor];
            }
            rgbs[1 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[1 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[1 * 3 + 2] = (byte) Color.blue(rgb);
            colorType = (wndInfoBean.timeColor >> 24) & 0xff;
            rgb = wndInfoBean.timeColor;
            if (colorType == 0) {
                rgb = ColorPalette.colors[wndInfoBean.timeColor];
            }
            rgbs[2 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[2 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[2 * 3 + 2] = (byte) Color.blue(rgb);
            forwardingPacket.setRgbColors(rgbs);
        }
        forwardingPacket.setLeft(wndInfoBean.left);
        forwardingPacket.setTop(wndInfoBean.top);
        forwardingPacket.setWidth(wndInfoBean.width);
        forwardingPacket.setHeight(wndInfoBean.height);
        return forwardingPacket;
    }

    private WndFileWriter createWndFileWriter(ArrayList<ForwardingPacket> pages, DisplayConfig displayConfig, int fileOffset) {
        return new WndFileWriter(pages, displayConfig, fileOffset);
    }

    private ForwardingPacket buildAnalogClockPage(WndInfoBean wndInfoBean) {
        AnalogClockPage analogClockPage = new AnalogClockPage(context, null);
        ForwardingPacket forwardingPacket = new ForwardingPacket(analogClockPage);
        forwardingPacket.setFrameEnabled(wndInfoBean.frameEnable == 1);
        int hourColorType = (wndInfoBean.hourColor >> 24) & 0xff;
        // Palette indices pass through and explicit ARGB colors become 0; each is sent one higher,
        // so index 2 becomes 3 and any ARGB color becomes 1.
        int hourColor = hourColorType == 0 ? wndInfoBean.hourColor : 0;
        int minColorType = (wndInfoBean.minColor >> 24) & 0xff;
        int minColor = minColorType == 0 ? wndInfoBean.minColor : 0;
        int secColorType = (wndInfoBean.secColor >> 24) & 0xff;
        int secColor = secColorType == 0 ? wndInfoBean.secColor : 0;
        byte[] handColors = new byte[3];
        handColors[0] = (byte) (hourColor + 1);
        handColors[1] = (byte) (minColor + 1);
        handColors[2] = (byte) (secColor + 1);
        forwardingPacket.setHandColors(handColors);
        byte[] handSizes = new byte[3];
        handSizes[0] = (byte) wndInfoBean.hourSize;
        handSizes[1] = (byte) wndInfoBean.minSize;
        handSizes[2] = (byte) wndInfoBean.secSize;
        forwardingPacket.setHandSizes(handSizes);

        // Dot settings go in the order size, color, style for the hour marks, then the same three
        // for the minute marks.
        int[] dotStyles = new int[6];
        dotStyles[0] = wndInfoBean.hourDotSize;
        dotStyles[1] = wndInfoBean.hourDotColor;
        dotStyles[2] = wndInfoBean.hourDotStyle;
        dotStyles[3] = wndInfoBean.minDotSize;
        dotStyles[4] = wndInfoBean.minDotColor;
        dotStyles[5] = wndInfoBean.minDotStyle;
        forwardingPacket.setDotStyles(dotStyles);
        if (LedApplication.alignMode || LedApplication.ambilightMode) {
            int rgb;
            byte[] rgbs = new byte[8 * 3];
            //[0]HH;[1]MM;[2]SS
            rgb = ColorUtil.resolveColor(wndInfoBean.hourColor, false);
            rgbs[0 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[0 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[0 * 3 + 2] = (byte) Color.blue(rgb);
            rgb = ColorUtil.resolveColor(wndInfoBean.minColor, false);
            rgbs[1 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[1 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[1 * 3 + 2] = (byte) Color.blue(rgb);
            rgb = ColorUtil.resolveColor(wndInfoBean.secColor, false);
            rgbs[2 * 3 + 0] = (byte) Color.red(rgb);
            rgbs[2 * 3 + 1] = (byte) Color.green(rgb);
            rgbs[2 * 3 + 2] = (byte) Color.blue(rgb);
            forwardingPacket.setRgbColors(rgbs);
        }
        int displayFlags = (LedApplication.ambilightMode ? (((wndInfoBean.overlapType & 0xff) << 8) | 0x0000 | 0x10000) : 0x0000);
        forwardingPacket.setDisplayFlags(displayFlags);
        forwardingPacket.setDelay(0);
        forwardingPacket.setPageType(wndInfoBean.pageType);
        forwardingPacket.setClockType(0);
        forwardingPacket.setLeft(wndInfoBean.left);
        forwardingPacket.setTop(wndInfoBean.top);
        forwardingPacket.setWidth(wndInfoBean.width);
        forwardingPacket.setHeight(wndInfoBean.height);
        return forwardingPacket;
    }

    private void buildPrograms() {
        int offset;
        int fileOffset;
        int idx;
        DisplayConfig displayConfig;
        ArrayList<ForwardingPacket> pages;
        int size;
        int nextOffset;
        int beanSize = beans.size();
        ArrayList<PageGroup> pageGroups = new ArrayList<>();
        ArrayList<WndFileWriter> wndFileWriters = new ArrayList<>();
        if (LedApplication.alignMode || LedApplication.ambilightMode) {
            // Align and ambient layouts start at 0x80000, and each program's size comes from
            // WndFileWriter.getTotalSize; the cache file is deleted before building.
            offset = 0x80000;
            File file = new File(videoCachePath);
            if (file.exists()) {
                file.delete();
            }
            fileOffset = offset;
        } else {
            // Plain mode starts window data after 0x80 bytes, four bytes per program and 444 more.
            // For 3 programs the first program's windows sit at 128 + 12 + 444 = 584.
            offset = 0x80 + (beanSize * 4) + 444;
            fileOffset = offset;
        }
        for (idx = 0; idx < beanSize; idx++) {
            displayConfig = beans.get(idx);
            pages = constructPages(displayConfig);
            if (LedApplication.alignMode || LedApplication.ambilightMode) {
                WndFileWriter writer = createWndFileWriter(pages, displayConfig, fileOffset);
                wndFileWriters.add(writer);
                size = writer.getTotalSize();
                nextOffset = fileOffset + size;
            } else {
                PageGroup pageGroup = createPageGroup(pages, displayConfig, fileOffset);
                pageGroups.add(pageGroup);
                int length = pageGroup.buildPacket().length;
                // In plain mode each program also reserves 444 bytes beyond its own encoded bytes.
                size = length + 444;
                nextOffset = fileOffset + size;
            }
            // Programs are laid out back to back in list order: each offset is the previous offset
            // plus the previous program's size, so reordering beans shifts every later offset.
            fileOffset = nextOffset;
        }
        if (LedApplication.alignMode || LedApplication.ambilightMode) {
            program = new Program((List) wndFileWriters);
        } else {
            program = new Program(pageGroups);
        }

        // Once the program is built, image entries with ambllight set are removed from each
        // program's windowList, so the beans no longer hold them afterwards.
        if (LedApplication.ambilightMode) {
            // Removal runs after layout, so these entries were still encoded; i-- keeps the index
            // on the element that moved into the removed slot.
            for (idx = 0; idx < beanSize; idx++) {
                displayConfig = beans.get(idx);
                for (int i = 0; i < displayConfig.windowList.size(); i++) {
                    WndInfoBean wndInfoBean = displayConfig.windowList.get(i);
                    if (wndInfoBean.pageType == 2 && wndInfoBean.ambllight == 1) {
                        displayConfig.windowList.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    public byte[] getControlBytes() {
        // The getters delegate to the Program built in the constructor.
        return program.getControlBytes();
    }

    public byte[] getPageBytes() {
        return program.getPageBytes();
    }

    public byte[] getTailBytes() {
        return program.getTailBytes();
    }
}
