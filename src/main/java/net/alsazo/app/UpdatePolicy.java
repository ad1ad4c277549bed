/*
 * Stateless checks that the update manager uses to accept release metadata, pin the APK download
 * URL, compare package identity and version codes, and format digests.
 */
package net.alsazo.app;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

final class UpdatePolicy {
    /**
     * 100 MiB, that is 104,857,600 bytes, the largest size a release may declare.
     */
    static final long MAX_BYTES = 100L * 1024L * 1024L;
    /**
     * Needs https on the default port, the app's host with no user info, no query or fragment, and
     * a path that matches the release file pattern; a URI that cannot be parsed fails.
     */
    static boolean trustedApk(String u) { try { URI x=new URI(u); return "https".equals(x.getScheme()) && "app-server.example".equals(x.getHost()) && x.getRawUserInfo()==null && (x.getPort()==-1 || x.getPort()==443) && x.getRawQuery()==null && x.getRawFragment()==null && x.getRawPath().matches("/indir/android/releases/alsazo-[0-9A-Za-z._-]+\\.apk"); } catch (Exception e) { return false; } }
    static boolean valid(long code,long minimum,int sdk,long size,String hash,String url){return code>0&&minimum>0&&minimum<=code&&sdk>=26&&sdk<=100&&size>0&&size<=MAX_BYTES&&hash!=null&&hash.matches("[a-fA-F0-9]{64}")&&trustedApk(url);}
    /**
     * The signer sets must be equal, not just overlap, and an empty installed set never matches.
     */
    static boolean identityMatches(String installedName,String archiveName,long releaseCode,long archiveCode,Set<String> installedSigners,Set<String> archiveSigners) { return installedName.equals(archiveName)&&releaseCode==archiveCode&&installedSigners!=null&&!installedSigners.isEmpty()&&installedSigners.equals(archiveSigners); }
    /**
     * Masking with 255 stops negative bytes from sign-extending, so each byte gives exactly two
     * lowercase digits.
     */
    static String hex(byte[] bytes){StringBuilder b=new StringBuilder();for(byte x:bytes)b.append(String.format(Locale.ROOT,"%02x",x&255));return b.toString();}
    static boolean newer(long installed,long candidate){return candidate>installed;}
    static boolean required(long installed,long minimum){return installed<minimum;}
}
