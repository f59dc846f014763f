/*
 * Displays a live status panel for the connected controller: process code and state, connection
 * route, five temperatures with their maxima, output current and voltage, and five toggle
 * switches. onCreateDialog scales fonts, binds the views, queues data requests through
 * refreshData, then feeds the host activity's Intent into onActivityResult so the fields fill at
 * once. Each later onActivityResult copies the extras into fields, updates the switches and pushes
 * everything to the views through ControlValue. Switch clicks go back to MainActivity as setKlapan
 * or toStackValue calls, and onDestroyView drops the dialog from MainActivity.mForms.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class CustomDialogSystemInfo extends DialogFragment implements DialogInterface.OnClickListener {

    String LocalIP, LanIP, RemoteIP;
    Integer LocalPort, RemotePort;
    public String NameParam;                    // Имя параметра

    private View form = null;
    String Value;                                // Значение параметра
    double ValueVal, ValueMax = 0, ValueMin = 0, ValueDivide, ValueAdd;             // Значение Ограничение минимум,максимум и шаг
    EditText ValueBox;
    /**
     * Status values written by onActivityResult and read by ControlValue and getTypeConnection; a
     * StateMachine of 100 forces every switch off throughout this class.
     */
    public int UseLocal, IspReg, StateMachine, DispDopInfo, AndroidInit, countStack, UstPower, U_MPX5010, U_VODA, U_UROVEN, U_GLV, Seconds, nPopr,
            AndroidKey, AndroidValue, MaxIOut;
    public String IDDevice;
    public String BluetoothName;
    /**
     * Sized 6 but indexed 1 to 5 in this class, so slot 0 is never read or written here.
     */
    public int[] temps=new int[]{0,0,0,0,0,0};
    public int[] maxTemps=new int[]{0,0,0,0,0,0};

    String myTag;
    Button btnRefresh,buttonClearCash;
    TextView[] textTemp = new TextView[6];
    TextView[] textMaxTemp = new TextView[6];
    TextView textCodeProc, textStateProc, textTypeConnection,textMaxIOut,textVoltsOut;
    /**
     * Number of switches; every switch loop and the five switch ids in onCreateDialog rely on it.
     */
    private final int MAX_KLP = 5;
    SwitchCompat[] Klapana = new SwitchCompat[MAX_KLP];

    public interface OnLinkItemSelectedListener {         // Определение интерфейса
        public void onItemSelected(String link);
    }
    /**
     * Rewrites every label from the current fields, values formatted by MainActivity.mDiv; the
     * views must already be bound by onCreateDialog or this throws.
     */
    public void ControlValue() {
        textCodeProc.setText("" + IspReg);
        textStateProc.setText("" + StateMachine);
        textMaxIOut.setText(MainActivity.mDiv(MaxIOut) + "A");
        textTemp[1].setText(MainActivity.mDiv(temps[1]));
        textTemp[2].setText(MainActivity.mDiv(temps[2]));
        textTemp[3].setText(MainActivity.mDiv(temps[3]));
        textTemp[4].setText(MainActivity.mDiv(temps[4]));
        textTemp[5].setText(MainActivity.mDiv(temps[5]));
        textMaxTemp[1].setText(MainActivity.mDiv(maxTemps[1]));
        textMaxTemp[2].setText(MainActivity.mDiv(maxTemps[2]));
        textMaxTemp[3].setText(MainActivity.mDiv(maxTemps[3]));
        textMaxTemp[4].setText(MainActivity.mDiv(maxTemps[4]));
        textMaxTemp[5].setText(MainActivity.mDiv(maxTemps[5]));
    }
    /**
     * Picks the text by UseLocal: 0 local IP and port, 1 remote, 2 LAN address with the local
     * port, 3 Bluetooth name; any other value leaves the label as it was.
     */
    public void getTypeConnection() {
        if (textTypeConnection != null) {
            if (UseLocal == 0) {
                textTypeConnection.setText(String.format(getString(R.string.textPrimDostup), LocalIP, LocalPort));
            } else if (UseLocal == 1)
                textTypeConnection.setText(String.format(getString(R.string.textRemoteDostup), RemoteIP, RemotePort));
            else if (UseLocal == 2)
                textTypeConnection.setText(String.format(getString(R.string.textLanDostup), LanIP, LocalPort));
            else if (UseLocal == 3)
                textTypeConnection.setText(String.format(getString(R.string.textBluetoothDostup), BluetoothName, ""));
        }
    }
    @Override
    public void onActivityResult(int req, int rez, Intent data) {
        super.onActivityResult(req, rez, data);
        UseLocal = data.getIntExtra("UseLocal", 0);
        LocalIP = data.getStringExtra("LocalIP").replace(" ", "");
        LanIP = data.getStringExtra("LanIP").replace(" ", "");
        LocalPort = data.getIntExtra("LocalPort", 20123);
        RemoteIP = data.getStringExtra("RemoteIP").replace(" ", "");
        RemotePort = data.getIntExtra("RemotePort", 20124);
        IDDevice = data.getStringExtra("IDDevice").trim();
        BluetoothName = data.getStringExtra("BluetoothName");
        IspReg = data.getIntExtra("IspReg", 0);
        StateMachine = data.getIntExtra("StateMachine", 0);
        // Enabled switches are locked when MainActivity is read-only; disabled ones stay disabled
        // and are only cleared in state 100.
        if (Klapana[0].isEnabled()) {
            if (((MainActivity) getActivity()).switch_readonly) {
                for (int i = 0; i < MAX_KLP; i++) {
                    Klapana[i].setEnabled(false);
                    if (StateMachine == 100) Klapana[i].setChecked(false);
                }
            }
        } else {
            if (StateMachine == 100)
                for (int i = 0; i < MAX_KLP; i++)
                    Klapana[i].setChecked(false);
        }
        // Missing extras read as 0, which the sensor count below treats as no sensor.
        temps[1]=data.getIntExtra("temps1", 0);
        temps[2]=data.getIntExtra("temps2", 0);
        temps[3]=data.getIntExtra("temps3", 0);
        temps[4]=data.getIntExtra("temps4", 0);
        temps[5]=data.getIntExtra("temps5", 0);
        maxTemps[1]=data.getIntExtra("Maxtemps1", 0);
        maxTemps[2]=data.getIntExtra("Maxtemps2", 0);
        maxTemps[3]=data.getIntExtra("Maxtemps3", 0);
        maxTemps[4]=data.getIntExtra("Maxtemps4", 0);
        maxTemps[5]=data.getIntExtra("Maxtemps5", 0);
        MaxIOut = data.getIntExtra("MaxIOut", 0);
        // This final pass sets every switch from the "Open0".."Open4" extras, or clears them all
        // in state 100, whatever the branch above did.
        if (StateMachine == 100)
            for (int i = 0; i < MAX_KLP; i++)
                Klapana[i].setChecked(false);
        else
            for (int i = 0; i < MAX_KLP; i++)
                Klapana[i].setChecked(data.getBooleanExtra("Open" + i, false));
        // A MaxVoltsOut of -1 shows "-", otherwise e.g. 24 shows "24 V"; any failure here, such as
        // no MainActivity, is silently dropped.
        try {
            int U = ((MainActivity) getActivity()).MaxVoltsOut;
            if (U==-1) textVoltsOut.setText("-");
            else textVoltsOut.setText(U + " V");
        } catch (Exception e) {}
        // Sets the activity's sensor count only while it is zero or less: with temps 1 to 5 of
        // 215, 0, 300, 0, 0 the count is 2, and if every reading is 0 nothing changes.
        try {
            if (((MainActivity) getActivity()).ds1820_devices <= 0) {
                int sensorCount = 0;
                for (int i = 1; i <= 5; i++) {
                    if (temps[i] != 0) sensorCount++;
                }
                if (sensorCount != 0) {
                    ((MainActivity) getActivity()).ds1820_devices = sensorCount;
                    ((MainActivity) getActivity()).textCountDs18.setText("" + sensorCount);
                }
            }
        } catch (Exception e) {e.printStackTrace();
        }
        ControlValue();
    }
    /**
     * Order matters: views are bound before ControlValue and listeners, and the initial
     * onActivityResult runs before getTypeConnection so the route text uses the received
     * addresses.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        ScrollView s = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.systeminfo, null, false);
        LinearLayout form00 =(LinearLayout) s.getChildAt(0);
        int wOriginal,wPixels,fontProc;
        fontProc=getActivity().getIntent().getIntExtra("fontProc",100);
        wOriginal=getActivity().getIntent().getIntExtra("wOriginal",100);
        wPixels=getActivity().getIntent().getIntExtra("wPixels",100);
        // Integer scaling by screen width: fontProc 100, wPixels 1080, wOriginal 720 gives 150, so
        // fonts grow by half; the defaults of 100 give 100 and skip the resize.
        fontProc=(fontProc*wPixels)/wOriginal;
        if (fontProc!=100) MainActivity.setFontProc(form00,fontProc);
        form = s;
        try {
            textCodeProc = form.findViewById(R.id.textCodeProc);
            textStateProc = form.findViewById(R.id.textStateProc);
            textTypeConnection = form.findViewById(R.id.textTypeConnection);
            textTemp[1] = form.findViewById(R.id.id_poprTemp01);
            textTemp[2] = form.findViewById(R.id.id_poprTemp02);
            textTemp[3] = form.findViewById(R.id.id_poprTemp03);
            textTemp[4] = form.findViewById(R.id.id_poprTemp04);
            textTemp[5] = form.findViewById(R.id.id_poprTemp05);
            textMaxTemp[1] = form.findViewById(R.id.textMaxTemp1);
            textMaxTemp[2] = form.findViewById(R.id.textMaxTemp2);
            textMaxTemp[3] = form.findViewById(R.id.textMaxTemp3);
            textMaxTemp[4] = form.findViewById(R.id.textMaxTemp4);
            textMaxTemp[5] = form.findViewById(R.id.textMaxTemp5);
            Klapana[0] = form.findViewById(R.id.switch0);
            Klapana[1] = form.findViewById(R.id.switch1);
            Klapana[2] = form.findViewById(R.id.switch2);
            Klapana[3] = form.findViewById(R.id.switch3);
            Klapana[4] = form.findViewById(R.id.switch4);
            // Switches start enabled only when MainActivity is not read-only; an already enabled
            // switch is not disabled here.
            if (!Klapana[0].isEnabled()) {
                if (!((MainActivity) getActivity()).switch_readonly) {
                    for (int i = 0; i < MAX_KLP; i++) {
                        Klapana[i].setEnabled(true);
                    }
                }
            }
            if (StateMachine == 100)
                for (int i = 0; i < MAX_KLP; i++) {
                    Klapana[i].setChecked(false);
                }
            textMaxIOut = form.findViewById(R.id.textMaxIOut);
            textVoltsOut = form.findViewById(R.id.textVoltsOut);
            // refresh
            btnRefresh = form.findViewById(R.id.buttonRefresh); // Получаем кнопку Refresh по её id
            buttonClearCash = form.findViewById(R.id.buttonClearCash); // Получаем кнопку ClearCash по её id
            ControlValue();
            // Queues 17 toStackValue requests with first argument 0: codes 424 and 425 once each,
            // then 437, 433 and 434 with second argument 0 to 4.
            refreshData();
            // Refresh and ClearCash act at once; a switch click only sets k to its index 0 to 4,
            // and other ids leave k at -1 so nothing is sent.
            View.OnClickListener oclBtn = v -> {
                int k=-1;
                switch (v.getId()) {
                    case R.id.buttonRefresh:
                        refreshData();
                        break;
                    case R.id.buttonClearCash:
                        ((MainActivity) getActivity()).clearCash();
                        break;
                    case R.id.switch0:
                        k=0;
                        break;
                    case R.id.switch1:
                        k=1;
                        break;
                    case R.id.switch2:
                        k=2;
                        break;
                    case R.id.switch3:
                        k=3;
                        break;
                    case R.id.switch4:
                        k=4;
                        break;
                }
                if (k>=0) {
                    // Outside state 100 the switch's new checked state is sent as is; in state 100
                    // the switch is forced back off and a request with code 502 is queued instead.
                    if (StateMachine != 100) {
                        ((MainActivity) getActivity()).setKlapan(Klapana[k].isChecked(), k);
                    } else {
                        // The enabled flag is saved and restored so this forced uncheck leaves the
                        // switch as enabled as it was before.
                        boolean flagOn = Klapana[k].isEnabled();
                        Klapana[k].setEnabled(false);
                        Klapana[k].setChecked(false);
                        ((MainActivity) getActivity()).toStackValue(1, 0, 502, 0, 3);
                        Klapana[k].setEnabled(flagOn);
                    }
                }
            };
            for (int i = 0; i < MAX_KLP; i++)
                Klapana[i].setOnClickListener(oclBtn);
            btnRefresh.setOnClickListener(oclBtn);
            buttonClearCash.setOnClickListener(oclBtn);
            // The activity's own Intent carries the initial status extras, so the dialog shows
            // data before any reply arrives.
            onActivityResult(0, 0, getActivity().getIntent());
            getTypeConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adb.setTitle(this.NameParam); // Имя параметра
        adb.setView(form); // Задаем форму для отображения
        // добавляем обработчики на кнопки
        adb.setPositiveButton(android.R.string.ok, this);
        return adb.create();
    }
    // Ставим в очередь запросы данных у контроллера
    public void refreshData() {
        ((MainActivity) getActivity()).toStackValue(0, 0, 424, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 0, 425, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 0, 437, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 1, 437, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 2, 437, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 3, 437, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 4, 437, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 0, 433, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 1, 433, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 2, 433, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 3, 433, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 4, 433, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 0, 434, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 1, 434, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 2, 434, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 3, 434, 0, 3);
        ((MainActivity) getActivity()).toStackValue(0, 4, 434, 0, 3);
    }

    /**
     * The OK button has no action of its own here; pressing it only closes the dialog.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
    }


    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // Метод вызывается, если диалог прерван (отменен) нажатием кнопки назад
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Unregisters from MainActivity.mForms so the activity stops holding this dialog after its
     * view is gone.
     */
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.mForms.remove(this);
    }
}
