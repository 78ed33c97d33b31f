package reader.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static uk.co.dalnotra.reader.TestSupport.waitSynced;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import concurrency.ExecutorHolder;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.reader.ReaderTestBase;

/** Completion notices wait, on the main thread, until the reader is in front again. */
@RunWith(RobolectricTestRunner.class)
public class CompletionNoticesTest extends ReaderTestBase {

    @Test
    public void aCompletionThatArrivesWhileTheReaderIsCoveredShowsWhenItIsBack() throws Exception {
        open("ch1/p1.html");
        TestSupport.waitUntil(() -> reader.progressLoader.completionListener != null);
        waitSynced();
        // With every task completed on another device, the next sync finds the publication
        // complete.
        completeElsewhere("t-quiz", "t-karaoke", "t-video", "t-write");
        ExecutorService shared = ExecutorHolder.executor;
        CountDownLatch covered = new CountDownLatch(1);
        // A single thread held by the latch makes the comeBack sync wait until the reader has been
        // paused.
        ExecutorHolder.executor = Executors.newSingleThreadExecutor();
        try {
            ExecutorHolder.executor.execute(() -> {
                try {
                    covered.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            comeBack(); // its sync waits behind the latch
            // The pause must come before the latch opens, so the completion arrives while the
            // reader is covered.
            controller.pause(); // the user opens something over the reader
            covered.countDown();
            TestSupport.waitUntil(() -> reader.completionTracker.publicationCompletePending);
            // The notice is only marked pending. No fragment is shown while the reader is paused.
            assertNull(reader.getSupportFragmentManager().findFragmentByTag("publication-complete"));

            // It outlasts a rotation and shows once the reader is in front again.
            reader = controller.recreate().get();
            waitLoaded();
            assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("publication-complete"));
        } finally {
            // The shared pool is restored even on failure, because later code and synced() read
            // this static.
            ExecutorHolder.executor = shared;
        }
    }
}
