package ve.psuv.zamora.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the parts of Android System WebView that Robolectric's WebView lacks: the class
 * loader that holds its glue (stubs/org/chromium) and a print adapter of a WebView's document.
 */
@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
    @RealObject private WebView view;

    @Implementation protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new Document(view);
    }

    /** The document of a WebView. With no renderer here, it lays out and writes nothing. */
    public static final class Document extends PrintDocumentAdapter {
        public final WebView view;
        Document(WebView view) { this.view = view; }
        @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
                                       LayoutResultCallback callback, Bundle extras) { callback.onLayoutFailed("No renderer"); }
        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                                      WriteResultCallback callback) { callback.onWriteFailed("No renderer"); }
    }
}
