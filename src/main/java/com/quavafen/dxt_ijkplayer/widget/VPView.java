/*
 * Playback controls whose every method does nothing and returns the same instance, so calls such
 * as start().seekTo() chain without any effect on playback.
 */
package com.quavafen.dxt_ijkplayer.widget;

public class VPView {

    public VPView setPlaySource(){
        return this;
    }
    
    public VPView onResume(){
        return this;
    }

    public VPView onPause(){
        return this;
    }
    public VPView start(){
        return this;
    }
    public VPView seekTo(){
        return this;
    }
    public VPView pause(){
        return this;
    }
    public VPView stop(){
        return this;
    }
    public VPView release(){
        return this;
    }
}
