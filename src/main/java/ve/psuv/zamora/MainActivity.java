/*
 * Hosts one web app in a full-screen WebView and bridges it to native features: JSON messages from
 * the page, received through a WebMessageListener, drive a chunked download that ends in a system
 * save dialog, plus print, minimize and exit commands. The main WebView is built by
 * createMainWebView and torn down by discardMainWebView when its renderer dies. It is rebuilt
 * through recoverMainWebView only when NativeRecovery grants an attempt; onResume and the retry
 * button also lead back to a new view. A top notice and an error panel share the vertical layout
 * with the WebView. The back key first asks the page to handle it before sending the task to the
 * background, and pages can open one popup window in a dialog with its own WebView.
 */
package ve.psuv.zamora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Renderer-crash bookkeeping shared by the render-process callback, the lifecycle methods and
     * the retry button.
     */
    private final NativeRecovery recovery = new NativeRecovery();
    private LinearLayout root, errorPanel; private TextView notice; private WebView web; private Dialog popup;
    /**
     * fileCallback is the page's pending chooser callback and is answered at most once: every path
     * that drops it passes null. shellReady turns true only when the current page reports version
     * 91 or newer. lastBack debounces the back key.
     */
    private ValueCallback<Uri[]> fileCallback; private boolean shellReady; private long lastBack;
    /**
     * A single thread runs save-dialog writes off the UI thread, in the order they were queued.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    /**
     * receiving collects a download still in transfer, and pendingFile holds a finished one while
     * the save dialog is open. downloadBegin refuses a new transfer while either is set.
     */
    private ByteArrayOutputStream receiving; private byte[] pendingFile;
    private String downloadId, downloadName, downloadMime;
    /**
     * expectedChunk is the next chunk index accepted, so chunks must arrive as 0, 1, 2 and so on.
     */
    private int expectedSize, expectedChunk;
    private final ActivityResultLauncher<Intent> chooseInput = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
            // The field is cleared before the value is delivered, so a second late result finds
            // null and is ignored; parseResult yields null when the picker is cancelled.
            ValueCallback<Uri[]> callback = fileCallback; if (callback == null) return; fileCallback = null;
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                result.getResultCode(), result.getData()));
        });
    private final ActivityResultLauncher<Intent> chooseOutput = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
            // pendingFile is taken and cleared before any check, so a cancelled dialog also frees
            // the buffer and lets the next download begin.
            final byte[] bytes = pendingFile; pendingFile = null;
            if (result.getResultCode() != RESULT_OK || result.getData() == null || bytes == null) return;
            Uri uri = result.getData().getData();
            if (uri == null) return;
            disk.execute(() -> {
                // Mode "wt" truncates the target, so overwriting a longer existing file leaves
                // none of its old trailing bytes.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    // A null stream is turned into an exception so it reaches the same failure
                    // toast.
                    if (out == null) throw new IOException();
                    out.write(bytes); runOnUiThread(() -> toast("Archivo guardado."));
                } catch (Exception e) {
                    runOnUiThread(() -> toast("No se pudo guardar el archivo."));
                }
            });
        });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The notice and the hidden error panel are added first; the WebView is appended later
        // below them with weight 1.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 251)); notice = new TextView(this);
        notice.setText("Abriendo PSUV ZAMORA…"); notice.setPadding(24, 18, 24, 18); root.addView(notice);
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setVisibility(View.GONE); TextView msg = new TextView(this);
        msg.setText("No se pudo abrir el sistema. Comprueba tu conexión y vuelve a intentarlo.");
        msg.setPadding(24, 18, 24, 18); Button retry = new Button(this); retry.setText("Volver a intentar");
        retry.setOnClickListener(v -> { errorPanel.setVisibility(View.GONE); notice.setVisibility(View.VISIBLE);
            // With no main WebView, for example after the recovery limit was reached, the crash
            // counts are cleared and a new view is built; otherwise the start URL is simply
            // reloaded.
            if (web == null) { recovery.reset(); createMainWebView(); } else web.loadUrl(NativePolicy.APP_URL); });
        errorPanel.addView(msg); errorPanel.addView(retry); root.addView(errorPanel);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and keyboard insets, e.g. 48
            // and 800 give 800, so the keyboard does not cover the page.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // An open popup takes the back press before the page does.
                if (popup != null && popup.isShowing()) { popup.dismiss(); return; }
                long now = SystemClock.elapsedRealtime();
                // Presses within 250 ms of the last accepted one are dropped, so a double tap
                // cannot trigger two page-back calls.
                if (now - lastBack < 250) return;
                lastBack = now;
                if (web != null && NativePolicy.ownOrigin(web.getUrl()))
                    web.evaluateJavascript("(function(){return typeof window.PSUV_ANDROID_ATRAS_V91==='function'?window.PSUV_ANDROID_ATRAS_V91():false;})()", result -> {
                        if (!"true".equals(result)) moveTaskToBack(true);
                    });
                else moveTaskToBack(true);
            }
        });
        createMainWebView();
    }

    /**
     * Builds a fresh main WebView with its message listener, clients and
     * download handling. Does nothing while a main WebView still exists.
     */
    private void createMainWebView() {
        // Bails out after destroy, while finishing, or when a main view already exists.
        if (recovery.destroyed() || isFinishing() || web != null) return;
        errorPanel.setVisibility(View.GONE);
        notice.setText("Abriendo PSUV ZAMORA…");
        notice.setVisibility(View.VISIBLE);
        shellReady = false;

        web = new WebView(this);
        configure(web);
        // The renderer keeps important priority even while the view is not visible, because the
        // waive flag is false.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Without message-listener support the page cannot reach handleCommand, so the app shows a
        // dialog whose button closes the task and loads nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            new AlertDialog.Builder(this).setTitle("Actualiza Android System WebView")
                .setMessage("Actualiza Android System WebView o Chrome para abrir esta aplicación.")
                .setPositiveButton("Cerrar", (d, w) -> finishAndRemoveTask()).show();
            return;
        }
        // The listener object is only exposed to frames of the app origin.
        WebViewCompat.addWebMessageListener(web, "PsuvAndroidV91", Collections.singleton(NativePolicy.ORIGIN),
            (view, message, origin, isMainFrame, reply) -> {
                // Messages are dropped unless they come from the current main view's main frame
                // and both the sender origin and the loaded URL pass ownOrigin, so a discarded
                // view or foreign frame cannot issue commands.
                if (view != web || !isMainFrame || !NativePolicy.ownOrigin(origin.toString())
                        || !NativePolicy.ownOrigin(view.getUrl())) return;
                // Any parse or validation exception aborts the transfer in progress and sends an
                // error JSON back to the page.
                try { handleCommand(new JSONObject(message.getData())); }
                catch (Exception e) { resetDownload(); reply.postMessage("{\"error\":\"No se pudo preparar la descarga. Intenta de nuevo.\"}"); }
            });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Subframe navigations stay in the WebView; main-frame loads leave the app only
                // when they are off-origin.
                if (!r.isForMainFrame()) return false;
                if (NativePolicy.ownOrigin(r.getUrl().toString())) return false;
                openExternal(r.getUrl()); return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each new page must announce itself again through shellReady.
                if (view == web) shellReady = false;
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (view != web) return;
                notice.setVisibility(View.GONE);
                // An app page that finished without a shellReady message gets the upgrade prompt;
                // a later shellReady message hides it again.
                if (NativePolicy.ownOrigin(url) && !shellReady) {
                    notice.setText("Publica la actualización V91 del sistema para habilitar Atrás dentro de los módulos.");
                    notice.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures show the error panel; failed subresources are ignored.
                if (view == web && request.isForMainFrame()) {
                    notice.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes any certificate error fail the load instead of proceeding.
                handler.cancel();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead view is discarded, the crash is recorded, and recovery is posted so it
                // runs after this callback returns; returning true tells WebView the app handled
                // the loss.
                if (view == web) {
                    discardMainWebView(view);
                    recovery.rendererGone();
                    root.post(MainActivity.this::recoverMainWebView);
                } else disposeWebView(view);
                return true;
            }
        });
        web.setWebChromeClient(new AppChrome());
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            // Only https download URLs are handed to another app; any other scheme only gets a
            // toast.
            if (url.startsWith("https://")) openExternal(Uri.parse(url));
            else toast("Vuelve a generar el archivo después de publicar la actualización V91.");
        });
        web.loadUrl(NativePolicy.APP_URL);
    }

    private static void disposeWebView(WebView target) {
        // The view is detached from its parent before destroy.
        if (target.getParent() instanceof ViewGroup) ((ViewGroup) target.getParent()).removeView(target);
        target.destroy();
    }

    private void discardMainWebView(WebView target) {
        // Only the current main view is discarded; web is cleared first so later callbacks find no
        // main view. The chooser gets null, a partial transfer is dropped and the popup closes,
        // but a finished file in pendingFile is kept for its save dialog.
        if (target != web) return;
        web = null;
        shellReady = false;
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        resetDownload();
        if (popup != null) popup.dismiss();
        disposeWebView(target);
    }

    private void recoverMainWebView() {
        // Runs from the posted crash handler and from onResume. While the activity is paused
        // takeRecovery declines and the pending crash stays recorded, so the next onResume
        // retries.
        if (web != null || recovery.destroyed() || isFinishing()) return;
        if (recovery.takeRecovery(SystemClock.elapsedRealtime())) createMainWebView();
        else if (recovery.blocked(SystemClock.elapsedRealtime())) {
            notice.setVisibility(View.GONE);
            errorPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the main view and popup views, so both get the same settings and cookie policy.
     */
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true); settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Appends a marker token to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " PSUVAndroid/123");
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
    }

    private void handleCommand(JSONObject cmd) throws Exception {
        // optString yields an empty string for a missing type, so missing or unknown types do
        // nothing.
        switch (cmd.optString("type")) {
            // A missing version reads as 0 through optInt, which leaves shellReady false.
            case "shellReady": shellReady = cmd.optInt("version") >= 91; if (shellReady) notice.setVisibility(View.GONE); break;
            case "downloadBegin":
                // Returns without throwing, so the page gets a toast but no error reply.
                if (receiving != null || pendingFile != null) { toast("Termina de guardar el archivo anterior primero."); return; }
                String id = cmd.getString("id"); int size = cmd.getInt("size");
                // Size must be in 1..MAX_DOWNLOAD and the id must match validId; otherwise the
                // thrown exception produces the error reply.
                if (!NativePolicy.validId(id) || size <= 0 || size > NativePolicy.MAX_DOWNLOAD) throw new IllegalArgumentException();
                downloadId = id; expectedSize = size; expectedChunk = 0; downloadName = NativePolicy.safeName(cmd.getString("name"));
                downloadMime = cmd.optString("mime", "application/octet-stream");
                // Only a bare type/subtype of letters, digits and . + - is kept; parameters such
                // as a charset fall back to octet-stream.
                if (!downloadMime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) downloadMime = "application/octet-stream";
                // Initial capacity is capped at 1 << 20 = 1,048,576 bytes, so a large announced
                // size is not allocated up front.
                receiving = new ByteArrayOutputStream(Math.min(size, 1 << 20)); break;
            case "downloadChunk":
                // Chunks with no active transfer or another id are ignored without error.
                if (receiving == null || !cmd.optString("id").equals(downloadId)) break;
                // The post-increment compares first and then advances, so index 2 is accepted only
                // after exactly two chunks. 65,536 Base64 characters decode to at most 65,536 / 4
                // × 3 = 49,152 bytes, which is the 48 KiB bound checked next.
                String data = cmd.getString("data"); if (data.length() > 65536 || cmd.getInt("index") != expectedChunk++) throw new IllegalArgumentException();
                // The running total may never pass the announced size.
                byte[] part = Base64.decode(data, Base64.NO_WRAP); if (part.length > 48 * 1024 || receiving.size() + part.length > expectedSize) throw new IllegalArgumentException();
                receiving.write(part); break;
            case "downloadEnd":
                if (receiving == null || !cmd.optString("id").equals(downloadId)) break;
                // The total must match exactly; e.g. 90 bytes received for 100 announced throws.
                if (receiving.size() != expectedSize) throw new IllegalArgumentException();
                // Moving the bytes into pendingFile keeps new downloads blocked until the save
                // result clears it.
                pendingFile = receiving.toByteArray(); receiving = null; downloadId = null;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(downloadMime)
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, downloadName);
                // If the dialog cannot start, pendingFile is cleared so later downloads are not
                // blocked, and the exception goes on to the error reply.
                try { chooseOutput.launch(i); } catch (Exception e) { pendingFile = null; throw e; } break;
            // Prints the page currently loaded in the main view.
            case "print": ((PrintManager)getSystemService(PRINT_SERVICE)).print("PSUV ZAMORA", web.createPrintDocumentAdapter("PSUV ZAMORA"), null); break;
            case "minimize": moveTaskToBack(true); break;
            case "exit": finishAndRemoveTask(); break;
        }
    }

    /**
     * Leaves pendingFile untouched, so a file awaiting its save dialog survives.
     */
    private void resetDownload() { receiving = null; downloadId = null; }
    private void openExternal(Uri uri) {
        // Only https, mailto and tel links are passed to other apps.
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"mailto".equalsIgnoreCase(uri.getScheme()) && !"tel".equalsIgnoreCase(uri.getScheme())) {
            toast("Este enlace no se puede abrir desde la aplicación."); return;
        }
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception e) { toast("No hay una aplicación disponible para abrir el enlace."); }
    }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }
    /**
     * Foreground is marked before recovery is tried, so a crash recorded while paused can be
     * recovered now.
     */
    @Override protected void onResume() { super.onResume(); recovery.resume(); if (web != null) web.onResume(); else recoverMainWebView(); }
    /**
     * Flushing writes in-memory cookies to persistent storage before the app goes to the
     * background.
     */
    @Override protected void onPause() { recovery.pause(); if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onDestroy() {
        // Marking recovery destroyed first makes createMainWebView and recoverMainWebView return
        // at once from here on.
        recovery.destroy();
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (popup != null) popup.dismiss();
        if (web != null) { WebView doomed = web; web = null; disposeWebView(doomed); }
        // shutdown lets a queued write finish but accepts no new ones.
        disk.shutdown(); super.onDestroy();
    }

    /**
     * Used by both main and popup views, so they share one fileCallback slot.
     */
    private class AppChrome extends WebChromeClient {
        /**
         * Each way out of the dialog confirms or cancels the result, which the page waits on.
         */
        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(MainActivity.this).setTitle("PSUV ZAMORA").setMessage(message)
                .setPositiveButton("Aceptar", (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel()).show(); return true;
        }
        @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(MainActivity.this).setTitle("PSUV ZAMORA").setMessage(message)
                .setPositiveButton("Aceptar", (d, w) -> result.confirm())
                .setNegativeButton("Cancelar", (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel()).show(); return true;
        }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                   FileChooserParams params) {
            // An older unanswered chooser is answered with null before being replaced.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            try { chooseInput.launch(params.createIntent()); }
            catch (Exception e) { fileCallback = null; callback.onReceiveValue(null); toast("No se pudo abrir el selector de archivos."); }
            return true;
        }
        @Override public boolean onCreateWindow(WebView parent, boolean dialog, boolean user,
                                                Message message) {
            // Only one popup at a time; returning false declines the new window.
            if (popup != null && popup.isShowing()) return false;
            final WebView child = new WebView(MainActivity.this); configure(child);
            final Dialog window = new Dialog(MainActivity.this); popup = window;
            LinearLayout box = new LinearLayout(MainActivity.this); box.setOrientation(LinearLayout.VERTICAL);
            LinearLayout bar = new LinearLayout(MainActivity.this); Button print = new Button(MainActivity.this);
            print.setText("Imprimir / Guardar PDF"); print.setOnClickListener(v -> ((PrintManager)getSystemService(PRINT_SERVICE)).print("PSUV ZAMORA", child.createPrintDocumentAdapter("PSUV ZAMORA"), null));
            Button close = new Button(MainActivity.this); close.setText("Cerrar"); close.setOnClickListener(v -> window.dismiss());
            bar.addView(print); bar.addView(close); box.addView(bar); box.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Dismissal destroys the child view, and clears popup only if no newer dialog took its
            // place.
            window.setContentView(box); window.setOnDismissListener(d -> { child.destroy(); if (popup == window) popup = null; });
            child.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                    // Apart from about:blank, any main-frame navigation in the popup goes to
                    // openExternal and closes the popup.
                    if (r.getUrl().toString().equals("about:blank")) return false;
                    if (!r.isForMainFrame()) return false; openExternal(r.getUrl()); window.dismiss(); return true;
                }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    window.dismiss(); return true;
                }
            });
            // window.close() from the popup page dismisses the dialog.
            child.setWebChromeClient(new AppChrome() { @Override public void onCloseWindow(WebView view) { window.dismiss(); } });
            // The full-screen size is set after show; the transport then hands the child view to
            // WebView, and sendToTarget completes the window creation.
            window.show(); window.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((WebView.WebViewTransport) message.obj).setWebView(child); message.sendToTarget(); return true;
        }
    }
}
