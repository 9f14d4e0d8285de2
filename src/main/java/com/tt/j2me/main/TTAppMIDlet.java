/*
 * Application entry point: initialize builds the GameScreen, and each startApp makes it the
 * current displayable.
 */
package com.tt.j2me.main;

import com.tt.j2me.helper.framework.TTMIDlet;

import unnamed.GameScreen;

public class TTAppMIDlet extends TTMIDlet{
    
    private GameScreen gameCanvas;
    
    public void initialize(){
        // Runs inside the superclass constructor; the field has no initializer, so this value is
        // kept.
        gameCanvas = new GameScreen(this);
    }
    
    public void startApp(){
        getDisplay().setCurrent(gameCanvas);
    }
    
    public void pauseApp(){
        
    }
    
    public void destroyApp(boolean unconditional){
        
    }
    
    
}
