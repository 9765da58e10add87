package ve.psuv.zamora.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the print service: it records each print job with its name and document. */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public record Job(String name, PrintDocumentAdapter document) {}
    public static final List<Job> JOBS = new ArrayList<>();

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
        JOBS.add(new Job(name, document));
        return null;
    }
}
