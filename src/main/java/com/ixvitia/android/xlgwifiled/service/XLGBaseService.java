/*
 * Shared IntentService base that passes the worker thread name to the superclass and leaves intent
 * handling to subclasses.
 */
package com.ixvitia.android.xlgwifiled.service;

import android.app.IntentService;
import android.content.Intent;

public abstract class XLGBaseService extends IntentService {
    public XLGBaseService(String name) {
        super(name);
    }

    @Override
    protected abstract void onHandleIntent(Intent intent);
}
