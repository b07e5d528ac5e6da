/*
 * Drives the app in Robolectric as a scripted session taken from system properties. It builds the
 * named activity with string extras, then runs each step and prints the visible texts. A deque of
 * ActivityControllers acts as the back stack: settle pumps the main looper, pushes any activity
 * the top one starts, and pops the top when it finishes. Every step therefore acts on whatever
 * screen is on top. click, type and print check showing dialogs before the activity window, and
 * the final decor view is saved as a PNG.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylanix.apps.tamil.ghost.stories.reader.PageView;
import com.sylanix.apps.tamil.ghost.stories.reader.data.Element;
import com.sylanix.apps.tamil.ghost.stories.reader.data.TextElement;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (run by ./start, not by the test suite): opens an activity as a user does,
 * with intent extras, runs the given steps, and after each prints the texts on screen; the last
 * screen is written to target/screen.png. Properties: start.activity, start.extras (k=v|k=v),
 * start.steps (click:TEXT|menu:TITLE|type:TEXT|back).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The top of the deque is the screen that steps act on; settle pushes and pops it as
     * activities start and finish.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Each dialog is printed only the first time it is seen showing, so one that stays open is not
     * repeated after every step.
     */
    private final java.util.Set<Dialog> printedDialogs = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "LaunchActivity");
        Class<? extends Activity> type = Class.forName("com.sylanix.apps.tamil.ghost.stories." + name).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Extras are "k=v" pairs split on "|". A pair without "=", or with an empty key, is
        // skipped, and "a=b=c" gives key a and value "b=c". Values are always strings, so an
        // activity that reads an int extra gets its default.
        for (String pair : System.getProperty("start.extras", "").split("\\|")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        open(type, intent);
        print("start: " + name);
        // An empty start.steps splits into one empty step, which is skipped.
        for (String step : System.getProperty("start.steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            Activity activity = screens.peek().get();
            if (step.startsWith("click:")) click(step.substring(6));
            else if (step.startsWith("menu:")) shadowOf(activity).clickMenuItem(menuId(activity, step.substring(5)));
            else if (step.equals("back")) activity.onBackPressed();
            else if (step.startsWith("type:")) type(step.substring(5));
            // Each step is settled before printing, so new screens and finished ones are already
            // reflected.
            settle();
            print(step);
        }
        // The last print laid the decor view out at 1080x1920, which gives the bitmap its size.
        View root = screens.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Only the first screen opened is marked as the task root.
        shadowOf(controller.get()).setIsTaskRoot(screens.isEmpty());
        // setup runs create, start, post-create, resume and visible before the controller is
        // pushed.
        screens.push(controller.setup());
        settle();
    }

    /** Runs the main looper until the background work (network, downloads) has been quiet a while. */
    private void settle() {
        // Quiet means the looper stayed idle for 1.5 seconds in a row; the loop gives up after 20
        // seconds even if work keeps arriving.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity started by the top screen is opened and pushed at once, and open settles
            // again recursively.
            Intent next = shadowOf(screens.peek().get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("-> opens " + next.getComponent().getShortClassName() + " " + next.getExtras());
                try {
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (next != null) {
                System.out.println("-> intent " + next.getAction() + " " + next.getData());
            }
            // The first screen is never popped, so a later step always has an activity, even one
            // that has finished.
            if (screens.size() > 1 && screens.peek().get().isFinishing()) screens.pop().pause().stop().destroy();
            try {
                // The short sleep gives real background threads time to post their results to the
                // main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private int menuId(Activity activity, String title) {
        // A throwaway PopupMenu supplies a Menu for onCreateOptionsMenu to fill; the titles are
        // then matched exactly to find the item id.
        android.view.Menu menu = new android.widget.PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i).getItemId();
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private void click(String text) {
        // The newest shown dialog is tried first, so a dialog on top of another gets the click.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        java.util.Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing() && TestSupport.find(dialog.getWindow().getDecorView(), text) != null) {
                TestSupport.find(dialog.getWindow().getDecorView(), text).performClick();
                return;
            }
        }
        {
            View view = TestSupport.find(screens.peek().get().getWindow().getDecorView(), text);
            if (view == null) throw new IllegalArgumentException("nothing shows " + text);
            // Climbs from the matched view to the nearest clickable ancestor, but stops at a
            // ListView row, because rows are clicked through the list.
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.ListView)) {
                view = (View) view.getParent();
            }
            if (view.getParent() instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) view.getParent();
                // performItemClick lets the list's OnItemClickListener see the row's real
                // position.
                list.performItemClick(view, list.getPositionForView(view), 0);
            } else {
                view.performClick();
            }
            // Advances the main looper's clock by half a second so delayed posts queued by the
            // click can run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    /** Types text into the first text field of the newest dialog showing one, else of the screen. */
    private void type(String text) {
        List<View> roots = new ArrayList<>();
        // Inserting each dialog at index 0 reverses the order, so the newest showing dialog is
        // tried first and the activity window last.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(screens.peek().get().getWindow().getDecorView());
        for (View root : roots) {
            android.widget.EditText field = firstField(root);
            if (field != null) {
                field.setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no text field");
    }

    private static android.widget.EditText firstField(View view) {
        // The search is depth-first with children in order, so the first field in layout order
        // wins.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText field = firstField(((ViewGroup) view).getChildAt(i));
            if (field != null) return field;
        }
        return null;
    }

    private void print(String step) {
        Activity activity = screens.peek().get();
        View root = activity.getWindow().getDecorView();
        // The view is measured and laid out at 1080x1920 each time, so views have sizes and lists
        // create their rows before texts are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("==== " + step + " -> " + activity.getClass().getSimpleName() + " ====");
        printTexts(root, "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printedDialogs.add(dialog)) {
                System.out.println("[dialog]");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons print as <label>, which sets them apart from plain text.
            System.out.println(indent + (view instanceof Button ? "<" + ((TextView) view).getText() + ">" : ((TextView) view).getText()));
        }
        if (view instanceof android.webkit.WebView) System.out.println(indent + "web page: " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        // PageView text is drawn rather than held in TextViews, so its lines are read from the
        // page model.
        if (view instanceof PageView && ((PageView) view).getPage() != null) {
            for (Element line : ((PageView) view).getPage().getGraphicElements()) System.out.println(indent + "| " + ((TextElement) line).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
