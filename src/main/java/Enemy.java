/*
 * Implements the fighters of a fighting game on the MIDP Sprite class: the key-driven player (kind
 * 0), enemy kinds 1 to 4, and other sprites (negative kinds). The player is driven by calling
 * update with the real key bitmask each tick. The enemy AI in react and think chooses an action
 * and passes a synthetic key bitmask to update, or calls chase to attack directly. update turns
 * keys into an action index and runs a state machine for idle, walk, guard, air, dying and
 * attacking. Movement is checked with findCollidingIndex against static level rectangles, so
 * configureBounds must run before any sprite moves. The static mode, kickLanded and enemySide
 * fields pass attack information between the attacker and takeHit on the sprite being hit.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A fighter sprite (player or enemy): key-driven movement, simple enemy AI,
 * collision against the level bounds and attack / hit / death animations.
 */

final class Enemy extends Sprite {

    // frame sequences of the states
    private int[] walkFrames   = {3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
    /**
     * Each array here is created per instance by its field initializer, so the constructor's
     * in-place writes such as fallFrames[0] = 0 change only this sprite. A repeated index shows
     * that frame for two ticks of nextFrame.
     */
    private int[] guardFrames  = {2};
    private int[] fallFrames   = {20};
    private int[] idleFrames   = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1};
    /**
     * update, react and think treat death as finished once getFrame() reaches deathFrames.length -
     * 1. die() replaces this array for enemy kinds, and the test then uses the new length.
     */
    private int[] deathFrames  = {29, 30, 31, 32};
    private int[] jumpFrames   = {19};

    // sprite and collision bounds
    int width;
    /**
     * Both hold the frame size given to the constructor. All collision code uses these values, not
     * the image size.
     */
    int height;

    /**
     * Starts at 50, and reset() restores that value. think compares it against 35, 25 and 15 to
     * choose behaviour, and takeHit clamps it to 0 before calling die.
     */
    int health = 50;

    // facing direction
    boolean facingRight;
    /**
     * Cleared when an enemy attack animation wraps back to index 0 in react or think, and in die.
     */
    boolean hasHitPlayer;

    // fight state
    public boolean guarding;

    // sprite kind: 0=player, positive=enemy types, negative=other sprites
    private int kind;

    // 0=idle, 1=walking, 2=guarding, 4=in air, 5=dying, 6=attacking
    int state;
    private boolean initialized;

    /** arrays of collision rectangles. */
    private static int[] boundsX;
    /**
     * The four arrays run in parallel: index i is the rectangle (boundsX[i], boundsY[i],
     * boundsW[i], boundsH[i]). Because they are static, configureBounds called on any instance
     * replaces the walls and floor for every sprite.
     */
    private static int[] boundsY;
    private static int[] boundsW;
    private static int[] boundsH;

    // movement state
    private boolean jumpKicking;
    /**
     * True during the climbing part of a jump. stepTowards handles the climb, and the attack,
     * guard and hit code checks this flag to refuse those actions while it is set.
     */
    private boolean rising;

    // jump offsets (Y deltas per frame)
    private int[] jumpOffsets = {12, 12, 12, 10, 7, 5, 3, 1};
    /**
     * Index into jumpOffsets. stepTowards only uses entries 0 to 4, so a jump climbs at most
     * 12+12+12+10+7 = 53 pixels before it starts falling.
     */
    private int jumpStep = 0;
    /**
     * Index into strideOffsets, the horizontal pixels per step. Walking raises it by one each tick
     * and clamps it to the last entry, so a player walking from rest moves 1, 3, 6, 6… pixels per
     * tick. Kind 1 has a fifth entry and reaches 8.
     */
    private int strideIndex = 0;
    private int[] strideOffsets = {0, 1, 3, 6};
    /**
     * Increased by 2 each airborne tick before it is added to y, so a fall from rest covers
     * 2+4+6+8+10 = 30 pixels in five ticks. It is reset to 0 on landing.
     */
    private int verticalSpeed = 0;

    /**
     * Counts ticks after the last death frame is reached. Even counts hide the sprite and odd
     * counts show it, which makes it blink.
     */
    private int blinkCount;

    // current attack mode, selects damage and hit animation
    static int mode;
    /**
     * mode and kickLanded are static, so every fighter shares one copy. takeHit on an enemy sets
     * kickLanded. While it is set, the player cannot switch to another directional attack in state
     * 6, and think advances frames instead of chasing. A landed jump kick or the end of the
     * player's attack clears both.
     */
    static boolean kickLanded;

    // side of the enemy touching the player: -1 left, 1 right, 0 none
    static int enemySide;


    // ---- sprite interface ----
    Enemy(Image img, int frameWidth, int frameHeight, int kind) {
        super(img, frameWidth, frameHeight);

        this.kind = kind;
        width = frameWidth;
        height = frameHeight;
        facingRight = true;
        guarding = false;

        // Enemy kinds replace the default sequences with their own sheet layouts. Any positive
        // kind not listed keeps the defaults. Kind 1 also gets a fifth stride entry of 8 pixels.
        if (this.kind > 0) {
            switch (this.kind) {
                case 1:
                    idleFrames = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
                    fallFrames[0] = 0;
                    walkFrames = new int[] {2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
                    guardFrames = new int[] {1};
                    guarding = false;
                    strideOffsets = new int[] {0, 1, 3, 6, 8};
                    break;
                case 2:
                    idleFrames = new int[] {0, 0, 1, 1, 0, 0, 1, 1};
                    fallFrames[0] = 0;
                    walkFrames = new int[] {4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11};
                    guardFrames[0] = 2;
                    break;
                case 3:
                    idleFrames = new int[] {0, 0, 0};
                    fallFrames[0] = 0;
                    walkFrames = new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    guardFrames[0] = 1;
                    break;
                case 4:
                    idleFrames = new int[] {0, 0, 0, 1, 1, 1};
                    fallFrames[0] = 17;
                    walkFrames = new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    guardFrames[0] = 2;
                    break;
            }
        } else if (this.kind < 0) {
            // Kind -10 only cycles four idle frames. Other negative kinds get their own idle and
            // walk cycles and use frame 0 for falling.
            if (this.kind == -10) {
                idleFrames = new int[] {0, 1, 2, 3};
            } else {
                fallFrames[0] = 0;
                idleFrames = new int[] {3, 3, 3, 4, 4};
                walkFrames = new int[] {5, 6, 7, 8, 9};
            }
        }

        state = 0;
        // Every sprite starts idle and facing right with no transform. reset() and turnAround rely
        // on facingRight matching the current transform.
        setFrameSequence(idleFrames);
        initialized = false;
    }

    /**
     * Selects collision boundaries for the current level.
     */
    final void configureBounds(int levelId) {
        // Every level gets three rectangles. Index 0 is a 12-wide wall at x 0. Index 1 is a wall
        // at levelWidth. Index 2 is a 12-high floor from x 12. The floor top is screenHeight - 24
        // by default, 4 pixels lower on levels 1 and 3, and screenHeight - 6 on level 4. With
        // screenHeight 320, the default floor top is 296.
        switch (levelId) {
            case 1:
            case 3:
                boundsX = new int[] {0, GameScreen.levelWidth, 12};
                boundsY = new int[] {0,  0, (GameScreen.screenHeight - 24 + 4)};
                boundsW = new int[] {12, 12, GameScreen.levelWidth};
                boundsH = new int[] {900, GameScreen.screenHeight,        12};
                break;
            case 4:
                boundsX = new int[] {0, GameScreen.levelWidth, 12};
                boundsY = new int[] {0,  0, (GameScreen.screenHeight - 6)};
                boundsW = new int[] {12, 12, GameScreen.levelWidth};
                boundsH = new int[] {900, GameScreen.screenHeight,        12};
                break;
            default:
                boundsX = new int[] {0, GameScreen.levelWidth, 12};
                boundsY = new int[] {0,  0, (GameScreen.screenHeight - 24)};
                boundsW = new int[] {12, 12, GameScreen.levelWidth};
                boundsH = new int[] {900, GameScreen.screenHeight,        12};
                break;
        }
        // Makes the sprite visible again in case a death blink left it hidden.
        setVisible(true);
    }

    /** Finds the last colliding index. */
    private int findCollidingIndex() {
        // The test box is narrower than the frame. It starts a quarter width in and ends at
        // centerX, half a width later. For width 64 at x 100, it spans 116 to 148, over the full
        // height.
        int offset = width / 4;
        int x = getX() + offset;
        int centerX = x + (width / 2);
        int y = getY();
        int bottom = y + height;

        // The scan runs from the last rectangle down, so when the floor (index 2) and a wall both
        // overlap, the floor's index is returned. Callers rely on this when they snap y to
        // boundsY[col]. The comparisons are strict, so a sprite whose bottom equals a rectangle's
        // top does not collide. This lets a sprite stand exactly on the floor, and it makes the
        // one-pixel probes below work.
        for (int i = boundsX.length - 1; i >= 0; i--) {
            int ox = boundsX[i];
            int oy = boundsY[i];
            int ox2 = ox + boundsW[i];
            int oy2 = oy + boundsH[i];

            if (ox < centerX && oy < bottom && ox2 > x && oy2 > y) {
                return i;
            }
        }
        return -1;
    }

    // ---- restores health, facing and position for a new round ----
    final void reset() {
        // Restores the values a new round starts with. A left-facing sprite is un-mirrored,
        // because reset() only handles facing right.
        health = 50;
        if (!facingRight) {
            setTransform(TRANS_NONE);
            facingRight = true;
        }
        state = 0;
        setFrameSequence(idleFrames);

        // Enemy kinds 1 to 3 are pushed right of their current spot by a kind-specific distance,
        // 320, 250 or 200 pixels. Kind 4 stays where it is.
        if (kind > 0) {
            setVisible(true);
            switch (kind) {
                case 1: setPosition(getX() + 320, getY()); break;
                case 2: setPosition(getX() + 250, getY()); break;
                case 3: setPosition(getX() + 200, getY()); break;
            }
            // If the new spot overlaps a rectangle, y is set onto that rectangle's top so the
            // enemy stands on it.
            int col = findCollidingIndex();
            if (col >= 0) setPosition(getX(), boundsY[col] - height);
        }
    }

    /** Plays the sprite's die sequence. */
    final void die(boolean attackerGuarding) {
        // For enemy kinds, this only switches to state 5, starts death sound 2 if volume is on and
        // it is not already playing, and installs the kind's death sequence. It returns before the
        // player cleanup below, so health and the shared attack fields are left as they are.
        if (kind > 0) {
            state = 5;
            try {
                if (GameScreen.volume > 0 && GameScreen.music[2].getState() != Player.STARTED) GameScreen.music[2].start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            switch (kind) {

                case 1:
                    deathFrames = new int[] {19, 19, 20, 20, 21, 21};
                    setFrameSequence(deathFrames);
                    break;

                case 2:
                    deathFrames = new int[] {16, 16, 17, 17, 17};
                    setFrameSequence(deathFrames);
                    break;

                case 3:
                    deathFrames = new int[] {10, 10, 11, 11, 12, 12, 12};
                    setFrameSequence(deathFrames);
                    break;

                case 4:
                    deathFrames = new int[] {22, 22, 23, 23, 23, 24, 24, 24};
                    setFrameSequence(deathFrames);
                    break;
            }
            return;
        }

        // A player killed while climbing or in the air is first moved to y = screenHeight - 130.
        if (rising || state == 4) {
            setPosition(getX(), GameScreen.screenHeight - 130);
        }

        state = 5;
        setFrameSequence(deathFrames);
        health = 0;
        // The player owns the static attack state, so its death clears enemySide, mode and
        // kickLanded for every sprite.
        enemySide = 0;
        mode = 0;
        kickLanded = false;
        hasHitPlayer = false;
    }

    /** Turns and pushes the sprite out of overlapping collision rects. */
    private void turnAround() {
        // Called after facingRight has already been flipped, so true here means the sprite was
        // facing left. It drops the mirror transform, shifts one width left, then steps right one
        // pixel at a time until it overlaps no rectangle. The else branch does the same for
        // turning left.
        if (facingRight) {
            setTransform(TRANS_NONE);
            move(-width, 0);
            while (findCollidingIndex() >= 0) move(1, 0);
        } else {
            setTransform(TRANS_MIRROR);
            move(width, 0);
            while (findCollidingIndex() >= 0) move(-1, 0);
        }
    }

    /** Steps in the given direction, snapping to platform tops. */
    private void stepTowards(boolean stepRight) {
        // A change of direction restarts the stride from 0 and flips the sprite before it moves.
        if (stepRight != facingRight) {
            facingRight = stepRight;
            strideIndex = 0;
            turnAround();
        }

        // The horizontal step is undone if the new position overlaps any rectangle, so walls block
        // it.
        if (stepRight) {
            move(strideOffsets[strideIndex], 0);
            if (findCollidingIndex() >= 0) move(-strideOffsets[strideIndex], 0);
        } else {
            move(-strideOffsets[strideIndex], 0);
            if (findCollidingIndex() >= 0) move(strideOffsets[strideIndex], 0);
        }

        int col;
        // While climbing, each call raises y by the next jumpOffsets entry. If the head enters a
        // rectangle, y is set to that rectangle's bottom and the sprite starts falling at once.
        if (rising) {
            if (jumpStep < 5) {
                move(0, -jumpOffsets[jumpStep]);
                if ((col = findCollidingIndex()) >= 0) {
                    setPosition(getX(), boundsY[col] + boundsH[col]);
                    rising = false;
                    jumpStep = 0;
                    verticalSpeed = 0;
                    state = 4;
                    setFrameSequence(fallFrames);
                    return;
                }
                jumpStep++;
                return;
            }
            // After five climb steps the jump ends, and control drops to the fall setup at the
            // bottom.
            rising = false;
            jumpStep = 0;
        } else if ((col = findCollidingIndex()) >= 0) {
            setPosition(getX(), boundsY[col] - height);
            return;
        } else {
            // Probe one pixel down. A collision means the sprite is standing on something, so it
            // moves back and keeps walking. No collision means it walked off an edge, so it falls.
            move(0, 1);
            if (findCollidingIndex() >= 0) {
                move(0, -1);
                return;
            }
        }

        // Falling always starts with zero vertical speed. update's state 4 then adds gravity.
        verticalSpeed = 0;
        state = 4;
        setFrameSequence(fallFrames);
    }

    /** Per-tick update from the key state. Returns true on death completion. */
    final boolean update(int keyStates) {
        // Death takes priority over keys. The sprite advances to the last death frame, then blinks
        // for 15 ticks, then returns true, which is this method's only true result. With the
        // default 4-frame death: 3 ticks advancing, 15 blinking, and true on the 19th call.
        if (state == 5) {
            if (getFrame() < deathFrames.length - 1) {
                nextFrame();
                blinkCount = 0;
            } else if (blinkCount >= 15) {
                return true;
            } else {
                if (blinkCount % 2 == 0) setVisible(false);
                else setVisible(true);
                blinkCount++;
            }
            return false;
        }

        // In game mode 3 the player falls when standing off a platform
        if (GameScreen.gameMode == 3 && kind == 0 && state == 0) {
            // In game mode 3, an idle player with no rectangle within 5 pixels below starts to
            // fall. Otherwise the probe is undone.
            move(0, 5);
            if (findCollidingIndex() < 0) {
                verticalSpeed = 0;
                state = 4;
                setFrameSequence(fallFrames);
                return false;
            }
            move(0, -5);
        }

        // Map the key-state bitmask to an action index (-1 = no action)
        int action = -1;        // key action index

        // Action indices: 0 left, 1 right, 2 jump up, 3 guard (down), 4 jump left, 5 jump right, 6
        // fire, 7 fire+up, 8 fire+down, 9 fire+left, 10 fire+right. Fire is tested first, so any
        // combination with fire is an attack, and 6 or more always means an attack.
        if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) action = 7;
            else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) action = 9;
            else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) action = 10;
            else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) action = 8;
            else action = 6;
        } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                // A player with an enemy touching on the left (enemySide < 0) does not walk or
                // jump left. Facing right, the key becomes attack 9; facing left, it does nothing.
                // The right key is handled the same way when enemySide > 0.
                action = (kind == 0 && enemySide < 0) ? (facingRight ? 9 : -1) : 4;
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (kind != 0 || enemySide <= 0) action = 5;
                else if (!facingRight) action = 10;
                else action = -1;
            } else {
                action = 2;
            }
        } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            action = (kind == 0 && enemySide < 0) ? (facingRight ? 9 : -1) : 0;
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            if (kind != 0 || enemySide <= 0) action = 1;
            else if (!facingRight) action = 10;
            else action = -1;
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            action = 3;
        }

        // Attacking state machine: locks movement until the animation finishes.
        if (state == 6) {
            // A jump kick keeps falling with gravity in state 6. On landing, the sprite goes idle
            // and clears the shared attack fields.
            if (jumpKicking) {
                verticalSpeed += 2;
                move(0, verticalSpeed);
                int col;
                if ((col = findCollidingIndex()) >= 0) {
                    setPosition(getX(), boundsY[col] - height);
                    verticalSpeed = 0;
                    strideIndex = 0;
                    state = 0;
                    setFrameSequence(idleFrames);
                    jumpKicking = false;
                    kickLanded = false;
                    mode = 0;
                }
            } else if (kind == 0 && action > 6 && !kickLanded) {
                // While a hit has not yet landed, the player can switch directional attacks by
                // holding fire with a direction.
                setAttackFrames(action);
            } else {
                // Otherwise the attack animation plays. nextFrame wraps the sequence index to 0
                // after the last entry, and that wrap ends the attack.
                nextFrame();
                if (getFrame() == 0) {
                    state = 0;
                    setFrameSequence(idleFrames);
                    if (kind == 0) {
                        kickLanded = false;
                        mode = 0;
                    }
                }
            }
            // Returning here ignores all movement keys until the attack has finished.
            return false;
        }

        // Attack keys start an attack; otherwise handle the current state
        if (!rising && action >= 6) {
            // An attack while falling becomes a jump kick for the player: mode 1 and a single
            // frame. Enemies ignore attack keys in the air.
            if (state == 4) {
                if (kind == 0) {
                    jumpKicking = true;
                    mode = 1;
                    setFrameSequence(new int[] {22});
                    state = 6;
                }
            } else if (state != 6) {
                setAttackFrames(action);
            }
        } else {
            switch (state) {

                // Idle state
                case 0:
                    // With no key, or an attack key while climbing, the idle animation just
                    // advances.
                    switch (action) {
                        default:
                            nextFrame();
                            break;
                        // Turning and starting to walk happen now. The first step is taken on the
                        // next tick in state 1.
                        case 0:
                            if (facingRight) {
                                facingRight = false;
                                strideIndex = 0;
                                turnAround();
                            }
                            state = 1;
                            setFrameSequence(walkFrames);
                            break;
                        case 1:
                            if (!facingRight) {
                                facingRight = true;
                                strideIndex = 0;
                                turnAround();
                            }
                            state = 1;
                            setFrameSequence(walkFrames);
                            break;
                        case 2:
                        case 4:
                        case 5:
                            if (rising) break;
                            // Jumping left or right while facing the other way turns the sprite
                            // and sets strideIndex to 4. Walk's climbing branch lowers it to 3
                            // before stepping, so the jump carries strideOffsets[3] pixels per
                            // tick sideways.
                            if (action == 4) {
                                if (facingRight) {
                                    facingRight = false;
                                    strideIndex = 4;
                                    turnAround();
                                }
                            } else if (action == 5 && !facingRight) {
                                facingRight = true;
                                strideIndex = 4;
                                turnAround();
                            }
                            // A jump uses state 1 with rising set. The climb itself is done by
                            // stepTowards on later ticks.
                            state = 1;
                            rising = true;
                            setFrameSequence(jumpFrames);
                            break;
                        case 3:
                            state = 2;
                            guarding = true;
                            setFrameSequence(guardFrames);
                            break;
                    }
                    break;

                // Walk state: speed up while a direction is held, slow down otherwise.
                case 1:
                    switch (action) {
                        default:
                            // With no direction held, the sprite slows down by one stride index
                            // per tick. From top speed, a player slides 3, 1 and then 0 pixels
                            // before going idle.
                            if (strideIndex > 0) {
                                strideIndex--;
                                stepTowards(facingRight);
                                nextFrame();
                                break;
                            }
                            // At stride 0 during a climb, stepTowards is still called so the jump
                            // continues upward.
                            if (rising) {
                                stepTowards(facingRight);
                                break;
                            }
                            state = 0;
                            setFrameSequence(idleFrames);
                            return false;
                        // Jump-right starts a climb if the sprite is on the ground, then falls
                        // through to the right-walk code.
                        case 5:
                            if (!rising) {
                                rising = true;
                                setFrameSequence(jumpFrames);
                            }
                            // fall through
                        case 1:
                            // While climbing, sideways speed is capped at index 3 and the step
                            // follows the current facing rather than the key.
                            if (rising) {
                                if (strideIndex > 3) strideIndex--;
                                guarding = false;
                                stepTowards(facingRight);
                            } else {
                                // On the ground the stride speeds up by one index, clamped to the
                                // last entry. stepTowards(true) turns the sprite first if it was
                                // facing left.
                                strideIndex++;
                                if (strideIndex >= strideOffsets.length)
                                    strideIndex = strideOffsets.length - 1;
                                guarding = false;
                                stepTowards(true);
                                nextFrame();
                            }
                            break;
                        // A straight jump only starts the climb on this tick. Later ticks keep
                        // climbing, with sideways drift capped like the other jumps.
                        case 2:
                            if (!rising) {
                                rising = true;
                                guarding = false;
                                setFrameSequence(jumpFrames);
                                return false;
                            }
                            if (strideIndex > 3) strideIndex--;
                            stepTowards(facingRight);
                            return false;
                        // Guarding can only start from the ground.
                        case 3:
                            if (!rising) {
                                state = 2;
                                guarding = true;
                                setFrameSequence(guardFrames);
                            }
                            return false;
                        case 4:
                            if (!rising) {
                                rising = true;
                                setFrameSequence(jumpFrames);
                            }
                            // fall through
                        case 0:
                            // Mirror of the right-walk case above.
                            if (rising) {
                                if (strideIndex > 3) strideIndex--;
                                guarding = false;
                                stepTowards(facingRight);
                            } else {
                                strideIndex++;
                                if (strideIndex >= strideOffsets.length)
                                    strideIndex = strideOffsets.length - 1;
                                stepTowards(false);
                                guarding = false;
                                nextFrame();
                            }
                            break;
                    }
                    break;

                // Guard state: turn or walk on direction keys, stand up on jump keys.
                case 2:
                    // In guard, a direction opposite the facing only turns the sprite; pressing it
                    // again starts a walk. Jump keys stand the sprite up to idle without jumping.
                    // Attack keys never get here; setAttackFrames handles them with state still 2.
                    switch (action) {
                        case 0:
                            if (facingRight) {
                                facingRight = false;
                                strideIndex = 0;
                                turnAround();
                            } else {
                                state = 1;
                                setFrameSequence(walkFrames);
                            }
                            break;
                        case 1:
                            if (!facingRight) {
                                facingRight = true;
                                strideIndex = 0;
                                turnAround();
                            } else {
                                state = 1;
                                setFrameSequence(walkFrames);
                            }
                            break;
                        case 2:
                        case 4:
                        case 5:
                            state = 0;
                            setFrameSequence(idleFrames);
                            break;
                    }
                    break;

                // In-air state: fall with gravity, optional horiz. decay, land on boundsY[col].
                case 4:
                    // Gravity first, then sideways drift at the current stride. The drift stops
                    // for good (stride 0) once it would push into a rectangle.
                    verticalSpeed += 2;
                    int col;
                    if (strideIndex > 0) {
                        move(facingRight ? strideOffsets[strideIndex]
                             : -strideOffsets[strideIndex], 0);
                        if ((col = findCollidingIndex()) >= 0) {
                            move(facingRight ? -strideOffsets[strideIndex]
                                 : strideOffsets[strideIndex], 0);
                            strideIndex = 0;
                        }
                    }
                    move(0, verticalSpeed);
                    // On overlap after the vertical move, the sprite lands on top of that
                    // rectangle and goes idle.
                    if ((col = findCollidingIndex()) >= 0) {
                        setPosition(getX(), boundsY[col] - height);
                        verticalSpeed = 0;
                        strideIndex = 0;
                        state = 0;
                        setFrameSequence(idleFrames);
                        setPosition(getX(), boundsY[col] - height);
                        break;
                    }
                    return false;

                // Dead state: auto-advance through deathFrames; stay on last.
                case 5:
                    if (getFrame() < deathFrames.length - 1)
                        nextFrame();
                    break;
            }
        }

        return false;
    }

    /** Sets the attack frames and mode for this sprite and key action. */
    private void setAttackFrames(int action) {
        // Enemy kinds use one fixed attack sequence whatever the action, and they do not touch
        // mode. Kind 4 has no entry here, so it enters state 6 with its current sequence.
        if (kind > 0) {
            switch (kind) {
                case 1: setFrameSequence(new int[] {10, 10, 11, 11, 12, 12, 13, 13, 14, 14}); break;
                case 2: setFrameSequence(new int[] {12, 12, 13, 13, 14, 14, 15, 15, 16, 16}); break;
                case 3: setFrameSequence(new int[] {7, 8, 8, 9, 9, 10, 10}); break;
            }
        } else {
            // Player attacks set the shared mode, which takeHit reads: 1 for a plain punch or jump
            // kick, 2 for a side attack, 3 for an up or down attack. The mode != checks stop the
            // sequence from restarting, because update calls this every tick while a directional
            // attack key is held.
            switch (action) {
                default: break;
                case 10:
                case 9:
                    if (mode != 2) {
                        setFrameSequence(new int[] {26, 26, 27, 27, 28, 28});
                        mode = 2;
                    }
                    break;
                case 7:
                    if (mode != 3) {
                        setFrameSequence(new int[] {23, 23, 24, 24, 25, 25});
                        mode = 3;
                    }
                    break;
                case 8:
                    if (mode != 3) {
                        setFrameSequence(new int[] {10, 11, 12, 13, 14});
                        mode = 3;
                    }
                    break;
                case 6:
                    // A plain fire press from guard gives a mode-3 attack. From other ground
                    // states it is a mode-1 punch, short when GameScreen.nextRandom(100) is below
                    // 80 and longer otherwise. While climbing or falling, it plays the up-attack
                    // sequence.
                    if (!rising && state != 4) {
                        if (state == 2) {
                            guarding = true;
                            setFrameSequence(new int[] {10, 10, 11, 11, 12, 12, 13, 13, 14, 14});
                            mode = 3;
                        } else {
                            mode = 1;
                            if (GameScreen.nextRandom(100) < 80)
                                setFrameSequence(new int[] {15, 15, 16, 16});
                            else if (GameScreen.nextRandom(10) < 3)
                                setFrameSequence(new int[] {15, 16, 17, 17, 18, 18, 19, 19});
                            else
                                setFrameSequence(new int[] {15, 16, 17, 17, 18, 18, 19, 19});
                        }
                    } else if (mode != 3) {
                        setFrameSequence(new int[] {23, 23, 24, 24, 25, 25});
                        mode = 3;
                    }
                    break;
            }
            // State 6 locks out movement in update until the sequence wraps back to index 0.
            state = 6;
            return;
        }
        state = 6;
    }

    /**
     * Overlap test between the full frame box and the rectangle (x1, y1) to (x2, y2), with
     * touching edges not counting. Unlike findCollidingIndex, it uses the whole width.
     */
    final boolean intersects(int x1, int y1, int x2, int y2) {
        int left = getX();
        int right = getX() + width;
        int top = getY();
        int bottom = getY() + height;

        if (left < x2 && top < y2 && right > x1 && bottom > y1)
            return true;
        return false;
    }

    /** Determines which state to transition the current sprite to and how to update its position. */
    final void react(int playerX, boolean playerBusy) {
        // Enemy death in this AI blinks for 10 ticks and then calls reset(), which respawns the
        // enemy further right with full health instead of reporting the death.
        if (state == 5) {
            if (getFrame() < deathFrames.length - 1) {
                nextFrame();
                blinkCount = 0;
            } else if (blinkCount < 10) {
                if (blinkCount % 2 == 0) setVisible(false);
                else setVisible(true);
                blinkCount++;
            } else {
                reset();
            }
            return;
        }

        // An enemy attack plays until the index wraps to 0. Then the enemy goes idle and
        // hasHitPlayer is cleared, so the next attack can hit again.
        if (state == 6 && kind > 0) {
            nextFrame();
            int attackFrame = getFrame();
            if (attackFrame == 0) {
                state = 0;
                setFrameSequence(idleFrames);
                hasHitPlayer = false;
                return;
            }
        } else {
            switch (kind) {
                default: break;
                case 1:
                case 2:
                case 3:
                    int spriteX = getX();
                    int spriteY = getY();
                    // The player's box is taken as 55 pixels wide from playerX, and playerX + 27
                    // is used as its middle.
                    int playerX2 = playerX + 55;

                    // While the player is busy, an enemy within 55 extra pixels on either side
                    // moves away from the player's middle: left if it is left of playerX + 27,
                    // right otherwise. Farther enemies stand idle.
                    if (playerBusy) {
                        // Wider range check
                        if (intersects(playerX - 55, spriteY, playerX2 + 55, spriteY + height)) {
                            if (spriteX < playerX + 27) update(GameCanvas.LEFT_PRESSED);
                            else update(GameCanvas.RIGHT_PRESSED);
                        } else {
                            state = 0;
                            setFrameSequence(idleFrames);
                        }
                        return;
                    }

                    // Out of reach, the enemy walks toward the player. For example, with the
                    // player at 100 (box 100 to 155) and the enemy at 200, 155 < 200 gives LEFT.
                    if (!intersects(playerX, spriteY, playerX2, spriteY + height)) {
                        if (playerX2 < spriteX) update(GameCanvas.LEFT_PRESSED);
                        else if (playerX > spriteX) update(GameCanvas.RIGHT_PRESSED);
                        else update(facingRight ? GameCanvas.RIGHT_PRESSED : GameCanvas.LEFT_PRESSED);
                        return;
                    }

                    // In reach and facing right, an enemy left of the player's middle is placed 30
                    // pixels (20 for kind 2) left of playerX and attacks. Otherwise it walks on.
                    if (facingRight) {
                        if (spriteX < playerX + 27) {
                            if (kind == 2) setPosition(playerX - 20, getY());
                            else setPosition(playerX - 30, getY());
                            update(GameCanvas.FIRE_PRESSED);
                        } else {
                            update(GameCanvas.RIGHT_PRESSED);
                        }
                    } else {
                        // Facing left, an enemy right of the middle attacks from just inside the
                        // player's right edge when nextRandom(10) is below 3, and guards
                        // otherwise.
                        if (spriteX < playerX + 27) {
                            update(GameCanvas.LEFT_PRESSED);
                        } else if (GameScreen.nextRandom(10) < 3) {
                            if (kind == 2) setPosition(playerX2 - 15, getY());
                            else setPosition(playerX2 - 20, getY());
                            update(GameCanvas.FIRE_PRESSED);
                        } else {
                            update(GameCanvas.DOWN_PRESSED);
                        }
                    }
                    return;
            }
        }
    }

    /** Selects an idle reaction / attack based on health and this sprite's state. */
    final void think(int[] pickup, Enemy player, boolean touching) {
        // In this AI, death only plays the frames and 15 blink ticks and then leaves the sprite
        // visible in state 5. It neither respawns nor reports the death.
        if (state == 5) {
            if (getFrame() < deathFrames.length - 1) {
                nextFrame();
                blinkCount = 0;
            } else if (blinkCount < 15) {
                if (blinkCount % 2 == 0) setVisible(false);
                else setVisible(true);
                blinkCount++;
            } else {
                setVisible(true);
            }
            return;
        }

        if (state == 6) {
            nextFrame();
            int attackFrame = getFrame();
            if (attackFrame == 0) {
                state = 0;
                setFrameSequence(idleFrames);
                hasHitPlayer = false;
                return;
            }
            return;
        }

        // Below 25 health with a pickup present, the fighter walks to the 22 by 19 pickup box and
        // presses down once it overlaps.
        if (pickup != null && health < 25) {
            if (intersects(pickup[0], pickup[1], pickup[0] + 22, pickup[1] + 19))
                update(GameCanvas.DOWN_PRESSED);
            else if (pickup[0] < getX())
                update(GameCanvas.LEFT_PRESSED);
            else
                update(GameCanvas.RIGHT_PRESSED);
            return;
        }

        // Above 35 health it is aggressive. It walks toward the other fighter until touching, then
        // attacks through chase, or just advances frames if a hit has already landed.
        if (health > 35) {
            if (!touching) {
                if (player.getX() < getX()) update(GameCanvas.LEFT_PRESSED);
                else update(GameCanvas.RIGHT_PRESSED);
                return;
            }
            if (state != 6) {
                if (kickLanded) nextFrame();
                else chase(player);
                return;
            }
        } else if (health > 15) {
            // Between 16 and 35 health, when not touching, it heads for a pickup if there is one.
            // Otherwise it guards, or jumps when nextRandom(10) is below 2.
            if (!touching) {
                if (pickup != null) {
                    if (intersects(pickup[0], pickup[1], pickup[0] + 22, pickup[1] + 19))
                        update(GameCanvas.DOWN_PRESSED);
                    else if (pickup[0] < getX())
                        update(GameCanvas.LEFT_PRESSED);
                    else
                        update(GameCanvas.RIGHT_PRESSED);
                } else {
                    if (GameScreen.nextRandom(10) < 2) update(GameCanvas.UP_PRESSED);
                    else update(GameCanvas.DOWN_PRESSED);
                }
                return;
            }
            // Touching at this health, it sometimes keeps walking instead of fighting, turning
            // back inside the x range 50 to 400.
            if (GameScreen.nextRandom(20) < 5) {
                if (getX() < 50) update(GameCanvas.RIGHT_PRESSED);
                else if (getX() > 400) update(GameCanvas.LEFT_PRESSED);
                else {
                    if (facingRight) update(GameCanvas.RIGHT_PRESSED);
                    else update(GameCanvas.LEFT_PRESSED);
                }
                return;
            }
            if (state != 6) {
                if (kickLanded) nextFrame();
                else chase(player);
                return;
            }
        } else {
            // At 15 or less, a roll of 1 jumps. Rolls 2 to 4 guard and then still run a walk
            // update on the same tick. The fighter then wanders between x 50 and 400.
            int roll = GameScreen.nextRandom(10);
            switch (roll) {
                case 1: update(GameCanvas.UP_PRESSED); return;
                case 2: case 3: case 4: update(GameCanvas.DOWN_PRESSED); break;
            }
            if (getX() < 50) {
                update(GameCanvas.RIGHT_PRESSED);
                return;
            }
            if (getX() > 400) {
                update(GameCanvas.LEFT_PRESSED);
                return;
            }
            if (facingRight) update(GameCanvas.RIGHT_PRESSED);
            else update(GameCanvas.LEFT_PRESSED);
        }
    }

    /** Moves next to `target`, deals damage to it and starts an attack animation. */
    private void chase(Enemy target) {
        // Faces the target's middle (target x + 27) and stands 35 pixels on that side of it.
        if (target.getX() + 27 < getX()) {
            if (facingRight) {
                facingRight = false;
                setTransform(TRANS_MIRROR);
            }
        } else {
            if (!facingRight) {
                facingRight = true;
                setTransform(TRANS_NONE);
            }
        }

        if (facingRight) {
            setPosition(target.getX() - 35, getY());
        } else {
            setPosition(target.getX() + 35, getY());
        }

        // The action is 6 plus nextRandom(5). Against a guarding target, it is forced to 8 when
        // nextRandom(10) is below 3.
        int action = 6 + GameScreen.nextRandom(5);
        if (target.state == 2 && GameScreen.nextRandom(10) < 3) action = 8;

        state = 6;

        // Damage goes straight to the target's health here, not through takeHit. A climbing target
        // takes none. A guarding target loses 1, and only from action 8. Anyone else loses 2 for
        // actions above 6 and 1 for a plain punch.
        if (!target.rising) {
            if (target.state == 2) {
                if (action == 8) target.health--;
            } else if (action > 6) {
                target.health -= 2;
            } else {
                target.health--;
            }
        }

        // The sequences for actions 9 and 10 start with frame 0. think ends an attack when the
        // sequence index, not the frame number, wraps to 0, so that leading 0 does not end the
        // attack early.
        switch (action) {
            case 6:
                if (state == 2)
                    setFrameSequence(new int[] {17, 17, 18, 18, 18});
                else if (GameScreen.nextRandom(100) < 60)
                    setFrameSequence(new int[] {8, 8, 9, 9});
                else if (GameScreen.nextRandom(10) < 3)
                    setFrameSequence(new int[] {10, 10, 11, 11, 11});
                else
                    setFrameSequence(new int[] {25, 25, 26, 26, 27, 27});
                break;
            case 7:
                setFrameSequence(new int[] {14, 14, 15, 15, 16, 16});
                break;
            case 8:
                setFrameSequence(new int[] {17, 17, 18, 18, 18});
                break;
            case 9:
                if (facingRight) setFrameSequence(new int[] {0, 13, 13});
                else setFrameSequence(new int[] {0, 12, 12});
                break;
            case 10:
                if (facingRight) setFrameSequence(new int[] {0, 12, 12});
                else setFrameSequence(new int[] {0, 13, 13});
                break;
        }
    }

    /** Applies a hit from the current attack mode and draws the hit effect; returns false if the hit is ignored. */
    final boolean takeHit(int tag, boolean attackerGuarding) {
        // Hit-effect position, offset 25 right and 20 down from the sprite's corner.
        int forceX = getX() + 25;
        int forceY = getY() + 20;

        // && binds tighter than ||, so an enemy ignores the hit while climbing, or while guarding
        // unless the attack is mode 3.
        if (kind > 0) {
            if (rising || state == 2 && mode != 3) return false;

            kickLanded = true;
            try {
                if (GameScreen.volume > 0 && GameScreen.music[1].getState() != Player.STARTED) GameScreen.music[1].start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }

            // Damage and score follow the shared mode. Mode 1 scores 5 and deals 8, mode 2 scores
            // 15 and deals 15, mode 3 scores 25 and deals 20, and kind 4 takes 1, 2 or 4 instead.
            // Mode -1 falls through into mode 2, so kind 1 loses 30+15 = 45. For example, a kind 2
            // enemy at 50 health dies on the third mode-3 hit: 50, 30, 10, then -10 is clamped to
            // 0.
            switch (mode) {
                case -1:
                    if (kind == 1) health -= 30;
                case 2:
                    GameScreen.score += 15;
                    if (kind == 4) health -= 2;
                    else health -= 15;
                    break;
                case 1:
                    GameScreen.score += 5;
                    if (kind == 4) health--;
                    else health -= 8;
                    break;
                case 3:
                    GameScreen.score += 25;
                    if (kind == 4) health -= 4;
                    else health -= 20;
                    break;
            }

            // A hit reaction plays unless the enemy is walking. Only kind 2 enters state 6, so
            // react plays its reaction out like an attack. Kinds 3 and 4 draw the effect 15 pixels
            // lower.
            if (state != 1) {
                switch (kind) {
                    case 1:
                        setFrameSequence(new int[] {8, 9, 10, 11, 12});
                        break;
                    case 2:
                        int[] seq = {12, 12, 12, 13, 13, 13, 14, 14, 15, 15, 16, 16};
                        state = 6;
                        setFrameSequence(seq);
                        break;
                    case 3:
                        setFrameSequence(new int[] {7, 8, 8, 9, 9, 10, 10});
                        forceY += 15;
                        break;
                    case 4:
                        switch (mode) {
                            case -1:
                                setFrameSequence(new int[] {19, 20, 20, 21, 21});
                                forceY += 15;
                                break;
                            case 2:
                                setFrameSequence(new int[] {8, 8, 11, 11, 11});
                                forceY += 15;
                                break;
                            case 3:
                                setFrameSequence(new int[] {17, 17, 18, 18, 18});
                                forceY += 15;
                                break;
                            default:
                                setFrameSequence(new int[] {8, 9, 9, 10, 10});
                                forceY += 15;
                                break;
                        }
                        break;
                }
            }
            // The effect sprite is painted directly onto the shared GameScreen.graphics at the
            // computed point.
            GameScreen.hitSprite.setPosition(forceX, forceY);
            GameScreen.hitSprite.paint(GameScreen.graphics);
        } else {
            // The player only takes damage when mode is 0, meaning no player attack is in
            // progress, and it is not climbing. Each hit costs a fixed 5, so 10 hits empty a full
            // 50.
            if (rising || mode != 0) return false;
            health -= 5;
        }

        // Health is clamped at zero before die() starts the death state. update, react or think
        // then plays that death.
        if (health <= 0) {
            health = 0;
            die(attackerGuarding);
        }
        GameScreen.hitSprite.setPosition(forceX, forceY);
        GameScreen.hitSprite.paint(GameScreen.graphics);
        return true;
    }
}
