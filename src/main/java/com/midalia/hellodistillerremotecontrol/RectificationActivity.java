/*
 * Remote-control screen for a process that a controller runs through
 * HelloDistillerRemoteControlService. It shows live readings and settings, lets the user edit
 * them, and steps the controller's state machine forward. Every read or write is a started-service
 * Intent built by toStackValue, carrying the server address, device id, a pr flag, an index nPopr,
 * a numeric Key, a Value and a PendingIntent from createPendingResult, so replies come back
 * through onActivityResult. ProcessResult handles replies with result code 200: it stores the
 * value by AndroidKey, copies it into this activity's own launch Intent extras and redraws the
 * screen for the current StateMachine. A Timer's ticks run on the UI thread, where Timer_Tick
 * counts slow periods and polls one state-dependent key after too long without data, while dialog
 * fragments answer through okClicked* callbacks and profiles travel as semicolon strings through
 * CodeProfile and DecodeProfile.
 */
package com.midalia.hellodistillerremotecontrol;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static com.midalia.hellodistillerremotecontrol.MainActivity.AndroidVersion;
import static com.midalia.hellodistillerremotecontrol.MainActivity.MyFormat;
import static com.midalia.hellodistillerremotecontrol.MainActivity.MyValueI;
import static com.midalia.hellodistillerremotecontrol.MainActivity.ShowDialog;
import static com.midalia.hellodistillerremotecontrol.MainActivity.getTextByAndroidKey;
import static com.midalia.hellodistillerremotecontrol.MainActivity.mDiv;
import static com.midalia.hellodistillerremotecontrol.MainActivity.mDiv0;
import static com.midalia.hellodistillerremotecontrol.MainActivity.resizeForm;
import static com.midalia.hellodistillerremotecontrol.MainActivity.timeFromSeconds;
import static com.midalia.hellodistillerremotecontrol.MainActivity.waitToast;

/**
 * Most fields mirror one controller value each. A value arrives under its own key in ProcessResult
 * and is written back under the same key by an okClicked* callback or DecodeProfile. The
 * activity's launch Intent doubles as a shared store: ProcessResult and several click handlers put
 * extras into getIntent() for the dialog fragments to pick up.
 */
public class RectificationActivity extends AppCompatActivity {

    /**
     * Connection settings. They are copied from the default shared preferences in onCreate and
     * again in onResume, then attached to every request Intent that toStackValue builds.
     */
    public String IDDevice;
    public String ServerIP;
    /**
     * Parsed with MyValueI rather than Integer.parseInt, so a malformed port does not throw here.
     */
    int ServerPort;
    /**
     * Starts as the static MainActivity.AndroidVersion and is replaced by the reply to key 510.
     * The code compares it against 5025 in InputPowerDistill and against 5026 when handling key
     * 285.
     */
    int my_version = 0;

    /**
     * ed is reassigned from sp.edit() right before each group of puts and committed at once, so no
     * editor outlives its method.
     */
    SharedPreferences sp;
    public SharedPreferences.Editor ed;


    /**
     * ProcessResult rewrites btnStart's label and enabled state on every reply and enables
     * btnCalibrate only in states 0, 3 and 4. onPrepareOptionsMenu copies btnStart's title and
     * enabled flag into the buttonStart menu item.
     */
    Button btnStart, btnCalibrate;
    String  message;
    /**
     * Bound once in onCreate and refreshed in ProcessResult. The texts of StrEndDistill,
     * StrEndRazgon and StrTempTSA are also reused as suffixes of the temperature menu titles.
     */
    TextView StrEndRazgon, StrEndDistill, StrPowerDistill, StrTempTSA, StrPower, StrProcessName, StrPressAlarm, digital_clock,
                StrPress, textTimeStabKolonna, textProcSR, textProcGlv, textVoda,
                textGLV, textVODA, textURV, textPressAtm, textPB, textEMU, FractionRect;
    TextView textProfile;
    /**
     * Only slots 1 to 5 are bound and used, matching temps[1..5]; slot 0 stays null.
     */
    TextView textTemp[] = new TextView[6];


    /**
     * Each dialog fragment is created once in onCreate and reused every time ShowDialog opens it.
     * dlg1 is the generic single-value editor whose result goes to okClicked under NeedAndroidKey
     * and NeednPopr.
     */
    public DialogFragment dlg1, dlgNastrVoda;
    public DialogFragment dlgNastrGlv, dlgNastrTEN, dlgNastrTempRect, dlgNastrTimeRect, dlgNastrTempStabRect,
                              dlgListProfile, dlgEditPIDEMU, dlgCalibrate, dlgNastrSR, dlgPressAtm, dlgeditPB;
    public DialogFragment dlgNastrFraciton;
    /**
     * A single confirmation builder. Callers set StateNext and the message before show(), and the
     * Yes button then runs toChangeState with that StateNext.
     */
    AlertDialog.Builder ad;
    Context context;

    /**
     * SecTempPrev holds the value read under key 416 and SecOstatok the value under key 418.
     * ProcessResult shows Seconds - SecTempPrev as elapsed time in several states.
     */
    public int PowerRect = 0, tEndRect = 0, tEndRectRazgon = 0, TimeStabKolonna = 0, TimeRestabKolonna = 0,
                SecTempPrev = 0, SecOstatok = 0,
                tDeltaRect = 0, tDeltaRectVZ = 0;
    int PowerVarkaZerno = 0;

    /**
     * PressAtm starts at 760 and MAX_TEMP_TSA at 650 until the controller replies. MAX_TEMP_TSA is
     * shown divided by 10, so 650 reads as 65.0. Both fraction arrays have MAX_FRACTION entries.
     */
    public int tStabSR = 0, DecrementCHIM = 0, IncrementCHIM = 0, TimeAutoIncCHIM = 0, TempFractionRect[] = new int[5],
            AngleFractionRect[] = new int[5], tEndRectOtbGlv = 0, tEndRectOtbSR = 0, AlarmMPX5010,
            begProcChimOtbSR = 0, ProcChimSR = 0, timeChimRectOtbSR = 0, PressAtm = 760,
            TimePressAtm = 0, CntCHIM = 0 /*длина таблицы - CntCHIM*/, P_MPX5010 = 0, MAX_TEMP_TSA = 650;
    int TempDefl = 0, DeltaDefl = 0, CountFractionRect = 0, ProcCorrPress1 = 0, ProcCorrPress2 = 0;
    public int Seconds = 0, Power = 0, time1;


    /**
     * Screen-scaling inputs taken from launch extras, each defaulting to 100, and handed to
     * resizeForm.
     */
    public int fontProc;
    public int wOriginal, hOriginal, wPixels;

    public boolean flNeedWrite, flNeedRead, flEdit = false;
    public int StateEdit = 0;
    /**
     * Created in onCreate and cancelled in onDestroy. Its task only posts Timer_Tick to the UI
     * thread, so all field access stays on that thread.
     */
    Timer myTimer;
    /**
     * timeNoGetData and cntRefresh count slow timer periods of nine 125 ms ticks. timeNoGetData is
     * reset by replies whose noRead is neither 0 nor 2, and by each poll. sync_frequency is the
     * number of silent periods the timer tolerates before it polls.
     */
    int timeNoGetData, cntRefresh = 5, sync_frequency;
    public int timeSession;

    public int CountToast = 0;
    int timeRefrParam = 10;

    public int minProcChimOtbSR = 0;
    /**
     * Last StateMachine seen by ProcessResult. A change triggers a fresh batch of reads.
     */
    public int StatePrev = 0;
    boolean flNoCommand, outToast;

    /**
     * Suffix or prefix for profile preference keys: "ProfileRect", "ProfileNameSRect",
     * "CountProfileRect" and the entries "Rect00", "Rect01" and so on.
     */
    String typeProfile = "Rect";

    /**
     * timeCalibrate is a countdown in slow timer periods, started by okClickedStartCalibrate and
     * pushed to dlgCalibrate on each decrement. The PowerPhase and KtPhase arrays are indexed 0 to
     * 2 by nPopr under keys 314 and 315.
     */
    public int timeCalibrate, ProcChimOtbCP = 0,
            PowerPhase[] = {0, 0, 0}, KtPhase[] = {100, 100, 100},
            tempEndOtbNO, FlAvtonom, NaprPeregrev, PowerRectGLV = 0, UseLocal;
    int urv_GLV, urv_VODA, urv_URV, usePB, ProcChimOtbNO, tempBegOtbNO, ProcChimOtbHvost = 90;
    int ProcChimOtbGlv = 0, UrovenProvodimostSR = 0, timeChimRectOtbGlv = 2000;
    /**
     * Size of TempFractionRect and AngleFractionRect.
     */
    public final int MAX_FRACTION = 5;
    /**
     * Index of the selected profile, stored under "ProfileRect". GetNameProfile treats a negative
     * index as "use the saved name".
     */
    int NumProfile;
    int waitReadWrite;

    /**
     * Both tables have 16 slots, but every loop in this file uses only indices 0 to 14. Keys 301
     * and 3011 address them by nPopr.
     */
    public int [] tempK = new int [16];
    public int [] CHIM = new int [16];
    public int [] PIDTemp = new int[3];
    int PIDTime=0;
    /**
     * poprT and temps have six slots with index 0 unused. A key-300 reply with nPopr n is stored
     * in poprT[n + 1], and replies fill temps[1..5] from the extras "temps1" to "temps5".
     */
    public int UstPower = 0, U_MPX5010 = 0, U_VODA = 0, U_UROVEN = 0, U_GLV = 0,
            nPopr = 0, AndroidKey = 0, AndroidValue = 0,
            poprT[] = {0, 0, 0, 0, 0, 0}, temps[] =  {0, 0, 0, 0, 0, 0};
    public String NameParam;
    public int Temp1 = 0;
    public int TimeDop1 = 0;
    /**
     * Counts 125 ms ticks up to nine, then resets. This is what turns the fast timer into roughly
     * 1.125 s slow periods.
     */
    int CntTimer=0;


    int mCurrentPeriod;

    /**
     * Number of requests the service reports as still queued. The timer polls only when it is zero
     * or less, and the progress dialog shows how far it has shrunk.
     */
    public int countStack;
    ProgressDialog pd;
    /**
     * Nonzero while the service reports pending work. Most edit handlers then show waitToast and
     * do nothing, and ProcessResult keeps the progress dialog open.
     */
    public int     isNecess;

    /**
     * StateMachine and IspReg come from the controller, while IspRegNeed is the mode requested by
     * the launching screen. StateNext is chosen by onClickStart or onClickStop and consumed by
     * toChangeState. NeedAndroidKey and NeednPopr are set just before dlg1 opens so okClicked
     * knows where to write.
     */
    public int StateNext, StateMachine, IspReg, IspRegNeed, AndroidInit, NeedAndroidKey, NeednPopr, NeedAndroidValue;
    public int DispDopInfo;
    /**
     * IspRegName comes from the launch Intent and may be null if the extra is absent; it is only
     * concatenated or formatted into messages.
     */
    String button1String, button2String, title, IspRegName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // The theme is set before super.onCreate and setContentView so that the inflated layout uses
      // it.
      setTheme(R.style.AppTheme2);

      super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_rectification);
        String confirmTitle = getString(R.string.textConfirming);
        String confirmMessage = getString(R.string.textConfirm);
        String yesText = getString(R.string.textYes);
        String noText = getString(R.string.textNo);
        // The default shared preferences hold the connection settings, sync intervals, dark-mode
        // flag and profile selection read below.
        sp= PreferenceManager.getDefaultSharedPreferences(this);

        //задаем цвета фона
        ScrollView fones = findViewById(R.id.linRectification);
        // Assumes the ScrollView's first child is a LinearLayout whose first child is a
        // RelativeLayout. Any other layout shape throws a ClassCastException here, outside the try
        // below.
        RelativeLayout  rlay = (RelativeLayout) ((LinearLayout) fones.getChildAt(0)).getChildAt(0);
        // Background setup is wrapped so that a missing color or drawable resource only prints a
        // stack trace instead of stopping onCreate.
        try {
            fones.setBackgroundColor(getResources().getColor(R.color.fones));
            if (sp.getBoolean("dark_mode", false)){
             rlay.setBackgroundResource(R.drawable.rectifprocess2);
            }
            else {

                rlay.setBackgroundResource(R.drawable.rectifprocess1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        // Scaling values from the launching screen, each defaulting to 100 when absent.
        fontProc = intent.getIntExtra("fontProc", 100);
        wOriginal = intent.getIntExtra("wOriginal", 100);
        hOriginal = intent.getIntExtra("hOriginal", 100);
        wPixels = intent.getIntExtra("wPixels", 100);
        my_version = AndroidVersion;
        // Writing my_version into the activity's own Intent makes it available to dialogs that
        // read getIntent() extras.
        intent.putExtra("my_version", my_version);

        //масштабируем экран
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // true when the display is wider than tall, even though the activity has just requested
        // portrait; resizeForm receives this flag.
        boolean orientation = metrics.widthPixels > metrics.heightPixels;
        resizeForm(rlay, wPixels, wOriginal, hOriginal, fontProc, orientation);
        // Commas are turned into dots and spaces removed, so an address typed with a comma
        // separator still produces a dotted form.
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        // The port is read with MyValueI, so an empty one reads as 0.
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        // A blank device id is replaced by "0" so that every request Intent carries a non-empty
        // value.
        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) {
            IDDevice = "0";
        }
        // The selected profile index is kept per type; with typeProfile "Rect" the key is
        // "ProfileRect".
        NumProfile = sp.getInt("Profile" + typeProfile, 0);
        textProfile = findViewById(R.id.textProfile);
        // The hint is set to the same text so that it reappears if the text is cleared.
        textProfile.setText(String.format(getString(R.string.textProfilePp), GetNameProfile(NumProfile)));
        textProfile.setHint(textProfile.getText());
        timeCalibrate = 0;
        // Integer.parseInt throws NumberFormatException if the preference is not a plain integer,
        // and nothing here catches it.
        UseLocal = Integer.parseInt(sp.getString("UseLocal","0"));
        // Remote use (UseLocal == 1) reads a different preference with default 60; otherwise the
        // key sync_frequency with default 5 is used.
        if (UseLocal != 1) {
            sync_frequency = MyValueI(sp.getString("sync_frequency", "5"));
        }
        else {
            sync_frequency = MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);

        StrPower = findViewById(R.id.textPower);
        StrPowerDistill = findViewById(R.id.textPowerDistill);

        StrEndDistill = findViewById(R.id.textEndDistill);

        digital_clock = findViewById(R.id.textClock);

        textTemp[1] = findViewById(R.id.id_poprTemp01);
        textTemp[2] = findViewById(R.id.id_poprTemp02);
        textTemp[3] = findViewById(R.id.id_poprTemp03);
        textTemp[4] = findViewById(R.id.id_poprTemp04);
        textTemp[5] = findViewById(R.id.id_poprTemp05);

        StrTempTSA = findViewById(R.id.textTempTSA);
        StrPress = findViewById(R.id.textPress);
        StrPressAlarm = findViewById(R.id.textPressAlarm);
        StrProcessName = findViewById(R.id.textProcessName);
        StrEndRazgon = findViewById(R.id.textEndRazgon);
        FractionRect = findViewById(R.id.textFraction);
        FractionRect.setVisibility(View.INVISIBLE);
        textVoda = findViewById(R.id.textVoda);
        btnStart = findViewById(R.id.buttonStart);
        btnCalibrate = findViewById(R.id.buttonCalibrate);
        textTimeStabKolonna = findViewById(R.id.textTimeStabKolonna);
        textProcSR = findViewById(R.id.textViewProcSR);
        textProcGlv  = findViewById(R.id.textViewProcGLV);
        textGLV  = findViewById(R.id.textGLV);
        textURV  = findViewById(R.id.textURV);
        textVODA  = findViewById(R.id.textVODA);
        textPressAtm  = findViewById(R.id.textPressAtm);
        textPB  = findViewById(R.id.textPB);
        textEMU = findViewById(R.id.textEMU);

        dlgNastrGlv = new CustomDialogGlvNastr();
        dlgNastrSR = new CustomDialogSRNastr();

        dlg1 = new CustomDialogFragment();
        dlgNastrFraciton = new CustomDialogFractionRect();
        dlgNastrTEN = new CustomDialogEditPowerTEN();
        dlgNastrVoda = new CustomDialogEditNastrVoda();
        dlgNastrTempRect = new CustomDialogEditTempRect();
        dlgNastrTimeRect = new CustomDialogEditStabRect();
        dlgNastrTempStabRect = new CustomDialogEditTempStabRect();
        dlgListProfile = new CustomListProfile();
        dlgEditPIDEMU = new CustomDialogEditPIDEMU();
        dlgCalibrate = new CustomDialogCalibrate();
        dlgPressAtm = new CustomDialogEditPress();
        dlgeditPB = new CustomDialogEditPB();

        // IspRegNeed defaults to 0 when the launcher sets no mode. onPrepareOptionsMenu then falls
        // back to IspReg.
        IspRegNeed = intent.getIntExtra("IspRegNeed",0);

        IspRegName = intent.getStringExtra("IspRegName");
        countStack = 0;
        pd = new ProgressDialog(this);
        pd.setProgressPercentFormat(null);
        // With the percent text removed, the bar shows only a label plus "(progress/max)".
        // ProcessResult later swaps the label for a key-specific text.
        pd.setProgressNumberFormat(getString(R.string.textWait2) + "(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Close only clears the local queue counter; no request is sent.
        pd.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.textClose), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                countStack=0;
            }
        });

        // Cancel clears the local counter and also sends a pr 0 request under key 1000, the same
        // request onDestroy sends.
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.textCanceled), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                countStack=0;
                toStackValue(0, 0, 1000, 0, 3);
            }
        });
        // Starting maximum of 80 for the progress bar. ProcessResult raises it whenever the
        // reported queue is longer.
        pd.setMax(80);


        // Queues the full initial read before the timer starts, so the first poll finds countStack
        // already set by replies.
        SetupRead();

        //timer
        if (myTimer == null) {
            myTimer = new Timer();
        }
        // Zero delay and a 125 ms period on the Timer's own thread. TimerMethod only hops to the
        // UI thread, so all work in Timer_Tick touches views safely.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 125);

        // These ten text views share one listener that routes their ids through onClickComm, the
        // same routing onOptionsItemSelected tries first for menu items.
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick (View v){onClickComm(v.getId());}
        };
        for (TextView mtxt : Arrays.asList(textVoda,textTimeStabKolonna, textProcSR, textProcGlv,textVODA,textGLV, textURV, textPressAtm, textPB, textEMU)) {
            mtxt.setOnClickListener(myClickListener);
        }

        context=this;
        ad = new AlertDialog.Builder(context);
        ad.setTitle(confirmTitle);  // заголовок
        ad.setMessage(confirmMessage); // сообщение
        // Yes commits the transition chosen by the caller through toChangeState. No does nothing,
        // and backing out shows the textNoAccept toast through the cancel listener.
        ad.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                toChangeState();
            }

        });
        ad.setNegativeButton(noText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, getString(R.string.textNoAccept), Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // On API 18 and below the op_hld items are inflated into the submenu of my_menu_item; on
        // newer versions they are added directly to the menu.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getMenuInflater().inflate(R.menu.v15menu, menu);
            MenuItem menuItem = menu.findItem(R.id.my_menu_item);
            getMenuInflater().inflate(R.menu.op_hld, menuItem.getSubMenu());
        } else {
            getMenuInflater().inflate(R.menu.op_hld, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Rebuilds every dynamic title from the latest fields and view texts. Commas in view texts
        // become dots so decimal separators match the mDiv0 parts.
        super.onPrepareOptionsMenu(menu);

        MenuItem mT = menu.findItem(R.id.mTemp);
        mT.setTitle(String.format(getString(R.string.menuTemp), mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."), mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."), mDiv0(temps[3]) + StrTempTSA.getText().toString().replace(",", ".")));
        menu.findItem(R.id.id_Temp01).setTitle(mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp02).setTitle(mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp03).setTitle(mDiv0(temps[3]) + StrTempTSA.getText().toString().replace(",", "."));
        // Sensors 4 and 5 are shown only when they report a reading or have a correction. For
        // example, temps[5] = 0, poprT[5] = 0 and temps[4] = 712 shows item 4, hides item 5 and
        // appends sensor 4 to the summary title. A nonzero sensor 5 shows both items.
        if (temps[5]==0 && poprT[5]==0) {
            if (temps[4]==0 && poprT[4]==0) {
                menu.findItem(R.id.id_Temp04).setVisible(false);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            } else {
                mT.setTitle(mT.getTitle() + ", " + mDiv0(temps[4]));
                menu.findItem(R.id.id_Temp04).setTitle(mDiv0(temps[4])).setVisible(true);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            }
        } else {
            mT.setTitle(mT.getTitle() + ", " + mDiv0(temps[4]) + ", "  + mDiv0(temps[5]));
            menu.findItem(R.id.id_Temp04).setTitle(mDiv0(temps[4])).setVisible(true);
            menu.findItem(R.id.id_Temp05).setTitle(mDiv0(temps[5])).setVisible(true);
        }


        MenuItem mP = menu.findItem(R.id.mTempPopr);
        mP.setTitle(String.format(getString(R.string.menuPopravki), mDiv0(poprT[1]), mDiv0(poprT[2]), mDiv0(poprT[3])));
        menu.findItem(R.id.id_poprTemp01).setTitle(mDiv0(poprT[1]));
        menu.findItem(R.id.id_poprTemp02).setTitle(mDiv0(poprT[2]));
        menu.findItem(R.id.id_poprTemp03).setTitle(mDiv0(poprT[3]));
        // The correction menu uses the same visibility test as the temperature menu above, so
        // items 4 and 5 appear or disappear together in both submenus.
        if (temps[5]==0 && poprT[5]==0) {
            if (temps[4]==0 && poprT[4]==0) {
                menu.findItem(R.id.id_poprTemp04).setVisible(false);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            } else {
                mP.setTitle(mP.getTitle() + ", " + mDiv0(poprT[4]));
                menu.findItem(R.id.id_poprTemp04).setTitle(mDiv0(poprT[4])).setVisible(true);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
        } else {
            mP.setTitle(mP.getTitle() + ", " + mDiv0(poprT[4]) + ", "  + mDiv0(poprT[5]));
            menu.findItem(R.id.id_poprTemp04).setTitle(mDiv0(poprT[4])).setVisible(true);
            menu.findItem(R.id.id_poprTemp05).setTitle(mDiv0(poprT[5])).setVisible(true);
        }
        // Each level item pairs a live reading (U_VODA, U_UROVEN, U_GLV) with its limit (urv_VODA,
        // urv_URV, urv_GLV).
        menu.findItem(R.id.mLevel).setTitle(String.format(getString(R.string.menuUroven), U_VODA, urv_VODA, U_UROVEN, urv_URV, U_GLV, urv_GLV));
        menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem), U_VODA, urv_VODA));
        menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem), U_UROVEN, urv_URV));
        menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem), U_GLV, urv_GLV));

        // Mirrors the screen's start button so that the menu offers the same next step and is
        // disabled under the same conditions.
        MenuItem mS = menu.findItem(R.id.buttonStart);
        mS.setTitle(btnStart.getText());
        mS.setEnabled(btnStart.isEnabled());

        // IspRegNeed wins unless it is 0. The heads-power item is made visible for any mode other
        // than 111 and is never hidden here.
        int activeIspReg = (IspRegNeed == 0) ? IspReg : IspRegNeed;
        if (activeIspReg != 111) {
            MenuItem mPH = menu.findItem(R.id.mPowerHeads);
            mPH.setTitle(String.format(getString(R.string.txtPowerGLVRect), PowerRectGLV));
            mPH.setVisible(true);
        }
        MenuItem mPR = menu.findItem(R.id.mPowerRect);
        mPR.setTitle(String.format(getString(R.string.txtPowerRect), PowerRect));
        mPR.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items whose ids match clickable views go through onClickComm first. When isNecess
        // is nonzero it shows the wait toast and returns false, so the switch below still runs;
        // several targets repeat the isNecess check and stop there.
        if (onClickComm(item.getItemId())) return true;
        switch (item.getItemId()) {
            case R.id.mDesc:
                Toast.makeText(context, StrProcessName.getText(), Toast.LENGTH_LONG).show();
                return true;
            case R.id.buttonStart:
                onClickStart(null);
                return true;
            case R.id.buttonExit:
                clickExit(null);
                return true;
            case R.id.mPowerRect:
                InputPowerRect(null);
                return true;
            case R.id.mPowerHeads:
                InputPowerHeads(null);
                return true;
            case R.id.mStop:
                onClickStop(null);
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
            case R.id.id_Temp01:
                onClickTempEndDistill(null);
                return true;
            case R.id.id_Temp02:
                onClickEndRzg(null);
                return true;
            case R.id.id_Temp03:
                clickTempTSA(null);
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
        }
        return super.onOptionsItemSelected(item);
    }

    //рисование таймера

    private void TimerMethod() {
        //переносим обработку тика таймера в главный поток
        this.runOnUiThread(Timer_Tick);
    }
    @Override
    public void onBackPressed() {
            super.onBackPressed();

    }

    /**
     * Queues the writes for the confirmed transition in the order shown. For StateNext 1 the
     * writes are IspRegNeed under 503, 0 under 502, 0 under 426, 1 under 524, then 1 under 502 and
     * 20 under 507, interleaved with pr 0 key 0 requests.
     */
    public void toChangeState() {
        if (StateNext == 2 || StateNext == 1) {
            toStackValue(1, 0, 503, IspRegNeed, 3);
            toStackValue(0, 0, 0, 0, 1);
            toStackValue(1, 0, 502, 0, 3);
            toStackValue(0, 0, 0, 0, 1);
            toStackValue(1, 0, 426, 0, 3);
            toStackValue(1, 0, 524, 1, 2);
            toStackValue(0, 0, 0, 0, 1);
        }
        if (StateNext == 3) {
            // Writing the current Seconds under 416 sets SecTempPrev, so the elapsed Seconds -
            // SecTempPrev that ProcessResult displays restarts from zero. In mode 111, 1800 is
            // also written under 418, the SecOstatok countdown shown against 1800 in state 3.
            toStackValue(1, 0, 416, Seconds, 3);
            if (IspReg == 111) {
                toStackValue(1, 0, 418, 1800, 3);
            }
        }
        if (StateNext == 8) {
            toStackValue(1, 0, 416, Seconds, 3);
        }
        // Re-reads key 251, then copies the starting value begProcChimOtbSR into key 415, the
        // value ProcessResult keeps as ProcChimSR.
        if (StateNext == 5) {
            toStackValue(0, 0, 251, 0, 3);
            toStackValue(1, 0, 415, begProcChimOtbSR, 3);
        }
        // The current temps[2] reading is written under 251, the key ProcessResult stores as
        // tStabSR.
        if (StateNext == 6) {
            toStackValue(1, 0, 251, temps[2], 3);
        }
        // StateNext 1000 comes from onClickStart when the running mode differs from IspRegNeed. It
        // sends only the requested mode under 503 instead of a state under 502.
        if (StateNext != 1000)
            toStackValue(1, 0, 502, StateNext, 3);
        else
            toStackValue(1, 0, 503, IspRegNeed, 3);
        toStackValue(1, 0, 507, 20, 3);
        // For state 3, three more writes follow the state change, including nPopr 34 under key
        // 505.
        if (StateNext == 3) {
            toStackValue(1, 34, 505, 0, 3);
            toStackValue(1, 0, 434, 0, 3);
            toStackValue(1, 0, 433, 2000, 3);
        }
        // Entering state 4 restarts the elapsed-time base under 416, as for state 3, and writes
        // 120 under 427.
        if (StateNext == 4) {
            toStackValue(1, 0, 416, Seconds, 3);
            toStackValue(1, 0, 427, 120, 3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the same pr 0 key 1000 request as the progress dialog's Cancel button, before the
        // timer is stopped.
        toStackValue(0, 0, 1000, 0, 3);
        if (myTimer != null)
            myTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are re-read on every resume so that edits made in other screens take effect.
        // SetupRead is not repeated and the profile label is not redrawn here.
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) {
            IDDevice = "0";
        }
        my_version = AndroidVersion;
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        if (UseLocal != 1) {
            sync_frequency = MyValueI(sp.getString("sync_frequency", "5"));
        }
        else {
            sync_frequency = MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);


        NumProfile = sp.getInt("Profile" + typeProfile, 0);


    }

    /**
     * Builds one request for the service and starts it; each call is independent. pr is 1 on calls
     * carrying a value to store, 0 on the reads from SetupRead and 5 on timer polls. IspRegNeed
     * rides along as "IspReg".
     */
    public void toStackValue(int pr, int nPopr, int Key, int Value, int Time) {
        try {
        Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
        // A PendingIntent from createPendingResult lets the service hand its answer back to this
        // activity's onActivityResult under request code 1.
        PendingIntent pendingResults = createPendingResult(1,
                new Intent(), 0);

        intent.putExtra("ServerIP", ServerIP);
        intent.putExtra("ServerPort", ServerPort);
        intent.putExtra("IDDevice", IDDevice);
        intent.putExtra("pr", pr);
        intent.putExtra("nPopr", nPopr);
        intent.putExtra("Key", Key);
        intent.putExtra("Value", Value);
        intent.putExtra("Time", Time);
        intent.putExtra("pendingIntent", pendingResults);
        intent.putExtra("IspReg",IspRegNeed);

        // Any exception from building or starting the service request is printed, and that single
        // request is lost without a retry.
        startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant used by clickRead that adds a stackRead extra and, unlike the other two, sends no
     * "IspReg" extra.
     */
    public void toStackValue(int pr, int nPopr, int Key, int Value, int Time, int stackRead) {
        try {
        Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);

        PendingIntent pendingResults = createPendingResult(1,
                new Intent(), 0);

        intent.putExtra("ServerIP", ServerIP);
        intent.putExtra("ServerPort", ServerPort);
        intent.putExtra("IDDevice", IDDevice);
        intent.putExtra("pr", pr);
        intent.putExtra("nPopr", nPopr);
        intent.putExtra("Key", Key);
        intent.putExtra("Value", Value);
        intent.putExtra("Time", Time);
        intent.putExtra("stackRead", stackRead);
        intent.putExtra("pendingIntent", pendingResults);

        startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant that also carries a Profile string alongside the usual extras.
     */
    public void toStackValue(int pr, int nPopr, int Key, int Value, int Time, String Profile) {
        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
            PendingIntent pendingResults = createPendingResult(1,
                    new Intent(), 0);

            intent.putExtra("ServerIP", ServerIP);
            intent.putExtra("ServerPort", ServerPort);
            intent.putExtra("IDDevice", IDDevice);
            intent.putExtra("pr", pr);
            intent.putExtra("nPopr", nPopr);
            intent.putExtra("Key", Key);
            intent.putExtra("Value", Value);
            intent.putExtra("Time", Time);
            intent.putExtra("IspReg",IspRegNeed);
            intent.putExtra("Profile", Profile);
            intent.putExtra("pendingIntent", pendingResults);

            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread every 125 ms, posted by TimerMethod. Fast work happens every tick;
     * counters advance once per slow period of nine ticks.
     */
    private final Runnable Timer_Tick = new Runnable() {
        public void run() {

            //This method runs in the same thread as the UI.
            CntTimer++;
            try {

                // CntTimer goes 1, 2 ... 9 and resets at 9, so one slow period is 9 × 125 ms =
                // 1.125 s.
                if (CntTimer>8) {
                    mCurrentPeriod++;
                    timeRefrParam++;
                    CntTimer = 0;

                    if (timeSession > 0) {
                        timeSession--;
                    } else {
                        timeSession = 0;
                    }
                    timeNoGetData++;
                    cntRefresh++;
                    // Each slow period lowers the calibration countdown by one, stores it in the
                    // launch Intent and feeds it straight to dlgCalibrate. A start value of 60
                    // therefore lasts about 67.5 s. Exceptions here do not stop the rest of the
                    // tick.
                    if (timeCalibrate > 0) {
                        try {
                            timeCalibrate--;
                            Intent intent = getIntent();
                            intent.putExtra("timeCalibrate",timeCalibrate);
                            dlgCalibrate.onActivityResult(RESULT_OK, RESULT_OK, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // cntRefresh starts at 5, so the first tick writes at once. After that, "TimeLive"
                // is rewritten every 5 slow periods as sync_frequency + 5, for example 10 when
                // sync_frequency is 5.
                if (cntRefresh >= 5) {
            ed = sp.edit();
            ed.putInt("TimeLive", sync_frequency + 5);
            ed.commit();
                    cntRefresh = 0;
                }
                // Polling waits until more than sync_frequency slow periods pass without data and
                // the service reports no queued requests. With sync_frequency 5, the sixth silent
                // period triggers it.
                if ( (timeNoGetData>sync_frequency) && (countStack <= 0) ) {
                    // TimeDop1 counts polls. Every sixth poll also reads key 439, which
                    // ProcessResult stores as PressAtm.
                    TimeDop1++;
                        if (TimeDop1 > 5) {
                            toStackValue(0, 0, 439, 0, 1);
                            TimeDop1 = 0;
                        }
                    //запрос оставшегося времени и процента
                    switch (StateMachine) {
                        case 0:
                        case 1:
                        case 2:
                            toStackValue(5, 0, 404, 0, 1);
                            break;
                        case 4:
                            toStackValue(5, 0, 418, 0, 1);
                            break;
                        case 3:
                            if (IspReg != 111) {
                                toStackValue(5, 0, 416, 0, 1);
                            } else {
                                toStackValue(5, 0, 418, 0, 1);
                            }
                            break;
                        case 5:
                            toStackValue(5, 0, 404, 0, 1);
                            break;
                        case 6:
                            toStackValue(5, 0, 415, 0, 1);
                            break;
                        case 7:
                            toStackValue(5, 0, 415, 0, 1);
                            break;
                        case 8:
                            toStackValue(5, 0, 416, 0, 1);
                            break;
                        case 100:
                            toStackValue(5, 0, 404, 0, 1);
                            break;
                        default:
                            toStackValue(5, 0, 404, 0, 1);
                            break;
                    }


                    if (outToast) {
                        Toast.makeText(context, getString(R.string.textRequestStateToTime), Toast.LENGTH_LONG).show();
                    }
                    // Resetting here means the next poll waits another full interval even if no
                    // reply ever arrives.
                    timeNoGetData=0;


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int RequestCode, int resultCode, final Intent intent) {
        // Only replies with result code 200 are processed; every other code is just passed to the
        // superclass.
        if (resultCode == 200) {
            ProcessResult(intent);
        }
        super.onActivityResult(RequestCode, resultCode, intent);
    }
    /**
     * Forwards a dialog's data to the PID/EMU and water dialogs with code 102, but only to those
     * whose getTag() is non-null.
     */
    public void okClickedI(Intent intent) {
        if (dlgEditPIDEMU.getTag() != null) {
            dlgEditPIDEMU.onActivityResult(102, 102, intent);
        }
        if (dlgNastrVoda.getTag() != null) {
            dlgNastrVoda.onActivityResult(102, 102, intent);
        }
    }


    /**
     * Finishes the generic dlg1 edit. The text must be a plain integer, or parseInt throws and
     * nothing is sent. A write under key 300 is followed by a pr 0 key 0 request with Time 2 and a
     * read of key 200.
     */
    public void okClicked(String mValue) {
        NeedAndroidValue = Integer.parseInt(mValue);
        toStackValue(1, NeednPopr, NeedAndroidKey, NeedAndroidValue, 3);
        if (NeedAndroidKey==300) {
            toStackValue(0,0, 0, 0, 2);
            toStackValue(0,0, 200, 0, 3);
        }

    }

    /**
     * The PID coefficients go out as three writes under key 309 with nPopr 0, 1 and 2, matching
     * how ProcessResult fills PIDTemp. The remaining settings each go under their own key.
     */
    public void okClickedPID(int ProcPIDTemp, int PIDTempD1, int PIDTempI1, int PIDTempP1, int PIDTimeNastr, int PowerAutoKub,  int TempDef, int TempDeltaR) {
        PIDTemp[0] = PIDTempD1;
        PIDTemp[1] = PIDTempI1;
        PIDTemp[2] = PIDTempP1;
        PIDTime = PIDTimeNastr;
        TempDefl = TempDef;
        DeltaDefl = TempDeltaR;
        PowerVarkaZerno = PowerAutoKub;
        toStackValue(1, 0, 309, PIDTempD1, 3);
        toStackValue(1, 1, 309, PIDTemp[1], 3);
        toStackValue(1, 2, 309, PIDTemp[2], 3);
        toStackValue(1, 0, 249, PIDTimeNastr, 3);
        toStackValue(1, 0, 222, TempDef, 3);
        toStackValue(1, 0, 223, TempDeltaR, 3);
        toStackValue(1, 0, 229, PowerAutoKub, 3);
    }

    /**
     * The arguments arrive in the order the InputPower string lists them, with the test power
     * second. Each phase index becomes nPopr under keys 314 and 315, and the test power goes under
     * 201, the key ProcessResult stores as Power.
     */
    public void okClickedPower(int KtPower1, int TestPower, int KtPower2, int KtPower3, int PSens1, int PSens2, int PSens3) {
        PowerPhase[0] = KtPower1;
        PowerPhase[1] = KtPower2;
        PowerPhase[2] = KtPower3;
        KtPhase[0] = PSens1;
        KtPhase[1] = PSens2;
        KtPhase[2] = PSens3;
        Power = TestPower;

        toStackValue(1, 0, 314, PowerPhase[0], 3);
        toStackValue(1, 1, 314, PowerPhase[1], 3);
        toStackValue(1, 2, 314, PowerPhase[2], 3);

        toStackValue(1, 0, 315, KtPhase[0], 3);
        toStackValue(1, 1, 315, KtPhase[1], 3);
        toStackValue(1, 2, 315, KtPhase[2], 3);

        toStackValue(1, 0, 201, TestPower, 3);
    }

    /**
     * Key 432 receives the opposite of FlAvtonom: 1 sends 0, and any other value, such as 0 or 2,
     * sends 1.
     */
    public void okClickedVoda(int mNaprPeregrev, int mFlAvtonom) {
        NaprPeregrev = mNaprPeregrev;
        FlAvtonom = mFlAvtonom;
        toStackValue(1, 0, 231, NaprPeregrev, 3);
        toStackValue(1, 0, 247, FlAvtonom, 3);
        if (FlAvtonom==1)
            toStackValue(1, 0, 432, 0, 3);
        else
            toStackValue(1, 0, 432, 1, 3);
    }

    /**
     * The calibrated doubles are rounded, for example 37.6 becomes 38, and the same value goes to
     * both 252 and 415, so start and current values match. The nominal rate is truncated and
     * stored on the phone under a key chosen by flCalibrateSR.
     */
    public void okClickedCalibrate(double CalibrateSR, double CalibrateGlv, double NominalOtbor, boolean flCalibrateSR) {
        begProcChimOtbSR = (int) Math.round(CalibrateSR);
        ProcChimSR = (int) Math.round(CalibrateSR);
        ProcChimOtbGlv = (int) Math.round(CalibrateGlv);

        toStackValue(1, 0, 252, begProcChimOtbSR, 3);
        toStackValue(1, 0, 415, begProcChimOtbSR, 3);

        toStackValue(1, 0, 214, ProcChimOtbGlv, 3);
        //запомним в телефоне
        ed = sp.edit();
        if (flCalibrateSR) {
            ed.putInt("NominalOtborSR", (int) NominalOtbor);
        } else {
            ed.putInt("NominalOtborGLV", (int) NominalOtbor);
        }
        ed.commit();
    }

    /**
     * Seven values are always written. The time and conductivity-level values under 213 and 233
     * are sent only when fEditGlv is true; otherwise their fields keep their previous values.
     */
    public void okClickedGlv(int mProcChimOtbGlv, int mUrovenProvodimostSR, int mtimeChimRectOtbGlv, int mProcChimOtbCP, int mPD, int mProcChimOtbNO, int mtemp1, int mProcChimOtbHvost, int mTempEndNO, boolean fEditGlv) {

        ProcChimOtbCP = mProcChimOtbCP;
        ProcChimOtbGlv = mProcChimOtbGlv;
        ProcChimOtbHvost = mProcChimOtbHvost;
        usePB = mPD;
        ProcChimOtbNO = mProcChimOtbNO;
        tempBegOtbNO = mtemp1;
        tempEndOtbNO = mTempEndNO;

        toStackValue(1, 0, 214, mProcChimOtbGlv, 3);
        toStackValue(1, 0, 268, ProcChimOtbCP, 3);
        toStackValue(1, 0, 521, usePB, 3);
        toStackValue(1, 0, 522, ProcChimOtbNO, 3);
        toStackValue(1, 0, 526, tempBegOtbNO, 3);
        toStackValue(1, 0, 275, ProcChimOtbHvost, 3);
        toStackValue(1, 0, 281, tempEndOtbNO, 3);
        if (fEditGlv) {
            timeChimRectOtbGlv = mtimeChimRectOtbGlv;
            toStackValue(1, 0, 213, mtimeChimRectOtbGlv, 3);
            UrovenProvodimostSR = mUrovenProvodimostSR;
            toStackValue(1, 0, 233, mUrovenProvodimostSR, 3);
        }
    }

    /**
     * Same writes as okClickedGlv minus key 214 and the fEditGlv pair, for the dialog that edits
     * only these settings.
     */
    public void okClickedPB(int mProcChimOtbCP, int mPD, int mProcChimOtbNO, int mtemp1, int mProcChimOtbHvost, int mTempEndNO) {

        ProcChimOtbCP = mProcChimOtbCP;
        ProcChimOtbHvost = mProcChimOtbHvost;
        usePB = mPD;
        ProcChimOtbNO = mProcChimOtbNO;
        tempBegOtbNO = mtemp1;
        tempEndOtbNO = mTempEndNO;

        toStackValue(1, 0, 268, mProcChimOtbCP, 3);
        toStackValue(1, 0, 521, usePB, 3);
        toStackValue(1, 0, 522, ProcChimOtbNO, 3);
        toStackValue(1, 0, 526, tempBegOtbNO, 3);
        toStackValue(1, 0, 275, ProcChimOtbHvost, 3);
        toStackValue(1, 0, 281, tempEndOtbNO, 3);
    }

    /**
     * The (int) casts truncate toward zero, so 775.9 becomes 775 before it is sent.
     */
    public void okClickedTempRect(double mUstTempGLV, double mUstTempSR, double mUstTempSR1) {
        tEndRectOtbGlv = (int) mUstTempGLV;
        tEndRectOtbSR = (int) mUstTempSR;
        tEndRect = (int) mUstTempSR1;
        toStackValue(1, 0, 212, tEndRectOtbGlv, 3);
        toStackValue(1, 0, 217, tEndRectOtbSR, 3);
        toStackValue(1, 0, 218, tEndRect, 3);
    }

    /**
     * Casts truncate before sending, so 1200.7 becomes 1200.
     */
    public void okClickedTimeStab(double mTimeKolonna, double mTimeRestab) {
        TimeStabKolonna = (int) mTimeKolonna;
        TimeRestabKolonna = (int) mTimeRestab;
        toStackValue(1, 0, 234, TimeStabKolonna, 3);
        toStackValue(1, 0, 239, TimeRestabKolonna, 3);
    }

    /**
     * Only arms the countdown; Timer_Tick then decrements it once per slow period and pushes each
     * value to dlgCalibrate.
     */
    public void okClickedStartCalibrate(double mTimeKolonna) {
        timeCalibrate = (int) mTimeKolonna;


    }

    /**
     * Dialog values are scaled by 10 and truncated: 0.25 becomes 2, not 3. Rounding errors in the
     * double can also lose a unit, because the cast floors rather than rounds.
     */
    public void okClickedTempStab(double mTempStabSR, double mDeltaTempRect, double mDeltaTempRectVZ) {
        tStabSR = (int)(mTempStabSR*10);
        tDeltaRect = (int)(mDeltaTempRect*10);
        tDeltaRectVZ = (int)(mDeltaTempRectVZ*10);
        toStackValue(1, 0, 251, tStabSR, 3);
        toStackValue(1, 0, 216, tDeltaRect, 3);
        toStackValue(1, 0, 280, tDeltaRectVZ, 3);
    }

    /**
     * In state 100, 0 is first written under 502, the same key toChangeState uses for the next
     * state. The dialog string is
     * title;PowerPhase[0];Power;PowerPhase[1];PowerPhase[2];KtPhase[0..2], the order
     * okClickedPower reads back.
     */
    public void InputPower(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        if (StateMachine == 100) {
            toStackValue(1, 0, 502, 0, 3);
        }
        ShowDialog(getFragmentManager(), dlgNastrTEN, getString(R.string.textPowerTEN) + ";" + PowerPhase[0]+";"+Power+";"+PowerPhase[1]+";"+PowerPhase[2]+";"+KtPhase[0]+";"+KtPhase[1]+";"+KtPhase[2]);
    }

    /**
     * Shares dlg1 with the other single-value editors: the key and index are set first, and
     * okClicked sends the typed value under them. The trailing fields of the string go to the
     * dialog unchanged. There is no isNecess check.
     */
    public void InputPowerHeads(View v) {
        NeedAndroidKey = 282;
        NeednPopr = 0;
        ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPowerGLVRect) + PowerRectGLV + ";10;1;0;21000");
    }

    public void InputPowerRect(View v) {
        NeedAndroidKey = 210;
        NeednPopr = 0;
        ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPowerRect) + PowerRect + ";10;1;0;21000");
    }

    /**
     * Opens the heads-power editor only in state 4, with controller version 5025 or newer, outside
     * mode 111; every other case edits PowerRect under key 210.
     */
    public void InputPowerDistill(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        if (StateMachine == 4 && my_version>=5025 && IspReg != 111)
            InputPowerHeads(null);
        else
            InputPowerRect(null);
    }

    /**
     * Edits AlarmMPX5010 under key 246 through dlg1. ProcessResult displays the value divided by
     * 10.
     */
    public void onClickPressAlarm(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        NeedAndroidKey = 246;
        NeednPopr = 0;
        ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxPressure) + AlarmMPX5010 + ";0.1;10;0;3000");
    }

    /**
     * Outside state 2 this opens the three-temperature dialog. In state 2 it edits key 209 through
     * dlg1, starting from the absolute value of tEndRectRazgon.
     */
    public void onClickTempEndDistill(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        if (StateMachine != 2) {
            ShowDialog(getFragmentManager(), dlgNastrTempRect, tEndRectOtbGlv + ";" + tEndRectOtbSR + ";" + tEndRect);
        } else {
            NeedAndroidKey = 209;
            NeednPopr = 0;
            ShowDialog(getFragmentManager(), dlg1, getString(R.string.textOkonRazgonKubeTzp) + Math.abs(tEndRectRazgon) + ";0.1;10;-125;125");
        }
    }

    /**
     * In states 0, 2 and 100 this edits key 209 starting from a non-positive value: 780 becomes
     * -780 and -780 stays. The sign matters, because ProcessResult shows textKubeSl only for
     * positive values. Other states open the stabilisation-temperature dialog.
     */
    public void onClickEndRzg(View v) {

        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        if (StateMachine == 0 || StateMachine == 2 || StateMachine == 100)
        {
            NeedAndroidKey = 209;
            NeednPopr = 0;
            ShowDialog(getFragmentManager(), dlg1, getString(R.string.textRectOkonRZGCol) + (tEndRectRazgon>0 ? -tEndRectRazgon : tEndRectRazgon) + ";0.1;-10;-125;125");
        } else {
            ShowDialog(getFragmentManager(), dlgNastrTempStabRect, tStabSR + ";" + tDeltaRect + ";" + tDeltaRectVZ);
        }
    }

    /**
     * Chooses the next state from the current one: 0→1, 1 or 2→3, 3→4, 4→5, 5→6, 6→7, 7→8. State 8
     * goes to the stop confirmation, and anything else, including 100, restarts at 1. Nothing is
     * sent until the user confirms.
     */
    public void onClickStart(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        if (StateMachine == 0) {
            message = getString(R.string.textStartingQuestion) + IspRegName + "?";
            StateNext = 1;
        } else if (StateMachine == 1 || StateMachine == 2) {
            message = getString(R.string.textRect27);
            StateNext = 3;
        } else if (StateMachine == 3) {
            message = getString(R.string.textRect28);
            StateNext = 4;
        } else if (StateMachine == 4) {
            message = getString(R.string.textRect29);
            StateNext = 5;
        } else if (StateMachine == 5) {
            message = getString(R.string.textRect30);
            StateNext = 6;
        } else if (StateMachine == 6) {
            message = getString(R.string.textRect31);
            StateNext = 7;
        } else if (StateMachine == 7) {
            message = getString(R.string.textRect32);
            StateNext = 8;
        } else if (StateMachine == 8) {
            onClickStop(v);
            return;
        } else {
            message = getString(R.string.textStartEndedProc);
            StateNext = 1;
        }
        // While the controller runs another mode (IspReg ≠ IspRegNeed) mid-process, modes 118,
        // 109, 119 and 111 get the conversion prompt instead. StateNext 1000 makes toChangeState
        // send only IspRegNeed under 503.
        if ((IspReg != IspRegNeed) && StateMachine != 0 && StateMachine != 100) {
        if ((IspReg == 118) || (IspReg == 109) || (IspReg == 119) || (IspReg == 111)) {
                message = String.format(getString(R.string.textDistill7), IspRegName);
                StateNext=1000;
            }
        }
        //спрашиваем подтверждение
        ad.setMessage(message);
        ad.show();
    }

    /**
     * Sets StateNext to 100 and asks for confirmation. Unlike onClickStart it has no isNecess
     * check, so a stop can be requested while the service is busy.
     */
    public void onClickStop(View v) {
        StateNext = 100;
        //спрашиваем подтверждение
        ad.setMessage(getString(R.string.textEmergencyStop));
        ad.show();
    }

    public void clickExit(View v) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits the pressure correction P_MPX5010 under key 253 through dlg1.
     */
    public void clickPoprMPX5010(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        NeedAndroidKey = 253;
        NeednPopr = 0;
        ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPopravkaPress) + P_MPX5010 + ";0.1;10;-65;65");
    }

    /**
     * Correction n on screen maps to controller index n - 1 under key 300. For example, nPr 3
     * sends nPopr 2, and the reply is stored back in poprT[3]. Sensors 4 and 5 share the textPfx4
     * label.
     */
    public void clickPoprTN(int nPr) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        NeedAndroidKey = 300;
        NeednPopr = nPr - 1;
        String s;
        if (nPr == 1) {
            s = getString(R.string.textPfx1);
        } else if (nPr == 2) {
            s = getString(R.string.textPfx2);
        } else if (nPr == 3) {
            s = getString(R.string.textPfx3);
        } else {
            s = getString(R.string.textPfx4);
        }

        ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textPopr), nPr, s, poprT[nPr]));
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
     * Opens the heads-settings dialog with an empty argument; the dialog gets its values
     * elsewhere, not from this string.
     */
    public void clickGlvNastr(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        ShowDialog(getFragmentManager(), dlgNastrGlv, "");
    }


    /**
     * In states 5 and 6 the first value replaces the current ProcChimSR; otherwise it replaces the
     * start value begProcChimOtbSR. Both 252 and 415 are always written, so the untouched one is
     * re-sent unchanged. ZagOK gates all remaining settings.
     */
    public void okClickedSR(int begProcChimOtbSR1, int DecrementCHIM1, int minProcChimOtbSR1, int IncrementCHIM1, int TimeAutoIncCHIM1, int timeChimRectOtbSR1,
                            int CntCHIM1, String mCHIM, boolean ZagOK) {
        if (StateMachine == 5 || StateMachine == 6) {
            ProcChimSR = begProcChimOtbSR1;
        } else
            begProcChimOtbSR = begProcChimOtbSR1;
        toStackValue(1, 0, 252, begProcChimOtbSR, 3);
        toStackValue(1, 0, 415, ProcChimSR, 3);
        if (ZagOK) {
            DecrementCHIM = DecrementCHIM1;
            minProcChimOtbSR = minProcChimOtbSR1;
            IncrementCHIM = IncrementCHIM1;
            TimeAutoIncCHIM = TimeAutoIncCHIM1;
            timeChimRectOtbSR = timeChimRectOtbSR1;
            CntCHIM = CntCHIM1;
            toStackValue(1, 0, 236, DecrementCHIM, 3);
            toStackValue(1, 0, 250, minProcChimOtbSR, 3);
            toStackValue(1, 0, 237, IncrementCHIM, 3);
            toStackValue(1, 0, 238, TimeAutoIncCHIM, 3);
            toStackValue(1, 0, 215, timeChimRectOtbSR, 3);
            toStackValue(1, 0, 235, CntCHIM, 3);
            //CHIM
            if (CntCHIM1 > 0) {
                // mCHIM must hold the 30 table values alone, alternating tempK and CHIM from index
                // 0, and only entries that differ are written. Fewer fields or non-numeric text
                // throws out of this method after earlier entries were already changed and sent.
                String[] mCHIMm = mCHIM.split(";");
                for (int n = 0; n < 15; n++) {
                    int vTempK = Integer.parseInt(mCHIMm[n * 2]);
                    if (tempK[n] != vTempK) {
                        tempK[n] = vTempK;
                        toStackValue(1, n, 301, tempK[n], 3);
                    }
                    int vCHIM = Integer.parseInt(mCHIMm[n * 2 + 1]);
                    if (CHIM[n] != vCHIM) {
                        CHIM[n] = vCHIM;
                        toStackValue(1, n, 3011, CHIM[n], 3);
                    }
                }
            }

        }
    }


    /**
     * Values come from Intent extras, so an absent entry becomes 0. All five fraction slots are
     * written under 313 and 3131 with nPopr equal to the slot, whatever CountFractionRect says.
     */
    public void okClickedFraction(Intent intent) {
        CountFractionRect = intent.getIntExtra("CountFractionRect", 0);
        for (int fracRect = 0; fracRect < MAX_FRACTION; fracRect++) {
            TempFractionRect[fracRect] = intent.getIntExtra("TempFractionRect" + fracRect, 0);
            AngleFractionRect[fracRect] = intent.getIntExtra("AngleFractionRect" + fracRect, 0);
        }
        //число фракций
        toStackValue(1, 0, 258, CountFractionRect, 3);
        //запись в контроллер значений фракций
        for (int i = 0; i < MAX_FRACTION; i++) {
            toStackValue(1, i, 313, TempFractionRect[i], 3);
            toStackValue(1, i, 3131, AngleFractionRect[i], 3);
        }
    }

    /**
     * The two correction values are taken from the activity's own launch Intent extras, not from
     * the arguments; ProcessResult also keeps those extras current for keys 283 and 284.
     */
    public void okClickedPressAtm(int PressAtm2, int TimeDriftPressAtm, boolean fEdit) {
        PressAtm = PressAtm2;
        toStackValue(1, 0, 439, PressAtm, 3);
        //если изменились, то записываем дополнительные параметры
        if (fEdit) {
            TimePressAtm = TimeDriftPressAtm;
            ProcCorrPress1 = getIntent().getIntExtra("ProcCorrPress1", 0);
            ProcCorrPress2 = getIntent().getIntExtra("ProcCorrPress2", 0);
            toStackValue(1, 0, 277, TimePressAtm, 3);
            toStackValue(1, 0, 283, ProcCorrPress1, 3);
            toStackValue(1, 0, 284, ProcCorrPress2, 3);
        }

    }

    /**
     * Builds 37 semicolon-separated fields: the current or start value chosen by state as in
     * okClickedSR, six settings, then 15 tempK/CHIM pairs.
     */
    public void clickSRNastr(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }

        StringBuilder mStr;
        if (StateMachine==5 || StateMachine==6) {
            mStr = new StringBuilder(Integer.toString(ProcChimSR));
        } else
            mStr = new StringBuilder(Integer.toString(begProcChimOtbSR));
        mStr.append(";").append(DecrementCHIM)
                .append(";").append(minProcChimOtbSR)
                .append(";").append(IncrementCHIM)
                .append(";").append(TimeAutoIncCHIM)
                .append(";").append(timeChimRectOtbSR)
                .append(";").append(CntCHIM);
        for (int i = 0; i < 15; i++) {
            mStr.append(";").append(tempK[i]);
            mStr.append(";").append(CHIM[i]);
        }
        ShowDialog(getFragmentManager(), dlgNastrSR, mStr.toString());
    }

    /**
     * The dialog is shown first and then fed its values by a direct onActivityResult call with
     * code 102, rather than through the ShowDialog string.
     */
    public void clickFraction(View v) {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("CountFractionRect", CountFractionRect);
        ShowDialog(getFragmentManager(), dlgNastrFraciton, "");
        for (int fracRect = 0; fracRect < MAX_FRACTION; fracRect++) {
            intent.putExtra("TempFractionRect" + fracRect, TempFractionRect[fracRect]);
            intent.putExtra("AngleFractionRect" + fracRect, AngleFractionRect[fracRect]);
        }

        dlgNastrFraciton.onActivityResult(dlgNastrFraciton.getTargetRequestCode(), 102, intent);
    }

    /**
     * After the general read, the coefficient table is requested again through the stackRead
     * variant. This second loop runs even when SetupRead returned early.
     */
    public void clickRead(View v) {
        SetupRead();
        //читаем коэффициенты
        for (int j = 0; j < 15; j++) {
            toStackValue(0, j, 301, 0, 3, 1);
            toStackValue(0, j, 3011, 0, 3, 1);
        }
    }

    /**
     * The profile dialog reads its inputs from this activity's Intent extras. PrEdit 1 and the
     * current CodeProfile string mark a save; the argument string repeats the type, the edit flag
     * and the index.
     */
    public void clickSaveProfile(View v) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 1);
        getIntent().putExtra("NumProfile", NumProfile);
        getIntent().putExtra("StringRecept", CodeProfile());
        ShowDialog(getFragmentManager(), dlgListProfile, "Rect;1;" + NumProfile);

    }

    /**
     * Same hand-off as clickSaveProfile but with PrEdit 0 and an empty recipe, so the dialog is
     * used to pick a profile to load.
     */
    public void clickReadProfile(View v) {
        getIntent().putExtra("PrProfile",typeProfile);
        getIntent().putExtra("PrEdit",0);
        getIntent().putExtra("NumProfile",NumProfile);
        getIntent().putExtra("StringRecept", "");
        ShowDialog(getFragmentManager(), dlgListProfile, "Rect;0;" + NumProfile);
    }

    /**
     * Produces 93 semicolon-separated integers in a fixed order that DecodeProfile reads back
     * one-to-one. Values such as ProcChimOtbHvost, tempEndOtbNO and PressAtm are not part of a
     * profile.
     */
    public String CodeProfile()
    {
        //формируем строку представляющую значения профиля
        String s = "";
        s += Power;
        s += ";" + PowerRect;
        s += ";" + tDeltaRect;
        s += ";" + AlarmMPX5010;
        s += ";" + tEndRectRazgon;
        s += ";" + P_MPX5010;
        s += ";" + poprT[1];
        s += ";" + poprT[2];
        s += ";" + poprT[3];
        s += ";" + timeChimRectOtbGlv;
        s += ";" + ProcChimOtbGlv;
        s += ";" + UrovenProvodimostSR;
        s += ";" + tEndRect;
        s += ";" + TimeStabKolonna;
        s += ";" + TimeRestabKolonna;
        s += ";" + tStabSR;
        s += ";" + begProcChimOtbSR;
        s += ";" + ProcChimSR;
        s += ";" + DecrementCHIM;
        s += ";" + tEndRectOtbGlv;
        s += ";" + tEndRectOtbSR;
        s += ";" + minProcChimOtbSR;
        s += ";" + IncrementCHIM;
        s += ";" + TimeAutoIncCHIM;
        s += ";" + timeChimRectOtbSR;
        s += ";" + CntCHIM;
        s += ";" + PowerPhase[0];
        for (int i = 0; i < 15; i++) {
            s += ";" + tempK[i];
            s += ";" + CHIM[i];
        }

        //фракции
        s += ";" + CountFractionRect;
        for (int i=0; i<MAX_FRACTION; i++) {
            s += ";" + TempFractionRect[i];
            s += ";" + AngleFractionRect[i];
        }
        s += ";" + ProcChimOtbCP;
        s += ";" + urv_GLV;
        s += ";" + urv_VODA;
        s += ";" + urv_URV;
        s += ";" + ProcChimOtbNO;
        s += ";" + tempBegOtbNO;
        s += ";" + PowerPhase[1];
        s += ";" + PowerPhase[2];
        s += ";" + KtPhase[0];
        s += ";" + KtPhase[1];
        s += ";" + KtPhase[2];
        s += ";" + usePB;
        s += ";" + tDeltaRectVZ;
        s += ";" + TempDefl;
        s += ";" + DeltaDefl;
        s += ";" + PowerVarkaZerno;
        s += ";" + PIDTemp[0];
        s += ";" + PIDTemp[1];
        s += ";" + PIDTemp[2];
        s += ";" + PIDTime;
        s += ";" + NaprPeregrev;
        s += ";" + PowerRectGLV;
        s += ";" + ProcCorrPress1;
        s += ";" + ProcCorrPress2;
        s += ";" + MAX_TEMP_TSA;


        return s;
    }

    /**
     * Needs at least 94 fields: the skipped first one plus the 93 that CodeProfile writes in the
     * same order. MyValueI parses each field.
     */
    public void DecodeProfile(String mProfile) {

        try {
            //перенос данных из строки профиля в переменные, первое поле пропускаем
            String[] m = mProfile.split(";");
            // Parsing finishes before any write is queued. A short string throws at the first
            // missing index, leaving the earlier fields changed locally but sending nothing.
            int n = 1;

            Power = MyValueI(m[n++]);
            PowerRect = MyValueI(m[n++]);
            tDeltaRect = MyValueI(m[n++]);
            AlarmMPX5010 = MyValueI(m[n++]);
            tEndRectRazgon = MyValueI(m[n++]);
            P_MPX5010 = MyValueI(m[n++]);
            poprT[1] = MyValueI(m[n++]);
            poprT[2] = MyValueI(m[n++]);
            poprT[3] = MyValueI(m[n++]);
            timeChimRectOtbGlv = MyValueI(m[n++]);
            ProcChimOtbGlv = MyValueI(m[n++]);
            UrovenProvodimostSR = MyValueI(m[n++]);
            tEndRect = MyValueI(m[n++]);
            TimeStabKolonna = MyValueI(m[n++]);
            TimeRestabKolonna = MyValueI(m[n++]);
            tStabSR = MyValueI(m[n++]);
            begProcChimOtbSR = MyValueI(m[n++]);
            ProcChimSR = MyValueI(m[n++]);
            DecrementCHIM = MyValueI(m[n++]);
            tEndRectOtbGlv = MyValueI(m[n++]);
            tEndRectOtbSR = MyValueI(m[n++]);
            minProcChimOtbSR = MyValueI(m[n++]);
            IncrementCHIM = MyValueI(m[n++]);
            TimeAutoIncCHIM = MyValueI(m[n++]);
            timeChimRectOtbSR = MyValueI(m[n++]);
            CntCHIM = MyValueI(m[n++]);
            PowerPhase[0] = MyValueI(m[n++]);

            for (int i = 0; i < 15; i++) {
                tempK[i] = MyValueI(m[n++]);
                CHIM[i] = MyValueI(m[n++]);
            }
            CountFractionRect = MyValueI(m[n++]);
            for (int i = 0; i < MAX_FRACTION; i++) {
                TempFractionRect[i] = MyValueI(m[n++]);
                AngleFractionRect[i] = MyValueI(m[n++]);
            }
            ProcChimOtbCP = MyValueI(m[n++]);
            urv_GLV = MyValueI(m[n++]);
            urv_VODA = MyValueI(m[n++]);
            urv_URV = MyValueI(m[n++]);
            ProcChimOtbNO = MyValueI(m[n++]);
            tempBegOtbNO = MyValueI(m[n++]);
            PowerPhase[1] = MyValueI(m[n++]);
            PowerPhase[2] = MyValueI(m[n++]);
            KtPhase[0] = MyValueI(m[n++]);
            KtPhase[1] = MyValueI(m[n++]);
            KtPhase[2] = MyValueI(m[n++]);
            usePB = MyValueI(m[n++]);
            tDeltaRectVZ = MyValueI(m[n++]);
            TempDefl = MyValueI(m[n++]);
            DeltaDefl = MyValueI(m[n++]);
            PowerVarkaZerno = MyValueI(m[n++]);
            PIDTemp[0] = MyValueI(m[n++]);
            PIDTemp[1] = MyValueI(m[n++]);
            PIDTemp[2] = MyValueI(m[n++]);
            PIDTime = MyValueI(m[n++]);
            NaprPeregrev = MyValueI(m[n++]);
            PowerRectGLV = MyValueI(m[n++]);
            ProcCorrPress1 = MyValueI(m[n++]);
            ProcCorrPress2 = MyValueI(m[n++]);
            // The last field is read without advancing n, because nothing follows it.
            MAX_TEMP_TSA = MyValueI(m[n]);

            // Every decoded value is written back under the key ProcessResult reads it from. Only
            // corrections 1 to 3 are sent, although SetupRead reads five.
            toStackValue(1, 0, 201, Power, 3);
            toStackValue(1, 0, 210, PowerRect, 3);
            toStackValue(1, 0, 216, tDeltaRect, 3);
            toStackValue(1, 0, 246, AlarmMPX5010, 3);
            toStackValue(1, 0, 209, tEndRectRazgon, 3);
            toStackValue(1, 0, 253, P_MPX5010, 3);


            toStackValue(1, 0, 300, poprT[1], 3);
            toStackValue(1, 1, 300, poprT[2], 3);
            toStackValue(1, 2, 300, poprT[3], 3);

            toStackValue(1, 0, 213, timeChimRectOtbGlv, 3);
            toStackValue(1, 0, 214, ProcChimOtbGlv, 3);
            toStackValue(1, 0, 233, UrovenProvodimostSR, 3);
            toStackValue(1, 0, 218, tEndRect, 3);
            toStackValue(1, 0, 234, TimeStabKolonna, 3);
            toStackValue(1, 0, 239, TimeRestabKolonna, 3);
            toStackValue(1, 0, 251, tStabSR, 3);
            toStackValue(1, 0, 252, begProcChimOtbSR, 3);
            toStackValue(1, 0, 415, ProcChimSR, 3);
            toStackValue(1, 0, 236, DecrementCHIM, 3);

            toStackValue(1, 0, 212, tEndRectOtbGlv, 3);
            toStackValue(1, 0, 217, tEndRectOtbSR, 3);
            toStackValue(1, 0, 250, minProcChimOtbSR, 3);
            toStackValue(1, 0, 237, IncrementCHIM, 3);
            toStackValue(1, 0, 238, TimeAutoIncCHIM, 3);
            toStackValue(1, 0, 215, timeChimRectOtbSR, 3);
            toStackValue(1, 0, 235, CntCHIM, 3);
            toStackValue(1, 0, 314, PowerPhase[0], 3);

            for (int i = 0; i < 15; i++) {
                toStackValue(1, i, 301, tempK[i], 3);
                toStackValue(1, i, 3011, CHIM[i], 3);
            }
            //число фракций
            toStackValue(1, 0, 258, CountFractionRect, 3);

            //запись в контроллер значений фракций
            for (int i = 0; i < MAX_FRACTION; i++) {
                toStackValue(1, i, 313, TempFractionRect[i], 3);
                toStackValue(1, i, 3131, AngleFractionRect[i], 3);
            }

            toStackValue(1, 0, 268, ProcChimOtbCP, 3);
            toStackValue(1, 0, 517, urv_GLV, 3);
            toStackValue(1, 0, 518, urv_VODA, 3);
            toStackValue(1, 0, 519, urv_URV, 3);
            toStackValue(1, 0, 522, ProcChimOtbNO, 3);
            toStackValue(1, 0, 526, tempBegOtbNO, 3);
            toStackValue(1, 1, 314, PowerPhase[1], 3);
            toStackValue(1, 2, 314, PowerPhase[2], 3);
            toStackValue(1, 0, 315, KtPhase[0], 3);
            toStackValue(1, 1, 315, KtPhase[1], 3);
            toStackValue(1, 2, 315, KtPhase[2], 3);
            toStackValue(1, 0, 521, usePB, 3);
            toStackValue(1, 0, 280, tDeltaRectVZ, 3);
            toStackValue(1, 0, 222, TempDefl, 3);
            toStackValue(1, 0, 223, DeltaDefl, 3);
            toStackValue(1, 0, 229, PowerVarkaZerno, 3);
            toStackValue(1, 0, 309, PIDTemp[0], 3);
            toStackValue(1, 1, 309, PIDTemp[1], 3);
            toStackValue(1, 2, 309, PIDTemp[2], 3);
            toStackValue(1, 0, 249, PIDTime, 3);
            toStackValue(1, 0, 231, NaprPeregrev, 3);
            toStackValue(1, 0, 282, PowerRectGLV, 3);
            toStackValue(1, 0, 283, ProcCorrPress1, 3);
            toStackValue(1, 0, 284, ProcCorrPress2, 3);
            toStackValue(1, 0, 285, MAX_TEMP_TSA, 3);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * DecodeProfile catches its own exceptions, so the selection and name are saved to preferences
     * even when the profile string fails to parse.
     */
    public void okSelProfile(int iProfile, String mCodeProfile, String mNameProfile) {
        NumProfile = iProfile;
        textProfile.setText(String.format(getString(R.string.textProfilePp), mNameProfile));
        textProfile.setHint(textProfile.getText());

            try {
                DecodeProfile(mCodeProfile);

                ed = sp.edit();
                ed.putInt("Profile" + typeProfile, NumProfile);
                ed.putString("ProfileNameS" + typeProfile, mNameProfile);
                ed.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }
    /**
     * Updates the label and remembers which profile is selected.
     */
    public void okSaveProfile(int iProfile, String mCodeProfile, String mNameProfile) {
        NumProfile = iProfile;
        textProfile.setText(String.format(getString(R.string.textProfilePp), mNameProfile));
        textProfile.setHint(textProfile.getText());

        try {
            ed = sp.edit();
            ed.putInt("Profile" + typeProfile, NumProfile);
            ed.putString("ProfileNameS" + typeProfile, mNameProfile);

            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A negative index returns the last saved name, or textNotSelected. Otherwise entries "Rect00"
     * up to the stored count are scanned, and the name is the part of the first ';' field before
     * '~'. An entry "Name~A;1;2" gives "Name"; an index past the count gives textNotSelected.
     */
    public String GetNameProfile(int iProfile) {
        int iitem = 0;
        String ret = "";
        if (iProfile < 0) {
            ret = sp.getString("ProfileNameS" + typeProfile, getString(R.string.textNotSelected));
            return ret;
        }
        String s = "";
        ret = getString(R.string.textNotSelected);
        iitem = sp.getInt("CountProfile" + typeProfile, 0);
        for (int i = 0; i < iitem; i++) {
            String nn = typeProfile + String.format("%02d", i);
            s = sp.getString(nn, "0");
            // The padding guarantees the split yields a first field even for an entry with no
            // separators.
            s = s + ";0;0;0;0";
            String vv[] = s.split(";");
            String[] mProfile = vv[0].split("~");
            if (i == iProfile) {
                ret = mProfile[0];
            }
        }

        return ret;
    }

    /**
     * Passes the current start value and heads value as "begProcChimOtbSR;ProcChimOtbGlv". This
     * handler has no isNecess check.
     */
    public void clickCalibrate(View v) {

        ShowDialog(getFragmentManager(), dlgCalibrate, begProcChimOtbSR + ";" + ProcChimOtbGlv);
    }
    /**
     * Edits MAX_TEMP_TSA under key 285. This argument string puts a separator between the title
     * and the value, unlike the other dlg1 callers.
     */
    public void clickTempTSA(View v)
    {
        if (isNecess > 0) {
            waitToast(context);
            return;
        }
        NeedAndroidKey = 285;
        NeednPopr = 0;
        ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxTempTSA)  + ";" + MAX_TEMP_TSA + ";0.1;10;25;125");
    }

    /**
     * Returns false when the service is busy or the id is not one of its own, and true when it
     * handled the click, which lets onOptionsItemSelected fall through to its own switch.
     */
    private boolean onClickComm(int id) {
        if (isNecess > 0) {
            waitToast(context);
            return false;
        }
        switch (id) {
            case R.id.textEMU:
                // Current power as an integer percentage of the configured power: UstPower 1500
                // with Power 3000 gives 50. Power 0 falls back to 100 to avoid a division by zero.
                int procPower = Power != 0 ? UstPower * 100 / Power : 100;
                ShowDialog(getFragmentManager(), dlgEditPIDEMU, procPower + ";" + PIDTemp[0] + ";" + PIDTemp[1] + ";" + PIDTemp[2] + ";" + PIDTime + ";"
                        + PowerVarkaZerno + ";" + TempDefl + ";" + DeltaDefl + ";" + Power);
                break;
            case R.id.textGLV:
                NeedAndroidKey = 517;
                NeednPopr = 0;
                ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelGLVTzp) + urv_GLV + ";1;1;0;254");
                break;
            case R.id.textPB:
                ShowDialog(getFragmentManager(), dlgeditPB, "1");
                break;
            case R.id.textPressAtm:
                ShowDialog(getFragmentManager(), dlgPressAtm, PressAtm + ";" + TimePressAtm);
                break;
            case R.id.textTimeStabKolonna:
                // The stabilisation-time dialog opens only when neither the running nor the
                // requested mode is 111; otherwise a toast is shown.
                if (IspReg != 111 && IspRegNeed != 111) {
                    ShowDialog(getFragmentManager(), dlgNastrTimeRect, TimeStabKolonna + ";" + TimeRestabKolonna);
                    break;
                }
                Toast.makeText(context, R.string.textNDRF1800, Toast.LENGTH_LONG).show();
                break;
            case R.id.textURV:
                NeedAndroidKey = 519;
                NeednPopr = 0;
                ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelURVTzp) + urv_URV + ";1;1;0;254");
                break;
            case R.id.textVODA:
                NeedAndroidKey = 518;
                NeednPopr = 0;
                ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPredelVodaTzp) + urv_VODA + ";1;1;0;254");
                break;
            case R.id.textViewProcGLV:
                clickGlvNastr(null);
                break;
            case R.id.textViewProcSR:
                clickSRNastr(null);
                break;
            case R.id.textVoda:
                ShowDialog(getFragmentManager(), dlgNastrVoda, getString(R.string.textNastrKLPTzp) + NaprPeregrev + ";" + FlAvtonom);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Queues one pr 0 request for every value this screen displays or edits. It is skipped
     * entirely for remote use when the device id is not 10 characters, the same guard
     * ProcessResult applies. Key 510 goes first, and its reply sets my_version, which the handling
     * of key 285, queued last, checks.
     */
    public void SetupRead() {
        if (UseLocal == 1 && IDDevice.length() != 10) {
            return;
        }
        TimeDop1=0;
        toStackValue(0, 0, 510, 0, 3);
        toStackValue(0, 0, 201, 0, 3);
        toStackValue(0, 0, 210, 0, 3);
        toStackValue(0, 0, 216, 0, 3);
        toStackValue(0, 0, 246, 0, 3);
        toStackValue(0, 0, 209, 0, 3);
        toStackValue(0, 0, 253, 0, 3);
        toStackValue(0, 0, 300, 0, 3);
        toStackValue(0, 1, 300, 0, 3);
        toStackValue(0, 2, 300, 0, 3);
        toStackValue(0, 3, 300, 0, 3);
        toStackValue(0, 4, 300, 0, 3);
        toStackValue(0, 0, 213, 0, 3);
        toStackValue(0, 0, 214, 0, 3);
        toStackValue(0, 0, 233, 0, 3);
        toStackValue(0, 0, 218, 0, 3);
        toStackValue(0, 0, 234, 0, 3);
        toStackValue(0, 0, 239, 0, 3);
        toStackValue(0, 0, 251, 0, 3);
        toStackValue(0, 0, 252, 0, 3);
        toStackValue(0, 0, 415, 0, 3);
        toStackValue(0, 0, 416, 0, 3);
        toStackValue(0, 0, 236, 0, 3);
        toStackValue(0, 0, 212, 0, 3);
        toStackValue(0, 0, 217, 0, 3);
        toStackValue(0, 0, 250, 0, 3);
        toStackValue(0, 0, 237, 0, 3);
        toStackValue(0, 0, 238, 0, 3);
        toStackValue(0, 0, 215, 0, 3);
        toStackValue(0, 0, 235, 0, 3);
        toStackValue(0, 0, 314, 0, 3);
        toStackValue(0, 1, 314, 0, 3);
        toStackValue(0, 2, 314, 0, 3);
        toStackValue(0, 0, 315, 0, 3);
        toStackValue(0, 1, 315, 0, 3);
        toStackValue(0, 2, 315, 0, 3);
        for (int j = 0; j < 15; j++) {
            toStackValue(0, j, 301, 0, 3);
            toStackValue(0, j, 3011, 0, 3);
        }

        toStackValue(0, 0, 258, 0, 3);
        for (int i = 0; i < MAX_FRACTION; i++) {
            toStackValue(0, i, 313, 0, 3);
            toStackValue(0, i, 3131, 0, 3);
        }

        toStackValue(0, 0, 247, 0, 3);
        toStackValue(0, 0, 268, 0, 3);
        toStackValue(0, 0, 418, 0, 1);
        toStackValue(0, 0, 231, 0, 3);
        toStackValue(0, 0, 404, 0, 1);
        toStackValue(0, 0, 517, 0, 3);
        toStackValue(0, 0, 518, 0, 3);
        toStackValue(0, 0, 519, 0, 3);
        toStackValue(0, 0, 521, 0, 3);
        toStackValue(0, 0, 522, 0, 3);
        toStackValue(0, 0, 526, 0, 3);

        toStackValue(0, 0, 275, 0, 3);
        toStackValue(0, 0, 439, 0, 3);
        toStackValue(0, 0, 277, 0, 3);
        toStackValue(0, 0, 280, 0, 3);
        toStackValue(0, 0, 222, 0, 3);
        toStackValue(0, 0, 223, 0, 3);
        toStackValue(0, 0, 229, 0, 3);

        //ПИД регулятор
        toStackValue(0, 0, 309, 0, 3);
        toStackValue(0, 1, 309, 0, 3);
        toStackValue(0, 2, 309, 0, 3);
        toStackValue(0, 0, 249, 0, 3);
        toStackValue(0, 0, 281, 0, 3);

        toStackValue(0, 0, 282, 0, 3);
        toStackValue(0, 0, 283, 0, 3);
        toStackValue(0, 0, 284, 0, 3);
        toStackValue(0, 0, 285, 0, 3);
    }

    /**
     * Applies one service reply: updates the queue and busy state, stores the value for
     * AndroidKey, then redraws the whole screen. Any exception, such as an nPopr out of range for
     * an unchecked array key, aborts the rest of that update.
     */
    protected void ProcessResult(Intent intent) {
        if (UseLocal == 1 && IDDevice.length() != 10) {
            return;
        }

        try {
            String message;
            int              noRead = intent.getIntExtra("noRead",0);
            // Replies with noRead 0 or 2 do not count as fresh data, so they do not delay the next
            // timer poll.
            if (noRead !=0 && noRead != 2)
                timeNoGetData = 0;

            AndroidKey = intent.getIntExtra("AndroidKey", 0);
            countStack = intent.getIntExtra("countStack", 0);
            isNecess = intent.getIntExtra("isNecess", 0);

            // When busy, the bar grows to fit the queue and shows how much of it is done. With max
            // 80 and countStack 30 it shows 50/80; countStack 100 raises max to 100 and shows
            // 0/100.
            if (isNecess == 0) {
                pd.dismiss();

            } else {
                    String m = getString(R.string.textWait2);
                if (countStack > pd.getMax()) {
                    pd.setMax(countStack);
                }
                pd.setProgress(pd.getMax() - countStack);


                if (AndroidVersion != 0 && AndroidKey != 0) {
                    m = getTextByAndroidKey(AndroidKey);
                }

                pd.setProgressNumberFormat( m + "(%1$d/%2$d)");
                pd.show();
            }
            // A 1001 reply carries a profile string. It is copied into the launch Intent and the
            // whole reply goes to the profile dialog, returning before any state or view update.
            if (AndroidKey==1001) {
                getIntent().putExtra("Profile", intent.getStringExtra("Profile"));
                dlgListProfile.onActivityResult(RESULT_OK, RESULT_OK, intent);

                return;
            }


            // Missing extras keep the previous values because each current field is the default,
            // while nPopr and AndroidValue fall back to 0.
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
            nPopr = intent.getIntExtra("nPopr", 0);
            AndroidValue = intent.getIntExtra("AndroidValue", 0);
            // Each key stores its value in the matching field and mirrors it into the launch
            // Intent extras under the field's name. Keys 309, 313 and 3131 put the whole array
            // under the indexed name.
            switch (AndroidKey) {
                case 510:
                    my_version = AndroidValue;
                    // Also updates the static version shared with MainActivity, so other screens
                    // see the controller's reported version.
                    if (AndroidVersion != my_version) {
                        //версия интерфейса
                        AndroidVersion = my_version;
                    }
                    break;
                case 201:
                    Power = AndroidValue;
                    getIntent().putExtra("Power", Power);
                    break;
                case 246:
                    AlarmMPX5010 = AndroidValue;
                    getIntent().putExtra("AlarmMPX5010", AlarmMPX5010);
                    break;
                case 222:
                    TempDefl = AndroidValue;
                    getIntent().putExtra("TempDefl", TempDefl);
                    break;
                case 223:
                    DeltaDefl = AndroidValue;
                    getIntent().putExtra("DeltaDefl", DeltaDefl);
                    break;
                case 229:
                    PowerVarkaZerno = AndroidValue;
                    getIntent().putExtra("PowerVarkaZerno", PowerVarkaZerno);
                    break;
                case 309:
                    PIDTemp[nPopr] = AndroidValue;
                    getIntent().putExtra("PIDTemp" + nPopr, PIDTemp);
                    break;
                case 249:
                    PIDTime = AndroidValue;
                    getIntent().putExtra("PIDTime", PIDTime);
                    break;
                case 300:
                    // Only indices 0 to 4 are accepted, each shifted up by one into poprT. Keys
                    // 314 and 315 likewise accept only 0 to 2, while 301, 3011, 309, 313 and 3131
                    // index without a check.
                    if (nPopr<=4 && nPopr>=0) {
                        poprT[nPopr + 1] = AndroidValue;
                        getIntent().putExtra("poprT" + Integer.toString(nPopr + 1), poprT[nPopr + 1]);
                    }
                    break;
                case 301:
                    tempK[nPopr] = AndroidValue;
                    getIntent().putExtra("tempK" + nPopr, tempK[nPopr]);
                    break;
                case 3011:
                    CHIM[nPopr] = AndroidValue;
                    getIntent().putExtra("CHIM" + nPopr, CHIM[nPopr]);
                    break;
                case 314:
                    if (nPopr<=2 && nPopr>=0) {
                        PowerPhase[nPopr] = AndroidValue;
                        getIntent().putExtra("PowerPhase" + nPopr, PowerPhase[nPopr]);
                    }
                    break;
                case 315:
                    if (nPopr<=2 && nPopr>=0) {
                        KtPhase[nPopr] = AndroidValue;
                        getIntent().putExtra("KtPhase" + nPopr, KtPhase[nPopr]);
                    }
                    break;
                // Both key pairs set the same "Open" + n extras for n from 0 to 4, with opposite
                // readings of the value: for 400 and 433 nonzero means true, for 401 and 434 zero
                // means true.
                case 400:
                case 433:
                    if (nPopr<5 && nPopr>=0) {
                        getIntent().putExtra("Open" + nPopr, AndroidValue != 0);
                    }
                    break;
                case 401:
                case 434:
                    if (nPopr<5 && nPopr>=0) {
                        getIntent().putExtra("Open" + nPopr, AndroidValue == 0);
                    }
                    break;
                case 247:
                    FlAvtonom = AndroidValue;
                    getIntent().putExtra("FlAvtonom", FlAvtonom);
                    break;
                case 416:
                    SecTempPrev= AndroidValue;
                    getIntent().putExtra("SecTempPrev", SecTempPrev);
                     break;
                case 418:
                    SecOstatok = AndroidValue;
                    getIntent().putExtra("SecOstatok", SecOstatok);
                    break;
                case 404:
                    time1 = AndroidValue;
                    getIntent().putExtra("time1", time1);
                    break;
                // A per-phase power reading is handed directly to the heating-element dialog with
                // code 102 instead of being stored in a field.
                case 408:
                    Intent intentTEN = new Intent();
                    intentTEN.putExtra("PowerTEN", AndroidValue);
                    intentTEN.putExtra("nPopr", nPopr);
                    dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, intentTEN);
                    break;
                case 209:
                    tEndRectRazgon = AndroidValue;
                    getIntent().putExtra("tEndRectRazgon", tEndRectRazgon);
                    break;
                case 212:
                    tEndRectOtbGlv = AndroidValue;
                    getIntent().putExtra("tEndRectOtbGlv", tEndRectOtbGlv);
                    break;
                case 213:
                    timeChimRectOtbGlv = AndroidValue;
                    getIntent().putExtra("timeChimRectOtbGlv", timeChimRectOtbGlv);
                    break;
                case 214:
                    ProcChimOtbGlv = AndroidValue;
                    getIntent().putExtra("ProcChimOtbGlv", ProcChimOtbGlv);
                    break;
                case 217:
                    tEndRectOtbSR = AndroidValue;
                    getIntent().putExtra("tEndRectOtbSR", tEndRectOtbSR);
                    break;
                case 218:
                    tEndRect = AndroidValue;
                    getIntent().putExtra("tEndRect", tEndRect);
                    break;
                case 231:
                    NaprPeregrev = AndroidValue;
                    getIntent().putExtra("NaprPeregrev", NaprPeregrev);
                    break;
                case 216:
                    tDeltaRect = AndroidValue;
                    getIntent().putExtra("tDeltaRect", tDeltaRect);
                    break;
                case 280:
                    tDeltaRectVZ = AndroidValue;
                    getIntent().putExtra("tDeltaRectVZ", tDeltaRectVZ);
                    break;
                case 251:
                    tStabSR = AndroidValue;
                    getIntent().putExtra("tStabSR", tStabSR);
                    break;
                case 253:
                    P_MPX5010 = AndroidValue;
                    getIntent().putExtra("P_MPX5010", P_MPX5010);
                    break;
                case 252:
                    begProcChimOtbSR = AndroidValue;
                    getIntent().putExtra("begProcChimOtbSR", begProcChimOtbSR);
                    break;
                case 250:
                    minProcChimOtbSR = AndroidValue;
                    getIntent().putExtra("minProcChimOtbSR", minProcChimOtbSR);
                    break;
                case 415:
                    ProcChimSR = AndroidValue;
                    getIntent().putExtra("ProcChimSR", ProcChimSR);
                    break;
                case 233:
                    UrovenProvodimostSR = AndroidValue;
                    getIntent().putExtra("UrovenProvodimostSR", UrovenProvodimostSR);
                    break;
                case 234:
                    TimeStabKolonna = AndroidValue;
                    getIntent().putExtra("TimeStabKolonna", TimeStabKolonna);
                    break;
                case 239:
                    TimeRestabKolonna = AndroidValue;
                    getIntent().putExtra("TimeRestabKolonna", TimeRestabKolonna);
                    break;
                case 236:
                    DecrementCHIM = AndroidValue;
                    getIntent().putExtra("DecrementCHIM", DecrementCHIM);
                    break;
                case 237:
                    IncrementCHIM = AndroidValue;
                    getIntent().putExtra("IncrementCHIM", IncrementCHIM);
                    break;
                case 238:
                    TimeAutoIncCHIM = AndroidValue;
                    getIntent().putExtra("TimeAutoIncCHIM", TimeAutoIncCHIM);
                    break;
                case 215:
                    timeChimRectOtbSR = AndroidValue;
                    getIntent().putExtra("timeChimRectOtbSR", timeChimRectOtbSR);
                    break;
                case 235:
                    CntCHIM = AndroidValue;
                    getIntent().putExtra("CntCHIM", CntCHIM);
                    break;
                case 258:
                    CountFractionRect = AndroidValue;
                    getIntent().putExtra("CountFractionRect", CountFractionRect);
                    break;
                case 268:
                    ProcChimOtbCP = AndroidValue;
                    getIntent().putExtra("ProcChimOtbCP", ProcChimOtbCP);
                    break;
                case 439:
                    PressAtm = AndroidValue;
                    getIntent().putExtra("PressAtm", PressAtm);
                    break;
                case 277:
                    TimePressAtm = AndroidValue;
                    getIntent().putExtra("TimePressAtm", TimePressAtm);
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
                case 521:
                    usePB = AndroidValue;
                    getIntent().putExtra("usePB", usePB);
                    break;
                case 522:
                    ProcChimOtbNO = AndroidValue;
                    getIntent().putExtra("ProcChimOtbNO", ProcChimOtbNO);
                    break;
                case 526:
                    tempBegOtbNO = AndroidValue;
                    getIntent().putExtra("tempBegOtbNO", tempBegOtbNO);
                    break;
                case 275:
                    ProcChimOtbHvost = AndroidValue;
                    getIntent().putExtra("ProcChimOtbHvost", ProcChimOtbHvost);
                    break;
                case 281:
                    tempEndOtbNO = AndroidValue;
                    getIntent().putExtra("tempEndOtbNO", tempEndOtbNO);
                    break;
                //фракции
                case 313:
                    TempFractionRect[nPopr] = AndroidValue;
                    getIntent().putExtra("TempFractionRect" + nPopr, TempFractionRect);
                    break;
                case 3131:
                    AngleFractionRect[nPopr] = AndroidValue;
                    getIntent().putExtra("AngleFractionRect" + nPopr, AngleFractionRect);
                    break;
                case 283:
                    ProcCorrPress1 = AndroidValue;
                    getIntent().putExtra("ProcCorrPress1", ProcCorrPress1);
                    break;
                case 284:
                    ProcCorrPress2 = AndroidValue;
                    getIntent().putExtra("ProcCorrPress2", ProcCorrPress2);
                    break;
                case 282:
                    PowerRectGLV = AndroidValue;
                    getIntent().putExtra("PowerRectGLV", PowerRectGLV);
                    break;
                case 285:
                    MAX_TEMP_TSA = AndroidValue;
                    // Controllers older than version 5026 always get 650 here, whatever value they
                    // sent.
                    if (my_version<5026)
                        MAX_TEMP_TSA = 650;
                    getIntent().putExtra("MAX_TEMP_TSA", MAX_TEMP_TSA);
                    break;
                case 210:
                    PowerRect = AndroidValue;
                    getIntent().putExtra("PowerRect", PowerRect);
                    break;

                default:
                    break;
            }
            // The EMU editor is enabled only for requested mode 119, and the PB editor for every
            // requested mode but 111.
            textEMU.setEnabled(IspRegNeed==119);
            textPB.setEnabled(IspRegNeed!=111);

            StrPower.setText("/" + Power + "W");
            StrPowerDistill.setText(Integer.toString(UstPower));
            StrEndDistill.setText("/" + mDiv(tEndRect));
            textTemp[1].setText(mDiv(temps[1]));
            textTemp[2].setText(mDiv(temps[2]));
            textTemp[3].setText(mDiv(temps[3]));
            textTemp[4].setText(mDiv(temps[4]));
            textTemp[5].setText(mDiv(temps[5]));
            if (temps[4]==0) {
                textTemp[4].setVisibility(View.INVISIBLE);
            } else {
                textTemp[4].setVisibility(View.VISIBLE);
            }
            if (temps[5]==0) {
                textTemp[5].setVisibility(View.INVISIBLE);
            } else {
                textTemp[5].setVisibility(View.VISIBLE);
            }
            StrPress.setText(mDiv(U_MPX5010));
            StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm), (double) AlarmMPX5010 / 10));
            textPressAtm.setText(String.format(getString(R.string.textFormatAtm), PressAtm));
            StrTempTSA.setText(String.format("/%.1f", (double) MAX_TEMP_TSA / 10));
            textURV.setText(MyFormat(U_UROVEN,0));
            textVODA.setText(MyFormat(U_VODA,0));
            textGLV.setText(MyFormat(U_GLV,0));

            // These texts are cleared or reset on every reply so that nothing from a previous
            // state remains; the state switch below fills in only what applies.
            StrEndRazgon.setText("");
            textTimeStabKolonna.setText("");
            textProcGlv.setText("");
            textProcSR.setText("");
            textVoda.setText(getString(R.string.textVodaOff));
            textPB.setText(R.string.textPB_NO);

            btnCalibrate.setEnabled(false);

            switch (StateMachine) {
                // State 0 enables calibration and then falls through into state 1's display.
                case 0:
                    btnCalibrate.setEnabled(true);
                    //далее общее с состоянием 1
                case 1:
                    textTimeStabKolonna.setText(R.string.textRect1);
                    StrPowerDistill.setText(Integer.toString(UstPower));
                    StrEndRazgon.setText("/d " + mDiv(tDeltaRect));
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(R.string.textRect2);
                    // A positive tEndRectRazgon shows the textKubeSl label. Otherwise the value is
                    // shown negated, so -780 displays as mDiv(780).
                    if (tEndRectRazgon > 0) {
                        StrEndRazgon.setText(getString(R.string.textKubeSl));
                    } else {
                        StrEndRazgon.setText("/" + mDiv(-tEndRectRazgon));
                    }
                    break;
                case 2:
                    btnStart.setText(R.string.textNSB);
                    if (tEndRectRazgon > 0) {
                        message = getString(R.string.textRect3) + mDiv(tEndRectRazgon);
                        StrEndDistill.setText("/" + mDiv(tEndRectRazgon));
                        StrEndRazgon.setText(getString(R.string.textKubeSl));
                    } else {
                        message = getString(R.string.textRect4) + mDiv(-tEndRectRazgon);
                        StrEndRazgon.setText("/" + mDiv(-tEndRectRazgon));
                        StrEndDistill.setText(R.string.textRectCol);
                    }
                    message = message + getString(R.string.textRect5);
                    StrProcessName.setText(message);
                    StrPowerDistill.setText(Integer.toString(UstPower));
                    textTimeStabKolonna.setVisibility(View.VISIBLE);
                    textTimeStabKolonna.setText(getString(R.string.textRect1));
                    break;
                case 3:
                    btnCalibrate.setEnabled(true);

                    btnStart.setText(R.string.textGLV);

                    // The stabilisation time is shown as an absolute value with a suffix chosen by
                    // its sign. Mode 111 replaces the message with a fixed 1800-second text.
                    message = getString(R.string.textRect6) + MyFormat(Math.abs(TimeStabKolonna), 0);
                    if (TimeStabKolonna > 0) {
                        message = message + getString(R.string.textRect7);
                    } else {
                        message = message + getString(R.string.textRect8);
                    }
                    if (IspReg == 111) {
                        message =  getString(R.string.textRect9) + MyFormat(1800, 0);
                        message = message + getString(R.string.textRect10);
                    }
                    message = message + getString(R.string.textRect11);
                    StrProcessName.setText(message);
                    textTimeStabKolonna.setVisibility(View.VISIBLE);
                    // Elapsed stabilisation is Seconds - SecTempPrev out of the absolute
                    // TimeStabKolonna, for example Seconds 4000 with SecTempPrev 3700 gives 300.
                    // Mode 111 shows the SecOstatok countdown out of 1800 instead.
                    textTimeStabKolonna.setText(MyFormat(Seconds - SecTempPrev, 0) + "/" + MyFormat(Math.abs(TimeStabKolonna), 0) + getString(R.string.textSec));
                    if (IspReg == 111) {
                        textTimeStabKolonna.setText(MyFormat(SecOstatok, 0) + "/" + MyFormat(1800, 0) + getString(R.string.textSec));
                    }
                    StrEndRazgon.setText("/d " + mDiv(tDeltaRect));
                    textVoda.setText(R.string.textVodaOn);
                    // usePB up to 3 shows the open text, 4 the NO-closed text, and 5 is then
                    // overridden by the PGLV-closed text.
                    if (usePB<=3) {
                        textPB.setText(R.string.textPBOpen);
                    } else {
                        textPB.setText(R.string.textNOClose);
                    }
                    if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }
                    break;
                case 4:
                    btnCalibrate.setEnabled(true);

                    btnStart.setText(R.string.textRectOtborSR);
                    message = getString(R.string.textRect12) + " ";
                    // The way heads draw-off ends depends on UrovenProvodimostSR. 0 shows the
                    // temperature limit and 2 the volume text. A negative value shows -value × 10,
                    // for example -30 gives 300, with SecOstatok × 10 beside the temperature; any
                    // other value shows the conductivity text.
                    if (UrovenProvodimostSR == 0) {
                        message = message + getString(R.string.textRect13) + mDiv(tEndRectOtbGlv);
                        StrEndDistill.setText("/" + mDiv(tEndRectOtbGlv));
                    } else if (UrovenProvodimostSR == 2) {
                        message = message + getString(R.string.textRect14);
                        StrEndDistill.setText(R.string.textRectVol);
                    } else if (UrovenProvodimostSR < 0) {
                        message = message + getString(R.string.textRect15) + MyFormat(-UrovenProvodimostSR * 10, 0);
                        StrEndDistill.setText(String.format(getString(R.string.textInBra), SecOstatok * 10));
                    } else {
                        message = message + getString(R.string.textRect16);
                        StrEndDistill.setText(R.string.textRectProv);
                    }
                    message = message + getString(R.string.textRect17);
                    // A positive value is a percentage. Zero or a negative value is a time shown
                    // as -value / 100 with two decimals, for example -250 displays 2.50 plus the
                    // seconds suffix.
                    if (ProcChimOtbGlv > 0) {
                        textProcGlv.setText(MyFormat(ProcChimOtbGlv, 0) + " %");
                    } else {
                        textProcGlv.setText(MyFormat(-ProcChimOtbGlv / 100.0, 2) + getString(R.string.textSec));
                    }
                    StrProcessName.setText(message);
                    StrEndRazgon.setText("/d " + mDiv(tDeltaRect));
                    // Minutes left before the PB text changes: tempBegOtbNO minus elapsed minutes.
                    // 10 minus 300 s / 60 gives 5; zero or less shows the closed text.
                    int tempBegNO = tempBegOtbNO - (Seconds - SecTempPrev) / 60;
                    if (usePB<=2) {
                        if (tempBegNO>0) {
                            textPB.setText(String.format(getString(R.string.textRectPB1), tempBegNO));
                        } else {
                            textPB.setText(R.string.textPBClose);
                        }
                    } else if (usePB==3) {
                        textPB.setText(R.string.textPBOpen);
                    } else if (usePB == 4) {
                        textPB.setText(R.string.textNOClose);
                    } else if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }
                    textVoda.setText(R.string.textVodaOn);
                    break;
                case 5:
                    btnStart.setText(R.string.textRectRestab);
                    // The message lists the stabilisation temperature plus delta, its parts and
                    // the VZ delta, all passed through mDiv.
                    message = getString(R.string.textRect18) + mDiv(tStabSR + tDeltaRect) + getString(R.string.textRect19) + mDiv(tStabSR) + getString(R.string.textRect20) + mDiv(tDeltaRect) + getString(R.string.textRect21) + mDiv(tDeltaRectVZ);
                    StrProcessName.setText(message);
                    textProcSR.setText(MyFormat(ProcChimSR, 0) + " %");
                    StrEndRazgon.setText("/" + mDiv(tStabSR + tDeltaRectVZ));
                    // The re-stabilisation time is shown only while time1 is positive and a
                    // re-stabilisation time is configured.
                    if (time1>0 && TimeRestabKolonna!=0) {
                        textTimeStabKolonna.setVisibility(View.VISIBLE);
                        textTimeStabKolonna.setText(MyFormat(Math.abs(time1), 0) + getString(R.string.textSec));
                    }
                    textVoda.setText(R.string.textVodaOn);
                    if (usePB==4)
                        textPB.setText(getString(R.string.textNOClose));
                    if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }

                    break;
                case 6:
                    btnStart.setText(R.string.textRectHVS);
                    message = mDiv(tEndRectOtbSR);
                    StrEndDistill.setText("/" + message);
                    StrProcessName.setText(String.format(getString(R.string.textRect22), message));
                    textProcSR.setText(MyFormat(ProcChimSR, 0) + " %");
                    StrEndRazgon.setText("/" + mDiv(tStabSR + tDeltaRect));

                    // A nonzero ProcChimOtbCP is shown as a percentage when positive, or when
                    // negative as a time of -value / 100 seconds, as for the heads value in state
                    // 4.
                    if (ProcChimOtbCP!=0) {
                        textProcGlv.setText(getString(R.string.textRectCP) + MyFormat(ProcChimOtbCP, 0) + "%");
                        if (ProcChimOtbCP<0) {
                            textProcGlv.setText(getString(R.string.textRectCP) + MyFormat(-ProcChimOtbCP / 100.0, 2) + getString(R.string.textSec));
                        }
                    }
                    textVoda.setText(R.string.textVodaOn);
                    // Each usePB value is handled by a separate if: up to 2 shows closed, 3 and 5
                    // count down minutesNO with different texts, and 4 compares the first sensor
                    // with tempBegOtbNO.
                    int minutesNO = tempBegOtbNO - (Seconds - SecTempPrev) / 60;
                    if (usePB<=2) {
                        textPB.setText(R.string.textPBClose);
                    }
                    if (usePB==5) {
                        if (minutesNO>0) {
                            textPB.setText(String.format(getString(R.string.textPGLV), minutesNO));
                        } else {
                            textPB.setText(R.string.textPGLVClose);
                        }
                    }
                    if (usePB==3) {
                        if (minutesNO>0) {
                            textPB.setText(String.format(getString(R.string.textRectPB1), minutesNO));
                        } else {
                            textPB.setText(R.string.textPBClose);
                        }
                    }
                    if (usePB==4) {
                        if (temps[1] >= tempBegOtbNO) {
                            textPB.setText(String.format(getString(R.string.textRectNO1), (double) ProcChimOtbNO / 10));
                        } else {
                            textPB.setText(String.format(getString(R.string.textRectNO2), (double) tempBegOtbNO / 10));
                        }
                    }
                    break;
                case 7:
                    btnStart.setText(R.string.textZaverhen);

                    message = mDiv(tEndRect);
                    StrEndDistill.setText("/" + message);

                    StrProcessName.setText(String.format(getString(R.string.textRect25), message));
                    StrEndRazgon.setText("/" + mDiv(tStabSR + tDeltaRect));
                    StrEndRazgon.setText("/d " + mDiv(tDeltaRect));

                    textProcSR.setText("");
                    textProcGlv.setText(String.format("%d %%",ProcChimOtbHvost));
                    textVoda.setText(R.string.textVodaOn);
                    if (usePB<=3) {
                        textPB.setText(R.string.textPBClose);
                    }
                    if (usePB==4) {
                        textPB.setText(String.format(getString(R.string.textRectNO3), ProcChimOtbHvost));
                    }
                    if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }

                    break;
                case 8:
                    btnStart.setText(R.string.textOstanov);
                    // Seconds left in the final stop: (FlAvtonom >> 1) × 60 + 180 minus elapsed.
                    // FlAvtonom 4 gives 120 + 180 = 300, and with 100 s elapsed the display shows
                    // 200.
                    message = getString(R.string.textOstanovOtbor1) + getString(R.string.textOstanovOtbor2) + MyFormat((FlAvtonom>>1)*60+180-(Seconds - SecTempPrev), 0) + getString(R.string.textSec);
                    StrProcessName.setText(message);
                    StrEndDistill.setText("");
                    StrEndRazgon.setText("");
                    textProcSR.setText("");
                    textProcGlv.setText("");
                    textTimeStabKolonna.setVisibility(View.VISIBLE);
                    textTimeStabKolonna.setText(R.string.textRect1);
                    StrPowerDistill.setText(Integer.toString(UstPower));
                    textVoda.setText(R.string.textVodaOn);
                    if (usePB<=3) {
                        textPB.setText(R.string.textPBClose);
                    }
                    if (usePB==4) {
                        textPB.setText(R.string.textNOClose);
                    }
                    if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }
                    break;

                case 100:
                    //процесс завершен
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(R.string.textProcessEnd);
                    textTimeStabKolonna.setText(R.string.textRect1);
                    StrEndDistill.setText("/" + mDiv(tEndRect));
                    StrEndRazgon.setText("");
                    textProcSR.setText("");
                    textProcGlv.setText("");
                    StrPowerDistill.setText(Integer.toString(UstPower));
                    StrEndRazgon.setText("/d " + mDiv(tDeltaRect));
                    textVoda.setText(getString(R.string.textVodaOff));
                    // Same sign rule for the run-up end as in states 1 and 2, here formatted
                    // directly as tenths with one decimal.
                    if (tEndRectRazgon > 0) {
                        StrEndRazgon.setText(getString(R.string.textKubeSl));
                    } else {
                        StrEndRazgon.setText(String.format("/%.1f", -(double) tEndRectRazgon / 10));
                    }
                    if (usePB<=3) {
                        textPB.setText(R.string.textPBClose);
                    }
                    if (usePB==4) {
                        textPB.setText(R.string.textNOClose);
                    }
                    if (usePB==5) {
                        textPB.setText(R.string.textPGLVClose);
                    }
                    break;
            }
            digital_clock.setText(timeFromSeconds(Seconds));
            // On any state change the time, stabilisation and percentage values are requested
            // again, so the new state's display does not keep readings from the old one.
            if (StatePrev!=StateMachine) {
                StatePrev=StateMachine;
                toStackValue(0, 0, 416, 0, 1);
                toStackValue(0, 0, 418, 0, 1);
                toStackValue(0, 0, 251, 0, 1);
                toStackValue(0, 0, 415, 0, 1);
                toStackValue(0, 0, 404, 0, 1);
                toStackValue(0, 0, 209, 0, 3);
            }
            StatePrev=StateMachine;

            //доступность кнопок
            btnStart.setEnabled(true);
            // и по разному в зависимости от колонны
            if (IspReg!=IspRegNeed) {
                if ( StateMachine!=0 && StateMachine!=100 ) {
                    btnStart.setEnabled(false);
                    message = String.format(getString(R.string.textNoCurrProccess), IspRegName);
                    if ((IspReg == 118)||(IspReg == 109)||(IspReg == 119)||(IspReg == 111)) {
                        btnStart.setText(R.string.textPreobr);
                        btnStart.setEnabled(true);
                        message = message + getString(R.string.textPreobrText);
                    }
                    StrProcessName.setText(message);
                }
            }

            // On API 18 and below the menu is invalidated after each reply so that
            // onPrepareOptionsMenu rebuilds its titles from the new values.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                invalidateOptionsMenu();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        }
}
