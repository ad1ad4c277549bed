package net.alsazo.app;

import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

/** Bounded GET for the update check, and the user-facing text of its failures. */
final class UpdateCheckTransport {
    /** A reply whose status is not 200. */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** Redirects are not followed, and bodies over 64 KiB fail. */
    static String fetch(String url, int timeoutMs) throws IOException {
        final HttpURLConnection c = UpdateManager.connect(url);
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Accept", "application/json");
            final int status = c.getResponseCode();
            if (status != 200) throw new HttpFailure(status);
            try (InputStream in = c.getInputStream()) {
                return new String(NativeWebNetwork.read(in, 65536), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    static String describe(Exception e) {
        if (e instanceof SocketTimeoutException) return PageFailure.message(ERROR_TIMEOUT);
        if (e instanceof UnknownHostException) return PageFailure.message(ERROR_HOST_LOOKUP);
        if (e instanceof ConnectException) return PageFailure.message(ERROR_CONNECT);
        if (e instanceof SSLException) return PageFailure.message(ERROR_FAILED_SSL_HANDSHAKE);
        if (e instanceof HttpFailure)
            return "Sunucu beklenmeyen bir yanıt verdi (HTTP " + ((HttpFailure) e).status + ").";
        return "Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edip tekrar deneyin.";
    }
}
