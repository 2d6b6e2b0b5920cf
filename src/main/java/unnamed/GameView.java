package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*
Canvas that forwards key and paint events to the GameScreen.
 */
public final class GameView
        extends GameCanvas {

    public GameView() {
        // false keeps key events delivered to keyPressed and keyReleased.
        super(false);
    }

    /**
     * Input and painting hold GameThread.lock, so they never interleave with other code holding
     * it. Events that arrive before game is set are dropped.
     */
    public final void keyPressed(int key_code) {
        // block the other thread
        synchronized (GameThread.lock) {
            if (this.game != null) {
                this.game.onKeyPressed(key_code);
            }
        }
    }

    public final void keyReleased(int key_code) {
        // block the other thread
        synchronized (GameThread.lock) {
            if (this.game != null) {
                this.game.onKeyReleased(key_code);
            }
        }
    }

    /**
     * Makes GameCanvas's protected getGraphics public.
     */
    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    // draw the game screen
    public final void paint(Graphics g) {
        synchronized (GameThread.lock) {
            if (this.game != null) {
                this.game.flush(g);
            }
        }
    }

    public GameScreen game;
    public boolean ready;
}
