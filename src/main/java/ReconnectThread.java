
/*
 * Connects the server's pending clients one at a time: each pass takes the first Bookmark in the
 * list, and one that fails goes to the back until its retry count runs out; once the list is
 * empty, counter is set to 4 and startLevel(1, true) runs.
 */
import java.util.Hashtable;

//依次发送队列中的数据包，发送失败的重新入队，最多重试3次
final class ReconnectThread extends Thread {
	ReconnectThread(BluetoothServer bluetoothserver) {
		server = bluetoothserver;
	}
	//调用线程 进入运行状态
	public final void run() {
		while (BluetoothServer.getPendingClients(server).size() > 0) {
			if (BluetoothServer.hasAccepted(server))
				try {
					sleep(5000L);
				} catch (Exception exception) {
				}
			if (server.done) {
				return;
			}
			BluetoothServer.markAccepted(server);
			Bookmark packet = (Bookmark) BluetoothServer.getPendingClients(server).elementAt(0);
			BluetoothServer.getPendingClients(server).removeElementAt(0);
			if (!server.connect(packet)) {
				if (server.done) {
					return;
				}
				BluetoothServer.nextCounter(server);
				Integer tries = (Integer) retries.get(packet);
				// The first failure counts 1, and the fourth gives 4, so the Bookmark is dropped
				// and resetCounter runs after four connect attempts in all.
				int count = tries == null ? 1 : tries.intValue() + 1;
				if (count <= 3) {
					retries.put(packet, new Integer(count));
					BluetoothServer.getPendingClients(server).insertElementAt(packet,
							BluetoothServer.getPendingClients(server).size());
				} else {
					retries.remove(packet);
					BluetoothServer.resetCounter(server);
				}
			} else {
				retries.remove(packet);
				BluetoothServer.resetCounter(server);
			}
			//会告诉调用者线程正在放弃在运行中的进程，从而愿意被让给另一个运行中的线程
			Thread.yield();
		}

		server.counter = 4;
		server.display.startLevel(1, true);
	}

	private final BluetoothServer server;

	private final Hashtable retries = new Hashtable();
}
