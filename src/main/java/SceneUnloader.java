final class SceneUnloader extends Thread {

  SceneUnloader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  /**
   * Stops the music, drops the menu cache and sounds, collects, and only then checks for exit.
   */
  public final void run() {
    if (GameMenu.isMusicPlaying(owner)) {
      Engine.menuSystem.stopMusic();
    }
    owner.sounds.clear();
    Engine.menuSystem.cache = null;
    Engine.menuSystem = null;
    owner.sounds = null;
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
