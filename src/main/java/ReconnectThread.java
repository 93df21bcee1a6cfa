
//依次发送队列中的数据包，发送失败的重新入队，最多重试3次
final class ReconnectThread extends Thread {
	ReconnectThread(BluetoothServer bluetoothserver) {
		server = bluetoothserver;
	}
	//调用线程 进入运行状态
	public final void run() {
		while (BluetoothServer.getPending(server).size() > 0) {
			if (BluetoothServer.hasAccepted(server))
				try {
					sleep(5000L);
				} catch (Exception exception) {
				}
			if (server.stopRequested) {
				return;
			}
			BluetoothServer.markAccepted(server);
			Packet packet = (Packet) BluetoothServer.getPending(server).elementAt(0);
			BluetoothServer.getPending(server).removeElementAt(0);
			if (!server.connectTo(packet)) {
				if (server.stopRequested) {
					return;
				}
				BluetoothServer.nextCounter(server);
				if (BluetoothServer.getCounter(server) <= 3) {
					BluetoothServer.getPending(server).insertElementAt(packet,
							BluetoothServer.getPending(server).size());
				} else {
					BluetoothServer.resetCounter(server);
				}
			} else {
				BluetoothServer.resetCounter(server);
			}
			//会告诉调用者线程正在放弃在运行中的进程，从而愿意被让给另一个运行中的线程
			Thread.yield();
		}

		server.state = 4;
		server.listener.onStateChanged(1, true);
	}

	private final BluetoothServer server;
}
