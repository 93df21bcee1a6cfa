final class MenuUnloader extends Thread {

  MenuUnloader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  /**
   * Music stops before the sounds are released; references are dropped before gc so the menu can
   * be collected.
   */
  public final void run() {
    if (GameMenu.isMusicPlaying(owner)) {
      Engine.menuSystem.stopMusic();
    }
    GameMenu.getSounds(owner).release();
    GameMenu.getSounds(owner).clear();
    Engine.menuSystem.background = null;
    Engine.menuSystem = null;
    GameMenu.setSounds(owner, null);
    System.gc();
    if (GameMenu.isExiting(owner)) {
      owner.exitGame();
    }
    Engine.soundEnabled = false;
    if (GameMenu.isMusicPlaying(owner)) {
      owner.setMusicActive(true);
    }
  }

  private final GameMenu owner;
}
