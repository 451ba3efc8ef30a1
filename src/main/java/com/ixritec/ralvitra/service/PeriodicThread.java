/*
 * Runs a loop that sleeps intervalMs (500 ms by default) and then calls tick(), repeating while
 * the volatile running flag stays true. Subclasses override tick() and may change intervalMs.
 */
package com.ixritec.ralvitra.service;

/**
 * Calls tick() every intervalMs milliseconds while running.
 */
public class PeriodicThread extends Thread {

    private static final String TAG = PeriodicThread.class.getSimpleName();

    protected int intervalMs = 500;
    protected volatile boolean running = true;

    public void resumeRunning() {
        running = true;
    }

    public void stopRunning() {
        running = false;
    }

    @Override
    public void run() {
        // stopRunning takes effect only after the current sleep and tick. Any exception, including
        // InterruptedException, is printed and the loop continues, so an interrupt alone does not
        // end it. Once run returns, resumeRunning cannot restart it.
        while (running) {
            try {
                sleep(intervalMs);
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void tick() throws InterruptedException {
    }

}
