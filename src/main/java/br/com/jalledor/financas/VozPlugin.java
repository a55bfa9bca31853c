/*
 * Gives the assistant speech input by launching the system speech-recognition activity and
 * returning the first transcript to JavaScript. ouvir builds the recognizer intent from the
 * optional idioma and titulo, falls back to defaults, and asks for a single result. It starts the
 * activity through Capacitor's activity-result mechanism and names the callback resultado, which
 * rejects on cancel, missing data or an empty list, and otherwise resolves with texto.
 */
package br.com.jalledor.financas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/** Reconhecimento de voz para o assistente. */
@CapacitorPlugin(name = "Voz")
public class VozPlugin extends Plugin {

    @PluginMethod
    public void ouvir(PluginCall call) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("idioma", "pt-BR"));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                call.getString("titulo", "Fale com o assistente"));
        // Only one candidate is requested, matching the single texto returned.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        try {
            // "resultado" must match the @ActivityCallback method's name;
            // ActivityNotFoundException means no installed app handles speech recognition.
            startActivityForResult(call, intent, "resultado");
        } catch (ActivityNotFoundException e) {
            call.reject("O reconhecimento de voz não está disponível neste aparelho.");
        }
    }

    @ActivityCallback
    private void resultado(PluginCall call, ActivityResult resultado) {
        // With no call there is nothing to settle.
        if (call == null) return;
        Intent dados = resultado.getData();
        // A cancelled or failed activity is reported with the same message as an empty result.
        if (resultado.getResultCode() != Activity.RESULT_OK || dados == null) {
            call.reject("Nada foi reconhecido.");
            return;
        }
        ArrayList<String> textos = dados.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (textos == null || textos.isEmpty()) {
            call.reject("Nada foi reconhecido.");
            return;
        }
        JSObject retorno = new JSObject();
        retorno.put("texto", textos.get(0));
        call.resolve(retorno);
    }
}
