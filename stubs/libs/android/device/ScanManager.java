// Stand-in for android.device.ScanManager, the scan-engine API in the firmware of Unitech (and
// other Urovo-based) handhelds, which no public registry serves. The device is not here: only the
// members the app calls, so its Scanner code runs; no parameter is set and no scan ever comes.
package android.device;

public class ScanManager {
    public boolean openScanner() {
        return true;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }

    public boolean stopDecode() {
        return true;
    }

    /** The values of the given parameter ids; null where a parameter is not set. */
    public String[] getParameterString(int[] ids) {
        return new String[ids.length];
    }
}
