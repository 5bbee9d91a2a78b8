package com.selbenex.multimode.mmm.adhoc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zx242.Modem;

/** The library's example, run with: mvn test -Dtest=AdHocExample */
@RunWith(RobolectricTestRunner.class)
public class AdHocExample {
    @Test
    public void sendAndReceive() {
        AdHocManager manager = AdHocManager.instance(RuntimeEnvironment.getApplication());
        System.out.println("open: " + manager.openAdHocDevice());
        // sendData to an address needs a well-formed local address as its source; without one it
        // sends nothing and gives -1.
        manager.tellLocalIpAddr("10.1.0.7");
        manager.setEnabled(true);
        manager.addDataRecvListener((sender, data) ->
                System.out.println("received from " + sender + ": " + new String(data, StandardCharsets.UTF_8)));

        for (String message : new String[] {"hello", "over"}) {
            manager.sendData("10.1.0.9", message.getBytes(StandardCharsets.UTF_8));
            // The stand-in modem hears what it was sent, as the far side would.
            Modem.hearUserData(Modem.takeSent(Modem.USER_DATA));
        }
        // Listeners are called on the main looper, so nothing is printed until its queue is run
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
