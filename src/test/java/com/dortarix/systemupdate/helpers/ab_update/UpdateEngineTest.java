/*
 * Runs UpdateEngine against the device service that Host.installDevice provides. A test binds with
 * a recording callback and a main-looper Handler, then applies a package at the offset and size
 * PayloadSpec finds inside it. The recorder keeps every status, completion code and the thread
 * each callback ran on. A payload starting with the "CrAU" magic reports statuses and then
 * success; any other payload reports no status and one error completion. Without the device
 * service, bind returns false.
 */
package com.dortarix.systemupdate.helpers.ab_update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dortarix.systemupdate.TestUpdates;
import com.dortarix.systemupdate.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateEngineTest {

    /** Records what the engine reports, on the handler's (main) thread. */
    static class Recorder extends UpdateEngineCallback {
        /**
         * Statuses in arrival order, repeats included; the test collapses them later.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<Integer> completions = new CopyOnWriteArrayList<>();
        /**
         * The thread of every callback of either kind, checked against the main looper's thread.
         */
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusUpdate(int status, float percent) {
            statuses.add(status);
            threads.add(Thread.currentThread());
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            completions.add(errorCode);
            threads.add(Thread.currentThread());
        }
    }

    private final Recorder recorder = new Recorder();
    /**
     * The engine delivers callbacks through this main-looper handler, which Host.loop drives.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @After
    public void tearDown() {
        Host.removeDevice();
    }

    private File writePackage(String payload) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.zip");
        Files.write(file.toPath(), TestUpdates.updatePackage(payload.getBytes(UTF_8)));
        return file;
    }

    /**
     * installDevice comes first because bind succeeds only when the engine service exists, as the
     * last test shows.
     */
    private UpdateEngine boundEngine() {
        Host.installDevice();
        UpdateEngine engine = new UpdateEngine();
        assertTrue(engine.bind(recorder, handler));
        return engine;
    }

    private void apply(UpdateEngine engine, File file) throws IOException {
        // forNonStreaming locates the payload inside the zip file as a URL, offset, size and
        // properties. The loop then delivers the posted callbacks.
        PayloadSpec spec = PayloadSpec.forNonStreaming(file);
        engine.applyPayload(spec.getUrl(), spec.getOffset(), spec.getSize(),
                spec.getProperties().toArray(new String[0]));
        Host.loop(20);
    }

    @Test
    public void appliesAPackageAndReportsStatusesThenSuccessOnTheHandler() throws IOException {
        // The payload text starts with the "CrAU" magic.
        apply(boundEngine(), writePackage("CrAU and the rest of the payload"));

        // distinct keeps first-seen order and drops repeats, so a status reported many times still
        // appears once in 3, 4, 5, 6.
        assertEquals(List.of(3, 4, 5, 6), recorder.statuses.stream().distinct().collect(Collectors.toList()));
        assertEquals(List.of(0), recorder.completions);
        assertTrue(recorder.threads.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));
    }

    @Test
    public void payloadWithoutTheMagicCompletesWithAnError() throws IOException {
        // Without the leading magic, the engine reports no status and only one completion, whose
        // code is not zero.
        apply(boundEngine(), writePackage("not a payload at all"));

        assertTrue(recorder.statuses.isEmpty());
        assertEquals(1, recorder.completions.size());
        assertNotEquals(0, (int) recorder.completions.get(0));
    }

    @Test
    public void bindFailsWithoutTheEngineService() {
        // Makes sure no device, and so no engine service, is present before binding.
        Host.removeDevice();

        assertFalse(new UpdateEngine().bind(recorder, handler));
    }
}
