/*
 * On start, the application records itself for getInstance, then creates and starts the single
 * BT20Manager. Its public arrays are the shared store that screens read when they open and write
 * when a control moves, and that a load from the amplifier fills.
 */
package com.ralbevik.demo;

import android.app.Application;

import com.ralbevik.bt20lib.BT20Manager;

/**
 * Holds every setting the screens show and the amplifier sends back, and the one link to it.
 * Per-channel arrays have a row for each channel index 0-7 that a frame can carry.
 */
public class App extends Application {
    private static App instance;

    public BT20Manager bt20Manager;

    /**
     * Noise-gate level in dB, e.g. -60, which the screens label "-60dB".
     */
    public int _noise;
    /** Rows: 0 gain in dB, 1 phase (0 or 1), 2 mute (0 muted); one column a channel. */
    public double[][] _settings = new double[3][5];
    /** Routing level of each input (6) into each output (8). */
    public int[][] _chIns = new int[8][6];
    /**
     * Delay per channel in cm.
     */
    public int[] _tdls = new int[8];
    public int[] _basses = new int[8];
    public int[][] _filters = new int[8][4];
    public int[][] _boosts = new int[8][31];
    public double[][] _f0s = new double[8][31];
    public double[][] _qs = new double[8][31];
    public int[][] _soundAndFreqs = new int[8][2];
    public String[] _routeSettingNames = new String[8];
    public int _config;
    public byte combineState_EQ;
    public boolean[] combineState_EQ_front_rear = new boolean[2];
    public AllData allData = new AllData();

    public static class AllData {
        public byte combineState_Crossover;
        public boolean[] combineState_Crossover_front_rear = new boolean[2];
    }

    /**
     * Null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the manager is made, so getInstance works from here on; a second onCreate
        // replaces the manager with a new one.
        instance = this;
        bt20Manager = new BT20Manager(this);
        bt20Manager.initBT();
    }
}
