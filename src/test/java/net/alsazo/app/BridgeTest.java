package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test public void repliesOnlyToTheRightTokenAndPathAndSaysBusyWhenFull() throws Exception {
        final Farm farm = new Farm();
        farm.open();
        farm.load(MainActivity.START);
        Farm.idleFor(200); // the radio's first state push
        final String reply = farm.call("/mobile/android/session-status", "GET", "", "{}");
        assertTrue(reply, reply.contains("\"status\":401") && reply.contains("authenticated"));

        final NativeWebNetwork network = (NativeWebNetwork) shadowOf(farm.web()).getJavascriptInterface("FarmNetwork");
        network.request("wrong", 90, Farm.HOST + "/mobile/android/session-status", "GET", "", "{}");
        network.request(farm.token, 91, Farm.HOST + "/mobile/android/other", "GET", "", "{}");
        network.request(farm.token, 92, "https://unpkg.com/mobile/app/x", "GET", "", "{}");
        Thread.sleep(300);
        Farm.idleFor(100);
        assertSame(reply, shadowOf(farm.web()).getLastEvaluatedJavascript());

        // While the server holds every call, 4 run and 32 wait; the next one is told the bridge is busy.
        synchronized (farm.server) {
            for (int id = 100; id < 137; id++)
                network.request(farm.token, id, Farm.HOST + "/mobile/app/status", "GET", "", "{}");
            Farm.await(() -> shadowOf(farm.web()).getLastEvaluatedJavascript().contains("__farmNetworkReply(136,{error:'Sunucu meşgul."));
        }
    }
}
