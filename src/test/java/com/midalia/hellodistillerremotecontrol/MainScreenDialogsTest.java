/*
 * Drives the main screen under Robolectric against a local DeviceStandIn hosted by AppHost. It
 * covers the toolbar options menu, the settings dialog with its sound, pressure, sensor-count,
 * password, save and load sub-dialogs, the connection-type switch and the system info dialog.
 * Static helpers carry the shared steps: prefs() reaches the default SharedPreferences, idle()
 * drains the main looper, and view() and press() idle around each dialog access so the fragment
 * has built its Dialog. connected() seeds preferences, runs a test connection and waits for its
 * reply. Each test opens its own AppHost in try-with-resources, then polls host.runUntil until the
 * device or the preferences hold the expected values.
 */
package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import device.DeviceStandIn;

/** M3 options menu, M4 settings dialog and its sub-dialogs, M5 system info, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class MainScreenDialogsTest {
    /**
     * Gives settingsFileRoundTrip a fresh folder for each test, deleted afterwards, so saved files
     * never carry over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs the tasks queued on the main looper. Without this, clicks that post work (dialog
        // creation, toasts, preference writes) would not have taken effect by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(DialogFragment f, int id) {
        // Idling first lets a just-shown DialogFragment build its Dialog, so the findViewById
        // below has a dialog to search.
        idle();
        return f.getDialog().findViewById(id);
    }

    /**
     * Idles before the click so the dialog and its buttons exist, and again after it so the button
     * handler and whatever it posts have run before the caller checks the outcome.
     */
    static void press(DialogFragment f, int button) {
        idle();
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    static Menu menu(MainActivity a) {
        // The options menu hangs on the toolbar, so the tests trigger its items with
        // performIdentifierAction on this menu.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** The main screen after "test connection", with the device's ID known and a loopback server address. */
    static MainActivity connected(AppHost host) throws InterruptedException {
        // Uses commit() so the device ID and the loopback address are already stored when the
        // activity is opened on the next line.
        prefs().edit().putString("IDDevice", DeviceStandIn.ID).putString("RemoteIP", "127.0.0.10").commit();
        MainActivity a = host.open(MainActivity.class, null);
        a.findViewById(R.id.buttonTestConnect).performClick();
        // AndroidVersion leaving 0 is taken as the sign that the test connection got a reply. The
        // assertion fails if that has not happened within the 30000 limit.
        assertTrue(host.runUntil(() -> MainActivity.AndroidVersion != 0, 30000));
        return a;
    }

    /** Presses the main screen's Settings button (clickNastr). */
    static CustomDialogEditNastr settingsDialog(MainActivity a) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the Settings button inside RelMain by its label text rather than by ID.
        // found.get(0) throws if no view carries that text.
        a.findViewById(R.id.RelMain).findViewsWithText(found, a.getString(R.string.textSettings), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        return (CustomDialogEditNastr) a.dlgNastr;
    }

    static void editPref(SettingsActivity s, String key, String value) {
        // Walks the preference screen's root adapter to find the row whose key matches, then
        // clicks that row to open the preference's edit dialog. The key must be on the screen,
        // because the steps below use the dialog this click opens.
        ListAdapter items = s.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (key.equals(((Preference) items.getItem(i)).getKey())) s.getListView().performItemClick(null, i, i);
        EditTextPreference p = (EditTextPreference) s.findPreference(key);
        // Types the value into the EditTextPreference field. The positive button then stores it in
        // the default SharedPreferences.
        p.getEditText().setText(value);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** M3: the options menu's Settings screen, settings dialog, system info, test connection and exit. */
    @Test
    public void optionsMenu() throws Exception {
        try (AppHost host = new AppHost("0"); DeviceStandIn other = new DeviceStandIn("127.0.0.1", 0).start()) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            // Menu item ID 1 starts SettingsActivity. The started Intent is captured and used to
            // build that screen, so the preferences are edited through the real preference UI.
            menu(a).performIdentifierAction(1, 0);
            Intent settings = shadowOf(a).getNextStartedActivity();
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
            editPref(s, "LocalPort", "" + other.getPort());
            editPref(s, "sync_frequency", "7");
            // Pausing and resuming is how MainActivity picks up the edited preferences. The test
            // then expects sync_frequency 7 and the connection line ending in ":" plus the new
            // port.
            c.pause().resume();
            assertEquals(7, a.sync_frequency);
            assertTrue(text(a, R.id.textTypeConnection).endsWith(":" + other.getPort()));

            host.device.close(); // only the device on the new port can answer
            menu(a).performIdentifierAction(R.id.buttonTestConnect, 0);
            // The version text "v 5.030" has to come from the device on the new port, since the
            // old one no longer answers.
            assertTrue(host.runUntil(() -> text(a, R.id.textVersion).equals("v 5.030"), 20000));

            menu(a).performIdentifierAction(R.id.buttonNastr, 0);
            menu(a).performIdentifierAction(R.id.buttonSystemInfo, 0);
            idle();
            // Opening system info does not dismiss the settings dialog; both are expected to be
            // showing together.
            assertTrue(a.dlgNastr.getDialog().isShowing() && a.dlgSysInfo.getDialog().isShowing());

            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            menu(a).performIdentifierAction(R.id.buttonExit, 0);
            // Answering No still finishes the activity but stops no service. Because the finishing
            // activity is not yet destroyed, its menu can be used again, and answering Yes then
            // stops HelloDistillerRemoteControlService.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(a.isFinishing());
            assertNull(app.getNextStoppedService());
            menu(a).performIdentifierAction(R.id.buttonExit, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(HelloDistillerRemoteControlService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        }
    }

    /** M4: the settings dialog shows what the device holds, its sub-dialogs write their keys, the password change is queued. */
    @Test
    public void settingsDialogWritesTheDevice() throws Exception {
        try (AppHost host = new AppHost("0")) {
            DeviceStandIn d = host.device;
            d.set(225, 0, 0);
            d.set(226, 0, 0x28); // no sound, beep at end of heat-up
            d.set(227, 0, 1);
            prefs().edit().putString("WiFiAP", "Still").putString("WiFiPass", "pass1").putString("Password", "oldpw").commit();
            MainActivity a = connected(host);
            // Waits until the activity holds the beep settings read from the device, so the sound
            // dialog opens with the device values.
            assertTrue(host.runUntil(() -> a.BeepStateProcess == 0x28 && a.BeepEndProcess == 0, 20000));

            CustomDialogEditNastr n = settingsDialog(a);
            view(n, R.id.buttonSound).performClick();
            CustomDialogSound s = (CustomDialogSound) n.dlgeditSound;
            // The dialog starts from those values: the three boxes ticked and checkBeepEnd clear.
            assertTrue(((CheckBox) view(s, R.id.checkBoxNoSound)).isChecked() && s.checkBoxRazgon.isChecked() && s.checkBeepKeyPress.isChecked());
            assertFalse(s.checkBeepEnd.isChecked());
            // Ticks checkBeepEnd and clears checkBoxRazgon. After sending, the test expects key
            // 225 at 1 and key 226 at 8, which is 0x28 with its 0x20 bit cleared.
            s.checkBeepEnd.setChecked(true);
            s.checkBoxRazgon.setChecked(false);
            press(s, AlertDialog.BUTTON_POSITIVE);

            view(n, R.id.buttonPVK).performClick();
            CustomDialogEditPVK p = (CustomDialogEditPVK) n.dlgeditPVK;
            // Flips switchNastrPressAtm, picks radioPressClose and types 1500. After sending, keys
            // 267 and 287 are expected to hold 0x10 and 1500.
            view(p, R.id.switchNastrPressAtm).performClick();
            view(p, R.id.radioPressClose).performClick();
            p.ValueBox.setText("1500");
            press(p, AlertDialog.BUTTON_POSITIVE);

            view(n, R.id.buttonTempNum).performClick();
            CustomDialogEditTempsNum t = (CustomDialogEditTempsNum) n.dlgeditTempsNum;
            // An extra idle, so that tempNumSpin is populated before a selection is made on it.
            idle();
            // Selection index 2 of the first spinner is expected to reach key 317 as the value 2.
            t.tempNumSpin[0].setSelection(2);
            press(t, AlertDialog.BUTTON_POSITIVE);

            // Captures the radioRemote label before sending and compares it afterwards, to check
            // that sending the settings leaves that label unchanged.
            String remote = ((TextView) view(n, R.id.radioRemote)).getText().toString();
            view(n, R.id.buttonSendNastr).performClick();
            assertEquals(remote, ((TextView) view(n, R.id.radioRemote)).getText().toString());
            // The sent batch is awaited as a whole, with a 40000 limit. Keys 310 and 311 take the
            // WiFiAP and WiFiPass preferences one character per slot: "Still" gives 'S' in slot 0
            // and 'l' in slot 4, and "pass1" gives 'p' and '1'.
            assertTrue(host.runUntil(() -> d.value(225, 0) == 1 && d.value(226, 0) == 8 && d.value(227, 0) == 1
                    && d.value(267, 0) == 0x10 && d.value(287, 0) == 1500 && d.value(317, 0) == 2
                    && d.value(310, 4) == 'l' && d.value(311, 4) == '1', 40000));
            assertEquals('S', d.value(310, 0));
            assertEquals('p', d.value(311, 0));

            // the password change: refused under 5 characters, else queued for the relay server
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // "a;b/c" loses its ';' and '/', which leaves "abc" of three characters. The toast
            // reports that cleaned value after textWarn4sym.
            view(n, R.id.buttonPassword).performClick();
            CustomDialogEditPassword pw = (CustomDialogEditPassword) n.dlgChangePassword;
            ((EditText) view(pw, R.id.editTextNewPassword)).setText("a;b/c");
            press(pw, AlertDialog.BUTTON_POSITIVE);
            assertEquals(a.getString(R.string.textWarn4sym) + ":abc", ShadowToast.getTextOfLatestToast());
            // The same password fragment is shown again. "ab;c,de" is cleaned to "abcde", five
            // characters, which is accepted.
            view(n, R.id.buttonPassword).performClick();
            ((EditText) view(pw, R.id.editTextNewPassword)).setText("ab;c,de");
            press(pw, AlertDialog.BUTTON_POSITIVE);
            ArrayList<String> queued = new ArrayList<>();
            // Drains every started service Intent and keeps only those whose Key extra is 1001.
            // Exactly one is expected, carrying the old password, the cleaned new one and the
            // trailing fields.
            for (Intent i; (i = app.getNextStartedService()) != null; )
                if (i.getIntExtra("Key", 0) == 1001) queued.add(i.getStringExtra("Profile"));
            assertEquals("[PASS~oldpw~abcde~1;0]", queued.toString());
        }
    }

    /** M4 rule: a new connection type is told to the device (204), saved after the recheck, and then used. */
    @Test
    public void connectionTypeSwitch() throws Exception {
        try (AppHost host = new AppHost("0");
             DeviceStandIn lan = new DeviceStandIn("127.0.0.2", host.device.getPort()).start()) {
            prefs().edit().putString("LanIP", "127.0.0.2").putString("sync_frequency_remote", "5")
                    .putInt("12043301", 2000).commit(); // a valve state the service cached from the old link
            MainActivity a = connected(host);
            CustomDialogEditNastr n = settingsDialog(a);
            view(n, R.id.radioLan).performClick();
            press(n, AlertDialog.BUTTON_POSITIVE);
            // Confirming the new type removes the cached key straight away, before any reply
            // arrives from the device.
            assertFalse(prefs().contains("12043301"));
            // the same device at two addresses: the write may leave once the new type is saved
            assertTrue(host.runUntil(() -> host.device.value(204, 0) + lan.value(204, 0) == 13
                    && "2".equals(prefs().getString("UseLocal", "")) && host.service.scanNet == -5, 15000));
            // The type is stored as the string "2" in preferences and held as the int 2 in the
            // activity. The awaited state also includes scanNet at -5 on the service.
            assertEquals(2, a.UseLocal);

            host.device.close(); // only the device on the LAN address can answer now
            a.findViewById(R.id.buttonTestConnect).performClick();
            // Reading the sensor count DeviceStandIn.SENSORS shows that a full exchange has taken
            // place over the LAN address.
            assertTrue(host.runUntil(() -> text(a, R.id.textCountDs18).equals("" + DeviceStandIn.SENSORS), 15000));
        }
    }

    /** M4 rule: settings saved to HelloDistillerSave%03d.txt under path_save (normalised) and loaded back. */
    @Test
    public void settingsFileRoundTrip() throws Exception {
        File dir = tmp.newFolder("a");
        try (AppHost host = new AppHost("0")) {
            // "dir/./b/../" normalises back to dir, so the file must land directly in it.
            // CountProfileR and R00 are the values whose round trip is checked.
            prefs().edit().putString("path_save", dir + "/./b/../").putInt("CountProfileR", 2)
                    .putString("R00", "Heads;12;34;56").putString("short", "a;b").commit();
            MainActivity a = connected(host);
            CustomDialogEditNastr n = settingsDialog(a);
            // btnSave opens dlg1. Typing 3 picks file number 3, which %03d turns into
            // HelloDistillerSave003.txt.
            view(n, R.id.btnSave).performClick();
            CustomDialogFragment f = (CustomDialogFragment) n.dlg1;
            ((EditText) view(f, R.id.editVal)).setText("3");
            press(f, AlertDialog.BUTTON_POSITIVE);
            File saved = new File(dir, "HelloDistillerSave003.txt");
            // MainActivity.path_test is a static field holding the last save or load message, so
            // the full path can be checked against it.
            assertEquals(a.getString(R.string.textSaving) + saved, MainActivity.path_test);

            // The preferences are altered after saving so that a load is visible. Loading must
            // bring back CountProfileR 2 and R00, and "short" must still be absent.
            prefs().edit().putInt("CountProfileR", 5).putString("R00", "Tails;1;2;3").remove("short").commit();
            view(n, R.id.btnLoad).performClick();
            // The load reuses the same fragment, which comes up showing the last number used, 3.
            assertEquals("3", ((EditText) view(f, R.id.editVal)).getText().toString());
            press(f, AlertDialog.BUTTON_POSITIVE);
            assertEquals(a.getString(R.string.textReading) + saved, MainActivity.path_test);
            assertEquals(2, prefs().getInt("CountProfileR", 0));
            assertEquals("Heads;12;34;56", prefs().getString("R00", ""));
            assertFalse(prefs().contains("short"));

            // a relative folder that does not exist falls back to the app's own files folder
            prefs().edit().putString("path_save", "missing").commit();
            // Calls saveNastr directly rather than through the dialog, and it reuses number 3.
            a.saveNastr();
            assertTrue(new File(a.getFilesDir(), "HelloDistillerSave003.txt").exists());
        }
    }

    /** M5: system info shows what the device reports, switches valves, tests the RCBO, clears the cache, edits the LAN address. */
    @Test
    public void systemInfo() throws Exception {
        try (AppHost host = new AppHost("2")) {
            DeviceStandIn d = host.device;
            d.set(437, 0, 870);  // maximum of sensor 1: 87.0
            d.set(424, 0, 52);   // current 5.2 A
            d.set(433, 3, 2000); // valve 4 open
            MainActivity a = connected(host);
            menu(a).performIdentifierAction(R.id.buttonSystemInfo, 0);
            CustomDialogSystemInfo s = (CustomDialogSystemInfo) a.dlgSysInfo;
            // Idles so the dialog and its text views exist before the wait reads them.
            idle();
            // The wait expects "87.0" from key 437 and "5.2A" from key 424, a voltage line made
            // from DeviceStandIn.VOLTS, and Klapana[3] ticked from slot 3 of key 433.
            assertTrue(host.runUntil(() -> s.textTemp[1].getText().toString().equals("25.0")
                    && s.textMaxTemp[1].getText().toString().equals("87.0") && s.textMaxIOut.getText().toString().equals("5.2A")
                    && s.textVoltsOut.getText().toString().equals(DeviceStandIn.VOLTS + " V") && s.Klapana[3].isChecked(), 30000));

            // Clicking the second valve box should write 2000 into slot 1 of key 433, the value
            // the setup uses for an open valve.
            s.Klapana[1].performClick();
            assertTrue(host.runUntil(() -> d.value(433, 1) == 2000, 20000));

            // The RCBO test shows as slot 32 of key 505 rising to 1 and then dropping back to 0.
            // Both waits are needed to see the whole pulse.
            view(s, R.id.buttonRCBO).performClick();
            assertTrue(host.runUntil(() -> d.value(505, 32) == 1, 10000));
            assertTrue(host.runUntil(() -> d.value(505, 32) == 0, 10000));

            // Tapping the connection line opens the activity's shared dlgEditText. The typed
            // address is saved as LanIP, and the line is rebuilt through textLanDostup with the
            // new address and the device's port.
            view(s, R.id.textTypeConnection).performClick();
            ((EditText) view(a.dlgEditText, R.id.editTextInput)).setText("127.0.0.2");
            press(a.dlgEditText, AlertDialog.BUTTON_POSITIVE);
            assertEquals("127.0.0.2", prefs().getString("LanIP", ""));
            assertEquals(String.format(a.getString(R.string.textLanDostup), "127.0.0.2", d.getPort()), text(a, R.id.textTypeConnection));
        }
    }
}
