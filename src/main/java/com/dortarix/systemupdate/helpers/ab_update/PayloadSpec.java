package com.dortarix.systemupdate.helpers.ab_update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * The specification that identifies a payload within an archive. This is for non-streaming update as the file is
 * available locally.
 */
public class PayloadSpec {
    private static final long serialVersionUID = 41043L;

    private final String mUrl;
    private final long mOffset;
    private final long mSize;
    private final List<String> mProperties;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies the builder's references, so the properties list is the same list object that was
     * given to the builder.
     */
    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        mProperties = builder.mProperties;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }

    /**
     * Creates a {@link PayloadSpec} for a non-streaming update package.
     * It inspects the local package to collect the necessary information.
     */
    public static PayloadSpec forNonStreaming(File packageFile) throws IOException {
        boolean payloadFound = false;
        long payloadOffset = 0;
        long payloadSize = 0;
        List<String> metadata = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(packageFile)) {
            long offset = 0;
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                int nameLength = entry.getName().length();
                int extraFieldLength = entry.getExtra() == null ? 0 : entry.getExtra().length;

                // Always treat the entry as zip32.
                offset += ZipEntry.LOCHDR + nameLength + extraFieldLength;

                if (!entry.isDirectory()) {
                    // For a stored entry the compressed size equals the raw size, which is why it
                    // also serves as the payload size.
                    long dataSize = entry.getCompressedSize();
                    if ("payload.bin".equals(entry.getName())) {
                        // The payload must be stored uncompressed so it can be read at its offset.
                        if (entry.getMethod() != ZipEntry.STORED) {
                            throw new IOException("Invalid compression method.");
                        }
                        payloadFound = true;
                        payloadOffset = offset;
                        payloadSize = dataSize;
                    } else if ("payload_properties.txt".equals(entry.getName())) {
                        // Read the entire properties file into memory.
                        // They could be "\n" separated or "\r\n".
                        InputStream stream = zipFile.getInputStream(entry);
                        if (stream != null) {
                            String line;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            while ((line = reader.readLine()) != null) {
                                metadata.add(line);
                            }
                        }
                    }
                    // Directory entries add only their header because they carry no data; each
                    // file entry adds its compressed length before the next header is counted.
                    offset += dataSize;
                }
            }
        }

        // A missing payload.bin fails the whole call even when a properties file was read; a
        // missing properties file does not, leaving the list empty.
        if (!payloadFound) {
            throw new IOException("Failed to find payload entry in the given package.");
        }

        return newBuilder().url("file://" + packageFile.getAbsolutePath())
                           .offset(payloadOffset)
                           .size(payloadSize)
                           .properties(metadata)
                           .build();
    }

    /**
     * Fields left unset stay null or 0; build performs no checks.
     */
    public static class Builder {
        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        public Builder size(long size) {
            mSize = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            mProperties = properties;
            return this;
        }

        public PayloadSpec build() {
            return new PayloadSpec(this);
        }
    }
}
