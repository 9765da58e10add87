/*
 * Robolectric tests that start MainActivity from its launcher entry and then stand in for the
 * page, the WebView and the user. They call the installed WebViewClient, WebChromeClient, download
 * listener and message bridge directly. Each test then checks what follows: notice text, error
 * panel, toasts, started intents, print jobs, saved bytes and destroyed views. A fresh activity is
 * launched before each test. The notice and error panel are found by their position in the content
 * root, while the WebView is looked up again on every use. Many steps depend on state the app
 * keeps between calls, so their order matters.
 */
package ve.psuv.zamora;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ve.psuv.zamora.host.Launcher;
import ve.psuv.zamora.host.ShadowPrintManager;
import ve.psuv.zamora.host.ShadowWebViewProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reply the app posts for each rejected download message below; the tests compare the whole
     * reply list with a list holding only this.
     */
    private static final String ERROR = "{\"error\":\"No se pudo preparar la descarga. Intenta de nuevo.\"}";
    /**
     * Twenty-four lowercase hex digits, the form NativePolicy.validId accepts; the bad-download
     * test shortens it so that it fails that check.
     */
    private static final String ID = "0123456789abcdef01234567";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Layout the activity set as its content; its first child is the notice and its second is the
     * error panel, and the helpers read both by index.
     */
    private ViewGroup root;

    @Before public void launch() throws Exception {
        controller = Launcher.launch(); activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView web() {
        // Searched on every call because a renderer crash swaps in a new WebView, and after too
        // many crashes there is none, in which case this returns null.
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        return null;
    }
    private TextView notice() { return (TextView) root.getChildAt(0); }
    private View errorPanel() { return root.getChildAt(1); }
    /**
     * Read from the shadow, so each call gets the client the activity set on whichever WebView is
     * current.
     */
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
    private static void idle() { shadowOf(getMainLooper()).idle(); }
    /**
     * Acts as page script calling postMessage on the injected object from a frame of the given
     * origin. The list holds the app's replies and stays empty when that view has no listener
     * under this name or the origin is not allowed.
     */
    private static List<String> post(WebView view, String origin, boolean mainFrame, String json) {
        return SupportLibReflectionUtil.postMessage(view, "PsuvAndroidV91", origin, mainFrame, json);
    }
    /**
     * Claims the app's own origin from the main frame of the current WebView, the setting in which
     * the app acts on messages.
     */
    private List<String> send(String json) { return post(web(), NativePolicy.ORIGIN, true, json); }
    private static WebView lastPrinted() {
        // JOBS is static and can still hold jobs from earlier tests, so only the newest is
        // checked. Its adapter is the stub Document, which records the WebView that was printed.
        ShadowPrintManager.Job job = ShadowPrintManager.JOBS.get(ShadowPrintManager.JOBS.size() - 1);
        assertEquals("PSUV ZAMORA", job.name());
        return ((ShadowWebViewProvider.Document) job.document()).view;
    }
    private static boolean visible(View view) { return view.getVisibility() == View.VISIBLE; }

    /**
     * Only the URL and the main-frame flag vary; otherwise the request is a GET with a user
     * gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Clicks every button at any depth whose text equals the label exactly; it does not stop at
     * the first match.
     */
    private static void click(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
    }

    /**
     * Does what WebView does for window.open. It hands onCreateWindow a message whose obj is a
     * WebViewTransport, requires the app to accept, and returns the child WebView the app put into
     * the transport.
     */
    private WebView openPopup() {
        Message message = Message.obtain(new Handler(getMainLooper()));
        WebView.WebViewTransport transport = web().new WebViewTransport(); message.obj = transport;
        assertTrue(chrome().onCreateWindow(web(), false, true, message));
        return transport.getWebView();
    }

    /**
     * Reports a crashed renderer and requires the client to claim it by returning true, then idles
     * so that work the app posted in response runs.
     */
    private void crashRenderer() {
        assertTrue(client().onRenderProcessGone(web(), new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        idle();
    }

    /**
     * Records cancel instead of acting on it, so the test can see which handlers the app
     * cancelled.
     */
    private static final class Handled extends SslErrorHandler {
        boolean cancelled;
        @Override public void cancel() { cancelled = true; }
    }

    /**
     * After launch the content root has three children, script and DOM storage are on, the user
     * agent ends with the app marker, and the app URL is loading.
     */
    @Test public void startLoadsTheAppInOneConfiguredWebView() {
        assertEquals("ve.psuv.zamora", activity.getPackageName());
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(activity.getThemeResId()));
        assertEquals("Abriendo PSUV ZAMORA…", notice().getText().toString());
        assertEquals(3, root.getChildCount());
        assertTrue(web().getSettings().getJavaScriptEnabled() && web().getSettings().getDomStorageEnabled());
        assertTrue(web().getSettings().getUserAgentString().endsWith(" PSUVAndroid/123"));
        assertEquals("https://app.portal.example/", web().getUrl());
    }

    /**
     * After a finished load the notice asks for the V91 update. A handshake of version 90 leaves
     * it showing; version 91 followed by the next finished load hides it.
     */
    @Test public void handshakeOfVersion91HidesTheUpgradeNotice() {
        client().onPageFinished(web(), NativePolicy.APP_URL);
        assertEquals("Publica la actualización V91 del sistema para habilitar Atrás dentro de los módulos.", notice().getText().toString());
        assertTrue(visible(notice()));
        send("{\"type\":\"shellReady\",\"version\":90}");
        assertTrue(visible(notice()));
        send("{\"type\":\"shellReady\",\"version\":91}");
        client().onPageFinished(web(), NativePolicy.APP_URL);
        assertFalse(visible(notice()));
    }

    @Test public void mainFrameLoadErrorShowsThePanelAndRetryLoadsAgain() {
        // Retry does not reload this module page; the last check expects the app URL instead.
        web().loadUrl("https://app.portal.example/modulo");
        client().onReceivedError(web(), request("https://app.portal.example/frame", false), null);
        assertFalse(visible(errorPanel()));
        client().onReceivedError(web(), request(NativePolicy.APP_URL, true), null);
        assertTrue(visible(errorPanel()));
        assertFalse(visible(notice()));
        click(errorPanel(), "Volver a intentar");
        assertFalse(visible(errorPanel()));
        assertTrue(visible(notice()));
        assertEquals(NativePolicy.APP_URL, web().getUrl());
    }

    /**
     * Own-origin main-frame links and foreign subframes stay in the WebView (false). Foreign
     * main-frame links, mailto and tel leave as ACTION_VIEW with the same URL. Intent links are
     * refused with a toast, and no activity starts.
     */
    @Test public void linksStayOrOpenInAnotherApp() {
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://app.portal.example/x", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://other.example/frame", false)));
        for (String url : new String[] {"https://other.example/", "mailto:a@b.example", "tel:123"}) {
            assertTrue(client().shouldOverrideUrlLoading(web(), request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertTrue(client().shouldOverrideUrlLoading(web(), request("intent://x", true)));
        assertEquals("Este enlace no se puede abrir desde la aplicación.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From here Robolectric resolves intents only to installed activities, so starting one for
        // tel fails and the app shows its no-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(web(), request("tel:123", true));
        assertEquals("No hay una aplicación disponible para abrir el enlace.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * SSL errors must be cancelled both by the main client and by the popup's own client.
     */
    @Test public void certificateErrorsCancelTheLoad() {
        Handled main = new Handled(), popup = new Handled();
        client().onReceivedSslError(web(), main, null);
        WebView child = openPopup();
        shadowOf(child).getWebViewClient().onReceivedSslError(child, popup, null);
        assertTrue(main.cancelled && popup.cancelled);
    }

    /**
     * Sends what the page sends for a download: a begin with id, size, name and MIME type; base64
     * chunks of at most 49152 bytes, indexed from 0, each needing an empty reply; then an end. For
     * 100000 bytes that is chunks 0 and 1 of 49152 bytes each and chunk 2 of 1696 bytes.
     */
    private void download(String name, byte[] bytes) {
        send("{\"type\":\"downloadBegin\",\"id\":\"" + ID + "\",\"size\":" + bytes.length + ",\"name\":\"" + name + "\",\"mime\":\"application/pdf\"}");
        for (int i = 0, at = 0; at < bytes.length; i++, at += 49152)
            assertEquals(List.of(), send(chunk(i, Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 49152)))));
        send("{\"type\":\"downloadEnd\",\"id\":\"" + ID + "\"}");
    }
    private static String chunk(int index, byte[] part) {
        return "{\"type\":\"downloadChunk\",\"id\":\"" + ID + "\",\"index\":" + index + ",\"data\":\"" + Base64.getEncoder().encodeToString(part) + "\"}";
    }

    @Test public void savesExactlyTheSentBytesToThePickedDocument() throws Exception {
        // The bytes follow i*31 cut to a byte, so a shifted or dropped chunk changes the file. The
        // slash in the name must come back as an underscore in the picker's title.
        byte[] bytes = new byte[100_000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        download("a/b.pdf", bytes);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals("a_b.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("saved", ".pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits up to about five seconds, 500 rounds of 10 ms that each idle the looper, until the
        // app shows a toast, so a save that completes later is still seen.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) { Thread.sleep(10); idle(); }
        assertEquals("Archivo guardado.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    /**
     * These are rejected in turn: a short id, size 0, chunk 1 before chunk 0, 4 bytes against a
     * size of 3, one 49153-byte chunk although 60000 were announced, and an end after only 2 of 3
     * bytes. A finished download whose picker is still open blocks the next begin with a toast.
     * Cancelling that picker lets a new download open a picker again.
     */
    @Test public void badDownloadsAnswerAnErrorAndReset() {
        String begin = "{\"type\":\"downloadBegin\",\"id\":\"" + ID + "\",\"size\":3,\"name\":\"a\"}";
        assertEquals(List.of(ERROR), send(begin.replace(ID, "0123")));
        assertEquals(List.of(ERROR), send(begin.replace("3,", "0,")));
        send(begin);
        assertEquals(List.of(ERROR), send(chunk(1, new byte[1])));
        assertEquals(List.of(), send(chunk(0, new byte[1])));
        send(begin);
        assertEquals(List.of(ERROR), send(chunk(0, new byte[4])));
        send(begin.replace("3,", "60000,"));
        assertEquals(List.of(ERROR), send(chunk(0, new byte[49153])));
        send(begin);
        send(chunk(0, new byte[2]));
        assertEquals(List.of(ERROR), send("{\"type\":\"downloadEnd\",\"id\":\"" + ID + "\"}"));
        download("a", new byte[3]);
        send(begin);
        assertEquals("Termina de guardar el archivo anterior primero.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        download("b", new byte[3]);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * An https download link leaves as a view intent; a blob URL only gets a toast asking for the
     * file to be generated again after V91.
     */
    @Test public void downloadLinksOpenOnlyOverHttps() {
        shadowOf(web()).getDownloadListener().onDownloadStart("https://app.portal.example/f.pdf", "", "", "application/pdf", 1);
        assertEquals("https://app.portal.example/f.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://app.portal.example/1", "", "", "application/pdf", 1);
        assertEquals("Vuelve a generar el archivo después de publicar la actualización V91.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * print sends the main WebView to the print service, minimize moves the task back, and exit
     * finishes the activity.
     */
    @Test public void printMinimizeAndExit() {
        send("{\"type\":\"print\"}");
        assertSame(web(), lastPrinted());
        send("{\"type\":\"minimize\"}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        send("{\"type\":\"exit\"}");
        assertTrue(activity.isFinishing());
    }

    /**
     * exit must be ignored when it comes from a subframe, from another origin, from a WebView
     * discarded after a crash, or from the current WebView once it has left the app's site. The
     * last call still claims the app's origin, so it is the view's navigation that turns it away.
     */
    @Test public void messagesFromElsewhereDoNothing() {
        String exit = "{\"type\":\"exit\"}";
        post(web(), NativePolicy.ORIGIN, false, exit);
        post(web(), "https://other.example", true, exit);
        WebView discarded = web();
        crashRenderer();
        post(discarded, NativePolicy.ORIGIN, true, exit);
        web().loadUrl("https://other.example/");
        send(exit);
        assertFalse(activity.isFinishing());
    }

    /**
     * With a popup open, back closes it. A second later, back runs the page's back script, and the
     * answer true keeps the task. A press 100 ms after that evaluates nothing new, while one 200
     * ms further on does, and the answer null then moves the task back.
     */
    @Test public void backClosesPopupOrAsksThePageOrLeaves() {
        openPopup();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowWebView shadow = shadowOf(web());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("PSUV_ANDROID_ATRAS_V91"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ValueCallback<String> first = shadow.getLastEvaluatedJavascriptCallback();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Same callback as before, so this press evaluated no script.
        assertSame(first, shadow.getLastEvaluatedJavascriptCallback());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Back while the WebView shows another site moves the task back.
     */
    @Test public void backOffTheOriginLeaves() {
        web().loadUrl("https://other.example/");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * An alert's OK answers true; a confirm's cancel button and a confirm dismissed by cancel()
     * both answer false. Each dialog uses the app name as its title and the page text as its
     * message.
     */
    @Test public void pageDialogsConfirmOrCancel() {
        boolean[] answers = new boolean[3];
        for (int i = 0; i < 3; i++) {
            int at = i;
            JsResult result = new JsResult(r -> answers[at] = r.getResult());
            if (i == 0) chrome().onJsAlert(web(), NativePolicy.APP_URL, "Hola", result);
            else chrome().onJsConfirm(web(), NativePolicy.APP_URL, "¿Seguro?", result);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("PSUV ZAMORA", shadowOf(dialog).getTitle().toString());
            assertEquals(i == 0 ? "Hola" : "¿Seguro?", shadowOf(dialog).getMessage().toString());
            if (i < 2) dialog.getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            else dialog.cancel();
            idle();
        }
        assertTrue(answers[0]);
        assertFalse(answers[1] || answers[2]);
    }

    /**
     * Each value the app passes to the page's file chooser callback, in order, whether null or a
     * Uri array.
     */
    private final List<Object> uploads = new ArrayList<>();
    private void chooseFile() {
        chrome().onShowFileChooser(web(), uploads::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    /**
     * A second chooser while the first is pending answers the first with null at once, so two
     * calls leave one null. The second launch then gets the picked Uri. A later cancel gives null,
     * and when no activity resolves the chooser the app answers null and shows a toast.
     */
    @Test public void uploadHandsThePickedFileOrNullToThePage() {
        chooseFile(); chooseFile();
        assertEquals(Collections.singletonList(null), uploads);
        // Drops the first chooser launch; the result below belongs to the second.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) uploads.get(1));
        chooseFile();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(uploads.get(2));
        shadowOf(activity.getApplication()).checkActivities(true);
        chooseFile();
        assertNull(uploads.get(3));
        assertEquals("No se pudo abrir el selector de archivos.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The child shows in a dialog whose buttons print it or close it; each way of leaving the
     * popup must destroy the child.
     */
    @Test public void popupShowsTheChildAndSendsOtherPagesOut() {
        WebView child = openPopup();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // A further window request made while the popup shows is refused.
        assertFalse(chrome().onCreateWindow(web(), false, true, Message.obtain()));
        click(popup.getWindow().getDecorView(), "Imprimir / Guardar PDF");
        assertSame(child, lastPrinted());
        WebViewClient popupClient = shadowOf(child).getWebViewClient();
        // A blank page may load in the popup, but even an own-origin link goes out as a view
        // intent, after which the dialog closes.
        assertFalse(popupClient.shouldOverrideUrlLoading(child, request("about:blank", true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(child, request("https://app.portal.example/x", true)));
        assertEquals("https://app.portal.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        idle();
        assertFalse(popup.isShowing());
        assertTrue(shadowOf(child).wasDestroyCalled());
        WebView second = openPopup();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cerrar");
        idle();
        assertTrue(shadowOf(second).wasDestroyCalled());
    }

    /**
     * Each of three crashes destroys the old WebView and builds a new one on the app URL. The
     * fourth exceeds NativeRecovery's three rebuilds, so no WebView remains and the error panel
     * shows. Retry then builds a WebView again.
     */
    @Test public void rendererCrashRebuildsThreeTimesThenShowsTheError() {
        for (int i = 0; i < 3; i++) {
            WebView old = web();
            crashRenderer();
            assertTrue(shadowOf(old).wasDestroyCalled());
            assertNotSame(old, web());
            assertEquals(NativePolicy.APP_URL, web().getUrl());
        }
        crashRenderer();
        assertNull(web());
        assertTrue(visible(errorPanel()));
        click(errorPanel(), "Volver a intentar");
        assertEquals(NativePolicy.APP_URL, web().getUrl());
    }

    /**
     * A crash while paused removes the WebView without rebuilding it; resume builds it and loads
     * the app URL.
     */
    @Test public void rendererCrashWhilePausedRebuildsOnResume() {
        controller.pause();
        crashRenderer();
        assertNull(web());
        controller.resume();
        assertEquals(NativePolicy.APP_URL, web().getUrl());
    }

    /**
     * With system bars of 1, 2, 3, 4 and a keyboard of 50 at the bottom, the padding becomes 1, 2,
     * 3, 50: the bottom takes the keyboard's 50 rather than the bar's 4.
     */
    @Test public void insetsPadTheScreenAboveTheKeyboard() {
        root.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 50)).build().toWindowInsets());
        assertEquals(List.of(1, 2, 3, 50), List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    /**
     * Pause and resume reach the WebView. Tearing down with a chooser and a popup open answers the
     * chooser with null and destroys both WebViews.
     */
    @Test public void pauseResumeAndClose() {
        WebView main = web();
        controller.pause();
        assertTrue(shadowOf(main).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(main).wasOnResumeCalled());
        chooseFile();
        WebView child = openPopup();
        controller.pause().stop().destroy();
        idle();
        assertEquals(Collections.singletonList(null), uploads);
        assertTrue(shadowOf(child).wasDestroyCalled() && shadowOf(main).wasDestroyCalled());
    }
}
