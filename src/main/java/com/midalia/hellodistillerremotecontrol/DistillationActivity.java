/*
 * Drives distillation processes 104, 105 and 110 on the fractional-distillation screen it extends.
 * SetupRead queues one read per entry of KEYS. ProcessResult stores each reply in kv under its key
 * plus 10000 per slot. That map fills the PID dialog and is the source of profiles: CodeProfile
 * joins its first NP values and DecodeProfile writes them back. Draw-off and next-stage commands
 * are written here as direct key writes; every other state change goes to the parent.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;

/**
 * Distillation 104, heads 105 and steam distillation 110. The screen, polling, menu, start/stop,
 * set-point dialogs and profiles are those of DistillationActivFrac, run on activity_distillation
 * (same view ids); only the fraction logic of process 117 is replaced.
 */
public class DistillationActivity extends DistillationActivFrac {
    /**
     * Keys read by SetupRead, plus 10000 per slot nPopr (10300 is key 300, slot 1). The first NP
     * make up a local profile.
     */
    static final int[] KEYS = {201, 246, 221, 253, 300, 10300, 20300, 314, 10314, 20314, 315, 10315,
            20315, 206, 207, 208, 219, 220, 517, 518, 519, 231, 283, 284, 285, 309, 10309, 20309, 249,
            229, 509, 30300, 40300, 247, 302, 3021, 416, 427, 226, 418, 439, 277};
    /**
     * KEYS has 42 entries, so entries 0 to 30 (201 through 509) go into profiles. The rest, from
     * 30300 on, are read but never saved.
     */
    static final int NP = 31;
    /** Last value the device reported per key and slot, as in KEYS. */
    final SparseIntArray kv = new SparseIntArray();
    /**
     * Created in onCreate; okClickedI passes results to it only while its tag is set.
     */
    public DialogFragment dlgEditPID;

    {
        // Runs at construction, so these values are in place before any lifecycle method, the
        // parent's onCreate included.
        typeProfile = "Dist";
        layoutId = R.layout.activity_distillation;
        rootId = R.id.linDistillation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dlgEditPID = new CustomDialogEditPID();
        // setBack reads the inherited sp and view, so it runs after super.onCreate.
        setTitle(IspRegName);
        setBack();
    }

    void setBack() {
        boolean dark = sp.getBoolean("dark_mode", false);
        // The mixer picture appears only for process 104 with tempP[0] above zero; dark_mode picks
        // the second variant of either picture.
        view.setBackgroundResource(IspRegNeed == 104 && tempP[0] > 0
                ? (dark ? R.drawable.distillationmixer2 : R.drawable.distillationmixer1)
                : (dark ? R.drawable.distillation2 : R.drawable.distillation1));
    }

    @Override
    public void SetupRead() {
        // On a local connection, reads are skipped unless IDDevice is exactly 10 characters long.
        if (UseLocal == 1 && IDDevice.length() != 10) return;
        TimeDop1 = 0;
        toStackValue(0, 0, 510, 0, 5);
        // Splits each entry back into slot and key: 30300 gives slot 3, key 300.
        for (int k : KEYS) toStackValue(0, k / 10000, k % 10000, 0, 3);
    }

    @Override
    protected void ProcessResult(Intent intent) {
        super.ProcessResult(intent);
        // Uses the same encoding as KEYS, so a reply for key 309 in slot 1 lands at 10309.
        kv.put(AndroidKey + nPopr * 10000, AndroidValue);
        if (AndroidKey == 302) setBack();
        // While the required process is in draw-off, every reply refreshes the end-temperature
        // texts.
        if (StateMachine == 3 && IspReg == IspRegNeed) {
            StrEndDistill.setText("/" + MainActivity.mDiv(tempEndDistill));
            StrProcessName.setText(IspRegName + getString(R.string.textDistillation7) + MainActivity.mDiv(tempEndDistill));
        }
    }

    /** Start (1) and stop (100) as the sibling; draw-off (3) and the next stage (4) without fractions. */
    @Override
    public void toChangeState() {
        if (StateNext != 3 && StateNext != 4) {
            super.toChangeState();
            return;
        }
        // 416 gets the current Seconds and 502 the target state; a draw-off additionally zeroes
        // slot 34 of 505 and key 434, then sets 433 to 2000.
        toStackValue(1, 0, 416, Seconds, 3);
        toStackValue(1, 0, 502, StateNext, 3);
        toStackValue(1, 0, 507, 20, 3);
        if (StateNext == 3) {
            toStackValue(1, 34, 505, 0, 3);
            toStackValue(1, 0, 434, 0, 3);
            toStackValue(1, 0, 433, 2000, 3);
        }
    }

    /** Outside heat-up (state 2) edits the end temperature of the process. */
    @Override
    public void onClickTempEndDistill(View v) {
        // While a request is pending, or during heat-up, the parent's handling applies.
        if (isNecess > 0 || StateMachine == 2) {
            super.onClickTempEndDistill(v);
            return;
        }
        // Process 104 keeps its end temperature in key 206; 105 and 110 use 208.
        NeedAndroidKey = IspRegNeed == 104 ? 206 : 208;
        NeednPopr = 0;
        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.tempOkonDistillTzp) + tempEndDistill + ";0.1;10;0;125");
    }

    @Override
    public void okClickedMixer(int ust, int ust1, int ust2, boolean flC, boolean flCn) {
        super.okClickedMixer(ust, ust1, ust2, flC, flCn);
        setBack();
    }

    @Override
    public void okClickedI(Intent intent) {
        super.okClickedI(intent);
        if (dlgEditPID.getTag() != null) dlgEditPID.onActivityResult(102, 102, intent);
    }

    public void InputPID(View v) {
        if (isNecess > 0) {
            MainActivity.waitToast(context);
            return;
        }
        // The first field is the set power as a whole percent: 1500 of 3000 gives 50. A Power of 0
        // yields 100 and avoids dividing by zero.
        MainActivity.ShowDialog(getFragmentManager(), dlgEditPID, (Power != 0 ? 100 * UstPower / Power : 100)
                + ";" + kv.get(309) + ";" + kv.get(10309) + ";" + kv.get(20309) + ";" + kv.get(249)
                + ";" + kv.get(229) + ";" + BeepStateProcess);
    }

    public void okClickedPID(int ktPr, int pid0, int pid1, int pid2, int pidT, int power, char sound) {
        BeepStateProcess = sound;
        // Pairs of key and value. The sound char is sent as its code, and 509 gets ktPr times ten.
        int[] w = {226, sound, 309, pid0, 10309, pid1, 20309, pid2, 249, pidT, 229, power, 509, 10 * ktPr};
        // i steps by two over the pairs; 10309 becomes slot 1, key 309.
        for (int i = 0; i < w.length; i += 2) toStackValue(1, w[i] / 10000, w[i] % 10000, w[i + 1], 3);
    }

    @Override
    public String CodeProfile() {
        String s = "" + kv.get(KEYS[0]);
        // Keys never reported read as 0 from the SparseIntArray, so a profile always has NP
        // fields.
        for (int i = 1; i < NP; i++) s += ";" + kv.get(KEYS[i]);
        return s;
    }

    /** Field 0 is the profile name. A short list throws before anything is written. */
    @Override
    public void DecodeProfile(String sList) {
        try {
            String[] p = sList.split(";");
            int[] v = new int[NP];
            // Reads fields 1 to NP, which takes NP + 1 fields in all. All values are parsed before
            // any write.
            for (int i = 0; i < NP; i++) v[i] = MainActivity.MyValueI(p[i + 1]);
            for (int i = 0; i < NP; i++) {
                // kv is updated at once, so a CodeProfile call before the device echoes already
                // sees the loaded values.
                kv.put(KEYS[i], v[i]);
                toStackValue(1, KEYS[i] / 10000, KEYS[i] % 10000, v[i], 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
