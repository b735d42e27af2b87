/*
 * Stand-in for the phone's speaker, not part of the game: a player that keeps its
 * state and volume level and plays no sound.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player, VolumeControl {

    private int state = UNREALIZED;
    private int level = 100;

    public void realize() {
        state = REALIZED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public int getState() {
        return state;
    }

    public void setLoopCount(int count) {
    }

    public Control getControl(String controlType) {
        return "VolumeControl".equals(controlType) ? this : null;
    }

    public int setLevel(int level) {
        return this.level = level;
    }
}
