/*
 * Runs the app with a WebView whose glue cannot be loaded, so the web message listener is missing.
 * The app must then show a dialog asking for a WebView update, and its positive button must finish
 * the activity once the looper idles.
 */
package ve.psuv.zamora;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import ve.psuv.zamora.host.Launcher;
import ve.psuv.zamora.host.ShadowWebViewProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldWebViewTest.OldWebView.class)
public class OldWebViewTest {
    /** A WebView without the glue, so without the web message listener. */
    @Implements(WebView.class)
    public static class OldWebView extends ShadowWebViewProvider {
        /**
         * A null class loader leaves androidx.webkit no WebView glue to load, so no
         * support-library feature, the message listener included, is reported.
         */
        @Implementation protected static ClassLoader getWebViewClassLoader() { return null; }
    }

    @Test public void oldWebViewAsksForAnUpdateAndCloses() throws Exception {
        Activity activity = Launcher.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualiza Android System WebView", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
