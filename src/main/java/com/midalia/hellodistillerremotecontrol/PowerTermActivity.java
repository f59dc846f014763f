/*
 * Shows and edits the settings of a remote controller's heating regime (thermostat, power
 * regulator or timed power) and starts or stops it. Every read or write becomes an Intent to
 * HelloDistillerRemoteControlService via toStackValue; the service answers through a pending
 * result into onActivityResult, and ProcessResult copies each answer into fields and redraws the
 * views. A 125 ms Timer posts Timer_Tick to the UI thread, which polls the process state once no
 * data has arrived for sync_frequency counted intervals and the service queue is empty. Click
 * handlers store NeedAndroidKey and NeednPopr before opening a dialog, and okClicked later sends
 * the entered value under that key, so the handler must always run first.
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

public class PowerTermActivity extends AppCompatActivity {

	/**
	 * Runs on the UI thread every 125 ms via TimerMethod. CntTimer counts ticks, and the slower
	 * counters advance once it passes 8, so one counted interval is 9 ticks: ticks 1 to 8 do
	 * nothing, tick 9 advances the counters and resets CntTimer to 0, about every 1125 ms.
	 */
	private Runnable Timer_Tick = new Runnable() {
		@Override
		public void run() {

			CntTimer++;

			try {
				if (CntTimer > 8)
				{
					mCurrentPeriod ++;
					timeRefrParam ++;

					CntTimer = 0;
					// timeSession counts down once per interval and is clamped so it never goes
					// below 0.
					if (timeSession>0)
						timeSession--;
					else
						timeSession = 0;

					timeNoGetData ++;
					cntRefresh ++;

				}

				// cntRefresh starts at 5, so the first tick already writes TimeLive. After that it
				// is rewritten every 5 intervals; with sync_frequency 5 the stored value is 10.
				if (cntRefresh >= 5) {
					ed = sp.edit();
					ed.putInt("TimeLive",sync_frequency +5);
					ed.commit();
					cntRefresh = 0;
				}
				// Polls only when nothing has been received for more than sync_frequency intervals
				// and the service reported an empty queue (countStack <= 0). With sync_frequency 5
				// this fires after 6 silent intervals. ProcessResult resets timeNoGetData when
				// real data arrives.
				if (( timeNoGetData > (sync_frequency))&&(countStack <=0)) {
					timeNoGetData = 0;
					// States 4, 6 and 10 poll key 405; every other state polls key 414.
					if ((StateMachine==4)||(StateMachine==6)||(StateMachine==10))
					{
						toStackValue(5, 0, 405 , 0 , 3); // request time2
					}
					else {
						toStackValue(5, 0, 414, 0, 3); // request process state
					}
					if (outToast)
						Toast.makeText(context, getString(R.string.textRequestStateToTime), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

	    }
	};
	
	/**
	 * Background timer created in onCreate and cancelled in onDestroy; it only posts work to the
	 * UI thread.
	 */
	Timer myTimer;
	SharedPreferences sp;
	public SharedPreferences.Editor ed;



	/**
	 * BeepStateProcess is sent with key 226; timeNoGetData counts intervals since the last answer
	 * that carried data.
	 */
	int BeepStateProcess=0,timeNoGetData=0;
	AlertDialog.Builder ad;
	public String IDDevice , NameParam, ServerIP;
	int ServerPort, waitReadWrite=0;
	DialogFragment dlg1 ;
	public DialogFragment dlgNastrTEN , dlgNastrVoda, dlgNastrMixer,dlgEditPID,dlgListProfile;
	Context context;

	TextView digital_clock , StrPower,StrPress,StrPressAlarm, textVODA, textPowerBeer,textDelta;
    TextView textTempNeed,textTemp2Need,StrTempTSA,StrEndDistill,StrProcessName,textTimeRun,textProfile;
	String title,message,button1String,	button2String;
	/**
	 * outToast comes from preferences and turns on a toast each time the timer polls.
	 */
	boolean outToast=false,flNoCommand=false;
    /**
     * isNecess is nonzero while the service reports pending work; every click handler then shows a
     * wait toast instead of acting. NeedAndroidKey and NeednPopr hold the key and index picked by
     * the last click handler until okClicked sends the value. countStack is the queue length last
     * reported by the service.
     */
    public int Power=0,wPixels,wOriginal,hOriginal,fontProc,PowerVarkaZerno=0,
            TempDeflBegDistil=0,TempKipenZator=0,UstPowerReg, isNecess,NeednPopr,NeedAndroidValue,NeedAndroidKey,nPopr=0,
            IspReg,PIDTime=0,time2=0,AlarmMPX5010,UstPower=0,U_VODA=0,Seconds=0,KtT=0,countStack=0,
            P_MPX5010=0 , AndroidInit, IspRegNeed=0, StateMachine, StateNext, U_MPX5010=0, U_UROVEN=0,U_GLV=0, DispDopInfo,
            timeSession, AndroidKey=0, AndroidValue=0, Delta=0, UseLocal, my_version, NumPauseEdit;
	/**
	 * Three per-phase values indexed by nPopr 0 to 2; KtPhase starts at 100 for each phase until
	 * the controller answers key 315.
	 */
	public int[] PIDTemp = new int[3], PowerPhase = {0,0,0}, KtPhase = {100,100,100};
    /**
     * Slots 1 to 5 hold views; slot 0 stays null, so index 0 must never be dereferenced.
     */
    TextView[] textTemp ;
	/**
	 * Slots 1 to 5 are used: a key 300 answer with nPopr n lands in poprT[n+1], so index 0 of the
	 * controller maps to slot 1.
	 */
	public int[] poprT = {0,0,0,0,0,0}, temps = {0,0,0,0,0,0};
    int CntTimer=0, mCurrentPeriod=0, timeRefrParam=10;
	int ProcCorrPress1=0, ProcCorrPress2=0, timerMinute=0, PowerMinute=0;

	/**
	 * Starts at 650 and is replaced by key 285 answers, except that controllers reporting a
	 * version below 5026 are forced back to 650.
	 */
	public int MAX_TEMP_TSA = 650;
	int urv_GLV=0,urv_URV=0,urv_VODA=0;
    /**
     * cntRefresh starts at 5 so the timer's first tick writes TimeLive at once.
     */
    int NumRecept=0, TimeOSHZator=0,TempTerm=0, cntRefresh=5, NumProfile=0;
    Button btnStart;
	int sync_frequency = 0;
    String typeProfile="TERM",IspRegName="";
    ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that inflated views
		// pick it up.
		setTheme(R.style.AppTheme2);   

		super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView( R.layout.activity_powerterm);

        String textConfirming,textConfirm,textYes,textNo;
        textConfirming = getString(R.string.textConfirming) ;
        textConfirm = getString(R.string.textConfirm) ;
        textYes = getString(R.string.textYes) ;
        textNo = getString(R.string.textNo) ;

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        ScrollView  llmain = findViewById(R.id.linPowerTerm) ;
        // Assumes the ScrollView's first child is a LinearLayout whose first child is the
        // RelativeLayout; these casts sit outside the try, so a changed layout fails here.
        RelativeLayout rlBigLayout = (RelativeLayout) ((LinearLayout)llmain.getChildAt(0)).getChildAt(0);
        try {

            llmain.setBackgroundColor(getResources().getColor(R.color.fones));

            if  ( sp.getBoolean("dark_mode", false) ) rlBigLayout.setBackgroundResource(R.drawable.hldzatorpower2);
                else   rlBigLayout.setBackgroundResource(R.drawable.hldzatorpower1);

        }catch (Exception e) {e.printStackTrace();  }



        ViewGroup.LayoutParams lp = rlBigLayout.getLayoutParams();

        fontProc = getIntent().getIntExtra("fontProc", 100);
        wOriginal = getIntent().getIntExtra("wOriginal", 100);
        hOriginal = getIntent().getIntExtra("hOriginal", 100);
        wPixels = getIntent().getIntExtra("wPixels", 100);
        lp.width = wPixels;
        // Keeps the design aspect ratio at the given width. With wPixels 1080, hOriginal 1920 and
        // wOriginal 1080 the height is 1920; multiplying before the integer division keeps
        // precision.
        lp.height = (wPixels * hOriginal) / wOriginal;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
 		MainActivity.resizeForm(rlBigLayout,wPixels, wOriginal, hOriginal, fontProc,	(metrics.widthPixels > metrics.heightPixels) );


		String SetServerPort;

		// Commas become dots and spaces are dropped, so a host typed with comma separators or
		// stray spaces still produces a dotted address.
		ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");
		SetServerPort = sp.getString("LocalPort", "80");
		ServerPort = Integer.parseInt(SetServerPort);

        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) IDDevice = "0";

        NumRecept = sp.getInt("NumRecept", 0);

        // UseLocal 1 takes the remote polling period (default 60); any other value takes the local
        // one (default 5).
        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        if (UseLocal != 1 )
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        else
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));


        outToast = sp.getBoolean("outToast", false);




		StrPower = findViewById(R.id.textPower);
		textPowerBeer = findViewById(R.id.textPowerBeer);
 		digital_clock = findViewById(R.id.textClock);

		// Size 6 so the five views can use indices 1 to 5, matching temps and poprT.
		textTemp = new TextView[6];
		textTemp[1] = findViewById(R.id.id_poprTemp01);
		textTempNeed = findViewById(R.id.textTempNeed);
		textTemp[3] = findViewById(R.id.id_poprTemp03);
		StrTempTSA = findViewById(R.id.textTempTSA);
		StrProcessName = findViewById(R.id.textProcessName);
		textVODA = findViewById(R.id.textVODA);
		textTemp[2] = findViewById(R.id.id_poprTemp02);
		textTemp[4] = findViewById(R.id.id_poprTemp04);
		textTemp[5] = findViewById(R.id.id_poprTemp05);
		
		StrPress = findViewById(R.id.textPress);
		StrPressAlarm = findViewById(R.id.textPressAlarm);
		textTimeRun = findViewById(R.id.textTimeRun);

		btnStart = findViewById(R.id.buttonStart);
        
        dlg1 = new CustomDialogFragment();
		dlgNastrTEN = new CustomDialogEditPowerTEN();
		dlgNastrVoda  = new CustomDialogEditNastrVoda();
		dlgNastrMixer  = new CustomDialogEditMixer();
		dlgEditPID  = new CustomDialogEditPID(); 
		
		// Starts with an empty queue count so the first timer poll is not held back.
		countStack = 0;
		Intent intent = getIntent();
		IspRegNeed = intent.getIntExtra("IspRegNeed", 0);
		IspRegName = intent.getStringExtra("IspRegName");
        my_version = MainActivity.AndroidVersion;

        // Selects the profile family from the regime: 103 gives PWRR, 115 gives TIMP, anything
        // else TERM. The family prefixes every profile preference key read below.
        typeProfile = "TERM";
        if (IspRegNeed==103) typeProfile = "PWRR";
        if (IspRegNeed==115) typeProfile = "TIMP";
        NumProfile = sp.getInt("Profile" +typeProfile, 0);

        textProfile  = findViewById(R.id.textProfile);
        dlgListProfile  = new CustomListProfile();
        textProfile.setText(String.format(getString(R.string.textProfilePp),GetNameProfile(NumProfile)));
        textProfile.setHint(textProfile.getText());

		textDelta= findViewById(R.id.textDelta);

	 	// One listener routes every view click to onClickComm by view id; menu items with the same
	 	// ids reach the same code through onOptionsItemSelected.
	 	View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) { onClickComm(v.getId());   }
		};

		StrPower.setOnClickListener(oclBtnOk);
		textDelta.setOnClickListener(oclBtnOk);
		textPowerBeer.setOnClickListener(oclBtnOk);
		textTempNeed.setOnClickListener(oclBtnOk);
		textTemp[1] .setOnClickListener(oclBtnOk);
		textTemp[2] .setOnClickListener(oclBtnOk);
		textTemp[3] .setOnClickListener(oclBtnOk);
		textTemp[4] .setOnClickListener(oclBtnOk);
		textTemp[5] .setOnClickListener(oclBtnOk);
		textVODA.setOnClickListener(oclBtnOk);
		btnStart.setOnClickListener(oclBtnOk);

		textTimeRun.setOnClickListener(oclBtnOk);


        // Progress dialog shown by ProcessResult while the service reports pending work. Both
        // buttons zero countStack locally, which lets the timer poll again; the negative one also
        // sends key 1000.
        pd = new ProgressDialog(this);
        pd.setProgressPercentFormat(null);

        pd.setProgressNumberFormat(getString(R.string.textWait2)+"(%1$d/%2$d)");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.textClose), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                countStack = 0;
            }
        });
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.textCanceled), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                countStack = 0;
                toStackValue(0,0,1000,0,3);
            }
        });
        // Initial maximum; ProcessResult raises it when the queue is longer.
        pd.setMax(60);
        displayPause();
        // Queues the initial reads before the timer starts.
        SetupRead();

 		    if (myTimer == null) myTimer = new Timer();
		      // Fires immediately and then every 125 ms on the timer thread; TimerMethod moves the
		      // work to the UI thread so fields are only touched there.
		      myTimer.schedule(new TimerTask() {
		         @Override
		         public void run() {
		        	 TimerMethod();
		         }
		      }, 0, 125);


   		  // Set after the timer starts, but Timer_Tick is posted to the UI thread and so cannot
   		  // run until onCreate returns, by which time context is set.
   		  context =  this;
		  ad = new AlertDialog.Builder(context);
		  ad.setTitle(textConfirming);  // заголовок
		  ad.setMessage(textConfirm); // сообщение
		  ad.setPositiveButton(textYes, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int arg1) {
		          // A yes answer applies StateNext, which onClickStart or clickStop set just
		          // before showing this dialog.
		          toChangeState();
		      }
		  });
		  ad.setNegativeButton(textNo, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int arg1) {
		      }
		  });
		  ad.setCancelable(true);
		  // Cancelling (back key or outside tap) shows a toast; the No button does nothing.
		  ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		      public void onCancel(DialogInterface dialog) {
				  Toast.makeText(context,  getString(R.string.textNoAccept), Toast.LENGTH_LONG).show();
		      }
		  });
		  
	}

	/**
	 * Returns true only when the id was handled, which lets onOptionsItemSelected stop there;
	 * unknown ids and the busy case return false.
	 */
	private boolean onClickComm(int idBtn) {
		
		if (isNecess > 0) {
			MainActivity.waitToast(context);
			return false;
		}

			switch (idBtn) {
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
				
			case R.id.textPower:
                // In state 100 a 0 is written to key 502 before the dialog opens.
                if (StateMachine==100) {
                    toStackValue(1,0,502,0,3);
                }
				// Fields go in the same order as okClickedPower's parameters: title, phase 0,
				// Power, phase 1, phase 2, then the three Kt values.
				MainActivity.ShowDialog( this.getFragmentManager(), dlgNastrTEN,
						getString(R.string.textPowerTEN) + ";"+PowerPhase[0] + ";"+Power + ";"+PowerPhase[1] + ";"+PowerPhase[2]+ ";"+KtPhase[0] + ";"+KtPhase[1]+ ";"+KtPhase[2]);
				
				break;
				
			case R.id.textPowerBeer:
				if (IspRegNeed == 102)
				{
					// Current power as a percentage of nominal, e.g. UstPower 1500 and Power 3000
					// give 50; a zero Power gives 100 instead of dividing by zero.
					int CurrWatt = Power !=0 ? 100*UstPower/Power : 100;
					MainActivity.ShowDialog( getFragmentManager(), dlgEditPID, CurrWatt+";"+
							PIDTemp[0]+";"+PIDTemp[1]+";"+PIDTemp[2]+";"+PIDTime+";"+
							PowerVarkaZerno+";"+BeepStateProcess);
				}
				// Regimes 103 and 115 both edit a power value through the generic dialog but under
				// different keys, 202 and 413.
				if (IspRegNeed == 103)
				{ NeedAndroidKey = 202;
				NeednPopr = 0;
				MainActivity.ShowDialog( getFragmentManager(), dlg1,
				getString(R.string.textNeedPower) + ";"+UstPowerReg+";10;1;0;30000");}

                if (IspRegNeed == 115)
                { NeedAndroidKey = 413;
                    NeednPopr = 0;
                    MainActivity.ShowDialog( getFragmentManager(), dlg1,
                            getString(R.string.textNeedPower) + ";"+PowerMinute+";10;1;0;30000");}
				break;
			case R.id.textTempNeed:
						// The key stays in NeedAndroidKey until the dialog calls okClicked.
						NeedAndroidKey = 200;
						NeednPopr = 0;
						MainActivity.ShowDialog( getFragmentManager(), dlg1,
								getString(R.string.textTempTerm) + ";"+TempTerm+";0.1;10;-125;125");
				break;
			case R.id.textDelta:
				NeedAndroidKey = 205;
				NeednPopr = 0;
				MainActivity.ShowDialog( getFragmentManager(), dlg1,
						getString(R.string.textDeltaTermo) + ";"+Delta+";0.1;10;0.0;90");
				break;
            // These three level cases are reached from menu items with the same ids.
            case R.id.textGLV:
                NeedAndroidKey = 517;
                NeednPopr = 0;
                MainActivity.ShowDialog( getFragmentManager(), dlg1,
                        getString(R.string.textPredelGLVTzp) + urv_GLV+";1;1;0;254");
                break;
            case R.id.textURV:
                NeedAndroidKey = 519;
                NeednPopr = 0;
                MainActivity.ShowDialog( getFragmentManager(), dlg1,
                        getString(R.string.textPredelURVTzp) + urv_URV+";1;1;0;254");
                break;
            case R.id.textVODA:
                NeedAndroidKey = 518;
                NeednPopr = 0;
                MainActivity.ShowDialog( getFragmentManager(), dlg1,
                        getString(R.string.textPredelVodaTzp) + urv_VODA+";1;1;0;254");
                break;
            case R.id.buttonStart:
                onClickStart();
		    	break;

			case R.id.textTimeRun:
				NeedAndroidKey = 412;
				NeednPopr = 0;

				MainActivity.ShowDialog( getFragmentManager(), dlg1,
						getString(R.string.textTimeNeed) + ";"+timerMinute+";1;1;0;30000");
				break;

			default:
				return false;
			} // switch

    	return true;
	}
	
	/**
	 * Index nPopr-1 is sent, so view 1 writes controller index 0, matching how ProcessResult
	 * stores key 300 answers into poprT[n+1]. Views 4 and 5 share the fourth prefix string.
	 */
	public void clickPoprTN(int npopr)
	{
		if (isNecess > 0) {
			MainActivity.waitToast(context);
			return;
		}
		NeedAndroidKey = 300;
		NeednPopr = npopr - 1;
		String textPfx;

		if (npopr == 1) textPfx = getString(R.string.textPfx1);
		else if (npopr == 2) textPfx = getString(R.string.textPfx2);
		else if (npopr == 3) textPfx = getString(R.string.textPfx3);
		else textPfx = getString(R.string.textPfx4);

		MainActivity.ShowDialog( this.getFragmentManager(), dlg1,
				String.format(getString(R.string.textPopr), npopr, textPfx, poprT[npopr]));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// On API 18 and below the options menu is nested under the submenu of a single item; newer
		// versions inflate it directly.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2  )   // API 18 and below
		{ MenuItem mi;
			getMenuInflater().inflate(R.menu.v15menu, menu);
			mi = menu.findItem(R.id.my_menu_item);
			getMenuInflater().inflate(R.menu.op_hld, mi.getSubMenu());
		}
			else
		{getMenuInflater().inflate(R.menu.op_hld, menu);}

		return super.onCreateOptionsMenu(menu);
	}


	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	  super.onPrepareOptionsMenu(menu);
	  MenuItem mi = menu.findItem(R.id.mTemp);
			String txtS="";
			// Only regime 102 appends the target temperature to the first sensor's title.
			if (IspRegNeed==102) txtS += textTempNeed.getText().toString().replace(",",".");
			mi.setTitle(String.format(getString(R.string.menuTemp),
					MainActivity.mDiv0(temps[1])+txtS, MainActivity.mDiv0(temps[2]), MainActivity.mDiv0(temps[3])+StrTempTSA.getText().toString().replace(",",".")) );
			menu.findItem(R.id.id_Temp01).setTitle(MainActivity.mDiv0(temps[1])+txtS);
			menu.findItem(R.id.id_Temp02).setTitle(MainActivity.mDiv0(temps[2]));
			menu.findItem(R.id.id_Temp03).setTitle(MainActivity.mDiv0(temps[3]) + StrTempTSA.getText().toString().replace(",",".")) ;
			 // Slots 4 and 5 are hidden when both reading and correction are zero. If slot 5 has
			 // anything both are shown; e.g. temps[5]=0, poprT[5]=0, temps[4]=250 shows slot 4 and
			 // hides slot 5.
			 if ( (temps[5]==0)&&(poprT[5]==0) ) {
                 if ( (temps[4]==0)&&(poprT[4]==0) ) {
                     menu.findItem(R.id.id_Temp04).setVisible(false);
                     menu.findItem(R.id.id_Temp05).setVisible(false);
                 }
                 else {
                     mi.setTitle( mi.getTitle() + ", "+MainActivity.mDiv0(temps[4]));
                     menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
                     menu.findItem(R.id.id_Temp05).setVisible(false);
                 }
             }
             else {
            	 mi.setTitle( mi.getTitle() + ", "+MainActivity.mDiv0(temps[4]) + ", "+ MainActivity.mDiv0(temps[5]));
            	 menu.findItem(R.id.id_Temp04).setTitle(MainActivity.mDiv0(temps[4])).setVisible(true);
            	 menu.findItem(R.id.id_Temp05).setTitle(MainActivity.mDiv0(temps[5])).setVisible(true);
            	}

			mi = menu.findItem(R.id.mTempPopr);
			mi.setTitle(String.format(getString(R.string.menuPopravki),
					MainActivity.mDiv0(poprT[1]), MainActivity.mDiv0(poprT[2]), MainActivity.mDiv0(poprT[3])));
			
			menu.findItem(R.id.id_poprTemp01).setTitle(MainActivity.mDiv0(poprT[1])) ;
			menu.findItem(R.id.id_poprTemp02).setTitle(MainActivity.mDiv0(poprT[2]));
			menu.findItem(R.id.id_poprTemp03).setTitle(MainActivity.mDiv0(poprT[3])) ;
			 // Same visibility rule as above, applied to the correction items.
			 if ((temps[5]==0)&&(poprT[5]==0)) {
                 if ( (temps[4]==0)&&(poprT[4]==0) ) {
                     menu.findItem(R.id.id_poprTemp04).setVisible(false);
                     menu.findItem(R.id.id_poprTemp05).setVisible(false);
                 }
                 else {
                     mi.setTitle( mi.getTitle() + ", "+MainActivity.mDiv0(poprT[4]));
                     menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
                     menu.findItem(R.id.id_poprTemp05).setVisible(false);
                 }
             }
             else {
            	 mi.setTitle( mi.getTitle() + ", "+MainActivity.mDiv0(poprT[4]) + ", "+ MainActivity.mDiv0(poprT[5]));
            	 menu.findItem(R.id.id_poprTemp04).setTitle(MainActivity.mDiv0(poprT[4])).setVisible(true);
            	 menu.findItem(R.id.id_poprTemp05).setTitle(MainActivity.mDiv0(poprT[5])).setVisible(true);
            	}

		mi = menu.findItem(R.id.mLevel);
			mi.setTitle(String.format(getString(R.string.menuUroven),
					U_VODA,urv_VODA,U_UROVEN,urv_URV,U_GLV,urv_GLV)) ;
			menu.findItem(R.id.textVODA).setTitle(String.format(getString(R.string.menuUrvItem),U_VODA,urv_VODA));
			menu.findItem(R.id.textURV).setTitle(String.format(getString(R.string.menuUrvItem),U_UROVEN,urv_URV));
			menu.findItem(R.id.textGLV).setTitle(String.format(getString(R.string.menuUrvItem),U_GLV,urv_GLV));


			// The menu copies the start button's current text and enabled state set by
			// ProcessResult.
			mi = menu.findItem(R.id.buttonStart) ;
			mi.setTitle( btnStart.getText() ) ;
			mi.setEnabled( btnStart.isEnabled()) ;

	 return true;
	 }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if (isNecess > 0) {
			MainActivity.waitToast(context);
			return false;
		}

		// Ids shared with views are handled by onClickComm first; only the menu-only ids fall
		// through to the switch.
		if (onClickComm(item.getItemId())) return true;

		switch (item.getItemId()) {


		case R.id.id_Temp01:
			// Only regime 102 opens the target temperature dialog, but the item is reported as
			// handled either way.
			if (IspRegNeed==102)
			onClickComm(R.id.textTempNeed);
			return true;
		case R.id.id_Temp03:
			clickTempTSA(null);
			return true;
		case R.id.mRead:
			clickRead(null);
			return true;
		case R.id.mStop:
			clickStop(null);
			return true;
		case R.id.mSave:
			clickSaveProfile(null);
			return true;
		case R.id.mReadProfile:
			clickReadProfile(null);
			return true;
		case R.id.buttonExit:
			clickExit(null);
			return true;

			case R.id.mDesc:
				Toast.makeText(context,  StrProcessName.getText(), Toast.LENGTH_LONG).show();
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void TimerMethod()
	{
		//This method is called directly by the timer
		runOnUiThread(Timer_Tick);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    
	}

	/**
	 * StateNext 1 first sends a start sequence: the wanted regime to key 503, 0 to 502, key 426,
	 * and 1 to key 524 with time 2, separated by key 0 entries. Both paths then write StateNext to
	 * key 502 and 20 to key 507, each request sent in call order.
	 */
	public void toChangeState()
	{
	    if (StateNext == 1) {
            toStackValue(1, 0, 503, IspRegNeed, 3);
            toStackValue(0, 0, 0, 0, 1);

            toStackValue(1, 0, 502, 0, 3);
            toStackValue(0, 0, 0, 0, 1);
            toStackValue(1, 0, 426, 0, 3);
            toStackValue(1, 0, 524, 1, 2);
            toStackValue(0, 0, 0, 0, 1);

        }
        toStackValue(1, 0, 502, StateNext, 3);
        toStackValue(1, 0, 507, 20, 3);
        toStackValue(0, 0, 0, 0, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends key 1000, as the progress dialog's cancel button does, then stops the timer so no
		// more ticks post to this activity.
		toStackValue(0,0,1000,0,3);
    	
		if (myTimer!=null) myTimer.cancel();
	}

	@Override
	protected void onResume() {
		// Re-reads connection, polling and profile preferences so changes made elsewhere apply on
		// return; the port is parsed with MyValueI here rather than Integer.parseInt.
		super.onResume();
        ServerIP = sp.getString("LocalIP", "0.0.0.0").replace(",", ".").replace(" ", "");

		ServerPort = MainActivity.MyValueI(sp.getString("LocalPort", "80"));

        IDDevice = sp.getString("IDDevice", "0").trim();
        if (IDDevice.isEmpty()) IDDevice = "0";

        my_version = MainActivity.AndroidVersion;

        UseLocal = Integer.parseInt(sp.getString("UseLocal", "0"));
        if (UseLocal != 1 )
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency", "5"));
        else
            sync_frequency = MainActivity.MyValueI(sp.getString("sync_frequency_remote", "60"));

         outToast = sp.getBoolean("outToast", false);

        NumProfile = sp.getInt("Profile" +typeProfile, 0);
	}

	/**
	 * Packs the connection settings, the request (pr, index, key, value, time) and the current
	 * regime into an Intent for the service. createPendingResult with request code 1 lets the
	 * service answer into onActivityResult. Any exception is only printed, so a failed send is
	 * silent.
	 */
	public void toStackValue(int pr,int nPopr,int Key,int Value,int time)
	{
		try {
			Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
			PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);

			intent.putExtra("ServerIP", ServerIP);
			intent.putExtra("ServerPort", ServerPort);
			intent.putExtra("IDDevice", IDDevice);
			intent.putExtra("pr", pr);
			intent.putExtra("nPopr", nPopr);
			intent.putExtra("Key", Key);
			intent.putExtra("Value", Value);
			intent.putExtra("Time", time);
			intent.putExtra("IspReg", IspRegNeed);
			intent.putExtra("pendingIntent", pendingIntent);
	   	   
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   
	}

	/**
	 * Same as the overload above, plus a Profile string extra.
	 */
	public void toStackValue(int pr,int nPopr,int Key,int Value,int time, String Profile)
	{
		try {
			Intent intent = new Intent(this, HelloDistillerRemoteControlService.class);
			PendingIntent pendingIntent = createPendingResult(1, new Intent(), 0);

			intent.putExtra("ServerIP", ServerIP);
			intent.putExtra("ServerPort", ServerPort);
			intent.putExtra("IDDevice", IDDevice);
			intent.putExtra("pr", pr);
			intent.putExtra("nPopr", nPopr);
			intent.putExtra("Key", Key);
			intent.putExtra("Value", Value);
			intent.putExtra("Time", time);
			intent.putExtra("IspReg", IspRegNeed);
			intent.putExtra("Profile", Profile);

			intent.putExtra("pendingIntent", pendingIntent);

			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    public void SetupRead()
    {
        // In remote mode (UseLocal 1) nothing is requested unless IDDevice has exactly 10
        // characters; ProcessResult applies the same guard to answers.
        if ((UseLocal == 1 ) && ( IDDevice.length() != 10) ) return;

        // Each read is a separate request with pr 0; the comments name the value each key returns.
        toStackValue(0,0,510,0,3);  // read Version Android


        toStackValue(0,0,201,0,3);  // read Power
        toStackValue(0,0,246 ,0,3); // read AlarmMPX5010
        toStackValue(0,0,253,0,3);  // read P_MPX5010


        toStackValue(0,0,300,0,3);  // read popr T 1
        toStackValue(0,1,300,0,3);  // read popr T 2
        toStackValue(0,2,300,0,3);  // read popr T 3
        toStackValue(0,3,300,0,3);  // read popr T 4
        toStackValue(0,4,300,0,3);  // read popr T 5

        toStackValue(0,0,314,0,3);  // read PowerPhase 1
        toStackValue(0,1,314,0,3);  // read PowerPhase 2
        toStackValue(0,2,314,0,3);  // read PowerPhase 3

        toStackValue(0,0,315,0,3);  // read KtPhase 1
        toStackValue(0,1,315,0,3);  // read KtPhase 2
        toStackValue(0,2,315,0,3);  // read KtPhase 3

        toStackValue(0,0,309,0,3);  // read PIDTemp[0]
        toStackValue(0,1,309,0,3);  // read PIDTemp[1]
        toStackValue(0,2,309,0,3);  // read PIDTemp[2]

        toStackValue(0,0,249,0,3);  // read PIDTime
        toStackValue(0,0,405,0,3);  // read time2

        toStackValue(0,0,509,0,3);  // KtT

        toStackValue(0,0,205,0,3);  // Delta
        toStackValue(0,0,200,0,3);  // Temp Term


        toStackValue(0,0,229,0,3);  // PowerVarkaZerno
        toStackValue(0,0,226,0,3);  // BeepStateProcess
        toStackValue(0,0,285,0,3);  // Max Temp TSA


        toStackValue(0,0,412,0,3);  // get timer param

        toStackValue(0,0,413,0,3);  // get timer power param

        toStackValue(0,0,202,0,3);  // Power reg


        toStackValue(0,0,518,0,3);  // get Level VODA
    }
	
		protected void ProcessResult(Intent data)
		{
			// Answers are ignored under the same remote-mode ID rule as SetupRead.
			if ((UseLocal == 1 ) && ( IDDevice.length() != 10) ) return;

			try {

			      int noRead = data.getIntExtra("noRead", 0);
                // Only noRead values other than 0 and 2 count as received data, e.g. noRead 1
                // restarts the timer's silence count.
                if ((noRead !=0) && (noRead !=2)  ) timeNoGetData = 0; // reset the no-data timer

                AndroidKey = data.getIntExtra("AndroidKey", 0);
			      countStack = data.getIntExtra("countStack", 0);


				// A nonzero isNecess keeps the progress dialog up and blocks the click handlers.
				isNecess = data.getIntExtra("isNecess", 0);

				if (isNecess == 0)
					pd.dismiss();
				else
				{
					String Ttl ="";
					Ttl = getString(R.string.textWait2);
					// The bar shows completed items as max minus remaining: max 60 with countStack
					// 45 shows 15; countStack 80 first raises max to 80 and shows 0.
					if (countStack > pd.getMax ())
					{ pd.setMax (countStack) ;}
					pd.setProgress( pd.getMax ()-countStack);

					if (MainActivity.AndroidVersion != 0)
					{
						// With a known controller version the title names the key being processed
						// instead of the generic wait text.
						if (AndroidKey !=0) Ttl = MainActivity.getTextByAndroidKey(AndroidKey);
					}
					pd.setProgressNumberFormat (Ttl+"(%1$d/%2$d)");

					pd.show();
					}

				// Profile answers go straight to the profile list dialog with RESULT_OK as both
				// codes, and return before any state field or view is touched.
				if ( AndroidKey == 1001)
				{
					String curName = data.getStringExtra("Profile");
					getIntent(). putExtra("Profile" ,curName);
					dlgListProfile.onActivityResult( RESULT_OK , RESULT_OK, data);
					return;
				}


				// Current values are the defaults, so a reply missing an extra leaves that field
				// unchanged; nPopr and AndroidValue instead fall back to 0.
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
				U_MPX5010  = data.getIntExtra("U_MPX5010",  U_MPX5010);

                U_VODA  = data.getIntExtra("U_VODA",  U_VODA);
                U_UROVEN  = data.getIntExtra("U_UROVEN",  U_UROVEN);
                U_GLV  = data.getIntExtra("U_GLV",  U_GLV);

				Seconds = data.getIntExtra("Seconds", Seconds);
				nPopr = data.getIntExtra("nPopr", 0);
				AndroidValue = data.getIntExtra("AndroidValue", 0);

					// Each key stores AndroidValue in its field and also mirrors it into this
					// activity's Intent extras under the field's name.
					switch (AndroidKey) {
                        case 200:  { TempTerm = AndroidValue;
                             getIntent(). putExtra("TempTerm" ,TempTerm);
                            break;}
                  case 201: { Power = AndroidValue;
                         getIntent(). putExtra("Power" ,Power);
                        break;}

						case 221: { TempDeflBegDistil = AndroidValue;
							getIntent(). putExtra("TempDeflBegDistil" ,TempDeflBegDistil);
							break;}

                       case 202: { UstPowerReg = AndroidValue;
                            getIntent(). putExtra("UstPowerReg" ,UstPowerReg);
                        break;}

                        case 205: { Delta = AndroidValue;
                                    getIntent(). putExtra("Delta" ,Delta);
                                  break;}


                        // The char cast keeps only the low 16 bits, e.g. 65537 becomes 1.
                        case 226: { BeepStateProcess = (char) AndroidValue;
                                    getIntent(). putExtra("BeepStateProcess" ,BeepStateProcess);
                                   break;}
                        case 229: { PowerVarkaZerno = AndroidValue;
                                    getIntent(). putExtra("PowerVarkaZerno" ,PowerVarkaZerno);
                                   break;}
                        case 246: { AlarmMPX5010 = AndroidValue;
                                     getIntent(). putExtra("AlarmMPX5010" ,AlarmMPX5010);
                                     break;}

                        case 249: { PIDTime = AndroidValue;
                                    getIntent(). putExtra("PIDTime" ,PIDTime);
                                    break;}

                        case 253: { P_MPX5010 = AndroidValue;
                                    getIntent(). putExtra("P_MPX5010" ,P_MPX5010);
                                   break;}
                        case 285: { MAX_TEMP_TSA = AndroidValue;
                            if ( my_version <5026) MAX_TEMP_TSA = 650;
                            getIntent(). putExtra("MAX_TEMP_TSA" ,MAX_TEMP_TSA);
                            break;}

						case 283: {
									ProcCorrPress1 = AndroidValue;
									getIntent(). putExtra("ProcCorrPress1" ,ProcCorrPress1);
									break;}
						case 284: {
									ProcCorrPress2 = AndroidValue;
									getIntent(). putExtra("ProcCorrPress2" ,ProcCorrPress2);
										break;}


						case 300: {
									// Indices 0 to 4 map to slots 1 to 5; the extra is written
									// even for an out-of-range index.
									if (nPopr>=0 && nPopr <= 4) poprT[nPopr +1] = AndroidValue;
									getIntent(). putExtra("poprT" +nPopr ,AndroidValue);
								  break;}


						case 309: {
									// An nPopr outside 0 to 2 throws here; the catch at the end
									// then skips all the view updates below.
									PIDTemp[nPopr ] = AndroidValue;
									getIntent(). putExtra("PIDTemp" +nPopr ,PIDTemp[nPopr ]);
								   break;}
						case 314: { 
									if (nPopr>=0 && nPopr <= 2) PowerPhase[nPopr ] = AndroidValue;
									getIntent(). putExtra("PowerPhase" +nPopr ,PowerPhase[nPopr ]);
								   break;}
						case 315: { 
									if (nPopr>=0 && nPopr <= 2) KtPhase[nPopr ] = AndroidValue;
									getIntent(). putExtra("KtPhase" +nPopr ,KtPhase[nPopr ]);
								   break;}
						case 405: {  
									time2 = AndroidValue;
									getIntent(). putExtra("time2" ,time2);
								   break;}
						// Key 408 is not stored; the value and index are forwarded to the TEN
						// dialog with result code 102.
						case 408: {  

									Intent intent = new Intent();
									intent.putExtra("PowerTEN",AndroidValue);
									intent.putExtra("nPopr",nPopr);
									dlgNastrTEN.onActivityResult(dlgNastrTEN.getTargetRequestCode(), 102, intent);
								   break;}
						case 509: {  
									KtT = AndroidValue;
									getIntent(). putExtra("KtT" ,KtT);
								   break;}
                        // Also updates MainActivity's static AndroidVersion, which the progress
                        // title and other screens read; my_version feeds the key 285 check.
                        case 510: {  // ANDROID VERSION
                            my_version = AndroidValue;
                            if (MainActivity.AndroidVersion != my_version)
                            {
                                MainActivity.AndroidVersion = my_version;
                            }
                            break;
                        }
                        case 517: { urv_GLV = AndroidValue;
                            getIntent(). putExtra("urv_GLV" ,urv_GLV);
                            break;
                        }
                        case 518: { urv_VODA = AndroidValue;
                            getIntent(). putExtra("urv_VODA" ,urv_VODA);
                            break;
                        }
                        case 519: { urv_URV = AndroidValue;
                            getIntent(). putExtra("urv_URV" ,urv_URV);
                            break;
                        }
						case 412: { timerMinute = AndroidValue;
							getIntent(). putExtra("timerMinute" ,timerMinute);
							break;
						}
                    case 413: { PowerMinute = AndroidValue;
                        getIntent(). putExtra("PowerMinute" ,PowerMinute);
                        break;
                    }

					} // switch

			  // Every answer other than 1001 redraws all views, whatever key it carried.
			  displayPause();
			  
			  StrPower.setText("/"+Power+"W");
			  textPowerBeer.setText(Integer.toString( UstPower ));  
		      textTemp[1].setText(MainActivity.mDiv( temps[1])); 
		      textTemp[2].setText(MainActivity.mDiv( temps[2])); 
		      textTemp[3].setText(MainActivity.mDiv( temps[3])); 
			  textTemp[4].setText(MainActivity.mDiv( temps[4])); 
			  textTemp[5].setText(MainActivity.mDiv( temps[5])); 
			  
			  if (temps[4] == 0 )
				  textTemp[4].setVisibility(View.INVISIBLE);
			  else
				  textTemp[4].setVisibility(View.VISIBLE);
			  if (temps[5] == 0 )
				  textTemp[5].setVisibility(View.INVISIBLE);
			  else
				  textTemp[5].setVisibility(View.VISIBLE);
			  
		      textTempNeed .setText( "/"+MainActivity.mDiv( TempTerm)); 
			  textDelta .setText( "( d "+MainActivity.mDiv( Delta)+")");

			  // Shown with one decimal, e.g. 123 gives 12.3, the separator following the default
			  // locale.
			  StrPress.setText(String.format("%.1f",U_MPX5010/10.0));
			  StrPressAlarm.setText(String.format(getString(R.string.textSlash1fmm),AlarmMPX5010/10.0));

			  textVODA .setText( MainActivity.MyFormat(U_VODA ,0 ));
			  // Whole minutes, e.g. 754 seconds gives 12; forced to 0 while the process is idle
			  // (state 0).
			  int cntMinute = Seconds/60;
			  if  (StateMachine == 0) cntMinute = 0;
			  textTimeRun.setText( getString(R.string.textTimerMinute) + ": "+cntMinute +
                      " / "+String.format(getString(R.string.textNMin),timerMinute));

			  // Target temperature and delta are shown only for regime 102, the run timer only for
			  // 115.
			  if (IspRegNeed !=102) {
				  textTempNeed.setVisibility(View.INVISIBLE);
				  textDelta.setVisibility(View.INVISIBLE);
			  }
			  else {
				  textTempNeed.setVisibility(View.VISIBLE);
				  textDelta.setVisibility(View.VISIBLE);
			  }


			  if (IspRegNeed !=115) {
				  textTimeRun.setVisibility(View.INVISIBLE);
			  }
			  else {
				  textTimeRun.setVisibility(View.VISIBLE);
			  }

			  textPowerBeer.setVisibility(View.VISIBLE);
			  StrPower.setVisibility(View.VISIBLE);

			  StrTempTSA.setText( "/"+MainActivity.mDiv( MAX_TEMP_TSA)); 
			  // The text is reset first; states 0 and 100 enable the button, states 1 to 3 disable
			  // it, and any other state keeps its previous enabled flag.
			  btnStart.setText(R.string.textStartBeer);

			  if (StateMachine == 0) {
				  btnStart.setText(R.string.textStartBeer);
				  btnStart.setEnabled(true);
				  StrProcessName.setText(R.string.textProcessNoStarted);
			  }
			  if (StateMachine == 100) {
				  btnStart.setText(R.string.textStartBeer);
				  btnStart.setEnabled(true);
				  StrProcessName.setText(R.string.textProcessEnd);
			  }

			  if (StateMachine == 3) {
				  btnStart.setEnabled(false);
				  // State 3 shows the target minus the delta, e.g. TempTerm 650 and Delta 20 show
				  // the value for 630.
				  StrProcessName.setText(IspRegName+": "+ getString(R.string.textNagrTermoStop) + MainActivity.mDiv(TempTerm-Delta));
			  }
			  if (StateMachine == 2) {
				  if (IspRegNeed ==102)
				  StrProcessName.setText(IspRegName + ": "+getString(R.string.textNagrTermo)+ MainActivity.mDiv(TempTerm));
				  else StrProcessName.setText(getString(R.string.textProcessProcessed)+": "+ IspRegName);
				  btnStart.setEnabled(false);
			  }
			  if (StateMachine == 1) {
				  btnStart.setEnabled(false);
				  StrProcessName.setText(getString(R.string.textProcessProcessed)+": " + IspRegName);
			  }


			  digital_clock.setText(MainActivity.timeFromSeconds(Seconds));

					// When the controller runs another regime and is neither idle nor finished,
					// starting is blocked and the label names this screen's regime.
					if  (IspReg != IspRegNeed){
						if  ((StateMachine == 0)||(StateMachine == 100))
						{}
						else {
							btnStart.setEnabled(false);
							String lblTxt = String.format(getString(R.string.textNoCurrProccess), IspRegName);
							StrProcessName.setText(lblTxt);
						}}

		        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2  ) invalidateOptionsMenu();

			} catch (Exception e) {
				  e.printStackTrace();
			  }
			
		}

	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {

   	   // Only result code 200 is processed; the request code is not checked.
   	   if (resultCode == 200) { 
   		ProcessResult(data);
   	   	 
   	   }
   	   
   	  super.onActivityResult(requestCode, resultCode, data);
      }

	
	public void okClickedI(Intent data)
	{
		// Forwards only once the PID dialog has been shown, i.e. has a tag.
		if (dlgEditPID.getTag()!=null) dlgEditPID.onActivityResult( 102 ,102, data);
	}
		
	
	public void okClicked(String StrInput)
	{ 
		// The dialog text must be an integer; parseInt throws otherwise and nothing is sent.
		int intPower =  Integer.parseInt(StrInput);
	    NeedAndroidValue = intPower;
           // For key 221 with a negative current value the sign is flipped, e.g. input 5 with
           // TempDeflBegDistil -3 sends -5.
           if  ((NeedAndroidKey == 221)&&(TempDeflBegDistil <0) ) NeedAndroidValue = -intPower ;
	    // Writes the value, sends a key 0 entry with time 1, then reads key 414 so the screen
	    // refreshes afterwards.
	    toStackValue(1,NeednPopr,NeedAndroidKey,NeedAndroidValue,3);
		toStackValue(0,0,0,0,1);
		toStackValue(0,0,414,0,3);
		displayPause();
	}
		
	public void clickPoprMPX5010(View view) {
			if (isNecess > 0) {
				MainActivity.waitToast(context);
				return;
			}
			NeedAndroidKey = 253;
			NeednPopr = 0;
			MainActivity.ShowDialog( this.getFragmentManager(), dlg1,
					getString(R.string.textPopravkaPress) + P_MPX5010 + ";0.1;10;-780;780");
		}
		
	public void onClickPressAlarm(View view)
	{
		if (isNecess > 0) {
			MainActivity.waitToast(context);
			return;
		}

			NeedAndroidKey = 246;
			NeednPopr = 0;
			MainActivity.ShowDialog( this.getFragmentManager(), dlg1,
					getString(R.string.textMaxPressure) + AlarmMPX5010 + ";0.1;10;0;3000");
		} 
		
	public void  onClickStart()
   {			
	   // From idle (0) or finished (100) the confirmation starts the regime with StateNext 1; in
	   // any other state it ends it with StateNext 100.
	   if ((StateMachine == 0)||(StateMachine == 100)) {
		   message = getString(R.string.textStartingQuestion) + IspRegName +" ?";
		   StateNext = 1; }
	   else {
		   message = getString(R.string.textToEndProsess);
		   StateNext = 100;

	   }
		  ad.setMessage(message); 
		  ad.show();
   }
		
   public void okClickedPower(int nt0, int ntPrg,  int nt1,int nt2, int Kt0,int Kt1,int Kt2)
    {

					// Local fields change at once, before the controller confirms; then the three
					// phase powers go to key 314, the three Kt values to 315 and Power to 201.
					PowerPhase[0] =  nt0;
					PowerPhase[1] =  nt1;
					PowerPhase[2] =  nt2;
					
					KtPhase[0] =  Kt0;
					KtPhase[1] =  Kt1;
					KtPhase[2] =  Kt2;
					Power = ntPrg;
					toStackValue(1, 0, 314, PowerPhase[0] , 3);
					toStackValue(1, 1, 314, PowerPhase[1] , 3);
					toStackValue(1, 2, 314, PowerPhase[2] , 3);

                    toStackValue(1, 0, 315, KtPhase[0] , 3);
                    toStackValue(1, 1, 315, KtPhase[1] , 3);
                    toStackValue(1, 2, 315, KtPhase[2] , 3);

                    toStackValue(1, 0, 201, Power , 3);

    }
   
   
    public void clickExit(View view)
    {
		try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
	} 
    
    public void clickRead(View view)
    { 
        SetupRead();

    } 
    
    public void clickStop(View view)
    {
		if (isNecess > 0) {
			MainActivity.waitToast(context);
			return;
		}
    	
		// Always targets state 100, whatever the current state; the confirmation dialog's yes
		// button applies it.
		StateNext = 100;

		ad.setMessage(getString(R.string.textEmergencyStop)); 
	   ad.show(); 
    	 
    }
    
    
  
    public void okClickedPID(int ktT, int T1, int T2,int T3,int PIDT,int PVarkaVaryna,char StateBeep)
    {
   	 PIDTemp[0]  =  T1;
   	 PIDTemp[1]  =  T2;
   	 PIDTemp[2]  =  T3;
      // The dialog value is multiplied by 10 before sending, e.g. 3 is sent as 30 to key 509.
      KtT = 10*ktT ;
      PIDTime =  PIDT;
	   PowerVarkaZerno = PVarkaVaryna;
      BeepStateProcess = StateBeep;
      toStackValue(1, 0, 226, BeepStateProcess , 3);
   	  toStackValue(1, 0, 309, PIDTemp[0] , 3);
   	  toStackValue(1, 1, 309, PIDTemp[1] , 3);
   	  toStackValue(1, 2, 309, PIDTemp[2] , 3);

   	  toStackValue(1, 0, 249, PIDTime  , 3);
	   toStackValue(1, 0, 229, PowerVarkaZerno , 3);

	   toStackValue(1, 0, 509, KtT  , 3);
    }

    public void clickSaveProfile(View view)
    {
        // Passes data to the profile list dialog through this activity's Intent extras: PrEdit 1
        // means save, with the current settings encoded by CodeProfile.
        getIntent(). putExtra("PrProfile" ,typeProfile);
        getIntent(). putExtra("PrEdit" ,1);
        getIntent(). putExtra("NumProfile" ,NumProfile);
        getIntent(). putExtra("StringRecept" , CodeProfile());

        MainActivity.ShowDialog(this.getFragmentManager(),
                dlgListProfile ,typeProfile +";1;" + NumProfile);

    }

    public void clickReadProfile(View view)
    {
        // PrEdit 0 with an empty recipe string asks the list dialog to pick a profile for loading.
        getIntent(). putExtra("PrProfile" ,typeProfile);
        getIntent(). putExtra("PrEdit" , 0);
        getIntent(). putExtra("NumProfile" ,NumProfile);
        getIntent(). putExtra("StringRecept" ,"");
        MainActivity.ShowDialog(this.getFragmentManager(),
                dlgListProfile ,typeProfile +"HLDr;0;" + NumProfile);
    }

/**
 * Produces 20 semicolon-separated fields; the order must match DecodeProfile, which reads them
 * from index 1 onward.
 */
public String CodeProfile() {
        String RecCod = Power+"";
        RecCod += ";"+poprT[1];
        RecCod += ";"+poprT[3];

        RecCod += ";"+PowerPhase[0];
        RecCod += ";"+PIDTemp[0] ;
        RecCod += ";"+PIDTemp[1];
        RecCod += ";"+PIDTemp[2];
        RecCod += ";"+PIDTime;
        RecCod += ";"+PowerVarkaZerno;
        RecCod += ";"+UstPowerReg;
        RecCod += ";"+TempKipenZator;

        RecCod += ";"+TimeOSHZator;
        RecCod += ";"+TempDeflBegDistil;

        RecCod += ";"+PowerPhase[1];
        RecCod += ";"+PowerPhase[2];

        RecCod += ";"+KtPhase[0];
        RecCod += ";"+KtPhase[1];
        RecCod += ";"+KtPhase[2];
		RecCod += ";"+timerMinute;
        RecCod += ";"+PowerMinute;

        return RecCod;
    }

public  void DecodeProfile(String RecCod)
{
    try {
        String[] aRecCod;

        // Index 0 is skipped, so the string must start with one leading field, e.g.
        // "name;3000;..." sets Power to 3000. A string with fewer than 21 fields throws here;
        // fields parsed before that keep their new values, but nothing is sent, since all writes
        // come after parsing.
        aRecCod = RecCod.split(";");
        Power = MainActivity.MyValueI(aRecCod[1]);

        poprT[1] = MainActivity.MyValueI(aRecCod[2]);
        poprT[3] = MainActivity.MyValueI(aRecCod[3]);

        PowerPhase[0] = MainActivity.MyValueI(aRecCod[4]);
        PIDTemp[0] = MainActivity.MyValueI(aRecCod[5]);
        PIDTemp[1] = MainActivity.MyValueI(aRecCod[6]);
        PIDTemp[2] = MainActivity.MyValueI(aRecCod[7]);
        PIDTime = MainActivity.MyValueI(aRecCod[8]);
        PowerVarkaZerno = MainActivity.MyValueI(aRecCod[9]);
        UstPowerReg = MainActivity.MyValueI(aRecCod[10]);
        TempKipenZator = MainActivity.MyValueI(aRecCod[11]);

        TimeOSHZator = MainActivity.MyValueI(aRecCod[12]);
        TempDeflBegDistil = MainActivity.MyValueI(aRecCod[13]);

        PowerPhase[1] = MainActivity.MyValueI(aRecCod[14]);
        PowerPhase[2] = MainActivity.MyValueI(aRecCod[15]);
        KtPhase[0] = MainActivity.MyValueI(aRecCod[16]);
        KtPhase[1] = MainActivity.MyValueI(aRecCod[17]);
        KtPhase[2] = MainActivity.MyValueI(aRecCod[18]);
		timerMinute = MainActivity.MyValueI(aRecCod[19]);
        PowerMinute = MainActivity.MyValueI(aRecCod[20]);



        toStackValue(1, 0, 201, Power , 3);
        // Correction slots 1 and 3 are written with indices 0 and 2, matching the slot n+1 mapping
        // used in ProcessResult.
        toStackValue(1, 0, 300, poprT[1] , 3);
        toStackValue(1, 2, 300, poprT[3] , 3);

        toStackValue(1, 0, 314, PowerPhase[0] , 3);

        toStackValue(1, 0, 309, PIDTemp[0] , 3);
        toStackValue(1, 1, 309, PIDTemp[1] , 3);
        toStackValue(1, 2, 309, PIDTemp[2] , 3);

        toStackValue(1, 0, 249, PIDTime  , 3);
        toStackValue(1, 0, 229, PowerVarkaZerno , 3);
        toStackValue(1, 0, 202, UstPowerReg , 3);
        toStackValue(1, 0, 512, TempKipenZator , 3);

        toStackValue(1, 0, 513, TimeOSHZator , 3);
        toStackValue(1, 0, 221, TempDeflBegDistil , 3);

        toStackValue(1, 1, 314, PowerPhase[1] , 3);
        toStackValue(1, 2, 314, PowerPhase[2] , 3);

        toStackValue(1, 0, 315, KtPhase[0] , 3);
        toStackValue(1, 1, 315, KtPhase[1] , 3);
        toStackValue(1, 2, 315, KtPhase[2] , 3);
		toStackValue(1, 0, 412, timerMinute , 3);
        toStackValue(1, 0, 413, PowerMinute , 3);



    } catch (Exception e) {
        e.printStackTrace();
    }

}

    public void  okSelProfile(int NumProfileSel, String RecCod, String Name)
    {
        // Applies the chosen profile to the controller, then remembers its number and name for
        // this profile family; commit writes synchronously.
        NumProfile = NumProfileSel;
        textProfile.setText(String.format(getString(R.string.textProfilePp), Name));
        textProfile.setHint(textProfile.getText());
        try {
            DecodeProfile(RecCod);
            ed = sp.edit();
            ed.putInt("Profile" +typeProfile, NumProfile);
            ed.putString("ProfileNameS" +typeProfile, Name);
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
			MainActivity.ShowDialog(getFragmentManager(), dlg1,
					getString(R.string.textMaxTempTSA) + ";" + MAX_TEMP_TSA + ";0.1;10;25;125");
	}  


        
    public void okSaveProfile(int NumProfileSel, String RecCod, String Name) {

        // Only records which profile was saved; unlike okSelProfile it sends nothing to the
        // controller.
        NumProfile = NumProfileSel;
        textProfile.setText(String.format(getString(R.string.textProfilePp),Name));
        textProfile.setHint(textProfile.getText());
        try {

            ed = sp.edit();
            ed.putInt("Profile" +typeProfile, NumProfile);
            ed.putString("ProfileNameS" +typeProfile, Name);

            ed.commit();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String GetNameProfile(int NumProfile) {
        int CountProfile;
        String  Profile0 ,Profile1;
        String  ProfileNameS = getString(R.string.textNotSelected);
        // A negative number returns the last stored name for this family.
        if (NumProfile < 0) return sp.getString("ProfileNameS" +typeProfile, getString(R.string.textNotSelected));

        CountProfile = sp.getInt("CountProfile"+typeProfile, 0);

        // Entries are stored under the family plus a two-digit index, e.g. TERM03. Padding with
        // four empty fields keeps the split non-empty, and the name is the first field's text
        // before any tilde. A number at or beyond CountProfile returns the not-selected text.
        for(int i=0;i< CountProfile;i++)  {
            Profile0 =  sp.getString( typeProfile+ (String.format("%02d", i)), "0");
            Profile1 = Profile0 + ";0;0;0;0";
            String[] aRecepts;
            aRecepts = Profile1.split(";");

            // the profile name is the part of the first field before "~"
            if (i==NumProfile) ProfileNameS = aRecepts[0].split("~")[0];
        }
        return ProfileNameS;
    }

	/**
	 * Empty here, so the calls in onCreate, okClicked and ProcessResult do nothing in this class.
	 */
	protected void displayPause() {}

}
