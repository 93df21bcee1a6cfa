final class DelayedLoader extends Thread {

  DelayedLoader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  public final void run() {
    try {
      // Waits a random 10 to 20 seconds; an interruption only ends the wait early.
      this.sleep(10000 + Engine.random.nextInt(10000));
    } catch (Exception _ex) {
    }
    // This vibrates only while Engine.frameCount is 1.
    GameScreen2.vibrate(500, 1);
    owner.loadAssets();
    owner.setProgress(owner.nextStep());
    GameMenu.applyStep(owner, owner.nextStep());
    owner.progressTotal += owner.nextStep();
    GameMenu.resetStep(owner, 0);
    owner.stepIndex = 0;
  }

  private final GameMenu owner;
}
