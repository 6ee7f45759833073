/*
 * One timer entry with a start minute, an end minute and a value, all set by the constructor; only
 * value can change afterwards. LighterCfgBean.toXml writes both minutes in hex and the value in
 * decimal.
 */
package com.ixvitia.android.xlgwifiled.bean;

public class LighterTimerBean {
    private int startMin;
    private int endMin;
    private int value;

    public LighterTimerBean(int startMin, int endMin, int value) {
        this.startMin = startMin;
        this.endMin = endMin;
        this.value = value;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setValue(int value) {
        this.value = value;
    }


    public int getEndMin() {
        return endMin;
    }

    public int getValue() {
        return value;
    }


    @Override
    public String toString() {
        return "LighterTimerBean [startmin=" + startMin + ", endmin=" + endMin + ", value=" + value + "]";
    }


}
