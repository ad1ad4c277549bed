/*
 * Helps show WebView page errors for the right page and in words. belongsToPage decides whether an
 * error for a target URL concerns the page being shown, and message maps a WebViewClient error
 * code to a user-facing message.
 */
package net.alsazo.app;

import static android.webkit.WebViewClient.ERROR_BAD_URL;
import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_IO;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME;

import java.net.URI;
import java.util.Objects;

/** Keeps asynchronous WebView failures attached to the URL that produced them. */
final class PageFailure {
    static boolean belongsToPage(boolean mainFrame, String target, String page) {
        // Subframe errors and null URLs never match.
        if (!mainFrame || target == null || page == null) return false;
        try {
            final URI t = new URI(target);
            final URI p = new URI(page);
            // Raw components compare exactly, so differences in case or percent-encoding count as
            // different pages. For example, /a?x=1 matches /a?x=1#top because fragments are
            // ignored, but /a?x=2 does not match; a target without a scheme never matches.
            return t.getScheme() != null && t.getScheme().equals(p.getScheme()) &&
                    Objects.equals(t.getRawAuthority(), p.getRawAuthority()) &&
                    Objects.equals(t.getRawPath(), p.getRawPath()) &&
                    Objects.equals(t.getRawQuery(), p.getRawQuery());
        } catch (Exception ignored) {
            // Unparseable URIs count as not matching rather than throwing.
            return false;
        }
    }

    static String message(int errorCode) {
        switch (errorCode) {
            case ERROR_TIMEOUT:
                return "Sunucu zamanında yanıt vermedi. Tekrar deneyebilirsiniz.";
            case ERROR_HOST_LOOKUP:
                return "Sunucu adresi çözümlenemedi. Telefonun internet veya özel DNS ayarlarını kontrol edin.";
            case ERROR_CONNECT:
                return "Sunucuya bağlantı kurulamadı. Biraz sonra tekrar deneyin.";
            case ERROR_FAILED_SSL_HANDSHAKE:
                return "Güvenli bağlantı kurulamadı. Telefonun tarih/saat ayarını ve Android System WebView güncellemesini kontrol edin.";
            case ERROR_IO:
                return "Veri aktarımı sırasında bağlantı kesildi.";
            case ERROR_BAD_URL:
            // Bad URL and unsupported scheme share one message.
            case ERROR_UNSUPPORTED_SCHEME:
                return "Sayfa adresi desteklenmiyor veya geçersiz.";
            // Any code not listed gets the generic message, which asks the user to report the
            // code.
            default:
                return "Sayfa yüklenemedi. Tekrar deneyin; sorun sürerse bu hata kodunu yöneticinize bildirin.";
        }
    }
}
