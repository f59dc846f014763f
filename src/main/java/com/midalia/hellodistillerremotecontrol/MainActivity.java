/*
 * Main screen of a remote control for a device that is reached over one of several connection
 * types and runs numbered process modes. It shows connection state, device clock, firmware version
 * and sensor counts, and opens the process screens and settings dialogs. Requests leave through
 * toStackValue as start-service intents that carry a PendingIntent. Answers come back through
 * onActivityResult into ProcessResult, which updates fields, the activity's own intent extras and
 * the labels. A 250 ms Timer runs Timer_Tick on the UI thread, which counts down the startup,
 * link-switch and test windows and queues the initial batch and periodic polls; connPrepare must
 * run before that timer is scheduled.
 */
package com.midalia.hellodistillerremotecontrol;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds connection settings read from SharedPreferences and the last values reported back. It also
 * uses its own launch intent as a store of current values: ProcessResult writes them there, and
 * dlgSysInfo receives that intent after each answer.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Editor reused by many methods; each use gets a fresh editor and commits at once, so no edits
     * stay pending between calls.
     */
    public SharedPreferences.Editor ed;

    public DialogFragment dlgNastr;
    public DialogFragment dlgSysInfo;
    public CustomDialogEditText dlgEditText;

    private AppBarConfiguration mAppBarConfiguration;

    /**
     * Opened from clickMenu and closed by the navigation listener before it dispatches a drawer
     * item.
     */
    public DrawerLayout drawer;
    TextView digital_clock, digital_clockAndrioid, textCountDs18, textNameProcess, textTypeConnection, textVersion, textVersionApp, textMaxVoltsOut;
    Button buttonOpenProcess;
    public String IDDevice, IspRegName, BluetoothName;
    String LanIP, LocalIP, RemoteIP;
    public String IDDeviceFnd = "";
    Integer RemotePort, LocalPort;
    /**
     * Remaining slow ticks of the connection test that testConnect starts at 11; Timer_Tick shows
     * this count on btnTest and selects the status text in ProcessResult while it is above zero.
     */
    public int timeTestConnect = 0;
    /**
     * Slot number for the settings file. okClicked sets it, and saveNastr and loadNastr format it
     * into the file name.
     */
    Integer NumSave = 1;
    /**
     * timeReCheck counts down the connection-type switch window, and NewUseLocal holds the pending
     * type, where -1 means none pending; Timer_Tick copies NewUseLocal into UseLocal only once
     * timeReCheck reaches 0.
     */
    public Integer timeReCheck = 0, NewUseLocal = -1;
    /**
     * ds1820_devices and MaxVoltsOut start at -1, which ProcessResult displays as "...." until an
     * answer for key 511 or 425 arrives. timeInit is the startup countdown that triggers the
     * initial request batch.
     */
    public int mCurrentPeriod, UprNasosNBK = 0, ds1820_devices = -1, MaxVoltsOut = -1, PowerOnePhase = 0, timeInit = 0;
    Button btnTest;
    Context context;
    Timer myTimer;
    /**
     * scanNet is taken from each answer's scanNet extra, and -5 is its default when that extra is
     * absent. Timer_Tick compares it with NewUseLocal to decide whether the link switch has been
     * probed.
     */
    public int scanNet = -5, isNecess;
    /**
     * Counters decremented once per slow tick. timeLive mirrors the TimeLive preference, and
     * sync_frequency is the number of slow ticks without data before a regular poll is queued.
     */
    int timeOpenActivity = 10, timeLive = 10, sync_frequency = 0;
    boolean outToast = false;
    /**
     * UseLocal selects the connection type, 0 to 3 as getTypeConnection labels them.
     * SecondsReconnect stores the device clock at the moment of a link switch for the 20-second
     * window in ProcessResult.
     */
    int UseLocal, SecondsReconnect = 0;
    /**
     * Indexed by the channel number of key 314 answers, 0 to 2.
     */
    public int[] PowerPhase = new int[3];

    public boolean switch_readonly;
    public int IspReg, UstPower = 0, StateMachine = 0, AlarmMPX5010;
    public int U_MPX5010 = 0, U_VODA = 0, U_UROVEN = 0, U_GLV = 0, Seconds = 0, nPopr = 0, AndroidKey = 0, AndroidValue = 0, AndroidInit = 0, DispDopInfo;
    /**
     * Answers fill only indices 1 to 5 from the temps1..temps5 extras; index 0 is not written by
     * this class.
     */
    public int temps[] = {0, 0, 0, 0, 0, 0};
    /**
     * Sound options and server period, replaced when answers for keys 225, 226, 227 and 230
     * arrive.
     */
    public int BeepStateProcess = 1, BeepKeyPress = 1, BeepEndProcess = 1, PeriodRefrServer = 30;
    public static int AndroidVersion;
    public static int timeOffline;
    /**
     * countStack is the number of requests still queued as reported with each answer. It drives
     * the progress dialog and gates the regular poll in Timer_Tick, which waits until it is zero
     * or less.
     */
    public int countStack, IspRegNeed = 0, timeNoGetData, timeSession, CntTimer, fontProc;
    public double manualScale;
    /**
     * One entry per sensor channel, filled by key 317 answers and by okClickedtempsNum; its length
     * matches MAX_DS18B20.
     */
    public int[] ds1820_nums = new int[5];
    SharedPreferences sp;
    /**
     * Result text of the last saveNastr or loadNastr: the saved or read file path on success, or
     * the collected error messages.
     */
    public static String path_test = "";
    /**
     * Request codes passed to dlgNastr.onActivityResult to tell it which kind of data follows.
     */
    public static final int RESULT_PVK = 22, RESULT_SAVED = 23;
    public static final int TASK1_CODE = 1;

    private static final int PERMISSION_STORAGE = 101;

    /**
     * Requested only when the user switches to connection type 3 on SDK 31 or later.
     */
    private static String[] PERMISSIONS_BT = {
            permission.BLUETOOTH_CONNECT,
    };
    private static String[] PERMISSIONS_1 = {
            permission.POST_NOTIFICATIONS,
            permission.INTERNET,
            permission.ACCESS_MEDIA_LOCATION,
            permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            permission.WAKE_LOCK,
            permission.FOREGROUND_SERVICE,
            permission.ACCESS_WIFI_STATE,
            permission.NEARBY_WIFI_DEVICES,
    };
    /**
     * Number of sensor channels polled through key 317 at startup.
     */
    public static final int MAX_DS18B20 = 5;
    public static final int MAX_KLP = 5;
    public static final int DEBUG_TOAST = 0, DEBUG_ERR = 0, DEBUG_TCP = 0;
    public static CharSequence DEBUG_str = "";

    /**
     * State values reported in StateMachine. STATUS_START counts as idle in ProcessResult and
     * makes setKlapan queue key 502 first.
     */
    public static final int STATUS_START = 100, STATUS_ENTER = 101, STATUS_DATA = 102, STATUS_FINISH = 200;

    /**
     * Indices into the Button arrays filled by getBtn10 and getBtn1.
     */
    public static final int bPlus = 0;
    public static final int bMinus = 1;
    public static final int bPlus10 = 2;
    public static final int bMinus10 = 3;

    /**
     * True while the exit confirmation is on screen; ProcessResult then keeps the progress dialog
     * hidden so it does not cover the question.
     */
    boolean ad_isShowing = false;
    AlertDialog.Builder ad;
    ProgressDialog pd;

    /**
     * Dialog fragments already passed to ShowDialog; a fragment still in this set is not shown
     * again.
     */
    public static HashSet<Object> mForms = new HashSet<>();

    /**
     * Shows a dialog fragment at most once while it stays registered in mForms. Any failure is
     * printed and does not reach the caller.
     */
    public static void ShowDialog(FragmentManager fragmentManager, DialogFragment dFragment, String strTag) {
        try {
            if (mForms.contains(dFragment)) return;//предотвращение повторного открытия окна
            try {
                // Applies pending fragment transactions before the new show; an exception here is
                // ignored so the dialog can still be shown.
                fragmentManager.executePendingTransactions();
            } catch (Exception ex) {
            }
            dFragment.show(fragmentManager, strTag);
            mForms.add(dFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses a number that may use a comma as the decimal mark. For example, "1,5" becomes "1.5"
     * and gives 1.5. Text that still fails, including null, ends in 0 after a printed stack trace.
     */
    public static double MyValue(String VALUE) {
        double result;
        try {
            result = Double.parseDouble(VALUE.replace(",", "."));
        } catch (Exception e) {
            try {
                result = Double.parseDouble(VALUE.replace(".", ","));
            } catch (Exception e2) {
                e.printStackTrace();
                result = 0;
            }
        }
        return result;
    }

    /**
     * Integer parse with a fallback to MyValue: "12" gives 12, while "12.7" fails parseInt and is
     * truncated toward zero to 12. An empty string gives 0; VALUE must not be null, because
     * length() is called before any catch.
     */
    public static int MyValueI(String VALUE) {
        if (VALUE.length() == 0) return 0;
        try {
            return Integer.parseInt(VALUE);
        } catch (Exception e) {
            return (int) MyValue(VALUE);
        }
    }

    // То же что mDiv, но при ноле выдает без точки: 0
    public static String mDiv0(int a) {
        // Works on the decimal digits of a value held in tenths. 5 pads to "05" and gives "0.5";
        // 123 gives "12.3"; -15 gives "-1.5". Between -1 and -9 the padded text is only "-d", so
        // "-0." is used as the prefix: -5 gives "-0.5".
        if (a == 0) return "0";

        try {
            String tmp = String.format("%02d", a);
            String b = tmp.substring(0, tmp.length() - 1);
            if (a < 0 && a >= -9)
                b = "-0.";
            else b += ".";
            return b + tmp.substring(tmp.length() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0");
        }
    }

    /**
     * Divides by ten and keeps one decimal in the default locale, so 123 shows as "12.3", or as
     * "12,3" where the comma is the decimal mark. Some callers replace the comma afterwards.
     */
    public static String mDiv(int a) {
        try {
            return (String.format("%.1f", (a / 10.0)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0.0");
        }
    }

    public static String mDivD(double a) {
        try {
            return (String.format("%.1f", a / 10.0));
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0.0");
        }
    }

    /**
     * Val 0 gives no decimals, Val 1 gives one, and any other Val gives two. Rounding and the
     * decimal mark follow String.format with the default locale.
     */
    public static String MyFormat(Double decimalDouble, int Val) {
        String tmp;
        try {
            if (Val == 0)//если после запятой не нужны числа
                tmp = String.format("%.0f", decimalDouble);
            else if (Val == 1)//если после запятой нужно 1 числo

                tmp = String.format("%.1f", decimalDouble);
            else//если после запятой нужно 2 числo
                tmp = String.format("%.2f", decimalDouble);
            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0");
        }
    }

    /**
     * The same decimal choice as the Double overload, applied to the int widened to double, so
     * MyFormat(7, 2) gives "7.00".
     */
    public static String MyFormat(int decimalInt, int Val) {
        String tmp;
        try {
            if (Val == 0)//если после запятой не нужны числа
                tmp = String.format("%.0f", (double) decimalInt);
            else if (Val == 1)//если после запятой нужно 1 числo
                tmp = String.format("%.1f", (double) decimalInt);
            else//если после запятой нужно 2 числo
                tmp = String.format("%.2f", (double) decimalInt);
            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0");
        }
    }

        /**
         * Plain decimal text of the int with no grouping or decimals.
         */
        public static String MyFormat(int decimalInt) {
        String tmp;
        try {
            tmp = Integer.toString(decimalInt);
            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0");
        }
    }

    /**
     * Formats a value for a control whose step is Shag.
     */
    public static String MyFormatA(Double decimalDouble, Double Shag) {
        String tmp;
        try {
            // Values under 0.1 in magnitude are forced to 0.0 so that, for example, -0.05 prints
            // as "0" and not "-0".
            if(Math.abs(decimalDouble) < 0.1) decimalDouble = 0.0;
            // A step above 1 in magnitude keeps one decimal: 2.345 with step 5 gives "2.3", while
            // with step 0.5 it gives "2".
            if (Math.abs(Shag) > 1.0)//если шаг больше единицы, то выводим с одним знаком после запятой
                tmp = String.format("%.1f", decimalDouble);
            else
                tmp = String.format("%.0f", decimalDouble);
            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ("0");
        }
    }

    /**
     * Shows the waiting text loaded in onCreate and connPrepare. Errors while showing the toast
     * are ignored.
     */
    public static void waitToast(Context context) {
        try {
            Toast.makeText(context, txtWaitingToast, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up an edit field and four step buttons inside an included layout, or inside rootLayout
     * itself when idInclude is 0. btnList needs at least four slots; an idHint of 0 leaves the
     * existing hint.
     */
    public static EditText getBtn10(LinearLayout rootLayout, int idInclude, int idHint, Button[] btnList) {
        LinearLayout lr = rootLayout;
        if (idInclude != 0) lr = rootLayout.findViewById(idInclude);
        EditText editText = lr.findViewById(R.id.editVal);
        if (idHint != 0) editText.setHint(idHint);
        btnList[bPlus] = lr.findViewById(R.id.btnPlus);
        btnList[bMinus] = lr.findViewById(R.id.btnMinus);
        btnList[bPlus10] = lr.findViewById(R.id.btnPlus10);
        btnList[bMinus10] = lr.findViewById(R.id.btnMinus10);
        return (editText);
    }

    /**
     * Two-button form of getBtn10: idInclude is always looked up, and btnList needs at least two
     * slots, filled at bPlus and bMinus.
     */
    public static EditText getBtn1(LinearLayout lr, int idInclude, int idHint, Button[] btnList) {
        LinearLayout lr2 = lr.findViewById(idInclude);
        EditText editText = lr2.findViewById(R.id.editVal1);
        if (idHint != 0) editText.setHint(idHint);
        btnList[bPlus] = lr2.findViewById(R.id.buttonPlus1);
        btnList[bMinus] = lr2.findViewById(R.id.buttonMinus1);
        return (editText);
    }


    /**
     * Goes one level deeper: first the idInclude container, then its val1 block, through getBtn1.
     */
    public static EditText getBtn21(LinearLayout rootLayout, int idInclude, int idHint, Button[] btnList) {
        LinearLayout linearLayout = rootLayout.findViewById(idInclude);
        return getBtn1(linearLayout, R.id.val1, idHint, btnList);
    }

    /**
     * Same as getBtn21 but uses the val2 block inside the idInclude container.
     */
    public static EditText getBtn22(LinearLayout rootLayout, int idInclude, int idHint, Button[] btnList) {
        LinearLayout linearLayout = rootLayout.findViewById(idInclude);
        return getBtn1(linearLayout, R.id.val2, idHint, btnList);
    }


    /**
     * Recursively scales every TextView, buttons included, below lr by fontProc percent. For
     * example, 40 px at 90 becomes 36 px. Each call multiplies the current size, so calling it
     * twice on one layout compounds the scale.
     */
    public static void setFontProc(LinearLayout lr, int fontProc) {
        for (int i = 0; i < lr.getChildCount(); i++) {//Проходим по всем элементам (на самом деле компонуем по своему)
            try {
                // The child of a ScrollView is cast to LinearLayout; any other child type throws,
                // and the catch skips only that child.
                if (lr.getChildAt(i) instanceof LinearLayout)
                    setFontProc((LinearLayout) lr.getChildAt(i), fontProc);//сделать рекурентно входной массив
                else if (lr.getChildAt(i) instanceof ScrollView)
                    setFontProc((LinearLayout) ((ScrollView) lr.getChildAt(i)).getChildAt(0), fontProc);
                else if (lr.getChildAt(i) instanceof RadioGroup) {
                    RadioGroup rg = (RadioGroup) lr.getChildAt(i);
                    for (int j = 0; j < rg.getChildCount(); j++) {
                        if (rg.getChildAt(j) instanceof TextView) {
                            TextView txtTmp = (TextView) rg.getChildAt(j);
                            double txtSize = txtTmp.getTextSize();
                            if (txtSize > 0) {
                                // Sizes of 0 or less are left unchanged; the result is truncated
                                // to whole pixels.
                                txtSize = txtSize * fontProc / 100;
                                txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (txtSize));
                            }
                        }
                    }
                } else if (lr.getChildAt(i) instanceof TextView) {
                    TextView txtTmp = (TextView) lr.getChildAt(i);
                    double txtSize = txtTmp.getTextSize();
                    if (txtSize > 0) {
                        txtSize = txtSize * fontProc / 100;
                        txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (txtSize));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps a parameter key to the group title shown in the progress dialog. The titles are static
     * fields filled by connPrepare, so this needs connPrepare to have run first.
     */
    public static String getTextByAndroidKey(int AndroidKey) {//заголовок окна ожидания по коду параметра
        CharSequence txtTitle;
        switch (AndroidKey) {
            case 200: case 205: case 206: case 207: case 208:
            case 216: case 217: case 218: case 221: case 222: case 251: case 285: case 286:
            case 300: case 313: case 317: case 419: case 423: case 424: case 437:
            case 511: case 512: case 526: case 529: case 3131:
                txtTitle = txtTemperatures;
                break;
            case 201: case 210: case 219: case 220: case 228: case 229: case 287: case 314: case 315:
            case 413: case 509:
                txtTitle = txtPowerSett;
                break;
            case 246: case 253: case 277: case 283: case 284: case 403: case 436: case 439:
                txtTitle = txtPressureSettings;
                break;
            case 231: case 247: case 425:
                txtTitle = txtVoltage;
                break;
            case 204: case 303: case 305: case 310: case 311:
                txtTitle = txtNetSett;
                break;
            case 209: case 302: case 404: case 405: case 406: case 412: case 414: case 416: case 417: case 418:
            case 426: case 427: case 513: case 514: case 515: case 3021:
                txtTitle = txtTimers;
                break;
            case 213: case 214: case 215: case 235: case 236: case 237: case 238: case 250: case 252: case 301:
            case 415: case 522: case 3011:
                txtTitle = txtPWMsettings;
                break;
            case 223: case 224: case 257: case 312: case 520: case 3121: case 3122:
                txtTitle = txtFractionsSettings;
                break;
            case 225: case 226: case 227: case 232: case 233: case 435: case 507: case 517: case 518: case 519:
                txtTitle = txtNotificationSettings;
                break;
            case 400: case 401: case 432: case 433: case 434:
                txtTitle = txtValves;
                break;
            case 249: case 309:
                txtTitle = txtPIDsettings;
                break;
            case 304: case 508:
                txtTitle = txtConfirmation;
                break;
            case 510:
                txtTitle = txtGettedCorrect;
                break;
            default:
                txtTitle = "";
                break;
        }
        // Unknown keys show the wait text followed by AndroidKey % 8 dots, so successive unknown
        // keys give different dot counts: key 1001 gets one dot and key 1000 none.
        if (txtTitle.length() == 0)//неизвестный код - ожидание с переменным числом точек
            return String.format("%s%s", txtWait3, "...........".substring(0, AndroidKey % 8));
        return txtTitle.toString();
    }


    /**
     * Queues a pair of channel writes for nPopr at priority 1. Entering queues key 434 with 0 and
     * then key 433 with 2000; leaving queues 433 with 0 and then 434 with 100. While idle, key 502
     * is queued first.
     */
    public void setKlapan(boolean isEnter, int nPopr) {
        if (StateMachine == STATUS_START) toStackValue(1, 0, 502, 0, 3);
        if (isEnter) {
            toStackValue(1, nPopr, 434, 0, 3);
            toStackValue(1, nPopr, 433, 2000, 3);
        } else {
            toStackValue(1, nPopr, 433, 0, 3);
            toStackValue(1, nPopr, 434, 100, 3);
        }
    }

    /**
     * Localised titles shared by the static helpers; connPrepare fills them from resources on each
     * call.
     */
    static private CharSequence txtGettedCorrect, txtWait3, txtConfirmation, txtTimers, txtNetSett,
            txtPowerSett, txtTemperatures, txtPWMsettings, txtFractionsSettings,
            txtNotificationSettings, txtPIDsettings, txtPressureSettings,
            txtValves, txtVoltage, txtWaitingToast;

    /**
     * Reloads the titles and the connection settings from SharedPreferences, copies them into the
     * activity's intent extras, refreshes the connection label and picks the polling interval. It
     * is called from both onCreate and onResume, so settings changed elsewhere take effect on
     * return.
     */
    void connPrepare() {
        txtGettedCorrect = getString(R.string.GettedCorrect);
        txtWaitingToast = getString(R.string.textWaitingObmen);
        txtWait3 = getString(R.string.textWait3);
        txtConfirmation = getString(R.string.textConfirmation);
        txtTimers = getString(R.string.textTimers);
        txtNetSett = getString(R.string.textNetSett);
        txtPowerSett = getString(R.string.textPowerSett);
        txtTemperatures = getString(R.string.textTemperatures);
        txtPWMsettings = getString(R.string.textPWMsettings);
        txtFractionsSettings = getString(R.string.textFractionsSettings);
        txtNotificationSettings = getString(R.string.textNotificationSettings);
        txtPIDsettings = getString(R.string.textPIDsettings);
        txtPressureSettings = getString(R.string.textPressureSettings);
        txtValves = getString(R.string.textValves);
        txtVoltage = getString(R.string.textVoltage);

        // Stored as strings in preferences, so each number goes through MyValueI; unparseable text
        // becomes 0.
        UseLocal = MyValueI(sp.getString("UseLocal", "1"));
        LocalIP = sp.getString("LocalIP","192.168.4.1");
        LanIP = sp.getString("LanIP","192.168.1.2");
        LocalPort = MyValueI(sp.getString("LocalPort", "20123"));

        RemoteIP = sp.getString("RemoteIP", "0.0.0.0");
        // An empty stored address falls back to the all-zero address so later length checks still
        // see text.
        if (RemoteIP.isEmpty()) RemoteIP = "0.0.0.0";

        RemotePort = MyValueI(sp.getString("RemotePort", "20124"));

        // Trimmed and defaulted to "0", so an unset ID is always shorter than 10 characters. That
        // length test is what the status code uses to detect a missing ID.
        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) IDDevice = "0";
        BluetoothName = sp.getString("BluetoothName", "H-DISTILL");

        // Copies the connection target into the intent extras, where dlgSysInfo can read it
        // together with the rest of the current values.
        getIntent().putExtra("UseLocal", UseLocal);
        getIntent().putExtra("LanIP", LanIP);
        getIntent().putExtra("LocalIP", LocalIP);
        getIntent().putExtra("LocalPort", LocalPort);
        getIntent().putExtra("RemoteIP", RemoteIP);
        getIntent().putExtra("RemotePort", RemotePort);
        getIntent().putExtra("IDDevice", IDDevice);
        getIntent().putExtra("AndroidVersion", AndroidVersion);
        getIntent().putExtra("BluetoothName", BluetoothName);
        // On the first call from onCreate, textTypeConnection has not been looked up yet, so
        // getTypeConnection skips the label.
        getTypeConnection();

        switch_readonly = sp.getBoolean("switch_readonly", false);

        // The poll interval in slow ticks: by default 5 for every type except 1, and 30 for type
        // 1, which getTypeConnection labels as the remote server.
        if (UseLocal != 1)
            sync_frequency = MyValueI(sp.getString("sync_frequency", "5"));
        else sync_frequency = MyValueI(sp.getString("sync_frequency_remote", "30"));

        outToast = sp.getBoolean("outToast", false);
        // Created only once, because a cancelled Timer cannot be scheduled again and onCreate
        // schedules the tick on this instance.
        if (myTimer == null) myTimer = new Timer();
    }

    /**
     * Sets up navigation, screen scaling, preferences, dialogs, the progress dialog and the 250 ms
     * tick. sp must be assigned before connPrepare, and connPrepare must create myTimer before it
     * is scheduled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so waitToast and the unknown-key title already have text
        // during startup.
        txtWaitingToast = getString(R.string.textWaitingObmen);
        txtWait3 = getString(R.string.textWait3);

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Портретная ориентация

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_distillation, R.id.nav_headdist, R.id.nav_distpar, R.id.nav_distfrac, R.id.nav_rect, R.id.nav_ndrf, R.id.nav_emu, R.id.nav_brewing, R.id.nav_zatormuka, R.id.nav_zatorzerno, R.id.nav_hld, R.id.nav_nbk, R.id.nav_termostat, R.id.nav_powerreg)
                .setDrawerLayout(drawer)
                .build();
        // Drawer destinations are top-level, so the toolbar shows the drawer icon there instead of
        // an up arrow.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

        NavigationUI.setupWithNavController(navigationView, navController);
        // Process entries open their screens through the click methods. Test, manual and exit run
        // their own actions, and any other item is left to NavigationUI.
        navigationView.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawers();
            switch (item.getItemId()) {
                case R.id.nav_distillation: clickDistill1(null); break;
                case R.id.nav_headdist: clickDistillGLV(null); break;
                case R.id.nav_distpar: clickDistill3(null); break;
                case R.id.nav_distfrac: ClickDistillFraction(null); break;
                case R.id.nav_rect: clickRectif(null); break;
                case R.id.nav_ndrf: clickNDRF(null); break;
                case R.id.nav_emu: clickEMU(null); break;
                case R.id.nav_brewing: clickBeer(null); break;
                case R.id.nav_zatormuka: clickMuka(null); break;
                case R.id.nav_zatorzerno: clickZerno(null); break;
                case R.id.nav_hld: clickHLD(null); break;
                case R.id.nav_nbk: clickNBK(null); break;
                case R.id.nav_termostat: clickTermostat(null); break;
                case R.id.nav_powerreg: clickPowerReg(null); break;
                case R.id.nav_minutetimer: clickMinuteTimer(null); break;
                case R.id.nav_testconnection: testConnect(); break;
                case R.id.nav_manual: clickManual(); break;
                case R.id.nav_exit: clickExit(null); break;
                default: return NavigationUI.onNavDestinationSelected(item, navController);
            }
            return true;
        });

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        ConstraintLayout RelMain = findViewById(R.id.RelMain);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = RelMain.getLayoutParams();

        // Scale factors in percent. Non-positive or unparseable values fall back to 100 so the
        // divisions below stay meaningful.
        fontProc = MyValueI(sp.getString("font_Proc", "100"));
        manualScale = MyValue(sp.getString("manual_Scale", "100"));

        if (fontProc <= 0) fontProc = 100;
        if (manualScale <= 0) manualScale = 100;

        // Design size of the main layout as declared; the later scaling divides by these, so they
        // must not be 0.
        wOriginal = params.width;
        hOriginal = params.height;

        int widthPixels = dm.widthPixels;
        // In landscape the shorter side is used as the width. For example, fontProc 100 becomes 90
        // after int truncation and manualScale 100 becomes 120.
        if (dm.widthPixels > dm.heightPixels) {//изображение повернуто!
            widthPixels = dm.heightPixels;
            fontProc *= 0.9;//10% убрать с цифр
            manualScale *= 1.2;//Если на ширину, то увеличить на 20%!
        }

        // A 1080 px width at scale 100 gives 1080; the height then keeps the design ratio, so a
        // 1000 by 1500 design becomes 1080 by 1620.
        wPixels = (int) (widthPixels * manualScale / 100);
        params.width = wPixels;
        params.height = wPixels * hOriginal / wOriginal;

        // Puts the scaling values into the intent so other screens can reuse them; clickProcess
        // also passes them explicitly.
        Intent inet = getIntent();
        inet.putExtra("fontProc", fontProc);
        inet.putExtra("wOriginal", wOriginal);
        inet.putExtra("hOriginal", hOriginal);
        inet.putExtra("wPixels", wPixels);
        resizeForm(RelMain, params);//вносим корректировку за ошибки шрифта и размера

        connPrepare();

        // Startup countdown in slow ticks; Timer_Tick queues the initial request batch when it
        // reaches 1.
        timeInit = 5;//время на переподключение к серверу

        dlgNastr = new CustomDialogEditNastr();
        dlgSysInfo = new CustomDialogSystemInfo();
        dlgEditText = new CustomDialogEditText();

        // Progress dialog for queued requests; ProcessResult sets its maximum and progress from
        // countStack.
        pd = new ProgressDialog(MainActivity.this);
        pd.setProgressPercentFormat(null);
        pd.setProgressNumberFormat(getString(R.string.textWait2) + "(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.textClose),
                (dialog, whichButton) -> {
                    // Close only clears the local count. Cancel also queues key 1000 with priority
                    // 0, a reset according to the existing comment.
                    countStack = 0;
                });
        pd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.textCanceled),
                (dialog, whichButton) -> {
                    countStack = 0;
                    toStackValue(0, 0, 1000, 0, 3);//ресет!
                });
        pd.setMax(80);

        btnTest = findViewById(R.id.buttonTestConnect);
        buttonOpenProcess = findViewById(R.id.buttonOpenProcess);
        // Once settings have been opened and read-only mode is off, process screens stay disabled
        // until ProcessResult enables the button.
        if (sp.getBoolean("nastr_switch_on", false)) {
            if (!switch_readonly) buttonOpenProcess.setEnabled(false);
        }
        context = this;
        digital_clock = findViewById(R.id.textClock);
        digital_clockAndrioid = findViewById(R.id.textClockAndroid);
        textNameProcess = findViewById(R.id.textNameProcess);
        textNameProcess.setText(R.string.textWaiting);

        // Starts one below the interval, so the first regular poll fires two slow ticks after the
        // startup countdown has finished.
        timeNoGetData = sync_frequency - 1;
        timeReCheck = 0;
        NewUseLocal = -1;
        textVersion = findViewById(R.id.textVersion);
        textVersionApp = findViewById(R.id.textVersionApp);
        textVersionApp.setText("2.04");
        textCountDs18 = findViewById(R.id.textCountDs18);
        textMaxVoltsOut = findViewById(R.id.textMaxVoltsOut);
        textTypeConnection = findViewById(R.id.textTypeConnection);
        // Runs every 250 ms from time 0 on the Timer thread; TimerMethod moves the work onto the
        // UI thread.
        myTimer.schedule(new TimerTask() {//Создание таймера
            public void run() {
                TimerMethod();
            }
        }, 0, 250);

        View.OnClickListener oclBtnOk = v -> {
            switch (v.getId()) {
                case R.id.buttonTestConnect:
                    testConnect();
                    break;
            }
        };

        btnTest.setOnClickListener(oclBtnOk);

        context = this;
        // Exit confirmation: Yes stops the service and closes the task, No only finishes, and a
        // cancel shows a toast. Each path clears ad_isShowing.
        ad = new AlertDialog.Builder(context);
        ad.setTitle(R.string.textConfirming);
        ad.setMessage(R.string.textStopServiceQuery);
        ad.setPositiveButton(R.string.textYes, (dialog, arg1) -> {
            ad_isShowing = false;
            toChangeState();
        });
        ad.setNegativeButton(R.string.textNo, (dialog, arg1) -> {
            ad_isShowing = false;
            toCloseAll(false);
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(dialog -> {
            ad_isShowing = false;
            Toast.makeText(context, getString(R.string.textNoAccept), Toast.LENGTH_LONG).show();
        });
    }


    /**
     * Design size and scaled width of the main layout, set in onCreate and passed to the process
     * screens.
     */
    public int wOriginal, hOriginal, wPixels;

    /**
     * Scales each TextView child's margins and size by the ratio of the new layout size to the
     * design size. For example, a design width of 1000 scaled to 500 turns a 40 px margin into 20
     * px. Text size is scaled by the width ratio and by fontProc: 30 px at fontProc 100 becomes 15
     * px.
     */
    private void resizeForm(ConstraintLayout LinLay, ViewGroup.LayoutParams params) {//ресайз размера цифр   с учетом размера экрана и увеличения шрифта
        for (int i = 0; i < LinLay.getChildCount(); i++) {
            try {
                if (LinLay.getChildAt(i) instanceof TextView) {
                    TextView txtTmp = (TextView) LinLay.getChildAt(i);
                    ConstraintLayout.LayoutParams relParams = (ConstraintLayout.LayoutParams) txtTmp.getLayoutParams();
                    // Only positive values are scaled, so MATCH_PARENT, WRAP_CONTENT and zero
                    // margins keep their meaning.
                    if (relParams.leftMargin > 0) relParams.leftMargin = relParams.leftMargin * params.width / wOriginal;
                    if (relParams.topMargin > 0) relParams.topMargin =  relParams.topMargin * params.height/ hOriginal;
                    if (relParams.width > 0) relParams.width = relParams.width * params.width / wOriginal;
                    if (relParams.height > 0) relParams.height = relParams.height * params.height / hOriginal;

                    double txtSize = txtTmp.getTextSize();
                    if (txtSize > 0) {
                        txtSize = (int) (txtSize *
                                params.width *//уменьшаем до ширины
                                fontProc / //корректируем за %о увеличения шрифта
                                (100 * wOriginal));
                        txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) txtSize);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static form for RelativeLayout screens. It resizes RelMain from the passed design size and
     * scaled width, then scales the children the same way as the private overload.
     */
    public static void resizeForm(RelativeLayout RelMain, int wPixels, int wOriginal, int hOriginal, int fontProc, boolean ScaleUp_onTurn) {//ресайз размера цифр

        ViewGroup.LayoutParams params = RelMain.getLayoutParams();
        // Rotation handling as in onCreate; both products are truncated to int, for example a
        // width of 1000 becomes 1200.
        if (ScaleUp_onTurn) {
            fontProc *= 0.9;//10% убрать с цифр
            wPixels *= 1.2;//Если на ширину, то увеличить на 20%!
        }
        params.width = wPixels;
        params.height = wPixels * hOriginal / wOriginal;

        for (int i = 0; i < RelMain.getChildCount(); i++) {
            try {
                if (RelMain.getChildAt(i) instanceof TextView) {
                    TextView txtTmp = (TextView) RelMain.getChildAt(i);
                    RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) txtTmp.getLayoutParams();
                    if (relParams.leftMargin > 0) relParams.leftMargin = relParams.leftMargin * params.width / wOriginal;
                    if (relParams.topMargin > 0) relParams.topMargin =  relParams.topMargin * params.height/ hOriginal;
                    if (relParams.width > 0) relParams.width = relParams.width * params.width / wOriginal;
                    if (relParams.height > 0) relParams.height = relParams.height * params.height / hOriginal;

                    double txtSize = txtTmp.getTextSize();
                    if (txtSize > 0) {
                        txtSize = (int) (txtSize *
                                params.width *//уменьшаем до ширины
                                fontProc / //корректируем за %о увеличения шрифта
                                (100 * wOriginal));
                        txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) txtSize);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Starts a connection check. On the first call it also sets nastr_switch_on and switch_CRC and
     * asks for runtime permissions. It then clears TimeLive so polling is not held back, and
     * queues version, sensor, motor and power queries.
     */
    public void testConnect() {
        if (!sp.getBoolean("nastr_switch_on", false)) {
            ed = sp.edit();
            ed.putBoolean("nastr_switch_on", true);//прозрачность контролсов
            ed.commit();

            //сразу же включение расширеного режема, если уж прорвались на первую страницу настройки
            ed = sp.edit();
            ed.putBoolean("switch_CRC", true);
            ed.commit();


            // Asks for the whole PERMISSIONS_1 list when either the notification or the nearby
            // Wi-Fi permission is missing.
            if (Build.VERSION.SDK_INT >= 30) {
                if (ActivityCompat.checkSelfPermission(this, permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_1, 1);
                }
            }

            try {
                // PermissionUtils failures are ignored so the connection check still runs.
                if (!PermissionUtils.hasPermissions(this)) {
                    PermissionUtils.requestPermissions(this, PERMISSION_STORAGE);
                }
            } catch (Exception ex) {
            }


        }
        ed = sp.edit();
        ed.putInt("TimeLive", 0);
        ed.commit();
        // The button counts down from 11 slow ticks, about 14 seconds at 1.25 s each.
        timeTestConnect = 11;//время показа проверки связи
        toStackValue(0, 0, 510, 0, 5);
        toStackValue(0, 0, 511, 0, 5);
        toStackValue(0, 0, 425, 0, 5);
        toStackValue(0, 0, 287, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ УПРАВЕЛЕНИЯ
        toStackValue(0, 0, 314, 0, 3);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ СОСТОЯНИЯ УПРАВЕЛЕНИЯ
    }

    /**
     * Stops the background service before closing the task, so no requests remain running after
     * exit.
     */
    public void toChangeState() {//перераспределение службы
        stopService(new Intent(this, HelloDistillerRemoteControlService.class));//bye bye
        toCloseAll(true);
    }

    /**
     * The timer is cancelled first so no tick touches views after finish(). With isFinish, API 21
     * and up also removes the task from recents, and older levels finish the whole affinity.
     */
    public void toCloseAll(Boolean isFinish) {//выход из программы, но память пока не чистим
        if (myTimer != null) myTimer.cancel();
        finish();
        if (isFinish) {
            if (Build.VERSION.SDK_INT >= 16) {// with API level 16 or higher
                if (Build.VERSION.SDK_INT >= 21) {// with API level 21 or higher
                    finishAndRemoveTask();
                } else finishAffinity();
            } else ActivityCompat.finishAffinity(this);// For API level < 16
        }
    }

    /**
     * The Timer thread cannot touch views, so the tick body is posted to the UI thread.
     */
    private void TimerMethod() {//по тику процедура таймера
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Shows the target of the active connection. A pending NewUseLocal takes precedence over
     * UseLocal, so the label changes as soon as a switch starts; types other than 0 to 3 leave the
     * text unchanged.
     */
    public void getTypeConnection() {//вывод информации о том, через какой сервер происходит соединение
        int typeDisp = -1;
        if (textTypeConnection != null) {
            if (NewUseLocal == -1) typeDisp = UseLocal;
            else typeDisp = NewUseLocal;

            if (typeDisp == 0)
                textTypeConnection.setText(String.format(getString(R.string.textPrimDostup), LocalIP, LocalPort));
            else
            if (typeDisp == 1)//Если удалённый сервер, то показываем его IP и порт
                textTypeConnection.setText(String.format(getString(R.string.textRemoteDostup), RemoteIP, RemotePort));
            else
            if (typeDisp == 2)//локальная сеть
                textTypeConnection.setText(String.format(getString(R.string.textLanDostup), LanIP, LocalPort));
            else
            if (typeDisp == 3)//блютуз...
                textTypeConnection.setText(String.format(getString(R.string.textBluetoothDostup), BluetoothName, DEBUG_str));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myTimer != null) myTimer.cancel();
    }


    /**
     * Reapplies the theme before super.onResume, then rereads fontProc and the connection settings
     * so changes made in settings screens take effect.
     */
    @Override
    protected void onResume() {
        setTheme(R.style.AppTheme);//настроечная тема активити.
        super.onResume();
        fontProc = MyValueI(sp.getString("font_Proc", "100"));
        Intent inet = getIntent();
        if (fontProc <= 0) fontProc = 100;
        inet.putExtra("fontProc", fontProc);
        connPrepare();

        // Once the device version is known, reads the cached compressor value from the preference
        // key built from the ID and the key number: ID "AB12345678" gives "AB026700".
        if (AndroidVersion != 0) {//для nbk компрейсора
            String tmpID = (IDDevice + "  ").substring(0, 2) + String.format("%04d", 267) + String.format("%02d", 0);
            UprNasosNBK = sp.getInt(tmpID, 0);
        }
    }


    /**
     * For example, 3725 gives "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
     */
    public static String timeFromSeconds(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Runs every 250 ms on the UI thread. Every fifth tick, about every 1.25 s, it advances the
     * counters. Every tick it commits a pending link type, runs the startup batch, drives the link
     * switch, updates the status text and decides on a regular poll.
     */
    private Runnable Timer_Tick = new Runnable() {//процедура для таймера, по тику
        public void run() {
            CntTimer++;
            try {
                // CntTimer is reset to 0 here, so this block runs on every fifth tick.
                if (CntTimer > 4) {//какие-то длинные по времени события
                    mCurrentPeriod++;
                    // Formats the elapsed count in UTC so no time-zone offset is added. Only
                    // minutes and seconds are shown, so 3600 wraps to "00:00".
                    SimpleDateFormat clock = new SimpleDateFormat("mm:ss");
                    clock.setTimeZone(TimeZone.getTimeZone("UTC")); // elapsed time, not a local hour
                    String formattedTime = clock.format(new Date(((long) mCurrentPeriod) * 1000));
                    digital_clock.setText(formattedTime);
                    CntTimer = 0;

                    if (timeSession > 0) timeSession--;
                    else timeSession = 0;

                    // Grows by one per slow tick without data; ProcessResult and the poll logic
                    // reset it.
                    timeNoGetData++;

                    if (timeReCheck > 0) {
                        timeReCheck--;
                    } else {
                        timeReCheck = 0;
                    }

                    if (timeTestConnect > 0) {
                        timeTestConnect--;
                        btnTest.setText(String.format(getString(R.string.textTestConn1), timeTestConnect));
                    } else btnTest.setText(getString(R.string.textTestConn));

                    if (timeOpenActivity > 0) {
                        timeOpenActivity--;
                    } else timeOpenActivity = 0;

                    // TimeLive is shared through preferences. blockRequestState sets it to 10 and
                    // testConnect sets it to 0; each slow tick lowers it by one and writes it back
                    // until it reaches 0.
                    timeLive = sp.getInt("TimeLive", 10);
                    timeLive--;

                    if (timeLive < 0) timeLive = 0;
                    else {
                        ed = sp.edit();
                        ed.putInt("TimeLive", timeLive);//уменьшаем на единицу
                        ed.commit();
                    }

                    if (timeInit > 0) timeInit--;
                    else timeInit = 0;//инициализация выполнена
                }

                // The new link type is committed and saved only after the switch window has
                // closed, so requests during the window still use the old type.
                if (timeReCheck == 0)//только после того, как закончится проверка связи меняем тип связи
                    if (NewUseLocal != -1) {//после того, как определились с типом связи - меняем его.
                        UseLocal = NewUseLocal;
                        NewUseLocal = -1;
                        ed = sp.edit();
                        ed.putString("UseLocal", Integer.toString(UseLocal));
                        ed.commit();
                    }

                // Reached on the slow tick that lowers timeInit from 2 to 1. It queues the startup
                // batch once, then sets timeInit to 0 so the batch is not repeated.
                if (timeInit == 1) {// последнее срабатывание перед сбросом связи
                    toStackValue(0, 0, 510, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ПРИБОРА
                    toStackValue(0, 0, 225, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA
                    toStackValue(0, 0, 226, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA
                    toStackValue(0, 0, 227, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA

                    toStackValue(0, 0, 267, 0, 5);//ЭТО ДЛЯ nbk компрейсора
                    toStackValue(0, 0, 287, 0, 5);//ЭТО ДЛЯ определения значения + ШИМА
                    toStackValue(0, 0, 314, 0, 3);//ЭТО ДЛЯ определения того, управляется ли с компа, или локально
                    toStackValue(0, 1, 314, 0, 3);//ЭТО ДЛЯ определения того, управляется ли с компа, или локально
                    toStackValue(0, 2, 314, 0, 3);//ЭТО ДЛЯ определения того, управляется ли с компа, или локально

                    // One query per sensor slot, 0 to MAX_DS18B20 - 1.
                    for (int i = 0; i < MAX_DS18B20; i++) {
                        toStackValue(0, i, 317, 0, 3);//ЭТО ДЛЯ определение текущих датчиков
                    }
                    toStackValue(1, 0, 508, 1, 5);//для получения признака остановки превышениия напруги
                    timeInit = 0;
                }

                // While a link switch is under way, the status shows the countdown and
                // timeNoGetData stays at 0, which holds back regular polls.
                if (timeReCheck > 0) {//Если не ноль,то значит идет процедура смены типа связи
                    textNameProcess.setText(getString(R.string.textWaitingConnection) + timeReCheck.toString());
                    timeNoGetData = 0;

                    if (NewUseLocal != -1) {
                        if (NewUseLocal == 1) {
                            // Switching to type 1 with an ID shorter than 10 characters cannot
                            // connect, so the status asks for the ID and process screens are
                            // opened up.
                            if (IDDevice.length() < 10) {
                                textNameProcess.setText(getString(R.string.textNoConnection) + getString(R.string.pref_title_IDDevice_name));
                                buttonOpenProcess.setEnabled(true);
                            }
                        }

                        // When the answer's scanNet equals the pending type, the probe has been
                        // answered and timeReCheck is set to 5 to finish below. If scanNet is
                        // still the default -5, it becomes -1 and key 204 is queued once with 12,
                        // 11 or 13 for types 0, 1 and 2.
                        if (scanNet == NewUseLocal) timeReCheck = 5;//прозондировали!
                        else
                        if (scanNet == -5) {//послали запрос
                            scanNet = -1;//запрос сработал
                            if (NewUseLocal == 0) toStackValue(1, 0, 204, 12, 30);
                            if (NewUseLocal == 1) toStackValue(1, 0, 204, 11, 30);
                            if (NewUseLocal == 2) toStackValue(1, 0, 204, 13, 30);
                        }
                    }
                }

                // Whenever timeReCheck is exactly 5 with a type pending, a priority 2 key 204
                // request is queued and the window is closed at once. The next tick then commits
                // NewUseLocal.
                if (timeReCheck == 5) {
                    if (NewUseLocal != -1) {
                        toStackValue(2, 0, 204, 0, 5);//тихо запрос сделать !!!! сделали проверку!

                        timeReCheck = 0;
                        timeNoGetData = 0;
                    }
                }

                // During startup the status shows the remaining count.
                if (timeInit > 0) {
                    textNameProcess.setText(getString(R.string.textConnection) + MyFormat(timeInit, 0));
                    // Type 1 with a short ID: the status asks for the ID and opens process
                    // screens.
                    if (timeInit <= 6 && UseLocal == 1 && IDDevice.length() < 10) {
                        textNameProcess.setText(getString(R.string.textNoConnection) + getString(R.string.pref_title_IDDevice_name));
                        buttonOpenProcess.setEnabled(true);
                    }
                }

                if (timeInit == 0)//если инициализация закончена
                    if ((timeNoGetData > sync_frequency && countStack <= 0 && timeLive == 0) || timeLive == 2) {
                        timeNoGetData = 0;//больше не нужно добавлять, ибо ждём ответа
                        // Regular polls are skipped while the settings or system-info dialog is
                        // open; timeNoGetData has already been reset, so the next try waits a full
                        // interval.
                        if (dlgSysInfo.getDialog() == null)//если окно не запущено
                            if (dlgNastr.getDialog() == null)//если окно не запущено
                            {
                                // With an unknown version, version, motor and sensor queries go
                                // out at priority 0. Once the version is known only the motor
                                // query is repeated at priority 5, plus the sensor query while no
                                // sensors have been reported.
                                if (AndroidVersion == 0) {//МК
                                    toStackValue(0, 0, 510, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ПРИБОРА
                                    toStackValue(0, 0, 425, 0, 3);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ЭЛЕКТРОМОТОРОВ!
                                    toStackValue(0, 0, 511, 0, 3);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ НАГРЕВОВ И ЧИСЛЕННОГО СОСТАВА НАГРЕВАТЕЛЕЙ
                                } else {
                                    toStackValue(5, 0, 425, 0, 3);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ЭЛЕКТРОМОТОРОВ!
                                    if (ds1820_devices <= 0)
                                        toStackValue(5, 0, 511, 0, 3);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ НАГРЕВОВ только при отсутствии данных
                                }
                                if (outToast)
                                    Toast.makeText(context, R.string.textRequestMain, Toast.LENGTH_LONG).show();
                            }
                    }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Handles one answer. It updates the progress dialog and copies the reported values into
     * fields and intent extras. Single-key answers are applied through the switch, and then the
     * status, version and counter labels are refreshed.
     */
    protected void ProcessResult(Intent data) {//обработка ответов от сервиса на запросы. коды получены в obmen
        try {
            // A noRead of 0 or 2 leaves timeNoGetData running; any other value counts as fresh
            // data and restarts the poll interval.
            int noRead = data.getIntExtra("noRead", 0);
            if (noRead != 0 && noRead != 2)
                timeNoGetData = 0;

            AndroidKey = data.getIntExtra("AndroidKey", 0);
            countStack = data.getIntExtra("countStack", 0);

            // A zero isNecess closes the progress dialog. Otherwise the maximum only grows: with a
            // maximum of 80 and 30 requests left, the bar reads 50/80.
            isNecess = data.getIntExtra("isNecess", 0);

            if(isNecess == 0) pd.dismiss();
            else {
                {
                    if (countStack > pd.getMax()) pd.setMax(countStack);
                    pd.setProgress(pd.getMax() - countStack);
                    String titleRead = getString(R.string.textWait2);

                    // With a known version and a nonzero key, the title names the key's settings
                    // group instead of the plain waiting text.
                    if (AndroidVersion != 0 && AndroidKey != 0)
                        titleRead = getTextByAndroidKey(AndroidKey);//если это одна из настроечных переменных, то это не заставка чтения

                    pd.setProgressNumberFormat(titleRead + "(%1$d/%2$d)");

                try {
                    // Not shown while the exit confirmation is up, so the two dialogs do not
                    // stack.
                    if (!ad_isShowing) pd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                }
            }
            // Password-change answer: the Profile text loses its '#' characters and is split on
            // commas. A field 3 containing "changed" stores field 4 as the new password. The
            // method returns here, so the other answer extras are not applied.
            if (AndroidKey == 1001) {//ответ на смену пароля
                String PASSword = data.getStringExtra("Profile");
                PASSword = PASSword.replace("#", "").trim();
                // Fewer than five fields throw, and the outer catch drops the answer.
                String[] sa = PASSword.split(",");
                if (sa[3].contains("changed")) {
                    ed = sp.edit();
                    ed.putString("Password", sa[4].trim());
                    ed.commit();
                }
                Toast.makeText(context, sa[3] + ":" + sa[4], Toast.LENGTH_LONG).show();
                return;
            }


            // Missing extras keep the current field values, except scanNet, nPopr and
            // AndroidValue, which fall back to -5, 0 and 0.
            scanNet = data.getIntExtra("scanNet", -5);
            AndroidInit = data.getIntExtra("AndroidInit", AndroidInit);
            IspReg = data.getIntExtra("IspReg", IspReg);
            StateMachine = data.getIntExtra("StateMachine", StateMachine);
            DispDopInfo = data.getIntExtra("DispDopInfo", DispDopInfo);
            temps[1] = data.getIntExtra("temps1", temps[1]);
            temps[2] = data.getIntExtra("temps2", temps[2]);
            temps[3] = data.getIntExtra("temps3", temps[3]);
            temps[4] = data.getIntExtra("temps4", temps[4]);
            temps[5] = data.getIntExtra("temps5", temps[5]);

            UstPower = data.getIntExtra("UstPower", UstPower);
            U_MPX5010 = data.getIntExtra("U_MPX5010", U_MPX5010);
            U_VODA = data.getIntExtra("U_VODA", U_VODA);
            U_UROVEN = data.getIntExtra("U_UROVEN", U_UROVEN);
            U_GLV = data.getIntExtra("U_GLV", U_GLV);

            Seconds = data.getIntExtra("Seconds", Seconds);

            nPopr = data.getIntExtra("nPopr", 0);
            AndroidValue = data.getIntExtra("AndroidValue", 0);

            // Mirrors state and temperatures into the intent extras for readers of the activity's
            // intent.
            getIntent().putExtra("IspReg", IspReg);
            getIntent().putExtra("StateMachine", StateMachine);

            getIntent().putExtra("temps1", temps[1]);
            getIntent().putExtra("temps2", temps[2]);
            getIntent().putExtra("temps3", temps[3]);
            getIntent().putExtra("temps4", temps[4]);
            getIntent().putExtra("temps5", temps[5]);

            // Single-key answers: AndroidValue is the value of key AndroidKey for channel nPopr.
            switch (AndroidKey) {
                case 225:
                    BeepEndProcess = AndroidValue;
                    getIntent().putExtra("BeepEndProcess", BeepEndProcess);
                    break;
                case 226:
                    BeepStateProcess = AndroidValue;
                    getIntent().putExtra("BeepStateProcess", BeepStateProcess);
                    break;
                case 227:
                    BeepKeyPress = AndroidValue;
                    getIntent().putExtra("BeepKeyPress", BeepKeyPress);
                    break;
                // Key 510 sets the version. A remote address shorter than 10 characters, or equal
                // to either of two fixed addresses, is replaced by a fixed address and saved.
                case 510:
                    AndroidVersion = AndroidValue;
                    getIntent().putExtra("AndroidVersion", AndroidVersion);
                    getIntent().putExtra("my_version", AndroidVersion);
                    if (RemoteIP.length() < 10 || RemoteIP.equals("0.0.0.0") || RemoteIP.equals("203.0.113.1")) {//сбой по ошибке кода от клиента или из-за сервера

                        RemoteIP = "203.0.113.2";
                        ed = sp.edit();
                        ed.putString("RemoteIP", RemoteIP);
                        ed.commit();
                        getIntent().putExtra("RemoteIP", RemoteIP);
                    }

                    // With a missing or default ID, IDDeviceFnd is seeded with ten '0' characters
                    // and key 304 is queried for positions 0 to 9. The length check on IDDeviceFnd
                    // stops later 510 answers from repeating this.
                    if ((IDDevice.equals("0123456789") || IDDevice.length() < 10) && IDDeviceFnd.length() < 9) {//очистка прошлых ошибок
                        IDDeviceFnd = "0000000000";
                        for (int i = 0; i < 10; i++)
                            toStackValue(0, i, 304, 0, 3);//запрашиваем ID
                    }
                    break;
                case 230:
                    PeriodRefrServer = AndroidValue;
                    getIntent().putExtra("PeriodRefrServer", PeriodRefrServer);
                    break;
                // Key 433 marks channel nPopr open when the value is nonzero; key 434 marks it
                // open when the value is zero. Channels outside 0 to MAX_KLP - 1 are ignored.
                case 433:
                    if (nPopr >= 0 && nPopr < MAX_KLP)
                        getIntent().putExtra("Open" + nPopr, AndroidValue != 0);//AndroidValue==433 на открытие!!!
                    break;
                case 434:
                    if (nPopr >= 0 && nPopr < MAX_KLP)
                        getIntent().putExtra("Open" + nPopr, AndroidValue == 0);
                    break;
                case 425:
                    MaxVoltsOut = AndroidValue;
                    getIntent().putExtra("MaxVoltsOut", MaxVoltsOut);
                    break;
                case 424:
                    getIntent().putExtra("MaxIOut", AndroidValue);
                    break;
                case 508:
                    AndroidInit = AndroidValue;
                    getIntent().putExtra("AndroidInit", AndroidInit);
                    break;
                // Besides setting AndroidInit, stores the value under Maxtemps with a one-based
                // suffix, so channel 0 becomes Maxtemps1.
                case 437:
                    AndroidInit = AndroidValue;
                    if (nPopr >= 0 && nPopr < MAX_KLP)
                        getIntent().putExtra("Maxtemps" + (nPopr + 1), AndroidValue);//максимальная фактически достпигнутая температура
                    break;
                case 511:
                    ds1820_devices = AndroidValue;
                    getIntent().putExtra("ds1820_devices", ds1820_devices);
                    break;
                // Only channels 0 to 2 are stored in PowerPhase.
                case 314:
                    if (nPopr >= 0 && nPopr <= 2)
                        PowerPhase[nPopr] = AndroidValue;
                    getIntent().putExtra("PowerPhase" + nPopr, PowerPhase[nPopr]);
                    break;
                case 317:
                    if (nPopr >= 0 && nPopr < MAX_KLP) {
                        ds1820_nums[nPopr] = AndroidValue;
                        getIntent().putExtra("ds1820_nums" + nPopr, ds1820_nums[nPopr]);
                    }
                    break;
                // Each answer replaces character nPopr of IDDeviceFnd with the character whose
                // code is AndroidValue, so value 65 at position 0 puts 'A' first. The answer for
                // position 9 saves the assembled ID.
                case 304:
                    if (nPopr >= 0 && nPopr <= 9) {
                        try {
                            IDDeviceFnd = IDDeviceFnd.substring(0, nPopr) + String.valueOf(Character.toChars(AndroidValue)) + IDDeviceFnd.substring(nPopr + 1);
                            if (nPopr == 9) {//закончился список
                                IDDevice = IDDeviceFnd;
                                ed = sp.edit();
                                ed.putString("IDDevice", IDDevice);
                                ed.commit();
                                getIntent().putExtra("IDDevice", IDDevice);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;

                case 287:
                    PowerOnePhase = AndroidValue;
                    getIntent().putExtra("PowerOnePhase", PowerOnePhase);
                    break;

                case 267:
                    UprNasosNBK = AndroidValue;
                    getIntent().putExtra("UprNasosNBK", UprNasosNBK);
                    break;
            }

            // The device clock reported in seconds, formatted as hours, minutes and seconds.
            digital_clockAndrioid.setText(timeFromSeconds(Seconds));
            // A state other than 0 and STATUS_START means a process is running, and its name is
            // shown.
            if (StateMachine != 0 && StateMachine != STATUS_START)//пока все процессы не остановились
                textNameProcess.setText(getString(R.string.textStarting) + GetName(IspReg));
            else {
                // When idle, a device clock of 0 or within 20 seconds of SecondsReconnect counts
                // as a reconnect. For example, with SecondsReconnect 100 and Seconds 115 the
                // status shows connecting or no connection, depending on the test countdown.
                // Otherwise it shows that nothing has been started.
                if (Seconds == 0 || Math.abs(Seconds - SecondsReconnect) <= 20)//в пределах 20 секунд рестарт можно еще добавлять
                    if (timeTestConnect > 0) textNameProcess.setText(R.string.textConnectionDot);
                    else textNameProcess.setText(R.string.textNoConnection);
                else
                    textNameProcess.setText(R.string.textNoStart);
            }

            // In read-only mode the status gets an observer prefix.
            if (switch_readonly) textNameProcess.setText(getString(R.string.textObserve) + textNameProcess.getText());

            // These checks override the text chosen above. Otherwise the version is shown: below
            // 1000 it is divided by 100 with two decimals, so 204 shows "v 2.04"; from 1000 up it
            // is divided by 1000 with three decimals, so 2041 shows "v 2.041". A comma decimal
            // mark is turned into a dot.
            if (UseLocal == 1 && IDDevice.length() < 10) {
                textNameProcess.setText(getString(R.string.textNoConnection) + getString(R.string.pref_title_IDDevice_name));
            } else if (AndroidVersion == 0) {
                if (timeTestConnect < 1) textNameProcess.setText(R.string.textNoConnection);
            } else if (AndroidVersion < 1000)
                textVersion.setText("v " + MyFormat(AndroidVersion / 100.0, 2).replace(",", "."));
            else
                textVersion.setText("v " + String.format("%.3f", AndroidVersion / 1000.0).replace(",", "."));
            if (ds1820_devices == -1) textCountDs18.setText("....");
            else textCountDs18.setText(ds1820_devices + "");
            if (MaxVoltsOut == -1) textMaxVoltsOut.setText("....");
            else textMaxVoltsOut.setText(MaxVoltsOut + " V");

            // Process screens are enabled once a version has been received, or when type 1 has no
            // usable ID.
            buttonOpenProcess.setEnabled(AndroidVersion != 0 || (UseLocal == 1 && (IDDevice.equals("0123456789") || IDDevice.length() < 10)));
            // An open system-info dialog receives the whole intent after each answer, so it sees
            // every value stored above.
            if (dlgSysInfo.getDialog() != null)
                dlgSysInfo.onActivityResult(0, 0, getIntent());//отправка на сделку с результатом

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only answers with result code 200 reach ProcessResult; every result still goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//обработка ответов
        if (resultCode == 200)
            ProcessResult(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the group 1 entries added in onCreateOptionsMenu; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buttonTestConnect:
                testConnect();
                return true;
            case R.id.buttonNastr:
                callNastr();
                return true;
            case R.id.buttonSystemInfo:
                clickSysInfo(null);
                return true;
            case R.id.buttonExit:
                clickExit(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This entry carries an intent, so selecting it starts SettingsActivity without passing
        // through onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.textSetting).setIntent(
                new Intent(this, SettingsActivity.class));

// Enabled section dividers, which will be consistent with
// other menus in your application that also call this method.
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Added to group 1, so the divider enabled above separates them from the settings entry in
        // group 0.
        menu.add(1, R.id.buttonNastr, 0, R.string.textSettings);
        menu.add(1, R.id.buttonSystemInfo, 0, R.string.textSummary);
        menu.add(1, R.id.buttonTestConnect, 0, R.string.textTestConn);
        menu.add(1, R.id.buttonExit, 0, R.string.textExit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Sets TimeLive to 10 slow ticks, about 12.5 s, during which the regular poll waits. When the
     * count passes 2, Timer_Tick still queues one poll.
     */
    public void blockRequestState() {//блокировка запросов
        ed = sp.edit();
        timeLive = 10;
        ed.putInt("TimeLive", timeLive);
        ed.commit();
    }

    /**
     * Queues a single request by starting the service with the channel, key, value, Time and
     * priority. The request always carries LocalIP and LocalPort as ServerIP and ServerPort,
     * together with IDDevice. Failures are printed and dropped.
     */
    public void toStackValue(int Prior, int nPopr, int Key, int Value, int Time) {//возврат
        try {
            Intent MyService = new Intent(this, HelloDistillerRemoteControlService.class);
            // Answers come back through this PendingIntent to onActivityResult with request code
            // TASK1_CODE.
            PendingIntent pendingIntent = createPendingResult(TASK1_CODE, new Intent(), 0);

            MyService.putExtra("ServerIP", LocalIP);
            MyService.putExtra("ServerPort", LocalPort);
            MyService.putExtra("IDDevice", IDDevice);
            MyService.putExtra("pr", Prior);//приоритет. чем меньше,тем выше!
            MyService.putExtra("nPopr", nPopr);
            MyService.putExtra("Key", Key);
            MyService.putExtra("Value", Value);
            MyService.putExtra("Time", Time);
            MyService.putExtra("pendingIntent", pendingIntent);
            startService(MyService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * profile travels as the Profile extra, while the IspReg extra carries IspRegNeed.
     */
    public void toStackValue(int Prior, int nPopr, int Key, int Value, int Time, String profile) {//возврат с программой
        // Same request as the five-argument form, plus the Profile text and IspRegNeed. IspRegNeed
        // is 0 in this class unless something sets it.
        try {
            Intent MyService = new Intent(this, HelloDistillerRemoteControlService.class);
            PendingIntent pendingIntent = createPendingResult(TASK1_CODE, new Intent(), 0);

            MyService.putExtra("ServerIP", LocalIP);
            MyService.putExtra("ServerPort", LocalPort);
            MyService.putExtra("IDDevice", IDDevice);
            MyService.putExtra("pr", Prior);//приоритет. чем меньше,тем выше!
            MyService.putExtra("nPopr", nPopr);
            MyService.putExtra("Key", Key);
            MyService.putExtra("Value", Value);
            MyService.putExtra("Time", Time);
            MyService.putExtra("IspReg", IspRegNeed);
            MyService.putExtra("Profile", profile);
            MyService.putExtra("pendingIntent", pendingIntent);
            startService(MyService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag is raised before show() so an answer arriving meanwhile does not open the progress
     * dialog; if show() fails the flag is lowered again.
     */
    public void clickExit(View view) {
        try {
            ad_isShowing = true;
            ad.show();
        } catch (Exception ex) {
            ad_isShowing = false;
            ex.printStackTrace();
        }
    }


    /**
     * Opens the manual address from resources in a browser, adding an http scheme when the stored
     * text has none.
     */
    public void clickManual() {
        String url = getString(R.string.urlMan);
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Opens a process screen for mode ispReg, with its name, the scaling values and the device
     * version as extras. While process screens are disabled it only shows a no-connection toast.
     * blockRequestState holds back regular polls as the new screen opens.
     */
    private void clickProcess(int ispReg, Class<?> activityClass) {
        try {
            if (buttonOpenProcess == null || !buttonOpenProcess.isEnabled()) {
                if (context != null)
                    Toast.makeText(context, getString(R.string.textNoConnection), Toast.LENGTH_LONG).show();
                return;
            }
            blockRequestState();

            Intent intent = new Intent(this, activityClass);
            intent.putExtra("IspRegNeed", ispReg);
            intent.putExtra("IspRegName", GetName(ispReg));
            intent.putExtra("fontProc", fontProc);
            intent.putExtra("wOriginal", wOriginal);
            intent.putExtra("hOriginal", hOriginal);
            intent.putExtra("wPixels", wPixels);
            intent.putExtra("AndroidVersion", AndroidVersion);//версия полученная при подключении

            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Several modes share one screen class, which tells them apart by IspRegNeed:
     * RectificationActivity serves 109, 111 and 119.
     */
    public void clickNDRF(View view) {
        clickProcess(111, RectificationActivity.class);
    }

    public void ClickDistillFraction(View view) {
        clickProcess(117, DistillationActivFrac.class);
    }

    public void clickBeer(View view) {
        clickProcess(116, BeerActivity.class);
    }


    public void clickRectif(View view) {//відкриваємо ректифікацію
        clickProcess(109, RectificationActivity.class);
    }

    public void clickEMU(View view) {
        clickProcess(119, RectificationActivity.class);
    }

    public void clickNBK(View view) {//НБК
        clickProcess(112, NBKActivity.class);
    }


    /**
     * DistillationActivity serves modes 104, 105 and 110.
     */
    public void clickDistill1(View view) {//дистилляция (перша)
        clickProcess(104, DistillationActivity.class);
    }

    public void clickDistill3(View view) {
        clickProcess(110, DistillationActivity.class);
    }

    public void clickDistillGLV(View view) {//отбор ГЛВ
        clickProcess(105, DistillationActivity.class);
    }

    /**
     * HLDActivity serves modes 108, 113 and 114.
     */
    public void clickHLD(View view) {
        clickProcess(114, HLDActivity.class);
    }

    public void clickZerno(View view) {//затор на зерне
        clickProcess(108, HLDActivity.class);
    }

    /**
     * PowerTermActivity serves modes 102, 103 and 115.
     */
    public void clickTermostat(View view) {//термостат
        clickProcess(102, PowerTermActivity.class);
    }

    public void clickMinuteTimer(View view) {//таймер на время(минуты)

        clickProcess(115, PowerTermActivity.class);
    }

    public void clickPowerReg(View view) {//регулировка мощности
        clickProcess(103, PowerTermActivity.class);
    }

    public void clickMuka(View view) {//работа с мукой
        clickProcess(113, HLDActivity.class);
    }


    /**
     * Maps a mode number to its localised name for the status line and the process screens.
     * Numbers without a case, such as 101, get the undefined-process text.
     */
    public String GetName(int ProcReg) {
        switch (ProcReg) {
            case 102:
                return getString(R.string.textTermostat);
            case 103:
                return getString(R.string.textRegPower);
            case 115:
                return getString(R.string.textTimerMinute);
            case 104:
                return getString(R.string.textDistillProc);
            case 105:
                return getString(R.string.textDistillGLVProc);
            case 106:
                return getString(R.string.textDistillProc2);
            case 107:
                return getString(R.string.textDistillProc3);
            case 108:
                return getString(R.string.textZatorZernoProc);
            case 109:
                return getString(R.string.textRectifProc);
            case 118:
                return getString(R.string.textRectifFracProc);
            case 110:
                return getString(R.string.textDistPar);
            case 111:
                return getString(R.string.textNDRF);
            case 112:
                return getString(R.string.textNBK);
            case 114:
                return getString(R.string.textHLDZatorProc);
            case 116:
                return getString(R.string.textBrewing);
            case 113:
                return getString(R.string.textZatorMukaProc);
            case 119:
                return getString(R.string.textEmuProc);
            case 129:
                return getString(R.string.textTestProc);
            case 117:
                return getString(R.string.textDistFrac);
            default:
                break;
        }
        return getString(R.string.textNoDefProc);
    }

    /**
     * Writes selected preferences to a text file, trying up to three locations. An absolute
     * path_save is tried alone. A relative one is tried under the app's external files directory,
     * or the external storage root when no medium is mounted, and then in internal storage. The
     * first successful write returns.
     */
    public void saveNastr() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String path_save = sp.getString("path_save", "");
        String nmPath = path_save;
        String answer = "";
        int Step = 0;

        // Cleared first so a stale result from an earlier save or load is never reported.
        path_test = "";
        while (Step < 3) {//3 шага могут быть
            // An absolute path sets Step to 3, so the loop ends after this single attempt.
            if (Step == 0)
                if (path_save.startsWith("/")) {//если у нас указание полного пути,то сохраняем честно
                    nmPath = path_save;
                    Step = 3;
                } else {
                    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        nmPath = context.getExternalFilesDir(null).toString() + "/" + path_save;
                    else {
                        //нет возможности получить путь для сохранения, поэтому пытаемся получить стандартный путь!
                        nmPath = Environment.getExternalStorageDirectory() + "/" + path_save;
                    }
                }
            else if (Step == 1)
                if (path_save.startsWith("/")) nmPath = path_save;
                else nmPath = context.getFilesDir().toString();//внутренее сохранение, если не нашли пути сохранения
            //нормализация пути
            nmPath = nmPath.replace("/./", "/");
            // Collapses "/.." segments: "/a/b/../c" finds "/.." at index 4, the last '/' before it
            // is at 2, and the result is "/a/c". A "/.." at index 0 is left as it is.
            int pos = nmPath.indexOf("/..");
            while (pos > 0) {
                int i = nmPath.substring(0, pos).lastIndexOf('/');
                if (i >= 0) {
                    nmPath = nmPath.substring(0, i) + nmPath.substring(pos + 3);
                    pos = nmPath.indexOf("/..");
                } else pos = 0;
            }

            try {
                File sdCard = new File(nmPath);
                // The slot number is padded to three digits, so slot 7 gives a name ending in
                // 007.txt.
                String Name = String.format("HelloDistillerSave%03d.txt", NumSave);

                File file = new File(sdCard, Name);
                FileWriter fw = new FileWriter(file);
                PrintWriter pw = new PrintWriter(fw);
                Map<String, ?> tmpMap = sp.getAll();
                for (Map.Entry me : tmpMap.entrySet()) {
                    // Only keys containing CountR or CountP, and values longer than 10 characters
                    // containing ';', are written, one "key:value" line each.
                    if (me.getKey().toString().contains("CountR") || me.getKey().toString().contains("CountP") || (me.getValue().toString().length() > 10 && me.getValue().toString().contains(";")))
                        pw.println(me.getKey().toString() + ":" + me.getValue().toString());
                }
                pw.close();
                fw.close();
                Toast.makeText(context, getString(R.string.textSaving) + file.toString(), Toast.LENGTH_LONG).show();
                path_test = getString(R.string.textSaving) + file.toString();

                return;
            } catch (Exception ex) {
                // Each distinct error text is kept once; if every attempt fails, the collected
                // list is shown and stored in path_test.
                if (!answer.contains(ex.toString())) answer += (ex.toString() + "\n");
            }
            Step++;
        }


        Toast.makeText(context, answer, Toast.LENGTH_LONG).show();
        path_test = answer;
    }

    /**
     * Reads a file written by saveNastr back into preferences. It tries path_save alone when
     * absolute; otherwise the external location and then internal storage. The file name comes
     * from a formatted resource string with the slot number.
     */
    public void loadNastr() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String path_save = sp.getString("path_save", "");
        String answer = "";
        String nmPath = path_save;
        int Step = 0;
        path_test = "";
        while (Step < 2) {//2 шага могут быть
            if (Step == 0)
                if (path_save.startsWith("/")) {
                    nmPath = path_save;
                    Step = 3;
                } else {
                    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        nmPath = context.getExternalFilesDir(null).toString() + "/" + path_save;
                    else {
                        //нет возможности получить путь для сохранения, поэтому пытаемся получить стандартный путь!
                        nmPath = Environment.getExternalStorageDirectory() + "/" + path_save;
                    }
                }
            else if (Step == 1)
                if (path_save.startsWith("/")) nmPath = path_save;
                else nmPath = context.getFilesDir().toString();//внутренее сохранение, если не нашли пути сохранения

            nmPath = nmPath.replace("/./", "/");
            int pos = nmPath.indexOf("/..");
            while (pos > 0) {
                int i = nmPath.substring(0, pos).lastIndexOf('/');
                if (i >= 0) {
                    nmPath = nmPath.substring(0, i) + nmPath.substring(pos + 3);
                    pos = nmPath.indexOf("/..");
                } else pos = 0;
            }

            try {
                File sdCard = new File(nmPath);
                File file = new File(sdCard, String.format(getString(R.string.nmFileSave), NumSave));

                FileReader fr = new FileReader(file);
                Scanner sc = new Scanner(fr);
                while (sc.hasNextLine()) {
                    String Nm = sc.nextLine();
                    // Splits at the first ':', so values may contain further colons. A key must be
                    // at least two characters long.
                    int pos2 = Nm.indexOf(":");
                    if (pos2 > 1) {
                        String Val = Nm.substring(pos2 + 1);
                        Nm = Nm.substring(0, pos2);
                        // Keys containing "Count" are stored as ints through MyValueI; other lines
                        // are stored as strings only when the value is longer than 10 characters
                        // and contains ';', and anything else is skipped.
                        if (Nm.contains("Count")) {
                            ed = sp.edit();
                            ed.putInt(Nm, MyValueI(Val));
                            ed.commit();
                        } else if (Val.length() > 10 && Val.contains(";")) {
                            ed = sp.edit();
                            ed.putString(Nm, Val);
                            ed.commit();
                        }
                    }
                }
                fr.close();
                Toast.makeText(context, getString(R.string.textReading) + file.toString(), Toast.LENGTH_LONG).show();
                path_test = getString(R.string.textReading) + file.toString();
                return;

            } catch (Exception ex) {
                if (!answer.contains(ex.toString())) answer += (ex.toString() + "\n");
            }
            Step++;
        }
        Toast.makeText(context, answer, Toast.LENGTH_LONG).show();
        path_test = answer;
    }

    /**
     * result is the slot number and must parse as an int. The settings dialog gets the slot back
     * with RESULT_SAVED; a positive resultFl saves and any other value loads.
     */
    public void okClicked(String result, Double resultFl) {//сохранение и загрузка настроек
        NumSave = Integer.parseInt(result);
        Intent data = new Intent();
        data.putExtra("NumSave", NumSave);
        dlgNastr.onActivityResult(RESULT_SAVED, RESULT_SAVED, data);//отправка на сделку с результатом
        if (resultFl > 0) saveNastr();
        else loadNastr();
    }

    /**
     * Sends the compressor value with key 267 only when it changed, and refreshes the settings
     * dialog with it. The power value is always sent with key 287, truncated toward zero, so
     * 1500.7 becomes 1500.
     */
    public void okClickedNBK(int UprNasos, boolean mDifferent, double FloatPower) {//клик на управление локального НБК
        Intent data = new Intent();//для записи локальных параметров в dialog и далее прорисовки
        if (mDifferent) {
            UprNasosNBK = UprNasos;
            toStackValue(1, 0, 267, UprNasosNBK, 5);//ЭТО ДЛЯ nbk компрейсора

            data.putExtra("UprNasosNBK", UprNasosNBK);
            data.putExtra("BeepStateProsess", BeepStateProcess);
            data.putExtra("BeepEndProcess", BeepEndProcess);
            data.putExtra("BeepKeyPress", BeepKeyPress);

            dlgNastr.onActivityResult(RESULT_PVK, RESULT_PVK, data);//отправка на сделку с результатом для визуализации
        }
        PowerOnePhase = (int) FloatPower;
        toStackValue(1, 0, 287, PowerOnePhase, 5);//ЭТО ДЛЯ определения значения + ШИМА
        data.putExtra("PowerOnePhase", PowerOnePhase);

    }

    /**
     * Acts only when the connection type changes. It clears the cached valve channels of the
     * current ID, resets the display and counters, and queues the key 204 switch request. It then
     * opens the link-switch window that Timer_Tick drives.
     */
    public void okClickedNastr(int newUseLocal, String RemoteIP, int RemotePort, String BluetoothName, int BeepStateProcess, int BeepEndProcess, int BeepKeyPress, int UprNasosNBK) {//ok click в !nastr
        if (newUseLocal != UseLocal) {//если сменился тип связи
            DEBUG_str = "";
            //только когда мы всё выбрали, то мы и устанавливаем этот тип в значение
            for (int i = 0; i < MAX_KLP; i++) {//сброс показаний сведений каналов для нового сервера
                ed = sp.edit();
                // Channel cache keys, as the service stores them: the first two characters of
                // IDDevice (space-padded), then 0433 or 0434, then the two-digit channel.
                ed.remove(String.format("%.2s0433%02d", IDDevice + "  ", i));
                ed.commit();
                ed = sp.edit();
                ed.remove(String.format("%.2s0434%02d", IDDevice + "  ", i));
                ed.commit();
            }
            // Counters go back to -1 so the labels show "...." until the new link answers.
            textNameProcess.setText(R.string.textWaiting);
            textTypeConnection.setText("....");
            digital_clockAndrioid.setText("....");
            ds1820_devices = -1;
            MaxVoltsOut = -1;
            textCountDs18.setText("....");
            textMaxVoltsOut.setText("....");
            getIntent().putExtra("StateMachine", 0);//сброс ошибочного начального состояния
            StateMachine = 0;//сброс ошибочного состояния
            // Lets ProcessResult show the connecting state for the next 20 seconds of device clock
            // after the switch.
            SecondsReconnect = Seconds;//для рестарта и превышения интервала времени в 20 с
            btnTest.setText(getString(R.string.textTestConn));
            // Set to -1, so Timer_Tick does not queue a second key 204 request for this switch.
            scanNet = -1;//cбрасываем сообщение о том, что надо запросить.
            if (newUseLocal == 0) toStackValue(1, 0, 204, 12, 30);
            if (newUseLocal == 1) toStackValue(1, 0, 204, 11, 30);
            if (newUseLocal == 2) toStackValue(1, 0, 204, 13, 30);
            if (UseLocal != newUseLocal) {

                // Type 3 on SDK 31 and later needs the Bluetooth connect permission before the
                // service can use it.
                if (Build.VERSION.SDK_INT >= 31 && newUseLocal == 3) {
                    if (ActivityCompat.checkSelfPermission(this, permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_BT, 1);
                    }
                }

                // The new type stays pending in NewUseLocal; Timer_Tick commits it to UseLocal and
                // preferences when the window closes.
                NewUseLocal = newUseLocal;
                timeReCheck = 5;
                if (UseLocal == 3 || NewUseLocal == 3) timeReCheck = 5;
                toStackValue(0, 0, 510, 0, 5);
                toStackValue(0, 0, 511, 0, 5);
                toStackValue(0, 0, 425, 0, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ЭЛЕКТРОМОТОРОВ!
            }

        }
    }

    /**
     * Stores the three sound options, sends them with keys 225, 226 and 227, and hands them to the
     * settings dialog for display. The state option travels under the key BeepStateProsess as
     * spelled.
     */
    public void okClickedSound(int BeepStateProc, int BeepEndProcess, int BeepKeyPress) {//ok click в !nastr по значениям звука
        this.BeepStateProcess = BeepStateProc;
        this.BeepEndProcess = BeepEndProcess;
        this.BeepKeyPress = BeepKeyPress;

        toStackValue(1, 0, 225, BeepEndProcess, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA
        toStackValue(1, 0, 226, BeepStateProcess, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA
        toStackValue(1, 0, 227, BeepKeyPress, 5);//ЭТО ДЛЯ ОПРЕДЕЛЕНИЯ ZVUKA

        Intent data = new Intent();//для записи локальных параметров в dialog и далее прорисовки
        data.putExtra("UprNasosNBK", UprNasosNBK);
        data.putExtra("BeepStateProsess", BeepStateProcess);
        data.putExtra("BeepEndProcess", BeepEndProcess);
        data.putExtra("BeepKeyPress", BeepKeyPress);

        dlgNastr.onActivityResult(RESULT_PVK, RESULT_PVK, data);//отправка на сделку с результатом для визуализации
    }

    /**
     * Removes the characters ~ > < / \ ; and , from the new password, since '~' separates the
     * fields of the request text. A result under five characters is rejected with a toast.
     */
    public void okClickedChangePassword(String OldPass, String NewPass) {//смена пароля
        NewPass=NewPass.replace("~", "").trim();
        NewPass=NewPass.replace(">", "").trim();
        NewPass=NewPass.replace("<", "").trim();
        NewPass=NewPass.replace("/", "").trim();
        NewPass=NewPass.replace("\\", "").trim();
        NewPass=NewPass.replace(";", "").trim();
        NewPass=NewPass.replace(",", "").trim();

        if(NewPass.length()<5) Toast.makeText(context, getString(R.string.textWarn4sym)+":"+NewPass, Toast.LENGTH_LONG).show();
        else {
            // An empty old password becomes a single space so the field between the separators is
            // never empty. For example, new "abc12" gives "PASS~ ~abc12~1;0".
            if(OldPass.length()==0) OldPass =" ";
            // Sent at priority 9 with key 1001; the answer is handled at the start of
            // ProcessResult.
            toStackValue(9, 0, 1001, 0, 3, "PASS~" + OldPass + "~" + NewPass + "~1;0");
        }
    }


    /**
     * Takes sensor assignments tempNum0 to tempNum4 from the dialog result (missing ones become
     * 0), sends each with key 317, then passes the data back to the settings dialog.
     */
    public void okClickedtempsNum(Intent data) {
        for (int i = 0; i < MAX_KLP; i++) {
            ds1820_nums[i] = data.getIntExtra("tempNum" + i, 0);
        }
        for (int i = 0; i < MAX_KLP; i++) {
            toStackValue(1, i, 317, ds1820_nums[i], 3);//ЭТО ДЛЯ определение текущих датчиков
        }
        dlgNastr.onActivityResult(-1, -1, data);
    }

    /**
     * Opens the settings dialog, using as its tag the connection settings, sound options, version,
     * sensor assignments and compressor value joined with ';' in a fixed order. Without a known
     * version it also sets the edit-value extras to the connecting text.
     */
    public void callNastr() {//вызов окна настроек
        String tag = UseLocal + ";" + LocalIP + ";" + LocalPort + ";" + RemoteIP + ";" +
                RemotePort + ";" + BeepStateProcess + ";" + BeepEndProcess + ";" +
                BeepKeyPress + ";" + AndroidVersion + ";" +
                ds1820_nums[0] + ";" + ds1820_nums[1] + ";" + ds1820_nums[2] + ";" + ds1820_nums[3] + ";" + ds1820_nums[4] + ";" + UprNasosNBK;
        if (AndroidVersion == 0) {
            getIntent().putExtra("NameValue", "");
            getIntent().putExtra("InputValue", getString(R.string.textConnectionDot));
        }
        ShowDialog(getFragmentManager(), dlgNastr, tag);
    }

    public void clickNastr(View myView) {
        callNastr();
    }


    /**
     * Sets timeOpenActivity to 15, which Timer_Tick lowers by one per slow tick down to 0.
     */
    public void activityMyLive() {//если нет такового, то скидываем время, иначе будем получать, но не отображать
        timeOpenActivity = 15;//время работы
    }


    /**
     * Queues three requests in order: key 505 on channel 32 with value 1, a key 0 request at
     * priority 0 with Time 1, then key 505 with value 0.
     */
    public void clickRCBO(View myView) {//кнопка вызова дифавтомата
        toStackValue(1, 32, 505, 1, 3);
        toStackValue(0, 0, 0, 0, 1);
        toStackValue(1, 32, 505, 0, 3);
    }

    /**
     * Opens the navigation drawer from the left edge.
     */
    public void clickMenu(View myView) {

        drawer.openDrawer(Gravity.LEFT);
    }

    public void clickSysInfo(View myView) {
        ShowDialog(getFragmentManager(), dlgSysInfo, "0");
    }


    /**
     * After confirmation, deletes cached parameter values from preferences. A separate builder
     * leaves the exit dialog's builder unchanged.
     */
    public void clearCash() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(R.string.textConfirming);
        ad.setMessage(getString(R.string.textClearCashQuery));
        ad.setPositiveButton(R.string.textYes, (arg0, arg1) -> {
            Map<String, ?> tmpMap = sp.getAll();
            for (String mat : tmpMap.keySet()) {
                // A cache key has 8 characters, and the last six must parse to a nonzero number.
                // "AB043302" is removed, while "AB000000" gives 0 and "UseLocal" fails to parse to
                // 0, so both are kept.
                if (mat.length() == 8)
                    try {
                        if (MyValue(mat.substring(2)) != 0) {//ключи кэша: 2 символа ID и 6 цифр кода параметра
                            ed = sp.edit();
                            ed.remove(mat);
                            ed.commit();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
            Toast.makeText(context, getString(R.string.textClearCashComplete), Toast.LENGTH_LONG).show();
        });
        ad.setNegativeButton(R.string.textNo, (arg0, arg1) -> {
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(dialog -> Toast.makeText(context, getString(R.string.textNoAccept), Toast.LENGTH_LONG).show());

        ad.show();
    }


    /**
     * Puts the LAN address title and current value into the intent extras, then shows the
     * text-edit dialog.
     */
    public void clickTypeConn(View view) {//редактировать параметры конекта сети
        getIntent().putExtra("NameValue", getString(R.string.pref_title_LanIP_name));
        getIntent().putExtra("InputValue", LanIP);
        ShowDialog(getFragmentManager(), dlgEditText, "");
    }

    /**
     * Saves the new LAN address to preferences and the intent extras and refreshes the connection
     * label; the value is stored as given, without any format check.
     */
    public void okClickedLocalIP(String newVal) {//ок с окна по установке локального IP
        LanIP = newVal;
        ed = sp.edit();
        ed.putString("LanIP", LanIP);
        ed.commit();
        getIntent().putExtra("LanIP", LanIP);
        getTypeConnection();
    }

}
