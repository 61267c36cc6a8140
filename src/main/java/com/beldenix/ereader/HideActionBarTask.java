package com.beldenix.ereader;

import java.util.TimerTask;

/**
 * Hides the action bar and the status bar when the timer fires
 */
public class HideActionBarTask extends TimerTask
{
    @Override
    public void run()
    {
        Global.HideActionAndStatusBar();
    }
}
