package net.alsazo.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class UpdateArtifact {
    /**
     * Streams the APK while hashing it. size must be 1 to 104,857,600 bytes (100 MiB), and the
     * hash is compared as hex, ignoring case.
     */
    static void copy(InputStream input, OutputStream output, long size, String hash,
            BooleanSupplier cancelled, IntConsumer progress) throws Exception {
        if (size <= 0 || size > UpdatePolicy.MAX_BYTES) throw new IOException("Invalid size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        long total = 0; int lastPercent = -1; int n;
        while ((n = input.read(buffer)) != -1) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Fails as soon as the running total passes size, before the extra bytes are written.
            if ((total += n) > size) throw new IOException("Oversized APK");
            output.write(buffer, 0, n); digest.update(buffer, 0, n);
            // For example, 5,242,880 of 10,485,760 bytes gives 50. progress only fires when the
            // integer percent changes.
            int percent = (int)(total * 100 / size);
            if (percent != lastPercent) progress.accept(lastPercent = percent);
        }
        if (cancelled.getAsBoolean()) throw new InterruptedIOException();
        // A short stream fails here too. Bytes already written to output stay there on failure.
        if (total != size || !UpdatePolicy.hex(digest.digest()).equalsIgnoreCase(hash))
            throw new IOException("APK integrity mismatch");
    }
}
