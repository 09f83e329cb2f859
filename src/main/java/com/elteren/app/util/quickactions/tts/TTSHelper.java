package com.elteren.app.util.quickactions.tts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;

public class TTSHelper extends AsyncTask<Data, Integer, Boolean>
        implements TextToSpeech.OnInitListener {
    Context context;
    char[] characters;
    TextToSpeech engine;
    String sentence;

    /**
     * Only the first Data is used. Speaking starts later in onInit, once the engine is ready.
     */
    @Override
    protected Boolean doInBackground(Data... data) {
        this.context = data[0].context;
        this.characters = data[0].characters;
        this.sentence = data[0].sentence;
        engine = new TextToSpeech(context, this);
        return null;
    }

    @Override
    public void onInit(int i) {
        // A rate of 1.0 is normal speed, so 0.05 is far slower.
        engine.setSpeechRate(0.05f);
        if(!sentence.isEmpty()) {
            speak(sentence);
            return;
        }
        // QUEUE_FLUSH drops any queued speech, so the one-second sleep gives each character time
        // to be heard. A '-' is not spoken but still costs a pause, so "A-B" takes three pauses.
        for (char c: characters) {
            if(c != '-')
                speak(String.valueOf(c));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void speak(String text){
        // The four-argument speak exists only from API 21; older devices use the three-argument
        // form.
        if (Build.VERSION.SDK_INT >= 21)
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        else
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
