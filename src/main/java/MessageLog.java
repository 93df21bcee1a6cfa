/*
 * Keeps the three newest messages and paints them centred, one line apart, starting at y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageLog {

    public Vector messages = new Vector();
    private int lineHeight;
    public int y;

    public MessageLog() {
        this.y = 1;
        this.lineHeight = GameConfig.fontSet.getLineHeight() + GameConfig.fontSet.lineSpacing;
    }

    public final void paint(Graphics g) {
        int startY = this.y;
        for (int i = 0; i < this.messages.size(); ++i) {
            Line line = (Line) this.messages.elementAt(i);
            GameConfig.fontSet.drawText(g, line.text, GameConfig.displayWidth / 2, startY, -1, 2);
            startY += this.lineHeight;
        }
    }

    public final void add(String message) {
        // At capacity the oldest message, at the end, is dropped; the newest goes first and y
        // moves up one line height, so the block starts higher after each add.
        if (this.messages.size() == 3) {
            this.messages.removeElementAt(this.messages.size() - 1);
        }
        this.y -= this.lineHeight;
        this.messages.insertElementAt(new Line(message), 0);
    }
}
