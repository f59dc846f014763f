/*
 * Shows a dialog that lists saved profiles for the key prefix PrProfile. The user can either pick
 * a profile (PrEdit 0) or store the host's current settings under an existing or new name (PrEdit
 * nonzero). Local profiles live in the default SharedPreferences as "name~local~common;value"
 * strings, and remote ones arrive as one delimited string through onActivityResult. loadRecept
 * fills LocalProfiles from storage; loadProfiles then merges it with RemoteProfiles, under the
 * name filter and checkboxes, into profiles and its parallel display list names. Saves and server
 * requests go to the host activity through toStackValue with code 1001, and the three profile
 * lists are static, so every instance shares them.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is its own positive-button listener; the negative button has no listener and only
 * closes the dialog.
 */
public class CustomListProfile extends  DialogFragment implements  DialogInterface.OnClickListener {
    /**
     * Root of the inflated input_list layout; every view below is looked up from it, so it must be
     * set before the lookups in onCreateDialog.
     */
    private View form = null;
    /**
     * Index to preselect when the dialog opens, read from the NumProfile extra; an index outside
     * 0..profiles.size()-1 preselects nothing.
     */
    public int numRecept;
    EditText editText;
    CheckBox checkBoxLocal;
    CheckBox checkBoxServer;
    CheckBox checkBoxCommon;
    SharedPreferences sp;
    String myTag;
    public SharedPreferences.Editor ed;
    ArrayAdapter<String> adapter;
    ListView listView;
    /**
     * Display strings built by GetNameProfile, kept index-for-index with profiles; the adapter
     * wraps this list itself, so each change needs notifyDataSetChanged.
     */
    public ArrayList<String> names = new ArrayList();
    /**
     * Key prefix for the stored records and the first field of every string sent to the host.
     */
    String PrProfile;
    /**
     * 0 is select mode; the listeners and layout test it against 0, while loadProfiles and onClick
     * test it against 1.
     */
    int PrEdit;
    Button buttonAdd;
    Button buttonDelete;
    Button buttonReName;
    double ValueAdd;
    double ValueDivide;
    double ValueMax = 0.0;
    double ValueMin = 0.0;

    /**
     * Entries now shown. Local entries are the same objects held in LocalProfiles, so edits to
     * them reach the stored set; remote entries are copies made by loadProfiles.
     */
    public static ArrayList<profile> profiles = new ArrayList<profile>();
    /**
     * In-memory copy of the stored records, rebuilt by loadRecept and extended by buttonAdd.
     */
    public static ArrayList<profile> LocalProfiles = new ArrayList<profile>();
    /**
     * Entries parsed from the last RESULT_OK; cleared when a dialog is created, so the list starts
     * with local entries only.
     */
    public static ArrayList<profile> RemoteProfiles = new ArrayList<profile>();

    public String NameParam;
    /**
     * In edit mode, the value to store, read from the StringRecept extra; in select mode, onClick
     * overwrites it with "name;value" of the chosen entry.
     */
    String StringRecept="";



    /**
     * One profile entry. In the list code, Local 0 means kept on the device and 1 means on the
     * server, Common 1 marks a shared entry, and Owner 0 marks a remote entry listed after the "1"
     * marker segment. ID is 0 for entries built from storage or by buttonAdd.
     */
    public static class profile{
        public String Name, Value;
        public int Local,Common,CountLoad,Owner,ID;
        public profile (String nName,String nValue,int nLocal,int nCommon,int nCountLoad,int nOwner,int nID)
        {
            Name=nName;
            Value=nValue;
            Local=nLocal;
            Common=nCommon;
            CountLoad=nCountLoad;
            Owner=nOwner;
            ID=nID;
        }
    }


    /**
     * Forwards a request to the host by matching class-name text in the activity's toString; if no
     * listed name matches, the call does nothing. NP selects the operation: this code sends 0 to
     * request a list, 1 to save, 2 on a server-to-local move, 3 to rename and 4 on selecting a
     * remote entry.
     */
    public void toStackValue (int NP,int adr,int code,int r,int nlen,String s) {
        String ty=getActivity().toString().toUpperCase(Locale.ROOT);
        if(ty.contains("DISTILLATIONACTIVITY"))((DistillationActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("RECTIFICATIONACTIVITY"))((RectificationActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("DISTILLATIONACTIVFRAC"))((DistillationActivFrac) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("NBKACTIVITY"))((NBKActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("HLDACTIVITY"))((HLDActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("BEERACTIVITY"))((BeerActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
        if(ty.contains("POWERTERMACTIVITY"))((PowerTermActivity) getActivity()).toStackValue( NP, adr,code,r,nlen,s);
    }

    /**
     * Builds the list label. For example, Name "Mash", Local 1, Owner 1, Common 1 and a
     * 10-character Value gives "Mash/" + TextServer + "/" + TextCommon. With Owner 0 and CountLoad
     * 3, "(3)" follows the common label instead of the server label. A Value under 4 characters
     * adds textEmpty.
     */
    public String GetNameProfile(profile prof)
    {
        String ret=prof.Name;
        if(prof.Local==1&&prof.Owner==1)ret=ret+"/"+getString(R.string.TextServer);
        if(prof.Common==1)
        {
            ret=ret+"/"+getString(R.string.TextCommon);
            if(prof.Owner==0) ret=ret+"("+prof.CountLoad+")";
        }
        if(prof.Value.length()<4)ret=ret+getString(R.string.textEmpty);
        return ret;
    }

    public interface OnLinkItemSelectedListener
    {
        public void onItemSelected(String link);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    // Expects a "Profile" extra of segments joined by "~~~". Segment 0 is skipped,
                    // so a lone segment leaves RemoteProfiles unchanged.
                    String[] resU = data.getStringExtra("Profile").split("~~~");
                    if (resU.length > 1) {
                        RemoteProfiles.clear();
                        // Segments before a segment equal to "1" count as owned (Owner 1), and all
                        // later ones as foreign (Owner 0).
                        int aowner=1;
                        for(int i=1;i<resU.length;i++)
                        {
                            try {
                                if(resU[i].equals("1"))aowner=0;
                                // Segments of 10 characters or fewer hold no entry and are
                                // skipped; a segment that fails to parse is skipped on its own by
                                // the inner catch.
                                if(resU[i].length()>10) {
                                    String[] pr = resU[i].split("~~");
                                    int aid = Integer.parseInt(pr[0]);
                                    int aload = Integer.parseInt(pr[1]);
                                    // Appending "~0~0" keeps indexes 1 and 2 present when the
                                    // header lacks them. Example: "7~~3~~Mash~1~1;a;b" gives ID 7
                                    // and load 3. Its third part "Mash~1~1;a;b" splits into
                                    // "Mash", "1", "1;a;b", ...
                                    pr = (pr[2]+"~0~0").split("~");
                                    String aname = pr[0];
                                    String alocal = pr[1];
                                    // Only the first character is kept, because in the example the
                                    // common field still carries the ";a;b" tail.
                                    String acommon = pr[2].substring(0, 1);
                                    // The value is every ";" field after the first, each followed
                                    // by ";", so the example yields "a;b;".
                                    String[] rz = resU[i].split(";");
                                    String avalue = "";
                                    for (int ik = 1; ik < rz.length; ik++) avalue += rz[ik] + ";";
                                    RemoteProfiles.add(new profile(aname, avalue, Integer.parseInt(alocal), Integer.parseInt(acommon), aload, aowner,aid));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Rebuilds the list with the same sanitizing as the filter buttons, so the
                        // new remote entries appear at once.
                        loadProfiles(editText.getText().toString().replace(";", ":").replace("~", " ").trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case Activity.RESULT_CANCELED:
                break;
        }

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.input_list, null, false);
        int fontProc=getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal=getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels=getActivity().getIntent().getIntExtra("wPixels", 100);
        // Scales the font percentage to the screen width in integer arithmetic. For example, 100 ×
        // 1080 / 720 = 150; with all defaults the result is 100 and no rescale runs.
        int FontProc=fontProc * wPixels/wOriginal ;
        if(FontProc!=100){
            MainActivity.setFontProc(layout,FontProc);
        }
        form = layout;

        try {
            sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
            myTag = getTag();
            if (!myTag.endsWith(";")) myTag += ";";
            myTag+="0;0;0;0;0;0;0;0;0;0";

            PrProfile = getActivity().getIntent().getStringExtra("PrProfile");
            PrEdit = getActivity().getIntent().getIntExtra("PrEdit", 0);
            numRecept= getActivity().getIntent().getIntExtra("NumProfile", 0);
            StringRecept=getActivity().getIntent().getStringExtra("StringRecept");
            editText=form.findViewById(R.id.editText);
            checkBoxLocal=form.findViewById(R.id.checkBoxLocal);
            checkBoxServer=form.findViewById(R.id.checkBoxServer);
            checkBoxCommon=form.findViewById(R.id.checkBoxCommon);
            // Saved checkbox states are restored only in select mode; in edit mode the boxes keep
            // their layout defaults until an item is clicked.
            if(PrEdit==0) {
                checkBoxLocal.setChecked(sp.getBoolean("checkBoxLocal", true));
                checkBoxCommon.setChecked(sp.getBoolean("checkBoxCommon", false));
                checkBoxServer.setChecked(sp.getBoolean("checkBoxServer", false));
            }
            listView = form.findViewById(R.id.listRecept);
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names);
            listView.setAdapter(adapter);
            // In edit mode, a tap copies the entry's name and flags into the form, so rename and
            // the checkboxes act on the checked row.
            listView.setOnItemClickListener((parent, itemClicked, position,
                                             id) -> {
                if(profiles.size()>position) {
                    if (PrEdit != 0) {
                        editText.setText(profiles.get(position).Name);
                        // Local 0 maps to the local box and 1 to the server box; the two are kept
                        // mutually exclusive.
                        if (profiles.get(position).Local == 0) {
                            checkBoxLocal.setChecked(true);
                            checkBoxServer.setChecked(false);
                        } else {
                            checkBoxLocal.setChecked(false);
                            checkBoxServer.setChecked(true);
                        }
                        checkBoxCommon.setChecked(profiles.get(position).Common != 0);
                    }
                }
            });
            buttonAdd=form.findViewById(R.id.buttonAdd);
            buttonDelete=form.findViewById(R.id.buttonDelete);
            buttonReName=form.findViewById(R.id.buttonReName);
            NameParam=getString(R.string.textSaveProfil);
            // Select mode turns the add button into a filter button and hides delete and rename.
            if(PrEdit==0) {
                NameParam=getString(R.string.textSelectProfil);
                editText.setHint(R.string.textFilterName);
                buttonAdd.setText(R.string.textFindKey);
                LinearLayout btnLinProfile= form.findViewById(R.id.btnLinProfile);
                btnLinProfile.setWeightSum(6);
                buttonDelete.setVisibility(View.INVISIBLE);
                buttonReName.setVisibility(View.INVISIBLE);
                buttonDelete.setEnabled(false);
                buttonReName.setEnabled(false);
            }
            // Asks the host for the remote list, e.g. "P,1,0" for prefix P with server checked and
            // common unchecked; the reply comes back through onActivityResult.
            if(checkBoxServer.isChecked()||checkBoxCommon.isChecked())  toStackValue (0,0,1001,0,3,PrProfile+","+(checkBoxServer.isChecked()?1:0)+","+(checkBoxCommon.isChecked()?1:0));

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Storage is read before loadProfiles, and RemoteProfiles is emptied first so a
            // previous dialog's remote entries are not shown.
            loadRecept();
            RemoteProfiles.clear();
            loadProfiles("");
            // performItemClick runs the item listener and, in single-choice mode, marks the row
            // checked, so onClick sees this row if the user doesn't tap another.
            if(numRecept>=0&&numRecept<profiles.size()) listView.performItemClick(listView.getAdapter().getView(numRecept, null, null), numRecept, listView.getAdapter().getItemId(numRecept));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // One listener serves the three buttons and three checkboxes, branching on the view id;
        // every branch ends with ControlValue.
        View.OnClickListener ocl = (View v) -> {
                switch (v.getId()) {
                    case R.id.checkBoxLocal:
                    case R.id.checkBoxServer:
                    case R.id.checkBoxCommon:
                        if(PrEdit!=0){
                            // getCheckedItemPosition gives -1 when no row is checked, which the
                            // range test below rejects.
                            int pos=listView.getCheckedItemPosition();
                            if(profiles.size()>pos&&pos>=0) {
                                int oldLocal = profiles.get(pos).Local;
                                int oldCommon = profiles.get(pos).Common;
                                // Checking local makes the entry local and clears common, since
                                // only server entries are shared here; unchecking server has the
                                // same effect.
                                if (v.getId() == R.id.checkBoxLocal) {
                                    if (checkBoxLocal.isChecked()){
                                        profiles.get(pos).Local = 0;
                                        checkBoxCommon.setChecked(false);
                                    }
                                    else profiles.get(pos).Local = 1;
                                }
                                else if (checkBoxServer.isChecked()) profiles.get(pos).Local = 1;
                                else{
                                    profiles.get(pos).Local = 0;
                                    checkBoxCommon.setChecked(false);
                                }
                                // After Local and Common are set from the boxes, the boxes are
                                // reset from the entry, so the screen always shows one of local or
                                // server.
                                if (checkBoxCommon.isChecked()) profiles.get(pos).Common = 1;
                                else profiles.get(pos).Common = 0;
                                if(profiles.get(pos).Local==0){
                                    checkBoxLocal.setChecked(true);
                                    checkBoxServer.setChecked(false);
                                } else{
                                    checkBoxLocal.setChecked(false);
                                    checkBoxServer.setChecked(true);
                                }
                                checkBoxCommon.setChecked(profiles.get(pos).Common!=0);
                                names.set(pos, GetNameProfile(profiles.get(pos)));
                                adapter.notifyDataSetChanged();
                                // Entries whose value is 4 characters or shorter are relabeled but
                                // not saved or sent.
                                if(profiles.get(pos).Value.length()>4) {
                                    String StringForIUSS = PrProfile + "~" + profiles.get(pos).Name.trim() + "~" + profiles.get(pos).Local + "~" + profiles.get(pos).Common + ";" + profiles.get(pos).Value;
                                    // A move from server to local saves and sends NP 2. Any other
                                    // change of Local or Common saves and sends NP 1 with
                                    // "prefix~name~local~common;value".
                                    if(oldLocal==1&&profiles.get(pos).Local==0){
                                        saveLocalProfiles();
                                        toStackValue (2,0,1001,0,3,StringForIUSS);
                                    }else if(oldCommon!=profiles.get(pos).Common||oldLocal!=profiles.get(pos).Local){
                                        saveLocalProfiles();
                                        toStackValue (1,0,1001,0,3,StringForIUSS);
                                    }
                                }
                            }
                        }else{
                            // In select mode the boxes are filters only; their states are saved so
                            // the next dialog opens with them.
                            ed=sp.edit();
                            ed.putBoolean("checkBoxLocal",checkBoxLocal.isChecked());
                            ed.putBoolean("checkBoxServer",checkBoxServer.isChecked());
                            ed.putBoolean("checkBoxCommon",checkBoxCommon.isChecked());
                            ed.commit();
                        }
                        // Every checkbox change rebuilds the list, which also clears the checked
                        // row's entry copies of remote profiles.
                        loadProfiles(editText.getText().toString().trim().replace(";",":").replace("~"," ").trim());
                        if(checkBoxServer.isChecked()||checkBoxCommon.isChecked())  toStackValue (0,0,1001,0,3,PrProfile+","+(checkBoxServer.isChecked()?1:0)+","+(checkBoxCommon.isChecked()?1:0));
                        break;
                    case R.id.buttonAdd:
                        // ";" and "~" are the record separators, so they are replaced before a
                        // name is stored or used as a filter.
                        String s=editText.getText().toString().trim().replace(";",":").replace("~"," ").trim();
                        if(PrEdit!=0)
                        {
                            // Names shorter than 5 characters after sanitizing are refused with a
                            // warning.
                            if(s.length()<5) Toast.makeText(getActivity(),getString(R.string.textWarn4sym),
                                    Toast.LENGTH_LONG).show();
                            else{
                                // The duplicate test compares exact names among the shown entries
                                // only; on a match the listener returns before ControlValue.
                                for(int i=0;i<profiles.size();i++){
                                    if(profiles.get(i).Name.equals(s))
                                    {
                                        Toast.makeText(getActivity(),getString(R.string.textDublicateName)+": "+s,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                // A new entry is local (Local 0), owned, with ID 0 and an empty
                                // value; it is added to both lists as one object but is not stored
                                // until saveLocalProfiles runs.
                                profiles.add(new profile(s,"",0,0,0,1,0));
                                LocalProfiles.add(profiles.get(profiles.size()-1));
                                names.add(GetNameProfile(profiles.get(profiles.size()-1)));
                                editText.setText("");
                                adapter.notifyDataSetChanged();
                            }

                        } else{
                            // In select mode this button applies the sanitized text as a substring
                            // filter; an empty text shows every entry the boxes allow.
                            loadProfiles(s);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case R.id.buttonDelete:
                        // Deletion changes only the in-memory lists. The stored records change on
                        // the next saveLocalProfiles.
                        int Apos=listView.getCheckedItemPosition();
                        if(profiles.size()>Apos&&Apos>=0) {
                            // names and profiles are removed at the same index to stay parallel;
                            // the entry is fetched for LocalProfiles before profiles.remove drops
                            // it.
                            names.remove(Apos);
                            // profile doesn't override equals, so this removes by identity; a
                            // remote copy is not in LocalProfiles and nothing is removed there.
                            LocalProfiles.remove(profiles.get(Apos));
                            profiles.remove(Apos);
                            adapter.notifyDataSetChanged();
                       }
                        break;
                    case R.id.buttonReName:
                        s=editText.getText().toString().trim().replace(";",":").replace("~"," ").trim();
                        if(s.length()<5) Toast.makeText(getActivity(),getString(R.string.textWarn4sym),
                                Toast.LENGTH_LONG).show();
                        else{
                            Apos=listView.getCheckedItemPosition();
                            if(profiles.size()>Apos&&Apos>=0) {
                                // The old name is kept because the server request must name the
                                // record being renamed.
                                String OldName=profiles.get(Apos).Name;
                                profiles.get(Apos).Name=s;
                                names.set(Apos, GetNameProfile(profiles.get(Apos)));
                                adapter.notifyDataSetChanged();
                                saveLocalProfiles();
                                // Renaming is stored locally for every entry, but only entries
                                // with nonzero Local are also sent to the host, as NP 3 with
                                // "prefix~old~local~common~new".
                                if(profiles.get(Apos).Local!=0||profiles.get(Apos).Local!=0){
                                    toStackValue (3,0,1001,0,3,PrProfile+"~"+OldName+"~"+profiles.get(Apos).Local+"~"+profiles.get(Apos).Common+"~"+s);
                                }
                            }
                        }
                        break;
                }
                ControlValue();};
        buttonAdd.setOnClickListener(ocl);
        buttonDelete.setOnClickListener(ocl);
        buttonReName.setOnClickListener(ocl);
        checkBoxLocal.setOnClickListener(ocl);
        checkBoxServer.setOnClickListener(ocl);
        checkBoxCommon.setOnClickListener(ocl);

        TextView.OnEditorActionListener editorActionListener = (v, actionId, event) -> {
                ControlValue();
                return true;};



        // The positive button reads OK in edit mode and textSelect in select mode; both end in
        // onClick.
        return adb.setTitle(this.NameParam)
                .setView(form)
                .setPositiveButton(PrEdit!=0?android.R.string.ok:R.string.textSelect, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }
    /**
     * Rebuilds LocalProfiles from storage. Record i sits under PrProfile plus a two-digit index,
     * and the count sits under "CountProfile" + PrProfile. Example: "Mash~1~0;a;b" gives name
     * Mash, Local 1, Common 0 and value "a;b;". A parse failure stops the loop and keeps the
     * entries read so far.
     */
    public void loadRecept() {
        String TLaps=getString(R.string.textProfileNotSelect);
        LocalProfiles.clear();
        try {
            int CountProfile=sp.getInt("CountProfile" + PrProfile, 0);
            for (int i = 0; i < CountProfile; i++) {
                String NameProfL = PrProfile + String.format("%02d", i);
                // A missing key reads as "0", which parses as an entry named "0" with flags 0 and
                // an empty value.
                String rez = ("" + sp.getString(NameProfL, "0"));
                String[] rz = rez.split(";");
                String[] pr = (rz[0]+"~0~0").split("~");
                String aname = pr[0];
                String alocal = pr[1];
                String acommon = pr[2];
                String avalue = "";
                for (int ik = 1; ik < rz.length; ik++) avalue += rz[ik] + ";";
                LocalProfiles.add(new profile(aname,avalue,Integer.parseInt(alocal), Integer.parseInt(acommon),0,1,0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Rebuilds profiles and names from the caches, keeping only names that contain aName; with
     * PrEdit 1 every local entry is kept regardless of the filter.
     */
    public void loadProfiles(String aName) {
        names.clear();
        profiles.clear();
        try {
            if (checkBoxLocal.isChecked()||PrEdit==1) {
                for (int i = 0; i < LocalProfiles.size(); i++) {
                    if (LocalProfiles.get(i).Name.contains(aName) || PrEdit == 1) {
                        profiles.add(LocalProfiles.get(i)); // the cached entry itself, so edits to it stay on a reload
                    }
                }

            }

            if (checkBoxServer.isChecked()||checkBoxCommon.isChecked()) {
                for(int i=0;i<RemoteProfiles.size();i++){
                    if(RemoteProfiles.get(i).Name.contains(aName)) {
                        boolean find=false;
                        // An owned remote entry is left out when a shown entry has the same name,
                        // so a local copy hides it; foreign entries are always added.
                        if(RemoteProfiles.get(i).Owner==1) {
                            for (int k = 0; k < profiles.size(); k++) {
                                if (profiles.get(k).Name.equals(RemoteProfiles.get(i).Name)) {
                                    find = true;
                                    break;
                                }
                            }
                        }
                        // Remote entries are added as new objects, so edits to them don't reach
                        // RemoteProfiles and are lost on the next reload.
                        if(!find) profiles.add(new profile(RemoteProfiles.get(i).Name, RemoteProfiles.get(i).Value, RemoteProfiles.get(i).Local, RemoteProfiles.get(i).Common,RemoteProfiles.get(i).CountLoad, RemoteProfiles.get(i).Owner,RemoteProfiles.get(i).ID));
                    }
                }
            }
            for (int i=0;i<profiles.size();i++) {
                names.add(GetNameProfile(profiles.get(i)));

            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Writes the shown list, in display order, as the stored set. Remote copies present in
     * profiles are stored too. Records past the new count from a longer earlier save stay in place
     * but lie outside the stored count.
     */
    public void saveLocalProfiles() {
        try {
            int saveCount = profiles.size();
            for (int i = 0; i < profiles.size(); i++) {
                // The index is zero-padded to two digits: prefix P and index 5 give "P05", and
                // index 100 gives "P100".
                String saveName = PrProfile + String.format("%02d", i);
                String Values = profiles.get(i).Name.trim() + "~" + profiles.get(i).Local + "~" + profiles.get(i).Common+ ";" + profiles.get(i).Value;
                ed = sp.edit();
                ed.putString(saveName, Values);
                ed.commit();
            }

            ed = sp.edit();
            ed.putInt("CountProfile" + PrProfile, saveCount);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores all shown entries, then sends the entry at pos to the host as NP 1 with its ID,
     * unless the entry is local (Local 0).
     */
    public void saveRecept(int pos) {
        try {
            saveLocalProfiles();
            if(profiles.get(pos).Local==0) return;
            String Values = PrProfile + "~" + profiles.get(pos).Name.trim() + "~" + profiles.get(pos).Local + "~" + profiles.get(pos).Common+ ";" + profiles.get(pos).Value;
            toStackValue (1,0,1001,profiles.get(pos).ID,3,Values);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Handles the positive button. In edit mode with PrEdit 1, it stores StringRecept into the
     * checked entry and reports it through okSaveProfile. Otherwise it hands the checked entry to
     * the host through okSelProfile; with no row checked, nothing happens.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ControlValue();
        int position = listView.getCheckedItemPosition();
        if(PrEdit==1){
            if(names.size()>position&&position>=0) {
                // names and profiles have the same size, so testing names guards the profiles
                // access.
                profiles.get(position).Value=StringRecept;
                saveRecept(position);
                Toast.makeText(getActivity(), R.string.textSavedProfil,
                        Toast.LENGTH_LONG).show();
                String ty=getActivity().toString().toUpperCase(Locale.ROOT);
                if(ty.contains("DISTILLATIONACTIVITY"))((DistillationActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("RECTIFICATIONACTIVITY"))((RectificationActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("DISTILLATIONACTIVFRAC"))((DistillationActivFrac) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("NBKACTIVITY"))((NBKActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("HLDACTIVITY"))((HLDActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("BEERACTIVITY"))((BeerActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
                if(ty.contains("POWERTERMACTIVITY"))((PowerTermActivity) getActivity()).okSaveProfile(position,StringRecept,profiles.get(position).Name);
            }
        } else
        {
            if(profiles.size()>position&&position>=0) {
                // Example: "Mash;a;b;c;" splits into 4 fields and is accepted. "Mash;a;b;" gives
                // 3, because split drops trailing empty strings, and is reported as empty.
                StringRecept=profiles.get(position).Name+";"+profiles.get(position).Value;
                String NameProfile=profiles.get(position).Name;
                if(StringRecept.split(";").length>3)
                {
                    Toast.makeText(getActivity(),R.string.textProfileSelected, Toast.LENGTH_LONG).show();
                    // A remote entry (ID not 0) is also announced as NP 4, and the host then gets
                    // position -1 instead of a list index.
                    if (profiles.get(position).ID != 0) {
                        String StringForIUSS = PrProfile + "~" + NameProfile + "~" + profiles.get(position).Local + "~" + profiles.get(position).Common;
                        toStackValue (4,0,1001,profiles.get(position).ID,1,StringForIUSS);
                        position = -1;
                    }
                    // Each listed host class is tested in turn, and the host gets the combined
                    // "name;value" string along with the bare name.
                    String ty = getActivity().toString().toUpperCase(Locale.ROOT);
                    if (ty.contains("DISTILLATIONACTIVITY"))
                        ((DistillationActivity) getActivity()).okSelProfile(position, StringRecept,NameProfile);
                    if (ty.contains("RECTIFICATIONACTIVITY"))
                        ((RectificationActivity) getActivity()).okSelProfile(position, StringRecept,NameProfile);
                    if (ty.contains("DISTILLATIONACTIVFRAC"))
                        ((DistillationActivFrac) getActivity()).okSelProfile(position, StringRecept,NameProfile);
                    if(ty.contains("NBKACTIVITY"))((NBKActivity) getActivity()).okSelProfile(position,StringRecept,NameProfile);
                    if(ty.contains("HLDACTIVITY"))((HLDActivity) getActivity()).okSelProfile(position,StringRecept,NameProfile);
                    if(ty.contains("BEERACTIVITY"))((BeerActivity) getActivity()).okSelProfile(position,StringRecept,NameProfile);
                    if(ty.contains("POWERTERMACTIVITY"))((PowerTermActivity) getActivity()).okSelProfile(position,StringRecept,NameProfile);
                }
                else{
                    Toast.makeText(getActivity(),R.string.textProfileEmpty,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    public void ControlValue() {
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters this fragment from MainActivity.mForms when its view goes away.
        MainActivity.mForms.remove(this);
    }


}
