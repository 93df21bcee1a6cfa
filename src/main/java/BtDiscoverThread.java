/**
 * Starts an asynchronous service search on the selected device; results arrive through the owner's
 * discovery callbacks.
 */
final class BtDiscoverThread extends Thread {

	//
	private final BluetoothScanner owner;

	BtDiscoverThread(BluetoothScanner owner) {
		this.owner = owner;
	}

	public final void run() {
		//-=  check if connecting  =-
		if ( owner.isConnecting() ) {
			GameMenu.log("ss sleep");
			try	{
				sleep(5000L);
			}catch( Exception exc ) {
			}
		}
		if ( owner.isStopped() ) {
			return;
		}
		owner.setConnecting(true);
		GameMenu.log("ss discover");
		try	{            // Service discovery
			owner.setSearchId( owner.getDiscoveryAgent().searchServices( null,
					BluetoothServer.serviceUuids, owner.getSelectedDevice(), owner.getSelf() ) );
			owner.setServiceSearchPending(true);
		}catch( Exception exc ) {
			GameMenu.log("ss ex " + exc );
			owner.triggerRetry();
		}
	}

}
