/*
 * Runs a fractional-distillation control screen for a remote controller. Commands go to a
 * background service as Intents through toStackValue, and replies come back through a
 * PendingIntent to onActivityResult. Replies with resultCode 200 go to ProcessResult, which stores
 * each returned key/value in fields, copies most of them into this activity's own Intent extras
 * for the dialogs and profile code, and redraws the labels for the current StateMachine. A Timer
 * posts Timer_Tick to the UI thread every 125 ms; when replies stop for longer than sync_frequency
 * seconds and the service queue is empty, it queues a status request. Dialog callbacks
 * (okClicked*, okSelProfile, okSaveProfile) send edited values back through toStackValue, and the
 * Start confirmation runs toChangeState to move the controller to its next state.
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

import java.util.Timer;
import java.util.TimerTask;

public class DistillationActivFrac extends AppCompatActivity{
    //Объявляем переменные
    int mCurrentPeriod;//сколько сек уже прошло
    public int AndroidInit;///номер ошибки скетча
    public int IspReg;//исполнительный регистр - текущий
    public int IspRegNeed;//исполнительный регистр - нужный
    String IspRegName = "";
    public String NameParam;
    public int StateMachine;//состояние выполнения полного цикла
    public int DispDopInfo;//что выводить в доп.инфо
    public int Power=0;//мощность загруза
    public int[] PowerPhase = {0, 0, 0};//мощность ТЭН на фазах
    public int[] KtPhase = {100, 100, 100};    //коэффициент Кт для фаз ТЭНов
    public int MAX_TEMP_TSA = 650;//максимальная температура Тса
    public int PowerDistill=0;//мощность колонны
    public int tempEndDistill=0;//окончание отбора
    public int TempDeflBegDistil=0;//температура начала отбора
    public int Temp1=0;//температура кубовой жидкости
    int SecOstatok;
    public boolean flEdit=false;//признак что форма активна
    public int StateEdit = 0;//что редактировали на форме
    public String ServerIP;
    int ServerPort;
    public String IDDevice;
    public int UseLocal;
    String typeProfile="DisF";//признак чьё показывать меню профилей
    /**
     * onCreate expects the root to be a ScrollView whose first child is a LinearLayout whose first
     * child is a RelativeLayout, and casts them in that order.
     */
    int layoutId = R.layout.activity_distillation_frac, rootId = R.id.linDistillFrac;//разметка и её корень
    /**
     * Seconds without a reply before Timer_Tick queues a status request. TimeLive is also written
     * as this value plus 5.
     */
    int sync_frequency=0;//частота обновления значений
    /**
     * Seconds since the last reply. Timer_Tick increments it and resets it after queueing a
     * request. ProcessResult resets it when the reply carries a nonzero noRead other than 2.
     */
    int timeNoGetData;
    /**
     * Counts down once per one-second step of Timer_Tick and is floored at zero.
     */
    public int timeSession;
    public int nPopr=0;
    public int AndroidKey=0;
    public int AndroidValue=0;
    public int Seconds=0;
    public int SecTempPrev=0;
    public int StatePrev=0;
    public int SecondsEnd=0;
    public int Temp1P=0,Temp2P=0,Temp3P=0;
    public int PowerGlvDistil=0;
    public int UstPower=0;
    public int my_version=0;
    public int[] poprT = {0,0,0,0,0,0};//поправки на температуру
    public int[] temps = {0,0,0,0,0,0};//массив температур
    String button1String;
    String button2String;
    SharedPreferences sp;
    public SharedPreferences.Editor ed;
    Context context;
    AlertDialog.Builder ad;
    ScrollView parentView;
    RelativeLayout view;
    String title;
    String message;
    TextView StrPower,StrEndDistill,
            StrEndRazgon,textVoda,StrPowerDistill,StrTempTSA, StrPress, StrPressAlarm, StrProcessName;
    TextView digital_clock,TextMixer;
    /**
     * StateNext is set by onClickStart or onClickStop before the confirmation dialog and read by
     * toChangeState. NeedAndroidKey and NeednPopr are set before dlg1 is shown and consumed by
     * okClicked.
     */
    public int StateNext,NeednPopr,NeedAndroidKey,NeedAndroidValue;
    Button btnStart;
    TextView[] textTemp = new TextView[6];
    public int FlAvtonom;
    public int NaprPeregrev;//защита от перегрева ТЭН
    public boolean flNeedRead;//нужно выполнить чтение
    public boolean flNeedWrite;//нужно выполнить запись
    /**
     * Number of configured fractions. It chooses the background in setBackPic and bounds how far
     * toChangeState advances TekFraction.
     */
    int CountFractionDist=0;
    /**
     * These three arrays each hold 8 entries, indexed by the nPopr of replies to keys 312, 3121
     * and 3122, and filled from the same keys by SetupRead.
     */
    public int[] TempFractionDist = new int[8];
    public int[] PowerFractionDist = new int[8];
    public int[] AngleFractionDist = new int[8];
    /**
     * Only index 0 of tempP and timeP is edited here, through the mixer dialog and keys 302 and
     * 3021.
     */
    public int[] tempP = new int[16];
    public int[] timeP = new int[16];
    /**
     * Zero-based index of the running fraction, taken from replies to key 520 and shown to the
     * user as TekFraction + 1.
     */
    public int TekFraction;
    public int AlarmMPX5010;//Максимальное давление
    public int P_MPX5010=0;
    public int U_MPX5010=0;//показания датчика давления
    public int PressAtm=760;//давление атмосферное
    public int TimePressAtm=0;//время коррекции атмосферного давления
    int timeRefrParam = 10;
    int ProcCorrPress1 = 0;
    int ProcCorrPress2 = 0;
    public int time3;//оставшееся время
    int BeepStateProcess;
    /**
     * In StateMachine 0 to 3, Timer_Tick alternates this between 0 and 1 to request key 520 or key
     * 418. ProcessResult turns 1 into 2 when a reply with nonzero noRead arrives. Any value above
     * 1 makes the next tick queue a request without waiting for sync_frequency.
     */
    public int stateRefresh = 0;//последовательность чтения состояния
    //COMM
    public int U_VODA=0,U_UROVEN=0,U_GLV=0;
    ProgressDialog pd;//форма ожидани результатов
    /**
     * Queue length reported by the service in each reply. Timer_Tick only queues status requests
     * while it is zero or less.
     */
    public int countStack=0;//количество команд ре гистры в стеке
    /**
     * Nonzero while the service reports pending work. Most click handlers then show waitToast and
     * do nothing, and ProcessResult keeps the progress dialog open.
     */
    public int isNecess=0;//есть что выполнять
    int urv_VODA=0,urv_URV=0,urv_GLV=0;//аварийные уровни ДЖ1..3
    TextView textURV, textVODA, textKlpTelo, textPressAtm, textGLV, textProfile;
    //Timer
    Timer myTimer;
    /**
     * Counts 125 ms ticks. It resets when it exceeds 8, so one "second" step here is nine ticks, 9
     * × 125 = 1125 ms.
     */
    int CntTimer=0;
    public DialogFragment dlg1,dlgNastrFraciton,dlgNastrTEN,dlgNastrVoda,
            dlgNastrMixer,dlgPressAtm,dlgListProfile;
    /**
     * Counts passes through the idle-poll branch. On every sixth pass an extra request for key 439
     * (PressAtm) is queued.
     */
    public int TimeDop1=0;//время для опроса доборных регистров
    boolean flNoCommand;

    /**
     * Runs on the UI thread because it touches views, preferences and Toast. It fires every tick
     * and does its per-second and polling work from counters.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            //Обновим объекты на экране
            CntTimer++;
            try {
                // The counter runs 1..9, so this branch runs on every ninth tick.
                if(CntTimer>8)//сработал 1 сек таймер
                {
                    mCurrentPeriod++;//увеличим счетчик времени
                    timeRefrParam++;
                    CntTimer=0;
                    {
                        if(timeSession>0) timeSession--; else timeSession=0;
                        timeNoGetData++;
                        cntRefresh++;
                    }
                };
                // cntRefresh starts at 5, so the first tick already writes TimeLive. After that it
                // is written every 5 one-second steps.
                if(cntRefresh>=5)
                {
                    ed = sp.edit();
                    // With sync_frequency 5 this stores 10 under TimeLive in the default
                    // SharedPreferences.
                    ed.putInt("TimeLive", sync_frequency + 5);//увеличим время жизни
                    ed.commit();
                    cntRefresh=0;
                }
                // Polls when replies have been missing longer than sync_frequency seconds, or at
                // once when ProcessResult has set stateRefresh to 2. For example, with
                // sync_frequency 5 the poll starts once timeNoGetData reaches 6.
                if((timeNoGetData > sync_frequency) || stateRefresh>1) //если нет обновления данные слишком долго
                {

                    //чтобы ничего не мешало - только если в стеке ничего нет
                    if(countStack<=0) {
                        // If the queue is not empty, nothing here runs and timeNoGetData is not
                        // reset, so the check repeats on every tick until the queue drains.
                        TimeDop1++;
                        if (TimeDop1 > 5) {
                            toStackValue(0, 0, 439, 0, 1);
                            TimeDop1 = 0;
                        }
                        // States 0 to 3 alternate requests for key 520 (TekFraction) and key 418
                        // (SecOstatok). State 4 requests key 406 (time3). State 100 and any other
                        // state request key 520. A stateRefresh of 2 takes the else branch,
                        // requests 418 and returns it to 0.
                        switch (StateMachine) {
                            case 1:
                            case 0:
                            case 2:
                            case 3:
                                if (stateRefresh == 0) {
                                    toStackValue(5, 0, 520, 0, 1);
                                    stateRefresh = 1;
                                } else {
                                    toStackValue(5, 0, 418, 0, 1);
                                    stateRefresh = 0;
                                }
                                break;
                            case 4://выпаривание
                                toStackValue(5, 0, 406, 0, 1);
                                stateRefresh=0;
                                break;
                            case 100:
                                toStackValue(5, 0, 520, 0, 1);
                                stateRefresh=0;
                                break;
                            default:
                                toStackValue(5, 0, 520, 0, 1);
                                stateRefresh=0;
                                break;
                        }
                        if (outToast)
                            Toast.makeText(context, getString(R.string.textRequestStateToTime), Toast.LENGTH_LONG).show();

                        // Restarts the wait, so the next poll comes sync_frequency seconds later
                        // unless stateRefresh forces one sooner.
                        timeNoGetData = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called from the Timer thread; runOnUiThread posts Timer_Tick to the main thread.
     */
    private void TimerMethod()
    {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    int waitReadWrite;
    /**
     * When true, each status poll queued by Timer_Tick also shows a toast.
     */
    boolean outToast;
    /**
     * Sizing values from the starting Intent, each defaulting to 100, passed to
     * MainActivity.resizeForm in onCreate.
     */
    public int fontProc;
    public int hOriginal;
    public int wOriginal;
    public int wPixels;
    int cntRefresh = 5;
    /**
     * Index of the selected profile for the "DisF" menu. A negative value makes GetNameProfile
     * return the name saved under ProfileNameS.
     */
    int NumProfile = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // запрещаем альбомную ориентацию
        setContentView(layoutId);
        String titleText = getString(R.string.textConfirming);
        String messageText = getString(R.string.textConfirm);
        String yesText = getString(R.string.textYes);
        String noText = getString(R.string.textNo);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //получим размеры формы
        parentView = findViewById(rootId);
        // These casts follow the layout structure described at layoutId. A different hierarchy
        // throws ClassCastException here.
        LinearLayout linearLayout = (LinearLayout) parentView.getChildAt(0);
        view = (RelativeLayout) linearLayout.getChildAt(0);
        //определим настроечные параметры размеров
        fontProc = getIntent().getIntExtra("fontProc", 100);
        wOriginal = getIntent().getIntExtra("wOriginal", 100);
        hOriginal = getIntent().getIntExtra("hOriginal", 100);
        wPixels = getIntent().getIntExtra("wPixels", 100);
        my_version = MainActivity.AndroidVersion;
        //установим размеры по форме
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean isLandscape = dm.widthPixels > dm.heightPixels;
        MainActivity.resizeForm(view, wPixels, wOriginal, hOriginal, fontProc, isLandscape);
        //Прочитаем настроечные параметры
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
        // The port is read with MyValueI, so an empty one reads as 0.
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));
        IDDevice = sp.getString("IDDevice", "0").trim();
        // A blank device ID is replaced by "0". In remote mode, SetupRead and ProcessResult then
        // do nothing because the ID is not 10 characters long.
        if (IDDevice.isEmpty()) IDDevice = "0";
        // UseLocal must be stored as a decimal string, because Integer.parseInt throws on anything
        // else and onCreate does not catch it.
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        // Remote mode (UseLocal 1) uses the sync_frequency_remote preference with default 60
        // seconds. Every other value uses sync_frequency with default 5.
        if (UseLocal != 1) {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        } else {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);
        //***********************************************************
        StrPower = findViewById(R.id.textPower);
        StrPowerDistill = findViewById(R.id.textPowerDistill);
        StrEndDistill = findViewById(R.id.textEndDistill);
        digital_clock = findViewById(R.id.textClock);
        // Index 0 of textTemp is left unset; indices 1 to 5 line up with temps[1..5].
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
        TextMixer = findViewById(R.id.textViewMixer);
        textVoda = findViewById(R.id.textVoda);
        Intent i = getIntent();
        // The register this screen expects the controller to run. It is sent with every command
        // and compared with IspReg from replies.
        IspRegNeed = i.getIntExtra("IspRegNeed",0);
        IspRegName = i.getStringExtra("IspRegName");
        btnStart = findViewById(R.id.buttonStart);
        // Each dialog is created once and reused. MainActivity.ShowDialog shows it with an
        // argument string.
        dlg1 = new CustomDialogFragment();
        dlgNastrFraciton = new CustomDialogFractionDist();
        dlgNastrTEN = new CustomDialogEditPowerTEN();
        dlgNastrVoda = new CustomDialogEditNastrVoda();
        dlgNastrMixer = new CustomDialogEditMixer();
        dlgPressAtm = new CustomDialogEditPress();
        textURV = findViewById(R.id.textURV);
        textVODA = findViewById(R.id.textVODA);
        textKlpTelo = findViewById(R.id.textKlpTelo);
        // CountFractionDist is still 0 here, so the fraction background is chosen. A reply to key
        // 257 calls setBackPic again.
        setBackPic();
        textPressAtm = findViewById(R.id.textPressAtm);
        //определим профиль для меню
        NumProfile = sp.getInt("Profile" + typeProfile, 0);
        textProfile = findViewById(R.id.textProfile);
        dlgListProfile = new CustomListProfile();
        textProfile.setText(String.format(getString(R.string.textProfilePp), GetNameProfile(NumProfile)));
        textProfile.setHint(textProfile.getText());
        //диалог ожидания
        countStack = 0;
        pd = new ProgressDialog(this);
        // показываем горизонтальную полосу загрузки
        pd.setProgressPercentFormat(null);
        pd.setProgressNumberFormat(getString(R.string.textWait2) + "(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //кнопка
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.textClose), (dialog, id) -> {
            countStack = 0;
        });
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.textCanceled), (dialog, id) -> {
            countStack = 0;
            //послать текущую команду
            toStackValue(0, 0, 1000, 0, 3);
        });
        // Starting scale of the progress bar. ProcessResult raises it whenever the reported queue
        // length is larger.
        pd.setMax(60);
        //
        SetupRead();//установка стандартных
        // Period 125 ms with no initial delay. onDestroy cancels the timer.
        if (myTimer == null) {
            //Create a new timer
            myTimer = new Timer();
            //Start a new timer
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMethod();
                }

            }, 0, 125);

        }
        // Routes taps on these four views to the same handler the options menu uses, keyed by view
        // id.
        View.OnClickListener listener = view -> {
            onClickComm(view.getId());
        };
        textVoda.setOnClickListener(listener);
        textVODA.setOnClickListener(listener);
        textURV.setOnClickListener(listener);
        textPressAtm.setOnClickListener(listener);

        // The first tick is posted to the UI thread and so runs only after onCreate returns, by
        // which time context has been set.
        context = this;
        ad = new AlertDialog.Builder(context);
        ad.setTitle(titleText);  // заголовок
        ad.setMessage(messageText); // сообщение
        // Yes runs toChangeState with the StateNext chosen before the dialog was shown. No does
        // nothing.
        ad.setPositiveButton(yesText, (dialog, arg1) -> toChangeState());
        ad.setNegativeButton(noText, (dialog, arg1) -> {
        });
        ad.setCancelable(true);
        // Back or an outside tap cancels the dialog and shows a not-accepted toast.
        ad.setOnCancelListener(dialog -> Toast.makeText(context, getString(R.string.textNoAccept), Toast.LENGTH_LONG).show());
    }

    /**
     * On API 18 and lower, the op_hld items are nested under the my_menu_item submenu. On newer
     * APIs they are inflated directly.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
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
        super.onPrepareOptionsMenu(menu);
        //temps
        MenuItem mTemp = menu.findItem(R.id.mTemp);
        // Each temperature is paired with its target label text, with commas turned into dots, for
        // example "78.5" followed by "/80.0".
        mTemp.setTitle(String.format(getString(R.string.menuTemp),
                MainActivity.mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."),
                MainActivity.mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."),
                MainActivity.mDiv0(temps[3]) + StrTempTSA.getText().toString().replace(",", ".")));
        menu.findItem(R.id.id_Temp01).setTitle(MainActivity.mDiv0(temps[1]) + StrEndDistill.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp02).setTitle(MainActivity.mDiv0(temps[2]) + StrEndRazgon.getText().toString().replace(",", "."));
        menu.findItem(R.id.id_Temp03).setTitle(MainActivity.mDiv0(temps[3]) + StrTempTSA.getText().toString().replace(",", "."));
        // Sensor 5 is shown, together with sensor 4, when its value or correction is nonzero.
        // Sensor 4 alone is shown when sensor 5 is all zero but sensor 4 is not. Both are hidden
        // when both are all zero.
        if (temps[5] == 0 && poprT[5] == 0) {
            if (temps[4] == 0 && poprT[4] == 0) {
                menu.findItem(R.id.id_Temp04).setVisible(false);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            } else {
                mTemp.setTitle(mTemp.getTitle() + ", " + MainActivity.mDiv0(temps[4]));
                menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
                menu.findItem(R.id.id_Temp05).setVisible(false);
            }
        } else {
            mTemp.setTitle(mTemp.getTitle() + ", " + MainActivity.mDiv0(temps[4]) + ", " + MainActivity.mDiv0(temps[5]));
            menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
            menu.findItem(R.id.id_Temp05).setTitle(MainActivity.mDiv0(temps[5])).setVisible(true);
        }
        //popravki
        MenuItem mTempPopr = menu.findItem(R.id.mTempPopr);
        mTempPopr.setTitle(String.format(getString(R.string.menuPopravki),
                MainActivity.mDiv0(poprT[1]),
                MainActivity.mDiv0(poprT[2]),
                MainActivity.mDiv0(poprT[3])));
        menu.findItem(R.id.id_poprTemp01).setTitle(MainActivity.mDiv0(poprT[1]));
        menu.findItem(R.id.id_poprTemp02).setTitle(MainActivity.mDiv0(poprT[2]));
        menu.findItem(R.id.id_poprTemp03).setTitle(MainActivity.mDiv0(poprT[3]));
        // Same visibility rule as for the temperatures above, applied to the correction items.
        if (temps[5] == 0 && poprT[5] == 0) {
            if (temps[4] == 0 && poprT[4] == 0) {
                menu.findItem(R.id.id_poprTemp04).setVisible(false);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            } else {
                mTempPopr.setTitle(mTempPopr.getTitle() + ", " + MainActivity.mDiv0(poprT[4]));
                menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                menu.findItem(R.id.id_poprTemp05).setVisible(false);
            }
        } else {
            mTempPopr.setTitle(mTempPopr.getTitle() + ", " + MainActivity.mDiv0(poprT[4]) + ", " + MainActivity.mDiv0(poprT[5]));
            menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
            menu.findItem(R.id.id_poprTemp05).setTitle(MainActivity.mDiv0(poprT[5])).setVisible(true);
        }
        //готовим меню для условий
        MenuItem mLevel = menu.findItem(R.id.mLevel);
        mLevel.setTitle(String.format(getString(R.string.menuUroven), U_VODA, urv_VODA, U_UROVEN, urv_URV, U_GLV, urv_GLV));
        menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem), U_VODA, urv_VODA));
        menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem), U_UROVEN, urv_URV));
        menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem), U_GLV, urv_GLV));
        //установка кнопки СТАРТ
        MenuItem btnS = menu.findItem(R.id.buttonStart);
        btnS.setTitle(btnStart.getText());
        btnS.setEnabled(btnStart.isEnabled());
        //выставим значение мощности
        int activeIspReg = IspReg;
        if (IspRegNeed != 0) activeIspReg = IspRegNeed;
        if (activeIspReg != 105) {
            MenuItem mPowerD = menu.findItem(R.id.mPowerRect);
            mPowerD.setTitle(String.format(getString(R.string.txtPowerDist), PowerDistill));
            mPowerD.setVisible(true);
        } else {
            MenuItem mPowerG = menu.findItem(R.id.mPowerHeads);
            mPowerG.setTitle(String.format(getString(R.string.txtPowerGLVRect), PowerGlvDistil));
            mPowerG.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onClickComm returns true only when it opened a dialog. While isNecess > 0 it shows
        // waitToast and returns false, so the switch below still runs and its handlers check
        // isNecess themselves.
        if(onClickComm(item.getItemId())) return true;
        switch (item.getItemId()) {
            case R.id.id_Temp01:
                onClickTempEndDistill(null); return true;
            case R.id.id_Temp02:
                onClickEndRzg(null); return true;
            case R.id.id_Temp03:
                clickTempTSA(null); return true;
            case R.id.id_poprTemp01:
                clickPoprT1(null); return true;
            case R.id.id_poprTemp02:
                clickPoprT2(null); return true;
            case R.id.id_poprTemp03:
                clickPoprT3(null); return true;
            case R.id.id_poprTemp04:
                clickPoprT4(null); return true;
            case R.id.id_poprTemp05:
                clickPoprT5(null); return true;
            case R.id.mRead:
                clickRead(null); return true;
            case R.id.buttonExit:
                clickExit(null); return true;
            case R.id.mSave:
                clickSaveProfile(null); return true;
            case R.id.mReadProfile:
                clickReadProfile(null); return true;
            case R.id.buttonStart:
                onClickStart(null); return true;
            case R.id.mDesc:
                Toast.makeText(context, StrProcessName.getText(), Toast.LENGTH_LONG).show();
                return true;
            case R.id.mStop:
                onClickStop(null);return true;
            case R.id.mPowerRect:
                InputPowerDist(null); return true;
            case R.id.mPowerHeads:
                InputPowerHeads(null); return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Two or three fractions select the klp backgrounds; any other count, 0 included, selects the
     * frac ones. The dark_mode preference picks the variant.
     */
    private void setBackPic() {
        boolean darkMode = sp.getBoolean("dark_mode", false);
        parentView.setBackgroundColor(getResources().getColor(R.color.fones));
        //определяем фон в зависимости от количества отборов
        if (CountFractionDist == 2 || CountFractionDist == 3) {
            if (darkMode) {
                view.setBackgroundResource(R.drawable.distillfracprocessklp2);
            } else {
                view.setBackgroundResource(R.drawable.distillfracprocessklp1);
            }
        } else {
            if (darkMode) {
                view.setBackgroundResource(R.drawable.distillfracprocessklpfrac2);
            } else {
                view.setBackgroundResource(R.drawable.distillfracprocessklpfrac1);
            }
        }
    }

    /**
     * Handles the level, atmospheric-pressure and water views. For the three levels it sets
     * NeedAndroidKey 517, 518 or 519, whose replies ProcessResult stores in urv_GLV, urv_VODA or
     * urv_URV, so okClicked sends the edited value to that key.
     */
    private boolean onClickComm(int id) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return false;
        }
        switch (id){
            case R.id.textGLV:
                NeedAndroidKey = 517;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1,
                        getString(R.string.textPredelGLVTzp) + urv_GLV + ";1;1;0;254");
                return true;
            case R.id.textPressAtm:
                // The pressure dialog gets "PressAtm;TimePressAtm". okClickedPressAtm sends keys
                // 439 and 277 for this pair.
                MainActivity.ShowDialog(getFragmentManager(), dlgPressAtm,
                        PressAtm + ";" + TimePressAtm);
                return true;
            case R.id.textURV:
                NeedAndroidKey = 519;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1,
                        getString(R.string.textPredelURVTzp) + urv_URV + ";1;1;0;254");
                return true;
            case R.id.textVODA:
                NeedAndroidKey = 518;
                NeednPopr = 0;
                MainActivity.ShowDialog(getFragmentManager(), dlg1,
                        getString(R.string.textPredelVodaTzp) + urv_VODA + ";1;1;0;254");
                return true;
            case R.id.textVoda:
                MainActivity.ShowDialog(getFragmentManager(), dlgNastrVoda,
                        getString(R.string.textNastrKLPTzp) + NaprPeregrev + ";" + FlAvtonom);
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * The controller keys are written in a fixed sequence. For StateNext 1 this sends IspRegNeed
     * to 503, then 0 to 502 and to 426, then 1 to 524, with requests in between. The common tail
     * then sends Seconds to 416, the target state to 502 and 20 to 507.
     */
    public void toChangeState()
    {
        //состояние, которое уйдёт на контроллер
        int nextState = StateNext;
        if (StateNext==1)
        {
            toStackValue(1,0,503,IspRegNeed,3);
            toStackValue(0,0,0,0,1);
            toStackValue(1,0,502,0,3);
            toStackValue(0,0,0,0,1);
            toStackValue(1,0,426,0,3);
            toStackValue(1,0,524,1,2);
            toStackValue(0,0,0,0,1);
        }
        //переход на следующую фракцию
        if (StateNext==4) {
            // Advances to the next fraction while fractions remain. TekFraction is zero-based: with
            // CountFractionDist 3 it goes from 0 to 1 and from 1 to 2. At the last one, 2, the
            // value 3 is written instead, and the local index stays where it is.
            if (TekFraction < CountFractionDist - 1) {
                TekFraction++;
                toStackValue(1, 0, 416, Seconds, 3);
                toStackValue(1, 0, 520, TekFraction, 3);
                toStackValue(0, 0, 3123, AngleFractionDist[TekFraction], 3);
            } else {
                toStackValue(1, 0, 520, TekFraction+1, 3);
            }
            //остаёмся на отборе
            nextState=3;
        }
        // This tests StateNext rather than nextState, so advancing a fraction (StateNext 4) does
        // not reset TekFraction to 0.
        if (StateNext==3) {
            TekFraction=0;
            toStackValue(1, 0, 520, 0, 3);
            toStackValue(0, 0, 3123, AngleFractionDist[TekFraction], 3);
        }

        toStackValue(1,0,416,Seconds,3);
        //запускаем следующий процесс
        toStackValue(1,0,502,nextState,3);
        toStackValue(1, 0, 507, 20, 3);
        // A start of collection (StateNext 3) also sends 0 to key 505 with nPopr 34, 0 to key 434
        // and 2000 to key 433.
        if (StateNext == 3) {
            toStackValue(1, 34, 505, 0, 3);
            toStackValue(1, 0, 434, 0, 3);
            toStackValue(1, 0, 433, 2000, 3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //послать текущую команду
        toStackValue(0, 0, 1000, 0, 3);
        if(myTimer!=null)
        {
            myTimer.cancel();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        ServerIP = sp.getString("LocalIP","0.0.0.0").replace(",",".").replace(" ","");
        ServerPort = MainActivity.MyValueI(sp.getString("LocalPort","80"));
        IDDevice = sp.getString("IDDevice","0").trim();
        if (IDDevice.isEmpty()) IDDevice = "0";
        my_version = MainActivity.AndroidVersion;
        UseLocal = Integer.parseInt(sp.getString("UseLocal","0"));
        if (UseLocal!=1) {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        } else {
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));
        }
        outToast = sp.getBoolean("outToast", false);
        NumProfile = sp.getInt("Profile" + typeProfile, 0);
    }

    /**
     * Each call starts the service with one command and the connection settings.
     * createPendingResult(1, …) lets the service reply to onActivityResult. The IspReg extra
     * always carries IspRegNeed. Any exception is printed and the command is dropped.
     */
    public void toStackValue(int pr, int nPopr, int key, int value, int time) {
        try {
            //передаём дааные в сервис
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
            PendingIntent pi = createPendingResult(1, new Intent(), 0);
            intent.putExtra("ServerIP", ServerIP);
            intent.putExtra("ServerPort", ServerPort);
            intent.putExtra("IDDevice", IDDevice);
            intent.putExtra("pr", pr);
            intent.putExtra("nPopr", nPopr);
            intent.putExtra("Key", key);
            intent.putExtra("Value", value);
            intent.putExtra("Time", time);
            intent.putExtra("IspReg", IspRegNeed);
            intent.putExtra("pendingIntent", pi);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the other toStackValue, with an extra Profile string added to the Intent.
     */
    public void toStackValue(int pr, int nPopr, int key, int value, int time, String sList) {
        //передаём дааные в сервис
        try {
            Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
            PendingIntent pi = createPendingResult(1, new Intent(), 0);
            intent.putExtra("ServerIP", ServerIP);
            intent.putExtra("ServerPort", ServerPort);
            intent.putExtra("IDDevice", IDDevice);
            intent.putExtra("pr", pr);
            intent.putExtra("nPopr", nPopr);
            intent.putExtra("Key", key);
            intent.putExtra("Value", value);
            intent.putExtra("Time", time);
            intent.putExtra("IspReg", IspRegNeed);
            intent.putExtra("Profile", sList);
            intent.putExtra("pendingIntent", pi);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In remote mode nothing is queued unless IDDevice is exactly 10 characters long. Replies
     * arrive one by one in ProcessResult, which maps each key back to the field named beside it.
     */
    public void SetupRead()
    {
        //если не удалось определить IDDEVICE
        if(UseLocal==1 && IDDevice.length()!=10) return;
        TimeDop1 = 0;
        //версия
        toStackValue(0, 0, 510, 0, 5);
        toStackValue(0, 0, 201, 0, 3);//Power
        toStackValue(0, 0, 220, 0, 3);//PowerDistill
        toStackValue(0, 0, 206, 0, 3);//Temp1P
        toStackValue(0, 0, 207, 0, 3);//Temp2P
        toStackValue(0, 0, 208, 0, 3);//Temp3P
        toStackValue(0, 0, 219, 0, 3);//PowerGlvDistil
        toStackValue(0, 0, 246, 0, 3);//AlarmMPX5010
        toStackValue(0, 0, 221, 0, 3);//TempDeflBegDistil
        toStackValue(0, 0, 253, 0, 3);//P_MPX5010
        //поправка на температуру
        toStackValue(0, 0, 300, 0, 3);
        toStackValue(0, 1, 300, 0, 3);
        toStackValue(0, 2, 300, 0, 3);
        toStackValue(0, 3, 300, 0, 3);
        toStackValue(0, 4, 300, 0, 3);
        //PowerPhase
        toStackValue(0, 0, 314, 0, 3);
        toStackValue(0, 1, 314, 0, 3);
        toStackValue(0, 2, 314, 0, 3);
        //KtPhase
        toStackValue(0, 0, 315, 0, 3);
        toStackValue(0, 1, 315, 0, 3);
        toStackValue(0, 2, 315, 0, 3);
        toStackValue(0, 0, 257, 0, 3);//CountFractionDist
        // Requests 24 values in all: temperature, power and angle for each of the 8 fraction
        // slots, with nPopr as the slot index.
        for (int f = 0; f < 8; f++) {
            toStackValue(0, f, 312, 0, 3);//TempFractionDist[f]
            toStackValue(0, f, 3121, 0, 3);//PowerFractionDist[f]
            toStackValue(0, f, 3122, 0, 3);//AngleFractionDist[f]
        }
        toStackValue(0, 0, 247, 0, 3);//FlAvtonom
        toStackValue(0, 0, 231, 0, 3);//NaprPeregrev
        toStackValue(0, 0, 302, 0, 3);//tempP
        toStackValue(0, 0, 3021, 0, 3);//timeP
        toStackValue(0, 0, 416, 0, 3);//SecTempPrev
        toStackValue(0, 0, 427, 0, 3);//SecondsEnd
        toStackValue(0, 0, 226, 0, 3);//BeepStateProcess
        toStackValue(0, 0, 517, 0, 3);//urv_GLV
        toStackValue(0, 0, 518, 0, 3);//urv_VODA
        toStackValue(0, 0, 519, 0, 3);//urv_URV
        toStackValue(0, 0, 520, 0, 3);//TekFraction
        toStackValue(0, 0, 418, 0, 3);//SecOstatok
        toStackValue(0, 0, 439, 0, 3);//PressAtm
        toStackValue(0, 0, 277, 0, 3);//TimePressAtm
        toStackValue(0, 0, 283, 0, 3);//ProcCorrPress1
        toStackValue(0, 0, 284, 0, 3);//ProcCorrPress2
        toStackValue(0, 0, 285, 0, 3);//MAX_TEMP_TSA
    }

    protected void ProcessResult(Intent intent) {
        // Same ID guard as SetupRead, so replies are ignored in remote mode without a 10-character
        // ID.
        if(UseLocal==1 && IDDevice.length()!=10) return;
        try {
            int noRead = intent.getIntExtra("noRead", 0);
            // A nonzero noRead other than 2 counts as fresh data for the polling timer. Any
            // nonzero noRead moves stateRefresh from 1 to 2, which forces the next poll.
            if (noRead != 0) {
                if (noRead != 2) {
                    timeNoGetData = 0;
                }
                //читали на необходимые изменения...
                if (stateRefresh == 1) {
                    stateRefresh = 2;//готово читать на проверку
                }
            }
            AndroidKey = intent.getIntExtra("AndroidKey", 0);
            countStack = intent.getIntExtra("countStack", 0);
            isNecess = intent.getIntExtra("isNecess", 0);
            String rez = getString(R.string.textWait2);
            // The bar shows queue progress. With max 60 and countStack 15 it shows 45/60; a
            // countStack of 80 raises max to 80 and shows 0/80.
            if (isNecess == 0) {
                pd.dismiss();
            } else {
                //получим количество открытых порций и текущий
                if (countStack > pd.getMax()) {
                    pd.setMax(countStack);
                }
                pd.setProgress(pd.getMax() - countStack);
                if (MainActivity.AndroidVersion != 0 && AndroidKey != 0)
                    rez = MainActivity.getTextByAndroidKey(AndroidKey);
                // установим сообщение
                pd.setProgressNumberFormat(rez + "(%1$d/%2$d)");
                pd.show();
            }
            //если это вернулось имя текущего профиля
            if (AndroidKey == 1001) {
                getIntent().putExtra("Profile", intent.getStringExtra("Profile"));
                dlgListProfile.onActivityResult(RESULT_OK, RESULT_OK, intent);
                return;
            }
            // These reads default to the current values, so a reply without an extra leaves its
            // field unchanged. nPopr and AndroidValue instead default to 0.
            AndroidInit = intent.getIntExtra("AndroidInit", AndroidInit);
            IspReg = intent.getIntExtra("IspReg", IspReg);
            StateMachine = intent.getIntExtra("StateMachine", StateMachine);
            DispDopInfo = intent.getIntExtra("DispDopInfo", DispDopInfo);
            //temps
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
            // Stores the value for the replied key and mirrors it into this activity's Intent
            // extras. okClickedPressAtm and the profile dialogs read from those extras.
            switch (AndroidKey) {
                case 201:
                    Power = AndroidValue;
                    getIntent().putExtra("Power", Power);
                    break;
                case 206:
                    Temp1P = AndroidValue;
                    getIntent().putExtra("Temp1P", Temp1P);
                    break;
                case 207:
                    Temp2P = AndroidValue;
                    getIntent().putExtra("Temp2P", Temp2P);
                    break;
                case 208:
                    Temp3P = AndroidValue;
                    getIntent().putExtra("Temp3P", Temp3P);
                    break;
                case 219:
                    PowerGlvDistil = AndroidValue;
                    getIntent().putExtra("PowerGlvDistil", PowerGlvDistil);
                    break;
                case 220:
                    PowerDistill = AndroidValue;
                    getIntent().putExtra("PowerDistill", PowerDistill);
                    break;
                case 221:
                    TempDeflBegDistil = AndroidValue;
                    getIntent().putExtra("TempDeflBegDistil", TempDeflBegDistil);
                    break;
                case 226:
                    // The char cast keeps the low 16 bits as an unsigned value, so -1 becomes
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
                case 257:
                    CountFractionDist = AndroidValue;
                    getIntent().putExtra("CountFractionDist", CountFractionDist);
                    setBackPic();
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
                    // When the controller version from key 510 is below 5026, the limit is held at
                    // 650 whatever value was received.
                    if (my_version < 5026) MAX_TEMP_TSA = 650;
                    getIntent().putExtra("MAX_TEMP_TSA", MAX_TEMP_TSA);
                    break;
                case 300:
                    // Corrections are stored one place higher: nPopr 0 to 4 fill poprT[1..5],
                    // while the extra keeps the raw index, for example poprT0 for poprT[1].
                    if (nPopr >= 0 && nPopr <= 4)
                        poprT[nPopr + 1] = AndroidValue;
                    getIntent().putExtra("poprT" + nPopr, AndroidValue);
                    break;
                case 302:
                    // tempP, timeP and the fraction arrays are indexed by nPopr without a range
                    // check. An out-of-range index throws into the outer catch, and the screen
                    // refresh below is skipped for that reply.
                    tempP[nPopr] = AndroidValue;
                    getIntent().putExtra("tempP" + nPopr, tempP[nPopr]);
                    break;
                case 312:
                    TempFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("TempFractionDist" + nPopr, TempFractionDist[nPopr]);
                    break;
                case 314:
                    if (nPopr >= 0 && nPopr <= 2)
                        PowerPhase[nPopr] = AndroidValue;
                    getIntent().putExtra("PowerPhase" + nPopr, PowerPhase[nPopr]);
                    break;
                case 315:
                    if (nPopr >= 0 && nPopr <= 2)
                        KtPhase[nPopr] = AndroidValue;
                    getIntent().putExtra("KtPhase" + nPopr, KtPhase[nPopr]);
                    break;
                case 406:
                    time3 = AndroidValue;
                    getIntent().putExtra("time3", time3);
                    break;
                // Power replies for a TEN phase are passed to the TEN dialog as resultCode 102
                // with the phase in nPopr.
                case 408:
                    //передаём мощность ТЭН в диалог настройки
                    Intent intentTEN = new Intent();
                    intentTEN.putExtra("PowerTEN", AndroidValue);
                    intentTEN.putExtra("nPopr", nPopr);
                    dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, intentTEN);
                    break;
                case 416:
                    SecTempPrev = AndroidValue;
                    getIntent().putExtra("SecTempPrev", SecTempPrev);
                    break;
                case 418:
                    SecOstatok = AndroidValue;
                    getIntent().putExtra("SecOstatok", SecOstatok);
                    break;
                case 427:
                    SecondsEnd = AndroidValue;
                    getIntent().putExtra("SecondsEnd", SecondsEnd);
                    break;
                case 439:
                    PressAtm = AndroidValue;
                    getIntent().putExtra("PressAtm", PressAtm);
                    break;
                // Updates the shared MainActivity.AndroidVersion as well, which the progress text
                // and the MAX_TEMP_TSA check depend on.
                case 510:
                    //версия контроллера
                    my_version = AndroidValue;
                    if (MainActivity.AndroidVersion != my_version) {
                        MainActivity.AndroidVersion = my_version;
                    }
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
                case 520:
                    TekFraction = AndroidValue;
                    getIntent().putExtra("TekFraction", TekFraction);
                    break;
                case 3021:
                    timeP[nPopr] = AndroidValue;
                    getIntent().putExtra("timeP" + nPopr, timeP[nPopr]);
                    break;
                case 3121:
                    PowerFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("PowerFractionDist" + nPopr, PowerFractionDist[nPopr]);
                    break;
                case 3122:
                    AngleFractionDist[nPopr] = AndroidValue;
                    getIntent().putExtra("AngleFractionDist" + nPopr, AngleFractionDist[nPopr]);
                    break;
                default:
                    break;
            }
            //мощность и температуры
            StrPower.setText("/" + Power + "W");
            StrPowerDistill.setText(Integer.toString(UstPower));
            // tempEndDistill is chosen further down, so this label shows the value chosen during
            // the previous reply.
            StrEndDistill.setText("/" + MainActivity.mDiv(tempEndDistill));
            textTemp[1].setText(MainActivity.mDiv(temps[1]));
            textTemp[2].setText(MainActivity.mDiv(temps[2]));
            textTemp[3].setText(MainActivity.mDiv(temps[3]));
            textTemp[4].setText(MainActivity.mDiv(temps[4]));
            textTemp[5].setText(MainActivity.mDiv(temps[5]));
            // Sensors 4 and 5 read 0 when not fitted, so their labels are hidden.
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
            StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm), AlarmMPX5010 / 10.0));
            StrTempTSA.setText(String.format("/%.1f", MAX_TEMP_TSA / 10.0));
            textURV.setText(MainActivity.MyFormat(U_UROVEN, 0));
            textVODA.setText(MainActivity.MyFormat(U_VODA, 0));
            String sProcess = "";
            //
            StrEndRazgon.setText("");
            textVoda.setText(getString(R.string.textVodaOff));
            TextMixer.setText(String.format(getString(R.string.textMinOfMin), tempP[0], timeP[0]));
            textKlpTelo.setText(getString(R.string.textFraction));
            textPressAtm.setText(String.format(getString(R.string.textFormatAtm), PressAtm));
            // The mixer line is visible only when IspRegNeed is 104.
            if (IspRegNeed != 104) {
                TextMixer.setVisibility(View.INVISIBLE);
            } else {
                TextMixer.setVisibility(View.VISIBLE);
            }
            // IspRegNeed 106 uses Temp2P, 104 uses Temp1P, and every other register uses Temp3P.
            switch (IspRegNeed) {
                case 106:
                    tempEndDistill = Temp2P;
                    break;
                case 104:
                    tempEndDistill = Temp1P;
                    break;
                default:
                    tempEndDistill = Temp3P;
                    break;
            }
            switch (StateMachine) {
                case 0://"ожидание запуска"
                case 1://"ожидание запуска"
                    btnStart.setText(getString(R.string.textStartBeer));
                    StrProcessName.setText(R.string.textProcessNoStarted);
                    // A positive TempDeflBegDistil, in tenths, is shown as the target after "/",
                    // so 785 appears as "/78.5".
                    if (TempDeflBegDistil > 0) {
                        StrEndRazgon.setText(String.format("/%.1f", TempDeflBegDistil / 10.0));
                    } else {
                        StrEndRazgon.setText(R.string.textKubeSl);
                    }
                    break;
                case 100:
                    btnStart.setText(R.string.textStartBeer);
                    StrProcessName.setText(R.string.textProcessEnd);
                    if (TempDeflBegDistil > 0) {
                        StrEndRazgon.setText(String.format("/%.1f", TempDeflBegDistil / 10.0));
                    } else {
                        StrEndRazgon.setText(R.string.textKubeSl);
                    }
                    break;
                case 2://"Разгон до конца отбора головы"
                    btnStart.setText(getString(R.string.textDistillation));
                    // The sign picks the sensor: 785 shows 78.5 as the upper (deflegmator) target,
                    // while -785 shows 78.5 on the still label, and the other label shows its
                    // placeholder text.
                    if (TempDeflBegDistil > 0) {
                        sProcess = getString(R.string.textDistllation1) + String.format("%.1f", TempDeflBegDistil / 10.0) + getString(R.string.textDistllation2);
                        StrEndRazgon.setText(String.format("/%s", MainActivity.mDiv(TempDeflBegDistil)));
                        StrEndDistill.setText(R.string.textDeflSl);
                    } else {
                        sProcess = getString(R.string.textDistllation3) + String.format("%.1f", -TempDeflBegDistil / 10.0) + getString(R.string.textDistllation4);
                        StrEndDistill.setText(String.format("/%s", MainActivity.mDiv(-TempDeflBegDistil)));
                        StrEndRazgon.setText(R.string.textKubeSl);
                    }
                    StrProcessName.setText(sProcess);
                    break;
                case 3://"Отбор Без Бражки"
                    btnStart.setText(R.string.textBeerNext);
                    textKlpTelo.setText(getString(R.string.textFraction) + " " + MainActivity.MyFormat(TekFraction + 1, 0) + "/" + MainActivity.MyFormat(CountFractionDist, 0));
                    // Only indices 0 to 7 are used for the fraction text; outside that range
                    // sProcess stays empty.
                    if (TekFraction < 8 && TekFraction >= 0) {
                        sProcess = getString(R.string.textDistillation5) + MainActivity.MyFormat(TekFraction + 1, 0) + " " + getString(R.string.textDistillationFrom) + " " + MainActivity.MyFormat(CountFractionDist, 0) + " " + getString(R.string.textDistillation6);
                        // A positive value is an end temperature in tenths. The volume marker 1250
                        // (125.0) or more shows the textRectVol text instead. A zero or negative value
                        // is a duration in minutes, so -30 means 30 minutes, shown with the remaining
                        // SecOstatok.
                        if (TempFractionDist[TekFraction] > 0) {
                            if (TempFractionDist[TekFraction] < 1250) {
                                sProcess = sProcess + getString(R.string.textDistillation7) + MainActivity.mDiv(TempFractionDist[TekFraction]);
                                StrEndDistill.setText(String.format("/%.1f", TempFractionDist[TekFraction] / 10.0));
                            } else {
                                sProcess = sProcess + ".";
                                StrEndDistill.setText(getString(R.string.textRectVol));
                            }
                        } else {
                            sProcess = sProcess + getString(R.string.textDistillation8) + " " + MainActivity.MyFormat(SecOstatok, 0) + getString(R.string.textDistillationFrom) + MainActivity.MyFormat(-TempFractionDist[TekFraction], 0) + getString(R.string.textBeerMinute);
                            StrEndDistill.setText(String.format(getString(R.string.textInBra), SecOstatok));
                        }
                    }
                    StrProcessName.setText(sProcess);
                    textVoda.setText(R.string.textVodaOn);
                    break;
                case 4://"Выпаривание"
                    btnStart.setText(R.string.textOstanov);
                    sProcess = getString(R.string.textOstanovOtbor1) + getString(R.string.textOstanovOtbor2) + time3 + getString(R.string.textSec);
                    StrProcessName.setText(sProcess);
                    StrEndDistill.setText("");
                    StrEndRazgon.setText("");
                    StrPowerDistill.setText(Integer.toString(UstPower));
                    textVoda.setText(R.string.textVodaOn);
                    break;
            }
            digital_clock.setText(MainActivity.timeFromSeconds(Seconds));
            //!!! если состояние сменилось - нужно перечитать время
            if (StatePrev != StateMachine) {
                StatePrev = StateMachine;
                toStackValue(0, 0, 416, 0, 1);
                //SecOstatok
                toStackValue(0, 0, 418, 0, 1);
                toStackValue(0, 0, 219, 0, 3);
                toStackValue(0, 0, 209, 0, 3);
                toStackValue(0, 0, 427, 0, 3);
            }
            StatePrev = StateMachine;
            //форма - блокировка
            btnStart.setEnabled(true);//
            //отображение текущих показаний и ошибок
            if (IspReg != IspRegNeed) {
                if (StateMachine != 0 && StateMachine != 100) {
                    btnStart.setEnabled(false);//
                    StrProcessName.setText(String.format(getString(R.string.textNoCurrProccess), IspRegName));
                }

            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                invalidateOptionsMenu();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only resultCode 200 carries service replies; other results go straight to the
        // superclass.
        if (resultCode == 200) {
            ProcessResult(intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void okClicked(String value) {
        // value must be a plain integer. Integer.parseInt throws on anything else, and this call is
        // not caught.
        NeedAndroidValue = Integer.parseInt(value);
        // NeednPopr and NeedAndroidKey come from the handler that opened dlg1. A request for key
        // 200 follows every write.
        toStackValue(1, NeednPopr, NeedAndroidKey, NeedAndroidValue, 3);
        if (NeedAndroidKey == 300) toStackValue(0, 0, 0, 0, 2);//только в этом случае
        toStackValue(0, 0, 200, 0, 3);
    }

    /**
     * Forwards to the water dialog only while it has a tag, that is, after it has been shown.
     */
    public void okClickedI(Intent intent) {
        if (dlgNastrVoda.getTag() != null)
            dlgNastrVoda.onActivityResult(102, 102, intent);
    }

    /**
     * While paused (StateMachine 100), 0 is sent to key 502 first. The dialog string order is
     * label, phase 0, total Power, phase 1, phase 2, then the three Kt values, matching
     * okClickedPower's arguments.
     */
    public void InputPower(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        if (StateMachine == 100)//если пауза - нужно снять перед установкой
        {
            toStackValue(1, 0, 502, 0, 3);
        }
        //Power
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrTEN, getString(R.string.textPowerTEN) + ";" + PowerPhase[0] + ";" + Power + ";" + PowerPhase[1] + ";" + PowerPhase[2] + ";" + KtPhase[0] + ";" + KtPhase[1] + ";" + KtPhase[2]);
    }

    /**
     * Key 219 replies are stored in PowerGlvDistil, so okClicked sends the edit to the same key.
     */
    public void InputPowerHeads(View view) {
        NeedAndroidKey = 219;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPowerGLV) + PowerGlvDistil + ";10;1;10;21000");
    }

    /**
     * Key 220 replies are stored in PowerDistill.
     */
    public void InputPowerDist(View view) {
        NeedAndroidKey = 220;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPowerDistill) + PowerDistill + ";10;1;10;21000");
    }

    /**
     * Register 105 edits heads power; every other register edits column power.
     */
    public void InputPowerDistill(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        if (IspRegNeed != 105) {
            InputPowerDist(null);
        } else {
            InputPowerHeads(null);
        }
    }

    public void onClickPressAlarm(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 246;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxPressure) + AlarmMPX5010 + ";0.1;10;0;3000");
    }

    /**
     * During warm-up (state 2) the start temperature is edited as a negative number, so 785 and
     * -785 both open as -785. In every other state this opens the fraction dialog.
     */
    public void onClickTempEndDistill(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        if (StateMachine == 2)
        {
            NeedAndroidKey = 221;
            NeednPopr = 0;
            MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textOkonRazgonKubeTzp) + ((TempDeflBegDistil >= 0) ? (-TempDeflBegDistil) : TempDeflBegDistil) + ";0.1;-10;-125;125");
        } else {
            //показать форму ввода фракций
            clickFraction(view);
        }
    }

    /**
     * Opens the same key 221 showing the magnitude, so -785 opens as 785.
     */
    public void onClickEndRzg(View view) {//,"Температура окончания разгона дефлегматора";
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 221;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textOkonRazgonDeflTzp) + (TempDeflBegDistil > 0 ? TempDeflBegDistil : (-TempDeflBegDistil)) + ";0.1;10;-125;125");
    }

    //СТАРТ
    public void onClickStart(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        switch (StateMachine) {
            case 0:
            case 1:
                StateNext = 1;
                message = getString(R.string.textStartingQuestion) + IspRegName + "?";
                break;
            case 2://переход на отбор
                StateNext = 3;
                message = getString(R.string.textRzgToDistill);
                break;
            case 3://переход на следующий этап
                StateNext = 4;
                message = getString(R.string.textToNextStage);
                break;
            case 4:
                StateNext = 100;
                //Экстренное
                message = getString(R.string.textEmergencyStop);
                break;
            default:
                StateNext = 1;
                message = getString(R.string.textStartEndedProc);
                break;
        }
        ad.setMessage(message); // сообщение
        ad.show();
    }

    //СТОП
    public void onClickStop(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        StateNext = 100;
        ad.setMessage(getString(R.string.textEmergencyStop));
        ad.show();
    }

    public void clickExit(View view) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickPoprMPX5010(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 253;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPopravkaPress) + P_MPX5010 + ";0.1;10;-780;780");
    }

    /**
     * t runs from 1 to 5. NeednPopr = t - 1 matches ProcessResult, which stores nPopr n in poprT[n
     * + 1]. Sensors 4 and 5 both use the textPfx4 suffix.
     */
    public void clickPoprTN(int t) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 300;
        NeednPopr = t - 1;
        String tx = "";
        if (t == 1) tx = getString(R.string.textPfx1);
        else if (t == 2) tx = getString(R.string.textPfx2);
        else if (t == 3) tx = getString(R.string.textPfx3);
        else tx = getString(R.string.textPfx4);
        MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textPopr), t, tx, poprT[t]));
    }

    public void clickPoprT1(View view) {
        clickPoprTN(1);
    }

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


    /**
     * Missing extras read as 0. The count is sent first, then temperature, power and angle for all
     * 8 slots, with the slot as nPopr.
     */
    public void okClickedFraction(Intent intent) {
        CountFractionDist = intent.getIntExtra("CountFractionDist", 0);
        setBackPic();
        for (int f = 0; f < 8; f++) {
            TempFractionDist[f] = intent.getIntExtra("TempFractionDist" + f, 0);
            PowerFractionDist[f] = intent.getIntExtra("PowerFractionDist" + f, 0);
            AngleFractionDist[f] = intent.getIntExtra("AngleFractionDist" + f, 0);
        }
        toStackValue(1, 0, 257, CountFractionDist, 3);
        for (int f = 0; f < 8; f++) {
            toStackValue(1, f, 312, TempFractionDist[f], 3);
            toStackValue(1, f, 3121, PowerFractionDist[f], 3);
            toStackValue(1, f, 3122, AngleFractionDist[f], 3);
        }
    }

    /**
     * The dialog is shown first, and the current values are then passed to it through
     * onActivityResult with resultCode 102.
     */
    public void clickFraction(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        Intent i = new Intent();
        i.putExtra("CountFractionDist", CountFractionDist);
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrFraciton, "");
        for (int f = 0; f < 8; f++) {
            i.putExtra("TempFractionDist" + f, TempFractionDist[f]);
            i.putExtra("PowerFractionDist" + f, PowerFractionDist[f]);
            i.putExtra("AngleFractionDist" + f, AngleFractionDist[f]);
        }
        dlgNastrFraciton.onActivityResult(dlgNastrFraciton.getTargetRequestCode(), 102, i);
    }

    /**
     * ust is phase 0 and ust1 the total Power, matching the dialog string built in InputPower. The
     * phases are sent with nPopr 0 to 2, then the Kt values, then the total to key 201.
     */
    public void okClickedPower(int ust, int ust1,int ust2, int ust3, int ust_kt1, int ust_kt2, int ust_kt3) {
        //Power
        PowerPhase[0] = ust;
        PowerPhase[1] = ust2;
        PowerPhase[2] = ust3;
        KtPhase[0] = ust_kt1;
        KtPhase[1] = ust_kt2;
        KtPhase[2] = ust_kt3;
        Power = ust1;
        toStackValue(1, 0, 314, PowerPhase[0], 3);
        toStackValue(1, 1, 314, PowerPhase[1], 3);
        toStackValue(1, 2, 314, PowerPhase[2], 3);
        toStackValue(1, 0, 315, KtPhase[0], 3);
        toStackValue(1, 1, 315, KtPhase[1], 3);
        toStackValue(1, 2, 315, KtPhase[2], 3);
        toStackValue(1, 0, 201, ust1, 3);
    }

    /**
     * Key 432 gets the inverse of the autonomous flag: FlAvtonom 1 sends 0, and any other value
     * sends 1.
     */
    public void okClickedVoda(int ust, int ust1) {
        NaprPeregrev = ust;
        FlAvtonom = ust1;
        toStackValue(1, 0, 231, ust, 3);
        toStackValue(1, 0, 247, ust1, 3);
        if (FlAvtonom == 1)  toStackValue(1, 0, 432, 0, 3);
        else  toStackValue(1, 0, 432, 1, 3);
    }

    public void clickMixer(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        MainActivity.ShowDialog(getFragmentManager(), dlgNastrMixer, tempP[0]+";"+timeP[0]+";"+this.BeepStateProcess);
    }

    /**
     * With tempP 10 and timeP 5, flC sends 900 to key 406 and 600 to key 414. flCn sends the same
     * 900 but 0 to 414. If both flags are set, 0 is the last value sent to 414.
     */
    public void okClickedMixer(int ust, int ust1, int ust2, boolean flC, boolean flCn) {
        this.tempP[0] = ust;
        this.timeP[0] = ust1;
        this.BeepStateProcess = ust2;
        toStackValue(1, 0, 302, this.tempP[0], 3);
        toStackValue(1, 0, 3021, this.timeP[0], 3);
        toStackValue(1, 0, 226, this.BeepStateProcess, 3);
        if (flC) {
            toStackValue(1, 0, 406, (this.tempP[0] + this.timeP[0]) * 60, 3);
            toStackValue(1, 0, 414, this.tempP[0] * 60, 3);
        }
        if (flCn) {
            toStackValue(1, 0, 406, (this.tempP[0] + this.timeP[0]) * 60, 3);
            toStackValue(1, 0, 414, 0, 3);
        }
    }

    public void clickRead(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        SetupRead();
    }

    /**
     * The correction percentages come from this activity's Intent extras, which ProcessResult
     * keeps up to date from keys 283 and 284.
     */
    public void okClickedPressAtm(int ust, int ust1, boolean flPopr) {
        this.PressAtm = ust;
        toStackValue(1, 0, 439, this.PressAtm, 3);
        if (flPopr) {
            this.TimePressAtm = ust1;
            this.ProcCorrPress1 = getIntent().getIntExtra("ProcCorrPress1", 0);
            this.ProcCorrPress2 = getIntent().getIntExtra("ProcCorrPress2", 0);
            toStackValue(1, 0, 277, this.TimePressAtm, 3);
            toStackValue(1, 0, 283, this.ProcCorrPress1, 3);
            toStackValue(1, 0, 284, this.ProcCorrPress2, 3);
        }
    }

    /**
     * DecodeProfile catches its own exceptions, so the profile number and name are saved even when
     * the list cannot be fully parsed.
     */
    public void okSelProfile(int num,String lst,String name) {
        //разобрать и прописать настроечные параметры
        NumProfile = num;
        textProfile.setText(String.format(getString(R.string.textProfilePp), name));
        textProfile.setHint(textProfile.getText());
        try {
            DecodeProfile(lst);
            ed = sp.edit();
            ed.putInt("Profile" + typeProfile, num);
            ed.putString("ProfileNameS" + typeProfile, name);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the label and preferences change here; the profile contents came from CodeProfile in
     * clickSaveProfile.
     */
    public void okSaveProfile(int num,String lst,String name) {
        NumProfile=num;
        textProfile.setText(String.format(getString(R.string.textProfilePp), name));
        textProfile.setHint(textProfile.getText());
        try {
            ed = sp.edit();
            ed.putInt("Profile" + typeProfile, NumProfile);
            ed.putString("ProfileNameS" + typeProfile, name);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickTempTSA(View view) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        NeedAndroidKey = 285;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textMaxTempTSA) + ";" + MAX_TEMP_TSA + ";0.1;10;25;125");
    }

    /**
     * The profile dialog reads its mode and data from this activity's Intent: PrEdit 1 with the
     * encoded settings for saving, and PrEdit 0 with an empty recipe for reading.
     */
    public void clickSaveProfile(View view) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 1);
        getIntent().putExtra("NumProfile", NumProfile);
        getIntent().putExtra("StringRecept", CodeProfile());
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, typeProfile + ";1;" + NumProfile);
    }

    public void clickReadProfile(View view) {
        getIntent().putExtra("PrProfile", typeProfile);
        getIntent().putExtra("PrEdit", 0);
        getIntent().putExtra("NumProfile", NumProfile);
        getIntent().putExtra("StringRecept", "");
        MainActivity.ShowDialog(getFragmentManager(), dlgListProfile, typeProfile + ";0;" + NumProfile);
    }

    /**
     * Builds 45 semicolon-separated integers, with no name element. The fraction block holds 24
     * values, temperature, power and angle per slot. Their order must match DecodeProfile.
     */
    public String CodeProfile() {
            String sList = ""+Power;
            sList = sList+";"+AlarmMPX5010;//Аварийное давление тзп
            sList = sList+";"+TempDeflBegDistil;//Конец разгона
            sList = sList+";"+P_MPX5010;//Поправка на давление
            sList = sList+";"+poprT[1];//Поправка температура
            sList = sList+";"+poprT[2];
            sList = sList+";"+poprT[3];
            sList = sList+";"+PowerPhase[0];//Мощность ТЭН1
            //фракции
            sList = sList+";"+CountFractionDist;
            for (int f=0;f<8;f++)
            {
                sList = sList+";"+TempFractionDist[f];
                sList = sList+";"+PowerFractionDist[f];
                sList = sList+";"+AngleFractionDist[f];
            }
            sList = sList+";"+urv_GLV;//уровень ГЛВ
            sList = sList+";"+urv_VODA;//уровень ВОДЫ
            sList = sList+";"+urv_URV;//уровень УРВ
            sList = sList+";"+PowerPhase[1];//Мощность ТЭН2
            sList = sList+";"+PowerPhase[2];//Мощность ТЭН3
            sList = sList+";"+KtPhase[0];//Коэффициент ТЭН1
            sList = sList+";"+KtPhase[1];//Коэффициент ТЭН2
            sList = sList+";"+KtPhase[2];//Коэффициент ТЭН3
            sList = sList+";"+NaprPeregrev;//защита от перегрева ТЭН
            sList = sList+";"+ProcCorrPress1;//процент коррекции атмосферного давления
            sList = sList+";"+ProcCorrPress2;//для коррекции атмосферного давления
            sList = sList+";"+MAX_TEMP_TSA;//максимальная температура ТСА
        return sList;
    }

    /**
     * Expects the name at index 0, so CodeProfile's 45 values occupy indices 1 to 45. After the
     * fractions p is 34, and MAX_TEMP_TSA is read from index 45. A shorter list throws into the
     * catch after some fields have changed, and nothing is sent, because all sends come after
     * parsing.
     */
    public void DecodeProfile(String sList) {
        int f;
        try {
            String[] SplitS = sList.split(";");
            //нулевой элемент - имя профиля
            Power = MainActivity.MyValueI(SplitS[1]);
            AlarmMPX5010 = MainActivity.MyValueI(SplitS[2]);//Аварийное давление тзп
            TempDeflBegDistil = MainActivity.MyValueI(SplitS[3]);//Конец разгона
            P_MPX5010 = MainActivity.MyValueI(SplitS[4]);//Поправка на давление
            poprT[1] = MainActivity.MyValueI(SplitS[5]);//Поправка температура
            poprT[2] = MainActivity.MyValueI(SplitS[6]);
            poprT[3] = MainActivity.MyValueI(SplitS[7]);
            PowerPhase[0] = MainActivity.MyValueI(SplitS[8]);//мощность ТЭН1
            //фракции
            CountFractionDist = MainActivity.MyValueI(SplitS[9]);
            setBackPic();
            int p = 10;
            for (int i = 0; i < 8; i++) {
                TempFractionDist[i] = MainActivity.MyValueI(SplitS[p++]);
                PowerFractionDist[i] = MainActivity.MyValueI(SplitS[p++]);
                AngleFractionDist[i] = MainActivity.MyValueI(SplitS[p++]);
            }
            urv_GLV = MainActivity.MyValueI(SplitS[p++]);//уровень ГЛВ
            urv_VODA = MainActivity.MyValueI(SplitS[p++]);//уровень ВОДЫ
            urv_URV = MainActivity.MyValueI(SplitS[p++]);//уровень УРВ
            PowerPhase[1] = MainActivity.MyValueI(SplitS[p++]);//мощность ТЭН2
            PowerPhase[2] = MainActivity.MyValueI(SplitS[p++]);//мощность ТЭН3
            KtPhase[0] = MainActivity.MyValueI(SplitS[p++]);//коэффициент ТЭН1
            KtPhase[1] = MainActivity.MyValueI(SplitS[p++]);//коэффициент ТЭН2
            KtPhase[2] = MainActivity.MyValueI(SplitS[p++]);//коэффициент ТЭН3
            NaprPeregrev = MainActivity.MyValueI(SplitS[p++]);//защита от перегрева ТЭН
            ProcCorrPress1 = MainActivity.MyValueI(SplitS[p++]);//процент коррекции атмосферного давления
            ProcCorrPress2 = MainActivity.MyValueI(SplitS[p++]);//для коррекции атмосферного давления
            MAX_TEMP_TSA = MainActivity.MyValueI(SplitS[p++]);//максимальная температура ТСА
            toStackValue(1, 0, 201, Power, 3);
            toStackValue(1, 0, 246, AlarmMPX5010, 3);
            toStackValue(1, 0, 221, TempDeflBegDistil, 3);//Конец разгона
            toStackValue(1, 0, 253, P_MPX5010, 3);
            // Corrections go out with nPopr 0 to 2, the same offset ProcessResult uses when
            // storing them in poprT[1..3].
            toStackValue(1, 0, 300, poprT[1], 3);
            toStackValue(1, 1, 300, poprT[2], 3);
            toStackValue(1, 2, 300, poprT[3], 3);
            toStackValue(1, 0, 314, PowerPhase[0], 3);
            toStackValue(1, 0, 257, CountFractionDist, 3);
            for (f = 0; f < 8; f++) {
                toStackValue(1, f, 312, TempFractionDist[f], 3);
                toStackValue(1, f, 3121, PowerFractionDist[f], 3);
                toStackValue(1, f, 3122, AngleFractionDist[f], 3);
            }
            toStackValue(1, 0, 517, urv_GLV, 3);
            toStackValue(1, 0, 518, urv_VODA, 3);
            toStackValue(1, 0, 519, urv_URV, 3);
            toStackValue(1, 1, 314, PowerPhase[1], 3);
            toStackValue(1, 2, 314, PowerPhase[2], 3);
            toStackValue(1, 0, 315, KtPhase[0], 3);
            toStackValue(1, 1, 315, KtPhase[1], 3);
            toStackValue(1, 2, 315, KtPhase[2], 3);
            toStackValue(1, 0, 231, NaprPeregrev, 3);
            toStackValue(1, 0, 283, ProcCorrPress1, 3);
            toStackValue(1, 0, 284, ProcCorrPress2, 3);
            toStackValue(1, 0, 285, MAX_TEMP_TSA, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative index returns the saved name. Otherwise the stored entries are scanned in turn;
     * index 2 reads key "DisF02", and an index at or beyond CountProfileDisF leaves the
     * not-selected text.
     */
    public String GetNameProfile(int NProfile) {
        String sS = getString(R.string.textNotSelected);
        if (NProfile < 0) {
            sS = sp.getString("ProfileNameS" + typeProfile, getString(R.string.textNotSelected));
            return sS;
        }
        int CountAlcoP = sp.getInt("CountProfile" + typeProfile, 0);
        for (int i1 = 0; i1 < CountAlcoP; i1++) {
            String sP = typeProfile + String.format("%02d", i1);
            //прочитаем
            String sNameP = sp.getString(sP, "0");
            // The padding ensures split returns at least one element even for an empty entry. The
            // name is the part before the first "~".
            sNameP = sNameP + ";0;0;0;0";
            String[] SplitS = sNameP.split(";");
            //Имя профиля - вырезаем до разделителя
            if (i1 == NProfile) {
                sS = SplitS[0].split("~")[0];
            }
        }
        return sS;
    }


}
