package uk.co.dalnotra.reader.ui.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import app.reader.CoverCache;
import app.reader.ReaderPrefs;
import app.sync.TagStore;
import concurrency.ExecutorHolder;
import stubs.MobapiStub;
import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** The stub server and the library screen, shared by the library job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    protected final Context context = TestSupport.context();
    protected MobapiStub server;
    protected ActivityController<LibraryActivity> controller;
    protected LibraryActivity activity;

    static {
        // Robolectric's spinner otherwise reports every setSelection at once, even of an empty list.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void startServer() {
        // Static caches outlive each test in the same JVM, so they are cleared first; otherwise a
        // test would start with the tags, covers and listeners of the one before.
        clearCaches();
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // shutdownNow interrupts the task from holdBackgroundWork that is still waiting on its
        // latch. Setting the field to null means the next test starts without the held executor.
        if (ExecutorHolder.executor != null) ExecutorHolder.executor.shutdownNow();
        ExecutorHolder.executor = null;
    }

    /** The server restarts: a new instance knows no login. */
    protected void restartServer() {
        server.stop();
        // Port 0 takes any free port, so the address changes and the endpoint setting has to be
        // written again.
        server = MobapiStub.start(new File("stubs"), "127.0.0.1", 0);
        ReaderPrefs.setMobapiEndpoint(context, server.mobapiUrl());
    }

    /** The server's root address, without the mobapi path. */
    protected String site() {
        return server.mobapiUrl().replace("/mobapi/", "");
    }

    /** Holds the app's background work (ExecutorHolder's tasks) until the returned latch is counted down. */
    protected CountDownLatch holdBackgroundWork() {
        CountDownLatch gate = new CountDownLatch(1);
        // There is one thread, and the first task blocks it, so every later task queues behind it
        // until the latch is counted down.
        ExecutorHolder.executor = Executors.newSingleThreadExecutor();
        ExecutorHolder.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        return gate;
    }

    /** The library's static caches, which outlive Robolectric's application as they outlive none in a new process. */
    protected static void clearCaches() {
        TagStore.tagLabels = null;
        TagStore.listeners.clear();
        CoverCache.states.clear();
        CoverCache.bitmaps.clear();
        CoverCache.listeners.clear();
        CoverCache.coverDir = null;
        CoverCache.networkDown = false;
    }

    protected LibraryActivity startLibrary(Intent intent) {
        controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected LibraryActivity startLibrary() {
        return startLibrary(new Intent(context, LibraryActivity.class));
    }

    /** Ends the library and its process: a new start knows only what is stored. */
    protected void endProcess() {
        // The lifecycle runs in the order a real ending takes. The caches are then emptied, as a
        // new process would find them.
        controller.pause().stop().destroy();
        clearCaches();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ViewPager2 pager() {
        return activity.findViewById(R.id.library_view_pager);
    }

    /** The tab fragment at a pager position, after turning the pager there. */
    protected Fragment tab(int position) {
        pager().setCurrentItem(position, false);
        // The pager's fragments are found under the tag "f" + position, which holds while item ids
        // equal positions. The fragment is added after the turn, so the code waits for it.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    protected View tabView(int position, int id) {
        return tab(position).requireView().findViewById(id);
    }

    /** Waits until the tab lists n rows and lays them out. */
    protected RecyclerView rows(int position, int n) {
        RecyclerView list = (RecyclerView) tabView(position, R.id.publication_list_recycler);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == n);
        // Robolectric does no layout by itself. Without this exact measure and layout there are no
        // view holders, and row() would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    protected View row(RecyclerView list, int position, int id) {
        // The holder is null for a row that is not laid out, or that lies below the 3000-pixel
        // height, so call rows() first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The dialog fragment shown under this tag, once it is there. */
    protected DialogFragment dialog(String tag) {
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the item with this label in the action bar's menu. */
    protected void clickMenu(String label) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the menu is prepared on an animation frame
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, and the whole title must match.
            if (menu.getItem(i).isVisible() && label.equals(menu.getItem(i).getTitle().toString())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    protected static String message(DialogFragment dialog) {
        return ((TextView) dialog.requireDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
