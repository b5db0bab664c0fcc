/*
 * Checks TrackingService rules directly on a service built without an intent and already sent a
 * start command with startId 1. It reuses the phone setup and CSV readers from MainActivityTest.
 */
package ch.ethz.ikg.gis.gis3.antennatracker.antennatracker;

import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.HEADER;
import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.enterCell;
import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.gpsFix;
import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.phone;
import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.rows;
import static ch.ethz.ikg.gis.gis3.antennatracker.antennatracker.MainActivityTest.setUpPhone;
import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules that the tracking jobs rest on, on a service that is already started.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private ServiceController<TrackingService> service;

    @Before
    public void setUp() {
        setUpPhone();
        // The phone is prepared first, so the service finds the operator, cell and permissions
        // when it is created.
        service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
    }

    @Test
    public void fixBeforeOperatorAndCellAreKnownWritesNoRowAndTrackingGoesOn() throws Exception {
        // With no operator and no cell, a fix writes no row. The service keeps that fix and keeps
        // running: once the operator and cell return, the cell report writes a row with the stored
        // coordinates and sequence 0.
        phone().setNetworkOperator("");
        phone().setCellLocation(null);
        gpsFix(8.5, 47.4);
        assertEquals(List.of(HEADER), rows());

        phone().setNetworkOperator("22801");
        enterCell(4711);
        assertEquals(List.of(HEADER, "228,1,4711,12,LTE,8.5,47.4,0"), rows());
    }

    @Test
    public void secondStartRestartsSequenceAndKeepsLastFix() throws Exception {
        gpsFix(8.5, 47.4);
        enterCell(4712);
        // A second start command with startId 2 resets the sequence. The next handover to 4713
        // gets 0 again and still uses the fix at 8.5, 47.4.
        service.startCommand(0, 2);
        enterCell(4713);
        assertEquals(List.of(HEADER,
                "228,1,4711,12,LTE,8.5,47.4,0",
                "228,1,4712,12,LTE,8.5,47.4,1",
                "228,1,4713,12,LTE,8.5,47.4,0"), rows());
    }

    @Test
    public void unlistedNetworkTypeIsWrittenAsUnknown() throws Exception {
        // A network type that the service does not list, here NR, must be written as UNKNOWN in
        // the radio column.
        phone().setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        gpsFix(8.5, 47.4);
        assertEquals("228,1,4711,12,UNKNOWN,8.5,47.4,0", rows().get(1));
    }
}
