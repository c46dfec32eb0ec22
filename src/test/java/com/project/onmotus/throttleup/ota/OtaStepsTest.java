/*
 * Checks OTAFirmwareUpdate step by step on bare writable characteristics rather than a board. It
 * covers parsing the version list into stage slots, splitting an image into 20-byte lines, and the
 * status each write acknowledgement moves to. That path runs from the reboot request through the
 * address, line and reboot writes to a final state that sends nothing. Each test starts from the
 * static OTA state cleared by resetOta, which FirmwareUpdateTest also calls.
 */
package com.project.onmotus.throttleup.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.project.onmotus.bluetooth.BleARMprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.bluetooth.ProtocolTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class OtaStepsTest extends ProtocolTestBase {

    static final OTAFirmwareUpdate.otaStruct OTA = OTAFirmwareUpdate.OTA;

    static void resetOta() {
        OTA.fwAlpha = OTA.fwBeta = OTA.fwRelease = OTA.fwSelected = null;
        OTA.fwBuffer.clear();
        OTA.bufferSize = 0;
        OTA.status = 0;
    }

    @Before
    public void setUpOta() {
        resetOta();
    }

    @Test
    public void versionsAreParsedByStageAndAlphaComesFirst() {
        OTAFirmwareUpdate.parseFirmwareUpdateVersion("[{\"version\":\"1.003.000\",\"devStage\":\"RELEASE\",\"changeLog\":\"r\",\"warnings\":\"\",\"fileUrl\":\"u1\"},"
                + "{\"version\":\"1.002.900\",\"devStage\":\"BETA\",\"changeLog\":\"b\",\"warnings\":\"\",\"fileUrl\":\"u2\"}]");
        assertEquals(1003000, OTA.fwRelease.version);
        assertEquals("u2", OTA.fwBeta.updateURL);
        assertEquals(1002900, OTAFirmwareUpdate.getOTAupdateVersion());   // beta before release, whatever their versions
        // A list with only an alpha leaves the beta and release slots from the first parse in
        // place, as the release check below shows.
        OTAFirmwareUpdate.parseFirmwareUpdateVersion("[{\"version\":\"1.001.000\",\"devStage\":\"ALPHA\",\"changeLog\":\"a\",\"warnings\":\"\",\"fileUrl\":\"u3\"}]");
        assertEquals(1001000, OTAFirmwareUpdate.getOTAupdateVersion());
        OTAFirmwareUpdate.parseFirmwareUpdateVersion("[{\"version\":\"2.000.000\",\"devStage\":\"RELEASE\"}]");   // malformed: ignored
        // The entry without changeLog, warnings and fileUrl changed no slot, so release still
        // holds 1003000, not 2000000.
        assertEquals(1003000, OTA.fwRelease.version);
    }

    /**
     * Throws if nothing has been written yet, since index -1 is out of range.
     */
    byte[] lastWrite() {
        return written.get(written.size() - 1);
    }

    @Test
    public void imageIsSplitInLinesAndEachWriteReturnTakesTheNextStep() {
        OTAFirmwareUpdate ota = new OTAFirmwareUpdate(context);
        // The steps write their status text and progress into these static views, which the checks
        // below read.
        OTAFirmwareUpdate.textUpdateStatus = new TextView(context);
        OTAFirmwareUpdate.seekUpdateProgress = new AppCompatSeekBar(context);
        BleARMprocess.OTAcharacteristic = writable();
        MyBLE.UPcharAddress = writable();
        MyBLE.UPcharData = writable();
        MyBLE.UPcharReboot = writable();
        // Bytes 200 to 244 wrap to -56 to -12, none of them 0, so zero padding on the last line
        // cannot be mistaken for data.
        byte[] file = new byte[45];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (200 + i);

        OTA.status = 3;                                       // downloading
        ota.createDataArray(new ByteArrayInputStream(file));
        // 45 bytes split into 20, 20 and 5: three lines, the last one short.
        assertEquals(3, OTA.bufferSize);
        assertEquals(20, OTA.fwBuffer.get(1).length());
        assertEquals(5, OTA.fwBuffer.get(2).length());
        assertArrayEquals(new byte[]{0x01, 0x0E, 1}, lastWrite());   // reboot into update mode, 1 page
        ota.OTA_onWriteReturn("");
        assertEquals(12, OTA.status);

        OTA.status = 11;                                      // reconnected to the update service
        ota.updatingOTA();
        assertEquals(20, OTA.status);
        assertEquals(MyBLE.UPcharAddress.getValue().length, 0);
        for (int line = 0; line < 3; line++) {
            ota.OTA_onWriteReturn("");
            // Each line goes out as 20 bytes; copyOf pads the last one, holding bytes 40 to 44,
            // with 15 zeros.
            byte[] expected = Arrays.copyOf(Arrays.copyOfRange(file, line * 20, Math.min(45, line * 20 + 20)), 20);
            assertArrayEquals(expected, lastWrite());
        }
        // Progress reaches 100 once the third line has gone out.
        assertEquals(100, OTAFirmwareUpdate.seekUpdateProgress.getProgress());
        ota.OTA_onWriteReturn("");
        assertEquals(40, OTA.status);
        assertEquals("Upload Finished. Rebooting", OTAFirmwareUpdate.textUpdateStatus.getText().toString());
        ota.OTA_onWriteReturn("");
        assertEquals(50, OTA.status);
        assertEquals(7, written.size());                      // reboot, address, 3 lines, address, reboot
        ota.OTA_onWriteReturn("");
        assertEquals(7, written.size());                      // and no more

        OTA.fwSelected = new OTAFirmwareUpdate.FwAvailable("http://127.0.0.1/fw.bin", "1.0.0", "", "", "RELEASE");
        ota.startUpdate();                                    // a second update downloads the image again
        assertEquals(3, OTA.status);
        assertEquals(7, written.size());                      // and sends no reboot for an empty image

        // Even with nothing selected, startUpdate moves to status 3.
        OTA.fwSelected = null;                                // no release offered
        ota.startUpdate();
        assertEquals(3, OTA.status);

        // calcFirmwareSize is reached by reflection; 103 gives 2, and the cast only succeeds
        // because the result is a byte.
        assertEquals((byte) 2, (byte) ReflectionHelpers.callInstanceMethod(ota, "calcFirmwareSize",
                ReflectionHelpers.ClassParameter.from(int.class, 103)));
    }
}
