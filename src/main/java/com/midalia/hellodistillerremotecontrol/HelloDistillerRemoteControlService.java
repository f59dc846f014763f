/*
 * Relays commands between the activity and a controller in the background. onStartCommand turns
 * start intents into stk entries on the static stack list. A Timer calls TimerMethod every 125 ms;
 * it ages the head entry, queues periodic requests and calls SendCommand. SendCommand scrambles
 * the head into a packet and sends it over TCP through a one-shot SenderThread, or over a
 * Bluetooth SPP link held by ThreadConnected. Replies from either path go to ProcessResult, which
 * unscrambles them, removes matching entries, caches values in SharedPreferences and forwards them
 * through the activity's PendingIntent pi. TimerMethod, onStartCommand and ProcessResult hold the
 * lock on stack while they use it.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class HelloDistillerRemoteControlService extends Service {

    /**
     * Queue of pending commands; index 0 is the one being sent and aged. It is static, so every
     * instance shares it. The timer thread, the main thread and the Bluetooth read thread all
     * touch it, which is why each of them synchronizes on this list object before changing it.
     */
    public static ArrayList<stk> stack = new ArrayList<stk>();

    /**
     * One queued command. Time counts TimerMethod block runs until the entry expires. fl counts
     * 125 ms ticks until the next send attempt. cmd is the sequence number a reply must echo. Read
     * 0 means Value is already known and is handed back without contacting the device. pr is 0 for
     * read and 1 for write (5 marks the service's own periodic query).
     */
    public static class stk{
        /**
         * Arguments are positional in the order Key, Value, nPopr, pr, Time, fl, cmd, Isp, Read.
         * This differs from the field declaration order, so check the order when adding calls.
         */
        public stk(int _Key,int _Value,int _nPopr,int _pr,int _Time,int _fl, int _cmd,int _Isp, int _Read) {
            Key=_Key;Value=_Value;nPopr=_nPopr;pr=_pr;Time=_Time;fl=_fl;cmd=_cmd;Isp=_Isp; Read=_Read;
        }
        public int Key=0,cmd=0,Value=0,nPopr=0,pr=0,Time=0,fl=0,Isp=0,Read=0;
        public String Profile;

        /**
         * Same as the first constructor plus Profile, which is used only for key 1001 entries and
         * sent in place of the scrambled packet.
         */
        public stk(int _Key, int _Value, int _nPopr, int _pr, int _Time, int _fl, int _cmd, int _Isp, int _Read, String _Profile) {
            Key=_Key;Value=_Value;nPopr=_nPopr;pr=_pr;Time=_Time;fl=_fl;cmd=_cmd;Isp=_Isp; Read=_Read; Profile=_Profile;
        }
    }
    /**
     * CSV log lines built by ProcessResult. SaveToFile appends them to a file and clears the list
     * only after a successful write, so failed writes keep them.
     */
    ArrayList<String> listSave=new ArrayList<String> ();

    public PowerManager pm;
    public Timer myTimer=null;
    /**
     * prevmills moves only when at least one whole second has passed, so the leftover milliseconds
     * are dropped. OldDateMillis is the wall time of the last log flush.
     */
    public long mills,prevmills,OldDateMillis;
    /**
     * CntTimer counts 125 ms ticks and is reset each time the periodic block in TimerMethod runs.
     * countNoGetData counts recovery attempts made after a silence; it lets two retries happen
     * before the no-response branch.
     */
    public int CntTimer,countNoGetData=0;
    /**
     * UseLocal selects the transport: 0 is the device's own access point, 1 a remote server
     * addressed by IDDevice, 2 a LAN address, 3 Bluetooth. timeRefr and timeRefrRemote are in
     * seconds and are kept at 5 or more. IspReg1 holds the last register reported by the device
     * and names the log file.
     */
    public int timeRefr,timeRefrRemote, ProcChimSR =0,IspReg1,UseLocal;
    public String IDDevice,Cmd,Password;
    public String ServerIP;
    public int ServerPort;
    public String BluetoothName; // Имя блютуз модуля
    /**
     * When the list is longer than this, onStartCommand drops the newest entry before adding, so
     * the list never grows past one entry above this count.
     */
    public final int MaxStack=300;//максимальное количество команд в стеке
    /**
     * Set only when this service acquired the Wi-Fi lock or wake lock. ProcessResult and onDestroy
     * release a lock only while its flag is set, and then clear the flag, so each acquisition is
     * released once.
     */
    public boolean WiFilA=false,WlA=false;
    /**
     * flGroup is set when a reply carries several ';'-separated records.
     */
    public boolean  flGroup=false,switch_packet=false;

    /**
     * Rotates through 102..106, so at most five ordinary notifications stay visible. The
     * foreground notification uses 101 and is not replaced by them.
     */
    int NOTIFY_ID;//Идентификатор(номер) уведомлений
    /**
     * Reply channel supplied by the activity in the "pendingIntent" extra. Every status intent
     * goes out through it with code 200. A start intent with Key 0 and Time -1 sets it to null,
     * and no messages are sent while it is null.
     */
    public PendingIntent pi;
    /**
     * Targets this service itself. The repeating alarm fires it, and onDestroy needs the same
     * object to cancel the alarm.
     */
    private PendingIntent pendingIntent;
    public PowerManager.WakeLock wl;
    WifiManager.WifiLock wifiLock;

    public int timeNoGetData; //Сколько секунд не получали данные?
    public int timeNoConnect; //Сколько секунд нет связи?
    public int timeOutError; // Таймаут при ошибке связи

    boolean refrNotify;
    boolean stateNotify;
    /**
     * Seconds since onCreate. It times the status message sent every tenth second, and its last
     * four digits are mixed into each outgoing packet.
     */
    public int mCurrentPeriod;
    /**
     * CntCmd supplies stk.cmd. StateConnect gates sending: SendCommand returns unless it is at
     * least 30. 30 means ready, 31 means a network is up, 40 means a connect is requested, and 3
     * means isOnline found no network. ErrDispDopInfo remembers the last alarm code notified, so
     * each code is notified once per change.
     */
    public int NumCmd=0,CntCmd=0,StateConnect=0,ErrDispDopInfo=0;
    SharedPreferences sp;
    public SharedPreferences.Editor ed;
    public int timeNoQuery=0;//Сколько секунд нет запроса данных? для периодического запроса параметров из контроллера
    /**
     * Set when the service queued its own 510 request. ProcessResult clears it after deciding on
     * the refresh notification.
     */
    public boolean flService=false;
    /*********************************************************************************************************************/
    WifiManager wifi;
    /**
     * An AsyncTask can run only once, so SendCommand creates a new one whenever this is null and
     * sets it back to null after each use.
     */
    public SenderThread mySender;
    /**
     * Shared by SenderThread and the error path of SendCommand. Null means the next TCP request
     * opens a new connection.
     */
    Socket socket;
    OutputStream outputStream;
    DataOutputStream out;
    /*********************************************************************************************************************/

    //Bluetooth
    BluetoothAdapter bluetoothAdapter;
    private static UUID myUUID; // Стандартный UUID для Bluetooth модуля SPP

    /**
     * Set once an RFCOMM link is up. While it is null, SendCommand starts a connect attempt
     * instead of writing.
     */
    ThreadConnected myThreadConnected;
    ThreadConnectBTdevice myThreadConnectBTdevice;
    private final String UUID_STRING_WELL_KNOWN_SPP = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * switch_readonly turns writes into reads in onStartCommand. flNeedSave is set when a write is
     * confirmed; once the queue empties, DeleteStack or DeleteStackNum appends a key 500 request.
     */
    public boolean switch_multidrive=false,switch_CRC=false,switch_readonly=false, flNeedSave=false;
    /**
     * netChange keeps the Value of the last key 204 write and is checked by ConnectToController. A
     * nonzero flSendMsg forces a status message on the next block run and resets scanNet.
     */
    public int scanTime=0,scanNet=-5,netChange=0,flSendMsg=0;
    // scanTime - сколько секунд ещё идёт поиск сети
    // scanNet:
    // = -5 выключено
    // = -1 запущен поиск сети (команда 204)
    // = -2 стек опустел после запуска поиска

    public int flNess=0;//=1 нужна связь
    public int sync_minCount=0;//сколько команд в стеке допустимо без обязательной связи
    public String tagHDST="HelloDistiller";
    public int IspReg=0;//Регистр аппарата

    /**
     * OldState and OldSeconds hold the last controller state and the last logged controller
     * second, used for change detection and log pacing. MyVersion is the last nonzero key 510
     * value seen. timeNotifyRefr counts seconds since the last refresh notification.
     */
    public int flSeconds=0,OldState=0,OldSeconds=0,MyVersion=0,timeNotifyRefr=0,timeAlarm=0;


    /**
     * Binding always throws. The service is driven through start intents, which onStartCommand
     * handles.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Loads settings, schedules the alarm and the 125 ms timer, looks up the Bluetooth adapter and
     * posts the start notification.
     */
    @Override
    public void  onCreate(){
        super.onCreate();

        // Any exception here is printed and every later step is skipped. The order matters: for
        // example, a failure before the timer is scheduled leaves the queue without a driver.
        try {
            pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
            ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80")); // Порт
            timeRefr = MainActivity.MyValueI(sp.getString("sync_frequency", "5")); // Как часто запрос
            timeRefrRemote = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60")); // Как часто удаленный запрос
            if (timeRefr < 5) timeRefr = 5; // Исключаем слишком частые запросы
            if (timeRefrRemote < 5) timeRefrRemote = 5; // Исключаем слишком частые запросы
            refrNotify = sp.getBoolean("refrNotify", true);
            stateNotify = sp.getBoolean("notifications_new_message", true); // Уведомления?
            // Integer.parseInt throws on a non-numeric value, which sends control to the catch
            // below.
            UseLocal=Integer.parseInt(sp.getString("UseLocal","1"));
            IDDevice = sp.getString("IDDevice", "0123456789").trim(); // ID дистиллятора
            // An empty ID becomes "0", so later substring calls on IDDevice have at least one
            // character to work with.
            if (IDDevice.isEmpty()) IDDevice="0";//таки проверка
            Password = sp.getString("Password", "").replace("~", "").trim(); // Пароль
            // With no password, the default ten-character ID loses its first character and becomes
            // nine long. Every "UseLocal == 1 && IDDevice.length() < 10" check then treats the
            // device as unset, which suppresses messages, notifications and remote sends.
            if (Password.isEmpty() && IDDevice.equals("0123456789")) IDDevice = IDDevice.substring(1);

            NOTIFY_ID=102; timeNoConnect=0; countNoGetData=0;OldSeconds=0;

            Intent myIntent = new Intent(this, HelloDistillerRemoteControlService.class);
            //флаг, чтобы не создавать всегда новый интент
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_UPDATE_CURRENT with request code 0 returns the same PendingIntent for the
                // same target each time. That lets onDestroy cancel the alarm it belongs to.
                pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Запуск через 10 секунд и затем каждые 5 секунд
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND , 10);
            // First fire 10 seconds from now, then every 5 seconds. RTC_WAKEUP wakes the device.
            // Each fire calls onStartCommand with an intent that has no extras, which reloads
            // settings without queuing anything.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), 5*1000, pendingIntent);

            //Делаем таймер...
            if(myTimer==null) {
                myTimer = new Timer();
            } else myTimer.cancel();

            mCurrentPeriod=0;
            StateConnect=0;timeNoQuery=0; flSendMsg=0;
            scanNet=-5; flSeconds=0; OldState=0; flNeedSave=false; MyVersion=0; timeNotifyRefr=0;
            // Записываем с каким UUID соединяемся
            myUUID = UUID.fromString(UUID_STRING_WELL_KNOWN_SPP);

            // Get milliseconds
            mills = System.currentTimeMillis(); prevmills=mills;

            // Bluetooth устройство
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the adapter comes from BluetoothManager. The older static getter
                // is only a fallback.
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if ( bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (bluetoothAdapter == null) {bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();}
            // A null adapter only records a message here. SendCommand later returns early in
            // Bluetooth mode.
            if (bluetoothAdapter == null) MainActivity.DEBUG_str=getString(R.string.FailBTaccess)+" (adapter)";

            //Делаем таймер...
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMethod();//Посылка команд
                }
            }, 0L, 125); // Частота срабатывания

            // SendNotify posts this as the foreground notification (id 101) only if the text
            // contains one of the substrings it checks for. Otherwise it becomes an ordinary
            // notification.
            SendNotify(getString(R.string.textStartService)+getString(R.string.app_name),"r"); // уведомление о запуске службы

            wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            scanNet=-5; netChange=0;
            mySender = new SenderThread();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Teardown: empties the queue, stops the timer, closes the Bluetooth threads, releases the
     * Wi-Fi lock, cancels the alarm, posts the stop notice and flushes the log if logging is on.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The queue is cleared under its lock, so no TimerMethod or ProcessResult call can be in
        // the middle of using it. Cancelling the timer ends further TimerMethod calls.
        synchronized (stack) { stack.clear(); }     if (myTimer!=null) myTimer.cancel(); closeThreads(); //закрыли Bluetooth
        if (WiFilA) { wifiLock.release(); WiFilA=false; }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Without this cancel, the repeating alarm would keep sending start intents after the
        // service is destroyed.
        if (alarmManager!=null) alarmManager.cancel(pendingIntent);
        SendNotify(getString(R.string.textStopService)+ getString(R.string.app_name),"r");
        if (sp.getBoolean("save_log", false)) SaveToFile(); // Выгрузка листа listSave в лог
    }

    /**
     * Called on the Timer thread every 125 ms, with the whole body under the stack lock. It counts
     * time, ages and expires the head entry, queues periodic and recovery requests, and calls
     * SendCommand when the head's fl pacing reaches zero. Every exception is swallowed.
     */
    private void TimerMethod()
    {
        try { synchronized (stack) {
            int secs;
            CntTimer++;
            mills = System.currentTimeMillis();

            // Adds whole elapsed seconds to each counter. For example, 2300 ms since prevmills
            // gives secs 2, and prevmills is set to now, so the extra 300 ms is lost.
            if (mills - prevmills >= 1000) // Если пролетело больше или равно 1-й секунде
            {
                secs = (int) (mills - prevmills) / 1000;
                // The jump of 8 per second pushes CntTimer past 2, so the block below runs in the
                // same tick as each second boundary.
                CntTimer += secs * 8;
                timeNoQuery += secs;
                mCurrentPeriod += secs;
                timeNoGetData += secs;
                timeNotifyRefr += secs;
                timeNoConnect += secs;
                timeOutError += secs;
                prevmills = mills;
            }
            // Runs every third tick (about 375 ms) and at each second boundary, about three times
            // per second. stk.Time therefore counts these runs, not seconds: a Time of 10 lasts
            // roughly 3 to 4 seconds.
            if (CntTimer > 2) {
                if (scanTime > 0) {
                    scanTime = scanTime - 1; // Отсчёт времени поиска сети
                }
                // True for every block run during a second whose mCurrentPeriod is a multiple of
                // 10, so the message can go out several times in that second. It is also sent
                // whenever flSendMsg is set.
                if (mCurrentPeriod % 10 == 0 || flSendMsg != 0) {  //Послание о работе в главную активность
                    // noRead 2 marks a plain status message. It carries the queue size, scanNet
                    // and the result of isNecess.
                    Intent msgIntent = new Intent().putExtra("StrS", "Pause").putExtra("nPopr", 0).putExtra("AndroidKey", 0).putExtra("AndroidValue", 0).putExtra("noRead", 2).putExtra("countStack", stack.size()).putExtra("scanNet", scanNet);
                    msgIntent.putExtra("isNecess",isNecess());
                    if (flSendMsg != 0) {
                        flSendMsg = 0;
                        scanNet = -5;
                    }
                    try {
                        if (pi != null) {
                            if(UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */}
                            else pi.send(this, 200, msgIntent);
                        }
                    } catch (Exception ex) { }
                }

                if (stack.size() > 0) {
                    // Only the head ages. Entries behind it keep their Time until they reach the
                    // front.
                    stack.get(0).Time--;
                }
                CntTimer = 0;
            }

            if (scanTime <= 0) scanNet = -5;
            //Периодический запрос: при пустом стеке добавляем команду запроса данных контроллера
            if ( timeNoQuery > (timeRefr+2) && stack.size() < 1) {
                stack.add(new stk(510, 0, 0, 5, timeRefr, 0, 0, 0,1));
                timeNoQuery = 0; flService=true;
                // With the master switch "nastr_switch_on" off, the new entry is removed at once,
                // so nothing is ever sent.
                if(!sp.getBoolean("nastr_switch_on",false)) stack.clear();
            }

            if (stack.size() > 0) {
                // An expired head is removed even if no reply arrived. DeleteStack may then append
                // a key 500 request.
                if (stack.get(0).Time <= 0) {
                    DeleteStack();
                }
                if (stack.size() > 0) {
                    // fl counts 125 ms ticks. The head is sent only on the tick where it reaches
                    // zero or below.
                    stack.get(0).fl--;
                }
            } else flNess=0;

            int savStateConnect=StateConnect;

            if (stack.size() > 0) {
                try {
                    // Entries with Key 0 are never sent; they only wait to expire. After a send,
                    // fl 1 means the next tick's decrement makes the head due again, and for
                    // Bluetooth 5 spaces retries about 625 ms apart. The head is resent until a
                    // reply removes it or its Time runs out.
                    if (stack.get(0).fl <= 0 && stack.get(0).Key != 0) {
                        stack.get(0).fl=1; // задержка между импульсами
                        if (StateConnect == 30) {
                            stack.get(0).fl=1; } // задержка между импульсами
                        if (UseLocal == 3) {
                            stack.get(0).fl=5; } // задержка между импульсами для Bluetooth
                        SendCommand();
                    }
                } catch (Exception e) {
                }
            }

            // While a network scan runs, the silence counters are held at zero, so the recovery
            // branch below cannot start.
            if (scanNet == -1 || scanNet == -2) {
                timeNoGetData = 0;
                timeNoQuery = 0;
            }
            if (stack.size() <= 0) {
                if (scanNet == -1) {
                    // Records that the scan command has left the queue. onStartCommand ignores
                    // every start intent while scanNet is -1 or -2.
                    scanNet = -2;
                }
            }
            // Сброс ошибки таймаута
            if (timeOutError > 20 && timeNoGetData > (timeRefr+2)) {
                timeOutError = 0;
            }

            // Silence threshold is timeRefr*2+20 seconds, for example 30 seconds at timeRefr 5.
            // The first two times (countNoGetData 0 and 1), it requeues a 510 read, may take locks
            // and sends at once. The third time it reports no response and resets both counters,
            // so the cycle starts over.
            if (timeNoGetData > (timeRefr*2+20)) {
                 if (countNoGetData < 2) {
                    timeNoGetData = 0;
                    // All pending commands are dropped in favour of the single data request.
                    stack.clear();
                    stack.add(new stk(510, 0, 0, 5, timeRefr, 0, 0, 0,1));
                    timeNoQuery = 0; flService=true;
                    if (UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */ }
                    else {
                        SendNotify("no sound","no sound");
                        if (!sp.getBoolean("switch_restartWiFi", false)) {
                           if(sp.getBoolean("nastr_switch_on",false)) {
                                // The wake lock times out by itself after 4 minutes. ProcessResult
                                // releases it earlier when data arrives, because WlA is set.
                                if (wl == null) //обязательно проверяем на null, иначе прог. падает
                                    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tagHDST);
                                wl.acquire(1000 * 60 * 4);
                                WlA = true;
                                // Bluetooth does not need Wi-Fi, so the Wi-Fi lock is taken only
                                // for the network transports.
                                if (UseLocal != 3)//если не Bluetooth
                                {
                                    if (wifiLock == null) {
                                        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, tagHDST);
                                    }
                                    if (!wifiLock.isHeld()) wifiLock.acquire();
                                    WiFilA = true;
                                }
                           }
                        }
                    }
                    countNoGetData++;
                    // Sends the recovery request in this tick instead of waiting for the fl pacing
                    // of a later tick.
                    if(!sp.getBoolean("nastr_switch_on",false)) stack.clear(); else SendCommand();
                } else {
                     if(sp.getBoolean("nastr_switch_on",false)) {
                         if (UseLocal == 0) {
                             SendNotify(getString(R.string.textNoResponse2), getString(R.string.textNoConnection1));
                         } else { if (!(UseLocal == 1 && IDDevice.length() < 10)) {
                             SendNotify(getString(R.string.textNoResponse), getString(R.string.textNoConnection1));
                             // AndroidVersion 0 tells MainActivity that no version has been
                             // received since the link dropped.
                             MainActivity.AndroidVersion=0;
                             MainActivity.timeOffline=this.timeNoConnect; //если 0, то все нормально, иначе нет связи
                         } }
                         // Only sets StateConnect to 30. It closes no socket.
                         disconnectLocal();
                     }
                    timeNoGetData = 0;
                    countNoGetData = 0;
                }
            }
        }}
        catch (Exception e) {}
    }

    /**
     * Puts the state back to 30, the lowest value SendCommand accepts for sending, and always
     * returns false.
     */
    public boolean disconnectLocal()
    {
        StateConnect = 30;
        return false;
    }

    /**
     * True only for UseLocal 0. In that case it also loads the access-point address and port, and
     * a port of 0 becomes 20123. A true result makes SendCommand skip the per-transport setup and
     * makes ConnectToController return at once. On an exception it notifies and also returns true
     * with state 30.
     */
    public boolean localConnected()
    {
        try {
            if (UseLocal == 0) //локальный Wi-Fi, точка доступа на аппарате
            {
                ServerIP = sp.getString("LocalIP", "192.168.4.1");
                StateConnect = 30;
                ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "20123"));
                if (ServerPort == 0) ServerPort = 20123;
                return true;
            } else return false;
        }
        catch (Exception e)
        {   SendNotify(e.getMessage(), getString(R.string.textErrConneciton)); //Ошибка соединения с:
            StateConnect = 30;
            return true;
        }
    }

    public void ConnectToController()
    {
        if(localConnected()) return;
        // During a scan started by a key 204 write whose value was 11 or 13, the state is left
        // unchanged.
        if (netChange == 11 || netChange == 13)
        { if(scanNet == -1 || scanNet == -2) return;
        }
        // 40 is above 30, so the SendCommand gate lets this send through.
        StateConnect = 40; //флаг Попытка соединиться с контроллером
    }

    /**
     * Sets StateConnect to 3 before checking. It becomes 31 only when an active network is
     * connected or connecting. With no network the state stays 3 and SendCommand returns before
     * sending, so the head is retried on a later tick.
     */
    public boolean isOnline() {
        StateConnect = 3;
        boolean check = true;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            check = networkInfo.isConnectedOrConnecting();
        } else {check = false; }
        if (check && networkInfo != null) {
            StateConnect = 31; // есть сеть
        }
        return check;
    }

    /**
     * Handles every start intent, including the alarm's empty ones, under the stack lock: it
     * reloads settings, may replace or clear pi, and turns the extras into a queue entry with its
     * Time, Read and cmd set. START_STICKY asks the system to restart the service after it is
     * killed. A restart with a null intent makes the extras reads throw; the catch prints the
     * exception and nothing is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try { synchronized (stack) {
            // Every intent is ignored while a network scan is running, including new commands and
            // a new pi.
            if (scanNet == -1 || scanNet == -2) return Service.START_STICKY;
            sync_minCount = MainActivity.MyValueI(sp.getString("sync_minCount", "2"));
            switch_multidrive = sp.getBoolean("switch_multidrive", false);
            switch_CRC = sp.getBoolean("switch_CRC", false);
            switch_readonly = sp.getBoolean("switch_readonly", false);
            timeNoQuery = 0;
            IDDevice = sp.getString("IDDevice", "0123456789").trim(); //ID дистиллятора
            Password = sp.getString("Password", "").replace("~", "").trim(); //Пароль
            if (Password.isEmpty() && IDDevice.equals("0123456789")) IDDevice = IDDevice.substring(1);
            {
                int pr = intent.getIntExtra("pr", 0);//0 - чтение, 1 - запись
                int nPopr = intent.getIntExtra("nPopr", 0);
                int Key = intent.getIntExtra("Key", 0);
                int Value = intent.getIntExtra("Value", 0);
                int Time = intent.getIntExtra("Time", 0);
                IspReg = intent.getIntExtra("IspReg", 100);
                int stackRead = intent.getIntExtra("stackRead", 0);
                // в режиме только чтения запись заменяется чтением
                if (switch_readonly && pr == 1 && (Key != 502 || Value < 100)) {
                    pr = 0;
                    stackRead = 1;
                }

                PendingIntent reply = intent.getParcelableExtra("pendingIntent");
                // pi changes only when the intent carries a new PendingIntent. Intents without one
                // keep the current channel.
                if (reply != null)  pi = reply;
                // The alarm's intents carry no extras, so Key and Time are both 0 and only the
                // settings reload above takes effect.
                if (Key != 0 || Time != 0) {
                    if (Key == 0 && Time == -1) {
                        pi = null;
                    } else {
                        // A key 204 write empties the queue and starts a scan lasting scanTime
                        // block runs, taken from the remote interval with a minimum of 5.
                        if (Key == 204 && pr == 1) {
                            stack.clear();
                            scanNet = -1;
                            scanTime = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));
                            if (scanTime < 5) scanTime = 5;
                        }
                        if (Key == 231 && pr == 1 && Value <= 50) Value = 300;
                        // Keeps the queue near MaxStack by dropping the newest entry already
                        // queued, not the one about to be added.
                        if(stack.size()>MaxStack)DeleteStackNum(stack.size()-1); //при переполнении удаляем последнюю команду
                        // Writes always carry Read 1, so they are never answered from the cache.
                        if (pr == 1) stackRead = 1;
                        if (Key != 1001) stack.add(new stk(Key, Value, nPopr, pr, Time, 0, 0, 0,stackRead));
                        else { String Profile = intent.getStringExtra("Profile"); //Выбранный профиль
                            stack.add(new stk(Key, Value, nPopr, pr, Time, 0, 0, 0,stackRead,Profile)); }
                        if(stackRead==0)
                        {
                            // Cache name is two ID characters, the key as four digits and nPopr as
                            // two digits. ID "0123456789", key 231, nPopr 0 gives "01023100".
                            // ProcessResult pads with spaces instead of zeros, so the names agree
                            // only when IDDevice has at least two characters.
                            String NmVal=(IDDevice+"000").substring(0,2)+String.format("%04d",Key)+String.format("%02d",nPopr);
                            // A cached read of a key listed in isreadStack gets Read 0 and the
                            // stored Value. SendCommand then answers it from that value without
                            // contacting the device.
                            if(isreadStack(Key)&&sp.contains(NmVal))
                            {
                                stack.get(stack.size()-1).Read=0;stack.get(stack.size()-1).Value=sp.getInt(NmVal,0);
                            }
                            else stack.get(stack.size()-1).Read=1;
                        };
                        // On the non-access-point transports, entries other than keys 0, 507 and
                        // 408 get 10 more block runs of lifetime. An entry alone in the queue gets
                        // timeRefrRemote+5 and must be read from the device. Time 3 becomes 13, or
                        // 65 when alone with timeRefrRemote 60.
                        if(UseLocal!=0) {
                            if (stack.get(stack.size() - 1).Key != 0) {
                                if (stack.get(stack.size() - 1).Key != 507) {
                                    if (stack.get(stack.size() - 1).Key != 408) //не меняет
                                    {
                                        stack.get(stack.size() - 1).Time = Time + 10;
                                        if (stack.size() == 1) {
                                            stack.get(stack.size() - 1).Time = timeRefrRemote + 5;
                                            stack.get(stack.size() - 1).Read = 1;
                                            }
                                    }
                                }
                            }
                        }
                        // Gives every entry except keys 0, 507 and 408 a lifetime of at least 10
                        // block runs.
                        if(stack.get(stack.size()-1).Time<10)
                        {
                            if (stack.get(stack.size() - 1).Key != 0) {
                                if (stack.get(stack.size() - 1).Key != 507) {
                                    if (stack.get(stack.size() - 1).Key != 408)
                                    stack.get(stack.size()-1).Time=10;
                                }}
                        }
                        // The scan command expires after 5 block runs. Its Value goes into
                        // netChange for ConnectToController.
                        if (Key==204&&pr==1) { stack.get(stack.size() - 1).Time = 5;
                            netChange=stack.get(stack.size()-1).Value;}
                        // Key 985 expires on the next block run.
                        if (Key == 985) stack.get(stack.size() - 1).Time = 1;
                        // fl 0 makes the new entry due on the next timer tick if it reaches the
                        // head.
                        stack.get(stack.size() - 1).fl = 0; //уст. паузу ожидания попытки обработки
                        CntCmd = CntCmd + 1;
                        // Sequence runs 3..95 and wraps: 95 becomes 96, which resets to 3. In
                        // multidrive mode every entry gets 2, and ProcessResult then does not
                        // compare cmd.
                        if (CntCmd < 3 || CntCmd > 95) CntCmd = 3;
                        if(switch_multidrive) CntCmd = 2;
                        stack.get(stack.size() - 1).cmd = CntCmd;
                        if (stack.size() > 1) {
                            // If the entry before the new one is the service's own periodic query
                            // (pr 5), it becomes an ordinary read and is due immediately.
                            if (stack.get(stack.size() - 2).pr == 5) {
                                stack.get(stack.size() - 2).pr = 0;
                                stack.get(stack.size() - 2).fl = 0;
                            }
                        }
                        if(!sp.getBoolean("nastr_switch_on",false)) stack.clear();
                        // удаляем из стека все команды, кроме записи
                        if(Key==1000) for(int i=0;i<stack.size();) if(stack.get(i).pr==1) i++; else {DeleteStackNum(i);};
                    }
                }
            }

        }} catch (Exception ex) {ex.printStackTrace();}
        return Service.START_STICKY;
    }

    /**
     * Removes the head, if there is one. If the queue is now empty and a write was confirmed, it
     * appends a key 500 read with lifetime timeRefr and clears flNeedSave, so one save request
     * follows each batch of writes.
     */
    private void DeleteStack() {
        if (stack.size() > 0) {
            stack.remove(0);
        }
        if (stack.size() <= 0) {
            if (flNeedSave) { // после записи запрашиваем сохранение
                stack.add(new stk(500,0,0,0,timeRefr,0,0,0,1));
                flNeedSave=false;
            }
        }
    }

    /**
     * Same as DeleteStack but for index n. An index at or past the end removes nothing, but the
     * empty-queue save request can still be added.
     */
    private void DeleteStackNum(int n) {
        if (stack.size() > n) {
            stack.remove(n);
        }
        if (stack.size() <= 0) {
            if (flNeedSave) { // после записи запрашиваем сохранение
                stack.add(new stk(500,0,0,0,timeRefr,0,0,0,1));
                flNeedSave=false;
            }
        }
    }

    /**
     * Tells the activity whether a connection is needed. It returns 1 when more than sync_minCount
     * entries wait, or when any entry is a write or a cacheable-key read other than key 500;
     * otherwise 0. With sync_minCount 2, three entries give 1, and a lone 510 read gives 0. In
     * remote mode without a full ID it also empties the queue.
     */
    private int isNecess(){
        flNess=0;
        if(stack.size()==0) flNess = 0;
        if ((IDDevice.length() < 10) && (UseLocal == 1)) {
            stack.clear(); flNess = 0;}
        else {
            if (stack.size() > sync_minCount) return 1;
            else {
                for (int i = 0; i < stack.size(); i++)
                    if((stack.get(i).pr == 1 || isreadStack(stack.get(i).Key)) && stack.get(i).Key != 500) { flNess = 1; break; }
            }
        }
        if((flNess==0)&&(stack.size()<=sync_minCount)) return 0; //обычное значение флага
        else return flNess; //флаг необходимости связи

    }

    /**
     * Called from TimerMethod under the stack lock. It first answers every Read 0 entry from its
     * stored Value. It then sets the transport parameters for the head, builds its packet, and
     * sends it by TCP or Bluetooth. A reply is handled later by ProcessResult, not here.
     */
    public void SendCommand() {

        // команды, значения которых уже известны, отдаём сразу без запроса
        for(int i=0;i<stack.size();)
        {
            // noRead 3 marks a value that came from the cache. i is not advanced after a removal,
            // because the next entry has shifted into position i.
            if(stack.get(i).Read==0){
                Intent msgIntent = new Intent().putExtra("StrS", "Stack").putExtra("nPopr", stack.get(i).nPopr).putExtra("AndroidKey", stack.get(i).Key).putExtra("AndroidValue",stack.get(i).Value ).putExtra("countStack", stack.size()-1).putExtra("noRead",3).putExtra("isNecess",isNecess());
                try {
                    if(pi != null) {
                        if(UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */} //не юзаем send, если нет IDDevice
                        else pi.send(this, 200, msgIntent);
                    }
                } catch (Exception e) {}
                DeleteStackNum(i);
            }
            else i++;
        }
        if (stack.size() == 0) return;


        if(stack.get(0).Read==0)
        {
            Intent msgIntent = new Intent().putExtra("StrS", "Stack").putExtra("nPopr", stack.get(0).nPopr).putExtra("AndroidKey", stack.get(0).Key).putExtra("AndroidValue",stack.get(0).Value ).putExtra("countStack", stack.size()-1).putExtra("noRead",3).putExtra("isNecess",isNecess());
                try {
                    if(pi != null) {
                        if(UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */} //не юзаем send, если нет IDDevice
                        else pi.send(this, 200, msgIntent);
                    }
                } catch (Exception e) {}
            DeleteStack();
            }
        else {
            try {
                // The transport setting is re-read on every send, with "0" as the default here.
                UseLocal = Integer.parseInt(sp.getString("UseLocal", "0")); // Использовать локал?
                switch_packet=false;

                if (!localConnected()) // если нет локального подключения
                {
                    if(UseLocal==3) {
                        // Bluetooth
                        timeRefr=MainActivity.MyValueI(sp.getString("sync_frequency", "5")); // Как часто запрос
                        if(timeRefr<5) timeRefr=5; // Исключаем слишком частые запросы
                        if(timeRefrRemote<5) timeRefrRemote=5; // Исключаем слишком частые запросы
                        // Bluetooth needs no network check: the state is set ready and the
                        // checksum prefix is turned on.
                        StateConnect=30;switch_CRC = true;
                    } else {
                        {
                        // Outside the access-point case the checksum prefix is always used,
                        // whatever the switch_CRC preference says.
                        switch_CRC = true;}
                            if (UseLocal == 0) {
                                // Как часто запрос
                                timeRefr = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
                                if (timeRefr < 5) timeRefr = 5;
                                if (timeRefrRemote < 5) timeRefrRemote = 5;
                                ConnectToController();
                                ServerIP = sp.getString("LocalIP", "192.168.4.1").replace(",", ".").replace(" ", ""); // IP
                                ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "20123")); // Порт
                                if (ServerPort == 0) ServerPort = 20123;
                            }
                            if (UseLocal == 1) {
                                // Как часто запрос
                                timeRefr = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "30"));
                                if (timeRefr < 5) timeRefr = 5;
                                if (timeRefrRemote < 5) timeRefrRemote = 5;
                                // Remote mode without a full ten-character ID clears the address
                                // and port.
                                if (IDDevice.length() < 10) {/*код, если нет IDDevice*/ ServerIP = "0.0.0.0"; ServerPort=0;}
                                else {
                                    ServerIP = sp.getString("RemoteIP", "203.0.113.10").replace(",", ".").replace(" ", "");
                                    // A missing, too short or excluded remote address falls back
                                    // to the default host.
                                    if(ServerIP.length()<7 || ServerIP.startsWith("0.0.0.0") || ServerIP.equals("203.0.113.20")) ServerIP="203.0.113.10";
                                    ServerPort = MainActivity.MyValueI(sp.getString("RemotePort", "20124")); if (ServerPort == 0) ServerPort = 20124;
                                    isOnline();
                                }
                            }
                            if (UseLocal == 2) {
                                // в локальной сети
                                // Как часто запрос
                                timeRefr = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
                                if (timeRefr < 5) timeRefr = 5;
                                if (timeRefrRemote < 5) timeRefrRemote = 5;
                                ServerIP = sp.getString("LanIP", "192.168.1.2").replace(",", ".").replace(" ", "");
                                ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "20123")); if (ServerPort == 0) ServerPort = 20123;
                                isOnline();
                            }
                        }

                } else {
                    // Как часто запрос
                    timeRefr = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
                    if (timeRefr < 5) timeRefr = 5;
                    if (timeRefrRemote < 5) timeRefrRemote = 5;
                }

                // Sending stops here unless the state is 30 or above. For example, isOnline leaves
                // 3 when there is no network, so the head stays queued and is retried on a later
                // tick.
                if (StateConnect < 30) return;

                ServerIP = ServerIP.replace(',', '.'); // разделитель точка
                ServerIP = ServerIP.replaceAll("\\s+", "");// р.
                IDDevice = IDDevice.trim(); // р. пробелы
                if (stack.size() <=0 ) return;
                flGroup=false;
                String toSend;
                if (stack.size()<=0) toSend = "";
                else {
                    toSend = "";
                    if (stack.size() > 0) {
                        // Plain form is cmd (2 digits), pr, key (4 digits), nPopr (2 digits) and
                        // value (4 digits), joined by commas. Cmd 3, read, key 510, nPopr 0 and
                        // value 0 give "03,0,0510,00,0000", 17 characters.
                        toSend = String.format("%02d", stack.get(0).cmd) + "," + stack.get(0).pr + "," + String.format("%04d", stack.get(0).Key) + "," + String.format("%02d", stack.get(0).nPopr) + "," + String.format("%04d", stack.get(0).Value);
                        int lenToSend = toSend.length();
                        // The swaps below reach index 16, so a shorter string is never sent.
                        if (lenToSend < 17) return;
                        char buff[] = new char[lenToSend];
                        toSend.getChars(0, lenToSend, buff, 0);
                        // перестановка символов пакета
                        char ch;
                        // Fixed position swaps. ProcessResult reverses a different set of
                        // positions on replies, so these swaps and the reply layout must stay in
                        // step with the device.
                        ch = buff[14]; buff[14] = buff[1]; buff[1] = ch;
                        ch = buff[16]; buff[16] = buff[6]; buff[6] = ch;
                        ch = buff[7]; buff[7] = buff[0]; buff[0] = ch;
                        ch = buff[8]; buff[8] = buff[13]; buff[13] = ch;
                        // подмешиваем цифры счётчика времени
                        String Zaceptka = "00000" + String.format("%04d", mCurrentPeriod);
                        Zaceptka = Zaceptka.substring(Zaceptka.length() - 4, Zaceptka.length());
                        buff[2] = Zaceptka.charAt(3);
                        buff[4] = Zaceptka.charAt(1);
                        buff[9] = Zaceptka.charAt(0);
                        buff[12] = Zaceptka.charAt(2);
                        toSend = "";
                        // Checksum is 5 plus the character codes of everything except ',' and '#',
                        // kept to the low 8 bits and padded to three digits. A sum of 840 gives
                        // 72, and the packet then starts with "wi072".
                        int sum = 5;
                        for (int i = 0; i < lenToSend; i++) {
                            toSend = toSend + buff[i];
                            if (buff[i] != ',' && buff[i] != '#') sum += buff[i];
                        }
                        sum = sum & 255;
                        String NmPromCrc = Integer.toString(sum); // контрольная сумма
                        if (switch_CRC) {
                            while (NmPromCrc.length() < 3) NmPromCrc = "0" + NmPromCrc;
                            toSend = "wi" + NmPromCrc + toSend;
                        }
                    }
                    if(stack.size()!=0)
                    {
                        // A profile command replaces the whole payload with
                        // "PROF,cmd,pr,Value~~Profile". That payload is neither scrambled nor
                        // checksummed.
                        toSend = "" + (stack.get(0).Key == 1001 ? "PROF," +String.format("%02d",stack.get(0).cmd)+","+stack.get(0).pr+","+stack.get(0).Value+"~~"+stack.get(0).Profile : toSend);
                    }
                }
                if(stack.size()==0) return;
                String packet=toSend+",#";
                // Remote and profile packets start with the ID, plus the password when it is
                // longer than 2 characters. The password is padded with spaces or cut to exactly
                // 10 characters, so "abc" becomes "abc" followed by seven spaces.
                if(UseLocal == 1 || stack.get(0).Key == 1001)
                {
                    if (Password.length() > 2) packet = IDDevice + "/" + (Password + "            ").substring(0, 10) + ";" + packet;
                    else packet = IDDevice + ";" + packet;
                }

                // Открываем соединение и отправляем/получаем данные
                if((UseLocal!=3)||(stack.get(0).Key==1001))
                {
                    try {
                        MainActivity.DEBUG_str="";

                        if (stack.get(0).Key==1001) {
                            timeRefr=MainActivity.MyValueI(sp.getString("sync_frequency_remote", "30")); // Как часто запрос
                            if(timeRefr<5)
                                timeRefr=5; // Исключаем слишком частые запросы
                            if(timeRefrRemote<5)
                                timeRefrRemote=5; // Исключаем слишком частые запросы
                            ServerIP=sp.getString("RemoteIP", "203.0.113.10").replace(",", "."). replace(" ", "");
                            if(ServerIP.startsWith("0.0.0.0")) ServerIP="203.0.113.10";
                            ServerPort = MainActivity.MyValueI(sp.getString("RemotePort", "20124")); if (ServerPort == 0) ServerPort = 20124;
                        }

                        if(mySender == null) mySender = new SenderThread();
                        if(ServerIP.length()<7 || ServerIP.startsWith("0.0.0.0") || ServerIP.equals("203.0.113.20"))
                            ServerIP="203.0.113.10";
                        // doInBackground splits this string on ':' and reads fields by position.
                        // The ID and packet must therefore contain no ':', and NumCmd must stay
                        // last.
                        mySender.execute(ServerIP + ":" + ServerPort + ":" + IDDevice + ":" + packet + ":" + NumCmd);
                        //*******************
                        mySender.get(1000, TimeUnit.MILLISECONDS);
                        //*******************
                        mySender = null;

                    } catch (Exception ex) { mySender = null; try {socket.close();} catch (Exception exp){}; socket = null; }}
                else {

                    try {
                        if (myThreadConnected != null)
                        {
                            // The packet is prefixed with "+IPD,bt:". write appends CR LF.
                            byte[] responseBuffer = ("+IPD,bt:" + packet).getBytes();
                            myThreadConnected.write(responseBuffer); //Отсылка через Bluetooth
                        } else {
                            // With no link yet, this attempt only starts connecting. The head is
                            // not sent now; its fl pacing retries it after the link is up.
                            BluetoothName = sp.getString("BluetoothName", "H-DISTILL");

                            // Проверка разрешения BLUETOOTH_CONNECT
                            try {
                                // A missing permission only records a message. The connect attempt
                                // below still goes ahead.
                                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    MainActivity.DEBUG_str = getString(R.string.NoBTaccess);
                                }
                            } catch (Exception exba) { MainActivity.DEBUG_str = getString(R.string.FailBTaccess); exba.printStackTrace();  }

                            Set<BluetoothDevice> pairedDevices;
                            try {
                                if (bluetoothAdapter==null) return;
                                pairedDevices = bluetoothAdapter.getBondedDevices();
                                if (pairedDevices.size() > 0) {
                                    // устройство с нужным именем, иначе первое из сопряжённых
                                    BluetoothDevice device = null; int seen=0;
                                    for (BluetoothDevice bt : pairedDevices) {
                                        // The first bonded device is taken as a fallback, and any
                                        // later device whose name equals BluetoothName replaces
                                        // it; with several matches, the last one wins. A device
                                        // with a null name makes compareTo throw, and the catch
                                        // below closes both threads.
                                        if( BluetoothName.compareTo(bt.getName()) == 0 || seen == 0) { device = bt; }
                                        ++seen;
                                    }
                                    myThreadConnectBTdevice = new ThreadConnectBTdevice(device);
                                    myThreadConnectBTdevice.start();  //Попытка установить соединение
                                    MainActivity.DEBUG_str = ".";
                                }
                            } catch (Exception exb) { try {MainActivity.DEBUG_str = getString(R.string.FailBTaccess); closeThreads(); } catch (Exception exa){ exa.printStackTrace(); }
                                return; }
                        }
                    } catch (Exception ex) { try {MainActivity.DEBUG_str = getString(R.string.FailBTaccess); closeThreads(); } catch (Exception exa){ exa.printStackTrace(); } }
                }


            }
            catch (Exception e) {e.printStackTrace();}

        }

    }

    /**
     * Picks the channel, icons and sound from ch. "r" and "s" mark start and stop notices, a ch
     * containing "!" marks an alarm, and a ch containing "no sound" is silent. The notification is
     * posted normally or as the foreground notice. Alarms may also take a four-minute wake lock.
     * Every exception is printed and swallowed.
     */
    public void SendNotify(String Text, String ch)  {
        // ch - заголовок; "r"/"s" - уведомление о запуске/остановке, "!" - тревога, "no sound" - без звука
        try {

            Context ctx = getApplicationContext();
            // An empty intent: tapping the notification opens nothing in particular.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            Resources res = ctx.getResources();
            Notification.Builder builder;

            if ((!sp.getBoolean("switch_restartWiFi", false)) && (sp.getBoolean("nastr_switch_on", false))) {
                if (ch.contains("!")) {
                    if (wl == null) //обязательно проверяем на null, иначе прог. падает
                        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tagHDST);
                    wl.acquire(1000 * 60 * 4);
                    WlA = true;
                }
            }
            try {
                // In remote mode without a full ID nothing is posted, and this also skips a
                // foreground start.
                if ((UseLocal == 1) && (IDDevice.length() < 10)) {/* код, если нет IDDevice */ return;};
                final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Re-creating a channel with an existing ID does not change its importance or
                // sound. Settings made on the first creation of each of these three channels stay
                // in force.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ch.contains("no sound")) {
                         NotificationChannel notificationChannel = new NotificationChannel("HelloDistNoSound", "Channel HellDistiller NoSound",NotificationManager.IMPORTANCE_HIGH);
                         try {
                             notificationChannel.setSound(null, null);
                         } catch (Exception ex) { ex.printStackTrace(); }
                         nm.createNotificationChannel(notificationChannel);
                         builder = new Notification.Builder(ctx,"HelloDistNoSound");
                    }
                    else {
                        if (ch.contains("!")) {
                            NotificationChannel notificationChannel = new NotificationChannel("HelloDistAlrm", "Channel HellDistiller Alarm", NotificationManager.IMPORTANCE_HIGH);
                            nm.createNotificationChannel(notificationChannel);
                            builder = new Notification.Builder(ctx, "HelloDistAlrm");
                        }
                        else {
                            NotificationChannel notificationChannel = new NotificationChannel("HelloDist", "Channel HellDistiller", NotificationManager.IMPORTANCE_DEFAULT);
                            nm.createNotificationChannel(notificationChannel);
                            builder = new Notification.Builder(ctx, "HelloDist");
                        }
                    }
                }
                else {builder = new Notification.Builder(ctx);}
            } catch (Exception e) {builder = new Notification.Builder(ctx);   };

            if (ch.contains("!")) {
            builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_info_black_24dp).setLargeIcon(BitmapFactory.decodeResource(res,R.drawable.ic_info_black_24dp)).setTicker(getString(R.string.textMessage)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(ch).setContentText(Text);
            }

            if (ch.contains("no sound")) {
                builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_sync_black_24dp).setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_sync_black_24dp)).setTicker(getString(R.string.textMessage)).setWhen(System.currentTimeMillis()).setSound(null).setAutoCancel(true).setContentTitle(ch).setContentText(Text);
            }
            else {
                // Start and stop notices get their own icons and a fixed title instead of ch.
                if ((ch.equals("r"))||(ch.equals("s"))) {
                    builder.setContentIntent(pendingIntent).setSmallIcon((ch.equals("s"))?R.drawable.stop: R.drawable.ic_icon_s).setLargeIcon(BitmapFactory.decodeResource(res, (ch.equals("s"))?R.drawable.stop : R.drawable.ic_icon)).setTicker(getString(R.string.textMessage)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(getString(R.string.textInformation)).setContentText(Text);
                }
                else {
                    builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_sync_black_24dp).setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_sync_black_24dp)).setTicker(getString(R.string.textMessage)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(ch).setContentText(Text);
                }
            }

            Notification n;
            if (Build.VERSION.SDK_INT < 16) {  n=builder.getNotification();
            } else {n=builder.build();}

            // On Android 8 and later the channel decides the sound. This field matters on older
            // versions, where alarms use the alarm tone.
            if (!ch.contains("no sound")){
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (ch.contains("!"))  soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            n.sound = soundUri;
            }

            final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // уведомление о запуске службы делает её foreground
            if (Text.indexOf("апущен")>0||Text.indexOf("started")>0) {
                    startForeground(101, n); } else {
                    nm.notify(NOTIFY_ID, n); }

            NOTIFY_ID++; if(NOTIFY_ID>106) NOTIFY_ID=102;

        } catch(Exception e){ e.printStackTrace();   }
    }

    /**
     * Closes the Bluetooth sockets and clears both thread fields, so the next SendCommand in
     * Bluetooth mode starts a new connect. Either field may be null.
     */
    private void closeThreads(){

        if (myThreadConnectBTdevice!=null){
            // If myThreadConnectBTdevice running, close it
            myThreadConnectBTdevice.cancel();
            myThreadConnectBTdevice=null;}
        if (myThreadConnected!=null){
            // If myThreadConnected running, close it
            myThreadConnected.cancel();
            myThreadConnected=null; }
    }

    /**
     * Called on the connect thread once connect() has succeeded. From then on SendCommand writes
     * through the new thread instead of reconnecting.
     */
    private void startThreadConnected(BluetoothSocket socket){
        myThreadConnected = new ThreadConnected(socket);
        myThreadConnected.start();
    }

    //ThreadConnectBTdevice:
    //Connect to BT device
    private class ThreadConnectBTdevice extends Thread { // Поток для коннекта с Bluetooth устройством
        /**
         * Stays null if creating the socket failed. run then returns without connecting.
         */
        private BluetoothSocket bluetoothSocket = null;
        private final BluetoothDevice bluetoothDevice;
        /**
         * Builds an RFCOMM socket with the SPP UUID set in onCreate. A missing permission is only
         * recorded; socket creation is still tried.
         */
        private ThreadConnectBTdevice(BluetoothDevice device) {
            bluetoothDevice = device;
            try {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.DEBUG_str = getString(R.string.NoBTaccess);
                }
            } catch (Exception exba) {  MainActivity.DEBUG_str = getString(R.string.FailBTaccess); exba.printStackTrace();  }
            try {
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(myUUID);
                MainActivity.DEBUG_str=".";
            } catch (IOException e) { MainActivity.DEBUG_str=getString(R.string.FailBTaccess)+"."; e.printStackTrace(); }
        }
        @Override
        public void run() {
            boolean success = false;
            try {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.DEBUG_str = getString(R.string.NoBTaccess);
                }
            } catch ( Exception exba) {  MainActivity.DEBUG_str=getString(R.string.FailBTaccess)+".."; exba.printStackTrace();  }
            if (bluetoothSocket == null) return; // creating the socket failed: the constructor said so in DEBUG_str
            try {
                bluetoothSocket.connect();
                success = true;
            } catch (IOException e) {
                MainActivity.DEBUG_str=getString(R.string.FailBTaccess)+"...";
                e.printStackTrace();
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) { e1.printStackTrace();}
            }
            if(success) {  //connect successful
                MainActivity.DEBUG_str="";
                // These calls keep only the side effect of toString; the results are discarded.
                ObjectToStringIfNotNull.toStringIfNotNull(bluetoothSocket);
                ObjectToStringIfNotNull.toStringIfNotNull(bluetoothDevice);

                startThreadConnected(bluetoothSocket); //установка связи и обмен состояниями
            }
        }

        /**
         * Closing the socket from another thread makes a blocking connect() throw.
         */
        public void cancel() {
            try { if (bluetoothSocket != null) bluetoothSocket.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }
    //ThreadConnected:
    //Reading data from input stream
    private class ThreadConnected extends Thread {  //Поток передачи данных
        /**
         * The streams are null if the socket getters threw.
         */
        private final BluetoothSocket connectedBluetoothSocket;
        private final InputStream connectedInputStream;
        private final OutputStream connectedOutputStream;
        /**
         * Cleared by cancel, which ends the read loop after the current read returns.
         */
        boolean running=true;
        /**
         * bufferStr collects one incoming line across reads, with pos as its write index. StateStr
         * becomes 1 once a "bt" marker has been seen.
         */
        byte[] bufferStr=new byte[1024]; int pos=0; int StateStr=0;

        public ThreadConnected(BluetoothSocket socket) {
            connectedBluetoothSocket = socket;
            InputStream in = null;
            OutputStream out =null;

            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) { e.printStackTrace(); }

            connectedInputStream = in;
            connectedOutputStream = out;
        }
        @Override
        public void run() { // Ждем принимаем данные
            byte[] buffer = new byte[1024];
            int bytes;
            while (running)
            {
                try {
                    // Blocks until data arrives. Framing: a "bt" marker starts a packet, CR LF
                    // ends it, and only marked packets longer than 40 bytes reach ProcessResult.
                    bytes = connectedInputStream.read(buffer);
                    // пакет начинается с "bt" и заканчивается CR LF
                    for(int i=0;i<bytes;i++) {
                        // At 1024 bytes the partial packet is thrown away and assembly starts
                        // over.
                        if(pos>=bufferStr.length) { pos=0; StateStr=0; } // слишком длинный пакет отбрасываем
                        bufferStr[pos]=buffer[i]; pos++;
                        if(pos>=2) {
                            // The marker is not kept: pos goes back to 0, so the packet holds only
                            // the text after "bt", up to and including CR LF.
                            if((bufferStr[pos-2]==(byte)'b')&&(bufferStr[pos-1]==(byte)'t')) {
                                pos=0; StateStr=1; }
                            else if((bufferStr[pos-2]==0x0d)&&(bufferStr[pos-1]==0x0a)) {
                                String s=new String(bufferStr,0,pos);
                                // Without a preceding marker, pos is not reset here. Bytes keep
                                // piling up until a marker or the 1024-byte limit resets them.
                                if(StateStr==1) {
                                    if(pos>40) ProcessResult(s);
                                    pos=0; StateStr=0; }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error closes both threads. This also clears running through cancel,
                    // so the loop ends and the next send reconnects.
                    closeThreads();
                }
            }
        }

        /**
         * Sends the bytes followed by CR LF, the same terminator the read loop expects. A write
         * error closes both threads.
         */
        public void write(byte[] buffer) {
            try {
                connectedOutputStream.write(buffer);
                connectedOutputStream.write(0x0d); connectedOutputStream.write(0x0a); //CR LF
            } catch (IOException e) {
                e.printStackTrace();
                closeThreads();
                }
        }
        public void cancel() {
            running=false;
            try { if(connectedBluetoothSocket!=null) connectedBluetoothSocket.close();
            } catch (IOException e) { e.printStackTrace();  }
        }
    }

    /**
     * One-shot TCP exchange. execute passes "IP:port:ID:packet:NumCmd". doInBackground sends the
     * packet and reads one reply on a background thread, and onPostExecute passes a non-null reply
     * to ProcessResult on the main thread.
     */
    class SenderThread extends AsyncTask<String, Integer, String> {
        String res;
        //AsyncTask<Params, Progress, Result>; Params – (doInBackground) типы входящих в поток данных
        //Progress (onProgressUpdate) - тип данных прогресса
        //onPostExecute в качестве параметра принимает результат из doInBackground
        String input,idDev,StrCmd;
        int TekCmd;

        String IpServ; int PortServ;

        @Override
        protected void onPreExecute() {
            //подготовка
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... parametrs) {
            try {
                input=parametrs[0]; // "IP:порт:ID:команда:номер"
                String [] ss=input.split(":");
                idDev=ss[2];
                StrCmd=ss[3];
                TekCmd=Integer.parseInt(ss[4]);
                // An existing socket is reused. A new one gets a 500 ms connect timeout.
                if (socket == null){
                    // создаем сокет
                    IpServ=ss[0];
                    PortServ = Integer.parseInt(ss[1]);
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(IpServ, PortServ), 500);
                }
                socket.setTcpNoDelay(true);
                outputStream = socket.getOutputStream();
                out = new DataOutputStream(outputStream);
                // The packet is sent as UTF-8 and ended with CR LF.
                byte[] buffer = StrCmd.getBytes("UTF8");
                out.write(buffer);
                out.writeByte(0x0d); out.writeByte(0x0a); //CR LF
                // получаем ответ
                byte[] data = new byte[64 * 1024];
                // Takes whatever the first read returns, up to 64 KiB, as the whole reply. If the
                // server closes without data, read returns -1, the String constructor throws, and
                // res stays null.
                int read = socket.getInputStream().read(data);
                res = new String(data, 0, read);
                out.close();
                outputStream.close();
                socket = null; // closing the stream closed the socket: the next request connects anew
            } catch (Exception ex) {
                // Closes everything on failure and nulls the shared fields, so the next request
                // reconnects.
                try {socket.close();} catch (Exception exp){}; try {out.close();} catch (Exception e){};
                try {outputStream.close();} catch (Exception e){};
                socket=null; out=null; outputStream=null;
            }
            // Null after a failure. onPostExecute ignores a null result.
            return res;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. ProcessResult takes the stack lock itself.
            if (result!=null)    ProcessResult(result);
        }
    }


    /**
     * Appends listSave to "HelloDistLog-<name>-<num_save as 6 digits>.txt", with a CR LF after
     * each line. It makes two attempts that differ only when external storage is not mounted. A
     * success clears the list and returns. If both fail, the error texts are shown as a toast and
     * a notification, stored in MainActivity.path_test, and the "save_log" preference is switched
     * off, which stops further logging.
     */
    public void SaveToFile()
    {
        String name=GetName(IspReg1);

        StringBuilder sbErr=new StringBuilder();
        if(listSave.size()==0) return;
        String pathSave=sp.getString("path_save","");
        String path=pathSave;
        for (int i=0;i<2;i++)
        {
            if(i==0)
            {
                // A relative setting is placed under the app's external files directory, so "logs"
                // becomes "<external files dir>/logs". An absolute path is used as it is.
                if(!pathSave.startsWith("/")) {
                    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) path=this.getExternalFilesDir(null).toString()+"/"+pathSave;
                    else path=Environment.getExternalStorageDirectory().toString()+"/"+pathSave;
                }
                else path=pathSave;
            }
            else if(i==1)
            {
                // The second attempt falls back to internal app storage when external storage is
                // not mounted.
                if(!pathSave.startsWith("/")) {
                    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) path=this.getExternalFilesDir(null).toString()+"/"+pathSave;
                    else path=this.getFilesDir().toString();
                }
                else path=pathSave;
            }
            if(i>=0)
            {
                // убираем "/./" и "/.." из пути
                path=path.replace("/./","/");
                // Each "/.." removes the segment before it: "/a/b/../c" becomes "/a/c". A "/.." at
                // the very start is left alone, because idx must be above 0.
                int idx=path.indexOf("/..");
                while(idx>0)
                {
                    String s1=path.substring(0,idx);
                    int idx1=s1.lastIndexOf('/');
                    if(idx1>=0)
                    {
                        path=path.substring(0,idx1)+path.substring(idx+3);
                        idx=path.indexOf("/..");
                    }else break;
                }
            }

            int NumSav=1;
            try {
                NumSav=Integer.parseInt(sp.getString("num_save","1"));
                // The directory is not created here. If it does not exist, FileWriter fails and
                // the attempt counts as an error.
                File   sampleDir = new File(path);
                String filename="HelloDistLog-"+name+"-"+String.format("%06d",NumSav)+".txt";
                File sampleFile = new File(sampleDir, filename);
                // Opened in append mode, so later flushes add to the same numbered file.
                FileWriter fwriter = new FileWriter(sampleFile, true);
                PrintWriter writer = new PrintWriter(fwriter);
                for(int i1=0;i1<listSave.size();i1++) { writer.print(listSave.get(i1)); writer.print('\r'); writer.print('\n'); }
                writer.close(); fwriter.close();
                listSave.clear();
                return;
                } catch (Exception e)
                {
                    // Each distinct error text is recorded only once, even when both attempts fail
                    // the same way.
                    if(!sbErr.toString().contains(e.toString())) {sbErr.append(e.toString()); sbErr.append("\n "); }
                }
            }
            try{Toast.makeText(this, sbErr.toString(), Toast.LENGTH_LONG).show();} catch(Exception exp){};
            SendNotify(sbErr.toString(), getString(R.string.textErrSave));
            MainActivity.path_test=sbErr.toString();
            ed = sp.edit();
            ed.putBoolean("save_log", false); // Снимаем галку
            // commit writes synchronously, so the switch is off before this method returns.
            ed.commit();
        }

    /**
     * Handles one reply from TCP or Bluetooth under the stack lock. A data reply is split into
     * readings plus one or more scrambled records. Each record is unscrambled, matching queue
     * entries are removed with their values cached and forwarded, and then alarms, state changes,
     * logging and lock release are handled. A "PROF" reply removes matching profile entries. Any
     * parse error drops the rest of the reply.
     */
    public void ProcessResult(String s) {
        if ((s==null)) {/*код, если нет s*/ return; }
        if ((s.length()<2)) {/*код, если нет s*/ return; }
        // Index 0 is never filled. Readings go to indices 1 to 5.
        int temps[]={0,0,0,0,0,0};
        try { synchronized (stack) {
            // Any reply, even one that later fails to parse, resets the offline counter.
            timeNoConnect = 0;
            Intent msgIntent = new Intent().putExtra("StrS", s);
            if(!s.startsWith("PROF"))
            {
                // The last two characters (the line end) are removed. Three zero fields are
                // appended so short replies still have fields 1 to 3.
                s = s.substring(0, s.length() - 2);
                s = s + ",0,0,0"; //добавил, чтобы не вылетало
                // A '#' field parses as 0. A "bt" marker becomes the ';' record separator.
                s = s.replace(",#,", ",0,");
                s = s.replace("bt", ";");
                s = s.replace("gp", "");
                // Field 0 holds the record(s). Fields 1 to 13 are numeric readings, and a
                // non-numeric one throws.
                String[] ss = s.split(",");
                temps[1] = Integer.parseInt(ss[1]);
                temps[2] = Integer.parseInt(ss[2]);
                temps[3] = Integer.parseInt(ss[3]);
                if (ss.length <= 4) {/*код, если нет ss[4]*/ return;}
                int UstPower = Integer.parseInt(ss[4]);
                if (ss.length <= 5) {/*код, если нет ss[5]*/ return;}
                int U_MPX5010 = Integer.parseInt(ss[5]);
                // Fields 6 to 13 are read without a length check. A shorter reply throws, and the
                // outer catch drops it before anything is forwarded.
                int U_VODA = Integer.parseInt(ss[6]);
                int U_UROVEN = Integer.parseInt(ss[7]);
                int U_GLV = Integer.parseInt(ss[8]);
                int nPopr11 = Integer.parseInt(ss[9]);
                int Seconds11 = Integer.parseInt(ss[10]);
                temps[4] = Integer.parseInt(ss[11]);
                temps[5] = Integer.parseInt(ss[12]);
                int PressAtm =Integer.parseInt(ss[13]);//в миллиметрах
                flSeconds = Seconds11;
                if (ss[0].charAt(0) == ';') {
                    ss[0] = ss[0].substring(1);
                }
                String[] ss1 = ss[0].split(";");
                int AndroidInit = 0;
                int cmdGPRSIsp = 0;
                int StateMachine = 0;
                int DispDopInfo = 0;
                int AndroidKey = 0;
                int AndroidValue = 0;
                int IspReg = 0;

                if (ss1.length > 1) {
                    flGroup = true;
                }
                boolean noProc = false;
                for (int i1 = 0; i1 < ss1.length; i1++) {
                    // A record shorter than 20 characters ends the whole call. Later records,
                    // notifications and logging are skipped.
                    if (ss1[i1].length() < 20) { return; }
                    char buff[] = new char[ss1[i1].length()];
                    ss1[i1].getChars(0, buff.length, buff, 0);
                    // обратная перестановка символов пакета
                    char ch;
                    // Undoes the device's scrambling of this record. Position 15 is then forced to
                    // be the separator before the value.
                    ch = buff[17]; buff[17] = buff[3]; buff[3] = ch;
                    ch = buff[19]; buff[19] = buff[4]; buff[4] = ch;
                    ch = buff[18]; buff[18] = buff[10]; buff[10] = ch;
                    ch = buff[16]; buff[16] = buff[0]; buff[0] = ch;
                    buff[15] = ',';
                    String S1 = "";
                    for (int i = 0; i < buff.length; i++) {
                        S1 = S1 + buff[i];
                    }
                    // After unscrambling, ss2[0] holds 15 digits: cmd 2, key 4, init 2, register
                    // 3, state 3, info 1. For example "030510001040050" gives cmd 3, key 510, init
                    // 0, register 104, state 5, info 0.
                    String[] ss2 = S1.split(",");
                    cmdGPRSIsp = Integer.parseInt(ss2[0].substring(0, 2));
                    AndroidKey = Integer.parseInt(ss2[0].substring(2, 6));
                    AndroidInit = Integer.parseInt(ss2[0].substring(6, 8));
                    IspReg = Integer.parseInt(ss2[0].substring(8, 11));
                    StateMachine = Integer.parseInt(ss2[0].substring(11, 14));
                    DispDopInfo = Integer.parseInt(ss2[0].substring(14, 15));
                    AndroidValue = Integer.parseInt(ss2[1]);
                    if (AndroidKey == 510) {
                        // The version is published the first time, and again whenever a nonzero
                        // value differs from the stored one.
                        if (MyVersion == 0 || (AndroidValue != 0) && (AndroidValue != MyVersion)) {
                            MainActivity.AndroidVersion = AndroidValue;
                            MainActivity.timeOffline=0; //нет связи, если не 0
                        MyVersion = AndroidValue; }
                    }
                    if (AndroidKey == 415) { ProcChimSR = AndroidValue; }

                    // An entry is skipped unless the key and nPopr match, with nPopr taken from
                    // field 9 of the whole reply. cmd must also match when multidrive and
                    // read-only are both off, and a write must see its own value echoed back
                    // (except key 408). With multidrive and read-only both on, every entry
                    // matches.
                    for (int i = 0; i < stack.size(); ) {
                        if (!((switch_multidrive)&&(switch_readonly)) &&
                            ((AndroidKey != stack.get(i).Key || nPopr11 != stack.get(i).nPopr || (cmdGPRSIsp != stack.get(i).cmd) &&
                                    (!switch_multidrive) && (!switch_readonly)) || (stack.get(i).pr == 1) &&
                                    (AndroidValue != stack.get(i).Value && stack.get(i).Key != 408))) {
                                i++;
                                continue;
                            }
                        if (stack.get(i).pr==1) flNeedSave=true;
                        // A reply to key 500 is itself the save request, so no further save is
                        // queued.
                        if (AndroidKey==500) flNeedSave=false;//запросили после записи
                        msgIntent.putExtra("AndroidInit", AndroidInit);
                        msgIntent.putExtra("IspReg", IspReg);
                        msgIntent.putExtra("StateMachine", StateMachine);
                        msgIntent.putExtra("DispDopInfo", DispDopInfo);
                        msgIntent.putExtra("temps1", temps[1]).putExtra("temps2", temps[2]).putExtra("temps3", temps[3]);
                        msgIntent.putExtra("UstPower", UstPower).putExtra("U_MPX5010", U_MPX5010).putExtra("U_VODA", U_VODA).putExtra("U_UROVEN", U_UROVEN).putExtra("U_GLV", U_GLV).putExtra("Seconds", Seconds11);
                        msgIntent.putExtra("cmdGPRSIsp", cmdGPRSIsp).putExtra("nPopr", nPopr11).putExtra("AndroidKey", AndroidKey).putExtra("AndroidValue", AndroidValue).putExtra("countStack", stack.size() - 1).putExtra("scanNet", scanNet);
                        msgIntent.putExtra("temps4", temps[4]).putExtra("temps5", temps[5]).putExtra("PressAtm", PressAtm);
                        msgIntent.putExtra("isNecess",isNecess());
                        try {
                            // Key 408 entries stay queued after a match. All other matches are
                            // removed, and i is not advanced because the list shifted.
                            if (stack.get(i).Key!=408) DeleteStackNum(i); else i++;
                            String idPrefix = "", NmVal = "";
                            try {
                                // сохраняем полученное значение в настройках
                                idPrefix = (IDDevice + "  ").substring(0, 2);
                                NmVal = idPrefix + String.format("%04d", AndroidKey) + String.format("%02d", nPopr11);
                                ed = sp.edit();
                                ed.putInt(NmVal, AndroidValue);
                                ed.commit();
                                if(pi != null) {
                                    if(UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */} //не юзаем send, если нет IDDevice
                                    else pi.send(this, 200, msgIntent);
                                }
                            } catch (Exception e1) {}
                        } catch (Exception ex) {}
                        // Once set, this stays true for the later records of the same reply.
                        noProc = true;
                    }
                    // When no entry has matched, the activity still gets the readings, with key,
                    // value and nPopr all set to 0.
                    if (!noProc) {
                        msgIntent.putExtra("AndroidInit", AndroidInit);
                        msgIntent.putExtra("IspReg", IspReg);
                        msgIntent.putExtra("StateMachine", StateMachine);
                        msgIntent.putExtra("DispDopInfo", DispDopInfo);
                        msgIntent.putExtra("temps1", temps[1]).putExtra("temps2", temps[2]).putExtra("temps3", temps[3]);
                        msgIntent.putExtra("UstPower", UstPower).putExtra("U_MPX5010", U_MPX5010).putExtra("U_VODA", U_VODA).putExtra("U_UROVEN", U_UROVEN).putExtra("U_GLV", U_GLV).putExtra("Seconds", Seconds11);
                        msgIntent.putExtra("cmdGPRSIsp", 0).putExtra("nPopr", 0).putExtra("AndroidKey", 0).putExtra("AndroidValue", 0).putExtra("countStack", stack.size()).putExtra("scanNet", scanNet);
                        msgIntent.putExtra("isNecess",isNecess());
                        try {
                            if(pi != null) {
                                if(UseLocal == 1 && IDDevice.length() < 10) {/* код, если нет IDDevice */} //не юзаем send, если нет IDDevice
                                else pi.send(this, 200, msgIntent);
                            }
                        } catch (Exception ex) {}
                    }

                }

                IspReg1 = IspReg;
                boolean alarmNotified = false;
                boolean stateChanged = false;

                // Each nonzero info code raises a warning once per change of code. A code without
                // a text here still updates ErrDispDopInfo, but posts nothing.
                if (DispDopInfo != 0) {
                    if (ErrDispDopInfo != DispDopInfo) {
                        String NDop = "";
                        if (DispDopInfo == 1) NDop = getString(R.string.textFullTank);
                        if (DispDopInfo == 2) NDop = getString(R.string.textAlarmWater);
                        if (DispDopInfo == 3) NDop = getString(R.string.textLowPower);
                        if (DispDopInfo == 6) NDop = getString(R.string.textHighPower);
                        if (DispDopInfo == 4) NDop = getString(R.string.textTempAlarm);
                        if (DispDopInfo == 5) NDop = getString(R.string.textHighPressure) + MainActivity.mDiv(U_MPX5010) + getString(R.string.textMMSocr);
                        if (DispDopInfo == 7) NDop = getString(R.string.textPressPVK);
                        if (DispDopInfo == 8) NDop = getString(R.string.textTempTSA);
                        if (DispDopInfo == 9) NDop = getString(R.string.textGLVFull);
                        if (NDop.length() != 0) SendNotify(NDop, getString(R.string.textWarning));
                        ErrDispDopInfo = DispDopInfo;
                    }
                    timeAlarm=2;
                    alarmNotified = true;
                } else ErrDispDopInfo = 0;

                // States 101 and 102 raise an alarm notification. Any other change posts an
                // information notice unless "switch_no_state" is set.
                if (OldState != StateMachine) {
                    String NDop = "";
                    if (StateMachine == 101) NDop = getString(R.string.textCrashTSA);
                    if (StateMachine == 102) NDop = getString(R.string.textCrachPressure);
                    if (NDop.length() != 0)
                    {
                        SendNotify(NDop, getString(R.string.textAlarm)); alarmNotified = true; }
                        else
                        {
                            if (!sp.getBoolean("switch_no_state", false))
                            {
                                SendNotify(getString(R.string.textChangeState) + MainActivity.MyFormat(StateMachine, 0), getString(R.string.textInformation));
                            }
                        }
                    OldState = StateMachine;
                    stateChanged = true;
                }

                // After a reply, the next head entry is due on the next timer tick, without
                // waiting for its pacing.
                if(stack.size()>0) stack.get(0).fl=0;
                if (sp.getBoolean("save_log", false) && StateMachine!=0)
                {
            int per_save=MainActivity.MyValueI(sp.getString("period_save", "5"));
                // Logs when the controller's seconds have advanced by at least period_save since
                // the last logged line, or when the state changed. With period_save 5, after
                // logging at 100 the next line is written at 105 or later.
                if(((Seconds11-OldSeconds)>=per_save)||stateChanged)
                {
                    Calendar calendar = Calendar.getInstance();
                    String Zn=String.format("%s,Isp,%d,State,%d,DopInf,%d,Second,%d,Temp,%d,%d,%d,%d,%d,Power,%d,Press,%d,URV U-G-V,%d,%d,%d,PressAtm,%d,ProcSR,%d",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()),
                            IspReg1,StateMachine,DispDopInfo,Seconds11,
                            temps[1],temps[2],temps[3],temps[4],temps[5],
                            UstPower,U_MPX5010,U_UROVEN,U_GLV,U_VODA,PressAtm,ProcChimSR);
                    listSave.add(Zn);
                    OldSeconds=Seconds11;

                    int per_Time=MainActivity.MyValueI(sp.getString("save_time", "1"));
                    long time = calendar.getTimeInMillis();
                    // save_time is in minutes: 1 flushes the log to file when more than 60000 ms
                    // have passed since the last flush.
                    if(time-OldDateMillis>per_Time*1000L*60L) { SaveToFile(); OldDateMillis=time; }
                }
                }
                if (flService) {
                    if ((!sp.getBoolean("switch_no_notify", false))) {
                        if (!alarmNotified) {
                            // Posted only for the service's own request, only when no alarm went
                            // out in this reply, and only once timeNotifyRefr is above
                            // timeRefrRemote.
                            if (timeNotifyRefr > timeRefrRemote)
                            {
                                SendNotify(getString(R.string.textRefrSevice)+timeNoGetData+"/"+timeRefr,getString(R.string.app_name)); timeNotifyRefr=0;
                            }
                        }
                    }
                    flService=false;
                }
                // Data arrived, so the silence, query and retry counters start over.
                timeNoGetData=0;timeNoQuery=0;  countNoGetData=0;
                // Releases any locks the silence recovery in TimerMethod took.
                if (WlA) { wl.release(); WlA=false; }
                if (WiFilA) { wifiLock.release(); WiFilA=false; }
            } else {
                // ответ на команду профиля: удаляем выполненные команды
                if (s.length()<9) {/* код, если нет s*/ return;}
                // Reads pr from character 5 and cmd from characters 7 and 8: "PROF,1,03" gives pr
                // 1 and cmd 3.
                int cmdGPRS=Integer.parseInt(s.substring(7,9));
                int npr=Integer.parseInt(s.substring(5,6));
                for (int i=0;i<stack.size();)
                {
                    // Every key 1001 entry whose pr and cmd match is removed, and a confirmed
                    // write also requests a save.
                    if (1001!=stack.get(i).Key||npr!=stack.get(i).pr||cmdGPRS!=stack.get(i).cmd) { i++; continue; }
                    if (stack.get(i).pr==1) flNeedSave=true;
                    msgIntent.putExtra("cmdGPRSIsp", cmdGPRS);
                    msgIntent.putExtra("nPopr", npr);
                    msgIntent.putExtra("AndroidKey", 1001);
                    msgIntent.putExtra("countStack",stack.size()-1);
                    msgIntent.putExtra("Profile",s);

                    try {
                        DeleteStackNum(i);
                        if(pi != null) {
                            if(UseLocal == 1 && IDDevice.length() < 10 ) {/* код, если нет IDDevice */ } //не юзаем send, если нет IDDevice
                            else pi.send(this, 200, msgIntent);
                        }
                    } catch (Exception ex) { ex.printStackTrace();
                    }
                }
            }
        }} catch (Exception e) {  e.printStackTrace(); }
    }

    //Имя прошивки (исполнения) для имени файла лога
public String GetName(int Isp)
    {
        // Maps the register reported by the device to a short name used in the log file name. Any
        // code not listed gives "ProcN".
        String gpname="ProcN";
        if (Isp==107) gpname= "Dist3";
        if (Isp==103) gpname= "RegU";
        if (Isp==104) gpname= "Dist";
        if (Isp==105) gpname= "DistGlv";
        if (Isp==106) gpname= "Dist2";
        if (Isp==108) gpname= "Zerno";
        if (Isp==109) gpname= "Rect";
        if (Isp==110) gpname= "DistPar";
        if (Isp==111) gpname= "NDRF";
        if (Isp==112) gpname= "NBK";
        if (Isp==113) gpname= "Muka";
        if (Isp==114) gpname= "HldBrg";
        if (Isp==116) gpname= "Beer";
        if (Isp==117) gpname= "DistFr";
        if (Isp==118) gpname= "RectFr";
        if (Isp==129) gpname= "TestDev";
        return gpname;
    }

/**
 * Lists the keys whose values may be served from the SharedPreferences cache. onStartCommand uses
 * it to decide when a read can skip the device, and isNecess uses it to decide when a connection
 * is needed.
 */
public boolean isreadStack(int key)
    {
        boolean res=false;
        switch (key) // ключи, значения которых можно взять из сохранённых настроек
        {
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 243:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 252:
            case 253:
            case 254:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 275:
            case 277:
            case 280:
            case 283:
            case 284:
            case 285:
            case 286:
            case 287:
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 309:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 315:
            case 317:
            case 400:
            case 401:
            case 409:
            case 412:
            case 413:
            case 432:
            case 433:
            case 434:
            case 512:
            case 513:
            case 514:
            case 521:
            case 522:
            case 526:
            case 529:
            case 3011:
            case 3021:
            case 3121:
            case 3122:
            case 3131:
                res=true;break;
            default:break;
        }
        return res;
    }

}
