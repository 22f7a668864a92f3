package fr.dranovik.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * « Imprimante » — l'imprimante Fichero.
 *
 * Enregistré par MainActivity ; la page le trouve sous
 * window.Capacitor.Plugins.FicheroPrinter.
 */
@CapacitorPlugin(name = "FicheroPrinter")
public class FicheroPrinterPlugin extends Plugin {
}
