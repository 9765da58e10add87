/*
 * Only web message listeners are reported as supported, and factory or provider calls other than
 * createWebView and the listener calls answer null, whereas the WebView glue supports many
 * features.
 */
package org.chromium.support_lib_glue;

import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass;
import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.createInvocationHandlerFor;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

/**
 * Stand-in for the glue of Android System WebView that androidx.webkit loads from the WebView
 * class loader: it offers only web message listeners. postMessage plays the page's script.
 */
public final class SupportLibReflectionUtil {
    private record Listener(String[] allowedOriginRules, InvocationHandler handler) {}
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            if (method.getName().equals("getSupportedFeatures")) return new String[] {Features.WEB_MESSAGE_LISTENER};
            return method.getName().equals("createWebView") ? createWebView((WebView) args[0]) : null;
        };
    }

    /** webkit asks for this on each call, so the listeners are kept per WebView. */
    private static InvocationHandler createWebView(WebView view) {
        Map<String, Listener> listeners = LISTENERS.computeIfAbsent(view, v -> new HashMap<>());
        return (provider, method, args) -> {
            if (method.getName().equals("addWebMessageListener"))
                listeners.put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
            if (method.getName().equals("removeWebMessageListener")) listeners.remove(args[0]);
            return null;
        };
    }

    /**
     * The page's script in a frame of origin calls jsObjectName.postMessage(data). The object is
     * injected only where a rule allows the origin. Answers what the app replied.
     */
    public static List<String> postMessage(WebView view, String jsObjectName, String origin, boolean isMainFrame, String data) {
        List<String> replies = new ArrayList<>();
        Listener listener = LISTENERS.getOrDefault(view, Map.of()).get(jsObjectName);
        // Origins match here only by exact string, unlike WebView, whose allowed-origin rules also
        // accept wildcard forms.
        if (listener == null || !Arrays.asList(listener.allowedOriginRules()).contains(origin)) return replies;
        WebMessageBoundaryInterface message = new WebMessageBoundaryInterface() {
            @Override public String getData() { return data; }
            @Override public InvocationHandler[] getPorts() { return new InvocationHandler[0]; }
            @Override public String[] getSupportedFeatures() { return new String[0]; }
        };
        JsReplyProxyBoundaryInterface reply = new JsReplyProxyBoundaryInterface() {
            private Object peer;
            @Override public void postMessage(String answer) { replies.add(answer); }
            @Override public Object getOrCreatePeer(Callable<Object> create) {
                try { if (peer == null) peer = create.call(); return peer; }
                catch (Exception e) { throw new RuntimeException(e); }
            }
        };
        castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler()).onPostMessage(view,
            createInvocationHandlerFor(message), Uri.parse(origin), isMainFrame, createInvocationHandlerFor(reply));
        return replies;
    }
}
