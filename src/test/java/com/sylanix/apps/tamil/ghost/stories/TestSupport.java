/*
 * Shared helpers for the Robolectric tests. startServer copies stubs/data into a temporary folder,
 * writes the chosen store version into it, starts a StubServer on a free port and points the
 * "reader.server" system property at it. stopServer puts back the value that property had when the
 * class loaded. waitFor runs the main looper between checks, so posted work gets done, and the
 * view helpers search visible views by text or content description inside activities and dialogs.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sylanix.apps.tamil.ghost.stories.view.CategoryFragment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Helpers of the tests: the stub server on a copy of stubs/data, waiting, finding views. */
final class TestSupport {
    private TestSupport() { }

    /** Where the app's requests go while no stub server runs (set for the test run in pom.xml). */
    static final String NO_SERVER = System.getProperty("reader.server");

    /** Starts the stub server over a copy of stubs/data whose store version is the given one. */
    static StubServer startServer(String storeVersion) throws IOException {
        // The tree is copied so that overwriting the version file never changes stubs/data itself.
        // Files.walk lists a folder before its contents, so each directory is created before its
        // files are copied into it.
        Path source = Paths.get("stubs/data");
        Path data = Files.createTempDirectory("stub-data");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = data.resolve(source.relativize(file).toString());
            if (Files.isDirectory(file)) Files.createDirectories(target);
            else Files.copy(file, target);
        }
        Files.writeString(data.resolve("cdn.store.example/books/store/tamil/book_store_version_tam.txt"), storeVersion);
        StubServer server = new StubServer(data);
        // start(0) lets the system choose a free port, and the app's requests follow this property
        // to that port.
        System.setProperty("reader.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    static void stopServer(StubServer server) {
        server.stop();
        System.setProperty("reader.server", NO_SERVER);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give about ten seconds. The looper is idled before each check so
        // that work posted to the main thread can satisfy the condition. An interrupt ends the
        // loop and fails the test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }

    /** The list of the launch screen's tab at index, once the tab has given it an adapter; else null. */
    static RecyclerView tabList(LaunchActivity activity, int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategoryFragment && fragment.getView() != null && fragment.getArguments().getInt("INDEX") == index) {
                RecyclerView list = fragment.getView().findViewById(R.id.fragment_category_recycler_view);
                // Returns null while the tab's list has no adapter yet, so callers can poll it
                // inside waitFor.
                return list.getAdapter() != null ? list : null;
            }
        }
        return null;
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as none, so callers see only a dialog that is
        // still on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible view under root showing exactly text, or described by it, or null. */
    static View find(View root, String text) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree. Children
        // are searched depth-first in child order, so the first match wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (text.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog on screen. */
    static void clickDialogButton(int which) {
        ((android.app.AlertDialog) shownDialog()).getButton(which).performClick();
        // Runs the main looper so that work posted by the button's handler is done before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing text, as a finger does: the nearest view that handles clicks. */
    static void tap(View root, String text) {
        // Climbs from the matching view through its parents to the first one with a click
        // listener. It throws when no view matches or no ancestor handles clicks.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static boolean shows(Dialog dialog, String text) {
        // Searches the dialog's own window, since a dialog's views are not under the activity's
        // view tree.
        return dialog != null && find(dialog.getWindow().getDecorView(), text) != null;
    }
}
