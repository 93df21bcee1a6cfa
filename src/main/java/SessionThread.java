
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
		gamemenu.stopLoop();
		GameConfig.loadProgress++;
		GameConfig.world.onShow(true,true);
		GameConfig.loadProgress += 2;
		GameConfig.world.loadLevel((byte) GameMenu.getPendingDiff(gamemenu), Device.levelData);
		// && binds tighter than ||, so a server always calls startShopOrUpdate, while a client
		// also needs a nonzero subMode and loadMode 0.
		if (GameConfig.subMode != 0 && Device.loadMode == 0 || Device.isServer)
			gamemenu.startShopOrUpdate(Device.player, false);
	}

	private final GameMenu gamemenu;
}
