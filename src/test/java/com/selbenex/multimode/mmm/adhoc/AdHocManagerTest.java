/*
 * Checks AdHocManager against Modem, which records what the manager sends on each numbered input
 * (read and cleared by takeSent) and injects incoming user data, status reports and PCM voice.
 * Each test starts from a new singleton and an opened device whose recorded inputs are drained.
 * Outgoing calls are checked by draining the matching input. Incoming ones are checked by idling
 * the main looper, then reading the listener output collected in heard or the application's
 * recorded broadcasts.
 */
package com.selbenex.multimode.mmm.adhoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zx242.Modem;

@RunWith(RobolectricTestRunner.class)
public class AdHocManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new list for each test, because JUnit builds a new instance per test method; listeners
     * append to it in the order they are called.
     */
    private final List<String> heard = new ArrayList<>();
    private AdHocManager manager;

    @Before
    public void openDevice() throws Exception {
        // Each test has an application of its own, as a new process would: drop the last one's singleton.
        Field singleton = AdHocManager.class.getDeclaredField("mAdHocManager");
        // setAccessible lets the reflective write pass Java access checks; for a static field the
        // instance argument to set is ignored.
        singleton.setAccessible(true);
        singleton.set(null, null);
        manager = AdHocManager.instance(app);
        assertEquals(0, manager.openAdHocDevice());
        // Drains inputs 0 to 4 so takeSent in a test sees only what that test caused, not anything
        // left over from opening.
        for (int input = Modem.USER_DATA; input <= Modem.EXTRA_DATA; input++) {
            Modem.takeSent(input);
        }
    }

    /**
     * Narrows each int to a byte, so octets above 127 can be written as-is: 200 becomes -56 and
     * 255 becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Call at most once per test: it adds another listener each time and expects heard to hold
     * exactly one entry. The listener must hear the report even when no broadcast follows, and the
     * returned list holds every broadcast the application sent.
     */
    private List<Intent> broadcastsAfter(int type, byte[] data) {
        manager.addNetWorkStatusListener((status, d) -> heard.add(status + ":" + Arrays.toString(d)));
        Modem.hearNetWorkStatus(type, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(type + ":" + Arrays.toString(data)), heard);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void netTypeGoesToTheDeviceWhenItOpens() {
        assertSame(manager, AdHocManager.instance(app));
        assertEquals(AdHocManager.NET_TYPE_ADHOC, Modem.netType());
        // The new type is checked on the modem only after reopening, which is the step this test
        // relies on to pass it down.
        manager.setNetType(AdHocManager.NET_TYPE_173);
        assertEquals(0, manager.openAdHocDevice());
        assertEquals(AdHocManager.NET_TYPE_173, manager.getNetType());
        assertEquals(AdHocManager.NET_TYPE_173, Modem.netType());
    }

    @Test
    public void switchesTheModemAndSetsTheTestFlag() {
        manager.setEnabled(true);
        assertTrue(Modem.isOn());
        assertTrue(manager.isEnabled());
        assertTrue(manager.getTestBool());
        manager.clearTestBool();
        assertFalse(manager.getTestBool());
        // Querying availability sets the flag again after the clear. Availability follows the
        // switch: true while enabled, false after setEnabled(false).
        assertTrue(manager.isNetWorkAvailable());
        assertTrue(manager.getTestBool());
        manager.setEnabled(false);
        assertFalse(Modem.isOn());
        assertFalse(manager.isNetWorkAvailable());
        // With the device closed, enabling cannot switch the modem, so isEnabled reports false.
        Modem.unplug();
        manager.setEnabled(true);
        assertFalse(manager.isEnabled());
    }

    @Test
    public void initSendsTheParametersToTheModem() {
        // Both init and setParameters pass their bytes unchanged to the SLIP_PTL input.
        manager.init(bytes(1, 2, 3));
        assertArrayEquals(bytes(1, 2, 3), Modem.takeSent(Modem.SLIP_PTL));
        manager.setParameters(bytes(4));
        assertArrayEquals(bytes(4), Modem.takeSent(Modem.SLIP_PTL));
    }

    @Test
    public void sendsUserDataAsItIs() {
        assertEquals(3, manager.sendData(bytes(7, 8, 9)));
        assertArrayEquals(bytes(7, 8, 9), Modem.takeSent(Modem.USER_DATA));
    }

    @Test
    public void wrapsDataToAnAddressInAnIpv4Header() {
        manager.tellLocalIpAddr("10.1.200.7");
        assertEquals(22, manager.sendData("172.16.0.255", bytes(5, 6)));
        assertArrayEquals(bytes(0x45, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 200, 7, 172, 16, 0, 255, 5, 6),
                Modem.takeSent(Modem.USER_DATA));
    }

    @Test
    public void sendsNothingToAnAddressWithoutAWellFormedLocalAddress() {
        assertEquals(-1, manager.sendData("10.1.200.9", bytes(1)));
        // A three-part address also counts as unusable, so both sends return -1 and nothing
        // reaches USER_DATA.
        manager.tellLocalIpAddr("10.1.200");
        assertEquals(-1, manager.sendData("10.1.200.9", bytes(1)));
        assertNull(Modem.takeSent(Modem.USER_DATA));
    }

    @Test
    public void dataSentToAnAddressComesBackToEachListenerOnce() {
        AdHocManager.DataRecvListener listener = (sender, data) -> heard.add(sender + " " + new String(data, StandardCharsets.UTF_8));
        manager.addDataRecvListener(listener);
        // Adding the same listener twice still yields one delivery. The sender reported is the
        // packet's source field, the local 10.1.200.7.
        manager.addDataRecvListener(listener);
        manager.tellLocalIpAddr("10.1.200.7");
        manager.sendData("10.1.200.9", "hello".getBytes(StandardCharsets.UTF_8));
        Modem.hearUserData(Modem.takeSent(Modem.USER_DATA));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("10.1.200.7 hello"), heard);
    }

    @Test
    public void queriesTheStatusAndBroadcastsTheReport() {
        // The query bytes go out on SLIP_PTL. The later report of type 5 is broadcast with its
        // type and raw bytes as extras.
        manager.queryNetWorkStatus(bytes(0x30));
        assertArrayEquals(bytes(0x30), Modem.takeSent(Modem.SLIP_PTL));
        Intent intent = broadcastsAfter(5, bytes(1, 2)).get(0);
        assertEquals(AdHocManager.BROADCAST_ACTION, intent.getAction());
        assertEquals(5, intent.getIntExtra(AdHocManager.EXTRA_STATUS_TYPE, 0));
        assertArrayEquals(bytes(1, 2), intent.getByteArrayExtra(AdHocManager.EXTRA_STATUS_BUFFER));
    }

    @Test
    public void broadcastsTheIpToMacMap() {
        Intent intent = broadcastsAfter(789, bytes(0, 1, 0x12, 0x34, 10, 0, 0, 200, 0, 9, 10, 0, 0, 9)).get(0);
        assertEquals(789, intent.getIntExtra(AdHocManager.EXTRA_STATUS_TYPE, 0));
        assertEquals(List.of("4660", "10.0.0.200", "9", "10.0.0.9"),
                intent.getStringArrayListExtra(AdHocManager.EXTRA_STATUS_IP_MAP_MAC_LIST));
    }

    @Test
    public void anIpToMacMapOfAWrongLengthIsNotBroadcast() {
        // Seven bytes leave a partial entry (two leading bytes plus five), so the listener hears
        // the report but nothing is broadcast.
        assertTrue(broadcastsAfter(789, bytes(0, 1, 0x12, 0x34, 10, 0, 0)).isEmpty());
    }

    @Test
    public void broadcastsTheGroupPlanTable() {
        Intent intent = broadcastsAfter(790, bytes(2, 10, 0, 0, 1, 1, 2, 2, 0, 3, 0, 4, 10, 0, 0, 2, 0, 5, 1, 1, 0)).get(0);
        assertEquals(790, intent.getIntExtra(AdHocManager.EXTRA_STATUS_TYPE, 0));
        assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, intent.getStringArrayExtra("groupIpAddr"));
        assertArrayEquals(new String[] {"258", "5"}, intent.getStringArrayExtra("groupMacAddr"));
        assertEquals(List.of("3,4,", "256,"), intent.getStringArrayListExtra("allMemMacAddr"));
    }

    @Test
    public void aGroupPlanTableWhoseMembersRunPastTheDataIsNotBroadcast() {
        // The second group claims two members but only one 2-byte MAC remains.
        assertTrue(broadcastsAfter(790, bytes(2, 10, 0, 0, 1, 1, 2, 1, 0, 3, 10, 0, 0, 2, 0, 5, 2, 1, 0)).isEmpty());
    }

    @Test
    public void sendsAndReceivesPcmVoice() {
        // sendPcmVoice returns the byte count and writes on SLIP_PTL; incoming voice reaches
        // listeners with its timestamp.
        assertEquals(2, manager.sendPcmVoice(bytes(11, 12)));
        assertArrayEquals(bytes(11, 12), Modem.takeSent(Modem.SLIP_PTL));
        manager.addPcmVoiceListener((data, timestamp) -> heard.add(Arrays.toString(data) + "@" + timestamp));
        Modem.hearPcmVoice(bytes(13, 14, 15), 1234L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("[13, 14, 15]@1234"), heard);
    }

    @Test
    public void setsThePttState() {
        manager.setPttState(bytes(1));
        assertArrayEquals(bytes(1), Modem.takeSent(Modem.PTT_STATE));
    }

    @Test
    public void sendsTheBeiDouPositionToTheAdHocNetwork() {
        String gga = "$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76";
        manager.sendBDMsg2AdHoc(gga);
        assertEquals(gga, new String(Modem.takeSent(Modem.BD_MSG), StandardCharsets.UTF_8));
    }

    @Test
    public void sendsExtraDataWithItsType() {
        // The type is recorded apart from the bytes, which arrive unchanged on EXTRA_DATA.
        manager.sendExtraData(7, bytes(21, 22));
        assertEquals(7, Modem.extraType());
        assertArrayEquals(bytes(21, 22), Modem.takeSent(Modem.EXTRA_DATA));
    }

    @Test
    public void keepsTheEthernetAddress() {
        // A 0 return marks success, and the getter gives back the same string.
        assertEquals(0, manager.setEthernetIP("10.2.0.3"));
        assertEquals("10.2.0.3", manager.getEthernetIP());
    }
}
