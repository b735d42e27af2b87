/*
 * Stand-in for the phone's speaker, not part of the game: the player members the game calls.
 */
package javax.microedition.media;

/**
 * Unlike JSR-135's Player, no CLOSED state and no close, prefetch or deallocate here.
 */
public interface Player {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    int getState();

    void setLoopCount(int count);

    Control getControl(String controlType);
}
