/*
 * Carries the context, sentence and characters that TTSHelper reads from its single execute
 * argument.
 */
package com.elteren.app.util.quickactions.tts;

import android.content.Context;

public class Data {
    public Context context;
    public String sentence;
    public char[] characters;

    Data(Context context, String sentence, char[] characters) {
        this.context = context;
        this.sentence = sentence;
        this.characters = characters;
    }
}
