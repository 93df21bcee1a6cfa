/**
 * On its own thread, stops world music when isKeepProgress holds, runs the client link's onUpdate
 * then onRender, and drops the world, its background and the link before collecting garbage. It
 * may then show the error screen, clears soundEnabled and may restart music.
 */
final class MenuUnloader extends Thread {

  MenuUnloader(GameMenu gamemenu) {
    owner = gamemenu;
  }

  public final void run() {
    if (GameMenu.isKeepProgress(owner)) {
      GameConfig.world.stopMusic();
    }
    GameMenu.getClientLink(owner).onUpdate();
    GameMenu.getClientLink(owner).onRender();
    GameConfig.world.background = null;
    GameConfig.world = null;
    GameMenu.clearClientLink(owner, null);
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
