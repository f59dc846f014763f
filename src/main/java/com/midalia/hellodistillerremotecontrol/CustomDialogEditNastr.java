/*
 * Shows a settings dialog for choosing how the app reaches the device (local network without
 * server, remote, home WiFi LAN or Bluetooth) and for sending device settings. Initial state
 * arrives packed in the fragment tag as semicolon-separated fields, and onResume then overwrites
 * the connection fields from shared preferences. A single click listener handles the buttons and
 * the four radios: some open child dialogs, others queue values for the device through
 * MainActivity.toStackValue. Child dialogs are given this fragment as target and return values
 * through onActivityResult. The OK button reports the chosen mode and values back through
 * MainActivity.okClickedNastr.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Dialog fragment that is also the OK button's click listener, so onClick below runs only for the
 * positive button.
 */
public class CustomDialogEditNastr extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnLinkItemSelectedListener {
        void onItemSelected(String link);
    }

    /**
     * Inflated scroll view; all view lookups go through it and it becomes the dialog's content.
     */
    private View form = null;
    DialogFragment dlg1;
    public String NameParam;
    String myTag;
    SharedPreferences sp;
    int AndroidVersion;
    /**
     * Slot number put into the save and load dialog tags; starts at 1 and is replaced by a
     * RESULT_SAVED result.
     */
    int NumSave = 1;

    Button buttonNastr, buttonTempFound, buttonRefrDisplay,
            buttonPVK, buttonSendNastr, buttonSound, buttonTempsNum, buttonLoad, buttonSave, buttonPassword, buttonRCBO;
    RadioButton radioLocal, radioBlueTooth, radioLan, radioRemote;
    TextView textStop;
    EditText Stab, ReStab;
    String Password;
    DialogFragment dlgeditSound;
    DialogFragment dlgeditTempsNum;
    DialogFragment dlgeditPVK;
    DialogFragment dlgChangePassword;
    public static final int MAX_DS18B20 = 5;
    /**
     * Sensor numbers taken from tag fields 9 to 13 and passed as a five-field tag to the
     * temperature numbers dialog.
     */
    public int[] ds1820_nums = new int[MAX_DS18B20];
    double tempReStab, tempStab;
    int NumStr;
    /**
     * The three beep flags and UprNasosNBK come from tag fields 5 to 7 and 14 and are forwarded to
     * child dialogs and okClickedNastr.
     */
    public int BeepStateProcess = 0;
    public int BeepEndProcess = 0;
    public int BeepKeyPress = 0;
    public int UprNasosNBK = 0;

    int UseLocal;
    String idDevice, LocalIP, LanIP, BluetoothName, RemoteIP, WiFiAP, WiFiPass;
    Integer LocalPort, RemotePort;


    /**
     * Puts the current address, port or Bluetooth name into each radio label through the format
     * strings; the Bluetooth label gets an empty second argument.
     */
    public void ControlValue() {
        radioLocal.setText(String.format(getString(R.string.textPrimDostup), LocalIP, LocalPort));
        radioRemote.setText(String.format(getString(R.string.textRemoteDostup), RemoteIP, RemotePort));
        radioLan.setText(String.format(getString(R.string.textLanDostup), LanIP, LocalPort));
        radioBlueTooth.setText(String.format(getString(R.string.textBluetoothDostup), BluetoothName, ""));
    }

    /**
     * Called after every listener click, at the end of setup and in onResume, so the labels always
     * show the latest fields.
     */
    public void ControlInterface() {
        ControlValue();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        ScrollView scrollView = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_edit_nastr, null, false);
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        // Scales the font percentage by the ratio of screen widths, with integer division: 100 *
        // 1080 / 720 gives 150, and an unchanged 100 skips the rescaling.
        fontProc = wPixels * fontProc / wOriginal;
        if (fontProc != 100)
            MainActivity.setFontProc(linearLayout, fontProc);
        form = scrollView;

        try {
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            NameParam = getString(R.string.textNastrDostup);
            // Appends six zero fields so a tag lacking trailing values still yields 0 for them; a
            // tag with fewer than nine fields still makes tags[14] throw, which the catch below
            // swallows, leaving later fields and views unset.
            myTag = getTag() + ";0;0;0;0;0;0";
            String[] tags = myTag.split(";");
            // Field order in the tag: access mode, local IP, local port, remote IP, remote port,
            // three beep flags, AndroidVersion, five sensor numbers, UprNasosNBK.
            UseLocal = MainActivity.MyValueI(tags[0]);
            LocalIP = tags[1];
            LocalPort = MainActivity.MyValueI(tags[2]);
            RemoteIP = tags[3];
            RemotePort = MainActivity.MyValueI(tags[4]);
            BeepStateProcess = MainActivity.MyValueI(tags[5]);
            BeepEndProcess = MainActivity.MyValueI(tags[6]);
            BeepKeyPress = MainActivity.MyValueI(tags[7]);
            AndroidVersion = MainActivity.MyValueI(tags[8]);
            ds1820_nums[0] = MainActivity.MyValueI(tags[9]);
            ds1820_nums[1] = MainActivity.MyValueI(tags[10]);
            ds1820_nums[2] = MainActivity.MyValueI(tags[11]);
            ds1820_nums[3] = MainActivity.MyValueI(tags[12]);
            ds1820_nums[4] = MainActivity.MyValueI(tags[13]);
            UprNasosNBK = MainActivity.MyValueI(tags[14]);
            BluetoothName = sp.getString("BluetoothName", "H-DISTILL");
            buttonNastr = form.findViewById(R.id.buttonNastr);
            buttonSendNastr = form.findViewById(R.id.buttonSendNastr);
            buttonSound = form.findViewById(R.id.buttonSound);
            buttonPVK = form.findViewById(R.id.buttonPVK);
            buttonTempsNum = form.findViewById(R.id.buttonTempNum);
            buttonTempFound = form.findViewById(R.id.buttonTempFound);
            buttonRefrDisplay = form.findViewById(R.id.buttonRefrDisplay);
            buttonPassword = form.findViewById(R.id.buttonPassword);
            buttonRCBO = form.findViewById(R.id.buttonRCBO);
            radioLocal = form.findViewById(R.id.radioLocal);
            radioRemote = form.findViewById(R.id.radioRemote);
            radioLan = form.findViewById(R.id.radioLan);
            radioBlueTooth = form.findViewById(R.id.radioBluetooth);
            buttonSave = form.findViewById(R.id.btnSave);
            buttonLoad = form.findViewById(R.id.btnLoad);
            // Any value other than 0 to 3 leaves every radio unchecked.
            switch (UseLocal) {
                case 0:                 //в сети без сервера
                    radioLocal.setChecked(true);
                    break;
                case 1:                 //удаленный
                    radioRemote.setChecked(true);
                    break;
                case 2:                 //в локальной сети WiFi
                    radioLan.setChecked(true);
                    break;
                case 3:                 //по Bluetooth
                    radioBlueTooth.setChecked(true);
                    break;
            }
            // AndroidVersion of 0 disables every button that talks to the device and also selects
            // the plain text dialogs below in place of the save/load and password dialogs.
            boolean isEnabled = AndroidVersion != 0;
            for (Button button : Arrays.asList(buttonSendNastr, buttonTempFound, buttonRefrDisplay,
                    buttonPVK, buttonPassword, buttonSound, buttonTempsNum, buttonRCBO
                    )) {
                button.setEnabled(isEnabled);
            }

            dlgeditSound = new CustomDialogSound();
            dlgeditTempsNum = new CustomDialogEditTempsNum();
            dlgeditPVK = new CustomDialogEditPVK();
            if (isEnabled) {
                dlg1 = new CustomDialogFragment();
                dlgChangePassword = new CustomDialogEditPassword();
            } else {
                dlg1 = new CustomDialogEditText();
                dlgChangePassword = new CustomDialogEditText();
            }
            // One listener for all buttons and radios; it switches on the view id and then
            // refreshes the labels.
            View.OnClickListener onClickListener = v -> {
                int i;
                switch (v.getId()) {
                    case R.id.buttonNastr:
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.btnSave:
                        // Save and load share dlg1 and differ only in the title string and the
                        // fourth tag field, 1 for save and 0 for load.
                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textNumSave) + NumSave + ";1;1;1;254");
                        break;
                    case R.id.btnLoad:
                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textNumLoad) + NumSave + ";1;1;0;254");
                        break;
                    case R.id.buttonSound:
                        openSound();
                        break;
                    case R.id.buttonTempNum:
                        openTempsNum();
                        break;
                    case R.id.buttonTempFound:                                                      //Автоматический поиск ДС1820
                        ((MainActivity) getActivity()).toStackValue(0, 0, 985, 105, 3); // Управление проверкой
                        break;
                    case R.id.buttonRefrDisplay:
                        ((MainActivity) getActivity()).toStackValue(0, 0, 984, 305, 3); //Управление индикацией на дисплее
                        break;
                    case R.id.buttonPVK:
                        openPVK();
                        break;
                    case R.id.buttonPassword:
                        // Reads the stored password on each click so the dialog always shows the
                        // current preference value.
                        Password = sp.getString("Password", "");
                        MainActivity.ShowDialog(getFragmentManager(), dlgChangePassword, Password);
                        break;
                    case R.id.buttonSendNastr:
                        ((MainActivity) getActivity()).toStackValue(1, 0, 230, MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60")), 3); // Период рассылки в удаленный доступ
                        if (UseLocal == 2) {                                                     //Если наш ключ - "Используемый доступ = LAN", то только IP
                            // Padding with five zero parts guarantees at least four parts after
                            // the split; commas count as dots and spaces are dropped, so 7,8,9
                            // becomes 7.8.9.0.0.0.0.0 and gives parts 7, 8, 9 and 0.
                            String ip = sp.getString("RemoteIP", "0.0.0.0").trim() + ".0.0.0.0.0";
                            ip = ip.replace(",", ".");
                            ip = ip.replace(".", ";").replace(" ", "");
                            RemotePort = MainActivity.MyValueI(sp.getString("RemotePort", "20124"));
                            String[] ipParts = ip.split(";");
                            // Each of the four parts goes out as its own value with index 0 to 3.
                            for (i = 0; i < 4; i++) {
                                ((MainActivity) getActivity()).toStackValue(1, i, 303, MainActivity.MyValueI(ipParts[i]), 3);
                            }
                        }
                        if (UseLocal == 0 || UseLocal == 3) {                                                     //Если наш ключ - "Используемый доступ = 0", или "Используемый доступ = BlueTooth", то все параметры удаленки
                            // Same address splitting as the LAN case; in these two modes the
                            // network name and password follow it.
                            String ip = sp.getString("RemoteIP", "0.0.0.0").trim() + ".0.0.0.0.0";
                            ip = ip.replace(",", ".");
                            ip = ip.replace(".", ";").replace(" ", "");
                            RemotePort = MainActivity.MyValueI(sp.getString("RemotePort", "20124"));
                            String[] ipParts = ip.split(";");
                            for (i = 0; i < 4; i++) {
                                ((MainActivity) getActivity()).toStackValue(1, i, 303, MainActivity.MyValueI(ipParts[i]), 3);
                            }
                            WiFiAP = sp.getString("WiFiAP", "A2345678901").trim();
                            WiFiPass = sp.getString("WiFiPass", "12345678901").trim();
                            idDevice = sp.getString("IDDevice", "0123456789").trim();
                            // An empty stored id is replaced by "0".
                            if (idDevice.isEmpty()) {
                                idDevice = "0";
                            }
                            // Sends the first 11 characters of the network name and password as
                            // character codes, one per index; positions past the end of a shorter
                            // string get 0.
                            for (i = 0; i < 11; i++) {
                                if (i < WiFiAP.length()) {
                                    ((MainActivity) getActivity()).toStackValue(1, i, 310, WiFiAP.charAt(i), 3);
                                } else {
                                    ((MainActivity) getActivity()).toStackValue(1, i, 310, 0, 3);
                                }
                                if (i < WiFiPass.length()) {
                                    ((MainActivity) getActivity()).toStackValue(1, i, 311, WiFiPass.charAt(i), 3);
                                } else {
                                    ((MainActivity) getActivity()).toStackValue(1, i, 311, 0, 3);
                                }
                            }// for (i = 0; i < 11; i++)
                            // When AndroidVersion is at least 433 the same encoding continues for
                            // indexes 11 to 17, so each string is sent as 18 positions in all;
                            // characters past 18 are never sent.
                            if (AndroidVersion >= 433) {
                                for (i = 11; i < 18; i++) {
                                    if (i < WiFiAP.length())
                                        ((MainActivity) getActivity()).toStackValue(1, i, 310, WiFiAP.charAt(i), 3);
                                    else
                                        ((MainActivity) getActivity()).toStackValue(1, i, 310, 0, 3);
                                    if (i < WiFiPass.length())
                                        ((MainActivity) getActivity()).toStackValue(1, i, 311, WiFiPass.charAt(i), 3);
                                    else
                                        ((MainActivity) getActivity()).toStackValue(1, i, 311, 0, 3);
                                }
                            }
                        }//if (UseLocal == 0 || UseLocal == 3) {
                        break;

                    // Unchecking the other three keeps one mode selected, which onClick relies on
                    // when it maps the radios back to UseLocal.
                    case R.id.radioLocal:
                        radioRemote.setChecked(false);
                        radioLan.setChecked(false);
                        radioBlueTooth.setChecked(false);
                        break;
                    case R.id.radioRemote:
                        radioLocal.setChecked(false);
                        radioLan.setChecked(false);
                        radioBlueTooth.setChecked(false);
                        break;
                    case R.id.radioLan:
                        radioLocal.setChecked(false);
                        radioRemote.setChecked(false);
                        radioBlueTooth.setChecked(false);
                        break;
                    case R.id.radioBluetooth:
                        radioLocal.setChecked(false);
                        radioRemote.setChecked(false);
                        radioLan.setChecked(false);
                        break;
                }
                // Runs after every case, including ids with no case.
                ControlInterface();
            };

            for (Button button : Arrays.asList(buttonNastr, buttonSendNastr, buttonSound, buttonTempsNum,
                    buttonTempFound, buttonRefrDisplay, buttonPVK, buttonLoad, buttonSave, buttonPassword)) {
                button.setOnClickListener(onClickListener);
            }
            // Radios share the listener so selecting one clears the others.
            for (RadioButton button : Arrays.asList(radioLocal, radioBlueTooth, radioLan, radioRemote)) {
                button.setOnClickListener(onClickListener);
            }

            ControlInterface();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cancel has no listener, so dismissing that way reports nothing to the activity.
        return adb.setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void openSound() {
        // Sends the three beep flags as a semicolon-separated tag; request code 1 ties the result
        // to this fragment.
        String tag = BeepStateProcess + ";" + BeepEndProcess + ";" + BeepKeyPress;
        dlgeditSound.setTargetFragment(CustomDialogEditNastr.this, 1);
        MainActivity.ShowDialog(getFragmentManager(), dlgeditSound, tag);
    }

    public void openTempsNum() {
        // The five sensor numbers go out in array order as one tag.
        String tag =
                ds1820_nums[0] + ";" + ds1820_nums[1] + ";" + ds1820_nums[2] + ";" + ds1820_nums[3] + ";" + ds1820_nums[4];
        dlgeditTempsNum.setTargetFragment(CustomDialogEditNastr.this, 1);
        MainActivity.ShowDialog(getFragmentManager(), dlgeditTempsNum, tag);
    }

    public void openPVK() {
        // The pump setting is passed alone as a decimal string.
        String tag = Integer.toString(UprNasosNBK);
        dlgeditPVK.setTargetFragment(CustomDialogEditNastr.this, 1);
        MainActivity.ShowDialog(getFragmentManager(), dlgeditPVK, tag);
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public CustomDialogEditNastr() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies tempNum0 to tempNum4 back into the array; any missing extra becomes 0.
        if (requestCode == -1) {
            for (int i = 0; i < MAX_DS18B20; i++) {
                ds1820_nums[i] = data.getIntExtra("tempNum" + i, 0);
            }
        }
        // This branch reads the three beep flags and UprNasosNBK together from one result.
        if (requestCode == MainActivity.RESULT_PVK) {
            BeepStateProcess = data.getIntExtra("BeepStateProsess", 0);
            BeepEndProcess = data.getIntExtra("BeepEndProcess", 0);
            BeepKeyPress = data.getIntExtra("BeepKeyPress", 0);
            UprNasosNBK = data.getIntExtra("UprNasosNBK", 0);
        }
        //Номер для загрузки и сохранения
        if (requestCode == MainActivity.RESULT_SAVED) {
            // A result without NumSave resets the slot to 1.
            NumSave = data.getIntExtra("NumSave", 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads mode, addresses, ports and Bluetooth name from preferences, replacing the tag
        // values; the radio checks set at creation are not changed here. A non-numeric UseLocal
        // preference makes parseInt throw.
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        LocalIP = sp.getString("LocalIP", "192.168.4.1");    //IP
        LanIP = sp.getString("LanIP", "192.168.1.2");      //IP
        LocalPort = MainActivity.MyValueI(sp.getString("LocalPort", "20123"));  //Порт
        RemoteIP = sp.getString("RemoteIP", "0.0.0.0");
        RemotePort = MainActivity.MyValueI(sp.getString("RemotePort", "20124"));
        BluetoothName = sp.getString("BluetoothName", "H-DISTILL");
        ControlInterface();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The first checked radio wins; with none checked UseLocal keeps the value from onResume
        // or the tag.
        if (radioLocal.isChecked()) UseLocal = 0;
        else if (radioRemote.isChecked()) UseLocal = 1;
        else if (radioLan.isChecked()) UseLocal = 2;
        else if (radioBlueTooth.isChecked()) UseLocal = 3;
        ((MainActivity) getActivity()).okClickedNastr(UseLocal, LocalIP, LocalPort, RemoteIP, RemotePort,
                BeepStateProcess, BeepEndProcess, BeepKeyPress);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes this dialog out of MainActivity.mForms once its view is gone, so that collection
        // no longer holds it.
        MainActivity.mForms.remove(this);
    }
}
