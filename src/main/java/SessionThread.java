
//后台加载关卡的线程
final class SessionThread extends Thread {

	SessionThread(GameMenu gamemenu1) {
		gamemenu = gamemenu1;
	}

	/*
	* 如果Thread对象是使用一个单独Runnable对象建立的话，就执行这个Runnable对象的Run()方法。
	若你是创建Thread的一个子类，你必须要重载这个Run()方法
	*/
	public final void run() {
		gamemenu.stopThread();
		GameState.selectedLevel++;
		GameState.gameEngine.prepare(true,true);
		GameState.selectedLevel += 2;
		GameState.gameEngine.loadLevel((byte) GameMenu.getSelectedMap(gamemenu), GameWorld.levelData);
		if (GameState.mapSeedHigh != 0)
			if (GameWorld.loadMode == 0)
				gamemenu.openScreen(GameWorld.startScreen, false, false, true, -1);
	}

	private final GameMenu gamemenu;
}
