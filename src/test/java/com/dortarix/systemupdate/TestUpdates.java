package com.dortarix.systemupdate;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.dortarix.systemupdate.host.Host;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** What the app's tests share: a supported device, a local server and update packages. */
public final class TestUpdates {
    private TestUpdates() {}

    /** A Nautiz X21 at version 1.0.0 with the host's device services, before the app is created. */
    public static void startDevice() {
        ShadowBuild.setModel("Nautiz X21");
        ShadowSystemProperties.override("ro.build.display.id", "1.0.0");
        Host.installDevice();
    }

    /** A started server on 127.0.0.1 at a free port. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** An update package: payload.bin stored uncompressed, as update_engine reads it, and its properties. */
    public static byte[] updatePackage(byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("payload.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(payload);
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write(("FILE_SIZE=" + payload.length + "\n").getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String md5(byte[] bytes) throws NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
