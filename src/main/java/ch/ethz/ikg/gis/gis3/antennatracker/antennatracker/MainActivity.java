/*
 * Shows the main layout, asks for fine location, phone state and external storage permissions, and
 * wires the Start and Stop buttons to start and stop TrackingService. The permission request does
 * not block: both click listeners are set right away, whatever the user answers.
 */
package ch.ethz.ikg.gis.gis3.antennatracker.antennatracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Launcher screen whose Start and Stop buttons start and stop the TrackingService.
 */
public class MainActivity extends Activity {
    /**
     * Minimum time (ms) and minimum distance (m) between two GPS updates of the TrackingService.
     */
    public static final int TRACKING_INTERVAL = 10;

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        // One explicit Intent serves both buttons, so Stop addresses the same service component
        // that Start launched; a second Start tap on a running service only delivers another start
        // command to it.
        final Intent intent = new Intent(this, TrackingService.class);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "start tracking");
                startService(intent);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "stop tracking");
                stopService(intent);
            }
        });
    }
}
