/*
 * Copies src to dest on the calling thread and, only if that succeeds, shows a confirm dialog
 * whose OK builds a content URI for dest and hands it to a share chooser. Any failure before the
 * dialog (finishing activity, no source, failed copy) shows a single error toast instead. Button
 * labels and the error text come from TranslationManager keys.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.dashboard.charts3.TranslationManager;
import com.evnelio.common.utils.FileLogger;

/**
 * Tells the user an exported file is ready: copies the produced file (src) to its place in the
 * app's downloads (dest), then shows a dialog with the title and the file's name whose OK shares
 * the file (a CSV for MODE_CSV, a PDF for MODE_PDF) through the app's file provider.
 */
public class ExportDialog {

    public static final int MODE_CSV = 0;
    public static final int MODE_PDF = 1;

    private final Activity activity;
    private final View anchor;
    private final File src;
    private final File dest;
    private final String title;
    private final int mode;

    public ExportDialog(Activity activity, View anchor, File src, File dest, String title, int mode) {
        this.activity = activity;
        this.anchor = anchor;
        this.src = src;
        this.dest = dest;
        this.title = title;
        this.mode = mode;
    }

    public void show() {
        // Short-circuits in order, so copy never runs for a finishing activity or a null source.
        if (activity.isFinishing() || src == null || !copy(src, dest)) {
            FileLogger.showShortToast(activity, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(dest.getName())
                .setPositiveButton(TranslationManager.getInstance().translate("API_OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share();
                    }
                })
                .setNegativeButton(TranslationManager.getInstance().translate("API_Cancel"), null)
                .show();
    }

    private void share() {
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared in the manifest, and dest must lie under one of its configured paths or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", dest);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Any mode other than MODE_PDF is shared as CSV.
        intent.setType(mode == MODE_PDF ? "application/pdf" : "text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Lets the chosen app read the content URI without its own storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            FileLogger.logDebug("No app to share " + dest.getName());
        }
    }

    private static boolean copy(File from, File to) {
        // Copying a file onto itself would truncate it before reading, so identical paths count as
        // done.
        if (from.equals(to)) {
            return true;
        }
        File dir = to.getParentFile();
        // Missing parent directories are created; failing to create them fails the copy.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // FileOutputStream overwrites an existing dest; both streams are closed whether the loop
        // finishes or throws, and any IOException makes show report an error.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
