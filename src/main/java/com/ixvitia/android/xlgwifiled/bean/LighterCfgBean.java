/*
 * Holds a lighter setting (a mode string, a value string and a list of timer entries) and turns it
 * into a UTF-8 XML document as bytes. toXml nests mode and value inside lightercfg under a led595
 * root. It adds one item element per LighterTimerBean only when mode is "2".
 */
package com.ixvitia.android.xlgwifiled.bean;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class LighterCfgBean {

    private String mode;
    private String value;

    /**
     * Starts as an empty list so toXml can loop without a null check; setTimers swaps in whatever
     * list reference the caller passes.
     */
    private ArrayList<LighterTimerBean> timers = new ArrayList<>();;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setTimers(ArrayList<LighterTimerBean> timers) {
        this.timers = timers;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public ArrayList<LighterTimerBean> getTimers() {
        return timers;
    }

    /**
     * Returns null when the serializer throws IOException; mode must be non-null because
     * mode.equals is called on it.
     */
    public byte[] toXml() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bos, "utf-8");
            serializer.startTag(null, "led595").startTag(null, "lightercfg")
                    .startTag(null, "mode").text(mode).endTag(null, "mode")
                    .startTag(null, "value").text(value).endTag(null, "value");
            if (mode.equals("2")) {//定时
                for (int i = 0; i < timers.size(); i++) {
                    LighterTimerBean timer = timers.get(i);
                    // Start and end minutes go out as lowercase hex with no prefix, e.g. startMin
                    // 90 becomes "5a" and endMin 600 becomes "258", while value is written in
                    // decimal.
                    serializer.startTag(null, "item")
                            .attribute(null, "startmin", Integer.toHexString(timer.getStartMin()))
                            .attribute(null, "endmin", Integer.toHexString(timer.getEndMin()))
                            .attribute(null, "value", timer.getValue() + "").endTag(null, "item");
                }


            }

            serializer.endTag(null, "lightercfg").endTag(null, "led595");
            // endDocument closes open tags and flushes output into bos, so the byte array is taken
            // only after it.
            serializer.endDocument();
            final byte[] array = bos.toByteArray();
            bos.close();
            return array;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "LighterCfgBean [mode=" + mode + ", value=" + value + ", timers=" + timers
                + "]";
    }


}
