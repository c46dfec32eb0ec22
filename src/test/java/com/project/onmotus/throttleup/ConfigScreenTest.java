/*
 * Tests the Config tab against a simulated board: each test connects a returning user with
 * connectReturning, opens the Config tab, drives one button or dialog, and then checks both the
 * widgets and what the BoardStandIn recorded or holds. The fields board and screens are shared by
 * the helpers, and only openConfig sets them, so it must run first in every test. Requests are
 * checked two ways: boardGot compares raw bytes, and the base class's received compares HM11 text.
 * Looper time is advanced with idle after each action so that the work posted by a click runs
 * before anything is asserted.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.project.onmotus.standin.BoardStandIn;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigScreenTest extends AppTestBase {

    /**
     * Set fresh in each test by openConfig; open and boardGot read them and would throw a
     * NullPointerException if called before it.
     */
    BoardStandIn board;
    FragmentsScreen screens;

    /**
     * The kind picks the board type (WB10 or HM11). The pedal is set to 20 before connecting, and
     * the kickdown test later moves it to change the live reading.
     */
    void openConfig(int kind) {
        board = new BoardStandIn(kind, BOARD_ADDRESS, "THUP");
        board.pedal = 20;
        screens = connectReturning(board);
        tab(screens, R.id.action_Config);
    }

    /**
     * Clicks the button, lets 100 ms of main-looper time pass so the posted work runs, and returns
     * the dialog shown last. If the click opened no dialog, that is an earlier dialog or null.
     */
    Dialog open(int button) {
        screens.findViewById(button).performClick();
        idle(100);
        return latestDialog();
    }

    /**
     * The cast throws if the view is not a TextView, and a missing id gives a
     * NullPointerException.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * A request matches only if it is byte for byte equal to one the board received; the order of
     * receipt is ignored.
     */
    boolean boardGot(byte... request) {
        for (byte[] r : board.received) if (java.util.Arrays.equals(r, request)) return true;
        return false;
    }

    @Test
    public void manualLinkAndTenQuickTapsOpenTheProductDialog() {
        openConfig(BoardStandIn.WB10);
        screens.findViewById(R.id.frConfig_buttonDownloadManual).performClick();
        Intent manual = shadowOf(screens).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertTrue(manual.getData().toString().endsWith(".pdf"));

        // The taps run back to back with no idle, so no looper time passes between them, and they
        // count as quick.
        for (int i = 0; i < 11; i++) screens.findViewById(R.id.frConfig_tecInfo).performClick();
        Dialog internal = latestDialog();
        // The firmware update button starts disabled when this dialog opens.
        assertFalse(internal.findViewById(R.id.frInternal_fwUpdateButton).isEnabled());
        ((EditText) internal.findViewById(R.id.frInternal_snEditText)).setText("202400000099999");
        ((EditText) internal.findViewById(R.id.frInternal_pcbVersionEditText)).setText("2");
        // Sends the fifteen-digit serial and PCB version 2, which the board holds after 100 ms.
        internal.findViewById(R.id.frInternal_setProductInfo).performClick();
        idle(100);
        assertEquals("202400000099999", board.serial);
        assertEquals(2, board.pcb);
        // Protected mode is switched on just before the reset, so the assertion below shows that
        // the reset cleared it.
        board.protectedMode = true;
        internal.findViewById(R.id.frInternal_factoryButton).performClick();
        idle(100);
        // The factory reset arrives as the two bytes 0xf1 0xf1.
        assertTrue(boardGot((byte) 0xf1, (byte) 0xf1));
        assertFalse(board.protectedMode);
    }

    @Test
    public void pedalCalibrationShowsProgressWhileTheBoardCalibrates() {
        openConfig(BoardStandIn.HM11);
        // The receiver count is taken before the dialog exists, so the check at the end shows that
        // any receiver it registered was removed.
        int receivers = shadowOf(screens.getApplication()).getRegisteredReceivers().size();
        Dialog calib = open(R.id.frConfig_buttonPedalCalib);
        // The progress bar stays hidden until the first OK starts the calibration.
        assertEquals(View.GONE, calib.findViewById(R.id.dialogProgress_progress).getVisibility());
        calib.findViewById(R.id.dialogProgress_ok).performClick();
        idle(100);
        // On HM11 the calibration request goes out as text.
        assertTrue(received(board, "#$CALIB$#"));
        assertEquals(View.VISIBLE, calib.findViewById(R.id.dialogProgress_progress).getVisibility());
        assertEquals(screens.getString(R.string.dialog_title_pedalCalibrating), text(calib, R.id.dialogProgress_title));
        // 10100 ms of looper time, just over ten seconds, is enough for the title to move from
        // calibrating to calibrated.
        idle(10100);
        assertEquals(screens.getString(R.string.dialog_title_pedalCalibrated), text(calib, R.id.dialogProgress_title));
        calib.findViewById(R.id.dialogProgress_ok).performClick();
        // The second OK closes the dialog.
        assertFalse(calib.isShowing());
        // Runs the tasks already posted by the dismiss before the receivers are counted again.
        idle(0);
        assertEquals(receivers, shadowOf(screens.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void activationCodeIsPaddedSentAndRefused() {
        openConfig(BoardStandIn.WB10);
        screens.findViewById(R.id.frConfig_buttonInsertHabilCode).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("300");          // 300 / 3 = 100: odd, sent as 0100
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The padded 0100 reaches the board as the two bytes 0x01 0x00, after 0x10 0x10 and before
        // a final 0x10.
        assertTrue(boardGot((byte) 0x10, (byte) 0x10, (byte) 0x01, (byte) 0x00, (byte) 0x10));
        // The board refuses the code, and the app reports it with this Portuguese toast.
        assertEquals("Erro ao habilitar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockPasswordTakesFiveDigitsOfOneToFour() {
        openConfig(BoardStandIn.HM11);
        screens.findViewById(R.id.frConfig_buttonSetPassword).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(ask).getView();
        // Only digits 1 to 4 are kept, up to five: 1 is kept, 5 dropped, 2 kept, 0 and 9 dropped,
        // then 3, 4 and 1 kept, which makes "12341", and the last 2 is dropped because the field
        // is full.
        for (String typed : new String[]{"1", "5", "2", "0", "9", "3", "4", "1", "2"}) input.append(typed);
        assertEquals("12341", input.getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The board holds the new password, and the toast confirms it.
        assertEquals("12341", board.unlockPassword);
        assertEquals("Senha alterada com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledBrightnessColourAndModeThenCancelRestores() {
        openConfig(BoardStandIn.WB10);
        Dialog led = open(R.id.frConfig_buttonBrilhoLED);
        ((SeekBar) led.findViewById(R.id.ledPicker_seekBright)).setProgress(10);
        ((ColorPickerView) led.findViewById(R.id.ledPicker_picker)).fireColorListener(0xFF3366, true);
        // Progress 10 on the brightness bar arrives as 25, so the bar value is scaled rather than
        // sent as it is. Pressing the switch takes the LED mode from 1 to 0.
        led.findViewById(R.id.ledPicker_switchColorLed).performClick();
        idle(100);
        assertEquals(25, board.ledBright);
        assertEquals(0xFF3366, board.ledColor);
        assertEquals(0, board.ledMode);
        // Cancel sends back the values the board had before the dialog opened: brightness 50,
        // colour 0x00FF00 and mode 1.
        led.findViewById(R.id.ledPicker_buttonCancel).performClick();
        idle(100);
        assertEquals(50, board.ledBright);
        assertEquals(0x00FF00, board.ledColor);
        assertEquals(1, board.ledMode);
    }

    @Test
    public void otherSettingsAreKeptAfterARestart() {
        openConfig(BoardStandIn.HM11);
        Dialog other = open(R.id.frConfig_buttonOtherConfigs);
        other.findViewById(R.id.frConfig_otherConfigs_switchSpdOffset).performClick();
        ((SeekBar) other.findViewById(R.id.frConfig_otherConfigs_seekSpeedOffset)).setProgress(8);
        // The offset label follows the bar as a percentage: progress 8 shows "8%".
        assertEquals("8%", text(other, R.id.frConfig_otherConfigs_valSeekSpdOffset));
        other.findViewById(R.id.frConfig_otherConfigs_switchForceFull).performClick();
        other.findViewById(R.id.frConfig_otherConfigs_buttonOK).performClick();

        // Replacing userInfo drops the in-memory values, so after the restart 8 and fullscreen can
        // only come from what OK saved.
        Preferences.userInfo = new Preferences.info();
        startFromSplash();
        assertEquals(8f, Preferences.userInfo.offsetTyres, 0);
        assertTrue(Preferences.userInfo.forceFullscreen);
    }

    @Test
    public void kickdownIsDefinedFromTheLivePedalInsideItsWindow() {
        openConfig(BoardStandIn.WB10);
        Dialog kick = open(R.id.frConfig_buttonKickdown);
        Button define = kick.findViewById(R.id.frConfig_dialogKkd_ButtonDefine);
        SeekBar percent = kick.findViewById(R.id.frConfig_dialogKkd_percentSeek);
        // The button reads RESET at first, and one click turns it to DEFINE, which follows the
        // live pedal.
        assertEquals("RESET", define.getText().toString());
        define.performClick();
        assertEquals("DEFINE", define.getText().toString());
        board.pedal = 99;
        // The bar holds the pedal inside the window: pedal 99 shows as 95 and, below, pedal 60
        // shows as 75.
        idle(1000);
        assertEquals(95, percent.getProgress());
        define.performClick();                                 // 99 % is outside the window
        // Defining at 99 is refused, so the button keeps reading DEFINE.
        assertEquals("DEFINE", define.getText().toString());
        board.pedal = 60;
        idle(1000);
        assertEquals(75, percent.getProgress());
        board.pedal = 85;
        // The longer wait lets the reading settle near 85 before defining.
        idle(1500);
        define.performClick();
        idle(100);
        assertEquals("RESET", define.getText().toString());
        assertEquals(Preferences.config.kickdownPercent, board.kickdownPercent);
        // The saved value can land one under the pedal, so either 84 or 85 passes; the app config
        // and the board must agree.
        assertTrue(board.kickdownPercent >= 84 && board.kickdownPercent <= 85);
        // This switch asks the board to delete the kickdown.
        kick.findViewById(R.id.frConfig_dialogKkd_Switch).performClick();
        idle(100);
        assertTrue(board.kickdownDelete);

        define.performClick();                                 // following the pedal again,
        idle(300);
        int shown = percent.getProgress();
        // Closing with back stops the bar from following the pedal, so a later pedal of 90 leaves
        // the progress as it was.
        kick.cancel();                                         // then closed with back
        board.pedal = 90;
        idle(1000);
        assertEquals(shown, percent.getProgress());
    }

    @Test
    public void deviceSettingsAndTorqueLimitReachTheBoard() {
        openConfig(BoardStandIn.WB10);
        Dialog device = open(R.id.frConfig_buttonDeviceConfigs);
        ((AppCompatSpinner) device.findViewById(R.id.frDeviceConfig_spinBrake)).setSelection(1);
        ((AppCompatSpinner) device.findViewById(R.id.frDeviceConfig_spinComm)).setSelection(1);
        device.findViewById(R.id.frDeviceConfig_buttonOK).performClick();
        idle(100);
        assertEquals(1, board.brakeMode);
        assertEquals(1, board.commISO);

        ConfigFragment config = (ConfigFragment) screens.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SeekBar limit = screens.findViewById(R.id.frConfig_seekLimit);
        limit.setProgress(25);
        // SeekBar.setProgress fires no touch callbacks, so the fragment's onStopTrackingTouch,
        // which sends the limit, is called here by hand.
        config.onStopTrackingTouch(limit);
        idle(100);
        // Progress 25 arrives as a 45 % limit, the same figure the title shows. Setting the limit
        // does not switch it on.
        assertEquals(45, board.torqueLimit);
        assertFalse(board.torqueLimitEnable);
        assertEquals(screens.getString(R.string.config_title_TorqueLimit) + " 45%",
                ((TextView) screens.findViewById(R.id.frConfigTorqueLimitTitle)).getText().toString());
    }
}
