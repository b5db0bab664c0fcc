/*
 * Records where the phone is and which mobile cell serves it, as rows in a CSV file on external
 * storage. onCreate opens the file and writes the header. It then seeds the current GPS fix and
 * registers one listener for GPS updates and one for cell info changes. Both listeners funnel into
 * storeNewRecord, which reads the operator codes, the GSM cell and the radio type. It pairs them
 * with the latest fix held in the static location field and appends a row, except when neither the
 * cell nor the position has changed. onDestroy unregisters both listeners and offers the finished
 * file to other apps through a send intent.
 */
package ch.ethz.ikg.gis.gis3.antennatracker.antennatracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TrackingService extends Service {
    /**
     * The writer state is static and is replaced on every stored record, so only the most recent
     * writer is open when the service stops.
     */
    private static CSVWriter csvWriter;
    private static FileWriter fileWriter;
    private static String filePath;
    private static File file;

    /**
     * oldLocation is the position of the last written row and is compared against to skip
     * duplicate rows; reset() clears its coordinates to 0, so a first fix only counts as unchanged
     * at latitude and longitude 0.
     */
    private static Location oldLocation;
    private static Location location;
    /**
     * sequenceNumber counts cell handovers since the last start; an oldCellID of 0 means no cell
     * has been recorded yet.
     */
    private static int sequenceNumber = 0;
    private static int oldCellID = 0;

    private static final String TAG = "TrackingService";

    LocationManager locationManager;
    TelephonyManager telephonyManager;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location new_location) {
            Log.d(TAG, "location update received");
            // The fix must be stored before storeNewRecord runs, because that method reads
            // coordinates only from the static field.
            location = new_location;
            storeNewRecord();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * A cell change writes a row even without a new fix, using the last known position.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            try {
                // The cast assumes a GSM cell location; any other subtype throws
                // ClassCastException, which is caught and logged below.
                GsmCellLocation newLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (newLocation != null) {
                    // oldCellID is updated only inside storeNewRecord, so this check and the one
                    // there agree on whether a handover happened.
                    if (oldCellID != newLocation.getCid()) {
                        // A cell handover occurred
                        storeNewRecord();
                    }
                }
            } catch (SecurityException | ClassCastException e) {
                Log.d(TAG, "cellInfo changed without cell handover");
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The timestamp in the name is to the second, and the writer below opens in append mode,
        // so a start within the same second would extend an existing file.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String fileName = "AntennaTrackerRecord_" + dateFormat.format(date) + ".csv";
        filePath = path + File.separator + fileName;
        Log.d(TAG, "File " + fileName + " created at " + filePath);
        file = new File(filePath);
        try {
            fileWriter = new FileWriter(filePath, true);
            // Fields are separated by commas and written without quotes.
            csvWriter = new CSVWriter(fileWriter, ',', CSVWriter.NO_QUOTE_CHARACTER);
            // The column order must match the record array built in storeNewRecord.
            String[] headers = {"timestamp", "readableTime", "compactTime", "mcc", "mnc", "cid", "lac", "radio", "longitude", "latitude", "sequenceNumber"};
            csvWriter.writeNext(headers);
            csvWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The last GPS fix may be null; until a real fix arrives, storeNewRecord fails on
            // reading it inside its try block and writes no row.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The same constant serves as minimum time in milliseconds and minimum distance in
            // metres between updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MainActivity.TRACKING_INTERVAL,
                    MainActivity.TRACKING_INTERVAL,
                    locationListener);
            // The network fix only provides a Location object whose coordinates are then cleared,
            // so the first real fix never matches it.
            oldLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (oldLocation != null)
                oldLocation.reset();
            // Only cell info changes are subscribed to, which drives onCellInfoChanged above.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_INFO);
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Each start begins a fresh handover count and forgets the previous cell and position,
        // while the file opened in onCreate is kept.
        sequenceNumber = 0;
        oldCellID = 0;
        if (oldLocation != null)
            oldLocation.reset();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void storeNewRecord() {
        try {
            Log.d(TAG, "a new record gets stored");
            // Three time columns are produced: epoch milliseconds, Date.toString and the compact
            // file-name style.
            long timeStamp = System.currentTimeMillis();
            Date date = Calendar.getInstance().getTime();
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDate = df.format(new Date());
            int mcc, mnc, cid, lac, radioID;
            String radioTechnology;
            double longitude, latitude;
            String networkOperator = telephonyManager.getNetworkOperator();
            GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            // The operator string is expected as 3 MCC digits followed by 2–3 MNC digits, e.g.
            // "22801" gives mcc 228 and mnc 1. An empty string is not parsed, and the record is
            // written with blank codes below.
            mcc = TextUtils.isEmpty(networkOperator) ? 0 : Integer.parseInt(networkOperator.substring(0, 3));
            // substring(3) takes all remaining digits, so both 2- and 3-digit MNCs parse.
            mnc = TextUtils.isEmpty(networkOperator) ? 0 : Integer.parseInt(networkOperator.substring(3));
            cid = cellLocation.getCid();
            lac = cellLocation.getLac();
            // The numeric network type is turned into a label by getRadioName.
            radioID = telephonyManager.getNetworkType();
            radioTechnology = getRadioName(radioID);
            longitude = location.getLongitude();
            latitude = location.getLatitude();

            // Trace: the first row seen in cell 4321 leaves sequenceNumber at 0, because oldCellID
            // was 0; the move to cell 5678 raises it to 1, and a move back to 4321 raises it to 2.
            if (oldCellID != cid) {
                // A cell handover occurred
                if (oldCellID != 0) {
                    //do not increment sequence number if tracking service was just started
                    sequenceNumber++;
                }
                oldCellID = cid;
            } else {
                // Same cell and the location did not change, i.e. the device is stationary
                if (oldLocation.getLongitude() == location.getLongitude() && oldLocation.getLatitude() == location.getLatitude()) {
                    return;
                }
            }
            // A copy is kept so that later assignments to location cannot change the reference
            // point.
            oldLocation = new Location(location);

            // create the record to be printed to the csv file, closing the previous writer first
            if (fileWriter != null)
                fileWriter.close();
            // The file is reopened in append mode for every row, so rows follow the header and
            // earlier rows.
            fileWriter = new FileWriter(filePath, true);
            csvWriter = new CSVWriter(fileWriter, ',', CSVWriter.NO_QUOTE_CHARACTER);
            String[] record = {
                    Long.toString(timeStamp),
                    date.toString(),
                    currentDate,
                    TextUtils.isEmpty(networkOperator) ? "" : Integer.toString(mcc),
                    TextUtils.isEmpty(networkOperator) ? "" : Integer.toString(mnc),
                    Integer.toString(cid),
                    Integer.toString(lac),
                    radioTechnology,
                    Double.toString(longitude),
                    Double.toString(latitude),
                    Integer.toString(sequenceNumber)
            };
            csvWriter.writeNext(record);
            // Flushing writes each row to disk immediately instead of waiting for onDestroy.
            csvWriter.flush();

            Log.d(TAG, "one more record written");
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Maps TelephonyManager network type constants to short labels; NETWORK_TYPE_TD_SCDMA gives
     * "SCDMA", and any unlisted value, including unknown, gives "UNKNOWN".
     */
    private String getRadioName(int radioID) {
        String radioName;
        switch (radioID) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                radioName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                radioName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                radioName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                radioName = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                radioName = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                radioName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                radioName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                radioName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                radioName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                radioName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                radioName = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                radioName = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                radioName = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                radioName = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                radioName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                radioName = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                radioName = "SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                radioName = "IWLAN";
                break;
            default:
                radioName = "UNKNOWN";
        }
        return radioName;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            // Closes the most recent writer; each record closed the one before it. If opening the
            // file failed in onCreate, csvWriter is null and there is nothing to close.
            if (csvWriter != null)
                csvWriter.close();
            // Listeners are removed after closing, so a late callback can still reopen the file in
            // storeNewRecord.
            locationManager.removeUpdates(locationListener);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            try {
                // share the recorded file through the file provider
                Intent intent = new Intent();
                // The receiver needs read permission on the content URI, because the file itself
                // lives in external storage. A service has no task of its own, so the activity
                // needs a new one.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/csv");
                // getUriForFile needs a provider configured with this authority and a path
                // covering the file; if either is missing it throws, and the inner catch only
                // logs, so the service still finishes stopping.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        "ch.ethz.ikg.gis.gis3.antennatracker.antennatracker", file));
                startActivity(intent);
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
