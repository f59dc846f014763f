/*
 * Keeps a remote controller's multi-pause temperature program (profile type "Beer") in step with
 * this screen. Every read or write goes out as one Intent to HelloDistillerRemoteControlService
 * through toStackValue or toStackPack. Each reply comes back through onActivityResult (result code
 * 200) to ProcessResult, which stores the value for its AndroidKey in the public fields and
 * redraws the views. A 125 ms timer posts Timer_Tick to the UI thread, where it refreshes the
 * "TimeLive" preference and polls keys 438 and 405 once replies have stopped for sync_frequency
 * seconds and nothing is queued. The okClicked* methods take edited values, update the local
 * arrays first and then queue writes. Profiles are encoded by CodeProfile into semicolon strings
 * kept in SharedPreferences and applied through DecodeProfile, which resends every value.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class BeerActivity extends AppCompatActivity {

    /**
     * Seconds without a reply after which Timer_Tick polls the controller. onCreate and onResume
     * load it from "sync_frequency" (default 5), or from "sync_frequency_remote" (default 60) when
     * UseLocal is 1.
     */
    int sync_frequency;
    /**
     * Layout scaling inputs taken from the launching Intent, each defaulting to 100, and passed
     * unchanged to MainActivity.resizeForm.
     */
    public int fontProc;
    public int wOriginal, hOriginal, wPixels;
    /**
     * Filled from key 201 replies and by okClickedPower. It is shown as "/<Power>W" and is the
     * divisor when onClickComm derives the percentage for the PID dialog.
     */
    public int Power=0;
    public int TempDeflBegDistil=0;
    public int PowerVarkaZerno=0;
    public int TempKipenZator=0;
    public int PowerRazvZerno=0;
    /**
     * Three per-phase entries indexed by nPopr 0..2. PowerPhase mirrors key 314 and KtPhase
     * mirrors key 315, and ProcessResult ignores replies outside that index range.
     */
    public int[] PowerPhase={0,0,0};
    public int[] KtPhase={100,100,100};
    /**
     * Set from key 438 replies. ProcessResult uses it to pick the active row: 1..6 are the
     * on-screen pauses, 7 and 8 have their own texts, and values above 8 are the stages counted
     * into timeVarka.
     */
    public int KlTek=0;
    /**
     * Set from key 405 replies and shown in seconds. The branch for KlTek above 8 divides it by 60
     * to subtract it from the summed minutes.
     */
    public int time2=0;
    /**
     * Read back from key 509. okClickedPID stores Temp1*10 here before writing it.
     */
    public int KtT=0; //в 10 раз больше
    /**
     * Sixteen pause slots indexed by the nPopr of keys 302 (tempP) and 3021 (timeP). Slot 0 feeds
     * the TextMixer dialog, 1..6 the on-screen pause rows, 7 and 8 are forced by checkSystemPause,
     * and 9..15 hold the stages shown through timeVarka and timeHmel.
     */
    public int[] tempP={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] timeP={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Mirrors key 249 and is edited together with PIDTemp through dlgEditPID.
     */
    public int PIDTime=0;

    /**
     * Three values mirrored from key 309 with nPopr 0..2.
     */
    public int[] PIDTemp={0, 0, 0};
    /**
     * Static slot number 1..6 chosen by clickTempPause and consumed by okClickedPause. Those two
     * calls must happen in that order for an edit to land on the right row.
     */
    public static int NumPauseEdit;
    public DialogFragment dlgPressAtm, dlgNastrMixer;

    /**
     * Queue length the service reports with each reply. Timer_Tick polls only while it is zero or
     * below, and both progress dialog buttons force it to 0 so polling can resume.
     */
    public int countStack=0;
    /**
     * Prefix for every profile preference key, e.g. "CountProfileBeer", "ProfileBeer",
     * "ProfileNameSBeer" and the entries "Beer00", "Beer01".
     */
    String typeProfile="Beer";

    /**
     * Starts at 5 so the very first timer tick already writes "TimeLive".
     */
    int cntRefresh=5;
    /**
     * Correction values from keys 283 and 284. ProcessResult also copies them into the activity
     * Intent, where okClickedPressAtm reads them back.
     */
    int ProcCorrPress1=0;
    int ProcCorrPress2=0;

    public DialogFragment dlgListProfile;
    public DialogFragment dlgNastrTEN, dlgNastrVoda, dlgEditPID;
    /**
     * StateMachine is taken from each reply. StateNext is picked by onClickStart, onClickStop or
     * clickStop before the confirmation dialog opens, and toChangeState sends it once the user
     * accepts.
     */
    public int StateMachine,StateNext;

    /**
     * Filled from the "UstPower" reply extra and shown in textPowerBeer. onClickComm divides it by
     * Power for the PID dialog.
     */
    public int UstPower=0;

    /**
     * Value 1 selects the remote polling interval. Combined with an IDDevice whose length is not
     * 10, it also makes SetupRead and ProcessResult return without doing anything.
     */
    public int UseLocal;
    public String ServerIP,IDDevice;
    int ServerPort;
    /**
     * Sensor readings copied from reply extras of the same names. U_MPX5010 is shown in StrPress
     * and the other three appear in the level menu.
     */
    public int U_MPX5010=0, U_VODA=0, U_UROVEN=0,U_GLV=0;
    /**
     * Stays 760 until a key 439 reply arrives or okClickedPressAtm sets it.
     */
    public int PressAtm=760;
    /**
     * Seconds is shown by digital_clock through MainActivity.timeFromSeconds after every reply.
     */
    public int Seconds=0, NaprPeregrev, FlAvtonom;
    DialogFragment dlg1, dlgPause;
    AlertDialog.Builder ad;
    Context context;
    public int nPopr=0;
    String title,message;
    String button1String,button2String;
    public int AndroidKey=0;
    public int AndroidValue=0;
    /**
     * Key and nPopr of the value being edited in dlg1. They are set right before the dialog opens
     * and consumed by okClicked, which parses the entered text into NeedAndroidValue.
     */
    public int NeedAndroidKey,NeednPopr,NeedAndroidValue,IspReg;
    public int AlarmMPX5010,P_MPX5010=0;
    /**
     * Mirrors key 240. checkSystemPause and DecodeProfile both keep it at 15.
     */
    public int cntPause;
    public int TimePressAtm=0;
    public int DispDopInfo;
    public int AndroidInit;
    public int IspRegNeed=0;
    /**
     * While non-zero, onClickComm, onOptionsItemSelected and several click handlers refuse input
     * with a wait toast, and ProcessResult keeps the progress dialog on screen.
     */
    public int isNecess; //Выдается команда выполнения на сервере
    /**
     * Slots 1..5 are used. A key 300 reply with nPopr n lands in poprT[n+1], and clickPoprTN(n)
     * edits nPopr n-1, so menu item n and reply n-1 meet in the same slot.
     */
    public int[] poprT={0, 0, 0, 0, 0, 0};
    /**
     * Slots 1..5 come from the "temps1".."temps5" reply extras, and slot 0 stays 0.
     */
    public int [] temps={0, 0, 0, 0, 0, 0};
    public String NameParam;
    String IspRegName="";
    public int my_version;
    /**
     * Counted seconds since the last reply. ProcessResult resets it whenever noRead is neither 0
     * nor 2.
     */
    int timeNoGetData;
    TextView TextMixer;
    /**
     * Seven entries so that rows can be addressed 1..6 like the pause numbers; index 0 is never
     * assigned.
     */
    TextView[] numPause=new TextView[7];
    TextView[] tempPause=new TextView[7];
    TextView[] timePause=new TextView[7];
    int waitReadWrite;
    public int timeSession;
    /**
     * Mirrors key 226. It is passed to both the mixer and the PID dialogs and written again by
     * okClickedMixer and okClickedPID.
     */
    int BeepStateProcess;
    boolean flNoCommand;
    int mCurrentPeriod=0;
    int timeRefrParam=10;
    /**
     * Two-step poll state. 0 sends a key 438 read and moves to 1, a reply moves 1 to 2, and 2
     * makes the next tick read key 405 at once and return to 0.
     */
    int stateRefresh=0;
    boolean outToast;
    /**
     * Runs TimerMethod every 125 ms from onCreate until onDestroy cancels it.
     */
    Timer myTimer;

    TextView digital_clock, StrPower, StrPress,textPowerBeer;
    TextView StrProcessName,StrPressAlarm;
    TextView StrEndDistill,timeVarka;
    /**
     * Index 0 is unused. Entries 1..3 show the cumulative times of stage 9, of 9+11 and of
     * 9+11+13.
     */
    TextView[] timeHmel=new TextView[4];
    TextView textPressAtm;
    TextView textProfile;
    TextView textTempNeed, textTemp2Need;
    /**
     * Index 0 is unused. Entries 1..5 show temps[1..5], and their ids also route taps to
     * clickPoprTN through onClickComm.
     */
    TextView[] textTemp=new TextView[6];
    public SharedPreferences.Editor ed;
    /**
     * Counts 125 ms ticks. Timer_Tick treats every ninth tick as one second.
     */
    int CntTimer=0;
    SharedPreferences sp;
    Button btnStart, buttonSave;
    Button buttonPlus60, buttonMinus60;
    int NumProfile=0;
    /**
     * Values of keys 517, 518 and 519. They are shown in the level menu and also copied into the
     * activity Intent extras.
     */
    int urv_VODA=0, urv_URV=0, urv_GLV=0;
    /**
     * Progress dialog shown while the service reports isNecess above 0.
     */
    ProgressDialog pd;

    /**
     * Runs on the UI thread every 125 ms through TimerMethod and does all periodic work: the
     * second-based counters, the "TimeLive" heartbeat and the state poll. Any exception is printed
     * so the next tick still runs.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            CntTimer++;

            try {
                // CntTimer > 8 fires on the ninth tick, so these counters advance once per 9 × 125
                // ms = 1125 ms rather than exactly once per second.
                if (CntTimer > 8) {
                    mCurrentPeriod++;
                    timeRefrParam++;
                    CntTimer=0;
                    // timeSession counts down to 0 and stays there.
                    if (timeSession > 0) {
                        timeSession--;
                    } else {
                        timeSession=0;
                    }
                    timeNoGetData++;
                    cntRefresh++;


                }
                //раз в 5 секунд продлеваем время
                if (cntRefresh>=5)
                {
                    // Every 5 counted seconds "TimeLive" is rewritten as sync_frequency + 5, e.g.
                    // 10 with the local default of 5 or 65 with the remote default of 60.
                    ed = sp.edit();
                    ed.putInt("TimeLive",sync_frequency+5);
                    ed.commit();
                    cntRefresh=0;
                }

                    //Считываем состояние, если давно не получали данные
                    if (  ((timeNoGetData > sync_frequency)||(stateRefresh>1))&&(countStack<=0) )
                    {
                        // Polling is held back while the service still reports queued requests.
                        // Example with sync_frequency 5: after 6 silent seconds a key 438 read is
                        // sent; its reply sets stateRefresh to 2, so the next tick sends the key
                        // 405 read without waiting.
                        timeNoGetData=0;
                        if (stateRefresh==0)
                        {
                            toStackValue(5,0,438,0,1);
                            stateRefresh=1;
                        }
                        else {
                            toStackValue(5,0,405,0,3);
                            stateRefresh=0;
                        }

                        // The toast appears only when the "outToast" preference is on.
                        if (outToast) Toast.makeText(context, getString(R.string.textRequestStateToTime), Toast.LENGTH_LONG).show();
                    }


            } catch (Exception e) {e.printStackTrace();}
        }

    };



    /**
     * Builds the screen, loads the connection settings and wires every clickable view to
     * onClickComm or clickTempPause. It then queues the initial reads through SetupRead and starts
     * the 125 ms timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that the inflated views use it.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_beer);
        Intent intent;

        String string_confirming=getString(R.string.textConfirming);
        String string_confirm=getString(R.string.textConfirm);
        String string_yes=getString(R.string.textYes);
        String string_no=getString(R.string.textNo);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //установка цвета фона формы в зависимости от конфигурации
        ScrollView scrollv = this.findViewById(R.id.linBeer);
        // Relies on the layout nesting ScrollView, then LinearLayout, then RelativeLayout as first
        // children. backLayout gets the dark or light background and is later passed to
        // resizeForm.
        LinearLayout scrollContent = (LinearLayout)scrollv.getChildAt(0) ;
        RelativeLayout backLayout=(RelativeLayout) scrollContent.getChildAt(0);

        try
        { scrollv.setBackgroundColor(getResources().getColor(R.color.fones));
            boolean boolDarkMode=sp.getBoolean("dark_mode", false);
            if (boolDarkMode)
            {backLayout.setBackgroundResource(R.drawable.beer2);}
            else
            {backLayout.setBackgroundResource(R.drawable.beer1);}

        }
        catch (Exception e) {e.printStackTrace();}
        fontProc=getIntent().getIntExtra("fontProc", 100);
        wOriginal= getIntent().getIntExtra("wOriginal",100);
        hOriginal= getIntent().getIntExtra("hOriginal",100);
        wPixels=getIntent().getIntExtra("wPixels",100);


        DisplayMetrics metrics = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(metrics) ;

        // Landscape is decided by comparing the current pixel width and height, e.g. 1080 by 1920
        // gives false.
        boolean isLandscape=false;

        if  (metrics.widthPixels > metrics.heightPixels) {
            isLandscape=true;
        }

        MainActivity.resizeForm(backLayout ,wPixels, wOriginal, hOriginal, fontProc, isLandscape);

        // The stored address is normalized before it goes out with every request: commas become
        // dots and spaces are removed.
        ServerIP=sp.getString("LocalIP", "0.0.0.0");
        ServerIP=ServerIP.replace(",",".");
        ServerIP=ServerIP.replace(" ","");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        UseLocal=Integer.parseInt(sp.getString("UseLocal","0"));

        if (UseLocal!=1)
        {
            sync_frequency=MainActivity.MyValueI(sp.getString("sync_frequency","5"));
        }
        else
        {  //если через удаленный сервер то опрашиваем реже
            sync_frequency=MainActivity.MyValueI(sp.getString("sync_frequency_remote","60"));
        }

        // Runs before NumProfile is read, so profiles moved from the older storage are already
        // counted.
        ConvertOldProfile();

        outToast=sp.getBoolean("outToast", false);
        IDDevice=sp.getString("IDDevice", "0");
        IDDevice=IDDevice.trim();

        // An id made only of spaces also ends up as "0", because it is trimmed first.
        if (IDDevice.isEmpty()) {IDDevice="0";}

        // Index of the last selected profile, or 0 when none was stored.
        NumProfile=sp.getInt("Profile"+typeProfile,0);

        StrPower=findViewById(R.id.textPower);
        textPowerBeer=findViewById(R.id.textPowerBeer);
        digital_clock=findViewById(R.id.textClock);
        textTemp[1]=findViewById(R.id.id_poprTemp01);
        textTemp[2]=findViewById(R.id.id_poprTemp02);
        textTemp[3]=findViewById(R.id.id_poprTemp03);
        textTemp[4]=findViewById(R.id.id_poprTemp04);
        textTemp[5]=findViewById(R.id.id_poprTemp05);
        textTempNeed=findViewById(R.id.textTempNeed);
        textTemp2Need=findViewById(R.id.textTemp2Need);
        StrPress=findViewById(R.id.textPress);
        StrPressAlarm=findViewById(R.id.textPressAlarm);
        textPressAtm=findViewById(R.id.textPressAtm);
        StrProcessName=findViewById(R.id.textProcessName);
        TextMixer=findViewById(R.id.textViewMixer);
        textProfile=findViewById(R.id.textNameRecept);
        btnStart=findViewById(R.id.buttonStart);
        buttonPlus60=findViewById(R.id.buttonPlus60);
        buttonMinus60=findViewById(R.id.buttonMinus60);
        buttonSave=findViewById(R.id.buttonSave);

        // Each dialog fragment is created once here and reused for every later ShowDialog call.
        dlg1 = new CustomDialogFragment();
        dlgPause = new CustomDialogPause();
        dlgNastrTEN = new CustomDialogEditPowerTEN();
        dlgNastrVoda = new CustomDialogEditNastrVoda();
        dlgNastrMixer = new CustomDialogEditMixer();
        dlgEditPID = new CustomDialogEditPID();
        dlgListProfile = new CustomListProfile();
        dlgPressAtm = new CustomDialogEditPress();

        // Cleared so the timer's poll condition starts open.
        countStack=0;

        intent = getIntent();
        // IspRegNeed is sent with every request and compared with the IspReg in replies. A
        // mismatch while a process runs disables btnStart.
        IspRegNeed=intent.getIntExtra("IspRegNeed",0);

        IspRegName=intent.getStringExtra("IspRegName");

        numPause[1]=findViewById(R.id.textPauseNum1);
        numPause[2]=findViewById(R.id.textPauseNum2);
        numPause[3]=findViewById(R.id.textPauseNum3);
        numPause[4]=findViewById(R.id.textPauseNum4);
        numPause[5]=findViewById(R.id.textPauseNum5);
        numPause[6]=findViewById(R.id.textPauseNum6);

        tempPause[1]=findViewById(R.id.textPauseTemp1);
        tempPause[2]=findViewById(R.id.textPauseTemp2);
        tempPause[3]=findViewById(R.id.textPauseTemp3);
        tempPause[4]=findViewById(R.id.textPauseTemp4);
        tempPause[5]=findViewById(R.id.textPauseTemp5);
        tempPause[6]=findViewById(R.id.textPauseTemp6);

        timePause[1]=findViewById(R.id.textPauseTime1);
        timePause[2]=findViewById(R.id.textPauseTime2);
        timePause[3]=findViewById(R.id.textPauseTime3);
        timePause[4]=findViewById(R.id.textPauseTime4);
        timePause[5]=findViewById(R.id.textPauseTime5);
        timePause[6]=findViewById(R.id.textPauseTime6);

        timeVarka=findViewById(R.id.textTimeVarka);
        timeHmel[1]=findViewById(R.id.textHmel1);
        timeHmel[2]=findViewById(R.id.textHmel2);
        timeHmel[3]=findViewById(R.id.textHmel3);



        // One listener serves all fixed controls and forwards the view id. Taps and menu items
        // with the same ids therefore share the code in onClickComm.
        View.OnClickListener ClickListenerMain = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idView=v.getId();

                onClickComm(idView);

            }
        };
        ArrayList<TextView> arrayMain;

        arrayMain = new ArrayList<TextView>(Arrays.asList(textPressAtm,StrPower,TextMixer,textTempNeed,textTemp2Need,textPowerBeer,textProfile));
        for (TextView item : arrayMain) {
            item.setOnClickListener(ClickListenerMain);
        }
        ArrayList<Button> arrayButtons;
        arrayButtons = new ArrayList<Button>(Arrays.asList(btnStart, buttonSave,buttonPlus60,buttonMinus60));
        for (Button item : arrayButtons) {
            item.setOnClickListener(ClickListenerMain);
        }
        //Только для textview
        for (int i = 1; i <=5; i++) {
            textTemp[i].setOnClickListener(ClickListenerMain);
        }

        //Номер паузы берется из Tag поля
        View.OnClickListener ClickListenerPause = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String myTag;
                int Index=0;
                // The tag text is parsed with MainActivity.MyValueI. All three views of each row
                // get this listener, and the pause opened is whatever number the tapped view's tag
                // holds.
                myTag=v.getTag().toString();
                Index=MainActivity.MyValueI(myTag);
                clickTempPause(Index);
            }
        };

        for (int i=1; i<=6; i++) {

            ArrayList<TextView> arrayPause;

            arrayPause = new ArrayList<TextView>(Arrays.asList(numPause[i], timePause[i], tempPause[i]));
            for (TextView item : arrayPause) {
                item.setOnClickListener(ClickListenerPause);
            }
        }



        // Horizontal bar whose label ProcessResult rewrites. The percent text is turned off, and
        // the count shows as (progress/max).
        pd = new ProgressDialog(this);
        pd.setProgressPercentFormat(null);
        pd.setProgressNumberFormat(getString(R.string.textWait2)+"(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Closing only clears countStack here, which opens the timer's poll condition again.
        pd.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.textClose),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        countStack=0;
                    }
                });
        // Cancelling also clears countStack and sends a key 1000 read with flag 3, the same
        // request onDestroy sends.
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.textCanceled),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        countStack=0;
                        toStackValue(0,0,1000,0,3);
                    }
                });
        // Initial bar length of 60. ProcessResult raises it whenever countStack exceeds it.
        pd.setMax(60);


        // Called before SetupRead, so every pause row first shows "-" because all tempP entries
        // are still 0.
        displayPause();
        //Чтение установочных параметров
        SetupRead();
        // The first run is immediate and then repeats every 125 ms. java.util.Timer calls run on
        // its own thread, so TimerMethod posts the work to the UI thread.
        if (myTimer==null) {
            myTimer = new Timer();
        }

        if (myTimer != null) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMethod();
                }
            }, 0, 125);
        }


        // Confirmation dialog reused by onClickStart, onClickStop and clickStop. Only the message
        // changes, and Yes runs toChangeState with whatever StateNext was set last.
        context = this;
        ad = new AlertDialog.Builder(context);
        ad.setTitle(string_confirming);  // заголовок
        ad.setMessage(string_confirm); // сообщение
        ad.setPositiveButton(string_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                toChangeState();
            }
        });

        ad.setNegativeButton(string_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        ad.setCancelable(true);
        // Dismissing by back or by an outside tap shows a not-accepted toast, while pressing No
        // does nothing.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, getString(R.string.textNoAccept),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On API 18 and lower the op_hld items are inflated into the submenu of my_menu_item from
     * v15menu. Newer versions inflate op_hld straight into the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2)
        { getMenuInflater().inflate(R.menu.v15menu, menu);

            MenuItem miSubmenu= menu.findItem(R.id.my_menu_item);
            getMenuInflater().inflate(R.menu.op_hld, miSubmenu.getSubMenu());
        }
        else
        { getMenuInflater().inflate(R.menu.op_hld, menu);}
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Вызывается всегда, когда меню (как элемент интерфейса) отображается на экране.
     * Поэтому иногда имеет смысл сразу скрыть неактуальные элементы меню, а те что нужно - сразу показать.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Titles are rebuilt from the latest values each time. textTempNeed and textTemp2Need are
        // appended to the first two temperatures, and they only hold text while KlTek is 8 in
        // state 3.
        MenuItem mi;
        super.onPrepareOptionsMenu(menu);


        mi = menu.findItem(R.id.mTemp);
        mi.setTitle(String.format(getString(R.string.menuTemp), MainActivity.mDiv0(temps[1])+textTempNeed.getText().toString().replace(",","."),
                MainActivity.mDiv0(temps[2])+textTemp2Need.getText().toString().replace(",","."), MainActivity.mDiv0(temps[3])));
        menu.findItem(R.id.id_Temp01).setTitle(MainActivity.mDiv0(temps[1])+textTempNeed.getText().toString().replace(",","."));
        menu.findItem(R.id.id_Temp02).setTitle(MainActivity.mDiv0(temps[2])+ textTemp2Need.getText().toString().replace(",","."));
        menu.findItem(R.id.id_Temp03).setTitle(MainActivity.mDiv0(temps[3]));

        // When slot 5 is active (reading or correction non-zero), items 4 and 5 are both shown.
        // Otherwise slot 4 alone decides item 4, and item 5 stays hidden.
        if (temps[5]!=0 || poprT[5]!=0 )
        {
            mi.setTitle(mi.getTitle()+", "+MainActivity.mDiv0(temps[4])+", "+ MainActivity.mDiv0(temps[5]));
            menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
            menu.findItem(R.id.id_Temp05).setTitle(MainActivity.mDiv0(temps[5])).setVisible(true);
        }
        else {
            if (temps[4] != 0 || poprT[4] != 0) {
                mi.setTitle(mi.getTitle() + ", " + MainActivity.mDiv0(temps[4]));
                menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            } else {
                menu.findItem(R.id.id_Temp04).setVisible(false);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            }
        }


        // Uses the same visibility rule and the same temps and poprT slots as the temperatures, so
        // both groups show the same number of items.
        mi= menu.findItem(R.id.mTempPopr);
        mi.setTitle(String.format(getString(R.string.menuPopravki), MainActivity.mDiv0(poprT[1]), MainActivity.mDiv0(poprT[2]), MainActivity.mDiv0(poprT[3])));
        menu.findItem(R.id.id_poprTemp01).setTitle(MainActivity.mDiv0(poprT[1]));
        menu.findItem(R.id.id_poprTemp02).setTitle(MainActivity.mDiv0(poprT[2]));
        menu.findItem(R.id.id_poprTemp03).setTitle(MainActivity.mDiv0(poprT[3]));

        if (temps[5] != 0 || poprT[5] != 0)
        {
            mi.setTitle(mi.getTitle()+", "+ MainActivity.mDiv0(poprT[4])+", "+ MainActivity.mDiv0(poprT[5]));
            menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
            menu.findItem(R.id.id_poprTemp05).setTitle(MainActivity.mDiv0(poprT[5])).setVisible(true);
        }
        else {
            if (temps[4]!=0 || poprT[4]!=0) {
                mi.setTitle(mi.getTitle()+", "+ MainActivity.mDiv0(poprT[4]));
                menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.id_poprTemp04).setVisible(false);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
        }


        // Each level line shows a live reading next to its limit, e.g. U_VODA next to urv_VODA.
        mi= menu.findItem(R.id.mLevel);
        mi.setTitle(String.format(getString(R.string.menuUroven), U_VODA,urv_VODA,U_UROVEN,urv_URV,U_GLV,urv_GLV));
        menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem), U_VODA,urv_VODA));
        menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem), U_UROVEN,urv_URV));
        menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem), U_GLV,urv_GLV));

        // The Start menu item mirrors the current label and enabled state that ProcessResult gave
        // btnStart.
        mi = menu.findItem(R.id.buttonStart);
        mi.setTitle(btnStart.getText());
        mi.setEnabled(btnStart.isEnabled());


        return true;
    }

    /**
     * Shared dispatcher for view taps and menu items. It returns true when the id was handled,
     * which makes onOptionsItemSelected stop, and false while isNecess is set or when the id is
     * unknown.
     */
    private boolean onClickComm(int idItem){

        if (isNecess > 0)
        {
            MainActivity.waitToast(context);
            return false;
        }

        switch (idItem) {

            // Shifts key 405 by -60 or +60 with a write, then reads it back so time2 refreshes.
            case R.id.buttonMinus60:
                toStackValue(1,1,405,-60,3);
                toStackValue(0,0,405,0,3);
                break;
            case R.id.buttonPlus60:
                toStackValue(1,1,405,60,3);
                toStackValue(0,0,405,0,3);
                break;
            case R.id.buttonSave:
                clickSaveProfile(null);
                return true;

            case R.id.buttonStart:
                onClickStart();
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
            case R.id.textGLV:
                NeedAndroidKey=517;
                NeednPopr=0;
                // dlg1 receives the label with the current value appended, followed by a semicolon
                // list passed as is. okClicked later writes NeedAndroidKey with NeednPopr.
                MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textPredelGLVTzp)+urv_GLV+";1;1;0;254");
                break;

            case R.id.textNameRecept:
                clickReadProfile(null);
                break;
            case R.id.textPower:
                // In state 100, key 502 is written as 0 first. The power dialog then opens with
                // the per-phase values and Power.
                if (StateMachine==100) {toStackValue(1,0,502,0,3);}
                MainActivity.ShowDialog(getFragmentManager() ,dlgNastrTEN, getString(R.string.textPowerTEN)+";"+PowerPhase[0] +";" + Power + ";"+PowerPhase[1]+";"+PowerPhase[2]+";"+KtPhase[0]+";"+KtPhase[1]+";"+KtPhase[2]);
                break;
            case R.id.textPowerBeer:
                // With KlTek above 8 the dialog edits key 228 instead of the PID settings.
                if (KlTek > 8)
                {
                    NeedAndroidKey=228;
                    NeednPopr=0;
                    MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textHLD14)+PowerRazvZerno+";1;1;0;30000");
                }
                else {
                    // Percentage for the PID dialog: UstPower 1500 with Power 3000 gives
                    // 100*1500/3000 = 50. While Power is still 0 the division is skipped and 100
                    // is used.
                    int powNeed=100;
                    if (Power!=0)
                    {powNeed=100*UstPower/Power;}
                    MainActivity.ShowDialog(getFragmentManager() ,dlgEditPID, powNeed +";"+PIDTemp[0] +";" + PIDTemp[1] + ";"+PIDTemp[2]+";"+PIDTime+";"+PowerVarkaZerno+";"+BeepStateProcess);
                }
                break;

            case R.id.textPressAtm:

                MainActivity.ShowDialog(getFragmentManager() ,dlgPressAtm, PressAtm +";" + TimePressAtm);
                break;
            case R.id.textTemp2Need:
                NeedAndroidKey=221;
                NeednPopr=0;
                // The absolute value is shown here. okClicked restores the sign when
                // TempDeflBegDistil was negative.
                MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textTempBeginParZator)+Math.abs(TempDeflBegDistil)+";0.1;10;0;125");
                break;
            case R.id.textTempNeed:
                NeedAndroidKey=512;
                NeednPopr=0;
                MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textTempBeginKipenZator)+TempKipenZator+";0.1;10;0;125");
                break;
            case R.id.textURV:
                NeedAndroidKey=519;
                NeednPopr=0;
                MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textPredelURVTzp)+urv_URV+";1;1;0;254");
                break;
            case R.id.textVODA:
                NeedAndroidKey=518;
                NeednPopr=0;
                MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(R.string.textPredelVodaTzp)+urv_VODA+";1;1;0;254");
                break;
            case R.id.textViewMixer:
                MainActivity.ShowDialog(getFragmentManager() ,dlgNastrMixer, tempP[0] +";" + timeP[0] + ";"+BeepStateProcess);
                break;

            default:
                //Номер паузы берется из Tag поля
                int numP=0;
                // Any other id is looked up as a view, and a non-zero number in its tag opens that
                // pause. A missing view, tag or number ends in return false, and any exception is
                // swallowed.
                TextView PoleW;
                try {
                   PoleW = findViewById(idItem);
                if (PoleW!=null)
                {
                    numP=MainActivity.MyValueI(PoleW.getTag().toString());
                }

                    if (numP!=0) {return clickTempPause(numP);}
                }
                catch (Exception e) {}


                return false;

        }
        return true;
    }
    /**
     * Menu ids that also exist as view ids are handled by onClickComm first. The switch below only
     * sees items it returned false for, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (isNecess > 0)
        {
            MainActivity.waitToast(context);
            return false;
        }
        if (onClickComm(item.getItemId())) {
            return true;
        }

        switch (item.getItemId()) {

        case R.id.mRead:
        clickRead(null);
        break;
        case R.id.mStop:
            clickStop(null);
            break;
            case R.id.mReadProfile:
                clickReadProfile(null);
                break;
            case R.id.mSave:
                clickSaveProfile(null);
                break;
            // The menu temperature items reuse the edit paths of textTempNeed and textTemp2Need.
            case R.id.id_Temp01:
                onClickComm(R.id.textTempNeed);
                break;
            case R.id.id_Temp02:
                onClickComm(R.id.textTemp2Need);
                break;
            case R.id.buttonExit:
                clickExit(null);
                break;

            case R.id.mDesc:
                Toast.makeText(context, StrProcessName.getText(),
                        Toast.LENGTH_LONG).show();
                break;
        default:
        return super.onOptionsItemSelected(item);
    }

    return true;
}
    /**
     * Called on the timer thread. It hands Timer_Tick to the UI thread because Timer_Tick touches
     * views and preferences.
     */
    private void TimerMethod()
{
    runOnUiThread(Timer_Tick);

}
@Override
public void onBackPressed() {
    super.onBackPressed();
}
    /**
     * Queues the writes for a confirmed transition. When StateNext is 1, a start sequence goes
     * first: key 503 gets IspRegNeed, key 502 gets 0, key 426 gets 0 and key 524 gets 1 with flag
     * 2. These are separated by key 0 requests with flag 1.
     */
    public void toChangeState() {
        if (StateNext==1)
        {
            //Если запускаем процесс
           toStackValue(1,0, 503, IspRegNeed, 3);
           toStackValue(0,0,0,0,1);
           toStackValue(1,0,502,0,3);
           toStackValue(0,0,0,0,1);
           toStackValue(1,0,426,0,3);
           toStackValue(1,0,524,1,2);
           toStackValue(0,0,0,0,1);

        }
            // For every transition, key 502 then receives StateNext and key 507 receives 20. Keys
            // 438 and 405 are read afterwards so that KlTek and time2 refresh. On a start, key 502
            // is therefore written 0 and then 1.
            toStackValue(1,0,502,StateNext,3);
            toStackValue(1,0,507,20,3);
            toStackValue(0,0,0,0,1);
            toStackValue(0,0,438,0,1);
            toStackValue(0,0,405,0,3);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the same key 1000 read as the progress dialog's cancel button. The timer is
        // stopped so that no tick runs after the activity is gone.
        toStackValue(0,0,1000,0,3);
        if (myTimer!=null) {myTimer.cancel();}

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the connection and polling preferences so changes made elsewhere take effect on
        // return. It does not queue SetupRead again.
        ServerIP=sp.getString("LocalIP", "0.0.0.0");
        ServerIP=ServerIP.replace(",",".");
        ServerIP=ServerIP.replace(" ","");
        ServerPort=MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice=sp.getString("IDDevice", "0");

        IDDevice=IDDevice.trim();

        if (IDDevice.isEmpty()) {IDDevice="0";}

        UseLocal=Integer.parseInt(sp.getString("UseLocal","0"));
        if (UseLocal!=1)
        {
            sync_frequency=MainActivity.MyValueI(sp.getString("sync_frequency","5"));
        }
        else
        {  //если через удаленный сервер то опрашиваем реже
            sync_frequency=MainActivity.MyValueI(sp.getString("sync_frequency_remote","60"));
        }
        outToast=sp.getBoolean("outToast", false);

    }

    /**
     * Each call starts HelloDistillerRemoteControlService with one request: pr (1 for the writes
     * in this class, 0 for reads), nPopr as the index, Key, Valuek, and flBit under the "Time"
     * extra. The PendingIntent from createPendingResult with request code 1 routes the answer to
     * onActivityResult. An exception is printed and that request is dropped.
     */
    public void toStackValue(int pr, int nPopr, int Key, int Valuek, int flBit) {
        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
            // создаем PendingIntent для получения данных из сервиса
            PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);
            // создаем объект интента для запуска сервиса
            intent.putExtra("ServerIP",ServerIP);
            intent.putExtra("IspReg",IspRegNeed);
            intent.putExtra("ServerPort",ServerPort);
            intent.putExtra("IDDevice",IDDevice);
            intent.putExtra("pr",pr);
            intent.putExtra("nPopr",nPopr);
            intent.putExtra("Key",Key);
            intent.putExtra("Value",Valuek);
            intent.putExtra("Time",flBit);
            intent.putExtra("pendingIntent", pendingIntent);
            startService(intent);

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Same request as the five-argument form, plus a "Profile" string extra.
     */
    public void toStackValue (int pr, int nPopr, int Key, int Valuek, int flBit, String Prof) {

        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
            // создаем PendingIntent для получения данных из сервиса
            PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);
            // создаем объект интента для запуска сервиса
            intent.putExtra("ServerIP",ServerIP);
            intent.putExtra("ServerPort",ServerPort);
            intent.putExtra("IDDevice",IDDevice);
            intent.putExtra("pr",pr);
            intent.putExtra("nPopr",nPopr);
            intent.putExtra("Key",Key);
            intent.putExtra("Value",Valuek);
            intent.putExtra("Time",flBit);
            intent.putExtra("IspReg",IspRegNeed);
            intent.putExtra("Profile",Prof);

            intent.putExtra("pendingIntent", pendingIntent);
            startService(intent);

        } catch (Exception e) {e.printStackTrace();}
    }

//Процедура возьмет массив и подряд выдаст несколько команд на сервер
    public void toStackPack(int[] Pack) {
        // Pack is read left to right. -1 takes the next element as the type (only values below 7
        // are taken), -13 selects key/value pairs, -4 nPopr/key/value triples, -11 nPopr/key reads
        // and -5 plain key reads. -2 and -3 send a key 0 request with flag 1 or 2. A type stays in
        // force for later elements, so {-13, 277, a, 283, b} sends two writes.
        int i=-1;
        int typePack=0;
        int nPopr=0;
        int Key=0;
        while (true) {
            i++;
            if (i >= Pack.length) {return;}
            Key=Pack[i];

            // The marker and its type are consumed, and i moves on to the first data element,
            // which is handled in the same pass.
            if (Key==-1) { i++; int newType=Pack[i]; if (newType<7) {typePack=newType;} i++; }
            else {
                if (Key==-2) {toStackValue(0,0,0,0,1); continue;}
                if (Key==-3) {toStackValue(0,0,0,0,2); continue;}
                // Like -1, these markers step i to the following element, which is then read as
                // data under the new type.
                if (Key==-4) {i++; typePack=4;}
                else if (Key==-5) {i++; typePack=0;}
                else if (Key==-13) {i++; typePack=3;}
                else if (Key==-11) {i++; typePack=1;}
            }

            if (i>= Pack.length) //Ошибка переполнение
            {break;}
            // Only types 0, 1, 3 and 4 send a request; with any other type the element is passed
            // over.
            if (typePack == 0) { //только чтение
                toStackValue(0,0,Pack[i],0,3);}
            else if (typePack == 1) {
                nPopr=Pack[i];
                i++;
                toStackValue(0,nPopr,Pack[i],0,3);}
            else if (typePack == 3) { //ключ и значение
                Key=Pack[i];
                i++;
                toStackValue(1,0,Key,Pack[i],(Key==524)?2:3);
                }
            else if (typePack == 4) { //nPopr, ключ и значение
                nPopr=Pack[i];
                i++;
                Key=Pack[i];
                i++;
                toStackValue(1,nPopr,Key,Pack[i],3);
            }

        }

    }
    /**
     * Queues the full initial read list: 15 requests for settings and corrections, 32 for the
     * sixteen pause temperature/time pairs and 13 more, 60 in all. Each answer comes back
     * separately through ProcessResult.
     */
    public void SetupRead() {
        // Remote mode without a 10-character device id sends nothing.
        if ((UseLocal == 1) && (IDDevice.length() != 10)) {} else
        {
            toStackValue(0,0,510,0,3); //версию просим
            toStackValue(0,0,201,0,3); //Мощность
            toStackValue(0,0,221,0,3);
            toStackValue(0,0,300,0,3);
            // Key 300 is read for nPopr 0..4, which ProcessResult stores in poprT[1..5].
            toStackValue(0,1,300,0,3);
            toStackValue(0,2,300,0,3);
            toStackValue(0,3,300,0,3);
            toStackValue(0,4,300,0,3);
            toStackValue(0,0,240,0,3);
            toStackValue(0,0,314,0,3); //Мощность на фазу
            toStackValue(0,1,314,0,3);
            toStackValue(0,2,314,0,3);
            toStackValue(0,0,315,0,3);
            toStackValue(0,1,315,0,3);
            toStackValue(0,2,315,0,3);

            for (int i = 0; i < 16; i++) {
                toStackValue(0,i,302,0,3); //Пауза N температура
                toStackValue(0,i,3021,0,3); //Пауза N время
            }
            toStackValue(0,0,247,0,3); //Автоном или нет
            toStackValue(0,0,231,0,3);
            toStackValue(0,0,438,0,3);
            toStackValue(0,0,309,0,3); // ПИД
            toStackValue(0,1,309,0,3); // ПИД
            toStackValue(0,2,309,0,3); // ПИД
            toStackValue(0,0,249,0,3); // ПИД
            toStackValue(0,0,405,0,3);
            toStackValue(0,0,229,0,3);
            toStackValue(0,0,228,0,3);
            toStackValue(0,0,509,0,3);
            toStackValue(0,0,512,0,3);
            toStackValue(0,0,226,0,3);

        }
    }
    /**
     * Redraws the six pause rows, the timeVarka total, the three timeHmel marks and the profile
     * label from the local arrays only. It sends nothing.
     */
    protected void displayPause()
    {
        int i;
        for (i=0; i<6; i++) {
            // A row shows "-" whenever its temperature is 0, whatever its time holds.
            if (tempP[i + 1]!=0)
            {
                timePause[i + 1].setText(MainActivity.MyFormat(timeP[i + 1],0));
                tempPause[i + 1].setText(MainActivity.MyFormat(tempP[i + 1],1));
            }
            else
            {
                timePause[i + 1].setText("-");
                tempPause[i + 1].setText("-");
            }
        }
        // Times are cumulative. With timeP[9]=20, [11]=30, [13]=5 and [15]=5, the total is 60 and
        // the marks read 20, 50 and 55. A mark shows "-" when its own stage time is 0.
        timeVarka.setText(MainActivity.MyFormat(timeP[9]+timeP[11]+timeP[13]+timeP[15],0));
        timeHmel[1].setText((timeP[9]!=0)? MainActivity.MyFormat(timeP[9],0) : "-");
        timeHmel[2].setText((timeP[11]!=0)? MainActivity.MyFormat(timeP[9] + timeP[11],0) : "-");
        timeHmel[3].setText((timeP[13]!=0)? MainActivity.MyFormat(timeP[9] + timeP[11] + timeP[13],0) : "-");
        // The hint holds the same text as the label.
        textProfile.setText(getString(R.string.textRecept)+ GetNameProfile(NumProfile));
        textProfile.setHint(textProfile.getText());

    }

    /**
     * Applies one reply from the service: it updates the progress dialog, the status extras and
     * the value for AndroidKey, then redraws the whole screen.
     */
    protected void ProcessResult(Intent intent) {
        if ((UseLocal == 1) && (IDDevice.length() != 10)) {return;}

        try {
            // A noRead other than 0 and 2 counts as data received. It resets the silence counter
            // and lets a pending key 438 poll move on to its key 405 step.
            int noRead = intent.getIntExtra("noRead", 0);
            if ((noRead != 0)&&(noRead != 2)){
                //Если получили ответ от сервера.
                timeNoGetData = 0;
                if (stateRefresh==1 ){stateRefresh=2;}
            }
            AndroidKey = intent.getIntExtra("AndroidKey", 0);
            countStack = intent.getIntExtra("countStack", 0);

            isNecess = intent.getIntExtra("isNecess", 0);

            // Progress is max minus what is still queued. With max 60 and countStack 45 the bar
            // shows 15/60, and max grows to countStack when the queue is longer.
            if (isNecess == 0) {
                pd.dismiss();
            } else {
                String strW = getString(R.string.textWait2);
                if (countStack > pd.getMax()) {
                    pd.setMax(countStack);
                }
                pd.setProgress(pd.getMax() - countStack);

                // The label names the current key only once MainActivity.AndroidVersion is known,
                // which a key 510 reply sets.
                if ((MainActivity.AndroidVersion != 0) && (AndroidKey != 0)) {
                    strW = MainActivity.getTextByAndroidKey(AndroidKey);
                }
                pd.setProgressNumberFormat(strW + "(%1$d/%2$d)");
                pd.show();
            }
            if (AndroidKey == 1001) { //если пришла команду чтение 1001 списка файлов
                // The profile list is forwarded to dlgListProfile and the method returns early, so
                // this reply updates no other field or view.
                String Profile=intent.getStringExtra("Profile");
                getIntent().putExtra("Profile",Profile);
                dlgListProfile.onActivityResult(Activity.RESULT_OK, Activity.RESULT_OK, intent);
                return;
            }

            // A missing extra keeps the previous value, because each default is the current field.
            // nPopr and AndroidValue default to 0 instead.
            AndroidInit = intent.getIntExtra("AndroidInit", AndroidInit);
            IspReg=intent.getIntExtra("IspReg",IspReg);
            StateMachine=intent.getIntExtra("StateMachine",StateMachine);
            DispDopInfo=intent.getIntExtra("DispDopInfo",DispDopInfo);

            temps[1] = intent.getIntExtra("temps1", temps[1]);
            temps[2] = intent.getIntExtra("temps2", temps[2]);
            temps[3] = intent.getIntExtra("temps3", temps[3]);
            temps[4] = intent.getIntExtra("temps4", temps[4]);
            temps[5] = intent.getIntExtra("temps5", temps[5]);

            UstPower=intent.getIntExtra("UstPower",UstPower);

            U_MPX5010=intent.getIntExtra("U_MPX5010",U_MPX5010);
            U_VODA=intent.getIntExtra("U_VODA",U_VODA);
            U_UROVEN=intent.getIntExtra("U_UROVEN",U_UROVEN);
            U_GLV=intent.getIntExtra("U_GLV",U_GLV);
            Seconds=intent.getIntExtra("Seconds",Seconds);

            nPopr=intent.getIntExtra("nPopr",0);
            AndroidValue= intent.getIntExtra("AndroidValue", 0);
            // Only the field that matches AndroidKey changes. An unknown key leaves all stored
            // values as they were and still leads to the redraw below.
            switch (AndroidKey){

                case 201:
                    Power=AndroidValue;
                    break;
                case 221:
                    TempDeflBegDistil=AndroidValue;
                    break;
                case 226:
                    BeepStateProcess=(char) AndroidValue;
                    break;
                case 228:
                    PowerRazvZerno = AndroidValue;
                    break;
                case 229:
                    PowerVarkaZerno=AndroidValue;
                    break;
                case 231:
                    NaprPeregrev=AndroidValue;
                    break;
                case 240:
                    cntPause=AndroidValue;
                    break;
                case 246:
                    AlarmMPX5010=AndroidValue;
                    // Several values are also copied into this activity's Intent extras so they
                    // can be read back by name, as okClickedPressAtm does for ProcCorrPress1 and
                    // ProcCorrPress2.
                    getIntent().putExtra("AlarmMPX5010", AlarmMPX5010);
                    break;
                case 247:
                    FlAvtonom = AndroidValue;
                    break;
                case 249:
                    PIDTime=AndroidValue;
                    break;
                case 253:
                    P_MPX5010=AndroidValue;
                    getIntent().putExtra("P_MPX5010", P_MPX5010);
                    break;
                case 277:
                    TimePressAtm=AndroidValue;
                    getIntent().putExtra("TimePressAtm", TimePressAtm);
                    break;
                case 283: //Поправка на баланс
                    ProcCorrPress1=AndroidValue;
                    getIntent().putExtra("ProcCorrPress1", ProcCorrPress1);
                    break;
                case 284: //Поправка на куб
                    ProcCorrPress2=AndroidValue;
                    getIntent().putExtra("ProcCorrPress2", ProcCorrPress2);
                    break;
                case 300:
                    // Reply nPopr 0..4 maps to poprT[1..5], and any other index is ignored.
                    if ((nPopr>=0)&&(nPopr<=4))
                    {poprT[nPopr+1]=AndroidValue;}
                    break;
                // Keys 302, 309 and 3021 store straight into the array slot given by nPopr.
                case 302:
                    tempP[nPopr]=AndroidValue;
                    break;
                case 309:
                    PIDTemp[nPopr]=AndroidValue;
                    break;
                case 314:
                    if ((nPopr >= 0) && (nPopr <= 2)) {
                        PowerPhase[nPopr] = AndroidValue;
                    }
                    break;
                case 315:
                    if ((nPopr >= 0) && (nPopr <= 2)) {
                        KtPhase[nPopr] = AndroidValue;
                    }
                    break;
                case 405:
                    time2=AndroidValue;
                    break;
                case 408:
                    // A key 408 reply goes to dlgNastrTEN as result code 102, with the value under
                    // "PowerTEN" and its nPopr.
                    Intent powerReply = new Intent();
                    powerReply.putExtra("PowerTEN", AndroidValue);
                    powerReply.putExtra("nPopr",nPopr);

                    dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, powerReply);

                break;
                case 438:
                    KlTek=AndroidValue;
                    break;
                case 439:
                    PressAtm=AndroidValue;
                    getIntent().putExtra("PressAtm", PressAtm);
                    break;
                case 509:
                    KtT = AndroidValue;
                    break;
                case 510:
                    my_version=AndroidValue;
                    // Storing the version here enables the per-key progress labels in the isNecess
                    // branch above.
                    if (MainActivity.AndroidVersion != my_version) {MainActivity.AndroidVersion = my_version;}
                break;
                case 512:
                    TempKipenZator=AndroidValue;
                    break;
                case 517:
                    urv_GLV=AndroidValue;
                    //Устанавливаем в результат эту величину чтоб автоматом поменять значение
                    getIntent().putExtra("urv_GLV", urv_GLV);
                    break;
                case 518:
                    urv_VODA=AndroidValue;
                    getIntent().putExtra("urv_VODA", urv_VODA);
                    break;
                case 519:
                    urv_URV=AndroidValue;
                    getIntent().putExtra("urv_URV", urv_URV);
                    break;
                case 3021:
                    timeP[nPopr]=AndroidValue;
                    displayPause();
                    break;
            }

            // Everything from here rebuilds the views from the fields, so even a reply for an
            // unlisted key refreshes the screen.
            displayPause();

            String ForPower="/"+Power+"W";
            StrPower.setText(ForPower);
            textPowerBeer.setText(Integer.toString(UstPower));

            TextMixer.setText(String.format(getString(R.string.textMinOfMin),tempP[0],timeP[0]));
            textTemp[1].setText(MainActivity.mDiv(temps[1]));
            textTemp[2].setText(MainActivity.mDiv(temps[2]));
            textTemp[3].setText(MainActivity.mDiv(temps[3]));
            textTemp[4].setText(MainActivity.mDiv(temps[4]));
            textTemp[5].setText(MainActivity.mDiv(temps[5]));

            // Inputs 4 and 5 are made invisible, keeping their space, while their readings are 0.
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
            // AlarmMPX5010 is divided by 10.0 before formatting, so 1500 is passed as 150.0.
            StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm), AlarmMPX5010 / 10.0));
            textPressAtm.setText(String.format(getString(R.string.textFormatAtm),this.PressAtm ));
            // Both target labels are cleared on every reply and filled again only in state 3 with
            // KlTek 8.
            textTempNeed.setText("");
            textTemp2Need.setText("");


            // The ±60 buttons stay disabled unless state 3 has KlTek 1..6 or above 8. btnStart is
            // enabled here and may be disabled again by the IspReg check further down.
            buttonPlus60.setEnabled(false);
            buttonMinus60.setEnabled(false);

            btnStart.setEnabled(true);


            switch (StateMachine) {
                case 0:
                case 1:
                    btnStart.setText(getString(R.string.textStartBeer));
                    StrProcessName.setText(getString(R.string.textBeerNotStarting));
                    break;
                case 2:
                    btnStart.setText(getString(R.string.textBeerNext));
                    StrProcessName.setText(R.string.textBeerTempNeed);
                    // In state 2 with pause 1..6, the row and the status show the temps[1] reading
                    // against that pause's target.
                    if ((KlTek > 0) && (KlTek <= 6))
                    {
                        String strProc=getString(R.string.textBeer1)+MainActivity.mDiv(temps[1])+"/"+MainActivity.MyFormat(tempP[KlTek],1)+ getString(R.string.textBeer2)+ MainActivity.MyFormat(timeP[KlTek],0) + getString(R.string.textBeerMinute);
                        StrProcessName.setText(strProc);
                        tempPause[KlTek].setText(MainActivity.mDiv(temps[1])+"/"+MainActivity.MyFormat(tempP[KlTek],1));
                    }
                    break;
                case 3:
                    if ((KlTek > 0) && (KlTek <= 6)) {
                        // Pause 1..6 in state 3 enables the ±60 buttons. The row shows the set
                        // time followed by time2 in brackets.
                        buttonPlus60.setEnabled(true);
                        buttonMinus60.setEnabled(true);

                        timePause[KlTek].setText(MainActivity.MyFormat(time2,0));
                        btnStart.setText(R.string.textBeerNext);
                        StrProcessName.setText(R.string.textBeerPauseTime);

                        String strProc=getString(R.string.textBeer3)+ MainActivity.MyFormat(timeP[KlTek],0) + getString(R.string.textBeerMinute)+getString(R.string.textBeer4)+MainActivity.MyFormat(time2,0)+getString(R.string.textBeerSeconds);
                        StrProcessName.setText(strProc);

                        tempPause[KlTek].setText(MainActivity.mDiv(temps[1])+"/"+MainActivity.MyFormat(tempP[KlTek],1));
                        timePause[KlTek].setText(MainActivity.MyFormat(timeP[KlTek],0)+"("+MainActivity.MyFormat(time2,0)+")");
                    }
                    if (KlTek==7)
                    {
                        btnStart.setText(R.string.textBeerBeginVarka);
                        String strProc=getString(R.string.textBeer5)+getString(R.string.textBeer6);
                        StrProcessName.setText(strProc);

                    }
                    if (KlTek==8)
                    {
                        btnStart.setText(R.string.textBeerVarka);
                        String strProc=getString(R.string.textBeer7);
                        // The text depends on pause 8's temperature. 110 or more shows
                        // TempDeflBegDistil/10 in textTemp2Need, and exactly 109 shows
                        // TempKipenZator in textTempNeed. okClicked writes 110 when key 221 is
                        // edited and 109 for key 512, and checkSystemPause resets values up to 100
                        // to 109.
                        if (tempP[KlTek]>=110) {strProc=strProc+getString(R.string.textBeer8)+ MainActivity.MyFormat(Math.abs(TempDeflBegDistil/10d),1);
                        textTempNeed.setText(R.string.textBeer9);
                        textTemp2Need.setText("/"+MainActivity.MyFormat(Math.abs(TempDeflBegDistil/10d),1));}
                        if (tempP[KlTek]==109) {strProc=strProc+getString(R.string.textBeer10)+ MainActivity.mDiv(TempKipenZator);
                            textTemp2Need.setText(R.string.textBeer11);
                            textTempNeed.setText("/"+MainActivity.mDiv(TempKipenZator));

                        }
                        strProc=strProc+getString(R.string.textBeer12);

                        StrProcessName.setText(strProc);
                    }

                    if (KlTek>8) { //Если варка и можно назначать хмель
                        buttonPlus60.setEnabled(true);
                        buttonMinus60.setEnabled(true);

                        btnStart.setText(R.string.textBeerNext);
                        // Elapsed minutes are timeP[9..KlTek] summed minus time2/60. With KlTek
                        // 11, timeP[9]=20, [10]=0, [11]=30 and time2=600, TimePr is 50-10 = 40. If
                        // stages 13 and 15 hold 5 each, timeVarka shows 40/60.
                        int TimeVarka=timeP[9]+timeP[11]+timeP[13]+timeP[15];
                        int TimePr=0;
                        for (int i=9; i<KlTek+1; i++) {TimePr+=timeP[i];}
                        TimePr-=time2/60;
                        timeVarka.setText(MainActivity.MyFormat(TimePr,0)+"/"+MainActivity.MyFormat(TimeVarka,0));
                        String strProc=getString(R.string.textBeer14)+timeVarka.getText()+ getString(R.string.textBeerMinute)+getString(R.string.textBeer15)+MainActivity.MyFormat(time2,0)+getString(R.string.textBeerSeconds);
                        StrProcessName.setText(strProc);
                        // On stages 10, 12 and 14, btnStart switches to the textHmel label and the
                        // status text is replaced before the final setText.
                        if (KlTek==10) {btnStart.setText(R.string.textHmel);
                            strProc=getString(R.string.textBeer16)+getString(R.string.textBeer17)+timeVarka.getText()+ getString(R.string.textBeerMinute);
                        }

                        if (KlTek==12) {btnStart.setText(R.string.textHmel);
                            strProc=getString(R.string.textBeer18)+getString(R.string.textBeer19)+timeVarka.getText()+ getString(R.string.textBeerMinute);
                        }

                        if (KlTek==14) {btnStart.setText(R.string.textHmel);
                            strProc=getString(R.string.textBeer20)+getString(R.string.textBeer21)+timeVarka.getText()+ getString(R.string.textBeerMinute);
                        }
                        StrProcessName.setText(strProc);
                    }
                    break;
                case 100: {
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(R.string.textBeerNotStart);
                    break;
                }
            }

            digital_clock.setText(MainActivity.timeFromSeconds( Seconds ));
            // If the controller reports a different IspReg than this screen asked for, and the
            // state is neither 0 nor 100, starting is blocked and the status names IspRegName.
            if (IspReg != IspRegNeed) {
                switch (StateMachine) {
                    case 0:
                    case 100: {break;}

                        default: {
                            btnStart.setEnabled(false);
                            String strProc=String.format(getString(R.string.textNoCurrProccess), IspRegName);
                            StrProcessName.setText(strProc);
                    break;}
            }


        }

        // On API 18 and lower the menu is invalidated so onPrepareOptionsMenu rebuilds it with the
        // new values.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            invalidateOptionsMenu();
        }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 200 carries a service reply. Any other result goes straight to the
        // superclass.
        if (resultCode==200)
        {
            ProcessResult(intent);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Keeps the fixed stages consistent and writes only values that change. cntPause is forced to
     * 15. Pause 7 becomes 1/0 when any of stages 9, 11 or 13 has time, and 0/0 otherwise. Pause 8
     * becomes 109 with time 1 unless it already has time 1 and a temperature above 100, so a 110
     * from okClicked survives.
     */
    public void checkSystemPause() {
        if (cntPause!=15) { //15 циклов
            cntPause=15;
            toStackValue(1,0,240,15,3);
        }
        if ((timeP[9]+timeP[11]+timeP[13])!=0) {
            if ((tempP[7]!=1) || (timeP[7] != 0)) {
                tempP[7]=1;
                timeP[7] = 0;
                toStackValue(1, 7, 302, tempP[7], 3);
                toStackValue(1, 7, 3021, timeP[7], 3);
            }
        }
        else
        {
            if ((tempP[7]!=0) || (timeP[7] != 0)) {
                tempP[7]=0;
                timeP[7] = 0;
                toStackValue(1, 7, 302, tempP[7], 3);
                toStackValue(1, 7, 3021, timeP[7], 3);
            }
        }
        if ((tempP[8]<=100) || (timeP[8] != 1))
        {
            tempP[8]=109;
            timeP[8]=1;
            toStackValue(1,8,302,tempP[8],3);
            toStackValue(1,8,3021,timeP[8],3);
        }


    }
    /**
     * Stores and writes the pause chosen in clickTempPause. With flagPech 0 every later on-screen
     * pause is cleared; editing pause 3, for example, clears 4, 5 and 6 with six more writes.
     * checkSystemPause and displayPause run afterwards.
     */
    public void okClickedPause(int Temp, int Time, int flagPech) { //NumPauseEdit
        timeP[NumPauseEdit]=Time;
        tempP[NumPauseEdit]=Temp;
        toStackValue(1,NumPauseEdit,302,Temp,3);
        toStackValue(1,NumPauseEdit,3021,Time,3);
        if (flagPech==0) {
            for (int j = NumPauseEdit + 1; j < 7; j++) {
                tempP[j]=0;
                timeP[j]=0;
                toStackValue(1,j,302,tempP[j],3); //Температура паузы
                toStackValue(1,j,3021,timeP[j],3); //время паузы
            }
        }
        checkSystemPause();
        displayPause();
    }
    /**
     * Forwards the intent to dlgEditPID only while that fragment has a tag, that is, after it was
     * shown with one. requestCode and resultCode are both 102.
     */
    public void okClickedI(Intent intent) {
        //Если диалог ПИД
        if (dlgEditPID.getTag() != null) {
            dlgEditPID.onActivityResult(102, 102, intent);
        }
    }

    /**
     * Applies the value typed in dlg1 for NeedAndroidKey and NeednPopr. Integer.parseInt throws on
     * text that is not a whole number, and then nothing is written.
     */
    public void okClicked(String Value) { //NeedAndroidKey,NeednPopr
        NeedAndroidValue=Integer.parseInt(Value);
        //Если время хмеля или варки, выполняем пересчет времени и температуры и проверку
        if (NeedAndroidKey==3021) {
            // TV holds the total before any change. Editing stage 9, 11 or 13 therefore keeps the
            // total, and the difference lands in stage 15. The entered value is counted from the
            // start of stage 9, matching what clickHmel shows.
            int TV=timeP[15]+timeP[13]+timeP[11]+timeP[9];
            if  (NeednPopr==9) {
                timeP[9]=NeedAndroidValue;
                timeP[10]=0;
                tempP[10] = 0;
                // A stage that gets time gets temperature 102, and the next even stage gets
                // temperature 1 with time 0. A zero or negative result clears both.
                if (timeP[9] <= 0) {
                    timeP[9]=0;
                    tempP[9]=0;
                } else {tempP[9]=102; tempP[10]=1;}
                if (timeP[15] <= 0) {
                    timeP[15]=0;
                    tempP[15]=0;
                } else {tempP[15]=102;}
                toStackValue(1, 9, 302, tempP[9], 3);
                toStackValue(1,9,3021,timeP[9],3);
                toStackValue(1, 10, 302, tempP[10], 3);
                toStackValue(1,10,3021,timeP[10],3);
             }
            if  (NeednPopr==11) {
                // Example: stages 20/30/5/5 give a total of 60. Entering 40 for stage 11 gives
                // timeP[11]=40-20=20, and stage 15 becomes 60-5-20-20=15, so the total stays 60.
                timeP[11]=NeedAndroidValue-timeP[9];
                timeP[12]=0;
                tempP[12] = 0;
                if (timeP[11] <= 0) {
                    timeP[11]=0;
                    tempP[11]=0;
                } else {tempP[11]=102; tempP[12]=1;}
                toStackValue(1, 11, 302, tempP[11], 3);
                toStackValue(1,11,3021,timeP[11],3);
                toStackValue(1, 12, 302, tempP[12], 3);
                toStackValue(1,12,3021,timeP[12],3);
            }
            if  (NeednPopr==13) {
                timeP[13]=NeedAndroidValue-timeP[9]-timeP[11];
                timeP[14]=0;
                tempP[14] = 0;
                if (timeP[13] <= 0) {
                    timeP[13]=0;
                    tempP[13]=0;
                } else {tempP[13]=102; tempP[14]=1;}
                toStackValue(1, 13, 302, tempP[13], 3);
                toStackValue(1,13,3021,timeP[13],3);
                toStackValue(1, 14, 302, tempP[14], 3);
                toStackValue(1,14,3021,timeP[14],3);
            }
            // Editing stage 15 sets a new total instead, and timeP[15] takes whatever is left
            // after stages 9, 11 and 13.
            if  (NeednPopr==15) {TV=NeedAndroidValue;}

                // Runs for every 3021 edit. The typed value itself is never written under 3021;
                // only these per-stage results are.
                timeP[15]=TV-timeP[13]-timeP[11]-timeP[9];
                if (timeP[15] <= 0) {
                    timeP[15]=0;
                    tempP[15]=0;
                } else {tempP[15]=102;}
                toStackValue(1, 15, 302, tempP[15], 3);
                toStackValue(1,15,3021,timeP[15],3);
                checkSystemPause();
        }
        else {
            if (NeedAndroidKey==221)
            {
                // The dialog showed the absolute value, so the old sign is put back. Pause 8 is
                // then set to 110 so the KlTek 8 display uses this value.
                if (TempDeflBegDistil<0) {this.NeedAndroidValue=-this.NeedAndroidValue;}
                toStackValue(1, 8, 302, 110, 3);
            }
            if (NeedAndroidKey==512)
            {
                // Editing key 512 sets pause 8 to 109 so the KlTek 8 display uses TempKipenZator.
                toStackValue(1, 8, 302, 109, 3);
            }


        toStackValue(1,NeednPopr,NeedAndroidKey,NeedAndroidValue,3);
        }
        displayPause();
    }

/**
 * Picks StateNext from the current state and asks for confirmation. States 0 and 1 give 1, 2 and 3
 * give 4, 4 gives 100, and any other state gives 1 with its own message. Nothing is sent until Yes
 * runs toChangeState.
 */
public void onClickStart() {

        switch (StateMachine) {
        case 0:
        case 1: //Готовность
               message=getString(R.string.textBeerStartStr);
               StateNext=1;
        break;
        case 4:{message=getString(R.string.textBeerEmergencyStop);
                    StateNext=100; break;}
        case 2:
        case 3:{
                        message=getString(R.string.textBeerNextState);
                        StateNext=4; break;}
    default: {  message=getString(R.string.textStartEndedProc);
                StateNext=1;
                break;}
    }

    ad.setMessage(message);
    ad.show();

    }

/**
 * Proposes state 100 through the shared confirmation dialog.
 */
public void onClickStop(View view) {
StateNext=100;
String strProc=getString(R.string.textEmergencyStop);

ad.setMessage(strProc);
ad.show();

    }

    public void clickPoprMPX5010(View view) {
        if (isNecess>0) {MainActivity.waitToast(context); return;}

        // Edits key 253 (P_MPX5010) through dlg1, and okClicked writes the result.
        NeedAndroidKey=253;
        NeednPopr=0;
        MainActivity.ShowDialog(getFragmentManager() , dlg1, getString(R.string.textPopravkaPress)+P_MPX5010+";0.1;10;-780;780");
    }

    public void onClickPressAlarm(View view) {
        if (isNecess>0) {MainActivity.waitToast(context); return;}

        // Edits key 246. The stored value is the one ProcessResult shows divided by 10.
        NeedAndroidKey=246;
        NeednPopr=0;

        MainActivity.ShowDialog(getFragmentManager() , dlg1, getString(R.string.textMaxPressure)+AlarmMPX5010+";0.1;10;0;3000");
    }

    /**
     * Writes key 439 through toStackPack. When fllDistil is set it also writes key 277 with
     * timeStart, plus keys 283 and 284 with the corrections last stored in the activity Intent (0
     * if none arrived).
     */
    public void okClickedPressAtm(int valuePress,int timeStart, boolean fllDistil) {
        this.PressAtm=valuePress;
        toStackPack(new int[]{-13, 439, valuePress});
        if (fllDistil)
        {
            this.TimePressAtm=timeStart;
            this.ProcCorrPress1=getIntent().getIntExtra("ProcCorrPress1",0);
            this.ProcCorrPress2=getIntent().getIntExtra("ProcCorrPress2",0);
            toStackPack(new int[]{-13, 277, this.TimePressAtm, 283, this.ProcCorrPress1, 284, this.ProcCorrPress2});
        }

    }

    /**
     * n is 1-based: menu or view n edits nPopr n-1 of key 300, which is the slot ProcessResult
     * stores in poprT[n]. Inputs 4 and 5 share the textPfx4 label.
     */
    public void clickPoprTN(int n) {
        if (isNecess>0) {MainActivity.waitToast(context); return;}

        NeedAndroidKey=300;
        NeednPopr=n-1;
        String NameResistor=(n==1?getString(R.string.textPfx1):(n==2?getString(R.string.textPfx2):(n==3?getString(R.string.textPfx3):getString(R.string.textPfx4))));
        MainActivity.ShowDialog(getFragmentManager() ,dlg1, String.format(getString(R.string.textPopr),n,NameResistor,poprT[n]));

    }

    public boolean clickTempPause(int n) { //Нумерация паузы с 1!!!!

        try {
            // A number outside 1..6 falls back to editing pause 1. The last format argument is the
            // next pause's time, or 0 for pause 6.
            if ((n >= 1)&&(n <= 6)) {NumPauseEdit=n;} else {NumPauseEdit=1;}

            int time = (n < 6 ) ? timeP[n + 1] : 0;
            MainActivity.ShowDialog(getFragmentManager(), dlgPause, String.format(getString(R.string.textParamPause), NumPauseEdit, tempP[NumPauseEdit], timeP[NumPauseEdit], time));
        }
        catch (Exception e) {e.printStackTrace(); return false;}
        return true;
    }

    public void clickPoprT1(View view) { clickPoprTN(1); }

    public void clickPoprT2(View view) {
        clickPoprTN(2);
    }

    public void clickPoprT3(View view) {
        clickPoprTN(3);
    }

    public void clickPoprT4(View view) {
        clickPoprTN(4);
    }

    public void clickPoprT5(View view) {
        clickPoprTN(5);
    }
    //Время от начала варки суммируется по нечетным паузам начиная с 9
    public void clickHmel(int idString, int PauseNum) {
        // okClicked later turns this cumulative entry back into a single stage time. For PauseNum
        // 13 the value is timeP[13]+timeP[9]+timeP[11]. For 15 the sum covers all four stages and
        // equals the timeVarka total.
        NeedAndroidKey=3021;
        NeednPopr = PauseNum;
        int TimeNeed=timeP[PauseNum];
        for (int i=9; i<PauseNum; i+=2)
        {
            TimeNeed+=timeP[i];
        }
        MainActivity.ShowDialog(getFragmentManager() ,dlg1, getString(idString)+TimeNeed+";1;1;0;250");
    }
    public void clickTimeVarka(View view) {
        clickHmel(R.string.textBeer22,15);
    }

    public void clickHmel1(View view) {
        clickHmel(R.string.textBeer23,9);
    }
    public void clickHmel2(View view) {
        clickHmel(R.string.textBeer24,11);
    }
    public void clickHmel3(View view) {
        clickHmel(R.string.textBeer25,13);
    }

    /**
     * Stores the power dialog result and writes keys 314 and 315 for nPopr 0..2, then key 201 with
     * PowerDist.
     */
    public void okClickedPower(int Phase1,int PowerDist,int Phase2,int Phase3, int Kl1, int Kt2, int Kn3) {

        PowerPhase[0]=Phase1; PowerPhase[1]=Phase2; PowerPhase[2]=Phase3;
        KtPhase[0]=Kl1; KtPhase[1]=Kt2; KtPhase[2]=Kn3;
        Power=PowerDist;

        toStackValue(1,0,314,PowerPhase[0],3); //Мощность на фазу
        toStackValue(1,1,314,PowerPhase[1],3);
        toStackValue(1,2,314,PowerPhase[2],3);

        toStackValue(1,0,315,KtPhase[0],3);
        toStackValue(1,1,315,KtPhase[1],3);
        toStackValue(1,2,315,KtPhase[2],3);

        toStackValue(1,0,201,PowerDist,3);
    }

    /**
     * Writes slot 0 of keys 302 and 3021 and key 226. FlDsc writes key 404 as (Temp+Time)*60 and
     * key 414 as Temp*60, while flLockKeep writes 404 the same way and 414 as 0. With Temp 5 and
     * Time 10, 404 gets 900 and 414 gets 300 or 0; with both flags, the 0 is queued last.
     */
    public void okClickedMixer(int Temp,int Time, int flagPech, boolean FlDsc, boolean flLockKeep) {

        tempP[0]=Temp;
        timeP[0]=Time;
        BeepStateProcess=flagPech;
        toStackValue(1,0,302,tempP[0],3);
        toStackValue(1,0,3021,timeP[0],3);
        toStackValue(1,0,226,flagPech,3);
        if (FlDsc)
        {
            toStackValue(1,0,404,(tempP[0]+timeP[0])*60,3);
            toStackValue(1,0,414,tempP[0]*60,3);

        }
        if (flLockKeep)
        {
            toStackValue(1,0,404,(tempP[0]+timeP[0])*60,3);
            toStackValue(1,0,414,0,3);
        }

    }
    public void clickExit(View view) {try { finish();} catch (Exception e) { e.printStackTrace(); } }

    /**
     * Queues the full initial read list again.
     */
    public void clickRead(View view) { SetupRead(); }

    /**
     * Asks to confirm state 100, unless a command is still running.
     */
    public void clickStop(View view) {
        if (isNecess>0) {MainActivity.waitToast(context); return;}
        StateNext=100;
        ad.setMessage(R.string.textBeerEmergencyStop);
        ad.show();
    }

    /**
     * Temp1 is stored in KtT times ten, so 5 becomes 50, and Temp2..Temp4 fill PIDTemp[0..2]. All
     * values are then written, including key 509 with KtT and key 226 with pech.
     */
    public void okClickedPID(int Temp1, int Temp2, int Temp3, int Temp4, int TimeP, int PowerVarka, char pech) {
        this.PIDTemp[0]=Temp2; this.PIDTemp[1]=Temp3; this.PIDTemp[2]=Temp4;
        this.KtT=Temp1*10;
        this.PIDTime=TimeP;
        this.PowerVarkaZerno=PowerVarka;
        this.BeepStateProcess=pech;
        toStackValue(1,0,226,pech,3);
        toStackValue(1,0,309,PIDTemp[0],3); //ПИД
        toStackValue(1,1,309,PIDTemp[1],3);
        toStackValue(1,2,309,PIDTemp[2],3);
        toStackValue(1,0,249,PIDTime,3); // ПИД
        toStackValue(1,0,229,PowerVarkaZerno,3);
        toStackValue(1,0,509,KtT,3);
    }


    //Для конвертации старых в новые которые со всеми значениями
    public void ConvertOldProfile()
    {
        // Moves profiles from the old keys "00", "01", ... (counted by "CountRecept") to "Beer"
        // keys after the existing CountProfileBeer entries, dropping empty ones. Example: 3
        // existing profiles and k=4 with entry 02 empty give Beer03, Beer04, Beer05 and a count of
        // 6.
        try {
            int k=sp.getInt("CountRecept",0);
            //если момент не настал
            if (k<=0) {return;}

            // All removals and additions are committed together at the end. Removing "CountRecept"
            // makes every later run return at once.
            ed=sp.edit();
            ed.remove("CountRecept");
            int CountProfile=sp.getInt("CountProfile"+typeProfile,0);
            int CountRecept=0;
            String ns;
            String bufS;

            for (int i=0; i< k; i++) {
                ns=String.format("%02d", i);
                bufS=sp.getString(ns,"");
                ed.remove(ns); //удаляют запись в строке под номером i
                if (!bufS.isEmpty()) {
                    ed.putString(typeProfile+String.format("%02d", CountRecept + CountProfile),bufS);
                    CountRecept+=1;
                }
            }
            CountProfile+=CountRecept;
            ed.putInt("CountProfile"+typeProfile,CountProfile);
            ed.commit();
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Serializes 51 fields, each followed by ';': temperatures 1..15, times 1..15, then slot 0 and
     * the settings. DecodeProfile reads them in exactly this order, so the two methods must change
     * together.
     */
    public String CodeProfile() {
        String Res="";
        for (int i=1; i<16; i++) {Res += tempP[i] + ";";}
        for (int i=1; i<16; i++) {Res += timeP[i] + ";";}
        Res += tempP[0] + ";";
        Res += timeP[0] + ";";
        Res += Power + ";";
        Res += TempDeflBegDistil+";";
        Res+=poprT[1]+";";
        Res+=poprT[2]+";"; //Поправка N на вход 2
        Res+=cntPause+";";
        Res+=PowerPhase[0]+";";
        Res+=PIDTemp[0]+";";
        Res+=PIDTemp[1]+";";
        Res+=PIDTemp[2]+";";
        Res+=PIDTime+";";
        Res+=PowerVarkaZerno+";";
        Res+=TempKipenZator+";";
        Res+=PowerPhase[1]+";";
        Res+=PowerPhase[2]+";";
        Res+=KtPhase[0]+";";
        Res+=KtPhase[1]+";";
        Res+=KtPhase[2]+";";
        Res+=NaprPeregrev+";";
        Res+=PowerRazvZerno+";";
        return Res;
    }

    /**
     * Parsing starts at index 1, so the string must carry one leading field before the CodeProfile
     * values. GetNameProfile reads the name from field 0 of stored entries.
     */
    public void DecodeProfile(String item) {
        try{
            String[] StrP=item.split(";");
            int i=1;
            int pos=1;

            for (; i<16; i++) {tempP[i] = MainActivity.MyValueI(StrP[pos]); pos+=1; }
            for (i=1; i<16; i++) {timeP[i]=MainActivity.MyValueI(StrP[pos]); pos+=1; }
            displayPause();

            // cntPause ends up 15 whatever the stored value holds.
            cntPause=15; //15 циклов
            tempP[0]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            timeP[0]= MainActivity.MyValueI(StrP[pos]); pos+=1;

            Power= MainActivity.MyValueI(StrP[pos]); pos+=1;
            TempDeflBegDistil=MainActivity.MyValueI(StrP[pos]); pos+=1;
            poprT[1]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            poprT[2]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            cntPause= MainActivity.MyValueI(StrP[pos]); pos+=1;
            cntPause=15; //15 циклов
            PowerPhase[0]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PIDTemp[0]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PIDTemp[1]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PIDTemp[2]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PIDTime=  MainActivity.MyValueI(StrP[pos]); pos+=1;
            PowerVarkaZerno= MainActivity.MyValueI(StrP[pos]); pos+=1;
            TempKipenZator= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PowerPhase[1]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            PowerPhase[2]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            KtPhase[0]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            KtPhase[1]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            KtPhase[2]= MainActivity.MyValueI(StrP[pos]); pos+=1;
            NaprPeregrev = MainActivity.MyValueI(StrP[pos]); pos+=1;
            PowerRazvZerno=MainActivity.MyValueI(StrP[pos]); pos+=1;


           // Sending starts only after every field has been parsed. A short string throws inside
           // the try, keeps the fields read so far and sends nothing.
           toStackValue(1,0,240,cntPause,3);
            // All 16 pause slots are written, including slots 0, 7 and 8 taken from the profile.
            for (i=0; i<16; i++) {toStackValue(1,i,302,tempP[i],3); //Пауза N температура
                toStackValue(1,i,3021,timeP[i],3); //Пауза N время
            }
            toStackValue(1,0,201,Power,3);
            toStackValue(1,0,221,TempDeflBegDistil,3);
            // poprT[1] and poprT[2] go to nPopr 0 and 1, mirroring the key 300 mapping.
            toStackValue(1,0,300,poprT[1],3);
            toStackValue(1,1,300,poprT[2],3);
            toStackValue(1,0,240,cntPause,3);
            toStackValue(1,0,309,PIDTemp[0],3); //ПИД
            toStackValue(1,1,309,PIDTemp[1],3);
            toStackValue(1,2,309,PIDTemp[2],3);
            toStackValue(1,0,249,PIDTime,3); // ПИД
            toStackValue(1,0,229,PowerVarkaZerno,3);
            toStackValue(1,0,512,TempKipenZator,3);

            toStackValue(1,0,314,PowerPhase[0],3); //Мощность на фазу
            toStackValue(1,1,314,PowerPhase[1],3);
            toStackValue(1,2,314,PowerPhase[2],3);
            toStackValue(1,0,315,KtPhase[0],3);
            toStackValue(1,1,315,KtPhase[1],3);
            toStackValue(1,2,315,KtPhase[2],3);

            toStackValue(1,0,231,NaprPeregrev,3);
            toStackValue(1,0,228,PowerRazvZerno,3);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    
    /**
     * The parameters for dlgListProfile go into this activity's Intent extras and into the
     * argument string "Beer;0;<NumProfile>". StringRecept is empty when reading.
     */
    public void clickReadProfile(View view) {
        getIntent().putExtra("PrProfile",typeProfile);
        getIntent().putExtra("PrEdit",0);
        getIntent().putExtra("NumProfile",NumProfile);
        getIntent().putExtra("StringRecept","");
        MainActivity.ShowDialog(getFragmentManager() ,dlgListProfile, typeProfile+";0;"+NumProfile); 
        }

    /**
     * Same as clickReadProfile, but with edit flag 1 and the current settings from CodeProfile as
     * StringRecept.
     */
    public void clickSaveProfile(View view) {
        getIntent().putExtra("PrProfile",typeProfile);
        getIntent().putExtra("PrEdit",1);
        getIntent().putExtra("NumProfile",NumProfile);
        getIntent().putExtra("StringRecept",CodeProfile());
        MainActivity.ShowDialog(getFragmentManager() , dlgListProfile, typeProfile + ";1;"+NumProfile);
    }


    /**
     * Applies a chosen profile: it updates the label, decodes and sends all values, then remembers
     * the number and name under "ProfileBeer" and "ProfileNameSBeer".
     */
    public void okSelProfile(int NumProf, String profSelect,String NameProfile) {
        NumProfile=NumProf;
        textProfile.setText(getString(R.string.textRecept)+NameProfile);
        textProfile.setHint(textProfile.getText());
        try { //надо записать номер профиля
            DecodeProfile(profSelect);
            ed=sp.edit();
            ed.putInt("Profile"+typeProfile,NumProfile);
            ed.putString("ProfileNameS"+typeProfile,NameProfile);
            ed.commit();
         }
        catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Records a saved profile's number and name the same way as okSelProfile, without decoding or
     * sending any values.
     */
    public void okSaveProfile(int NumProf, String profSave, String NameProfile) {

        NumProfile=NumProf;
        textProfile.setText(getString(R.string.textRecept)+NameProfile);
        textProfile.setHint(textProfile.getText());

        try { //надо записать номер профиля
                        ed=sp.edit();
                        ed.putInt("Profile"+typeProfile,NumProfile);
                        ed.putString("ProfileNameS"+typeProfile,NameProfile);
                        ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //Имя профиля по номеру; при отрицательном номере берется сохраненное имя
    public String GetNameProfile(int NumProf) {
        // Entries are read as "Beer00", "Beer01", and so on, and the name is the part of field 0
        // before '~'. Appending ";0;0;0;0" keeps the split non-empty even for a missing entry,
        // which reads as "0". A number at or past CountProfileBeer returns textNotSelected.
        String NameProfile=getString(R.string.textNotSelected);

        if (NumProf < 0) {
            NameProfile=sp.getString("ProfileNameS"+typeProfile,getString(R.string.textNotSelected));
            return NameProfile;
        }

        int CountRecept=sp.getInt("CountProfile"+typeProfile,0);
        String ns,vs;
        for (int i=0; i<CountRecept; i++)
        {
          ns=typeProfile+String.format("%02d", i);
          vs=sp.getString(ns,"0");
          vs=(vs+";0;0;0;0");
          String[] VP=vs.split(";");
          if  (i==NumProf) {NameProfile=VP[0].split("~")[0];}
        }
        return NameProfile;
    }


}
