/*
 * Stand-in for the phone's speaker, not part of the game: the volume member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Unlike JSR-135's VolumeControl, no getLevel, setMute or isMuted here.
 */
public interface VolumeControl extends Control {

    int setLevel(int level);
}
