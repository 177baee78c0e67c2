/*
 * Decides whether this device takes part in sampled collection, using a selector percentage and an
 * action sampling mode, and records a decision label. isDeviceEnabledForSampling is the entry
 * point; with both parts set it compares the percentage against a random number from 1 to 99 kept
 * in the app's private preferences under "srn". The device therefore keeps the same number across
 * runs until a boundary percentage clears it. The two factory methods build a 100% instance that
 * includes the device and a 0% instance that excludes it.
 */
package com.conviva.apptracker.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.sampling.Action;
import com.conviva.apptracker.sampling.Sampling;
import com.conviva.apptracker.sampling.SamplingDecision;
import com.conviva.apptracker.sampling.Selector;

import java.util.Random;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ControlledIngestion implements Configuration {
    /**
     * Last number read from or written to "srn"; it stays 0 until this instance reads or writes
     * one.
     */
    private int previousSavedNo;
    private Selector sel;
    private Action act;
    private final String TAG = ControlledIngestion.class.getSimpleName();
    private final int MAX_PERCENTAGE = 100;
    /**
     * Starts as DERIVED and becomes DEFAULT through the sampling factory or through the paths that
     * skip the percentage test.
     */
    private String samplingDecision = SamplingDecision.DERIVED.toString();

    public boolean isDeviceEnabledForSampling(Context context) {
        // Without both a selector and an action there is nothing to test, so the device is
        // included and labelled DEFAULT.
        if (this.sel != null && this.act != null) {
            return isDevicePartOfSampling(context);
        }
        setSamplingDecision(SamplingDecision.DEFAULT.name());
        return true;
    }

    private boolean isDevicePartOfSampling(Context context) {
        boolean isDeviceIncluded = false;
        // A percentage below 0 or at or above 100 includes the device and drops the stored number,
        // so a later valid percentage draws a fresh one; the label is left as it was. Example: pct
        // 100 gives true.
        if (!(this.sel.getPct() >= 0 && this.sel.getPct() < MAX_PERCENTAGE)) {
            clearPreviousCachedRandomNumber(context);
            isDeviceIncluded = true;
            Logger.d(TAG, "Previous cached number reset to 1");
            Logger.d(TAG, "Percentage number is " + this.sel.getPct());
        } else if (this.sel.getPct() == 0) {
            isDeviceIncluded = false;
            clearPreviousCachedRandomNumber(context);
        } else if (this.act.getSl().equalsIgnoreCase(Sampling.RCFG.toString()) ||
                this.act.getSl().equalsIgnoreCase(Sampling.NONE.toString())) {
            // The stored number is fetched, and created if missing, before the mode test, so NONE
            // still persists a number but is excluded. Example with RCFG: pct 30 and stored 25
            // gives 25 <= 30, included; stored 42 is excluded. Across many devices roughly pct
            // percent pass.
            isDeviceIncluded =
                    getPreviousCachedRandomNumber(context) <= this.sel.getPct()
                            && this.act.getSl().equalsIgnoreCase(Sampling.RCFG.toString());
            if (isDeviceIncluded) {
                Logger.d(TAG, "Previous cached number is " + previousSavedNo);
                Logger.d(TAG, "Percentage number is " + this.sel.getPct());
            }
        } else {
            // Any other mode skips the percentage test and includes the device.
            setSamplingDecision(SamplingDecision.DEFAULT.name());
            isDeviceIncluded = true;
        }
        return isDeviceIncluded;
    }

    private Integer getPreviousCachedRandomNumber(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Conviva",
                Context.MODE_PRIVATE);
        // If no preferences are returned, the method returns whatever previousSavedNo already
        // holds.
        if (sharedPref != null) {
            previousSavedNo = sharedPref
                    .getInt("srn", 0);
            // 0 is the default for a missing key and the generator never yields 0, so 0 means no
            // number is stored yet.
            if (previousSavedNo == 0) {
                setPreviousCachedRandomNumber(getRandomPercentageNo(), sharedPref);
            }
        }
        return previousSavedNo;
    }

    @SuppressLint("ApplySharedPref")
    private void setPreviousCachedRandomNumber(int noToBeSaved,
                                               SharedPreferences sharedPref) {
        previousSavedNo = noToBeSaved;
        if (sharedPref != null) {
            // commit writes synchronously and returns only once the value is saved, unlike apply.
            sharedPref.edit().putInt("srn", noToBeSaved)
                    .commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void clearPreviousCachedRandomNumber(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Conviva",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            sharedPref.edit().remove("srn").commit();
        }
    }

    // Returns a random number in the range 1..99
    private int getRandomPercentageNo() {
        Random random = new Random();
        int newRandomNo = random.nextInt(MAX_PERCENTAGE);
        // Retrying on 0 keeps 0 free as the marker that getPreviousCachedRandomNumber treats as
        // nothing stored.
        if (newRandomNo < 1) newRandomNo = getRandomPercentageNo();
        return newRandomNo;
    }

    /**
     * Percentage 100 falls into the out-of-range branch, so this instance includes the device,
     * clears any stored number and carries the DEFAULT label.
     */
    public static ControlledIngestion getControlledIngestionForSampling() {
        ControlledIngestion ciForSampling = new ControlledIngestion();
        Selector selector = new Selector();
        selector.setPct(100);
        ciForSampling.sel = selector;
        ciForSampling.act = new Action();
        ciForSampling.setSamplingDecision(SamplingDecision.DEFAULT.name());
        return ciForSampling;
    }

    /**
     * Percentage 0 hits the zero branch, so this instance excludes the device and clears any
     * stored number; its label stays DERIVED.
     */
    public static ControlledIngestion getControlledIngestionForNonSampling() {
        ControlledIngestion ciForNonSampling = new ControlledIngestion();
        ciForNonSampling.sel = new Selector();
        ciForNonSampling.sel.setPct(0);
        ciForNonSampling.act = new Action();
        ciForNonSampling.act.setSl(Sampling.NONE.toString());
        return ciForNonSampling;
    }

    @NonNull
    @Override
    public Configuration copy() {
        // Returns this same object, so a copy shares the cached number and the decision label.
        return this;
    }

    public int getPreviousSavedNo() {
        return previousSavedNo;
    }

    public Selector getSel() {
        // When no selector is set, a fresh empty Selector is returned on each call and is not
        // stored.
        return sel != null ? sel : new Selector();
    }

    public void setSamplingDecision(String samplingDecision) {
        this.samplingDecision = samplingDecision;
    }

    public String getSamplingDecision() {
        return samplingDecision;
    }
}
