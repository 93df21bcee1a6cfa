/*
 * Shows up to three text lines, newest first, drawn downward from baseY one font line apart. Each
 * added message moves baseY up by one line height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageLog {
	public Vector messages;
	public int baseY;
	private int lineHeight;
    
    public MessageLog()
    {
        this.messages = new Vector();
        this.baseY = 1;
        this.lineHeight = (GameState.bitmapFont.getHeight() + GameState.bitmapFont.spacing);
    }
  
    public final void paint(Graphics g)
    {
        int lineY = this.baseY;
        for (int i = 0; i < this.messages.size(); i++)
        {
            Cursor cursor = (Cursor)this.messages.elementAt(i);
            // The horizontal position is half of GameState.menuIndex, and each following line is
            // one lineHeight lower.
            GameState.bitmapFont.drawString(g, cursor.text, GameState.menuIndex / 2, lineY, -1, 2);
            lineY += this.lineHeight;
        }
    }
   
    public final void addMessage(String text)
    {
        // At three messages, the last element, which is the oldest because new ones go to index 0,
        // is dropped before inserting.
        if (this.messages.size() == 3) {
            this.messages.removeElementAt(this.messages.size() - 1);
        }
        this.baseY -= this.lineHeight;
        this.messages.insertElementAt(new Cursor(text), 0);
    }
}
