package com.dortarix.systemupdate.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.provider.Settings;

import com.dortarix.systemupdate.events.UpdateCheckEvent;
import com.dortarix.systemupdate.helpers.UpdateCache;
import com.dortarix.systemupdate.helpers.UserExceptionHelper;
import com.dortarix.systemupdate.TestUpdates;
import com.dortarix.systemupdate.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckServiceTest {

    public static class Events {
        final List<UpdateCheckEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(UpdateCheckEvent event) {
            events.add(event);
        }
    }

    private final Events events = new Events();
    private final List<String> checkIns = new CopyOnWriteArrayList<>();
    private volatile String catalog = "{}";
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        TestUpdates.startDevice();
        app = RuntimeEnvironment.getApplication();
        server = TestUpdates.serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/api/v2/checkin")) {
                checkIns.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestURI().getPath().equals("/api/v2/updates.json")) {
                byte[] body = catalog.getBytes(UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        setServer(server.getAddress().getPort());
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        Host.removeDevice();
        server.stop(0);
    }

    private void setServer(int port) {
        Settings.Global.putString(app.getContentResolver(), "handheld.ota.url", "http://127.0.0.1:" + port + "/api/v2");
    }

    private static String catalog(String device, String name) {
        return "{\"" + device + "\":{\"release\":{\"name\":\"" + name + "\",\"release_date\":\"86400000\","
                + "\"download_url\":\"http://127.0.0.1:1/update.zip\",\"download_size\":\"17\","
                + "\"download_hash\":\"0123456789abcdef0123456789abcdef\",\"release_notes\":\"Fixes\"}}}";
    }

    private UpdateCheckEvent check() {
        events.events.clear();
        UpdateCheckService.startUpdateCheck(app);
        Host.loop(20);
        assertEquals(1, events.events.size());
        return events.events.get(0);
    }

    private void assertNoUpdate() {
        UpdateCheckEvent event = check();
        assertTrue(event.isSuccessful());
        assertNull(event.getUpdateInfo());
    }

    @Test
    public void newerCatalogEntryIsPostedCachedAndNotified() {
        catalog = catalog("nautiz_x21", "1.1.0");

        UpdateCheckEvent event = check();

        assertTrue(event.isSuccessful());
        assertNotNull(event.getUpdateInfo());
        assertEquals("1.1.0", event.getUpdateInfo().getName());
        assertEquals("1.1.0", UpdateCache.getInstance(app).get().getName());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(UpdateCheckService.NOTIFICATION_ID_NEW_UPDATE));
    }

    @Test
    public void sameVersionLockedVersionOrNoDeviceEntryMeanNoUpdate() {
        catalog = catalog("nautiz_x21", "1.0.0"); // the running version
        assertNoUpdate();

        catalog = catalog("nautiz_x21", "1.1.0"); // above the pinned version
        Settings.Global.putString(app.getContentResolver(), "handheld.ota.os_lock_nautiz_x21", "1.0.5");
        assertNoUpdate();
        catalog = catalog("nautiz_x21", "10"); // numbers compare as numbers, not as text
        Settings.Global.putString(app.getContentResolver(), "handheld.ota.os_lock_nautiz_x21", "9");
        assertNoUpdate();

        Settings.Global.putString(app.getContentResolver(), "handheld.ota.os_lock_nautiz_x21", null);
        catalog = catalog("nautiz_x9", "1.1.0"); // another device only
        assertNoUpdate();
        assertNull(UpdateCache.getInstance(app).get());
    }

    @Test
    public void unreachableServerGivesAFailedCheckNamingTheException() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        setServer(closedPort);

        UpdateCheckEvent event = check();

        assertFalse(event.isSuccessful());
        assertNull(event.getUpdateInfo());
        String message = UserExceptionHelper.getUpdateCheckErrorMessage(app, event.getException());
        assertTrue(message, message.startsWith("ConnectException: "));
    }

    @Test
    public void checkInPostsDeviceVersionAndStatsToTheServer() throws Exception {
        AnalyticsCheckInService.startCheckIn(app);
        Host.loop(20);

        assertEquals(1, checkIns.size());
        JSONObject body = new JSONObject(checkIns.get(0));
        assertEquals("nautiz_x21", body.getString("device"));
        assertEquals("1.0.0", body.getString("os_version"));
        assertNotNull(body.getJSONArray("stats"));
    }
}
