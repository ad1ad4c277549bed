/*
 * Runs the app's self-update flow: it fetches a JSON release description for the chosen channel,
 * offers the release, downloads and verifies the APK, then hands it to the system installer.
 * Network and file work run on one background executor, and each result is posted back to the main
 * looper, where the flags and the dialog are read and changed. Only `cancelled` is read across
 * threads. The resume and pause calls set `resumed`; most dialogs appear only while it is true,
 * and resume replays what was put off while paused. The last release per channel and a downloaded,
 * verified release are kept in SharedPreferences across restarts.
 */
package net.alsazo.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class UpdateManager {
    static final String ACTION = "net.alsazo.app.UPDATES";
    private final MainActivity activity;
    /**
     * A single thread runs checks, downloads and install re-verification in submission order, so
     * these never overlap one another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * The installed version code, or 0 if the package lookup failed; every "newer" comparison is
     * made against this value.
     */
    private final long installed;
    private final UpdateCheckCycle cycle = new UpdateCheckCycle();
    private String channel;
    /**
     * The last valid release for the current channel, from a check or from the cached JSON.
     */
    private Release latest;
    /**
     * A release whose APK has been downloaded, verified and renamed into place, waiting to be
     * installed.
     */
    private Release ready;
    private AlertDialog dialog;
    /**
     * `freshCheck` gates `required()`, so an update is only enforced after a check succeeds in the
     * current foreground session. `settingsPending`, `manualPending` and `installerOpened` record
     * why the app left the screen, so that resume knows what to do next.
     */
    private boolean resumed, downloading, settingsPending, pendingOffer, freshCheck, manualPending, installerOpened, closed, installing;
    private String pendingFailure;
    private int progress;
    /**
     * Volatile because the cancel button sets it on the main thread while the download loop polls
     * it on the worker.
     */
    private volatile boolean cancelled;

    UpdateManager(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("farm_updates", MainActivity.MODE_PRIVATE);
        channel = prefs.getString("channel", "stable");
        long code = 0;
        // If this lookup fails, installed stays 0, so any valid release code (always above 0)
        // counts as newer.
        try { code = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); } catch (Exception ignored) {}
        installed = code;
        // Any parse or validation failure leaves latest null until a check succeeds.
        try { latest = parse(prefs.getString("last_" + channel, "")); } catch (Exception ignored) {}
        try {
            // A saved download is restored only if its file still exists and its code is still
            // above the installed one, so the record is ignored once that update has been
            // installed.
            Release saved = parse(prefs.getString("ready", ""));
            if (UpdateFileProvider.apk(activity).isFile() && UpdatePolicy.newer(installed, saved.code)) ready = saved;
        } catch (Exception ignored) {}
    }
    /**
     * Uses the long version code on Android P and later, and the int field before that.
     */
    @SuppressWarnings("deprecation") private static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Throws if schema is not 1, the package name differs, or a required field is missing. Release
     * then checks the ranges, the URL and the hash format, and caps the name at 60 characters and
     * the notes at 4000. The raw text is kept so it can be stored verbatim.
     */
    private Release parse(String raw) throws Exception {
        JSONObject j = new JSONObject(raw);
        if (j.getInt("schema") != 1 || !activity.getPackageName().equals(j.getString("package_name"))) throw new IOException("Geçersiz sürüm bilgisi");
        Release r = new Release(); r.code=j.getLong("version_code"); r.minimum=j.getLong("minimum_supported_code"); r.sdk=j.getInt("min_sdk"); r.size=j.getLong("size_bytes"); r.version=j.getString("version_name"); r.url=j.getString("apk_url"); r.hash=j.getString("sha256"); r.notes=j.optString("notes", ""); r.raw=raw;
        if (!UpdatePolicy.valid(r.code, r.minimum, r.sdk, r.size, r.hash, r.url) || r.version.length()>60 || r.notes.length()>4000) throw new IOException("Sürüm bilgisi doğrulanamadı");
        return r;
    }
    /**
     * Clears the previous session's offer and failure, and freshCheck, so the app is not blocked
     * until a new check confirms a required update.
     */
    void foreground() { cycle.foreground(); freshCheck=false; pendingOffer=false; pendingFailure=null; applyRequired(); activity.clearUpdateNotice(); }
    /**
     * Only the first matching case runs. Return from the permission screen installs or explains; a
     * running download reshows progress; a deferred settings request opens; a return from the
     * installer only clears its flag and starts no check; then a pending cycle check, a deferred
     * offer or a deferred failure notice; and otherwise a fresh check.
     */
    void resume() { resumed=true; applyRequired(); if (settingsPending) { settingsPending=false; if (activity.getPackageManager().canRequestPackageInstalls()) install(); else message("İzin verilmedi", "Kurulum izni verilmedi. İndirdiğiniz dosya saklandı; daha sonra tekrar deneyebilirsiniz."); } else if (downloading) showProgress(); else if (manualPending) { manualPending=false; settings(); } else if (installerOpened) installerOpened=false; else if (cycle.pending()) check(false); else if (pendingOffer) { pendingOffer=false; offer(true); } else if (pendingFailure != null) { activity.showUpdateNotice(pendingFailure); pendingFailure=null; } else check(false); }
    void pause() { resumed=false; dismiss(); }
    /**
     * `closed` makes every posted callback return early, and `cancelled` stops a running copy
     * loop; shutdownNow also interrupts the worker.
     */
    void destroy() { closed=true; cancelled=true; dismiss(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
    void openSettings() { if (!resumed) manualPending=true; else settings(); }
    /**
     * While a download runs, the progress dialog is shown instead, so the cancel button stays
     * reachable.
     */
    private void settings() { if (downloading) { showProgress(); return; } dismiss(); dialog=new AlertDialog.Builder(activity).setTitle("AlsaZo güncellemeleri").setMessage("Kurulu sürüm: "+currentName()+"\nKanal: "+("test".equals(channel)?"Test":"Kararlı")+"\n\nTest kanalı yalnızca deneme cihazları içindir.").setPositiveButton("Güncellemeyi kontrol et",(d,w)->check(true)).setNeutralButton("Kanal seç",(d,w)->chooseChannel()).setNegativeButton("Kapat",null).show(); }
    private String currentName(){ try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName; } catch (Exception e) { return String.valueOf(installed); } }
    /**
     * The new channel is saved and any downloaded release is dropped before a forced check runs on
     * that channel.
     */
    private void chooseChannel(){ dialog=new AlertDialog.Builder(activity).setTitle("Güncelleme kanalı").setSingleChoiceItems(new String[]{"Kararlı — normal kullanım","Test — deneme cihazı"},"test".equals(channel)?1:0,(d,w)->{channel=(w==1)?"test":"stable";prefs.edit().putString("channel",channel).apply();if (latest==null||!required()) latest=null;ready=null;d.dismiss();check(true);}).setNegativeButton("Vazgeç",null).show(); }
    /**
     * The minimum is the larger of the stored `known_minimum` (default 1) and the latest release's
     * minimum. Example: installed 40, stored 45, latest minimum 42 gives max 45, and 40 < 45, so
     * the update is required.
     */
    private boolean required(){ return freshCheck&&UpdatePolicy.required(installed,Math.max(prefs.getLong("known_minimum",1),latest!=null?latest.minimum:1)); }
    private void applyRequired(){ activity.setUpdateRequired(required()); }
    /**
     * The channel is captured, so a result that arrives after a channel change is dropped and a
     * new check is run instead. The timestamp parameter makes each URL unique. On failure,
     * freshCheck turns off and the notice is shown now or kept for resume. On success,
     * `known_minimum` only ever grows, and an offer found while paused waits in pendingOffer.
     */
    void check(boolean manual){ if(downloading||closed||!cycle.start(manual))return; String c=channel; activity.clearUpdateNotice(); worker.execute(()->{Release r=null;String failure=null;try{r=parse(UpdateCheckTransport.fetch("https://app-server.example/indir/android/update.json.php?channel="+c+"&installed="+installed+"&check="+System.currentTimeMillis(),12_000));}catch(Exception ex){failure=UpdateCheckTransport.describe(ex);}Release fr=r;String fail=failure;main.post(()->{cycle.finish();if(closed)return;if(!c.equals(channel)){if(resumed)check(true);return;}if(resumed&&cycle.pending()){check(false);return;}if(fr==null){freshCheck=false;applyRequired();String note="AlsaZo "+currentName()+": güncelleme kontrol edilemedi. "+fail+" Uygulamayı kullanmaya devam edebilirsiniz.";if(resumed)activity.showUpdateNotice(note);else pendingFailure=note;return;}latest=fr;freshCheck=true;prefs.edit().putString("last_"+channel,fr.raw).putLong("known_minimum",Math.max(prefs.getLong("known_minimum",1),fr.minimum)).apply();if(!resumed){pendingOffer=UpdatePolicy.newer(installed,fr.code);return;}applyRequired();if(UpdatePolicy.newer(installed,fr.code)) offer(true);else if(manual) message("Uygulamanız güncel","AlsaZo "+currentName()+" kullanıyorsunuz.");});});}
    /**
     * Redirects are not followed, so a redirect arrives as a non-200 status, which download()
     * rejects.
     */
    static HttpURLConnection connect(String u) throws IOException { HttpURLConnection con=(HttpURLConnection)new URL(u).openConnection(); con.setInstanceFollowRedirects(false); con.setConnectTimeout(10_000); con.setReadTimeout(15_000); con.setUseCaches(false); con.setRequestProperty("Cache-Control","no-store"); con.setRequestProperty("Accept","application/json, application/vnd.android.package-archive"); con.setRequestProperty("User-Agent","AlsaZo-Android/3.0"); return con; }
    /**
     * A device below the release's min SDK gets a message instead of a download. An already
     * downloaded file with the same code goes straight to install. Otherwise the release and its
     * notes are offered, and only a required one cannot be put off.
     */
    private void offer(boolean manual){if(!resumed||latest==null||!UpdatePolicy.newer(installed,latest.code)||downloading)return;boolean must=required();if(Build.VERSION.SDK_INT<latest.sdk){message("Android sürümü desteklenmiyor","Bu AlsaZo sürümü telefonunuzun Android sürümünde çalışmıyor. Yöneticinizle görüşün.");return;}if(ready!=null&&ready.code==latest.code){install();return;}dismiss();AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle("AlsaZo "+latest.version+" hazır").setMessage((must?"Uygulamayı kullanmaya devam etmek için bu güncelleme gerekli.":"Bu güncellemeyi şimdi veya daha sonra kurabilirsiniz.")+(latest.notes.isEmpty()?"":"\n\nYenilikler:\n"+latest.notes)).setCancelable(!must).setPositiveButton("İndir ve kur",(d,w)->download());if(!must)b.setNegativeButton("Daha sonra",null);dialog=b.show();}
    /**
     * Writes to `download.part` and checks the Content-Length (when it is known) and the byte
     * count and hash against the release. The file is synced and the package is verified before it
     * replaces the stored APK, and "ready" is saved only after the rename. Any failure deletes the
     * partial file, and only network-type errors get the transport's description. Cancellation is
     * checked again after verification.
     */
    private void download(){if(downloading||latest==null)return;downloading=true;cancelled=false;progress=0;ready=null;prefs.edit().remove("snoozed_until").apply();showProgress();Release release=latest;worker.execute(()->{String err=null;File out=UpdateFileProvider.apk(activity),tmp=new File(out.getParentFile(),"download.part");try{if(!out.getParentFile().isDirectory()&&!out.getParentFile().mkdirs())throw new IOException();HttpURLConnection con=connect(release.url);try{int status=con.getResponseCode();if(status!=200)throw new UpdateCheckTransport.HttpFailure(status);long len=con.getContentLengthLong();if(len>0&&len!=release.size)throw new IOException();try(InputStream in=con.getInputStream();FileOutputStream fos=new FileOutputStream(tmp)){UpdateArtifact.copy(in,fos,release.size,release.hash,()->cancelled,v->main.post(()->updateProgress(v)));fos.getFD().sync();}}finally{con.disconnect();}verifyPackage(tmp,release);if(cancelled)throw new InterruptedIOException();if(out.exists()&&!out.delete())throw new IOException();if(!tmp.renameTo(out))throw new IOException();prefs.edit().putString("ready",release.raw).apply();}catch(Exception e){tmp.delete();err=cancelled?"İndirme iptal edildi.":(e instanceof UpdateCheckTransport.HttpFailure||e instanceof SocketTimeoutException||e instanceof UnknownHostException||e instanceof SSLException?UpdateCheckTransport.describe(e):"Dosya indirilemedi veya doğrulanamadı.")+" Mevcut uygulamanız korunuyor; tekrar deneyebilirsiniz.";}String finalErr=err;main.post(()->{downloading=false;if(closed)return;dismiss();if(finalErr==null){ready=release;if(resumed)install();}else if(resumed)message("Güncelleme",finalErr);});});}
    /**
     * The cancel button only sets the flag; the worker then stops the copy, and the failure path
     * reports the cancellation.
     */
    private void showProgress(){ if(!resumed)return;dismiss();dialog=new AlertDialog.Builder(activity).setTitle("Güncelleme indiriliyor").setMessage("%"+progress+"\nKurulumdan önce dosya doğrulanacak.").setCancelable(false).setNegativeButton("İptal",(d,w)->cancelled=true).show(); }
    /**
     * Progress arriving while paused is only stored; showProgress() picks it up on resume.
     */
    private void updateProgress(int v){ progress=v;if(resumed&&dialog!=null&&downloading)dialog.setMessage("%"+v+"\nKurulumdan önce dosya doğrulanacak."); }
    /**
     * Each signer certificate becomes a lowercase hex SHA-256 digest. A missing or empty signer
     * list throws, so verification fails.
     */
    @SuppressWarnings("deprecation") private Set<String> signatures(PackageInfo p) throws Exception { Signature[] s=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(p.signingInfo==null?null:p.signingInfo.getApkContentsSigners()):p.signatures; if(s==null||s.length==0)throw new IOException(); Set<String> out=new HashSet<>(); for(Signature x:s)out.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(x.toByteArray()))); return out; }
    /**
     * The archive must parse, be newer than the installed code, fit this device's SDK, and carry
     * the same package name, the declared version code and an identical signer set.
     */
    @SuppressWarnings("deprecation") private void verifyPackage(File apk,Release release)throws Exception{PackageManager pm=activity.getPackageManager();int f=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;PackageInfo archive=pm.getPackageArchiveInfo(apk.getAbsolutePath(),f),current=pm.getPackageInfo(activity.getPackageName(),f);if(archive==null||!UpdatePolicy.newer(installed,release.code)||archive.applicationInfo==null||archive.applicationInfo.minSdkVersion>Build.VERSION.SDK_INT||!UpdatePolicy.identityMatches(activity.getPackageName(),archive.packageName,release.code,version(archive),signatures(current),signatures(archive)))throw new IOException("APK kimliği doğrulanamadı"); }
    // Re-checks the stored file's size and hash by streaming it into a discarding sink.
    private void install(){if(!resumed||installing||closed)return;installing=true;Release known=ready;worker.execute(()->{String err=null;try{Release r=known!=null?known:parse(prefs.getString("ready",""));File f=UpdateFileProvider.apk(activity);verifyPackage(f,r);try(InputStream s=new FileInputStream(f)){UpdateArtifact.copy(s,new OutputStream(){public void write(int b){}public void write(byte[] b,int o,int n){}},r.size,r.hash,()->closed,v->{});}}catch(Exception e){err="Dosya doğrulanamadı. Güncellemeyi tekrar kontrol edin.";}String finalErr=err;main.post(()->{installing=false;if(closed)return;if(finalErr!=null){ready=null;prefs.edit().remove("ready").apply();message("Kurulum açılamadı",finalErr);}else if(resumed)launchInstaller();});});}
    /**
     * Without the install permission, settingsPending is set before the settings screen opens, so
     * resume() retries the install. The content URI goes in both the data and the ClipData so the
     * read grant reaches the installer. `installerOpened` stops the next resume from starting a
     * check. Any exception discards the stored download.
     */
    private void launchInstaller(){try{if(!activity.getPackageManager().canRequestPackageInstalls()){dismiss();dialog=new AlertDialog.Builder(activity).setTitle("Güncelleme izni").setMessage("Android ayarlarında AlsaZo için ‘Bu kaynaktan izin ver’ seçeneğini açın. Ardından kurulum ekranına döneceksiniz.").setPositiveButton("Ayarları aç",(d,w)->{try{settingsPending=true;activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())));}catch(Exception e){settingsPending=false;message("Ayar açılamadı","Telefon ayarlarından AlsaZo için uygulama yükleme iznini açın.");}}).setNegativeButton("Daha sonra",null).show();return;}Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateFileProvider.uri(activity),"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);i.setClipData(ClipData.newRawUri("AlsaZo güncellemesi",UpdateFileProvider.uri(activity)));installerOpened=true;activity.startActivity(i);}catch(Exception e){ready=null;prefs.edit().remove("ready").apply();message("Kurulum açılamadı","Dosya doğrulanamadı veya telefon kurulum ekranını açamadı. Güncellemeyi tekrar kontrol edin.");}}
    private void dismiss(){if(dialog!=null){dialog.dismiss();dialog=null;}}
    /**
     * Messages that arrive while paused or closed are dropped, not deferred.
     */
    private void message(String title,String body){if(!resumed||closed)return;dismiss();dialog=new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton("Tamam",null).show();}
    /**
     * A holder filled only by parse(); `raw` keeps the source JSON for SharedPreferences.
     */
    private static final class Release { long code,minimum,size; int sdk; String version,url,hash,notes,raw; }
}
