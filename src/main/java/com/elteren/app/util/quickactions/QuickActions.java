/*
 * Controls a floating action button that runs a quick action, which for now can only be
 * text-to-speech. The constructor makes this object the button's click listener and hides the
 * button. enableAction then maps each action type to its strings: ANDROID_TTS installs a tts
 * Action and shows the button, while an empty map or any other type hides it. A click goes to the
 * action installed last. Visibility changes are posted to the main looper, so these methods can be
 * called from any thread.
 */
package com.elteren.app.util.quickactions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Map;
import java.util.Set;

//Class for showing and hiding the TTS button.
public class QuickActions implements View.OnClickListener {

    private Context context;
    private FloatingActionButton button;
    com.elteren.app.util.quickactions.tts.Action action;

    //Constants for TTS Type
    public static final String ANDROID_TTS = "ANDROID_TTS";

    public QuickActions(FloatingActionButton button, Context context){
        this.button = button;
        this.context = context;
        this.button.setOnClickListener(this);
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        action.onClickAction();
    }

    private void setVisibility(final int visibility){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                button.setVisibility(visibility);
            }
        });
    }

    //Receives a map of TTS Type and its associated text to speak.
    public void enableAction(Map<String, Set<String>> quickActionsMap){

        if (quickActionsMap.size() == 0){
            hideQuickAction();
            return;
        }

        for (Map.Entry<String, Set<String>> entry: quickActionsMap.entrySet()){
            switch (entry.getKey()){
                case ANDROID_TTS:
                    setTTSAction(entry.getValue());
                    break;
                default:
                    hideQuickAction();
            }
        }

    }

    public void setTTSAction(Set<String> quickActionsList){
        setVisibility(View.VISIBLE);
        action = new com.elteren.app.util.quickactions.tts.Action(context);
        // Copies the set in its iteration order. The tts Action speaks only the first element, so
        // with several strings the set's order decides which one is heard.
        String[] data = new String[quickActionsList.size()];
        int i = 0;
        for (String s : quickActionsList) {
            data[i] = s;
            i++;
        }
        action.setData(data);
    }

    //if the button is visible, hide it and drop the action.
    public void hideQuickAction(){
        // This reads the button's state as it is now, so it does not yet reflect a visibility
        // change still waiting in the main-thread queue.
        if(button.getVisibility() != View.VISIBLE) return;
        setVisibility(View.INVISIBLE);
        action = null;
    }

}
