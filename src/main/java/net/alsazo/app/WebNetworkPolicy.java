/*
 * URL rules for the embedded web content. `secure` requires https with no user info and the
 * default port, and `own` adds the app's host. Pages and API calls are limited to set paths on
 * that host. Plain loads may also go to a fixed set of asset hosts. Redirects may not cross
 * between the app's host and other hosts. Any URI that cannot be parsed is refused.
 */
package net.alsazo.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class WebNetworkPolicy {
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList("cdn.tailwindcss.com","cdn.jsdelivr.net","unpkg.com","fonts.googleapis.com","fonts.gstatic.com","mt0.google.com","mt1.google.com","mt2.google.com","mt3.google.com"));
    static boolean secure(String value){try{URI u=new URI(value);return "https".equals(u.getScheme())&&u.getHost()!=null&&u.getRawUserInfo()==null&&(u.getPort()==-1||u.getPort()==443);}catch(Exception e){return false;}}
    static boolean own(String value){try{return secure(value)&&"app-server.example".equals(new URI(value).getHost());}catch(Exception e){return false;}}
    static boolean page(String value){try{return own(value)&&new URI(value).getPath().startsWith("/mobile/android/");}catch(Exception e){return false;}}
    /**
     * A URL on the app's host always passes; any other URL must be secure and on the asset host
     * list.
     */
    static boolean get(String value){try{if(!own(value)){if(!secure(value))return false;if(!ASSETS.contains(new URI(value).getHost()))return false;}return true;}catch(Exception e){return false;}}
    /**
     * The raw path is checked, so percent-encoded characters, `..` and backslashes are refused.
     * Only GET and POST are allowed, and only under two prefixes or on a few exact paths.
     */
    static boolean api(String value,String method){if(!own(value)|!("GET".equals(method)||"POST".equals(method)))return false;try{String p=new URI(value).getRawPath();return !p.contains("%")&&!p.contains("..")&&!p.contains("\\")&&(p.startsWith("/mobile/app/")||p.startsWith("/mobile/work/")||p.equals("/mobile/android/login")||p.equals("/mobile/android/logout")||p.equals("/mobile/android/session-status")||p.equals("/mobile/android/app/update-location"));}catch(Exception e){return false;}}
    /**
     * From the app's host a redirect must stay on it. From any other host it must not enter the
     * app's host, so an asset host redirecting to a `/mobile/` page is refused.
     */
    static boolean redirect(String from,String to){return own(from)?own(to):(!own(to)&&get(to));}
}
