/*
 * Keeps one actor's playback state and its position, and hands every lookup to its Animation
 * sheet. The state is the animation id, the frame, a tick counter and a finished flag; the
 * position is stored in 1/256 pixel. update advances frames by the sheet's per-frame ticks. draw
 * and drawAt turn the fixed-point position into pixels and call drawWithItems, which draws the
 * frame and fires the item callbacks. getBounds, getMarker and getWidth ask the sheet about the
 * current frame and add the position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An Animation in play: which animation and frame it shows, where (pixels << 8) and how
 * (flags bit 0 mirrors). Drawing an actor also calls back the items of its frame.
 */
class Actor {

    Animation animation;
    // Animation being played; -1 makes the next setAnimation restart even the same id.
    int currentAnim;
    /**
     * Index within the current animation; the sheet wraps it by the animation's frame count, so a
     * larger value still addresses a frame.
     */
    int frame;
    /**
     * Fixed point: the pixel value shifted left by 8, so pixel 10 is stored as 2560.
     */
    int posX;
    int posY;
    /**
     * Only bit 0 is read by Animation.
     */
    int flags;
    // Updates spent on the current frame, and whether the animation has played through.
    private int timer;
    private boolean finished;

    // Copies src's animation, current animation, frame, position and flags.
    Actor(Actor src) {
        animation = src.animation;
        currentAnim = src.currentAnim;
        frame = src.frame;
        posX = src.posX;
        posY = src.posY;
        flags = src.flags;
    }

    // x, y in pixels. extra is not used (every caller passes null).
    Actor(Animation anim, int x, int y, Object extra) {
        animation = anim;
        posX = x << 8;
        posY = y << 8;
    }

    // Starts animation anim from its first frame, unless it is already the current one. The
    // flag is not used (every caller passes false).
    void setAnimation(int anim, boolean flag) {
        // An equal id returns early, so a looping walk is not restarted on every step.
        // GameData.setAnimation sets currentAnim to -1 first to force a restart.
        if (anim == currentAnim)
            return;
        currentAnim = anim;
        frame = 0;
        timer = 0;
        finished = false;
    }

    // One tick: moves to the next frame when the current one has been shown for its ticks. After
    // the last frame the animation is finished and starts over. An empty animation is finished.
    void update() {
        int n = animation.framesIn(currentAnim);
        if (n == 0) {
            finished = true;
            return;
        }
        // Pre-increment: a frame with 3 ticks stays for updates 1 and 2 and is left on the third.
        // A frame with 1 tick or fewer moves on at every update.
        if (++timer < animation.ticksOf(currentAnim, frame))
            return;
        timer = 0;
        // Example: in a 4 frame animation, leaving frame 3 gives 4, which wraps to 0 and sets
        // finished. finished then stays set until setAnimation picks another animation.
        if (++frame >= n) {
            frame = 0;
            finished = true;
        }
    }

    boolean isAnimationFinished() {
        return finished;
    }

    // A played-through actor (a shot) is removed by its caller.
    boolean isActive() {
        return !finished;
    }

    void draw(Graphics g) {
        // The shift drops the fraction: posX 2600 draws at pixel 10.
        animation.drawWithItems(g, currentAnim, frame, posX >> 8, posY >> 8, flags);
    }

    // Draws animation anim with this actor's frame at pixel x,y. While it draws, anim is the
    // current animation, so item callbacks that read currentAnim see the one drawn.
    void drawAt(Graphics g, int x, int y, int anim) {
        int saved = currentAnim;
        currentAnim = anim;
        animation.drawWithItems(g, anim, frame, x, y, flags);
        currentAnim = saved;
    }

    // {left, top, right, bottom} of the current frame in 1/256 pixel, position included.
    int[] getBounds() {
        int[] out = new int[4];
        // The position is passed unshifted and the sheet adds its pixel box shifted by 8, so the
        // result stays in 1/256 pixel.
        animation.getBounds(out, currentAnim, frame, posX, posY, flags, 0, 0);
        return out;
    }

    // Marker id of the current frame as absolute pixels {x, y}, or null when the frame has none.
    int[] getMarker(int id) {
        int[] m = animation.getMarker(currentAnim, frame, flags, id);
        if (m == null)
            return null;
        m[0] += posX >> 8;
        m[1] += posY >> 8;
        return m;
    }

    // Pixel width of the current frame.
    int getWidth() {
        int[] b = getBounds();
        // Example: left 512 and right 4608 give (4608 - 512) >> 8 = 16 pixels. A frame-less
        // animation gives 0.
        return (b[2] - b[0]) >> 8;
    }
}
