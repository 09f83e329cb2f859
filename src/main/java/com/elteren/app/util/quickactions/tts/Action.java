/*
 * Text-to-speech quick action: it keeps the strings given to setData and, on click, spells the
 * first one through TTSHelper.
 */
package com.elteren.app.util.quickactions.tts;

import android.content.Context;
import android.util.Log;

public class Action implements com.elteren.app.util.quickactions.Action<String> {
    public Context context;
    String[] data;
    final static String TAG = "ANDROID_TTS";

    public Action(Context context){
        this.context = context;
    }

    @Override
    public void onClickAction() {
        // setData must run before any click; an empty array only logs. The empty sentence makes
        // TTSHelper speak the characters one at a time.
        if(data.length == 0){
            Log.e(TAG, "TTS String not provided.");
            return;
        }
        new TTSHelper().execute(new Data(context, "", data[0].toCharArray()));
    }

    @Override
    public void setData(String... data){
        this.data = data;
    }

}
