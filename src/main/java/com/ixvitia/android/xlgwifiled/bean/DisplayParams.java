package com.ixvitia.android.xlgwifiled.bean;

/**
 * Named by the callback interfaces; no caller reads a member of it yet.
 */
public class DisplayParams {
}
