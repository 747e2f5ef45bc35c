/*
 * Adds a spoken question-and-answer loop to a step screen, used only when isModeVoice returns
 * true. onCreate starts a TextToSpeech engine, and onInit speaks the step title. Each finished
 * utterance then opens the speech recognizer, and onActivityResult reads the first recognized
 * phrase. An answer goes to voiceMessageReceived, flips isConfirmingStep and asks "Você falou …?".
 * A reply of "corrigir" or "não" resets the flag and asks again. The isConfirmingStep flag is the
 * only state shared between the speech callback and the result handler.
 */
package com.alteren.osmobile.ui.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.alteren.osmobile.kernel.BasicStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class BaseStepVoiceActivity<T extends BasicStep> extends BaseStepActivity<T> implements TextToSpeech.OnInitListener{

    public static final int ANSWER_STEP = 1;
    public static final int CONFIRM_STEP = 2;

    private static final int REQ_CODE_ANSWER_STEP = 12;
    private static final int REQ_CODE_CONFIRM_STEP = 13;
    /**
     * Chooses the request code for the next recognizer launch: false asks for the answer, true
     * asks for confirmation.
     */
    private boolean isConfirmingStep = false;
    private TextToSpeech textToSpeech = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SPEAK"," ON CREATE VOICE ACTIVITY" );
        if(isModeVoice()){
            // The activity is both the context and the init listener. Outside voice mode
            // textToSpeech stays null, so every speak call below does nothing.
            textToSpeech = new TextToSpeech(this, this);
        }

    }

    private void sayStepTitle() {
        textToVoice(getStepTitle());
    }

    @Override
    public void onInit(int status) {
        Log.i("SPEAK"," ON INIT" + status );
        // TextToSpeech.SUCCESS is 0 and ERROR is -1, so any non-negative status counts as ready.
        // On failure the engine is released and nulled, which silences textToVoice from then on.
        if (status >= TextToSpeech.SUCCESS) {
            Log.i("SPEAK"," ON INIT " );
            sayStepTitle();
            TextToSpeechListener textToSpeechListener = new TextToSpeechListener(){
                @Override
                public void onDone(String utteranceId) {
                    if(isConfirmingStep){
                        promptSpeechInput(REQ_CODE_CONFIRM_STEP);
                    }else{
                        promptSpeechInput(REQ_CODE_ANSWER_STEP);
                    }
                }
            };
            textToSpeech.setOnUtteranceProgressListener(textToSpeechListener);
        } else {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    private void textToVoice(String text) {
        // While speech is still playing, new text is dropped rather than queued.
        if(textToSpeech != null && !textToSpeech.isSpeaking()){
            textToVoiceAPIGreater21(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void textToVoiceAPIUnder20(String text){
        HashMap<String, String> params = new HashMap();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);

    }

    private void textToVoiceAPIGreater21(String text){
        // Each call gets a fresh random id so the engine reports progress for it. QUEUE_FLUSH cuts
        // off anything pending.
        String utteranceId=UUID.randomUUID().toString();
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    protected void promptSpeechInput(int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getTitle());

        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, "SPEECH NOT SUPPORTED", Toast.LENGTH_SHORT).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String voiceResult ;
        switch (requestCode) {
            case REQ_CODE_ANSWER_STEP:
            case REQ_CODE_CONFIRM_STEP:{
                // A cancelled recognizer, missing data or an empty result list returns without
                // speaking, so the loop ends there.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if(null == result || result.isEmpty()){
                        return;
                    }
                    voiceResult = result.get(0);
                    switch (requestCode){
                        case REQ_CODE_ANSWER_STEP:{
                            voiceMessageReceived(voiceResult);
                            // The flag is set before speaking, so the onDone raised by the
                            // confirmation question launches the confirm recognizer.
                            isConfirmingStep = true;
                            sayConfirmData();
                            break;
                        }
                        case REQ_CODE_CONFIRM_STEP:{
                            voiceConfirmMessage(voiceResult);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void sayConfirmData(){
        textToVoice("Você falou "+ getConfirmDataTextToSpeech()+"?");
    }

    public void voiceConfirmMessage(String voiceResult) {
        // Matching ignores case but not extra words: "Não" matches, "não obrigado" does not. Any
        // other reply leaves the flag set and speaks nothing.
        if(voiceResult.equalsIgnoreCase("corrigir") || voiceResult.equalsIgnoreCase("não")){
            isConfirmingStep = false;
            textToVoice("Fale novamente "+ getStepTitle());
        }
    }

    protected void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    public  String getConfirmDataTextToSpeech(){
        // With this default, the confirmation question has nothing between "Você falou " and "?".
        return "";
    }

    public void voiceMessageReceived (String voiceResult){

    }

    /**
     * Empty callbacks, so the anonymous subclass in onInit only needs to override onDone.
     */
    static class TextToSpeechListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

    protected boolean isModeVoice(){
        return false;
    }
}
