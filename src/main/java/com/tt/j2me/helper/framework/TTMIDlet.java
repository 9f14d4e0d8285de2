/*
 * Base MIDlet that caches its Display in the constructor, then calls the subclass hook initialize;
 * exit runs destroyApp(false) before notifyDestroyed.
 */
package com.tt.j2me.helper.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class TTMIDlet extends MIDlet{
    
    private Display display;
    
    public TTMIDlet(){
        display = Display.getDisplay(this);
        // Called after display is set, so initialize may already use getDisplay.
        initialize();
    }
    
    public abstract void initialize();
    
    public Display getDisplay(){
        return display;
    }
    
    public void exit(){
        try{
            destroyApp(false);
            notifyDestroyed();
        }catch (Exception ex){
            //ignored, the application is closing anyway
        }
    }
}
