package ve.psuv.zamora.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for Android's launcher, with Robolectric as the device: it starts the activity of the
 * manifest's launcher entry as the home screen does. Run alone (the README's start), it prints
 * what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    /** Finds the MAIN/LAUNCHER activity of the manifest, then creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println(activity.getClass().getSimpleName() + " started as package " + activity.getPackageName()
            + " with theme " + activity.getResources().getResourceEntryName(activity.getThemeResId()));
        show(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println("WebView loading: " + ((WebView) view).getUrl());
        else if (view instanceof TextView) System.out.println("Text: " + ((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
    }
}
