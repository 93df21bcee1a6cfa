/**
 * Waits 10 to just under 20 seconds on its own thread, then vibrates, calls the owner's
 * onContinue, credits its melon count through addToFirst, setLastReward and coinsEarned, resets
 * the reward timer and clears subMode.
 */
final class DelayedLoader extends Thread {

  DelayedLoader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  public final void run() {
    try {
      this.sleep(10000 + GameConfig.random.nextInt(10000));
    } catch (Exception _ex) {
    }
    // This vibrates only while GameConfig.frameCount is 1.
    GameScreen2.vibrate(500, 1);
    owner.onContinue();
    owner.addToFirst(owner.getMelonCount());
    GameMenu.setLastReward(owner, owner.getMelonCount());
    owner.coinsEarned += owner.getMelonCount();
    GameMenu.resetRewardTimer(owner, 0);
    owner.subMode = 0;
  }

  private final GameMenu owner;
}
