package fr.dranovik.app;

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

/**
 * « Micro » — dicte au clavier (saisie vocale)
 *
 * JavaScript :
 *   const { FrigoListen } = window.Capacitor.Plugins;
 *   const { available } = await FrigoListen.isAvailable();
 *   const { text } = await FrigoListen.listen({ prompt: 'Dites un aliment… ', lang: 'fr-FR' });
 *   await FrigoListen.stop();
 *
 * Ceci ouvre la reconnaissance vocale du téléphone.
 * On obtient directement le texte reconnu.
 */
@CapacitorPlugin(name = "FrigoListen")
public class FrigoListenPlugin extends Plugin {

    /** Construit l'Intent « reconnaissance vocale » pour une langue donnée. */
    private Intent recognizer(PluginCall call) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        String lang = (call != null) ? call.getString("lang", "fr-FR") : "fr-FR";
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);

        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // Texte optionnel affiché pendant l'écoute (ex : « Dites un aliment »)
        if (call != null) {
            String prompt = call.getString("prompt");
            if (prompt != null) {
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            }
        }
        return intent;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean ok = recognizer(null).resolveActivity(getContext().getPackageManager()) != null;
        JSObject res = new JSObject();
        res.put("available", ok);
        call.resolve(res);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        try {
            startActivityForResult(call, recognizer(call), "onListened");
        } catch (ActivityNotFoundException e) {
            // Téléphone sans service de reconnaissance vocale.
            call.reject("Reconnaissance vocale indisponible sur ce téléphone.");
        }
    }

    /** Rien à arrêter : la reconnaissance s'arrête seule. */
    @PluginMethod
    public void stop(PluginCall call) {
        call.resolve();
    }

    /** Rappelé quand l'écoute s'est terminée. On renvoie la meilleure phrase entendue. */
    @ActivityCallback
    private void onListened(PluginCall call, ActivityResult result) {
        if (call == null) return;

        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> phrases =
                result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (phrases != null && !phrases.isEmpty() && !phrases.get(0).trim().isEmpty()) {
                JSObject res = new JSObject();
                res.put("text", phrases.get(0));
                call.resolve(res);
                return;
            }
        }
        call.reject("Rien entendu.");
    }
}
