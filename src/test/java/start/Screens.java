/*
 * Collects the texts a user would see by walking an Activity's view tree depth-first from the
 * window's decor view. It also renders that decor view into a PNG, saved beside a file of the same
 * texts. save calls visibleTexts itself, so both outputs describe the same moment.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What the user sees: the visible texts of a screen, and a PNG of it. */
final class Screens {

    private Screens() {
    }

    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden container
        // drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The text wins; the hint is used only when the text is empty, as in an empty input
            // field that shows its hint.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add(hint.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes name.png and name.txt (the visible texts, one a line) into target/start. */
    static File save(Activity activity, String name) throws IOException {
        File dir = new File("target/start");
        // mkdirs returns false when the folder already exists, which is why its result is not
        // checked; the path is relative to the working directory.
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, which a view not yet laid out has; such a
        // view gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, name + ".txt").toPath(),
                String.join("\n", visibleTexts(activity)).getBytes(StandardCharsets.UTF_8));
        return png;
    }
}
