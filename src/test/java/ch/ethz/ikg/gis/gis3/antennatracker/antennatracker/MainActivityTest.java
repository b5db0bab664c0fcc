/*
 * Robolectric tests that press the activity's buttons and drive TrackingService through a
 * ServiceController, while shadows feed it a fake operator, cell and GPS fixes. Each test then
 * reads back the CSV record file from external storage. setUpPhone must run before a service is
 * built, because it grants the permissions and sets the operator and cell. The helpers are static
 * so TrackingServiceTest can reuse this setup and the row readers. Row checks drop the three time
 * columns, whose values depend on the clock.
 */
package ch.ethz.ikg.gis.gis3.antennatracker.antennatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs the app's four jobs from its main screen: start, log GPS fixes, log cell handovers, stop
 * and share. The helpers also serve TrackingServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Eleven columns. rows() cuts each data line after the first three, so an expected row such as
     * 228,1,4711,12,LTE,8.5,47.4,0 covers mcc through sequenceNumber.
     */
    static final String HEADER = "timestamp,readableTime,compactTime,mcc,mnc,cid,lac,radio,longitude,latitude,sequenceNumber";

    private MainActivity activity;
    private ServiceController<TrackingService> service;

    @Before
    public void setUp() {
        setUpPhone();
    }

    /** A phone in cell 4711 of operator 228/01 on LTE, with every permission the app asks for. */
    static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tests expect operator 22801 to come out as mcc 228 and mnc 1.
        phone().setNetworkOperator("22801");
        phone().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        enterCell(4711);
    }

    static ShadowTelephonyManager phone() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    /** Reports cell cid (lac 12) through the cell-info listener, as the modem does on a handover. */
    static void enterCell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // The lac is always 12, so the fourth column of every expected row is 12.
        cell.setLacAndCid(12, cid);
        // The cell location is set first and the cell-info list second, so the service already
        // sees the new cell when the listener fires.
        phone().setCellLocation(cell);
        phone().setAllCellInfo(Collections.emptyList());
    }

    /** Delivers a GPS fix a second after the last one, so no update interval holds it back. */
    static void gpsFix(double longitude, double latitude) {
        // Moving the main clock forward one second puts each fix well past TRACKING_INTERVAL's 10
        // ms minimum time, so two fixes are never too close in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // The fix is stamped with the clock just advanced, so its time agrees with the one-second
        // gap.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(location);
        // Running the queued callbacks lets the service write its row before the test reads the
        // file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File recordFile() {
        // Exactly one file must match, named AntennaTrackerRecord_ followed by 8 digits, an
        // underscore, 6 digits and .csv. The test fails if the service made no file or made
        // several.
        File[] files = Environment.getExternalStorageDirectory()
                .listFiles((dir, name) -> name.matches("AntennaTrackerRecord_\\d{8}_\\d{6}\\.csv"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** The header line, then per row its columns from mcc on (the time columns vary). */
    static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(recordFile().toPath())) {
            // The header is kept whole. A split with limit 4 leaves everything from mcc on in
            // index 3, so a line like t,r,c,228,1,… becomes 228,1,….
            rows.add(rows.isEmpty() ? line : line.split(",", 4)[3]);
        }
        return rows;
    }

    /** How many of this process's file descriptors are open on file. */
    static int openHandles(File file) throws Exception {
        String path = file.getCanonicalPath();
        int handles = 0;
        // Each entry in /proc/self/fd is a link to a file this process has open. Resolving it to
        // its canonical path shows which descriptors point at the file, so this check works only
        // on Linux.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalPath().equals(path)) handles++;
        }
        return handles;
    }

    private void startTracking() {
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.start).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent that the click produced, then created and sent a
        // start command with startId 1.
        service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startWritesRecordFileWithHeader() throws Exception {
        startTracking();
        assertEquals(List.of(HEADER), rows());
    }

    @Test
    public void gpsFixWritesRowUnlessStationary() throws Exception {
        startTracking();
        gpsFix(8.5, 47.4);
        // A repeat of the same position must write no row. The third fix, 0.1 degrees east, must
        // write one. GPS rows keep sequence 0.
        gpsFix(8.5, 47.4);
        gpsFix(8.6, 47.4);
        assertEquals(List.of(HEADER,
                "228,1,4711,12,LTE,8.5,47.4,0",
                "228,1,4711,12,LTE,8.6,47.4,0"), rows());
        // The record file must be held open exactly once, not reopened for every row.
        assertEquals(1, openHandles(recordFile()));
    }

    @Test
    public void cellHandoverWritesRowWithLastFix() throws Exception {
        startTracking();
        gpsFix(8.5, 47.4);
        enterCell(4712);
        // Index 2 is the row after the header and the GPS row. The handover row reuses the last
        // fix's coordinates and carries sequence 1.
        assertEquals("228,1,4712,12,LTE,8.5,47.4,1", rows().get(2));
    }

    @Test
    public void stopSharesRecordFile() {
        startTracking();
        activity.findViewById(R.id.stop).performClick();
        assertEquals(TrackingService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // After destroy, the service must have dropped its phone listener and started a share of
        // the file.
        service.destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, phone().getEventFlags());

        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The share is started from outside an activity, so the tests expect
        // FLAG_ACTIVITY_NEW_TASK, plus read permission on the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("ch.ethz.ikg.gis.gis3.antennatracker.antennatracker", uri.getAuthority());
        assertEquals(recordFile().getName(), uri.getLastPathSegment());
    }
}
