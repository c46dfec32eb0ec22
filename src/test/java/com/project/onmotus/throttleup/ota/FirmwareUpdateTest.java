/*
 * Drives a whole firmware update through the app's screens against a WB10 BoardStandIn and a
 * server loaded with one image per stage. The first test follows the offered version through the
 * dialog's stage spinner, then the download split into 20-byte lines, the reboot to address + 1
 * and the upload. It ends when the board returns at its own address with the new version. The
 * second test checks that a stopped server leaves nothing offered, and both tests read the static
 * OTA state that is cleared before each one.
 */
package com.project.onmotus.throttleup.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.standin.DownloadHost;
import com.project.onmotus.throttleup.AppTestBase;
import com.project.onmotus.throttleup.FragmentsScreen;
import com.project.onmotus.throttleup.Preferences;
import com.project.onmotus.throttleup.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@Config(shadows = DownloadHost.class)
public class FirmwareUpdateTest extends AppTestBase {

    static final OTAFirmwareUpdate.otaStruct OTA = OTAFirmwareUpdate.OTA;

    /**
     * Without this, a buffer left by an earlier test would end the bufferSize wait at once.
     */
    @Before
    public void resetOta() {
        OtaStepsTest.resetOta();
    }

    /** A firmware image: its header carries the version, the rest is the program. */
    static byte[] image(int version, int size) {
        // The version goes big-endian into bytes 0 to 3, where BoardStandIn reads it back on
        // reboot; a size below 4 overflows the buffer.
        ByteBuffer b = ByteBuffer.allocate(size).putInt(version);
        for (int i = 4; i < size; i++) b.put((byte) (i * 31));
        return b.array();
    }

    @Test
    public void updateDownloadsRebootsUploadsAndTheBoardComesBackNewer() throws Exception {
        // 1000 bytes is exactly 50 lines of 20, so no line is padded and the uploaded image can
        // match this array byte for byte.
        byte[] release = image(1003000, 1000);
        server.addFirmware("1.004.000", "ALPHA", "alpha notes", image(1004000, 40));
        server.addFirmware("1.003.500", "BETA", "beta notes", image(1003500, 40));
        server.addFirmware("1.003.000", "RELEASE", "Correções do cruise", release);
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        waitFor(() -> Preferences.config.haveUpdateTo > 0);
        // Alpha is offered before beta and release whatever their versions, so 1004000 shows even
        // though the release is the one installed below; a delta of 0 makes the check exact.
        assertEquals(1004000, Preferences.config.haveUpdateTo, 0);
        tab(screens, R.id.action_Config);
        assertTrue(screens.findViewById(R.id.frConfig_buttonFirmwareUpdate).isEnabled());
        assertTrue(((TextView) screens.findViewById(R.id.frConfig_fwVersionUpdate)).getText().toString().contains("1004000"));

        screens.findViewById(R.id.frConfig_buttonFirmwareUpdate).performClick();
        idle(300);
        Dialog dialog = latestDialog();
        Spinner stages = dialog.findViewById(R.id.dialogUpdate_spinType);
        assertEquals(3, stages.getCount());
        assertEquals("Alpha", stages.getItemAtPosition(0));
        stages.setSelection(2);
        idle(100);
        assertEquals("Correções do cruise", ((TextView) dialog.findViewById(R.id.dialogUpdate_textChangeLog)).getText().toString());
        // 1.003.000 is shown with each part's leading zeros dropped, giving 1.3.0.
        assertEquals("Versão: 1.3.0", ((TextView) dialog.findViewById(R.id.dialogUpdate_textVersion)).getText().toString());

        dialog.findViewById(R.id.dialogUpdate_buttonUpdate).performClick();
        idle(100);
        waitFor(() -> OTA.bufferSize > 0);                    // downloaded and split
        assertEquals(50, OTA.bufferSize);
        idle(1000);                                           // rebooted into update mode: address + 1
        idle(1500);                                           // found, connected, uploaded, rebooted
        assertEquals("Upload Finished. Rebooting", ((TextView) dialog.findViewById(R.id.dialogUpdate_textProgress)).getText().toString());
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.dialogUpdate_seekProgress)).getProgress());
        assertArrayEquals(release, board.image.toByteArray());
        idle(1500);                                           // back as a normal board
        // Rebooted out of update mode, the board takes 1003000 from the image header, which the
        // app shows as 1.3.0.
        assertEquals("1.3.0", Preferences.userInfo.firmwareVersion);
        assertEquals(BOARD_ADDRESS, Preferences.userInfo.btDevAdress);
    }

    @Test
    public void withTheServerUnreachableNoUpdateIsOffered() throws Exception {
        server.addFirmware("1.004.000", "RELEASE", "notes", image(1004000, 40));
        server.stop();
        FragmentsScreen screens = connectReturning(new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP"));
        // Real time passes first, then the looper runs, so the failed version check has come back
        // before the button is read.
        Thread.sleep(300);
        idle(100);
        tab(screens, R.id.action_Config);
        assertFalse(screens.findViewById(R.id.frConfig_buttonFirmwareUpdate).isEnabled());
        assertEquals(0, Preferences.config.haveUpdateTo, 0);
    }
}
