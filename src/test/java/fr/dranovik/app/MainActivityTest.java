package fr.dranovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithItsPluginsOnTheSite() {
        Bridge bridge = Host.start().get().getBridge();

        for (String plugin : new String[] {"FicheroPrinter", "FrigoSpeech", "FrigoListen", "FrigoUpdate"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals("https://mute-glade.example/", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
