package com.dortarix.systemupdate.helpers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dortarix.systemupdate.models.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpersTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    @Test
    public void checkMD5ComparesTheFileDigestIgnoringCase() throws IOException {
        File file = write(new File(context.getFilesDir(), "hello.txt"), "hello");

        assertTrue(FileUtils.checkMD5("5D41402ABC4B2A76B9719D911017C592", file));
        assertFalse(FileUtils.checkMD5("5d41402abc4b2a76b9719d911017c593", file));
    }

    @Test
    public void copyFileCreatesParentsAndDeleteRecursiveRemovesTheTree() throws IOException {
        File src = write(new File(context.getFilesDir(), "src.bin"), "payload");
        File root = new File(context.getFilesDir(), "a");
        File dst = new File(root, "b/c/copy.bin");

        FileUtils.copyFile(src, dst);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));

        FileUtils.deleteRecursive(root);
        assertFalse(root.exists());
    }

    @Test
    public void sizeAndSpeedTexts() {
        assertEquals("512 B", DownloadUtils.readableBytes(512));
        assertEquals("1.5 KB", DownloadUtils.readableBytes(1536));
        assertEquals("20.0 MB", DownloadUtils.readableBytes(20L * 1024 * 1024));
        assertEquals("1.2 GB", DownloadUtils.readableBytes(1288490189L));
        assertEquals("1.5 KB/s", DownloadUtils.getDownloadSpeedString(context, 1536));
        assertEquals("Unknown speed", DownloadUtils.getDownloadSpeedString(context, -1));
    }

    @Test
    public void etaTexts() {
        assertEquals("", DownloadUtils.getETAString(context, -1));
        assertEquals("1 h 2 min left", DownloadUtils.getETAString(context, 3_723_000));
        assertEquals("2 min 5 s left", DownloadUtils.getETAString(context, 125_000));
        assertEquals("9 s left", DownloadUtils.getETAString(context, 9_000));
    }

    @Test
    public void statusCodesMapBackToTheirStatus() {
        for (Status status : Status.values()) {
            assertEquals(status, Status.valueOf(status.getValue()));
        }
    }

    @Test
    public void publicUpdateStatusKeepsEarlierAttributes() throws IOException {
        File file = new File(context.getFilesDir(), "attributes");
        new AttributeFile(context).setAttribute("Status", "DOWNLOADING");

        UpdateUtils.setPublicUpdateStatus(context, "update.zip");
        assertEquals("Status=DOWNLOADING\nRebootRequired=True\n",
                new String(Files.readAllBytes(file.toPath()), UTF_8));

        UpdateUtils.setPublicUpdateStatus(context, null);
        assertEquals("Status=DOWNLOADING\nRebootRequired=False\n",
                new String(Files.readAllBytes(file.toPath()), UTF_8));
    }
}
