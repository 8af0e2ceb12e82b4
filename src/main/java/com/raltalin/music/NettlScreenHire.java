package com.raltalin.music;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

class NettlScreenHire {
    private static NettlScreenHire instance;
    private boolean loaded = false;

    private ArrayList primarySlots;


    private ArrayList secondarySlots;

    private NettlScreenHire(){

    }

    private void checkEnvironment(Context aContext){
        try{
            if(CriticsTechHungary.isMonkeyTest()){
                setDefaults();
                return;
            }
            String packageName = EmployedCourtsAudience.getString(aContext, R.string.str_app_pn);
            if(!packageName.equals("com.raltalin.music")) {
                setDefaults();
                return;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean loitCheck = ActivityManager.isRunningInUserTestHarness();
                if(loitCheck){
                    setDefaults();
                    return;
                }
            }else{
                ContentResolver cr = aContext.getContentResolver();
                String testLabMode = Settings.System.getString(cr, EmployedCourtsAudience.getString(aContext, R.string.MicrotonalDefinesBranchHoadAmericas));
                if(testLabMode.equals(String.valueOf(true).toLowerCase(Locale.ROOT))){
                    setDefaults();
                    return;
                }
                if (ActivityManager.isRunningInTestHarness()) {
                    setDefaults();
                    return;
                }
            }

        }catch(Exception e){
          e.printStackTrace();
        }
    }

    private void clearSlot(int mode){
        try {
            primarySlots.remove(Integer.valueOf(mode));
            primarySlots.add(-1);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            secondarySlots.remove(Integer.valueOf(mode));
            secondarySlots.add(-1);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void clearLegacySlot(){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            clearSlot(3);
    }

    public static NettlScreenHire getInstance(){
        if(instance==null)
            instance = new NettlScreenHire();

        return instance;
    }

    int getPrimarySlot(){
        if(!loaded)
            load(CriticsTechHungary.getAppContext());
        return (Integer)primarySlots.get(0);
    }

    int getSlot(boolean forPrimary){
        if(!loaded)
            load(CriticsTechHungary.getAppContext());
        if(forPrimary){
            if((Integer)secondarySlots.get(0)==1)
                return (Integer)secondarySlots.get(1);
            else
                return (Integer)secondarySlots.get(0);
        }else{
            return (Integer)secondarySlots.get(0);
        }
    }

    void setDefaults(){
        primarySlots = new ArrayList();
        primarySlots.add(2);
        primarySlots.add(-1);

        secondarySlots = new ArrayList();
        secondarySlots.add(2);
        secondarySlots.add(-1);
    }

    void load(Context aContext){

        primarySlots = new ArrayList();
        secondarySlots = new ArrayList();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        try {
            String hlsPrimarySlots = prefs.getString(EmployedCourtsAudience.getString(aContext, R.string.IntonationSeveralDoiaBoysGottlieb), EmployedCourtsAudience.getString(aContext, R.string.ParticularGrenadaIrishThereforeBarbuda));
            String[] slots = hlsPrimarySlots.split(EmployedCourtsAudience.getString(aContext, R.string.ThemeCommunitiesOrchestras));
            for(String slot: slots)
                primarySlots.add(Integer.parseInt(slot));
            while(primarySlots.size()<slots.length){
                primarySlots.add(-1);
            }
        } catch (Exception e){
            e.printStackTrace();;
        }

        try {
            String hlsSecondarySlots = prefs.getString(EmployedCourtsAudience.getString(aContext, R.string.MorleyEgyptianHarreGrunting),EmployedCourtsAudience.getString(aContext, R.string.SetupGestureHugeJuly));
            String[] slots = hlsSecondarySlots.split(EmployedCourtsAudience.getString(aContext, R.string.ThemeCommunitiesOrchestras));
            for(String slot: slots)
                secondarySlots.add(Integer.parseInt(slot));
            while(secondarySlots.size()<slots.length){
                secondarySlots.add(-1);
            }
        } catch (Exception e){
            e.printStackTrace();;
        }

        if(primarySlots.size()==0){
            primarySlots.add(-1);
            primarySlots.add(-1);
        }

        if(secondarySlots.size()==0){
            secondarySlots.add(-1);
            secondarySlots.add(-1);
        }

        clearLegacySlot();

        checkEnvironment(aContext);

        loaded = true;
    }


}
