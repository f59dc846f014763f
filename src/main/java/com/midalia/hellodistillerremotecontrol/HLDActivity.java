/*
 * Remote-controls a multi-step process on a networked controller. Each read or write of a numeric
 * key goes to HelloDistillerRemoteControlService as its own intent, and the replies come back
 * through onActivityResult with code 200 into ProcessResult, which stores the value for that key
 * and redraws every label from the current StateMachine. A 125 ms timer runs Timer_Tick on the UI
 * thread. It counts seconds, refreshes a TimeLive preference and queues a state poll whenever no
 * data has arrived for sync_frequency seconds and the service reports an empty queue. Taps open
 * dialog fragments, and their callbacks (okClicked and its variants, okSelProfile) update local
 * fields before queuing writes through the small opcode language in toStackPack. Profiles are
 * stored as semicolon-separated strings built by CodeProfile and written back to the controller by
 * DecodeProfile.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class HLDActivity  extends AppCompatActivity {

    Context context;
    /**
     * Progress dialog shown while a reply reports isNecess > 0. ProcessResult raises its maximum
     * to the largest queue count seen and fills it as the queue drains.
     */
    ProgressDialog pd;
    SharedPreferences sp;
    /**
     * Shared editor reused by the timer tick and the profile callbacks. Each user calls commit
     * right after putting values.
     */
    public SharedPreferences.Editor ed;

    /**
     * Created once in onCreate and cancelled in onDestroy. Its thread only posts Timer_Tick to the
     * UI thread, so every counter below is touched on the UI thread alone.
     */
    Timer myTimer;
    public String ServerIP;

    int ServerPort;

    /**
     * Trimmed device id, replaced with "0" when blank. When UseLocal is 1, SetupRead and
     * ProcessResult return at once unless it is exactly 10 characters long.
     */
    public String IDDevice;
    public int my_version;

    public int Power = 0;
    public int AlarmMPX5010;
    public int TempDeflBegDistil = 0;
    public int TempKipenZator = 0;

    public int PowerVarkaZerno = 0;
    public int PowerRazvZerno = 0;
    /**
     * One slot per nPopr index 0 to 2 of key 314. The power dialog string and CodeProfile use all
     * three slots.
     */
    public int[]  PowerPhase = new int[]{0, 0, 0};
    /**
     * Slots for nPopr 0 to 2 of key 315. They start at 100 until the controller answers.
     */
    public int[]  KtPhase = new int[]{100, 100, 100};


    public int time2 = 0;
    public int KtT = 0;
    public int TempHLDZatorBrog1 = 0;
    public int timeMIXER = 0;
    public int TimeDop1 = 0;
    /**
     * Sixteen slots indexed by the nPopr of key 302 replies (tempP) and key 3021 replies (timeP).
     * Only slot 0 is shown, edited or saved in a profile.
     */
    public int[] tempP = new int[]{0, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, 0,0, 0};
    public int[] timeP = new int[]{0, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, 0,0, 0};

    public int PIDTime = 0;
    /**
     * Three slots for key 309 at nPopr 0, 1 and 2. They are written together from the PID dialog
     * and from a loaded profile.
     */
    public int[] PIDTemp = new int[]{0, 0, 0};
    /**
     * Queue length last reported by the service. The timer polls only when it is 0 or less, and
     * both progress dialog buttons clear it locally.
     */
    public int countStack = 0;

    public int NaprPeregrev;
    public int FlAvtonom;
    int TimeOSHZator = 0;

    int TimeVarkaZator = 0;
    public int TempZSP;
    public int TempZSPSld;
    TextView textTempNeed;
    TextView textTemp2Need;
    TextView StrPower;
    TextView StrPressAlarm;
    TextView StrProcessName;
    TextView StrPress;
    TextView TextMixer;
    TextView textVoda;
    TextView digital_clock;
    TextView textDelta;
    TextView textPressAtm;

    int ProcCorrPress1 = 0;
    int ProcCorrPress2 = 0;

    public int fontProc;
    public int wPixels;
    public int wOriginal;
    public int hOriginal;

    /**
     * Counts 125 ms ticks. After it passes 8, which takes 9 ticks or about 1125 ms, the per-second
     * counters advance.
     */
    int CntTimer = 0;
    /**
     * Read and written as key 205. The state 14 and 15 thresholds use it divided by 20.
     */
    public int Delta = 0;
    public int Seconds = 0;
    int BeepStateProcess;
    TextView textPowerBeer;
    TextView textProfile;
    Button btnStart;
    /**
     * Process number this screen drives, taken from the launching intent. It is sent with every
     * request and compared with the IspReg the controller reports.
     */
    public int IspRegNeed = 0;
    public int IspReg;
    /**
     * Controller state copied from each reply. It chooses the labels in ProcessResult, the dialog
     * a tap opens and the key the timer polls.
     */
    public int StateMachine;
    public int DispDopInfo;
    /**
     * Target state picked by onClickStart or clickStop. toChangeState writes it only after the
     * confirmation dialog's Yes button is pressed.
     */
    public int StateNext;
    public int UstPower=0;
    public int U_MPX5010=0;
    public int U_VODA=0;
    public int U_UROVEN=0;
    public int U_GLV = 0;
    public int nPopr = 0;
    public int AndroidKey = 0;
    public int AndroidValue = 0;
    public int P_MPX5010 = 0;
    /**
     * Corrections shown in slots 1 to 5. Replies for key 300 with nPopr 0 to 4 land at nPopr + 1,
     * so slot 0 stays 0.
     */
    public int[] poprT = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Sensor readings in slots 1 to 5 from the temps1 to temps5 extras. A zero in slot 4 or 5
     * hides that sensor in both the labels and the menu.
     */
    public int[] temps = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Key 439. The timer also reads it as a link check, and it is the first value passed to the
     * pressure dialog.
     */
    public int PressAtm = 760;
    public int TimePressAtm = 0;

    String IspRegName = "";
    /**
     * Key and index that okClicked writes. Each tap handler sets both just before it opens the
     * shared numeric dialog dlg1.
     */
    public int NeedAndroidKey;
    public int NeedAndroidValue;
    public int NeednPopr;
    int timeRefrParam = 10;
    public int UseLocal;
    int mCurrentPeriod = 0;
    int timeNoGetData;
    /**
     * Slots 1 to 5 are bound in onCreate and slot 0 is never assigned. textStep and textIsp below
     * likewise use only slots 1 to 6 of 9.
     */
    TextView[] textTemp = new TextView[6];
    int NumRecept = 0;
    TextView[] textStep = new TextView[9];
    TextView[] textIsp = new TextView[9];


    DialogFragment dlg1;
    public DialogFragment dlgNastrTEN;
    public DialogFragment dlgNastrVoda;
    public DialogFragment dlgNastrMixer;
    public DialogFragment dlgEditPID;
    public DialogFragment dlgPressAtm;
    public DialogFragment dlgListProfile;
    /**
     * Copied from each reply. While it is above 0, menu items and tap handlers show a wait toast
     * and do nothing.
     */
    public int isNecess;
    public int AndroidInit;

    String message;
    AlertDialog.Builder ad;

    /**
     * Counts down once per second and stops at zero.
     */
    public int timeSession;
    public String NameParam;

    /**
     * Starts at 5, so the first timer tick already writes the TimeLive preference.
     */
    int cntRefresh = 5;

    /**
     * Seconds without data before the timer polls. It comes from sync_frequency (default 5) when
     * UseLocal is not 1, otherwise from sync_frequency_remote (default 60).
     */
    int sync_frequency = 0;
    int NumProfile = 0;
    /**
     * When true, each timed poll also shows a toast.
     */
    boolean outToast;

    /**
     * Limits read and written as keys 518, 519 and 517. The level menu pairs each with its live
     * reading U_VODA, U_UROVEN or U_GLV.
     */
    int urv_VODA = 0;
    int urv_URV = 0;
    int urv_GLV = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the first inflation already uses it.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_hld);

        String MyTitle = getString(R.string.textConfirming);
        String MyMessage = getString(R.string.textConfirm) ;

        String TextBtnYes = getString(R.string.textYes);
        String TextBtnNo = getString(R.string.textNo);

        sp = PreferenceManager.getDefaultSharedPreferences(HLDActivity.this);
        ScrollView scrollView1 = findViewById(R.id.linHLD);
        // The background layout is the first child of the scroll view's first child, which must be
        // a LinearLayout, or this cast throws before any view is wired.
        RelativeLayout backLayout = (RelativeLayout)((LinearLayout) scrollView1.getChildAt(0)).getChildAt(0);

        Boolean NightMode;
        // A failure while loading the background is only printed, so the screen still opens with
        // the default background.
        try {
            scrollView1.setBackgroundColor(getResources().getColor(R.color.fones));
            NightMode = sp.getBoolean("dark_mode", false);
            if (NightMode) {
                backLayout.setBackgroundResource(R.drawable.hldzator2);
            } else {
                backLayout.setBackgroundResource(R.drawable.hldzator1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ViewGroup.LayoutParams params = backLayout.getLayoutParams();

        // Sizes passed by the caller, each defaulting to 100 when missing.
        fontProc = getIntent().getIntExtra("fontProc", 100);
        wOriginal = getIntent().getIntExtra("wOriginal", 100);
        hOriginal = getIntent().getIntExtra("hOriginal", 100);
        wPixels = getIntent().getIntExtra("wPixels", 100);

        my_version = MainActivity.AndroidVersion;

        params.width = wPixels;
        // Keeps the artwork's aspect ratio at the new width. For example, wOriginal 100, hOriginal
        // 200 and wPixels 540 give a height of 200 * 540 / 100 = 1080. The multiply happens before
        // the integer divide, so precision is kept.
        params.height = hOriginal * wPixels / wOriginal;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // True when the display is wider than it is tall. Only resizeForm receives it.
        Boolean bVertic = metrics.widthPixels > metrics.heightPixels;
        MainActivity.resizeForm(backLayout, wPixels, wOriginal, hOriginal, fontProc, bVertic);

        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        // The port is read with MyValueI, so an empty one reads as 0.
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice =  sp.getString("IDDevice","0").trim();
        // A blank id becomes "0", so the length check in SetupRead still sees a non-empty string.
        if (IDDevice.isEmpty()) IDDevice = "0";
        NumRecept = sp.getInt("NumRecept",0);
        // Parsed with Integer.parseInt, so the stored value must be a plain integer string. There
        // is no catch here.
        UseLocal = Integer.parseInt(sp.getString("UseLocal","0"));
        // Remote mode (UseLocal 1) polls far less often by default: every 60 seconds instead of
        // every 5.
        if (UseLocal != 1)
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency","5"));
        else
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote","60"));
        outToast =  sp.getBoolean("outToast",false);

        StrPower = findViewById(R.id.textPower);
        textPowerBeer = findViewById(R.id.textPowerBeer);
        digital_clock = findViewById(R.id.textClock);
        textTemp[1] = findViewById(R.id.id_poprTemp01);
        textTemp[2] = findViewById(R.id.id_poprTemp02);
        textTemp[3] = findViewById(R.id.id_poprTemp03);
        textTemp[4] = findViewById(R.id.id_poprTemp04);
        textTemp[5] = findViewById(R.id.id_poprTemp05);
        textTempNeed = findViewById(R.id.textTempNeed);
        textTemp2Need = findViewById(R.id.textTemp2Need);

        StrProcessName = findViewById(R.id.textProcessName);
        TextMixer = findViewById(R.id.textViewMixer);
        textVoda = findViewById(R.id.textVoda);

        Intent intent1 = getIntent();
        IspRegNeed  = intent1.getIntExtra("IspRegNeed", 0);
        IspRegName = intent1.getStringExtra("IspRegName");

        StrPress =  findViewById(R.id.textPress);
        StrPressAlarm = findViewById(R.id.textPressAlarm);
        textPressAtm = findViewById(R.id.textPressAtm);

        btnStart= findViewById(R.id.buttonStart);
        dlg1 = new CustomDialogFragment();
        dlgNastrTEN = new CustomDialogEditPowerTEN();
        dlgNastrVoda = new CustomDialogEditNastrVoda();
        dlgNastrMixer = new CustomDialogEditMixer();
        dlgEditPID = new CustomDialogEditPID();
        dlgPressAtm = new CustomDialogEditPress();
        countStack = 0;
        // The profile number is stored under "Profile" + typeProfile, that is "ProfileHLDr".
        // okSelProfile and okSaveProfile write the same key.
        NumProfile = sp.getInt("Profile"+ typeProfile,0);
        textProfile = findViewById(R.id.textProfile);
        dlgListProfile = new CustomListProfile();

        textProfile.setText(String.format(getString(R.string.textProfilePp), GetNameProfile(NumProfile)));
        textProfile.setHint(textProfile.getText());

        textStep[1] = findViewById(R.id.textStep1);
        textStep[2] = findViewById(R.id.textStep2);
        textStep[3] = findViewById(R.id.textStep3);
        textStep[4] = findViewById(R.id.textStep4);
        textStep[5] = findViewById(R.id.textStep5);
        textStep[6] = findViewById(R.id.textStep6);

        textIsp[1] = findViewById(R.id.textIsp1);
        textIsp[2] = findViewById(R.id.textIsp2);
        textIsp[3] = findViewById(R.id.textIsp3);
        textIsp[4] = findViewById(R.id.textIsp4);
        textIsp[5] = findViewById(R.id.textIsp5);
        textIsp[6] = findViewById(R.id.textIsp6);
        textDelta = findViewById(R.id.textDelta);

        // One listener serves every tappable label and the start button by passing the view id to
        // onClickComm. The same ids come back through onOptionsItemSelected.
        View.OnClickListener listTextView= v -> onClickComm(v.getId());

        TextView[] clickableTexts = new TextView[]{textPressAtm, StrPower,
                TextMixer, textDelta, textPowerBeer, textTempNeed, textTemp2Need, textVoda};
        for (TextView item : clickableTexts) {
            item.setOnClickListener(listTextView);
        }

        // Only slots 1 to 5 of textTemp and 1 to 6 of textIsp are bound, so the loops must not
        // start at 0.
        for (int i = 1; i <= 5; i++) {
            textTemp[i].setOnClickListener(listTextView);
        }
        btnStart.setOnClickListener(listTextView);
        for (int i = 1; i <= 6; i++) {
            textIsp[i].setOnClickListener(listTextView);
        }

        (pd = new ProgressDialog(this)).setProgressPercentFormat(null);
        // The percent text is hidden, and the count text shows the wait label plus progress and
        // maximum. ProcessResult replaces the label with the name of the key being handled.
        pd.setProgressNumberFormat(getString(R.string.textWait2) + "(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Close only forgets the queue count locally. Cancel also queues key 1000 with Time 3, the
        // same request onDestroy sends.
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.textClose), (dialog, which) -> countStack = 0);
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.textCanceled), (dialog, which) -> {
            countStack = 0;
            toStackValue(0, 0, 1000, 0, 3);
        });
        // Initial maximum. ProcessResult raises it when a larger queue count arrives, so the bar
        // never has to run backwards.
        pd.setMax(60)  ;
        displayPause();
        // Queues the full initial read. The values arrive one by one through onActivityResult.
        SetupRead();
        //Запускаем таймер
        if (myTimer == null) {
            //Создаем новый таймер
            myTimer = new Timer();
        }
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it only hands the tick to the UI thread.
                TimerMethod();
            }
        }, 0, 125);

        // Set after the timer starts, but the first tick is posted to the UI thread and runs only
        // after onCreate returns, so context is ready by then.
        context = this;

        // A single confirmation builder is reused. onClickStart and clickStop set the message and
        // StateNext just before show, and only Yes reaches toChangeState.
        ad = new AlertDialog.Builder(context);
        ad.setTitle(MyTitle);
        ad.setMessage(MyMessage);
        ad.setPositiveButton(TextBtnYes, (dialog, which) -> {
            toChangeState();
        });
        ad.setNegativeButton(TextBtnNo, (dialog, which) -> {
            //нажал нет
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(dialog -> Toast.makeText(context, getString(R.string.textNoAccept),
                Toast.LENGTH_LONG).show() );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On API 18 and older, the process menu is nested as a submenu under my_menu_item. Newer
        // versions inflate it at the top level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getMenuInflater().inflate(R.menu.v15menu, menu);
            MenuItem itemPr = menu.findItem(R.id.my_menu_item);
            getMenuInflater().inflate(R.menu.op_hld, itemPr.getSubMenu());
        } else {
            getMenuInflater().inflate(R.menu.op_hld, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.mTemp);
        // The first three sensors always appear. The nested ifs below add sensors 4 and 5.
        menuItem.setTitle(String.format(getString(R.string.menuTemp), MainActivity.mDiv0(temps[1]),
                MainActivity.mDiv0(temps[2]), MainActivity.mDiv0(temps[3])));
        menu.findItem(R.id.id_Temp01).setTitle(MainActivity.mDiv0(temps[1]));
        menu.findItem(R.id.id_Temp02).setTitle(MainActivity.mDiv0(temps[2]));
        menu.findItem(R.id.id_Temp03).setTitle(MainActivity.mDiv0(temps[3]));
        MenuItem item;
        // The else on the later line belongs to this outer if. Sensor 5 is shown whenever its
        // reading or correction is non-zero, and then sensor 4 is shown too. Otherwise sensor 4
        // appears only if its own pair is non-zero. For example, temps[4] = 250 with all of slot 5
        // zero appends one value and hides item 05.
        if ((temps[5] == 0) && (poprT[5] == 0))
            if ((temps[4] == 0) && (poprT[4] == 0)){
                menu.findItem(R.id.id_Temp04).setVisible(false);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            } else {
                menuItem.setTitle(menuItem.getTitle() + ", " + MainActivity.mDiv0(temps[4]));
                item = menu.findItem(R.id.id_Temp04);
                item.setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
                item = menu.findItem(R.id.id_Temp05);
                item.setVisible(false);
            }
        else {
            menuItem.setTitle(menuItem.getTitle() + ", " + MainActivity.mDiv0(temps[4]) + ", " + MainActivity.mDiv0(temps[5]));
            item = menu.findItem(R.id.id_Temp04);
            item.setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
            item = menu.findItem(R.id.id_Temp05);
            item.setTitle(MainActivity.mDiv0(temps[5])).setVisible(true);
        }

        menuItem = menu.findItem(R.id.mTempPopr);
        menuItem.setTitle(String.format(getString(R.string.menuPopravki), MainActivity.mDiv0(poprT[1]),
                MainActivity.mDiv0(poprT[2]), MainActivity.mDiv0(poprT[3])));
        menu.findItem(R.id.id_poprTemp01).setTitle(MainActivity.mDiv0(poprT[1]));
        menu.findItem(R.id.id_poprTemp02).setTitle(MainActivity.mDiv0(poprT[2]));
        menu.findItem(R.id.id_poprTemp03).setTitle(MainActivity.mDiv0(poprT[3]));
        // The same visibility rule applied to the corrections submenu, driven by the same temps
        // and poprT slots, so both submenus always agree.
        if ((temps[5] == 0) && (poprT[5] == 0))
            if ((temps[4] == 0) && (poprT[4] == 0)){
                menu.findItem(R.id.id_poprTemp04).setVisible(false);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            } else {
                menuItem.setTitle(menuItem.getTitle() + ", " + MainActivity.mDiv0(poprT[4]));
                    menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                    menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
        else {
            menuItem.setTitle(menuItem.getTitle() + ", " + MainActivity.mDiv0(poprT[4]) + ", " + MainActivity.mDiv0(poprT[5]));
                menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                menu.findItem(R.id.id_poprTemp05).setTitle(MainActivity.mDiv0(poprT[5])).setVisible(true);
        }

        menuItem = menu.findItem(R.id.mLevel);
        // Each level line pairs a live reading with its stored limit: water, level and head, in
        // that order.
        menuItem.setTitle(String.format(getString(R.string.menuUroven), U_VODA, urv_VODA, U_UROVEN, urv_URV, U_GLV, urv_GLV));
        menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem), U_VODA, urv_VODA));
        menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem), U_UROVEN, urv_URV));
        menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem), U_GLV, urv_GLV));

        menuItem = menu.findItem(R.id.buttonStart);
        // Mirrors the on-screen start button so the menu entry shows the same action and is
        // disabled in the same states.
        menuItem.setTitle(btnStart.getText());
        menuItem.setEnabled(btnStart.isEnabled());

        menuItem = menu.findItem(R.id.mPowerRect);
        menuItem.setTitle(String.format(getString(R.string.textPowerWatt), PowerVarkaZerno));
        menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.mPowerHeads);
        menuItem.setTitle(String.format(getString(R.string.txtPowerBoiling), PowerRazvZerno));
        menuItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // если идет процесс, то блокируем
        if (isNecess > 0){
            MainActivity.waitToast(context);
            return false;
        }
        // Ids shared with the on-screen labels are handled first. Only ids onClickComm does not
        // know fall through to the checks below.
        if (onClickComm(item.getItemId())) return true;
        int itemId = item.getItemId();
        if (itemId == R.id.buttonExit) {
            clickExit(null);
            return true;
        } else if (itemId == R.id.mRead) {
            clickRead(null);
            return true;
        } else if (itemId == R.id.mStop) {
            clickStop(null);
            return true;
        } else if (itemId == R.id.mReadProfile) {
            clickReadProfile(null);
            return true;
        } else if (itemId == R.id.mSave) {
            clickSaveProfile(null);
            return true;
        } else if (itemId == R.id.mDesc) {
            Toast.makeText(context, StrProcessName.getText(), Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.mPowerHeads) {
            InputPowerBoilingMash();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            CntTimer++;
            try {
                // The per-second counters advance here.
                if (CntTimer > 8){ //Это примерно 1 секунда
                    mCurrentPeriod++;
                    timeRefrParam++;
                    CntTimer = 0;
                    if (timeSession > 0)
                        timeSession --;
                    else
                        timeSession = 0;
                    timeNoGetData++;
                    cntRefresh++;
                }
                // Stores sync_frequency + 5 as TimeLive. For example, with 5 s polling it writes
                // 10, every 5 counted seconds.
                if (cntRefresh >= 5) {
                    ed = sp.edit();
                    ed.putInt("TimeLive", sync_frequency + 5);
                    ed.commit();
                    cntRefresh = 0;
                }
                // давно не было данных и стек пуст - запрашиваем состояние
                if ((timeNoGetData > sync_frequency) &&  (countStack <= 0)) {
                    {
                        // TimeDop1 counts polls. The pressure read on key 439 goes out on every
                        // sixth poll, when the count passes 5, and doubles as a link check.
                        TimeDop1++;
                        if (TimeDop1 > 5) {
                            toStackValue(0, 0, 439, 0, 1);//Атмосферное давление - проверка связи
                            TimeDop1 = 0;
                        }
                        // Reset here and also in ProcessResult when a reply carries data, so with
                        // sync_frequency 5 a poll goes out about every 6 seconds of silence.
                        timeNoGetData = 0;


                        // In states 4, 6, 9 and 10 the poll reads key 405 instead of 414. Both use pr
                        // 5.
                        if (StateMachine == 4 || StateMachine == 6 || StateMachine == 9 || StateMachine == 10){
                            // Reads with pr 5 differ from the pr 0 reads that toStackPack queues.
                            toStackValue(5, 0, 405, 0, 3);
                        } else {
                            toStackValue(5, 0, 414, 0, 3);
                        }
                        // Toast shown only when the outToast preference is on.
                        if (outToast) Toast.makeText(context, getString(R.string.textRequestStateToTime),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Called from the Timer thread, so all UI work is posted through runOnUiThread.
     */
    private void TimerMethod() {
        //Этот метод будет выполняться в главном потоке
        runOnUiThread(Timer_Tick);
    }

    /**
     * Returns true when the id was handled, even if the current state opens no dialog. Returns
     * false for unknown ids and while the service is busy.
     */
    private boolean onClickComm(int itemId)  {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return false;
        }

        switch (itemId) {
            case R.id.textPressAtm:
                // The pressure dialog receives the atmospheric pressure and TimePressAtm joined by
                // a semicolon. Its answer comes back through okClickedPressAtm.
                MainActivity.ShowDialog(getFragmentManager(), dlgPressAtm, PressAtm + ";" + TimePressAtm);
                break;
            case R.id.textGLV:
                NeedAndroidKey = 517;
                NeednPopr = 0;
                // Level limits go to dlg1 as the prompt plus the current limit, followed by
                // numbers that end in 0;254. This is the same dialog format used for the
                // temperature, time and power keys below.
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelGLVTzp) + urv_GLV + ";1;1;0;254");
                break;
            case R.id.textURV:
                NeedAndroidKey = 519;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelURVTzp) + urv_URV + ";1;1;0;254");
                break;
            case R.id.textVODA:
                NeedAndroidKey = 518;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelVodaTzp) + urv_VODA + ";1;1;0;254");
                break;
            case R.id.id_poprTemp01:
                clickPoprTN(1);
                break;
            case R.id.id_poprTemp02:
                clickPoprTN(2);
                break;
            case R.id.id_poprTemp03:
                clickPoprTN(3);
                break;
            case R.id.id_poprTemp04:
                clickPoprTN(4);
                break;
            case R.id.id_poprTemp05:
                clickPoprTN(5);
                break;
            case R.id.buttonStart:
                onClickStart();
                break;
            case R.id.textPower:
                if (StateMachine == 100) {
                    // In state 100, key 502 is first written to 0 before the power settings are
                    // shown.
                    toStackValue(1, 0, 502, 0, 3);
                }
                // Field order: label, PowerPhase[0], Power, PowerPhase[1], PowerPhase[2], then
                // KtPhase 0 to 2. This matches the parameter order of okClickedPower.
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrTEN, String.format("%s;%d;%d;%d;%d;%d;%d;%d",
                        getString(R.string.textPowerTEN), PowerPhase[0], Power, PowerPhase[1],
                        PowerPhase[2], KtPhase[0], KtPhase[1], KtPhase[2]));
                break;
            case R.id.textViewMixer:
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrMixer,
                       String.format("%d;%d;%d",tempP[0], timeP[0], BeepStateProcess));
                break;
            case R.id.textTempNeed:
                // The setpoint edited depends on the state. States 1 and 2 edit key 259, states 3,
                // 4 and 7 to 10 edit key 260, and state 0 or 11 and above edit key 261.
                switch (StateMachine) {
                    case 1:
                    case 2:
                        NeedAndroidKey = 259;
                        NeednPopr = 0;
                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD3) + TempZSP + ";1;1;0;125");
                        break;
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        NeedAndroidKey = 260;
                        NeednPopr = 0;
                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD4) + TempZSPSld + ";1;1;0;125");
                        break;
                    default:
                        // в состояниях 5 и 6 уставка не редактируется
                        if ((StateMachine == 0) || (StateMachine >= 11)) {
                            NeedAndroidKey = 261;
                            NeednPopr = 0;
                            MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD2) + TempHLDZatorBrog1 + ";1;1;0;125");
                        }
                }
                break;
            case R.id.textTemp2Need:
                NeedAndroidKey = 221;
                NeednPopr = 0;
                // The absolute value is shown, and okClicked restores the sign. For example, a
                // stored -30 with 25 entered is written as -25.
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD5) + Math.abs(TempDeflBegDistil) + ";0.1;10;0;125");
                break;
            case R.id.textDelta:
                NeedAndroidKey = 205;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD1) + Delta + ";0.1;10;0.2;90");
                break;
            case R.id.textVoda:
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrVoda, getString(R.string.textNastrKLPTzp) +
                        NaprPeregrev + ";" + FlAvtonom);
                break;
            case R.id.textIsp1:
                NeedAndroidKey = 259;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD6) + TempZSP + ";1;1;0;125");
                break;
            case R.id.textIsp2:
                // In state 4 this label edits the running timer, key 405, which toChangeState
                // seeded and the timer polls in that state.
                if (StateMachine == 4) {
                    NeedAndroidKey = 405;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD7) + time2 + ";1;1;0;32000");
                } else {
                    NeedAndroidKey = 260;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD8) + TempZSPSld + ";1;1;0;125");
                }
                break;
            case R.id.textIsp3:
                NeedAndroidKey = 512;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD9) + TempKipenZator + ";0.1;10;0;125");
                break;
            case R.id.textIsp4:
                // In state 6 the running timer (key 405) is edited. Otherwise the label edits key
                // 514, whose minutes seed that timer on the way into state 6.
                if (StateMachine == 6) {
                    NeedAndroidKey = 405;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD10) + time2 + ";1;1;0;32000");
                } else {
                    NeedAndroidKey = 514;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD11) + TimeVarkaZator + ";1;1;0;250");
                }
                break;
            case R.id.textIsp5:
                // States 9 and 10 edit the running timer. Otherwise the label edits key 513, whose
                // minutes seed the timer when entering state 10.
                if (StateMachine == 10 || StateMachine == 9) {
                    NeedAndroidKey = 405;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHDL12) + time2 + ";1;1;0;32000");
                } else {
                    NeedAndroidKey = 513;
                    NeednPopr = 0;
                    MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD13) + TimeOSHZator + ";1;1;0;250");
                }
                break;
            case R.id.textIsp6:
                NeedAndroidKey = 261;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD2) + TempHLDZatorBrog1 + ";1;1;0;125");
                break;
            case R.id.textPowerBeer:
                // The same label opens the boiling-power editor in state 6 and the PID editor in
                // every other state.
                if (StateMachine == 6) {
                    InputPowerBoilingMash();
                }else
                    InputPID();
                break;
            default:
                return false;
        }
        return true;
        }

    public void InputPID() {
        // Power ratio in whole percent, using integer division. For example, UstPower 1500 and
        // Power 3000 give 50. It falls back to 100 when Power is 0, so there is no division by
        // zero.
        int KtPr1 = (Power != 0) ? 100 * UstPower / Power : 100;
        // Field order: ratio, PIDTemp 0 to 2, PIDTime, PowerVarkaZerno, then the sound flag.
        // okClickedPID receives the edited values in the same order.
        MainActivity.ShowDialog(getFragmentManager(), dlgEditPID, String.format("%d;%d;%d;%d;%d;%d;%d",
                KtPr1, PIDTemp[0], PIDTemp[1], PIDTemp[2], PIDTime, PowerVarkaZerno, BeepStateProcess));
    }

    public void InputPowerBoilingMash(){
        // Key 228 is written at nPopr 0 by okClicked once the user confirms.
        NeedAndroidKey = 228;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textHLD14) + PowerRazvZerno + ";1;1;0;30000");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void toChangeState(){
        // Starting a run writes, in order, 503 = IspRegNeed, 502 = 0, 426 = 0 and 524 = 1 (queued
        // with Time 2). A read-close follows the first, second and fourth writes.
        if (StateNext == 1){
            toStackPack(new int[]{
                    -13, 503, IspRegNeed, -2,
                    502, 0, -2,
                    426, 0,
                    524, 1, -2,
            });
        };
        // Before entering a timed state, key 405 is seeded in seconds: 15 * 60 = 900 for states 4
        // and 9, TimeVarkaZator * 60 for state 6 (30 becomes 1800) and TimeOSHZator * 60 for state
        // 10.
        if (StateNext == 4)
            toStackPack(new int[]{-13, 405, 15 * 60});
        if (StateNext == 6) {
            toStackPack(new int[]{-13, 405, TimeVarkaZator * 60});
        };
        if (StateNext == 6) {
            toStackPack(new int[]{-13, 405, TimeVarkaZator * 60});
        };
        if (StateNext == 9)
            toStackPack(new int[]{-13, 405, 15 * 60});
        if (StateNext == 10) {
            toStackPack(new int[]{-13, 405, TimeOSHZator * 60});
        }
        //переход в следующее состояние
        toStackPack(new int[]{
                -13, 502, StateNext,
                507, 20, -2
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued before the timer is cancelled, while the activity can still start the service.
        toStackValue(0, 0, 1000, 0, 3);//Сброс стека
        //При выходе останавливаем таймер
        if (myTimer != null) myTimer.cancel();
    }

    @Override
    protected void onResume() {
        // Re-reads the connection and polling preferences so changes made on another screen apply
        // on return. IspRegNeed and the layout sizes are not re-read.
        super.onResume();
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice =  sp.getString("IDDevice","0").trim();
        if (IDDevice.isEmpty()) IDDevice = "0";
        my_version = MainActivity.AndroidVersion;
        UseLocal = Integer.parseInt(sp.getString("UseLocal","0"));
        if (UseLocal != 1)
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency","5"));
        else
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote","60"));
        outToast =  sp.getBoolean("outToast",false);
        NumProfile = sp.getInt("Profile"+ typeProfile,0);
    }

    /**
     * Every request is a separate startService intent carrying the connection data, the request
     * fields and IspRegNeed. The PendingIntent from createPendingResult with request code 1 routes
     * the service's answers to onActivityResult.
     */
    public void toStackValue(int pr, int nPopr, int Key, int Value, int Time){
        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);

            // create pendingIntent object and add it to the intent
            PendingIntent pendingResult = createPendingResult(
                    1, new Intent(), 0);

            intent.putExtra("ServerIP", ServerIP);
            intent.putExtra("ServerPort", ServerPort);
            intent.putExtra("IDDevice", IDDevice);
            intent.putExtra("pr", pr);
            intent.putExtra("nPopr", nPopr);
            intent.putExtra("Key", Key);
            intent.putExtra("Value", Value);
            intent.putExtra("Time", Time);
            intent.putExtra("IspReg", IspRegNeed);
            intent.putExtra("pendingIntent", pendingResult);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, plus a Profile extra carrying NameParam.
     */
    public void toStackValue(int pr, int nPopr, int Key, int Value, int Time, String NameParam){
        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);

// create pendingIntent object and add it to the intent
            PendingIntent pendingResult = createPendingResult(
                    1, new Intent(), 0);

            intent.putExtra("ServerIP", ServerIP);
            intent.putExtra("ServerPort", ServerPort);
            intent.putExtra("IDDevice", IDDevice);
            intent.putExtra("pr", pr);
            intent.putExtra("nPopr", nPopr);
            intent.putExtra("Key", Key);
            intent.putExtra("Value", Value);
            intent.putExtra("Time", Time);
            intent.putExtra("IspReg", IspRegNeed);
            intent.putExtra("Profile", NameParam);
            intent.putExtra("pendingIntent", pendingResult);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Прогрузка пакета со стеком записей
    public void toStackPack(int[] MyStack){
        // ks is the current mode and persists until the next marker. Marker -5 sets 0 (plain
        // reads), -11 sets 1 (index, key reads), -13 sets 3 (key, value writes), -4 sets 4 (index,
        // key, value writes), and -1 takes the following number as the mode when it is below 7.
        int ks = 0;
        for (int i = 0; i < MyStack.length;i++ ){
            // After -1 the index moves past both the marker and the mode number, so the element
            // after them is handled in this same pass.
            if (MyStack[i] == -1){
                //Выставление ks, следующий элемент - сразу значение
                i++;
                if (MyStack[i] < 7) ks = MyStack[i];
                i++;
            } else {
                // -2 and -3 queue a bare request with Time 1 or Time 2 and skip the handling
                // below, so the mode is left unchanged.
                if (MyStack[i] == -2){
                    //Закрываем читку
                    toStackValue(0, 0, 0, 0, 1);
                    continue;
                } else {
                    if (MyStack[i] == -3){
                        //Закрываем запись
                        toStackValue(0, 0, 0, 0, 2);
                        continue;
                    } else {
                        // Mode markers step past themselves, so the element right after the marker
                        // is processed in the same iteration.
                        if (MyStack[i] == -4){
                            ks = 4;
                            i++;
                        } else {
                            if (MyStack[i] == -5){
                                ks = 0;
                                i++;
                            }  else {
                                if (MyStack[i] == -13){
                                    ks = 3;
                                    i++;
                                }  else {
                                    if (MyStack[i] == -11){
                                        ks = 1;
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The guard only covers a marker at the very end. Groups read i + 1 and i + 2
            // directly, so every array must end on a complete group.
            if (i < MyStack.length) {
                //Если всего одно значение
                if (ks == 0) {
                    //Если в режиме ключей
                    toStackValue(0, 0, MyStack[i], 0, 3);
                } else if (ks == 1){
                    //Если в режиме массива ключей
                    // Indexed read: {-11, 2, 309} queues toStackValue(0, 2, 309, 0, 3), and i then
                    // skips the key.
                    toStackValue(0, MyStack[i], MyStack[i+1], 0, 3);
                    i++;
                } else if (ks == 4) {
                    //Если в режиме массива и двух значений
                    // Indexed write with pr 1: {-4, 1, 309, 50} queues toStackValue(1, 1, 309, 50,
                    // 3), and i then skips two places.
                    toStackValue(1, MyStack[i], MyStack[i+1], MyStack[i+2], 3);
                    i = i + 2;
                } else if (ks == 3) {
                    //Если в два значения
                    // Plain write with nPopr 0. Key 524 is queued with Time 2 and every other key
                    // with Time 3. For example {-13, 405, 900} queues toStackValue(1, 0, 405, 900,
                    // 3).
                    toStackValue(1, 0, MyStack[i], MyStack[i+1], MyStack[i] == 524 ?2:3);
                    i++;
                }
            }
        }
    }

    public void SetupRead() {
        // Nothing is queued in remote mode until the device id has 10 characters.
        if ((UseLocal == 1) && (IDDevice.length() != 10)) return;
        // Restarts the poll counter so the link check on key 439 waits another six polls.
        TimeDop1 = 0;

        // Queues 41 requests in total: 5 plain reads, then 10 indexed reads (300 at indexes 1 to
        // 4, and 314 and 315 at indexes 0 to 2), then 8 plain reads, 2 indexed reads of 309, and
        // 16 plain reads. Key 510 comes first, so the version is known before progress labels are
        // named.
        toStackPack (new int []{
                -5, 510, 201, 246, 253, 300,
                -11, 1, 300, 2, 300, 3, 300, 4, 300,
                0, 314, 1, 314, 2, 314,
                0, 315, 1, 315, 2, 315,
                -5, 302, 3021, 247, 231, 259, 260, 261, 309,
                -11, 1, 309, 2, 309,
                -5, 249, 405, 229, 228, 509, 205, 414, 512, 513, 514, 221, 226, 439, 277, 283, 284
        });
    }

    protected void ProcessResult(Intent intent) {
        if ((UseLocal == 1) && (IDDevice.length() != 10)) return;

        try {
            String StrS;

            int noRead,currentStack;

            noRead = intent.getIntExtra("noRead", 0);
            // Replies with noRead 0 or 2 leave the silence counter running, so only the other
            // codes postpone the next timed poll.
            if ((noRead != 0) && (noRead != 2))
                timeNoGetData = 0;
            AndroidKey = intent.getIntExtra("AndroidKey", 0);
            currentStack = intent.getIntExtra("countStack", 0);
            // The service's queue count replaces the local one each time, which also undoes a
            // local reset made by a progress dialog button.
            countStack = currentStack;
            isNecess = intent.getIntExtra("isNecess",0);
            if (isNecess == 0)
                pd.dismiss();
            else {
                String s = getString(R.string.textWait2);
                if (currentStack > pd.getMax()) {
                    pd.setMax(currentStack);
                }
                // Progress equals maximum minus remaining. For example, a maximum of 60 with 41
                // queued shows 19, and a count of 75 first raises the maximum to 75 and shows 0.
                pd.setProgress(pd.getMax() - currentStack);
                // The label switches to the key's own text only when a controller version is known
                // and the reply names a key.
                if (MainActivity.AndroidVersion!=0) s = (AndroidKey != 0) ? MainActivity.getTextByAndroidKey(AndroidKey) : s;
                pd.setProgressNumberFormat(s + "(%1$d/%2$d)");
                pd.show();
            }

            // Profile list replies go to the profile dialog and return before any state field or
            // label is touched.
            if (AndroidKey == 1001){
                getIntent().putExtra("Profile", intent.getStringExtra("Profile"));
                dlgListProfile.onActivityResult(Activity.RESULT_OK, Activity.RESULT_OK, intent);
                return;
            }
            // Each status extra falls back to the current field, so a reply that lacks it leaves
            // the value unchanged. nPopr and AndroidValue fall back to 0 instead.
            AndroidInit = intent.getIntExtra("AndroidInit",AndroidInit);
            IspReg = intent.getIntExtra("IspReg", IspReg);
            StateMachine = intent.getIntExtra("StateMachine",StateMachine);

            DispDopInfo = intent.getIntExtra("DispDopInfo",DispDopInfo);
            temps[1] = intent.getIntExtra("temps1", temps[1]);
            temps[2] = intent.getIntExtra("temps2", temps[2]);
            temps[3] = intent.getIntExtra("temps3", temps[3]);
            temps[4] = intent.getIntExtra("temps4", temps[4]);
            temps[5] = intent.getIntExtra("temps5", temps[5]);
            UstPower = intent.getIntExtra("UstPower",UstPower);
            U_MPX5010 = intent.getIntExtra("U_MPX5010",U_MPX5010);
            U_VODA = intent.getIntExtra("U_VODA",U_VODA);
            U_UROVEN = intent.getIntExtra("U_UROVEN", U_UROVEN);
            U_GLV = intent.getIntExtra("U_GLV",U_GLV);
            Seconds = intent.getIntExtra("Seconds",Seconds);
            nPopr = intent.getIntExtra("nPopr",0);
            AndroidValue = intent.getIntExtra("AndroidValue",0);

            // сохраняем значение в зависимости от ключа
            switch (AndroidKey){
                case 201:
                    Power = AndroidValue;
                    getIntent().putExtra("Power", Power);
                    break;
                case 205:
                    Delta = AndroidValue;
                    getIntent().putExtra("Delta", Delta);
                    break;
                case 221:
                    TempDeflBegDistil = AndroidValue;
                    getIntent().putExtra("TempDeflBegDistil", TempDeflBegDistil);
                    break;
                case 226:
                    // The char cast keeps the low 16 bits as an unsigned value. For example, -1
                    // becomes 65535.
                    BeepStateProcess = (char) AndroidValue;
                    getIntent().putExtra("BeepStateProcess", BeepStateProcess);
                    break;
                case 228:
                    PowerRazvZerno = AndroidValue;
                    getIntent().putExtra("PowerRazvZerno", PowerRazvZerno);
                    break;
                case 229:
                    PowerVarkaZerno = AndroidValue;
                    getIntent().putExtra("PowerVarkaZerno", PowerVarkaZerno);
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
                case 249:
                    PIDTime = AndroidValue;
                    getIntent().putExtra("PIDTime", PIDTime);
                    break;
                case 253:
                    P_MPX5010 = AndroidValue;
                    getIntent().putExtra("P_MPX5010", P_MPX5010);
                    break;
                case 259:
                    TempZSP = AndroidValue;
                    getIntent().putExtra("TempZSP", TempZSP);
                    break;
                case 260:
                    TempZSPSld = AndroidValue;
                    getIntent().putExtra("TempZSPSld", TempZSPSld);
                    break;
                case 261:
                    TempHLDZatorBrog1 = AndroidValue;
                    getIntent().putExtra("TempHLDZatorBrog1", TempHLDZatorBrog1);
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
                case 300:
                         // Only indexes 0 to 4 are kept, and the extra is named by the 0-based
                         // index. For example, nPopr 0 sets poprT[1] and the extra "poprT0".
                         if ((nPopr >= 0) && (nPopr <= 4)) {
                                    poprT[nPopr + 1] = AndroidValue;
                                    getIntent().putExtra("poprT" + nPopr, AndroidValue);
                                }
                    break;
                case 302:
                    // There is no range check here or for keys 309 and 3021. An nPopr outside the
                    // array throws, and the outer catch then skips the whole redraw for that
                    // reply.
                    tempP[nPopr] = AndroidValue;
                    getIntent().putExtra("tempP" + nPopr, tempP[nPopr]);
                    break;
                case 309:
                    PIDTemp[nPopr] = AndroidValue;
                    getIntent().putExtra("PIDTemp" + nPopr, PIDTemp[nPopr]);
                    break;
                case 314:
                    // The value is stored only for indexes 0 to 2, but the following extra line
                    // indexes the array regardless. Any other index throws into the outer catch.
                    // The same holds for key 315.
                    if ((nPopr >= 0) && (nPopr <= 2)) {
                        PowerPhase[nPopr] = AndroidValue;
                    }
                    getIntent().putExtra("PowerPhase" + nPopr, PowerPhase[nPopr]);

                    break;
                case 315:
                    if ((nPopr >= 0) && (nPopr <= 2)) {
                        KtPhase[nPopr] = AndroidValue;
                    }
                    getIntent().putExtra("KtPhase" + nPopr, KtPhase[nPopr]);
                    break;
                case 405:
                    time2 = AndroidValue;
                    getIntent().putExtra("time2", time2);
                    break;
                case 408:
                    // The heater power answer is handed to the power dialog as result code 102,
                    // together with its index.
                    Intent powerReply = new Intent();
                    powerReply.putExtra("PowerTEN", AndroidValue);
                    powerReply.putExtra("nPopr", nPopr);
                    dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, powerReply);
                    break;
                case 414:
                    timeMIXER = AndroidValue;
                    getIntent().putExtra("timeMIXER", timeMIXER);
                    break;
                case 439:
                    PressAtm = AndroidValue;
                    getIntent().putExtra("PressAtm", PressAtm);
                    break;
                case 509:
                    KtT = AndroidValue;
                    getIntent().putExtra("KtT", KtT);
                    break;
                case 510:
                    my_version = AndroidValue;
                    // Keeps the shared controller version in step with the one this controller
                    // reports.
                    if (MainActivity.AndroidVersion != my_version) {
                        MainActivity.AndroidVersion = my_version;
                    }
                    break;
                case 512:
                    TempKipenZator = AndroidValue;
                    getIntent().putExtra("TempKipenZator", TempKipenZator);
                    break;
                case 513:
                    TimeOSHZator = AndroidValue;
                    getIntent().putExtra("TimeOSHZator", TimeOSHZator);
                    break;
                case 514:
                    TimeVarkaZator = AndroidValue;
                    getIntent().putExtra("TimeVarkaZator", TimeVarkaZator);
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
                case 3021:
                    timeP[nPopr] = AndroidValue;
                    getIntent().putExtra("timeP" + nPopr, timeP[nPopr]);
                    displayPause();
                    break;

            }

            displayPause();

            // For example, Power 3000 gives "/3000W".
            StrS = "/" + Power + "W";

            StrPower.setText(StrS);
            textPowerBeer.setText(Integer.toString(UstPower));

            String format = getString(R.string.textMinOfMin);
            StrS = String.format(format,tempP[0],timeP[0]);
            TextMixer.setText(StrS);

            textTemp[1].setText(MainActivity.mDiv(temps[1]));
            textTemp[2].setText(MainActivity.mDiv(temps[2]));
            textTemp[3].setText(MainActivity.mDiv(temps[3]));
            textTemp[4].setText(MainActivity.mDiv(temps[4]));
            textTemp[5].setText(MainActivity.mDiv(temps[5]));

            // INVISIBLE rather than GONE, so a zero sensor keeps its place in the layout.
            if (temps[4] == 0) textTemp[4].setVisibility(View.INVISIBLE);
            else textTemp[4].setVisibility(View.VISIBLE);
            if (temps[5] == 0) textTemp[5].setVisibility(View.INVISIBLE);
            else textTemp[5].setVisibility(View.VISIBLE);

            StrPress.setText(MainActivity.mDiv(U_MPX5010));
            // The alarm value is stored in tenths. For example, 125 is shown as 12.5.
            StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm),AlarmMPX5010 / 10.0 )) ;

            textPressAtm.setText(String.format(getString(R.string.textFormatAtm), PressAtm ));

            textTempNeed.setText("");
            textIsp[1].setText(MainActivity.MyFormat(TempZSP, 1));
            textIsp[2].setText(MainActivity.MyFormat(TempZSPSld, 1));
            textIsp[3].setText(MainActivity.mDiv(TempKipenZator));
            textIsp[4].setText(String.format(getString(R.string.textNMin), TimeVarkaZator));
            textIsp[5].setText(String.format(getString(R.string.textNMin), TimeOSHZator));
            textIsp[6].setText(MainActivity.MyFormat((double) TempHLDZatorBrog1, 1));
            textDelta.setText(String.format("/%s",MainActivity.mDiv(Delta)));

            // Process 114 disables steps 1 to 5, and process 113 disables only steps 3 and 4.
            if (IspRegNeed == 114) {
                for (int i = 1; i < 6; i++)
                    textStep[i].setEnabled(false);
            } else if (IspRegNeed == 113) {
                textStep[3].setEnabled(false);
                textStep[4].setEnabled(false);
            }

            // These defaults are set before the state switch and overridden by the cases. States
            // without a case, or that leave a label alone, show the default setpoint, a blank
            // second target and water off.
            textPowerBeer.setVisibility(View.VISIBLE);
            StrPower.setVisibility(View.VISIBLE);
            textTempNeed.setText(String.format("/%.1f", (double) TempHLDZatorBrog1 ));
            textTemp2Need.setText(" ");

            textVoda.setText(getString(R.string.textVodaOff));

            // Only states 0 and 100 re-enable the button. Every other state keeps whatever enabled
            // flag was last set, including the disable applied further down.
            switch (StateMachine) {
                case 0: //Процесс не запущен
                    btnStart.setText(R.string.textStartBeer);
                    btnStart.setEnabled(true);
                    StrProcessName.setText(R.string.textProcessNoStarted);
                    textTemp2Need.setText(String.format("/%.1f", Math.abs(TempDeflBegDistil / 10.0)));

                    break;
                case 1:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(getString(R.string.textHLD15) + MainActivity.MyFormat(TempZSP, 1) + ".");
                    textIsp[1].setText(MainActivity.MyFormat(TempZSP, 1));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSP ));
                    break;
                case 2:
                    btnStart.setText(R.string.textVneseno);
                    StrProcessName.setText(R.string.textHLD16_7);
                    textIsp[1].setText(MainActivity.MyFormat(TempZSP, 1));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSP ));
                    break;
                case 3:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD18_9), (double) TempZSPSld));
                    textIsp[2].setText(MainActivity.MyFormat(TempZSPSld, 1));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld ));
                    break;
                case 4:
                    btnStart.setText(R.string.textPropusk);
                     StrProcessName.setText(String.format(getString(R.string.textHLD20),time2));
                     textIsp[2].setText(String.format(getString(R.string.textInBra), time2));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld ));
                    break;
                case 5:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD21_4),
                            TempKipenZator / 10.0, Math.abs(TempDeflBegDistil / 10.0)));
                    textIsp[3].setText(MainActivity.mDiv(TempKipenZator));
                    // TempKipenZator is held in tenths. For example, 985 is shown as "/98.5".
                    textTempNeed.setText(String.format("/%.1f", TempKipenZator / 10.0 ));
                    textTemp2Need.setText(String.format("/%.1f", Math.abs(TempDeflBegDistil) / 10.0));
                    break;
                case 7:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD27),
                            (double) TempZSPSld, getString(R.string.textHLD28)));
                    textIsp[5].setText(MainActivity.MyFormat(TempZSPSld, 1));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld ));
                    break;
                case 8:
                    btnStart.setText(R.string.textOSH);
                    StrProcessName.setText(String.format(getString(R.string.textHLD29_0), (double) TempZSPSld));
                    textIsp[5].setText(String.format(getString(R.string.textNMin), TimeOSHZator));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld ));
                    break;
                case 9:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD31),time2));
                    textIsp[5].setText(String.format(getString(R.string.textInBra), time2));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld));
                    break;
                case 10:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD32), time2));
                    textIsp[5].setText(String.format(getString(R.string.textInBra), time2));
                    textTempNeed.setText(String.format("/%.1f", (double) TempZSPSld));
                    break;
                case 6:
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD25),
                            PowerRazvZerno, time2));
                    textIsp[4].setText(String.format(getString(R.string.textInBra), time2));
                    textTempNeed.setText(String.format("/%.1f", TempKipenZator / 10.0));
                    break;
                case 14:
                    btnStart.setText(R.string.textEnded);
                    String StrPorog;
                    // The upper threshold is the setpoint plus Delta / 20. For example, 30 with
                    // Delta 10 gives 30.5. State 15 subtracts the same amount.
                    StrPorog = MainActivity.MyFormat(TempHLDZatorBrog1 + (Delta / 20.0), 1);
                        StrProcessName.setText(String.format(getString(R.string.textHLD38_9), StrPorog));
                        textTempNeed.setText("/" + StrPorog);
                    // The water label turns on in states 11, 12 and 14 only when timeMIXER is
                    // non-zero.
                    if (timeMIXER != 0) textVoda.setText(R.string.textVodaOn);
                    break;
                case 15:
                    btnStart.setText(R.string.textEnded);
                    String StrPorog2 = MainActivity.MyFormat(TempHLDZatorBrog1 - (Delta / 20.0), 1);
                        StrProcessName.setText(String.format(getString(R.string.textHLD40_1), StrPorog2));
                        textTempNeed.setText("/" + StrPorog2);

                    textVoda.setText(getString(R.string.textVodaOff));
                    break;
                case 13:
                    btnStart.setText(R.string.textEnded);
                    StrProcessName.setText(R.string.textHLD37);
                    textTempNeed.setText(String.format("/%.1f", (double) TempHLDZatorBrog1 ));
                    break;
                case 100: //Процесс завершен
                    btnStart.setText(R.string.textStartBeer);
                    btnStart.setEnabled(true);
                    StrProcessName.setText(R.string.textProcessEnd);
                    textTemp2Need.setText(String.format("/%.1f", Math.abs(TempDeflBegDistil) / 10.0));
                    break;
                case 11:
                    btnStart.setText(R.string.textPropusk);
                    // State 11 shows a fixed 40.0 target instead of a stored setpoint.
                    StrProcessName.setText(String.format(getString(R.string.textHLD33), 40.0, getString(R.string.textHLD28)));
                    if (timeMIXER != 0) textVoda.setText(R.string.textVodaOn);
                    textTempNeed.setText(String.format("/%.1f", 40.0));
                    break;
                case 12:
                    if (timeMIXER != 0) textVoda.setText(R.string.textVodaOn);
                    btnStart.setText(R.string.textPropusk);
                    StrProcessName.setText(String.format(getString(R.string.textHLD35), (double) TempHLDZatorBrog1, getString(R.string.textHLD28)));
                    textTempNeed.setText(String.format("/%.1f", (double) TempHLDZatorBrog1 ));
                    break;
            }

            digital_clock.setText(MainActivity.timeFromSeconds(Seconds));

            // если контроллер выполняет другой процесс, кнопку старта запрещаем
            if (IspReg != IspRegNeed){
                if ((StateMachine != 0) && (StateMachine != 100)) {
                    btnStart.setEnabled(false);
                    StrProcessName.setText(String.format(getString(R.string.textNoCurrProccess), IspRegName));
                }
            }

            // On API 18 and older the menu is rebuilt after every reply so its titles follow the
            // new values.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //Результат, полученный от сервиса

        if (resultCode == 200) {
            ProcessResult(intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void okClicked(String strNumber) {

        // The dialog text must be a plain integer, or parseInt throws to the caller before
        // anything is queued.
        NeedAndroidValue = Integer.parseInt(strNumber);
        if ((NeedAndroidKey == 221) && (TempDeflBegDistil < 0))
            NeedAndroidValue = -NeedAndroidValue;
        // Writes the value at (NeednPopr, NeedAndroidKey), closes the read, then re-reads key 414.
        toStackPack (new int []{
                -4, NeednPopr, NeedAndroidKey, NeedAndroidValue, -2,
                -5, 414,
        });
        displayPause();
    }

    public void okClickedI(Intent data){
        // The result is forwarded only when the PID fragment carries a tag.
        if (dlgEditPID.getTag() != null) {
            dlgEditPID.onActivityResult(102, 102, data);
        }
    }

    public void okClickedPID(int ktPr, int pid0, int pid1, int pid2, int pidT, int DC0, char Sound) {

        PIDTemp[0] = pid0;
        PIDTemp[1] = pid1;
        PIDTemp[2] = pid2;
        // The dialog's percent is scaled by 10 for key 509. For example, 50 becomes 500.
        KtT=10 * ktPr;
        PIDTime = pidT;
        PowerVarkaZerno = DC0;

        BeepStateProcess = Sound;

        // Writes 226 = Sound (char widened to its code), 309 at indexes 0 to 2, then 249, 229 and
        // 509. No read-close is queued.
        toStackPack (new int []{
                -13, 226, Sound,
                309, PIDTemp[0],
                -4, 1, 309, PIDTemp[1],
                2, 309, PIDTemp[2],
                -13, 249, pidT,
                229, DC0,
                509, KtT,
        });
    }

    public void clickPoprMPX5010(View v){
        if (isNecess > 0){
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 253;
        NeednPopr = 0;
        // The pressure correction dialog allows -780 to 780. Like the other dlg1 prompts, its
        // answer goes through okClicked.
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPopravkaPress) + P_MPX5010 + ";0.1;10;-780;780");
    }

    public void onClickPressAlarm(View v){
        if (isNecess > 0){
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 246;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxPressure) + AlarmMPX5010 + ";0.1;10;0;3000");
    }

    public void okClickedPressAtm(int PressAtm1, int TimePress, boolean DoAll) {

        PressAtm = PressAtm1;
        // Atmospheric pressure is always written. The time and both correction values are added
        // only when DoAll is true.
        toStackPack (new int []{
                -13, 439, PressAtm1,
            });
        if (DoAll){
            TimePressAtm = TimePress;
            // The corrections come from the intent extras that ProcessResult mirrored for keys 283
            // and 284, defaulting to 0.
            ProcCorrPress1 = getIntent().getIntExtra("ProcCorrPress1", 0);
            ProcCorrPress2 = getIntent().getIntExtra("ProcCorrPress2", 0);

            toStackPack (new int []{
                    -13, 277, TimePressAtm,
                    283, ProcCorrPress1,
                    284, ProcCorrPress2,
            });
        }

        }

    public void okClickedPower(int Pow0, int Pow, int PowMax, int PowMaxPIDSld, int KOff, int KOff2, int KOff3) {

        PowerPhase[0] = Pow0;
        PowerPhase[1] = PowMax;
        PowerPhase[2] = PowMaxPIDSld;
        KtPhase[0] = KOff;
        KtPhase[1] = KOff2;
        KtPhase[2] = KOff3;
        Power = Pow;

       // Writes PowerPhase[0] through -13, then indexed writes of the other two phases, all three
       // KtPhase slots and Power at index 0. That last write is the same request as a plain write
       // of 201.
       toStackPack (new int []{
               -13, 314, PowerPhase[0],
               -4, 1, 314, PowerPhase[1],
               2, 314, PowerPhase[2],
               0, 315, KtPhase[0],
               1, 315, KtPhase[1],
               2, 315, KtPhase[2],
               0, 201, Pow,
            });

    }

    public void okClickedMixer(int timeMix1, int timeMix2, int Sound, boolean DoAll, boolean DoStart) {
        tempP[0] = timeMix1;
        timeP[0] = timeMix2;
        BeepStateProcess = Sound;

        // Writes slot 0 of 302 and 3021, then the sound flag on key 226.
        toStackPack(new int[]{
                -13, 302, tempP[0],
                3021, timeP[0],
                226, Sound,
        });
        // Both blocks write 404 as the total of the two values times 60. DoAll writes tempP[0]
        // times 60 to 414, while DoStart writes 0. For example, 10 and 5 give 404 = 900 with 414 =
        // 600 or 0. When both flags are set, DoStart's write comes last.
        if (DoAll)
           toStackPack(new int[]{
                   -13, 404, (timeP[0] + tempP[0]) * 60,
                   414, tempP[0] * 60,
            });

        if  (DoStart)
            toStackPack(new int[]{
                -13, 404, (tempP[0] + timeP[0]) * 60,
                414, 0,
            });
    }

    public void okClickedVoda(int Avtoreg, int Flag) {
        NaprPeregrev = Avtoreg;
        FlAvtonom = Flag;

        // With Flag 1, key 432 is read back after the two writes. Any other flag writes 432 = 1
        // instead.
        if (Flag == 1) {
           toStackPack (new int []{
                   -13, 231, Avtoreg,
                   247, Flag,
                   -5, 432,
           });
        } else {
                toStackPack (new int []{
                       -13, 231, Avtoreg,
                       247, Flag,
                       432, 1,
                });
    }
    }

    public void onClickStart() {
        // States 0 and 100 start a new run at state 1. Otherwise the confirmation picks the next
        // state from the current one.
        if ((StateMachine == 0) || (StateMachine == 100)){
            message = getString(R.string.textStartingQuestion) + IspRegName +" ?";
            StateNext = 1;
        } else {
            switch (StateMachine) {
                case 2:
                    message = getString(R.string.textHLD42);
                    // Process 113 jumps from state 2 or 3 straight to 9.
                    StateNext = 3; if ((IspReg == 113)) StateNext = 9;
                    break;
                case 3:
                    message = getString(R.string.textToNextStateQest);
                    StateNext = 4; if ((IspReg == 113)) StateNext = 9;
                    break;
                case  1:
                case 4:
                case 5:
                case 6:
                    message = getString(R.string.textToNextStateQest);
                    StateNext = StateMachine + 1;
                    break;
                case 8:
                    message = getString(R.string.textHLD43);
                    StateNext = 9;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    message = getString(R.string.textToNextStateQest);
                    StateNext = StateMachine + 1;
                    break;
                case 13:
                case 14:
                case 15:
                    message = getString(R.string.textHLD44);
                    StateNext = 100;
                    break;
                // State 7 and any state not listed ask to end the process and target 100.
                default:
                    message = getString(R.string.textToEndProsess);
                    StateNext = 100;
                    break;
            }
        }
        ad.setMessage(message);
        ad.show();

    }

    public void clickStop(View v) {
        if (isNecess > 0){
            MainActivity.waitToast(context);
            return;
        }
        // Goes through the same confirmation as start, so Yes writes state 100 through
        // toChangeState.
        StateNext = 100;
        ad.setMessage(getString(R.string.textEmergencyStop));
        ad.show();
    }

    public void clickRead(View v) {
        SetupRead();
    }

    public void clickExit(View v) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickPoprTN(int nPopr1 ) {
        if (isNecess > 0){
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 300;
        // Indexes are 0-based on the wire. For example, correction 3 is written at nPopr 2, and
        // its reply returns to poprT[3]. Corrections 4 and 5 share the textPfx4 name.
        NeednPopr = nPopr1 - 1;
        String NameParam = (nPopr1 == 1)?getString(R.string.textPfx1):(nPopr1 == 2)?getString(R.string.textPfx2):(nPopr1 == 3)?getString(R.string.textPfx3):getString(R.string.textPfx4);
        MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textPopr),
                nPopr1, NameParam, poprT[nPopr1]));
    }

    //--------------------------------------------------------------------------------------


    String typeProfile = "HLDr";
    public void clickSaveProfile(View v) {
        // The list dialog is given the profile type, edit flag 1, the current number and the
        // encoded values as intent extras, plus the same facts in its argument string.
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 1);
        getIntent().putExtra("NumProfile",NumProfile);
        getIntent().putExtra("StringRecept",CodeProfile());
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, "HLDr;1;" + NumProfile);
    }

    public void clickReadProfile(View v) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 0);
        getIntent().putExtra("NumProfile",NumProfile);
        getIntent().putExtra("StringRecept","");
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, "HLDr;0;" + NumProfile);
    }

    public String CodeProfile(){
        // 25 values joined by ";", starting with Power. DecodeProfile expects one extra leading
        // field, reading Power from index 1.
        String StringRecept = MainActivity.MyFormat(Power, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(poprT[1], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(poprT[2], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PowerPhase[0], 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(tempP[0], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(timeP[0], 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TempZSP, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TempZSPSld, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TempHLDZatorBrog1, 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PIDTemp[0], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PIDTemp[1], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PIDTemp[2], 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PIDTime, 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PowerVarkaZerno, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PowerRazvZerno, 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TempKipenZator, 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TimeOSHZator, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TimeVarkaZator, 0);

        StringRecept = StringRecept + ";" + MainActivity.MyFormat(TempDeflBegDistil, 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PowerPhase[1], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(PowerPhase[2], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(KtPhase[0], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(KtPhase[1], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(KtPhase[2], 0);
        StringRecept = StringRecept + ";" + MainActivity.MyFormat(NaprPeregrev, 0);

        return StringRecept;

    }

    public void DecodeProfile(String StrRecept){
        try {
            // A string with fewer than 26 fields throws partway through. Fields assigned before
            // that point keep their new values, but nothing is written, because the catch skips
            // toStackPack.
            String[] ReceptArray = StrRecept.split(";");
            Power = MainActivity.MyValueI(ReceptArray[1]);
            poprT[1] = MainActivity.MyValueI(ReceptArray[2]);
            poprT[2] = MainActivity.MyValueI(ReceptArray[3]);
            PowerPhase[0] = MainActivity.MyValueI(ReceptArray[4]);

            tempP[0] = MainActivity.MyValueI(ReceptArray[5]);
            timeP[0] = MainActivity.MyValueI(ReceptArray[6]);

            TempZSP = MainActivity.MyValueI(ReceptArray[7]);
            TempZSPSld = MainActivity.MyValueI(ReceptArray[8]);
            TempHLDZatorBrog1 = MainActivity.MyValueI(ReceptArray[9]);

            PIDTemp[0] = MainActivity.MyValueI(ReceptArray[10]);
            PIDTemp[1] = MainActivity.MyValueI(ReceptArray[11]);
            PIDTemp[2] = MainActivity.MyValueI(ReceptArray[12]);

            PIDTime = MainActivity.MyValueI(ReceptArray[13]);
            PowerVarkaZerno = MainActivity.MyValueI(ReceptArray[14]);
            PowerRazvZerno = MainActivity.MyValueI(ReceptArray[15]);

            TempKipenZator = MainActivity.MyValueI(ReceptArray[16]);

            TimeOSHZator = MainActivity.MyValueI(ReceptArray[17]);
            TimeVarkaZator = MainActivity.MyValueI(ReceptArray[18]);

            TempDeflBegDistil = MainActivity.MyValueI(ReceptArray[19]);
            PowerPhase[1] = MainActivity.MyValueI(ReceptArray[20]);
            PowerPhase[2] = MainActivity.MyValueI(ReceptArray[21]);
            KtPhase[0] = MainActivity.MyValueI(ReceptArray[22]);
            KtPhase[1] = MainActivity.MyValueI(ReceptArray[23]);
            KtPhase[2] = MainActivity.MyValueI(ReceptArray[24]);
            NaprPeregrev = MainActivity.MyValueI(ReceptArray[25]);
           //Записываем


            toStackPack (new int []{
                    -13, 201, Power,
                    300, poprT[1],
                    -4, 1, 300, poprT[2],

                    -13, 314, PowerPhase[0],
                    302, tempP[0],
                    3021, timeP[0],

                    259, TempZSP,
                    260, TempZSPSld,
                    261, TempHLDZatorBrog1,

                    309, PIDTemp[0],
                    -4, 1, 309, PIDTemp[1],
                    2, 309, PIDTemp[2],

                    -13, 249, PIDTime,
                    229, PowerVarkaZerno,
                    228, PowerRazvZerno,

                    512, TempKipenZator,
                    513, TimeOSHZator,
                    514, TimeVarkaZator,

                    221, TempDeflBegDistil,
                    -4, 1, 314, PowerPhase[1],
                    2, 314, PowerPhase[2],

                    0, 315, KtPhase[0],
                    1, 315, KtPhase[1],
                    2, 315, KtPhase[2],

                    -13, 231, NaprPeregrev,
            });

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void okSelProfile(int NumberC, String StringRecept, String NumNameProfile ) {
        // The label and number are updated before decoding. The number and name are saved to
        // preferences only if DecodeProfile returns without throwing.
        NumProfile = NumberC;
        textProfile.setText(String.format(getString(R.string.textProfilePp), NumNameProfile));
        textProfile.setHint(textProfile.getText());
        try {
            DecodeProfile(StringRecept);
            ed = sp.edit();
            ed.putInt("Profile"+ typeProfile,NumProfile);
            ed.putString("ProfileNameS" + typeProfile, NumNameProfile);
            ed.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as okSelProfile, but only the chosen number and name are remembered. Nothing is decoded
     * or written to the controller.
     */
    public void okSaveProfile(int NumberC, String StringRecept, String NumNameProfile ) {
        NumProfile = NumberC;
        textProfile.setText(String.format(getString(R.string.textProfilePp), NumNameProfile));
        textProfile.setHint(textProfile.getText());
        try {
            ed = sp.edit();
            ed.putInt("Profile"+ typeProfile,NumProfile);
            ed.putString("ProfileNameS" + typeProfile, NumNameProfile);
            ed.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    public String GetNameProfile(int NumberC){
        String ResponseStr;
        int CountProfile;
        String RecepName;
        ResponseStr = getString(R.string.textNotSelected);
        // A negative number returns the last saved name instead of searching the list.
        if (NumberC < 0){
            return sp.getString("ProfileNameS" + typeProfile, getString(R.string.textNotSelected));
        }

        CountProfile = sp.getInt("CountProfile" + typeProfile, 0);
        // Entries are stored under keys "HLDr00", "HLDr01" and so on. A missing key reads as "0",
        // and the appended zero fields give every entry enough parts to split. For example, an
        // entry 2 of "Mash~x;..." yields "Mash". A number at or past CountProfile keeps the
        // not-selected text.
        for (int i=0;i < CountProfile;i++){
            RecepName = typeProfile + String.format("%02d", i);
            RecepName = sp.getString(RecepName, "0");

            RecepName = RecepName + ";0;0;0;0";
            String[] ReceptArray = RecepName.split(";");
            if (i == NumberC) ResponseStr = ReceptArray[0].split("~")[0];
        }

        return ResponseStr;
    }

    protected void displayPause(){
    }
}
