package com.dortarix.systemupdate.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.helpers.DownloadUtils;
import com.dortarix.systemupdate.helpers.FileUtils;
import com.dortarix.systemupdate.helpers.UpdateCache;
import com.dortarix.systemupdate.TestUpdates;
import com.dortarix.systemupdate.host.Host;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Download;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadServiceTest {
    private static final byte[] PACKAGE = "an update package".getBytes(UTF_8);

    public static class Events {
        final List<UpdateStatusEvent> events = new CopyOnWriteArrayList<>();
        final List<Status> statuses = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(UpdateStatusEvent event) {
            events.add(event);
            statuses.add(event.getStatus());
        }

        void clear() {
            events.clear();
            statuses.clear();
        }
    }

    private final Events events = new Events();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        TestUpdates.startDevice();
        app = RuntimeEnvironment.getApplication();
        server = TestUpdates.serve(exchange -> { // only the package; the catalog is a 404
            boolean found = exchange.getRequestURI().getPath().equals("/update.zip");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PACKAGE.length : -1);
            if (found) exchange.getResponseBody().write(PACKAGE);
            exchange.close();
        });
        Settings.Global.putString(app.getContentResolver(), "handheld.ota.url", url("/api/v2"));
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        Host.removeDevice();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private UpdateInfo info(String hash) {
        return UpdateInfo.fromMap(Map.of("name", "1.1.0", "download_url", url("/update.zip"),
                "download_size", String.valueOf(PACKAGE.length), "download_hash", hash));
    }

    private File[] partials() {
        File[] files = FileUtils.getDownloadFolder(app).listFiles((dir, name) -> name.endsWith(".partial"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadEndsReadyToUpdateWithTheVerifiedFileInTheTargetFolder() throws Exception {
        DownloadService.startDownload(app, info(TestUpdates.md5(PACKAGE)));
        Host.loop(20);

        UpdateStatusEvent last = events.events.get(events.events.size() - 1);
        assertEquals(events.statuses.toString(), Status.READY_TO_UPDATE, last.getStatus());
        File file = last.getUpdateFile();
        assertEquals(FileUtils.getTargetUpdateFolder(app), file.getParentFile());
        assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
        assertEquals(0, partials().length);
    }

    @Test
    public void wrongHashEndsFailedAndDeletesThePartialFile() throws Exception {
        DownloadService.startDownload(app, info(TestUpdates.md5("something else".getBytes(UTF_8))));
        Host.loop(20);

        assertEquals(Status.FAILED, events.statuses.get(events.statuses.size() - 1));
        assertEquals(0, partials().length);
        String[] ready = FileUtils.getTargetUpdateFolder(app).list();
        assertTrue(ready == null || ready.length == 0);
    }

    @Test
    public void failedCopyIntoTheUpdateFolderEndsFailed() throws Exception {
        Files.write(FileUtils.getTargetUpdateFolder(app).toPath(), PACKAGE); // a file where the folder belongs
        DownloadService.startDownload(app, info(TestUpdates.md5(PACKAGE)));
        Host.loop(20);

        assertEquals(events.statuses.toString(), Status.FAILED, events.statuses.get(events.statuses.size() - 1));
    }

    @Test
    public void localCheckMapsTheDownloadQueueToAStatus() throws Exception {
        DownloadService.startLocalCheck(app, null);
        Host.loop(20);
        assertEquals(Status.UNKNOWN, events.statuses.get(0)); // then the app's own update check

        UpdateInfo info = info(TestUpdates.md5(PACKAGE));
        UpdateCache.getInstance(app).put(info); // as the update check leaves it
        DownloadService.startDownload(app, info);
        Host.loop(20);
        events.clear();
        DownloadService.startLocalCheck(app, null);
        Host.loop(20);
        assertEquals(List.of(Status.DOWNLOADED, Status.READY_TO_UPDATE), events.statuses);

        Map<Integer, Download> downloads = ReflectionHelpers.getField(DownloadUtils.getFetchInstance(app), "downloads");
        assertEquals(1, downloads.size());
        ReflectionHelpers.setField(downloads.values().iterator().next(), "status", com.tonyodev.fetch2.Status.PAUSED);
        events.clear();
        DownloadService.startLocalCheck(app, null);
        Host.loop(20);
        assertEquals(List.of(Status.PAUSED), events.statuses);
    }
}
