package com.elteren.app.util.quickactions.tts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

public class TTSHelper extends AsyncTask<Data, Integer, Boolean>
        implements TextToSpeech.OnInitListener {
    Context context;
    char[] characters;
    TextToSpeech engine;
    String sentence;
    // The engine of the previous click, shut down when the next click makes its own.
    private static TextToSpeech previous;

    /**
     * Only the first Data is used. Speaking starts later in onInit, once the engine is ready.
     */
    @Override
    protected Boolean doInBackground(Data... data) {
        this.context = data[0].context;
        this.characters = data[0].characters;
        this.sentence = data[0].sentence;
        if(previous != null)
            previous.shutdown();
        previous = engine = new TextToSpeech(context, this);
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
        // QUEUE_FLUSH drops any queued speech, so each character is spoken one second after the
        // one before, which gives it time to be heard. onInit runs on the main thread, so the
        // characters are posted there instead of sleeping. A '-' is not spoken but still costs a
        // second, so "A-B" takes three.
        Handler handler = new Handler(Looper.getMainLooper());
        long delay = 0;
        for (final char c: characters) {
            if(c != '-')
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speak(String.valueOf(c));
                    }
                }, delay);
            delay += 1000;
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
