/**
 * Base for the game's screens. The lifecycle, key, update and render hooks do nothing by default
 * and getState returns 0. The final helpers forward bytes, slot resets, the peer id and flush or
 * resend requests to canvasRef, which starts null and must be assigned before any of them is
 * called.
 */
abstract class GameScreen
{
    public int alpha = 0;

    public boolean visible;
    protected SyncChannel canvasRef = null;

    public final void sendBytes(byte[] params) { this.canvasRef.enqueue(params); }

    public void onEnter() {}

    public void onExit() {}

    public void onPause() {}

    public void onKey(int key) {}

    public void onUpdate() {}

    public int getState() {
        return 0;
    }

    public void onRender() {}

    public final void sendInt(int params) { this.canvasRef.resetSlots(params); }

    public final void setState(int peerId) {
        this.canvasRef.peerId = peerId;
    }

    public final void flushCanvas() { this.canvasRef.flush(); }

    public final void resetCanvas() {
        this.canvasRef.resendPending();
    }
}
