package com.mivorio.dev450419.app822831;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms from start() until stop(). */
public class BlinkController
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // Reposts itself after the task, so each run comes 500 ms after the previous one
                // ends. The chain continues until stop() removes the pending post.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking; a second start restarts the interval. */
    public void start()
    {
        // Removing first leaves only one pending tick when start() is called again.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
