package com.weldeno.utils;

/**
 * Pads a piece of work to a minimum duration: end() sleeps until minMillis have passed since start().
 */
public class ManualTimer {

    private final long minMillis;
    private long startTime;

    public ManualTimer(long minMillis) {
        this.minMillis = minMillis;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        long remain = minMillis - (System.currentTimeMillis() - startTime);
        if (remain > 0) {
            try {
                Thread.sleep(remain);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
