/**
 * On its own thread, stops world music when isKeepProgress holds, calls channel.start2 and drops
 * the world, its background and the channel before collecting garbage. It may then show the error
 * screen, clears soundEnabled and may restart music.
 */
final class SceneUnloader extends Thread {

  SceneUnloader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  public final void run() {
    if (GameMenu.isKeepProgress(owner)) {
      GameConfig.world.stopMusic();
    }
    owner.channel.start2();
    GameConfig.world.background = null;
    GameConfig.world = null;
    owner.channel = null;
    System.gc();
    if (GameMenu.isClearSession(owner)) {
      owner.showErrorScreen();
    }
    GameConfig.soundEnabled = false;
    if (GameMenu.isKeepProgress(owner)) {
      owner.startMusic(true);
    }
  }

  private final GameMenu owner;
}
