/*
 * Robolectric tests that drive the accessory service from the watch's side, by calling its
 * framework callbacks directly and reading back what a peer agent receives. Each test starts with
 * three installed packages, two of them launchable, and a freshly created service. The service
 * sends from its own threads, so tests wait for an exact message count and parse each message as
 * JSON keyed by "method". Connecting produces three messages; later sends are checked by position
 * after those three. The service's static connected flag outlives the service object and is reset
 * after every test.
 */
package com.zalrizo.appsgocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GearAccessoryProviderServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<GearAccessoryProviderService> controller;
    private GearAccessoryProviderService service;
    /**
     * JUnit builds a new test object per method, so this peer starts every test with an empty
     * received list.
     */
    private final SAPeerAgent watch = new SAPeerAgent("AppsGO", "Gear S3");

    @Before
    public void setUp() {
        // Notes and Camera get launcher activities; Hidden does not, and the synchronize list is
        // expected to leave it out.
        installApp("com.example.notes", "Notes", true);
        installApp("com.example.zcamera", "Camera", true);
        installApp("com.example.hidden", "Hidden", false);
        // Bluetooth starts off, so startsAndStops can see the service turn it on and then off
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildService(GearAccessoryProviderService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The flag is static and is not cleared when the service object is dropped, so without
        // this reset a later test would start already "connected".
        GearAccessoryProviderService.isConnectedToGear = false;
    }

    /**
     * Registers a package with version "2.1" and a 96x96 icon; when launchable, it also adds a
     * MAIN/LAUNCHER activity named pkg + ".Main", which the launch tests expect to be started.
     */
    private void installApp(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Waits for the watch to hold count messages, sent from the service's sending threads. */
    private List<JSONObject> awaitMessages(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (watch.getReceived().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The extra pause lets any surplus messages arrive, so the exact-count assertion below
        // also catches messages sent beyond count.
        Thread.sleep(100);
        List<JSONObject> messages = new ArrayList<>();
        for (String s : watch.getReceived()) {
            messages.add(new JSONObject(s));
        }
        assertEquals(count, messages.size());
        return messages;
    }

    /**
     * Returns the first message with that method, or null; callers chain calls on the result, so a
     * missing method fails with a NullPointerException.
     */
    private JSONObject first(List<JSONObject> messages, String method) throws Exception {
        for (JSONObject m : messages) {
            if (m.getString("method").equals(method)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Waits for the three messages sent on connect before returning, so callers can count their
     * own messages from index 3.
     */
    private GearAccessoryProviderService.GearAccessoryProviderConnection connectWatch() throws Exception {
        service.onServiceConnectionRequested(watch);
        awaitMessages(3);
        return service.mConnectionsMap.get(service.mConnectionId);
    }

    /**
     * Matches a substring anywhere in any tag's log, not an exact message.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsAndStops() {
        assertTrue(logged("Accessory SDK initialised"));
        // setUp switched Bluetooth off, so this shows that creating the service enabled it.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("appsgo_channel_654"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Exactly one receiver answers a package-added intent while the service runs, and none
        // after destroy.
        assertEquals(1, shadowOf(context).getReceiversForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))).size());
        assertSame(service, ((GearAccessoryProviderService.LocalBinder) service.onBind(new Intent())).getService());

        controller.destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(context).getReceiversForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))).size());

        // When Bluetooth was already on before the service started, destroying the service leaves
        // it on.
        BluetoothAdapter.getDefaultAdapter().enable();
        Robolectric.buildService(GearAccessoryProviderService.class).create().destroy();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** A phone without the accessory SDK. */
    @Implements(SA.class)
    public static class UnsupportedSA {
        @Implementation
        protected void initialize(Context context) throws SsdkUnsupportedException {
            throw new SsdkUnsupportedException();
        }
    }

    @Test
    @Config(shadows = UnsupportedSA.class)
    public void stopsWithoutTheSdk() {
        // With initialize throwing, no success line is logged; Bluetooth enabled before destroy is
        // still on afterwards.
        assertFalse(logged("Accessory SDK initialised"));
        BluetoothAdapter.getDefaultAdapter().enable();
        controller.destroy();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void watchConnectsAndReceivesAppsWithIcons() throws Exception {
        service.onServiceConnectionRequested(watch);

        List<JSONObject> messages = awaitMessages(3);
        assertEquals("AppsGO connected to GEAR smartwach", ShadowToast.getTextOfLatestToast());
        assertTrue(service.isConnectedToGearDevice());
        // Camera comes first although its package, com.example.zcamera, sorts after
        // com.example.notes, so the list is expected in app-name order; Hidden is absent because
        // it has no launcher activity.
        JSONArray list = first(messages, Const.REQUEST_METHOD_SYNCHRONIZE_PACKAGES).getJSONArray("data");
        assertEquals(2, list.length());
        assertEquals("Camera", list.getJSONObject(0).getString("appName"));
        assertEquals("com.example.notes", list.getJSONObject(1).getString("packageName"));
        assertEquals("2.1", list.getJSONObject(1).getString("version"));
        JSONObject app = first(messages, Const.REQUEST_METHOD_APPADDED).getJSONObject("app");
        byte[] png = Base64.decode(app.getString("imageData"), Base64.NO_WRAP);
        BufferedImage icon = ImageIO.read(new ByteArrayInputStream(png));
        // The 96x96 icon from installApp arrives scaled to 50x50, PNG-encoded and Base64 text
        // without line breaks.
        assertEquals(50, icon.getWidth());
        assertEquals(50, icon.getHeight());
    }

    @Test
    public void connectionResponseErrors() {
        // This result code leaves the connected flag set but gives no socket, so the package
        // removal that follows sends nothing.
        service.onServiceConnectionResponse(watch, null, 1029);
        assertTrue(service.isConnectedToGearDevice());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        assertTrue(watch.getReceived().isEmpty());

        // This result code makes the service drop the connected flag and show a closed toast.
        service.onServiceConnectionResponse(watch, null, 1028);
        assertEquals("Connection for AppsGO closed", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isConnectedToGearDevice());
    }

    @Test
    public void certificateAuthentication() throws Exception {
        byte[] der;
        try (InputStream in = getClass().getResourceAsStream("/cert.der")) {
            der = in.readAllBytes();
        }
        // Gives the app a signing certificate from a test resource; the public key taken from that
        // certificate is the one a peer must present.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(der)};
        byte[] ownKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey().getEncoded();

        SAPeerAgent stranger = new SAPeerAgent("Other", "Gear S2");
        byte[] otherKey = ownKey.clone();
        // The copy differs from the app's key only in its last byte, so a match on a prefix or on
        // the length alone would wrongly pass.
        otherKey[otherKey.length - 1]++;
        service.onAuthenticationResponse(stranger, new SAAuthenticationToken(1548, otherKey), 0);
        service.onAuthenticationResponse(stranger, new SAAuthenticationToken(1548, new byte[] {1, 2}), 0);
        // Neither the altered key nor the two-byte key may open a connection.
        assertTrue(service.mConnectionsMap.isEmpty());
        assertTrue(logged("Auth-certification not matched"));

        // A token of this type with a null key is expected to log the CERT_TYPE(NONE) text.
        service.onAuthenticationResponse(watch, new SAAuthenticationToken(1547, null), 0);
        assertTrue(logged("CERT_TYPE(NONE)"));

        // Only the exact key connects: the watch gets the three connect messages and the stranger
        // gets none.
        service.onAuthenticationResponse(watch, new SAAuthenticationToken(1548, ownKey), 0);
        awaitMessages(3);
        assertTrue(stranger.getReceived().isEmpty());
    }

    @Test
    public void peerDiscovery() throws Exception {
        // Each of these two result codes with no peers is expected to log its own message.
        service.onFindPeerAgentsResponse(null, 1793);
        assertTrue(logged("Peer Agents are not found"));
        service.onFindPeerAgentsResponse(null, 1794);
        assertTrue(logged("No matching service"));

        // A found peer makes the service request a connection, which yields the usual three
        // messages.
        service.onFindPeerAgentsResponse(new SAPeerAgent[] {watch}, 0);
        awaitMessages(3);
        assertTrue(service.isConnectedToGearDevice());
    }

    /**
     * Built by string concatenation, so pkg and name must not contain quotes or backslashes.
     */
    private static byte[] launchRequest(String pkg, String name) {
        return ("{\"method\":\"launchAppMethod\",\"packageName\":\"" + pkg + "\",\"appName\":\"" + name + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void watchLaunchesApp() throws Exception {
        // The overlay permission is granted here; without it the service refuses to launch.
        ShadowSettings.setCanDrawOverlays(true);
        connectWatch().onReceive(GearAccessoryProviderService.GEARACCESSORY_CHANNEL_ID, launchRequest("com.example.notes", "Notes"));

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());
        // The reply is the fourth message, after the three sent on connect.
        JSONObject answer = awaitMessages(4).get(3);
        assertEquals(Const.REQUEST_METHOD_LAUNCHING_STATE, answer.getString("method"));
        assertTrue(answer.getJSONObject("app").getBoolean("launched"));
        assertEquals("Notes", answer.getJSONObject("app").getString("appName"));
    }

    @Test
    public void launchRequestsThatFail() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        GearAccessoryProviderService.GearAccessoryProviderConnection connection = connectWatch();

        // An unknown package still gets a launchingState reply, with launched set to false.
        connection.onReceive(GearAccessoryProviderService.GEARACCESSORY_CHANNEL_ID, launchRequest("com.example.missing", "Missing"));
        assertFalse(awaitMessages(4).get(3).getJSONObject("app").getBoolean("launched"));

        // Input that is not JSON is only logged; the final count of four shows that no reply is
        // sent for it.
        connection.onReceive(GearAccessoryProviderService.GEARACCESSORY_CHANNEL_ID, "not json".getBytes(StandardCharsets.UTF_8));
        assertTrue(logged("Cannot encode received string into JSON object"));

        // With the overlay permission withdrawn, the launch is refused with a toast, no activity
        // is started and no reply is sent.
        ShadowSettings.setCanDrawOverlays(false);
        connection.onReceive(GearAccessoryProviderService.GEARACCESSORY_CHANNEL_ID, launchRequest("com.example.notes", "Notes"));
        assertEquals("Can't launch Notes. Open Settings/Apps/AppsGO Companion and add permission 'Display Over Other Apps'",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedActivity());
        awaitMessages(4);
    }

    /**
     * Idling the main looper runs the registered receiver before this returns, so tests can check
     * its effects right away.
     */
    private void broadcast(String action, String pkg) {
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageChangesReachWatch() throws Exception {
        connectWatch();
        installApp("com.example.maps", "Maps", true);
        // A newly added package produces an appAdded message carrying its name and a non-empty
        // icon.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        JSONObject added = awaitMessages(4).get(3);
        assertEquals(Const.REQUEST_METHOD_APPADDED, added.getString("method"));
        assertEquals("Maps", added.getJSONObject("app").getString("appName"));
        assertFalse(added.getJSONObject("app").getString("imageData").isEmpty());

        // A replaced package is announced as appAdded again.
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.maps");
        assertEquals(Const.REQUEST_METHOD_APPADDED, awaitMessages(5).get(4).getString("method"));

        // A removed package is announced by package name only.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        JSONObject removed = awaitMessages(6).get(5);
        assertEquals(Const.REQUEST_METHOD_APPREMOVED, removed.getString("method"));
        assertEquals("com.example.notes", removed.getJSONObject("app").getString("packageName"));
    }

    @Test
    public void connectionLostAndError() throws Exception {
        GearAccessoryProviderService.GearAccessoryProviderConnection connection = connectWatch();
        // Losing the connection clears both the flag and the map entry for the current id.
        connection.onServiceConnectionLost(512);
        assertFalse(service.isConnectedToGearDevice());
        assertNull(service.mConnectionsMap.get(service.mConnectionId));
        // After the loss, a package removal reaches no one, so the count stays at three.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        awaitMessages(3);

        int before = ShadowLog.getLogsForTag("SA").size();
        // An error on the channel adds exactly one log entry under the "SA" tag.
        connection.onError(GearAccessoryProviderService.GEARACCESSORY_CHANNEL_ID, "device unreachable", 2049);
        assertEquals(before + 1, ShadowLog.getLogsForTag("SA").size());
    }
}
