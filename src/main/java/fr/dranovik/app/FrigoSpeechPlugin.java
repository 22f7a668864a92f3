package fr.dranovik.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * « Parole » — le téléphone parle (synthèse vocale), à côté du micro (FrigoListen).
 *
 * Enregistré par MainActivity ; la page le trouve sous
 * window.Capacitor.Plugins.FrigoSpeech.
 */
@CapacitorPlugin(name = "FrigoSpeech")
public class FrigoSpeechPlugin extends Plugin {
}
