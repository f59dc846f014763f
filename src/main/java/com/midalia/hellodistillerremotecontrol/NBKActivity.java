/*
 * Runs one Android screen of a remote-control app: it reads a device's settings and process state
 * through a background service, shows them, and sends user edits and start/stop commands back.
 * Every request goes through toStackValue, which starts HelloDistillerRemoteControlService with an
 * intent whose extras give the key, index, value and a queue mode. Replies come back through a
 * PendingIntent to onActivityResult, and ProcessResult then updates the fields, the labels and the
 * activity's own intent extras. A 125 ms timer ticks on the UI thread. It counts roughly
 * one-second periods and queues state polls whenever no reply has come within the sync period.
 * Edit dialogs return through the ok* callbacks, and those callbacks encode their writes as
 * marker-prefixed int arrays for toStackPack.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the last known value of each device key in a public field. Dialogs and profile code read
 * these fields, and ProcessResult also mirrors most of them into getIntent() extras.
 */
public class NBKActivity extends AppCompatActivity {
    //---- переменные для связи
    public String ServerIP;
    /**
     * Read from the "LocalPort" preference in onCreate and again in onResume, and sent with every
     * service request.
     */
    int ServerPort;
    public String IDDevice;
    /**
     * When 1, SetupRead and ProcessResult do nothing unless IDDevice is exactly 10 characters
     * long. It also selects which sync-frequency preference is used.
     */
    public int UseLocal;
    /**
     * Stale-data threshold in counted seconds: the timer polls once timeNoGetData exceeds it. It
     * is "sync_frequency" (default 5) in local mode and "sync_frequency_remote" (default 60)
     * otherwise.
     */
    int sync_frequency = 0;
    /**
     * Copied from each service reply. While it is above 0, the progress dialog is shown and every
     * user action is refused with a wait toast.
     */
    public int isNecess;
    public String NameParam;
    public int AndroidInit;
    public int IspRegNeed;//нужный режим
    public int IspReg;//текущий режим
    public int StateMachine;//текущее состояние ПБ
    public int Power = 0;
    int BeepStateProcess;

    public int PowerNBK = 0;
    public int MaxPressByPeriod = 0;
    public int MAX_TEMP_TSA = 0;
    public int SpeedNBKDst = 0;
    public int UprNasosNBK = 0;
    public int tempEndDistill = 0;
    public int TempDeflBegDistil = 0;
    public int tempDeflNBK = 0;
    public int time2 = 0;
    /**
     * Starting value until key 286 is read. ProcessResult also forces it back to 980 when
     * my_version is below 5026.
     */
    public int tEndNBK = 980;

    public int DispDopInfo;
    public int TimeDop1 = 0;
    boolean flNoCommand;
    /**
     * Index sent with the single-value dialog's result. It is set together with NeedAndroidKey
     * just before dlg1 opens, so okClicked knows what to write.
     */
    public int NeednPopr;
    /**
     * Key written by okClicked once dlg1 returns. Each opener of dlg1 sets it first; okClicked
     * relies on that order.
     */
    public int NeedAndroidKey;
    public int NeedAndroidValue;
    public boolean flEdit = false;
    public int StateEdit = 0;
    public int my_version;
    /**
     * Target state chosen by onClickStart or onClickStop. toChangeState reads it only after the
     * confirmation dialog's Yes button is pressed.
     */
    public int StateNext;
    public int fontProc;//процент размера шрифта
    public int wOriginal;
    public int hOriginal;
    public int wPixels;
    String typeProfile = "NBKr";
    public int UstPower = 0;
    public int U_MPX5010 = 0;
    public int U_VODA = 0;
    public int U_UROVEN = 0;
    public int U_GLV = 0;
    public int Seconds = 0;
    public int nPopr = 0;
    public int AndroidKey = 0;//с этим ключом пришла команда
    public int AndroidValue = 0;//с этим значением прошла команда
    public int FlAvtonom;
    public int NaprPeregrev = 0;
    public int AlarmMPX5010 = 0;
    public int P_MPX5010 = 0;
    public int SecTempPrev = 0;
    public int StatePrev = 0;
    public int SecondsEnd = 0;
    public int minPressNBK = 0;
    public int deltaPressNBK = 0;
    public int timePressNBK = 0;
    /**
     * Slots 1 to 5 hold the five sensor corrections. A reply for key 300 with index n lands in
     * slot n+1, and clickPoprTN writes slot n back with index n-1.
     */
    public int[] poprT = new int[]{0, 0, 0, 0, 0, 0};
    public int[] timeP = new int[16];
    // Declare our SharedPreferences
    SharedPreferences sp;
    // Declare our SharedPreferences.Editor
    public SharedPreferences.Editor ed;
    Context context;
    AlertDialog.Builder ad;
    String title;
    String message;
    String button1String, button2String;
    ProgressDialog pd;
    public int timeSession;
    public boolean flNeedWrite;
    public boolean flNeedRead;
    /**
     * Queue length reported by the service. The timer polls only when it is 0 or less, and the
     * progress dialog's buttons reset it to 0.
     */
    public int countStack;
    int waitReadWrite;
    TextView digital_clock, StrProcessName, StrEndRazgon, StrPower;
    TextView StrPowerDistill, StrEndDistill;
    TextView TextMixer;
    TextView StrTempTSA;
    TextView StrPress;
    TextView Voda;
    TextView textTempProliv;
    TextView Speed;
    /**
     * Slots 1 to 5 are filled from the reply extras temps1 to temps5. A value of 0 hides that
     * probe's label and its menu item.
     */
    public int[] temps = new int[]{0, 0, 0, 0, 0, 0};
    public int PressAtm = 760;
    public int TimePressAtm = 0;
    String IspRegName = "";
    /**
     * Only indexes 1 to 5 are bound to views in onCreate.
     */
    TextView[] textTemp = new TextView[6];
    Button btnStart, buttonPlus60, buttonMinus60;
    TextView StrPressAlarm;
    TextView textURV, textVODA, TexttempDeflNBK, textPressAtm;
    int CountFractionDist = 0;
    public int[] TempFractionDist = new int[8];
    public int[] PowerFractionDist = new int[8];
    public int[] AngleFractionDist = new int[8];
    public int[] PowerPhase = new int[]{0, 0, 0};
    public int[] KtPhase = new int[]{100, 100, 100};

    public DialogFragment dlg1, dlgNastrTEN, dlgNastrVoda, dlgNastrMixer, dlgListProfile,
            dlgNastrFraciton, dlgNastrNBK, dlgPressAtm;
    public int[] tempP = new int[16];
    /**
     * Holds time2 from the previous reply in states 6 and 7. When time2 falls below it,
     * MaxPressByPeriod is read again.
     */
    public int time2Old = 0;
    //для индикации счетчика
    int cntRefresh = 5;
    int timeRefrParam = 10;//после этого времени надо обновить параметры
    /**
     * Counts 125 ms ticks. It resets after nine ticks, so one counted "second" is about 1.125 s.
     */
    int CntTimer = 0;
    int mCurrentPeriod = 0;
    int urv_VODA = 0;
    int urv_URV = 0;
    int urv_GLV = 0;
    //таймер обновления сервиса
    Timer myTimer;
    //для ограничения выдачи сообщений на экран об отсутствии обмена с ядром
    int timeNoGetData;
    int NumProfile = 0;
    int ProcCorrPress1 = 0;
    int ProcCorrPress2 = 0;
    int tempProlivNBK = 0;
    TextView textProfile;
    boolean outToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the theme before super.onCreate so that the views inflated next use it.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_nbk);
        String sTitle, sMessage, sButtonYes, sButtonNo;
        sTitle = getString(R.string.textConfirming);
        sMessage = getString(R.string.textConfirm);
        sButtonYes = getString(R.string.textYes);
        sButtonNo = getString(R.string.textNo);
        // Get our preference manager
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Walks the layout by child position: the scroll view's first child, then that child's
        // first child, is the background panel. Reordering the XML breaks these casts.
        ScrollView scrlNBK = findViewById(R.id.linNBK);
        LinearLayout lMaing = (LinearLayout) scrlNBK.getChildAt(0);
        RelativeLayout backLayout = (RelativeLayout) lMaing.getChildAt(0);
        try {
            scrlNBK.setBackgroundColor(getResources().getColor(R.color.fones));
            if (sp.getBoolean("dark_mode", false)) {
                backLayout.setBackgroundResource(R.drawable.nbkprocess2);
            } else {
                backLayout.setBackgroundResource(R.drawable.nbkprocess1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup.LayoutParams params = backLayout.getLayoutParams();
        // The scaling values come from the launching intent. Each defaults to 100 when it is
        // absent.
        fontProc = getIntent().getIntExtra("fontProc", 100);
        wOriginal = getIntent().getIntExtra("wOriginal", 100);
        hOriginal = getIntent().getIntExtra("hOriginal", 100);
        wPixels = getIntent().getIntExtra("wPixels", 100);
        my_version = MainActivity.AndroidVersion;
        params.width = wPixels;
        // Keeps the panel at its original aspect ratio in integer math. For example, wPixels 1080,
        // hOriginal 1600 and wOriginal 800 give 1080*1600/800 = 2160.
        params.height = wPixels * hOriginal / wOriginal;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MainActivity.resizeForm(backLayout, wPixels, wOriginal, hOriginal, fontProc,
                metrics.widthPixels > metrics.heightPixels);
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) {
            IDDevice = "0";
        }
        // Must run before the profile name is looked up below, because it moves legacy entries
        // into the keys that GetNameProfile reads.
        ConvertOldProfile();//конвертируем набор шаблонов
        // Integer.parseInt throws here if the preference is not numeric; nothing in onCreate
        // catches it.
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        if (UseLocal != 1) {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        } else {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);
        //инициализация меток
        StrPower = findViewById(R.id.textPower);
        StrPowerDistill = findViewById(R.id.textPowerDistill);
        StrEndDistill = findViewById(R.id.textEndDistill);
        digital_clock = findViewById(R.id.textClock);
        textTemp[1] = findViewById(R.id.id_poprTemp01);
        textTemp[2] = findViewById(R.id.id_poprTemp02);
        textTemp[3] = findViewById(R.id.id_poprTemp03);
        textTemp[4] = findViewById(R.id.id_poprTemp04);
        textTemp[5] = findViewById(R.id.id_poprTemp05);
        StrPress = findViewById(R.id.textPress);
        StrPressAlarm = findViewById(R.id.textPressAlarm);
        StrProcessName = findViewById(R.id.textProcessName);
        StrEndRazgon = findViewById(R.id.textEndRazgon);
        TextMixer = findViewById(R.id.textViewMixer);
        textTempProliv = findViewById(R.id.textTempProliv);
        Voda = findViewById(R.id.textVoda);
        Speed = findViewById(R.id.textSpeed);
        TexttempDeflNBK = findViewById(R.id.textTempDeflNBK);
        Intent intent = getIntent();
        IspRegNeed = intent.getIntExtra("IspRegNeed", 0);
        IspRegName = intent.getStringExtra("IspRegName");
        // Create reference to the button
        btnStart = findViewById(R.id.buttonStart);
        buttonPlus60 = findViewById(R.id.buttonPlus60);
        buttonMinus60 = findViewById(R.id.buttonMinus60);
        textURV = findViewById(R.id.textURV);
        textVODA = findViewById(R.id.textVODA);
        //*******dialogs**********/
        dlg1 = new CustomDialogFragment();
        dlgNastrFraciton = new CustomDialogFractionDist();
        dlgNastrTEN = new CustomDialogEditPowerTEN();
        dlgNastrVoda = new CustomDialogEditNastrVoda();
        dlgNastrMixer = new CustomDialogEditMixer();
        dlgNastrNBK = new CustomDialogEditNBK();
        dlgPressAtm = new CustomDialogEditPress();
        // The selected profile number is stored per profile type under "ProfileNBKr".
        NumProfile = sp.getInt("Profile" + typeProfile, 0);
        textProfile = findViewById(R.id.textProfile);
        dlgListProfile = new CustomListProfile();
        // Mirrors the label text into the hint.
        textProfile.setText(String.format(getString(R.string.textProfilePp), GetNameProfile(NumProfile)));
        textProfile.setHint(textProfile.getText());
        textPressAtm = findViewById(R.id.textPressAtm);
        //***************************************************//
        countStack = 0;
        // A horizontal progress dialog counts the service queue down. The number format shows
        // done/total, and ProcessResult replaces the prefix text while it waits.
        pd = new ProgressDialog(NBKActivity.this);
        pd.setProgressPercentFormat(null);
        pd.setProgressNumberFormat(getString(R.string.textWait2) + "(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Close only clears the local queue count. Cancel also queues key 1000, the same request
        // onDestroy sends.
        pd.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.textClose), (dialog, which) -> countStack = 0);
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.textCanceled), (dialog, which) -> {
            countStack = 0;
            toStackValue(0, 0, 1000, 0, 3);
        });
        // Starting scale for the progress bar. ProcessResult raises it when the queue grows larger
        // and never lowers it.
        pd.setMax(60);
        //***************************************************//
        //загрузка данных по адресу
        SetupRead();
        //*************Таймер 125 мсек**************//
        if (myTimer == null) {
            // Created only if absent and scheduled only here. onResume does not restart it, and
            // onDestroy cancels it.
            myTimer = new Timer(); // Создаем таймер
        }
        // Fires every 125 ms on the timer's background thread. TimerMethod hands the work to the
        // UI thread, because Timer_Tick touches views and fields.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 125);
        //****************************//
        View.OnClickListener listener = v -> onClickComm(v.getId());
        // Routes all these views through onClickComm, so the key and dialog choice for each view
        // id lives in one switch shared with the options menu.
        Voda.setOnClickListener(listener);
        Speed.setOnClickListener(listener);
        buttonPlus60.setOnClickListener(listener);
        buttonMinus60.setOnClickListener(listener);
        textVODA.setOnClickListener(listener);
        textURV.setOnClickListener(listener);
        textTempProliv.setOnClickListener(listener);
        TexttempDeflNBK.setOnClickListener(listener);
        textPressAtm.setOnClickListener(listener);
        //--------------------creating dialog-------------------------
        context = this;
        // One shared confirmation dialog builder. onClickStart and onClickStop replace its message
        // before each show, and Yes always runs toChangeState with the current StateNext.
        ad = new AlertDialog.Builder(context);
        ad.setTitle(sTitle);  // заголовок
        ad.setMessage(sMessage); // сообщение
        // No is an empty handler, while cancelling (for example with Back or a tap outside) shows
        // a not-accepted toast.
        ad.setPositiveButton(sButtonYes, (dialog, arg1) -> toChangeState());
        ad.setNegativeButton(sButtonNo, (dialog, arg1) -> {
        });
        ad.setCancelable(true);
        // The builder's context field is set just above, so the toast has a context when it fires.
        ad.setOnCancelListener(dialog -> Toast.makeText(context, getString(R.string.textNoAccept), Toast.LENGTH_LONG).show());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On API 18 and below, the menu is nested as a submenu under my_menu_item. Newer versions
        // inflate op_hld directly, so every item id used later must exist in op_hld.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getMenuInflater().inflate(R.menu.v15menu, menu);
            MenuItem lastMenuItem = menu.findItem(R.id.my_menu_item);
            this.getMenuInflater().inflate(R.menu.op_hld, lastMenuItem.getSubMenu());
        } else {
            this.getMenuInflater().inflate(R.menu.op_hld, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // температуры
        MenuItem mi = menu.findItem(R.id.mTemp);
        // Builds the summary title from probes 1 to 3. Probes 1 and 2 get the current end-limit
        // text from StrEndDistill or StrEndRazgon appended, with commas turned into dots.
        mi.setTitle(String.format(getString(R.string.menuTemp), MainActivity.mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."),
                MainActivity.mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."), MainActivity.mDiv0(temps[3])));
        menu.findItem(R.id.id_Temp01).setTitle(MainActivity.mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp02).setTitle(MainActivity.mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp03).setTitle(MainActivity.mDiv0(temps[3]));
        // Shows probes 4 and 5 only when they report or carry a correction. Example: temps[5]=0,
        // poprT[5]=0 and temps[4]=215 shows item 4 and hides item 5.
        if (temps[5] != 0 || poprT[5] != 0) {
            mi.setTitle(mi.getTitle() + ", " + MainActivity.mDiv0(temps[4]) + ", " + MainActivity.mDiv0(temps[5]));
            menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
            menu.findItem(R.id.id_Temp05).setTitle(MainActivity.mDiv0(temps[5])).setVisible(true);
        } else {
            if (temps[4] != 0 || poprT[4] != 0) {
                mi.setTitle(mi.getTitle() + ", " + MainActivity.mDiv0(temps[4]));
                menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            } else {
                menu.findItem(R.id.id_Temp04).setVisible(false);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            }
        }
        // поправки к датчикам
        mi = menu.findItem(R.id.mTempPopr);
        mi.setTitle(String.format(getString(R.string.menuPopravki), MainActivity.mDiv0(poprT[1]), MainActivity.mDiv0(poprT[2]), MainActivity.mDiv0(poprT[3])));
        menu.findItem(R.id.id_poprTemp01).setTitle(MainActivity.mDiv0(poprT[1]));
        menu.findItem(R.id.id_poprTemp02).setTitle(MainActivity.mDiv0(poprT[2]));
        menu.findItem(R.id.id_poprTemp03).setTitle(MainActivity.mDiv0(poprT[3]));
        // Uses the same visibility test as the temperature block, so a correction item appears
        // exactly when its temperature item does.
        if (temps[5] != 0 || poprT[5] != 0) {
            mi.setTitle(mi.getTitle() + ", " + MainActivity.mDiv0(poprT[4]) + ", " + MainActivity.mDiv0(poprT[5]));
            menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
            menu.findItem(R.id.id_poprTemp05).setTitle(MainActivity.mDiv0(poprT[5])).setVisible(true);
        } else {
            if (temps[4] != 0 || poprT[4] != 0) {
                mi.setTitle(mi.getTitle() + ", " + MainActivity.mDiv0(poprT[4]));
                menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            } else {
                menu.findItem(R.id.id_poprTemp04).setVisible(false);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
        }
        //Уровни
        mi = menu.findItem(R.id.mLevel);
        // Each level pair is the live reading followed by its limit (U_VODA/urv_VODA and so on).
        // The limits come from keys 518, 519 and 517.
        mi.setTitle(String.format(getString(R.string.menuUroven), U_VODA, urv_VODA, U_UROVEN, urv_URV, U_GLV, urv_GLV));
        menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem), U_VODA, urv_VODA));
        menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem), U_UROVEN, urv_URV));
        menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem), U_GLV, urv_GLV));
        // кнопка старт/стоп
        mi = menu.findItem(R.id.buttonStart);
        // Copies the on-screen start button's label and enabled state, which ProcessResult sets
        // from StateMachine.
        mi.setTitle(btnStart.getText());
        mi.setEnabled(btnStart.isEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared ids are handled first. If onClickComm returns false, because of an unknown id or
        // a pending operation, the switch below still runs.
        if (onClickComm(item.getItemId())) {
            return true;
        }
        // These ids call the same handlers as the layout buttons, passing null as the view; none
        // of these handlers read it.
        switch (item.getItemId()) {
            case R.id.id_Temp02:
                onClickEndRzg(null);
                return true;
            case R.id.buttonStart:
                onClickStart(null);
                return true;
            case R.id.buttonExit:
                clickExit(null);
                return true;
            case R.id.mStop:
                onClickStop(null);
                return true;
            case R.id.mDesc:
                Toast.makeText(context, StrProcessName.getText(), Toast.LENGTH_LONG).show();
                return true;

            case R.id.id_poprTemp01:
                clickPoprT1(null);
                return true;
            case R.id.id_poprTemp02:
                clickPoprT2(null);
                return true;
            case R.id.id_poprTemp03:
                clickPoprT3(null);
                return true;
            case R.id.id_poprTemp04:
                clickPoprT4(null);
                return true;
            case R.id.id_poprTemp05:
                clickPoprT5(null);
                return true;

            case R.id.mRead:
                clickRead(null);
                return true;
            case R.id.mReadProfile:
                clickReadProfile(null);
                return true;
            case R.id.mSave:
                clickSaveProfile(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //***************************************************************************
    //обработчик таймера
    private void TimerMethod() {
        // Timer threads must not touch views, so each tick is posted to the UI thread.
        this.runOnUiThread(Timer_Tick);
    }

    //***************************************************************************
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            // Everything below runs on the UI thread. An exception from a service call is printed
            // and the next tick proceeds.
            CntTimer++;
            try {
                // After nine ticks, one counted second passes. All per-second counters advance
                // together, and timeSession stops at 0.
                if (CntTimer > 8) {
                    mCurrentPeriod++;
                    timeRefrParam++;
                    CntTimer = 0;
                    if (timeSession > 0) {
                        timeSession--;
                    } else {
                        timeSession = 0;
                    }
                    timeNoGetData++;
                    cntRefresh++;//+секунду
                }
                // cntRefresh starts at 5, so the first tick already writes "TimeLive"
                // (sync_frequency + 5). After that it is rewritten every 5 counted seconds.
                if (cntRefresh >= 5) {
                    ed = sp.edit();
                    ed.putInt("TimeLive", sync_frequency + 5);
                    ed.commit();
                    cntRefresh = 0;
                }
                // нет данных дольше периода синхронизации и очередь команд пуста
                if (timeNoGetData > sync_frequency && countStack <= 0) {
                    // Counts stale polls. On the sixth consecutive poll it also queues a one-off
                    // read of key 439 (PressAtm) with mode 1, then restarts the count.
                    TimeDop1++;
                    // Example: with sync_frequency 5, a poll happens about every 6 counted seconds
                    // without a reply, so key 439 is refreshed roughly every 36 of them.
                    if (TimeDop1 > 5) {
                        toStackValue(0, 0, 439, 0, 1);
                        TimeDop1 = 0;
                    }
                    // The key polled depends on the state: states 0 to 2 read key 405 with mode 3,
                    // states 3, 5 and 6 read key 405 with mode 1, state 4 reads key 411 with mode
                    // 3, and 100 or any other state reads key 411 with mode 1.
                    switch (StateMachine) {
                        case 0:
                        case 1:
                        case 2:
                            toStackValue(5, 0, 405, 0, 3);//запрос оставшегося времени
                            break;
                        case 100:
                            toStackValue(5, 0, 411, 0, 1);
                            break;
                        case 4:
                            toStackValue(5, 0, 411, 0, 3);
                            break;
                        case 3:
                            toStackValue(5, 0, 405, 0, 1);
                            break;
                        case 5:
                            toStackValue(5, 0, 405, 0, 1);
                            break;
                        case 6: //отбор окончен
                            toStackValue(5, 0, 405, 0, 1);
                            break;
                        default:
                            toStackValue(5, 0, 411, 0, 1);
                    }
                    // The toast is opt-in through the "outToast" preference, read in onCreate and
                    // onResume.
                    if (outToast) {
                        Toast.makeText(context, getString(R.string.textRequestStateToTime), Toast.LENGTH_LONG).show();
                    }
                    timeNoGetData = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean onClickComm(int id) {
        // While the service reports pending work, every action here is refused. Returning false
        // lets onOptionsItemSelected try its own switch.
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return false;
        }
        switch (id) {
            case R.id.textPressAtm:
                // Each dialog gets its current values as one semicolon-joined string, so their
                // order must match what the dialog parses.
                MainActivity.ShowDialog(getFragmentManager(), dlgPressAtm, PressAtm + ";" + TimePressAtm);
                break;
            case R.id.buttonPlus60:
                // Encoded as a mode-4 write (index 1, key 405, value 60), then a mode-5 switch and
                // a read of key 405. The result is toStackValue(1,1,405,60,3) followed by
                // toStackValue(0,0,405,0,3).
                toStackPack(new int[]{-4, 1, 405, 60, -5, 405});
                break;
            case R.id.buttonMinus60:
                // Same as the +60 case with value -60.
                toStackPack(new int[]{-4, 1, 405, -60, -5, 405});
                break;
            case R.id.textTempDeflNBK:
                // Sets key and index for okClicked before dlg1 opens. The trailing fields after
                // the current value are passed to the dialog unchanged.
                NeedAndroidKey = 274;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textNBK1) +
                        tempDeflNBK + ";0.1;10;-125;125");
                break;
            case R.id.textSpeed:
                // Passes six values in the order the NBK dialog returns them to okClickedSpeed.
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrNBK, SpeedNBKDst + ";" +
                        minPressNBK + ";" + deltaPressNBK + ";" + timePressNBK + ";" + UprNasosNBK +
                        ";" + tempDeflNBK);
                break;
            case R.id.textURV:
                NeedAndroidKey = 519;
                NeednPopr = 0;
                // Keys 519, 518 and 517 are the level limits that ProcessResult stores in urv_URV,
                // urv_VODA and urv_GLV.
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelURVTzp) + urv_URV + ";1;1;0;254");
                break;
            case R.id.textVODA:
                NeedAndroidKey = 518;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelVodaTzp) + urv_VODA + ";1;1;0;254");
                break;
            case R.id.textGLV:
                NeedAndroidKey = 517;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelGLVTzp) + urv_GLV + ";1;1;0;254");
                break;
            case R.id.textVoda:
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrVoda, getString(R.string.textNastrKLPTzp) + NaprPeregrev + ";" + FlAvtonom);
                break;
            case R.id.textTempProliv://Установка минимальной температуры после охладителя
                NeedAndroidKey = 529;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textNBK2) + tempProlivNBK + ";0.5;2;0;125");
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs when the confirmation dialog's Yes is pressed. It turns StateNext into a sequence of
     * writes: mode changes, the state change itself, then key 507 set to 20.
     */
    public void toChangeState() {
        if (StateNext == 1) {//старт процесса
            // For StateNext 1, writes 503=IspRegNeed, 502=0, 426=0 and 524=1, with -2 separators
            // between them. Key 524 is queued with mode 2, the rest with mode 3, as toStackPack
            // decides.
            toStackPack(new int[]{-13, 503, IspRegNeed, -2, 502, 0, -2, 426, 0, 524, 1, -2});
        }
        if (StateNext == 4) {
            // For StateNext 4, FlAvtonom>>1 selects the extra minutes. FlAvtonom 1 gives 120 for
            // key 427, while FlAvtonom 2 or 3 gives 120+60 = 180.
            toStackPack(new int[]{-13, 416, Seconds, 427, 120 + (FlAvtonom >> 1) * 60});
        }
        // StateNext 1000 writes the mode key 503 instead of the state key 502. All other targets,
        // including 1 and 4, also write 502 with the new state.
        if (StateNext != 1000) {
            toStackPack(new int[]{-13, 502, StateNext});
        } else {
            toStackPack(new int[]{-13, 503, IspRegNeed});//Выбираем режим
        }
        // Key 507 is always written with 20 last, after the state change.
        toStackPack(new int[]{-13, 507, 20});
        // For StateNext 3, three more writes follow: key 505 with index 34 and value 0, key 434
        // with 0, and key 433 with 2000.
        if (StateNext == 3) {//старт дистиллята
            toStackValue(1, 34, 505, 0, 3);
            toStackValue(1, 0, 434, 0, 3);
            toStackValue(1, 0, 433, 2000, 3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queues key 1000 before the timer stops. The request goes through startService, so it
        // still works after the activity has been destroyed.
        toStackValue(0, 0, 1000, 0, 3);//отключиться!
        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads connection settings and the poll period, since the preferences may have changed
        // while the screen was away. The timer keeps running with the new values.
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) {
            IDDevice = "0";
        }
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        if (UseLocal != 1) {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        } else {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);
        //чтение профиля
        NumProfile = sp.getInt("Profile" + typeProfile, 0);
    }

    /**
     * Sends one request: pr 0 reads and 1 writes, nP is the element index, Key and Value are the
     * item, and Time is the queue mode. createPendingResult with request code 1 makes the
     * service's reply arrive in onActivityResult.
     */
    public void toStackValue(int pr, int nP, int Key, int Value, int Time) {
        try {
            // A new PendingIntent is created for each call. Every request carries IspRegNeed and
            // the current connection values.
            PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);
            Intent sIntent = new Intent(this, HelloDistillerRemoteControlService.class);
            sIntent.putExtra("ServerIP", ServerIP);
            sIntent.putExtra("ServerPort", ServerPort);
            sIntent.putExtra("IDDevice", IDDevice);
            sIntent.putExtra("pr", pr);//0 - прочитать, 1 - записать
            sIntent.putExtra("nPopr", nP);//номер значения
            sIntent.putExtra("Key", Key);//ключ значения
            sIntent.putExtra("Value", Value);
            sIntent.putExtra("Time", Time);
            sIntent.putExtra("IspReg", IspRegNeed);
            sIntent.putExtra("pendingIntent", pendingIntent);
            // Any failure to start the service is printed and swallowed, so callers never see it.
            startService(sIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the five-argument form, plus a "Profile" string extra.
     */
    public void toStackValue(int pr, int nP, int Key, int Value, int Time, String pProfile) {
        try {
            PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);
            Intent sIntent = new Intent(this, HelloDistillerRemoteControlService.class);
            sIntent.putExtra("ServerIP", ServerIP);
            sIntent.putExtra("ServerPort", ServerPort);
            sIntent.putExtra("IDDevice", IDDevice);
            sIntent.putExtra("pr", pr);
            sIntent.putExtra("nPopr", nP);//номер значения
            sIntent.putExtra("Key", Key);
            sIntent.putExtra("Value", Value);
            sIntent.putExtra("Time", Time);
            sIntent.putExtra("IspReg", IspRegNeed);
            sIntent.putExtra("Profile", pProfile);
            sIntent.putExtra("pendingIntent", pendingIntent);
            startService(sIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a compact command array. Negative markers switch the mode: -5 reads keys, -11 reads
     * (index, key) pairs, -13 writes (key, value) pairs with mode 3, or mode 2 for key 524, and -4
     * writes (index, key, value) triples. -2 and -3 queue bare mode-1 and mode-2 entries.
     */
    public void toStackPack(int[] SendMsg) {//команды меняют логический флаг или команды ядру
        // Time - текущий режим разбора пакета, сохраняется до следующего маркера
        int Time = 0;
        int nPopr = 0;
        // The mode persists across elements until the next marker, so pairs or triples can follow
        // one marker back to back.
        for (int i = 0; i < SendMsg.length; i++) {
            // -1 takes the next element as a mode when it is below 7, then skips one more element.
            // The element after that is processed with the chosen mode.
            if (SendMsg[i] == -1) {
                i++;
                if (SendMsg[i] < 7) {
                    Time = SendMsg[i];
                }
                i++;
            } else {
                // -2 and -3 queue a bare entry (key 0) and keep the current mode. They do not
                // consume an operand.
                if (SendMsg[i] == -2) {
                    toStackValue(0, 0, 0, 0, 1);
                    continue;
                }
                if (SendMsg[i] == -3) {
                    toStackValue(0, 0, 0, 0, 2);
                    continue;
                }
                // Each mode marker also steps i, so the first operand is read on this same pass.
                // After -13, for example, i already points at the key.
                if (SendMsg[i] == -4) {
                    Time = 4;
                    i++;
                } else if (SendMsg[i] == -5) {
                    Time = 0;
                    i++;
                } else if (SendMsg[i] == -13) {//флаг и команда ядру
                    Time = 3;
                    i++;
                } else if (SendMsg[i] == -11) {
                    Time = 1;
                    i++;
                }
            }
            // Stops when a marker is the last element and has nothing after it.
            if (i >= SendMsg.length) {
                break;
            }
            // Example: {-5, 254, 411} gives toStackValue(0,0,254,0,3) and then
            // toStackValue(0,0,411,0,3).
            if (Time == 0) {
                toStackValue(0, 0, SendMsg[i], 0, 3);
            } else if (Time == 1) {
                nPopr = SendMsg[i];
                i++;
                toStackValue(0, nPopr, SendMsg[i], 0, 3);
            } else if (Time == 3) {//записываем команду ядру и флаг, что надо уточнить значение
                int Key = SendMsg[i];
                ++i;
                int Value = SendMsg[i];
                // Key 524 is the only write queued with mode 2; every other mode-3 pair uses 3.
                toStackValue(1, 0, Key, Value, Key == 524 ? 2 : 3);
            } else if (Time == 4) {//записываем команду ядру и флаг, что надо уточнить значение
                nPopr = SendMsg[i];
                ++i;
                int Key = SendMsg[i];
                ++i;
                int Value = SendMsg[i];
                toStackValue(1, nPopr, Key, Value, 3);
            }
        }
    }

    /**
     * Queues reads for every value this screen shows or edits. Replies arrive one by one in
     * ProcessResult, which stores each by its AndroidKey.
     */
    public void SetupRead() {//включает все параметры на чтение
        // Same guard as ProcessResult: in local mode without a 10-character device id, nothing is
        // requested.
        if (UseLocal == 1 && IDDevice.length() != 10) {
            return;
        }
        TimeDop1 = 0;
        toStackValue(0, 0, 201, 0, 3);
        toStackValue(0, 0, 254, 0, 3);//Мощность для ННК
        toStackValue(0, 0, 411, 0, 3);//скорость отбора
        toStackValue(0, 0, 264, 0, 3);//Давление для запуска процесса
        toStackValue(0, 0, 265, 0, 3);//Давление перехода на следующую скорость отбора
        toStackValue(0, 0, 266, 0, 3);//Время для перехода на следующую скорость отбора
        toStackValue(0, 0, 246, 0, 3);//Алрам по давлению
        toStackValue(0, 0, 221, 0, 3);
        toStackValue(0, 0, 253, 0, 3);
        toStackValue(0, 0, 300, 0, 3);
        toStackValue(0, 1, 300, 0, 3);
        toStackValue(0, 2, 300, 0, 3);
        toStackValue(0, 3, 300, 0, 3);
        toStackValue(0, 4, 300, 0, 3);
        toStackValue(0, 0, 314, 0, 3);//PowerPhase
        toStackValue(0, 1, 314, 0, 3);//PowerPhase
        toStackValue(0, 2, 314, 0, 3);//PowerPhase
        toStackValue(0, 0, 315, 0, 3);//KtPhase
        toStackValue(0, 1, 315, 0, 3);//KtPhase
        toStackValue(0, 2, 315, 0, 3);//KtPhase
        toStackValue(0, 0, 247, 0, 3);
        toStackValue(0, 0, 231, 0, 3);
        toStackValue(0, 0, 302, 0, 3);//tempP
        toStackValue(0, 0, 3021, 0, 3);//timeP
        toStackValue(0, 0, 405, 0, 3);//time2
        toStackValue(0, 0, 403, 0, 3);//MaxPressByPeriod
        toStackValue(0, 0, 267, 0, 3);//UprNasosNBK
        toStackValue(0, 0, 226, 0, 3);//BeepStateProcess
        toStackValue(0, 0, 517, 0, 3);
        toStackValue(0, 0, 518, 0, 3);
        toStackValue(0, 0, 519, 0, 3);
        toStackValue(0, 0, 529, 0, 3);//tempProlivNBK
        toStackValue(0, 0, 274, 0, 3);//tempDeflNBK
        toStackValue(0, 0, 439, 0, 3);//PressAtm
        toStackValue(0, 0, 277, 0, 3);//TimePressAtm
        toStackValue(0, 0, 283, 0, 3);//ProcCorrPress1
        toStackValue(0, 0, 284, 0, 3);//ProcCorrPress2
        toStackValue(0, 0, 286, 0, 3);//tEndNBK
        toStackValue(0, 0, 257, 0, 3);//CountFractionDist
        // Reads all 8 fraction slots for keys 312, 3121 and 3122, which is 24 requests, matching
        // the arrays sized 8.
        for (int f = 0; f < 8; f++) {
            toStackValue(0, f, 312, 0, 3);//TempFractionDist[f]
            toStackValue(0, f, 3121, 0, 3);//PowerFractionDist[f]
            toStackValue(0, f, 3122, 0, 3);//AngleFractionDist[f]
        }
    }

    /**
     * Handles one service reply. It first updates the queue and progress state, then stores the
     * value for AndroidKey, then redraws every label from the fields.
     */
    protected void ProcessResult(Intent intent) {// обработка ответа сервиса
        if (UseLocal == 1 && IDDevice.length() != 10) return;
        try {
            // noRead values 0 and 2 do not count as fresh data, so timeNoGetData keeps growing and
            // the timer's poll still fires.
            int noRead = intent.getIntExtra("noRead", 0);
            if (noRead != 0 && noRead != 2) timeNoGetData = 0;
            AndroidKey = intent.getIntExtra("AndroidKey", 0);
            //Освежаем данные
            countStack = intent.getIntExtra("countStack", 0);
            // Progress example: max 60 and countStack 45 show 15 of 60. A countStack of 80 first
            // raises the max to 80.
            isNecess = intent.getIntExtra("isNecess", 0);
            // When no work is pending, the dialog is dismissed on every reply.
            if (isNecess == 0) {
                pd.dismiss();
            } else {
                String sRelax = getString(R.string.textWait2);
                // The max only grows here, so the bar stays on the larger scale for the rest of
                // the session.
                if (countStack > pd.getMax()) {
                    pd.setMax(countStack);
                }
                pd.setProgress(pd.getMax() - countStack);
                if (MainActivity.AndroidVersion != 0) {
                    if (AndroidKey != 0) {
                        sRelax = MainActivity.getTextByAndroidKey(AndroidKey);
                    }
                }
                pd.setProgressNumberFormat(sRelax + "(%1$d/%2$d)");
                pd.show();
            }
            //--------------------------------------------------------------------------------------
            if (AndroidKey == 1001) {
                // Key 1001 carries a profile list reply. It goes straight to the profile dialog,
                // and the method returns before any state field or label is touched.
                getIntent().putExtra("Profile", intent.getStringExtra("Profile"));
                dlgListProfile.onActivityResult(RESULT_OK, RESULT_OK, intent);
                return;
            }
            // Each getIntExtra falls back to the current value, so a reply that lacks an extra
            // keeps the last known value.
            AndroidInit = intent.getIntExtra("AndroidInit", AndroidInit);
            IspReg = intent.getIntExtra("IspReg", IspReg);
            StateMachine = intent.getIntExtra("StateMachine", StateMachine);
            DispDopInfo = intent.getIntExtra("DispDopInfo", DispDopInfo);
            temps[1] = intent.getIntExtra("temps1", temps[1]);
            temps[2] = intent.getIntExtra("temps2", temps[2]);
            temps[3] = intent.getIntExtra("temps3", temps[3]);
            temps[4] = intent.getIntExtra("temps4", temps[4]);
            temps[5] = intent.getIntExtra("temps5", temps[5]);
            UstPower = intent.getIntExtra("UstPower", UstPower);
            U_MPX5010 = intent.getIntExtra("U_MPX5010", U_MPX5010);
            U_VODA = intent.getIntExtra("U_VODA", U_VODA);
            U_UROVEN = intent.getIntExtra("U_UROVEN", U_UROVEN);
            U_GLV = intent.getIntExtra("U_GLV", U_GLV);
            Seconds = intent.getIntExtra("Seconds", Seconds);
            // nPopr and AndroidValue default to 0 instead of their previous values, so a reply
            // without them reads as index 0 and value 0.
            nPopr = intent.getIntExtra("nPopr", 0);
            AndroidValue = intent.getIntExtra("AndroidValue", 0);
            // Stores the value for the key just answered, and mostly also in getIntent() extras.
            // Dialogs and okClickedPressAtm read those extras back. Keys not listed only refresh
            // the generic fields above.
            switch (AndroidKey) {
                case 201:
                    Power = AndroidValue;
                    getIntent().putExtra("Power", Power);
                    break;
                case 221:
                    TempDeflBegDistil = AndroidValue;
                    getIntent().putExtra("TempDeflBegDistil", TempDeflBegDistil);
                    break;
                case 226:
                    // The char cast keeps the low 16 bits as an unsigned value, so -1 would become
                    // 65535.
                    BeepStateProcess = (char) AndroidValue;
                    getIntent().putExtra("BeepStateProcess", BeepStateProcess);
                    break;
                case 231:
                    NaprPeregrev = AndroidValue;
                    getIntent().putExtra("NaprPeregrev", NaprPeregrev);
                    break;
                case 246:
                    AlarmMPX5010 = AndroidValue;
                    getIntent().putExtra("AlarmMPX5010", AlarmMPX5010);
                    break;
                case 247:
                    FlAvtonom = AndroidValue;
                    getIntent().putExtra("FlAvtonom", FlAvtonom);
                    break;
                case 253:
                    P_MPX5010 = AndroidValue;
                    getIntent().putExtra("P_MPX5010", P_MPX5010);
                    break;
                case 254:
                    PowerNBK = AndroidValue;
                    getIntent().putExtra("PowerNBK", PowerNBK);
                    break;
                case 257:
                    CountFractionDist = AndroidValue;
                    getIntent().putExtra("CountFractionDist", CountFractionDist);
                    break;
                case 264:
                    minPressNBK = AndroidValue;
                    getIntent().putExtra("minPressNBK", minPressNBK);
                    break;
                case 265:
                    deltaPressNBK = AndroidValue;
                    getIntent().putExtra("deltaPressNBK", deltaPressNBK);
                    break;
                case 266:
                    timePressNBK = AndroidValue;
                    getIntent().putExtra("timePressNBK", timePressNBK);
                    break;
                case 267:
                    UprNasosNBK = AndroidValue;
                    getIntent().putExtra("UprNasosNBK", UprNasosNBK);
                    break;
                case 274:
                    tempDeflNBK = AndroidValue;
                    getIntent().putExtra("tempDeflNBK", tempDeflNBK);
                    break;
                case 277:
                    TimePressAtm = AndroidValue;
                    getIntent().putExtra("TimePressAtm", TimePressAtm);
                    break;
                case 283:
                    ProcCorrPress1 = AndroidValue;
                    getIntent().putExtra("ProcCorrPress1", ProcCorrPress1);
                    break;
                case 284:
                    ProcCorrPress2 = AndroidValue;
                    getIntent().putExtra("ProcCorrPress2", ProcCorrPress2);
                    break;
                case 285:
                    MAX_TEMP_TSA = AndroidValue;
                    getIntent().putExtra("MAX_TEMP_TSA", MAX_TEMP_TSA);
                    break;
                case 312:
                    TempFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("TempFractionDist" + nPopr, TempFractionDist[nPopr]);
                    break;
                case 3121:
                    PowerFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("PowerFractionDist" + nPopr, PowerFractionDist[nPopr]);
                    break;
                case 3122:
                    AngleFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("AngleFractionDist" + nPopr, AngleFractionDist[nPopr]);
                    break;
                case 286:
                    tEndNBK = AndroidValue;
                    // Forces the fixed value whenever the app's version number is below 5026,
                    // whatever the device sent.
                    if (my_version < 5026) {
                        tEndNBK = 980;
                    }
                    getIntent().putExtra("tEndNBK", tEndNBK);
                    break;
                case 300:
                    // Indexes 0 to 4 map to poprT slots 1 to 5. The extra is still written for any
                    // index.
                    if (nPopr >= 0 && nPopr <= 4) {
                        poprT[1 + nPopr] = AndroidValue;
                    }
                    getIntent().putExtra("poprT" + nPopr, AndroidValue);
                    break;
                case 302:
                    tempP[nPopr] = AndroidValue;
                    getIntent().putExtra("tempP" + nPopr, tempP[nPopr]);
                    break;
                case 3021:
                    timeP[nPopr] = AndroidValue;
                    getIntent().putExtra("timeP" + nPopr, timeP[nPopr]);
                    break;
                case 314:
                    if (nPopr >= 0 && nPopr <= 2) {
                        PowerPhase[nPopr] = AndroidValue;
                    }
                    getIntent().putExtra("PowerPhase" + nPopr, PowerPhase[nPopr]);
                    break;
                case 315:
                    if (nPopr >= 0 && nPopr <= 2) {
                        KtPhase[nPopr] = AndroidValue;
                    }
                    getIntent().putExtra("KtPhase" + nPopr, KtPhase[nPopr]);
                    break;
                case 403:
                    MaxPressByPeriod = AndroidValue;
                    getIntent().putExtra("MaxPressByPeriod", MaxPressByPeriod);
                    break;
                case 405:
                    time2 = AndroidValue;
                    getIntent().putExtra("time2", time2);
                    break;
                case 408:
                    // A per-phase power reply is passed straight to the TEN dialog with result
                    // code 102, together with the phase index.
                    Intent powerReply = new Intent();
                    powerReply.putExtra("PowerTEN", AndroidValue);
                    powerReply.putExtra("nPopr", nPopr);
                    dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, powerReply);
                    break;
                case 411:
                    SpeedNBKDst = AndroidValue;
                    getIntent().putExtra("SpeedNBKDst", SpeedNBKDst);
                    break;
                case 416:
                    SecTempPrev = AndroidValue;
                    getIntent().putExtra("SecTempPrev", SecTempPrev);
                    break;
                case 427:
                    SecondsEnd = AndroidValue;
                    getIntent().putExtra("SecondsEnd", SecondsEnd);
                    break;
                case 439:
                    PressAtm = AndroidValue;
                    getIntent().putExtra("PressAtm", PressAtm);
                    break;
                case 517:
                    urv_GLV = AndroidValue;
                    getIntent().putExtra("urv_GLV", urv_GLV);
                    break;
                case 518:
                    urv_VODA = AndroidValue;
                    getIntent().putExtra("urv_VODA", urv_VODA);
                    break;
                case 519:
                    urv_URV = AndroidValue;
                    getIntent().putExtra("urv_URV", urv_URV);
                    break;
                case 529:
                    tempProlivNBK = AndroidValue;
                    getIntent().putExtra("tempProlivNBK", tempProlivNBK);
                    break;
            }

            // Relabels every view on each reply, then the state switch below overrides the texts
            // that depend on the state.
            StrPower.setText("/" + Power + "W");
            StrPowerDistill.setText(Integer.toString(UstPower));
            textTemp[1].setText(MainActivity.mDiv(temps[1]));
            textTemp[2].setText(MainActivity.mDiv(temps[2]));
            textTemp[3].setText(MainActivity.mDiv(temps[3]));
            textTemp[4].setText(MainActivity.mDiv(temps[4]));
            textTemp[5].setText(MainActivity.mDiv(temps[5]));
            // Probes 4 and 5 become INVISIBLE rather than GONE, so the layout keeps their space.
            if (temps[4] == 0) {
                textTemp[4].setVisibility(View.INVISIBLE);
            } else {
                textTemp[4].setVisibility(View.VISIBLE);
            }
            if (temps[5] == 0) {
                textTemp[5].setVisibility(View.INVISIBLE);
            } else {
                textTemp[5].setVisibility(View.VISIBLE);
            }

            StrPress.setText(MainActivity.mDiv(U_MPX5010));
            StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm), (double) AlarmMPX5010 / 10));
            StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) TempDeflBegDistil / 10.)));
            Voda.setText(getString(R.string.textVodaOff));
            // Shows only the first mixer slot, tempP[0] and timeP[0]. The other 15 slots are never
            // displayed.
            TextMixer.setText(String.format(getString(R.string.textMinOfMin),tempP[0],timeP[0]));
            TextMixer.setVisibility(View.VISIBLE);
            buttonPlus60.setEnabled(false);
            buttonMinus60.setEnabled(false);
            Speed.setText(R.string.textNBK3);
            textURV.setText(MainActivity.MyFormat(U_UROVEN, 0));
            textVODA.setText(MainActivity.MyFormat(U_VODA, 0));
            textTempProliv.setText(getString(R.string.textMinimum) + ": " + MainActivity.MyFormat((double) tempProlivNBK / 2., 1));
            textPressAtm.setText(String.format(getString(R.string.textFormatAtm), PressAtm));
            // Zero or a negative value shows the fixed textNBK4 label. Otherwise the value is
            // shown in tenths, so 785 shows as 78.5.
            if (tempDeflNBK <= 0) {
                TexttempDeflNBK.setText(R.string.textNBK4);
            } else {
                TexttempDeflNBK.setText(getString(R.string.textNBKVerh) + MainActivity.MyFormat((double) tempDeflNBK / 10., 1));
            }
            // The state sets the end-limit text, the button label, the process caption and the
            // water label. The ±60 buttons are enabled only in states 5, 6 and 7.
            switch (StateMachine) {
                case 3:
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) tEndNBK / 10.)));
                    btnStart.setText(R.string.textStart);
                    StrProcessName.setText(getString(R.string.textNBK9));
                    Voda.setText(R.string.textVodaOn);
                    break;
                case 4://перегоняем ННК
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) tEndNBK / 10.)));
                    btnStart.setText(R.string.textEnded);
                    StrProcessName.setText(getString(R.string.textNBK8));
                    Voda.setText(R.string.textVodaOn);
                    // The speed is shown as SpeedNBKDst*0.8, so 25 displays as 20.0.
                    Speed.setText(String.format(getString(R.string.textNBK10), SpeedNBKDst * 8. / 10.));
                    break;
                case 5://перегоняем Main
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) (tEndNBK - 10) / 10.)));
                    btnStart.setText(R.string.textEnded);
                    StrProcessName.setText(String.format(getString(R.string.textNBK11), time2));
                    Voda.setText(R.string.textVodaOn);
                    buttonPlus60.setEnabled(true);
                    buttonMinus60.setEnabled(true);
                    Speed.setText(String.format(getString(R.string.textNBK10), SpeedNBKDst * 8. / 10.));
                    break;
                case 6: //отбор окончен
                    btnStart.setText(R.string.textEnded);
                    // Shows MaxPressByPeriod/10 and (minPressNBK*5+deltaPressNBK)/10. For example,
                    // min 20 and delta 15 give (100+15)/10 = 11.5.
                    StrProcessName.setText(String.format(getString(R.string.textNBK12), MaxPressByPeriod / 10., (minPressNBK * 5
                            + deltaPressNBK) / 10., time2));
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs(98.)));
                    Voda.setText(R.string.textVodaOn);
                    buttonPlus60.setEnabled(true);
                    buttonMinus60.setEnabled(true);
                    // A drop in time2 between replies triggers a fresh read of key 403.
                    if (time2Old > time2) {
                        time2Old = time2;
                        toStackValue(0, 0, 403, 0, 3);//MaxPressByPeriod
                    }
                    time2Old = time2;
                    break;
                case 7:
                    btnStart.setText(R.string.textEnded);
                    // Halves tempProlivNBK after adding 1, so 51 shows as 26.0, while the minimum
                    // label above shows 51/2 = 25.5.
                    StrProcessName.setText(String.format(getString(R.string.textNBK13), (tempProlivNBK + 1) / 2., time2));
                    StrEndRazgon.setText(String.format("/%.1f", (tempProlivNBK + 1.) / 2.));
                    Voda.setText(R.string.textVodaOn);
                    buttonPlus60.setEnabled(true);
                    buttonMinus60.setEnabled(true);
                    if (time2Old > time2) {
                        time2Old = time2;
                        toStackValue(0, 0, 403, 0, 3);//MaxPressByPeriod
                    }
                    time2Old = time2;
                    break;
                case 0:
                case 1:
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) TempDeflBegDistil / 10.)));
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(R.string.textNBK5);
                    break;
                case 2:
                    StrProcessName.setText(String.format(getString(R.string.textNBK6_7), Math.abs((double) TempDeflBegDistil / 10.)));
                    btnStart.setText(R.string.textNSB);
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) TempDeflBegDistil / 10.)));
                    break;
                case 100:
                    StrEndRazgon.setText(String.format("/%.1f", Math.abs((double) TempDeflBegDistil / 10.)));
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(getString(R.string.textProcessEnd));
                    break;
                default:
                    break;
            }
            digital_clock.setText(MainActivity.timeFromSeconds(Seconds));
            // A state change queues reads of the keys that depend on the state, so the new state's
            // labels get current values.
            if (StatePrev != StateMachine) {
                StatePrev = StateMachine;
                toStackPack(new int[]{-5, 254, 411, 264, 265, 221, 266, 405, 403});//включает все параметры на чтение
            }
            // Repeated after the check, so the stored state matches the current one on every path.
            StatePrev = StateMachine;
            btnStart.setEnabled(true);
            //Делаем на время пуска программы недоступной
            if (IspReg != IspRegNeed) {
                // While another mode is running, meaning the state is neither 0 nor 100, the start
                // button is disabled and the caption names the mode this screen expects.
                if (StateMachine != 0 && StateMachine != 100) {
                    btnStart.setEnabled(false);
                    StrProcessName.setText(String.format(getString(R.string.textNoCurrProccess), IspRegName));
                }
            }
            // On older APIs the menu is an overflow submenu, so it is invalidated to rebuild its
            // titles from the new values.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.invalidateOptionsMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Only result code 200 is treated as a service reply. Other results go to the superclass
        // untouched.
        if (resultCode == 200) {//сигнал обновления информации
            ProcessResult(intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Completes the single-value dialog: it writes NeedAndroidKey at index NeednPopr, then reads
     * key 200. A non-integer string makes parseInt throw before anything is queued.
     */
    public void okClicked(String s) {
        NeedAndroidValue = Integer.parseInt(s);
        toStackValue(1, NeednPopr, NeedAndroidKey, NeedAndroidValue, 3);
        // A correction write (key 300) is followed by a bare mode-2 queue entry, in the same way
        // -3 works in toStackPack.
        if (NeedAndroidKey == 300) {
            toStackValue(0, 0, 0, 0, 2);
        }
        toStackValue(0, 0, 200, 0, 3);
    }

    /**
     * Passes a dialog's reply to whichever of the water and NBK dialogs is currently attached,
     * using its tag. Both receive it when both have tags.
     */
    public void okClickedI(Intent intent) {
        if (dlgNastrVoda.getTag() != null) {
            dlgNastrVoda.onActivityResult(102, 102, intent);
        }
        if (dlgNastrNBK.getTag() != null) {
            dlgNastrNBK.onActivityResult(102, 102, intent);
        }
    }

    /**
     * Opens the heater dialog with the three phase powers, the total Power and the three phase
     * coefficients. The dialog returns them through okClickedPower.
     */
    public void InputPower(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        //обрабатываем перезапуск процесса
        if (StateMachine == 100) {
            // In state 100 it first writes 0 to key 502, before the power dialog opens.
            toStackValue(1, 0, 502, 0, 3);
        }
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrTEN, getString(R.string.textPowerTEN) +
                ";" + PowerPhase[0] + ";" + Power + ";" + PowerPhase[1] + ";" + PowerPhase[2] +
                ";" + KtPhase[0] + ";" + KtPhase[1] + ";" + KtPhase[2]);
    }

    public void InputPowerDistill(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        // Edits key 254, which ProcessResult stores in PowerNBK.
        NeedAndroidKey = 254;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPowerNBK) + PowerNBK + ";10;1;10;21000");
    }

    public void onClickTempEndDistill(View v) {
    }

    /**
     * Edits key 246, shown as AlarmMPX5010/10 on screen.
     */
    public void onClickPressAlarm(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 246;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxPressure) + AlarmMPX5010 + ";0.1;10;0;3000");
    }

    public void onClickEndRzg(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        // States 3 to 6 edit the end temperature (key 286). Other states edit key 221.
        if (StateMachine == 3 || StateMachine == 4 || StateMachine == 5 || StateMachine == 6) {
            NeedAndroidKey = 286;
            NeednPopr = 0;
            MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.tempEndNBK) + ";" + tEndNBK + ";0.1;10;25;125");
        } else {
            NeedAndroidKey = 221;
            NeednPopr = 0;
            // The sign of the current value selects the dialog's third field, 10 or -10.
            if (TempDeflBegDistil > 0) {
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.tempOkonRZG) + TempDeflBegDistil + ";0.1;10;-125;125");
            } else {
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.tempOkonRZG) + TempDeflBegDistil + ";0.1;-10;-125;125");
            }
        }
    }

    public void onClickStart(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        // Maps the state to the next state and the question: 2 to 3, 4/5/6 to 100, 0/1 to 1, 3 to
        // 4, and anything else to 1 with a restart question.
        switch (StateMachine) {
            case 2:
                message = getString(R.string.textNBK14);
                StateNext = 3;
                break;
            case 4://перегоняем ННК
            case 5://перегоняем Main
            case 6: //отбор окончен
                message = getString(R.string.textEmergencyStop);
                StateNext = 100;
                break;
            case 0:
            case 1:
                message = getString(R.string.textStartingQuestion) + IspRegName + "?";
                StateNext = 1;
                break;
            case 3:
                message = getString(R.string.textToBeginQuest);
                StateNext = 4;
                break;
            default:
                message = getString(R.string.textStartEndedProc);
                StateNext = 1;
        }
        // The builder is shared, so the message must be set before each show.
        ad.setMessage(message);
        ad.show();
    }

    public void onClickStop(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        // Always targets state 100, whatever the current state.
        StateNext = 100;
        message = getString(R.string.textEmergencyStop);
        ad.setMessage(message);
        ad.show();
    }

    public void clickExit(View v) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickPoprMPX5010(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 253;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPopravkaPress) + P_MPX5010 + ";0.1;10;-780;780");
    }

    public void clickPoprTN(int n) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 300;
        // The index sent is one less than the menu number, matching ProcessResult's poprT[1+nPopr]
        // mapping. Correction 1 is index 0.
        NeednPopr = n - 1;
        // Numbers 4 and 5, and anything above 3, share the textPfx4 label.
        String t = n == 1 ? getString(R.string.textPfx1)
                : n == 2 ? getString(R.string.textPfx2)
                : n == 3 ? getString(R.string.textPfx3) : getString(R.string.textPfx4);
        MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textPopr), n, t, poprT[n]));
    }

    public void clickPoprT1(View v) {
        clickPoprTN(1);
    }

    public void clickPoprT2(View v) {
        clickPoprTN(2);
    }

    public void clickPoprT3(View v) {
        clickPoprTN(3);
    }

    public void clickPoprT4(View v) {
        clickPoprTN(4);
    }

    public void clickPoprT5(View v) {
        clickPoprTN(5);
    }

    /**
     * Copies the fraction dialog's result into the arrays, then writes the count (key 257) and all
     * 8 slots for keys 312, 3121 and 3122. That is 25 writes in total; missing extras become 0.
     */
    public void okClickedFraction(Intent intent) {
        //Получим CountFractionDist
        CountFractionDist = intent.getIntExtra("CountFractionDist", 0);
        for (int i = 0; i < 8; i++) {
            TempFractionDist[i] = intent.getIntExtra("TempFractionDist" + i, 0);
            PowerFractionDist[i] = intent.getIntExtra("PowerFractionDist" + i, 0);
            AngleFractionDist[i] = intent.getIntExtra("AngleFractionDist" + i, 0);
        }
        // The count is written before the slots.
        toStackValue(1, 0, 257, CountFractionDist, 3);
        for (int i = 0; i < 8; i++) {
            toStackValue(1, i, 312, TempFractionDist[i], 3);
            toStackValue(1, i, 3121, PowerFractionDist[i], 3);
            toStackValue(1, i, 3122, AngleFractionDist[i], 3);
        }
    }

    /**
     * Opens the fraction dialog first, then pushes the current count and slots into it through
     * onActivityResult with code 102.
     */
    public void clickFraction(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("CountFractionDist", CountFractionDist);
        // The dialog's argument string is empty; its values arrive through the intent below.
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrFraciton, "");
        for (int i = 0; i < 8; i++) {
            intent.putExtra("TempFractionDist" + i, TempFractionDist[i]);
            intent.putExtra("PowerFractionDist" + i, PowerFractionDist[i]);
            intent.putExtra("AngleFractionDist" + i, AngleFractionDist[i]);
        }
        dlgNastrFraciton.onActivityResult(dlgNastrFraciton.getTargetRequestCode(), 102, intent);
    }

    /**
     * Stores the power dialog's result and writes it. Phase 1 uses mode -13; the rest use -4
     * triples.
     */
    public void okClickedPower(int phase1, int powerDist, int phase2, int phase3, int ktPhase1, int ktPhase2, int ktPhase3) {
        PowerPhase[0] = phase1;
        PowerPhase[1] = phase2;
        PowerPhase[2] = phase3;
        KtPhase[0] = ktPhase1;
        KtPhase[1] = ktPhase2;
        KtPhase[2] = ktPhase3;
        Power = powerDist;
        // Expands to writes 314[0]=phase1, 314[1], 314[2], 315[0..2] and finally 201=powerDist at
        // index 0. The -4 mode stays on for every triple after the first pair.
        toStackPack(new int[]{-13, 314, PowerPhase[0], -4, 1, 314, PowerPhase[1], 2, 314, PowerPhase[2], 0,
                315, KtPhase[0], 1, 315, KtPhase[1], 2, 315, KtPhase[2], 0, 201, powerDist});
    }

    public void okClickedVoda(int naprPer, int flAvt) {
        NaprPeregrev = naprPer;
        FlAvtonom = flAvt;
        // Writes key 231 and key 247 as two -13 pairs.
        toStackPack(new int[]{-13, 231, NaprPeregrev, 247, FlAvtonom});
        // Key 432 gets the opposite value: 0 when FlAvtonom is 1, otherwise 1.
        if (FlAvtonom == 1) {
            toStackValue(1, 0, 432, 0, 3);
        } else {
            toStackValue(1, 0, 432, 1, 3);
        }
    }

    public void clickMixer(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrMixer, tempP[0] + ";" + timeP[0] + ";" + BeepStateProcess);
    }

    public void okClickedMixer(int temp, int timer, int beeper, boolean flStart, boolean flStop) {
        tempP[0] = temp;
        timeP[0] = timer;
        BeepStateProcess = beeper;
        toStackPack(new int[]{-13, 302, tempP[0], 3021, timeP[0], 226, BeepStateProcess});
        // Start writes key 406 as the total minutes times 60 and key 414 as the first part times
        // 60. For example, temp 10 and timer 5 give 900 and 600.
        if (flStart) {
            // Stop sends the same 406 value with 414 set to 0. If both flags are set, start is
            // queued first and stop second.
            toStackPack(new int[]{-13, 406, 60 * (tempP[0] + timeP[0]), 414, 60 * tempP[0]});
        }
        if (flStop) {
            toStackPack(new int[]{-13, 406, 60 * (tempP[0] + timeP[0]), 414, 0});
        }
    }

    public void okClickedSpeed(int spDst, int minP, int deltaP, int tP, int uprPn, int tDfl, boolean flUpr) {
        SpeedNBKDst = spDst;
        minPressNBK = minP;
        deltaPressNBK = deltaP;
        timePressNBK = tP;
        tempDeflNBK = tDfl;
        toStackPack(new int[]{-13, 411, SpeedNBKDst, 264, minPressNBK, 265, deltaPressNBK, 266, timePressNBK, 274, tempDeflNBK});
        // The pump setting is stored and written only when the dialog marks it as changed.
        if (flUpr) {
            UprNasosNBK = uprPn;
            toStackPack(new int[]{-13, 267, UprNasosNBK});
        }
    }

    public void clickRead(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        //загрузка данных по адресу
        SetupRead();
    }

    /**
     * Writes the pressure (key 439). If flTimer is set, it also writes the timer and both
     * correction values, which are read from getIntent() extras, where ProcessResult or the dialog
     * put them.
     */
    public void okClickedPressAtm(int PressAtmV, int Timer, boolean flTimer) {
        PressAtm = PressAtmV;
        toStackPack(new int[]{-13, 439, PressAtmV});
        if (flTimer) {
            TimePressAtm = Timer;
            // A missing extra makes the correction 0, and that 0 is sent.
            ProcCorrPress1 = getIntent().getIntExtra("ProcCorrPress1", 0);
            ProcCorrPress2 = getIntent().getIntExtra("ProcCorrPress2", 0);
            toStackPack(new int[]{-13, 277, TimePressAtm, 283, ProcCorrPress1, 284, ProcCorrPress2});
        }

    }

    /**
     * Hands the profile dialog the type, the save flag, the current number and CodeProfile's
     * encoding through getIntent() extras. The dialog reads them and calls back okSaveProfile.
     */
    public void clickSaveProfile(View v) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 1);//Это будет просто запись - не чтение
        getIntent().putExtra("NumProfile", NumProfile);
        getIntent().putExtra("StringRecept", CodeProfile());
        // The prefix "NBK;1;" marks save, while clickReadProfile sends "NBK;0;".
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, "NBK;1;" + NumProfile);
    }

    /**
     * Same hand-off as save with PrEdit 0. The dialog calls back okSelProfile with the chosen
     * profile string.
     */
    public void clickReadProfile(View v) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 0);//работаем на чтение
        getIntent().putExtra("NumProfile", NumProfile);
        getIntent().putExtra("StringRecept", CodeProfile());
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, "NBK;0;" + NumProfile);
    }

    /**
     * Moves legacy entries "NBK00", "NBK01" and so on behind the existing "NBKr" entries, skipping
     * empty ones, then removes the legacy counter so this runs only once.
     */
    public void ConvertOldProfile() {
        try {
            String NameVarProfile;
            String Key;
            String savedText;
            // Example: with a legacy count of 3, two existing entries and NBK01 empty, NBK00
            // becomes NBKr02 and NBK02 becomes NBKr03, and the count becomes 4.
            int CountProfile = sp.getInt("CountProfileNBK", 0);//0-не надо конвертировать
            if (CountProfile > 0) {
                ed = sp.edit();
                ed.remove("CountProfileNBK");
                int CountProfileNow = sp.getInt("CountProfile" + typeProfile, 0);
                int NumProfile = 0;
                int NumProfileNow = 0;
                while (NumProfile < CountProfile) {
                    //Читаем сохраненный текст
                    NameVarProfile = "NBK" + String.format("%02d", NumProfile);
                    savedText = sp.getString(NameVarProfile, "");
                    ed.remove(NameVarProfile);
                    if (!savedText.isEmpty()) {
                        // The new index counts only non-empty entries, so the renumbered keys stay
                        // contiguous.
                        Key = typeProfile + String.format("%02d", CountProfileNow + NumProfileNow);
                        ed.putString(Key, savedText);
                        NumProfileNow++;
                    }
                    NumProfile++;
                }
                //Меняем количество
                ed.putInt("CountProfile" + typeProfile, CountProfileNow + NumProfileNow);
                // All removals and additions go in one commit.
                ed.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins 29 current values with ';' in a fixed order. DecodeProfile reads the same order
     * starting at field 1, so both must change together.
     */
    public String CodeProfile() {
        String StringProfile = "" + Power;
        StringProfile += ";" + PowerNBK;
        StringProfile += ";" + SpeedNBKDst;
        StringProfile += ";" + minPressNBK;
        StringProfile += ";" + deltaPressNBK;
        StringProfile += ";" + timePressNBK;
        StringProfile += ";" + AlarmMPX5010;
        StringProfile += ";" + TempDeflBegDistil;
        StringProfile += ";" + P_MPX5010;
        StringProfile += ";" + poprT[1];
        StringProfile += ";" + poprT[2];
        StringProfile += ";" + poprT[3];
        StringProfile += ";" + PowerPhase[0];
        StringProfile += ";" + tempP[0];
        StringProfile += ";" + timeP[0];
        StringProfile += ";" + UprNasosNBK;
        StringProfile += ";" + urv_GLV;
        StringProfile += ";" + urv_VODA;
        StringProfile += ";" + urv_URV;
        StringProfile += ";" + PowerPhase[1];
        StringProfile += ";" + PowerPhase[2];
        StringProfile += ";" + KtPhase[0];
        StringProfile += ";" + KtPhase[1];
        StringProfile += ";" + KtPhase[2];
        StringProfile += ";" + tempDeflNBK;
        StringProfile += ";" + NaprPeregrev;
        StringProfile += ";" + ProcCorrPress1;
        StringProfile += ";" + ProcCorrPress2;
        StringProfile += ";" + tEndNBK;
        return StringProfile;
    }

    /**
     * Parses a saved profile and pushes every value to the device in one toStackPack call.
     */
    public void DecodeProfile(String StringProfile) {
        try {
            //Отсекаем ключ старый и новый
            String[] stringsProfile = StringProfile.split(";");
            // Field 0 is skipped and values start at field 1. If a field is missing, the exception
            // is printed, the values read so far stay changed, and nothing is sent.
            int c = 1;
            Power = MainActivity.MyValueI(stringsProfile[c++]);
            PowerNBK = MainActivity.MyValueI(stringsProfile[c++]);
            SpeedNBKDst = MainActivity.MyValueI(stringsProfile[c++]);//скорость отбора жидкости
            minPressNBK = MainActivity.MyValueI(stringsProfile[c++]);
            deltaPressNBK = MainActivity.MyValueI(stringsProfile[c++]);
            timePressNBK = MainActivity.MyValueI(stringsProfile[c++]);
            AlarmMPX5010 = MainActivity.MyValueI(stringsProfile[c++]);
            TempDeflBegDistil = MainActivity.MyValueI(stringsProfile[c++]);
            P_MPX5010 = MainActivity.MyValueI(stringsProfile[c++]);
            poprT[1] = MainActivity.MyValueI(stringsProfile[c++]);
            poprT[2] = MainActivity.MyValueI(stringsProfile[c++]);
            poprT[3] = MainActivity.MyValueI(stringsProfile[c++]);
            PowerPhase[0] = MainActivity.MyValueI(stringsProfile[c++]);
            tempP[0] = MainActivity.MyValueI(stringsProfile[c++]);
            timeP[0] = MainActivity.MyValueI(stringsProfile[c++]);
            UprNasosNBK = MainActivity.MyValueI(stringsProfile[c++]);
            urv_GLV = MainActivity.MyValueI(stringsProfile[c++]);
            urv_VODA = MainActivity.MyValueI(stringsProfile[c++]);
            urv_URV = MainActivity.MyValueI(stringsProfile[c++]);
            PowerPhase[1] = MainActivity.MyValueI(stringsProfile[c++]);
            PowerPhase[2] = MainActivity.MyValueI(stringsProfile[c++]);
            KtPhase[0] = MainActivity.MyValueI(stringsProfile[c++]);
            KtPhase[1] = MainActivity.MyValueI(stringsProfile[c++]);
            KtPhase[2] = MainActivity.MyValueI(stringsProfile[c++]);
            tempDeflNBK = MainActivity.MyValueI(stringsProfile[c++]);
            NaprPeregrev = MainActivity.MyValueI(stringsProfile[c++]);
            ProcCorrPress1 = MainActivity.MyValueI(stringsProfile[c++]);
            ProcCorrPress2 = MainActivity.MyValueI(stringsProfile[c++]);
            tEndNBK = MainActivity.MyValueI(stringsProfile[c++]);
            // Writes are -13 pairs, and poprT[2] and poprT[3] switch to -4 triples. The marker
            // after poprT[3] returns to pairs, the phases again use triples, and the final -13
            // sends keys 274 to 286.
            toStackPack(new int[]{-13, 201, Power, 254, PowerNBK, 411, SpeedNBKDst, 264, minPressNBK,
                    265, deltaPressNBK, 266, timePressNBK, 246, AlarmMPX5010, 221, TempDeflBegDistil,
                    253, P_MPX5010, 300, poprT[1], -4, 1, 300, poprT[2], 2, 300, poprT[3],
                    -13, 314, PowerPhase[0], 302, tempP[0], 3021, timeP[0], 267, UprNasosNBK, 517, urv_GLV, 518, urv_VODA, 519, urv_URV,
                    -4, 1, 314, PowerPhase[1], 2, 314, PowerPhase[2], 0,
                    315, KtPhase[0], 1, 315, KtPhase[1], 2, 315, KtPhase[2], -13,
                    274, tempDeflNBK, 231, NaprPeregrev, 283, ProcCorrPress1,
                    284, ProcCorrPress2, 286, tEndNBK});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the chosen profile's name, applies its values through DecodeProfile, and stores its
     * number and name.
     */
    public void okSelProfile(int NumProfileV, String Profile, String ProfileName) {
        //Изменяем значение на табло
        NumProfile = NumProfileV;
        textProfile.setText(String.format(getString(R.string.textProfilePp), ProfileName));
        textProfile.setHint(textProfile.getText());
        try {
            // DecodeProfile catches its own errors, so the selection is still saved if parsing
            // stops early.
            DecodeProfile(Profile);
            ed = sp.edit();
            ed.putInt("Profile" + typeProfile, NumProfileV);
            ed.putString("ProfileNameS" + typeProfile, ProfileName);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving records only the number and name here; the recipe string is not written by this
     * method.
     */
    public void okSaveProfile(int NumProfileV, String StringRecept, String ProfileName) {
        //Изменяем значение на табло
        NumProfile = NumProfileV;
        textProfile.setText(String.format(getString(R.string.textProfilePp), ProfileName));
        textProfile.setHint(textProfile.getText());
        try {
            ed = sp.edit();
            ed.putInt("Profile" + typeProfile, NumProfileV);
            ed.putString("ProfileNameS" + typeProfile, ProfileName);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a profile's display name. A negative number returns the stored "ProfileNameSNBKr"
     * name. Otherwise it scans the entries and takes field 0 of the matching entry, cut at '~'. An
     * out-of-range number keeps the "not selected" text.
     */
    public String GetNameProfile(int NumProfile) {
        String NameProfile = getString(R.string.textNotSelected);
        String NameVarProfile;
        String Profile = "";
        String savedText;
        String[] mas;
        // Example: the stored entry "Mine~x;100;..." yields "Mine".
        if (NumProfile < 0) {
            NameProfile = sp.getString("ProfileNameS" + typeProfile, getString(R.string.textNotSelected));
        } else {
            //Узнаем, сколько записей
            int CountProfile = sp.getInt("CountProfile" + typeProfile, 0);
            int i = 0;
            while (i < CountProfile) {
                //Читаем сохраненный текст
                NameVarProfile = typeProfile + String.format("%02d", i);
                Profile = sp.getString(NameVarProfile, "0");
                // The padding keeps split from producing a short array when an entry is short or
                // blank.
                savedText = Profile + ";0;0;0;0";//на случай тех веток, где данных для считывания не хватает
                mas = savedText.split(";");
                // The loop keeps running over every entry after the match, but only the match sets
                // the name.
                if (i == NumProfile) {
                    mas = mas[0].split("~");
                    NameProfile = mas[0];
                }
                i++;
            }
        }
        return NameProfile;
    }
}
