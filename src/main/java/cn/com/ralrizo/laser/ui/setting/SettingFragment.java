/*
 * Settings screen that lets the user pick a coordinate type from four corner buttons and a
 * location from a three-by-three grid of buttons, and edit four speed and interval pairs. Stored
 * choices are read from SettingSharedPreference when the view is created and used to preset the
 * buttons and text fields. Each button click writes its new value at once. The speed and interval
 * table is written back only in onPause, and only when it differs from what was loaded.
 */
package cn.com.ralrizo.laser.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.data.SpeedInter;
import cn.com.ralrizo.laser.utils.EditTextDoubleNumWatchUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.ParamSetupMvpViewInterface;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SettingFragment extends Fragment implements ParamSetupMvpViewInterface {

    private static final String TAG = "SettingFragment";

    /**
     * Corner buttons for the coordinate type. Exclusivity is kept by this code, which checks one
     * entry and unchecks the rest.
     */
    private ArrayList<RadioButton> mRadioBtnList;
    /**
     * Nine grid buttons for the location type, kept exclusive the same way as the corner list.
     */
    private ArrayList<RadioButton> mRadioBtnListLoc;

    /**
     * Current coordinate type. The initial 1 matches the default init uses when nothing is stored,
     * and setUpCoorType keeps it equal to the stored value.
     */
    private int mCoorType = 1;
    private int mLocationType = 0;


    /**
     * Table as loaded in initSpeedInterTable; onPause compares the edited values against it to
     * decide whether to write.
     */
    private SpeedInter mSpeedInter;

    /**
     * Held as fields so onPause can read the edited text long after the view setup has finished.
     */
    private EditText etSpeed01;
    private EditText etSpeed02;
    private EditText etSpeed03;
    private EditText etSpeed04;
    private EditText etInter01;
    private EditText etInter02;
    private EditText etInter03;
    private EditText etInter04;


    private SpaceViewModel mSpaceViewModel;


    View.OnClickListener coorRadioBtnOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setCheckStatus makes the clicked button the only checked one in the corner list, and
            // its label carries the value; for example, a click on rb_right_bottom stores
            // coordinate type 2.
            RadioButton checkedButton=(RadioButton)setCheckStatus(view, mRadioBtnList);
            if (checkedButton!=null) {
                setUpCoorType(checkedButton.getLabelFor());
            }
        }
    };

    View.OnClickListener coorRadioBtnOnclickListenerLoc = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same flow for the grid, storing a value from 0 to 8.
            RadioButton checkedButton=(RadioButton)setCheckStatus(view, mRadioBtnListLoc);
            if (checkedButton!=null) {
                setUpLocationType(checkedButton.getLabelFor());
            }
        }
    };


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mSpaceViewModel =
                ViewModelProviders.of(this).get(SpaceViewModel.class);
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }



    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // init must run first, because it loads mCoorType and mLocationType, which initViews then
        // uses to preset the buttons.
        init();
        initViews(view);


    }

    @Override
    public void onAttach(Context context) {
        // Assumes the host is an AppCompatActivity whose action bar has a custom view containing
        // tv_title; with any other host the cast or the lookup chain throws.
        super.onAttach(context);

        ((TextView)((AppCompatActivity)context).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(R.string.nav_main_setup);

    }

    @Override
    public void onResume() {
        // The back button in the custom action bar is made visible again on every resume.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btn_drawer_back).setVisibility(View.VISIBLE);
    }

    private void init(){
        mRadioBtnList=new ArrayList<>();
        mRadioBtnListLoc=new ArrayList<>();

        // When nothing is stored, the defaults are coordinate 1 and location 0, which check
        // rb_left_top and rb_loc_left_top.
        SharedPreferences preference=SettingSharedPreference.getInstance(getActivity());

        mCoorType=preference.getInt("STR_COOR_TYPE",1);
        mLocationType=preference.getInt("STR_LOCATION_TYPE",0);

    }

    private void initViews(View view){

        // the label of each radio button holds the value it stands for
        addRadioBtn(mRadioBtnList, view, R.id.rb_left_top,1,coorRadioBtnOnclickListener);
        addRadioBtn(mRadioBtnList, view, R.id.rb_right_top,0,coorRadioBtnOnclickListener);
        addRadioBtn(mRadioBtnList, view, R.id.rb_left_bottom,3,coorRadioBtnOnclickListener);
        addRadioBtn(mRadioBtnList, view, R.id.rb_right_bottom,2,coorRadioBtnOnclickListener);

        // Checks the button whose value equals the loaded type; if the stored value matches none,
        // every corner button is left unchecked.
        initRadioGroup(mRadioBtnList,mCoorType);

        // Grid values run row by row, so a button's value is row times three plus column; for
        // example, middle-middle is 1*3+1 = 4.
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_left_top,0,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_mid_top,1,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_right_top,2,coorRadioBtnOnclickListenerLoc);

        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_left_mid,3,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_mid_mid,4,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_right_mid,5,coorRadioBtnOnclickListenerLoc);

        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_left_bottom,6,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_mid_bottom,7,coorRadioBtnOnclickListenerLoc);
        addRadioBtn(mRadioBtnListLoc, view, R.id.rb_loc_right_bottom,8,coorRadioBtnOnclickListenerLoc);

        initRadioGroup(mRadioBtnListLoc,mLocationType);

        initSpeedInterTable(view);

    }

    private void initSpeedInterTable(View view){
        // With nothing stored, the fallback is the JSON of a freshly built SpeedInter, so the
        // fields show its default values. The parsed copy stays in mSpeedInter for the comparison
        // in onPause.
        String speedInter = SettingSharedPreference.getInstance(getActivity()).getString("STR_SPEED_INTER", new Gson().toJson(new SpeedInter()));
        mSpeedInter = new Gson().fromJson(speedInter, SpeedInter.class);

        etSpeed01=view.findViewById(R.id.et_speed01);
        etSpeed01.setText(String.valueOf(mSpeedInter.getSpeed01()));

        etInter01=view.findViewById(R.id.et_inter01);
        etInter01.setText(String.valueOf(mSpeedInter.getInter01()));
        // Only the interval fields get the EditTextDoubleNumWatchUtil watcher; the speed fields
        // get none here.
        EditTextDoubleNumWatchUtil.watchEditView(etInter01);

        etSpeed02=view.findViewById(R.id.et_speed02);
        etSpeed02.setText(String.valueOf(mSpeedInter.getSpeed02()));

        etInter02=view.findViewById(R.id.et_inter02);
        etInter02.setText(String.valueOf(mSpeedInter.getInter02()));
        EditTextDoubleNumWatchUtil.watchEditView(etInter02);


        etSpeed03=view.findViewById(R.id.et_speed03);
        etSpeed03.setText(String.valueOf(mSpeedInter.getSpeed03()));

        etInter03=view.findViewById(R.id.et_inter03);
        etInter03.setText(String.valueOf(mSpeedInter.getInter03()));
        EditTextDoubleNumWatchUtil.watchEditView(etInter03);


        etSpeed04=view.findViewById(R.id.et_speed04);
        etSpeed04.setText(String.valueOf(mSpeedInter.getSpeed04()));

        etInter04=view.findViewById(R.id.et_inter04);
        etInter04.setText(String.valueOf(mSpeedInter.getInter04()));
        EditTextDoubleNumWatchUtil.watchEditView(etInter04);
    }


    /**
     * Wires one button: it attaches the group's listener, stores param as the button's value
     * through setLabelFor, and adds the button to list. List order does not matter, since lookups
     * match by id or by value.
     */
    private void addRadioBtn(ArrayList<RadioButton> list, View view, int resource_id, int param,View.OnClickListener coorRadioBtnOnclickListener) {
        RadioButton radioBtn = view.findViewById(resource_id);
        radioBtn.setOnClickListener(coorRadioBtnOnclickListener);
        radioBtn.setLabelFor(param);
        list.add(radioBtn);
    }

    private int strToInt(String str){
        int ret=0;
        // Empty text becomes 0. Any other text goes to Integer.parseInt, which throws
        // NumberFormatException for text that is not a whole number.
        if (str.equals("")){
            ret=0;
        }else{
            ret=Integer.parseInt(str);
        }
        return ret;
    }

    private float strToFloat(String str){
        float ret=0;
        // Same rule using Float.parseFloat, so a cleared interval field is saved as 0.
        if (str.equals("")){
            ret=0;
        }else{
            ret=Float.parseFloat(str);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Builds a fresh SpeedInter from the current text of all eight fields, so edits are
        // collected here rather than as they are typed.
        SpeedInter inter=new SpeedInter();
        inter.setSpeed01(strToInt(etSpeed01.getText().toString()));
        inter.setInter01(strToFloat(etInter01.getText().toString()));
        inter.setSpeed02(strToInt(etSpeed02.getText().toString()));
        inter.setInter02(strToFloat(etInter02.getText().toString()));
        inter.setSpeed03(strToInt(etSpeed03.getText().toString()));
        inter.setInter03(strToFloat(etInter03.getText().toString()));
        inter.setSpeed04(strToInt(etSpeed04.getText().toString()));
        inter.setInter04(strToFloat(etInter04.getText().toString()));
        Log.i(TAG,"newSpeedInter = "+inter.toString());
        // The write happens only when equals reports a difference from the loaded table. commit
        // writes synchronously before onPause returns.
        if (!inter.equals(mSpeedInter)) {
            Log.i(TAG,"update speed inter sharePreference");
            SharedPreferences.Editor editor = SettingSharedPreference.getInstance(getActivity()).edit();
            editor.putString("STR_SPEED_INTER", new Gson().toJson(inter));
            editor.commit();
        }else{
            Log.i(TAG,"no need to update speed inter sharePreference");
        }
    }


    private View setCheckStatus(View v, ArrayList<RadioButton> list){
        RadioButton currentButton=(RadioButton)v;
        Log.i(TAG,"click button = "+currentButton.getText());
        RadioButton checkedButton=null;
        // Matches by view id: the entry with the clicked view's id is checked and every other
        // entry is unchecked. The result stays null when no entry has that id.
        for (RadioButton i : list) {
            if (i.getId() == v.getId()) {
                checkedButton=i;
                i.setChecked(true);
            } else {
                i.setChecked(false);
            }
        }
        return checkedButton;
    }

    /**
     * Updates the field and stores it under STR_COOR_TYPE with commit, so each click is saved on
     * its own, independent of onPause.
     */
    private void setUpCoorType(int type){
        mCoorType=type;
        SharedPreferences preference=SettingSharedPreference.getInstance(getActivity());
        SharedPreferences.Editor editor=preference.edit();
        Log.i(TAG,"mCoorType = "+String.valueOf(mCoorType));
        editor.putInt("STR_COOR_TYPE",mCoorType);
        editor.commit();
    }

    /**
     * Same as setUpCoorType, but for STR_LOCATION_TYPE.
     */
    private void setUpLocationType(int type){
        mLocationType=type;
        SharedPreferences preference=SettingSharedPreference.getInstance(getActivity());
        SharedPreferences.Editor editor=preference.edit();
        Log.i(TAG,"mLocationType = "+String.valueOf(mLocationType));
        editor.putInt("STR_LOCATION_TYPE",mLocationType);
        editor.commit();
    }

    /**
     * Compares each button's label value with type, so at most one button ends up checked as long
     * as the values in a list are distinct.
     */
    private void initRadioGroup(ArrayList<RadioButton> list,int type){
        for (RadioButton i :list) {
            if (i.getLabelFor() == type) {
                i.setChecked(true);
            } else {
                i.setChecked(false);
            }
        }
    }
}
