/*
 * Runs a loop at lowest priority that every two seconds writes heap use to the frame's memory
 * label. When free heap stays under 20 percent of the maximum even after a forced collection, it
 * stops session recording and warns the user.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

class MemoryMonitorThread extends Thread
{
    private CharlesFrame frame;

    public MemoryMonitorThread(CharlesFrame frame)
    {
        super(MemoryMonitorThread.class.getName());
        this.frame = frame;
        setPriority(Thread.MIN_PRIORITY);
    }

    private static final long MEGABYTE = 1024 * 1024L;

    @Override
    public void run()
    {
        while(true)
        {
            long totalMemory = 0L;
            long maxMemory = 0L;

            final Runtime runtime = Runtime.getRuntime();
            // 分配的总内存。
            totalMemory = runtime.totalMemory();

            boolean gotMax = false;
            try
            {
                // 可以使用最大内存。
                maxMemory = runtime.maxMemory();
                gotMax = true;
            }
            catch (NoSuchMethodError e)
            {
                // Without maxMemory, total heap serves as the ceiling and gotMax stays false, so
                // the low-memory check is skipped.
                maxMemory = totalMemory;
            }

            // 空闲内存。
            final long freeMemory = runtime.freeMemory();

            // Used heap is total minus free in whole megabytes, e.g. total 300, free 100 and max
            // 1024 give "200MB of 1024MB".
            this.frame.memoryIndicatorLabel.setText(
                Math.round((totalMemory - freeMemory) / (double)MEGABYTE) +
                    "MB of " + Math.round(maxMemory / (double)MEGABYTE) + "MB");

            // Headroom adds free heap to the heap still left to grow, e.g. free 50, total 900 and
            // max 1000 give (50+100)*100/1000 = 15, which is under 20.
            if (gotMax && ((freeMemory + (maxMemory - totalMemory)) * 100) / maxMemory < 20)
            {
                System.gc();
                final long freeMemoryAfterGc = runtime.freeMemory();
                // The total from before the collection is reused, and only the free figure is
                // refreshed.
                if (((freeMemoryAfterGc + (maxMemory - totalMemory)) * 100) / maxMemory < 20)
                {
                    // Warns only while a session is still recording, so later low ticks with
                    // recording off stay silent.
                    if (this.frame.ctx.getProxyManager().getRecordingSession() != null)
                    {
                        // 记录仍然打开，但内存不足.
                        this.frame.ctx.getProxyManager().setRecordingSession((Session) null);
                        CharlesFrame.showLowMemoryWarning(this.frame,
                                "Charles 内存不足.记录已停止.请清除会话以释放内存并继续记录.");
                    }
                }
            }

            try
            {
                // An interrupt only cuts this wait short, and the loop goes on.
                Thread.sleep(2000);
            }
            catch (InterruptedException ignore)
            {
                // Ignore.
            }
        }
    }
}
