/**
 * Runs one Bluetooth service search on the scanner's selected device. If a connection attempt is
 * already underway it first waits five seconds, and it gives up if the scanner was stopped
 * meanwhile. Otherwise it marks the scanner as connecting, starts searchServices with the scanner
 * as listener and flags the search as pending. Any exception hands control back to
 * retryServiceSearch.
 */
final class BtDiscoverThread extends Thread {

	//
	private final BluetoothScanner owner;

	BtDiscoverThread(BluetoothScanner owner) {
		this.owner = owner;
	}

	public final void run() {
		//-=  check if connecting  =-
		if ( BluetoothScanner.isConnecting(owner) ) {
			GameMenu.logMessage("ss sleep");
			try	{
				sleep(5000L);
			}catch( Exception exc ) {
			}
		}
		if ( BluetoothScanner.isStopped(owner) ) {
			return;
		}
		BluetoothScanner.setConnecting(owner, true);
		GameMenu.logMessage("ss discover");
		try	{            // Service discovery
			BluetoothScanner.setSearchId(owner, BluetoothScanner.getDiscoveryAgent(owner).searchServices( null,
					BluetoothServer.serviceUuids, BluetoothScanner.getSelectedDevice(owner), BluetoothScanner.getSelf(owner) ) );
			BluetoothScanner.setServiceSearchPending(owner, true);
		}catch( Exception exc ) {
			GameMenu.logMessage("ss ex " + exc );
			BluetoothScanner.retryServiceSearch(owner);
		}
	}

}
