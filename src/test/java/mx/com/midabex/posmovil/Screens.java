/*
 * Every lookup walks the visible view tree of the topmost showing dialog, or of the activity when
 * no dialog is showing. Every wait polls that tree again and again while running queued
 * main-looper tasks one at a time. This picks up answers that background work posts back. After
 * TIMEOUT_MS it fails and prints the whole screen text. Taps and text reads idle the main looper
 * afterwards or first, so a tap's follow-up work has run before the next step. The class keeps no
 * state between calls.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Drives the app's screens as a user does: reads texts, taps buttons, types into fields. */
public final class Screens {
    /**
     * 20 seconds for any single wait. It is measured in wall-clock time, so slow background work
     * counts against it.
     */
    private static final long TIMEOUT_MS = 20000;

    private Screens() {}

    /** The views on screen: the showing dialog's, else the activity's. */
    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked. Once it is dismissed, lookups fall back to the
        // activity even if an older dialog is still showing.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // and buttons can never be matched or tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(root(activity), out);
        return out;
    }

    /** Every visible text on screen, one a line. */
    public static String text(Activity activity) {
        ShadowLooper.idleMainLooper();
        StringBuilder all = new StringBuilder();
        for (View view : views(activity)) {
            // EditText and buttons are TextViews too, so typed values and button labels appear in
            // this text. Empty texts are left out and add no blank lines.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                all.append(((TextView) view).getText()).append('\n');
            }
        }
        return all.toString();
    }

    private static View await(Activity activity, String what, Predicate<View> match) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The view tree is collected again on every pass, so views that are added or replaced
        // between tasks are seen.
        while (System.currentTimeMillis() < end) {
            for (View view : views(activity)) {
                if (match.test(view)) {
                    return view;
                }
            }
            // One task at a time, so that a text which the next task replaces is seen too.
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            try {
                // When the main looper is idle, a short sleep lets background threads post their
                // results before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        fail("Not shown: " + what + "\nOn screen:\n" + text(activity));
        // fail always throws, so this return is never reached. It only satisfies the compiler.
        return null;
    }

    /** Waits until a text containing the given one shows, and returns its view. */
    public static TextView waitFor(Activity activity, String text) {
        // Matches by containment on any TextView, whether it is enabled or not. A text that spans
        // several lines can be matched as a whole.
        return (TextView) await(activity, text, view -> view instanceof TextView
                && ((TextView) view).getText().toString().contains(text));
    }

    /** Waits for an enabled, clickable view whose text starts with the label, and taps it. */
    public static void tap(Activity activity, String label) {
        // Input fields are excluded and the view must be enabled and clickable. A disabled button
        // is waited for until it becomes enabled or the timeout expires. Matching by prefix lets
        // "COBRAR" find a button whose text goes on with the amount.
        View view = await(activity, "button " + label, candidate -> candidate instanceof TextView
                && !(candidate instanceof EditText)
                && candidate.isEnabled()
                && candidate.isClickable()
                && ((TextView) candidate).getText().toString().startsWith(label));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The n-th (from 0) input whose hint contains the given text. */
    public static EditText field(Activity activity, String hint, int index) {
        // The lambda can only capture effectively final variables, so a one-element array serves
        // as the counter. It advances only for fields whose hint matches, because && stops early.
        // With index 0, the first matching field in tree order is returned.
        int[] seen = {0};
        return (EditText) await(activity, "field " + hint, view -> view instanceof EditText
                && ((EditText) view).getHint() != null
                && ((EditText) view).getHint().toString().contains(hint)
                && seen[0]++ == index);
    }

    public static void type(Activity activity, String hint, String value) {
        // The value is set directly on the first matching field, without key events. An empty
        // value clears the field.
        field(activity, hint, 0).setText(value);
    }
}
