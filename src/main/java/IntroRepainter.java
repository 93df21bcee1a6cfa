/**
 * Requests a canvas repaint about every 50 ms until Resources.phase turns negative; while
 * cheatsEnabled is set it never stops.
 */
final class IntroRepainter extends Thread {

  IntroRepainter() {
  }

  public final void run() {
    do {
      if (Resources.phase < 0 && !GameConfig.cheatsEnabled) {
        break;
      }
      GameConfig.canvas.repaint();
      try {
        this.sleep(50L);
      } catch (Exception _ex) {
      }
      Thread.yield();
    } while (true);
  }
}
