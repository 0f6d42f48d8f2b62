/*
 * Carries one posted intent together with the context, device address and UUID it came with; only
 * the intent can be read back, through getIntent, which subscribers use for its action.
 */
package com.ralbevik.blelib;

import android.content.Context;
import android.content.Intent;

/**
 * The event that BT20Manager posts on EventBus; subscribers read the action from its intent.
 */
public class BroadcastEvent {
    private final Context context;
    private final Intent intent;
    private final String address;
    private final String uuid;

    public BroadcastEvent(Context context, Intent intent, String address, String uuid) {
        this.context = context;
        this.intent = intent;
        this.address = address;
        this.uuid = uuid;
    }

    public Intent getIntent() {
        return intent;
    }
}
