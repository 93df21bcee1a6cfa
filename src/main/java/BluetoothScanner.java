/*
 * Discovers nearby Bluetooth devices, lets the user pick one, and then drives service discovery
 * and connection for that device through helper threads. The constructor runs run on a new thread,
 * which either lists cached devices or starts an inquiry. Discovered devices accumulate in two
 * parallel vectors whose indices match the user's selection. The inherited alpha field acts as the
 * state: 1 while inquiring, 2 when a list is ready, 3 while searching services or connecting, and
 * 7 once torn down. Progress and results go out through the Listener callback, and helper threads
 * reach private state through the static accessors at the end.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothScanner extends GameScreen implements Runnable, DiscoveryListener
{

    /**
     * Returned by getSelf and cleared by onRender.
     */
    private BluetoothScanner self;

    private LocalDevice localDevice;

    private DiscoveryAgent discoveryAgent;

    private StreamConnectionNotifier notifier = null;

    private StreamConnection connection;

    /**
     * Once set, discovery and service callbacks ignore new data; it is set on failures and on
     * teardown, and nothing in this class resets it.
     */
    private boolean stopped;

    private boolean searchingServices;

    /**
     * Kept in step with deviceNames: addDevice appends to both, and startInquiry and onRender
     * clear both, so index i names the device at index i.
     */
    private Vector foundDevices = new Vector();

    private Vector deviceNames = new Vector();

    private Vector serviceRecords = new Vector();

    /**
     * Transaction id stored through setSearchId; onRender passes it to cancelServiceSearch.
     */
    private int searchId;

    /**
     * Set through setServiceSearchPending and cleared in serviceSearchCompleted; while true,
     * searchServices returns without starting another search.
     */
    private boolean serviceSearchPending;

    private Listener callback;

    private Transport statusLog;

    /**
     * Counts failed service searches for the selected device and is reset by onKey.
     */
    private int retryCount;

    private boolean connecting;

    private RemoteDevice selectedDevice;

    public String connectionUrl;

    BluetoothScanner(Transport transport, Listener listener)
    {
        callback = listener;
        statusLog = transport;
        self = this;
        new Thread(this).start();
    }

    public final void run()
    {
        try {

            // Any exception while getting the local device or its agent reports result 0 and stops
            // the scanner.
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        }
        catch (Exception exception)
        {
            callback.onResult(0);
            stopped = true;
            return;
        }


        this.alpha = 1;
        RemoteDevice[] aremotedevice;
        // Argument 0 is DiscoveryAgent.CACHED; a null or empty cache falls back to a full inquiry,
        // otherwise the cached devices are offered without searching.
        if ( (aremotedevice = discoveryAgent.retrieveDevices(0)) == null)
        {
            startInquiry();
            return;
        }
        if (aremotedevice.length == 0)
        {
            startInquiry();
            return;
        }
        
        for (int i = 0; i < aremotedevice.length; i++)
        {
            addDevice(aremotedevice[i]);
        }

        // Cached devices make the list ready at once, so the state moves to 2 and the listener is
        // told the search has finished.
        this.alpha = 2;
        callback.onSearchFinished();
    }

    private void startInquiry()
    {
        statusLog.log("i");
        this.alpha = 1;
        // Both lists are cleared together so their indices stay aligned with the new inquiry
        // results.
        foundDevices.removeAllElements();
        deviceNames.removeAllElements();
        try
        {
            // The inquiry runs asynchronously, and results arrive through deviceDiscovered and
            // inquiryCompleted. A failure to start is handled like any other discovery failure.
            discoveryAgent.startInquiry(10390323, this);
            statusLog.log("I");
        }
        catch (Exception exc)
        {
            fail();
        }
    }

    private void fail()
    {
        callback.onResult(0);
        stopped = true;
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceclass)
    {
        // Devices reported after a selection (state 3) or after teardown are dropped.
        if (this.alpha == 1 && !stopped)
        {
             addDevice(remoteDevice);
        }
    }

    private void addDevice(RemoteDevice remote)
    {
        // indexOf uses RemoteDevice.equals, so a device reported twice is listed once.
        if (foundDevices.indexOf(remote) == -1)
        {
            foundDevices.addElement(remote);
            String remoteName = null;
            try
            {
                // Passing false lets the stack reuse a known name instead of always querying the
                // device; an IOException leaves the name null.
                remoteName = remote.getFriendlyName(false);
            }
            catch (IOException ioexc) {}
            if (remoteName == null) remoteName = "";
            String deviceName;
            // A null or empty name becomes "Unknown device", so every device gets an entry and the
            // two vectors stay the same length.
            if (remoteName.equals("")) deviceName = "Unknown device";
            else deviceName = GameConfig.transliterateCyrillic(remoteName);
            deviceNames.addElement(deviceName);
            callback.onDeviceFound(deviceName);
        }
    }

    public final void inquiryCompleted(int discoveryState)
    {
        GameMenu.logMessage("IC:" + stopped + "," + this.alpha + "," + (selectedDevice == null)+ "," + discoveryState);

        // If the user picked a device during the inquiry, onKey set state 3 before cancelling, and
        // this completion continues with service search. Otherwise only a live inquiry (state 1,
        // not stopped) is settled here, and in other states the event is only logged.
        if (stopped || this.alpha != 3 || selectedDevice == null)
        {
            if (this.alpha == 1 && !stopped)
            {
                switch (discoveryState)
                {
                    case 0: // INQUIRY_COMPLETED
                         statusLog.log("q");
                        alpha = 2;
                        callback.onSearchFinished();
                        break;

                    case 5: // INQUIRY_TERMINATED
                         statusLog.log("t");
                         alpha = 2;
                         callback.onSearchFinished();
                        break;

                    case 7: // INQUIRY_ERROR
                        statusLog.log("e");
                        fail();
                        break;

                    default:
                        statusLog.log("E");
                        fail();
                        break;
                }
            }
        }
        else searchServices();
    }

    public final void onPause()
    {
        statusLog.log("r");
        // A restart happens only from a finished list (state 2).
        if (this.alpha == 2) startInquiry();
    }

    public final void onUpdate()
    {
        statusLog.log("X");
        if (stopped) return;
        // The state is set to 2 before cancelling, so the inquiryCompleted call that follows
        // matches neither branch and does not notify the listener again.
        this.alpha = 2;
        try
        {
            discoveryAgent.cancelInquiry(self);
        }
        catch (Exception exc) {}
    }

    public final void onKey(int index)
    {
        // A selection is accepted only while inquiring or with a finished list, and an index past
        // the end of the list is ignored.
        if (this.alpha != 2 && this.alpha != 1) return;
        searchingServices = false;
        GameMenu.logMessage("C!");
        retryCount = 0;
        connecting = false;
        if (index < deviceNames.size())
        {
            selectedDevice = (RemoteDevice) foundDevices.elementAt(index);
            // An inquiry in progress must be cancelled first. State 3 is set beforehand so that
            // the resulting inquiryCompleted call starts the service search. If cancelling throws,
            // the search is started directly instead.
            if (this.alpha == 1)
            {
                try
                {
                    this.alpha = 3;
                    GameMenu.logMessage("A");
                    discoveryAgent.cancelInquiry(this);
                    GameMenu.logMessage("B");
                    new ConnectThread(this).start();
                }
                catch (Exception conectex)
                {
                    GameMenu.logMessage("exss!");
                    searchServices();
                }
                
            }
            else
            {
                GameMenu.logMessage("startSS");
                searchServices();
            }
        }
    }

    private void searchServices()
    {
        // This guard prevents a second concurrent search while one is still pending.
        if (serviceSearchPending)
        {
            GameMenu.logMessage("ss already started - cancel");
            return;
        }

        searchingServices = true;
        
        this.alpha = 3;
       
        // Records from a previous attempt are discarded before the new search.
        serviceRecords.removeAllElements();
        GameMenu.logMessage("ss!");
        new BtDiscoverThread(this).start();
    }

    public final void servicesDiscovered(int tId, ServiceRecord[] records)
    {
        // Records are kept only while a selection is active and the scanner has not stopped.
        if (this.alpha == 3 && !stopped)
        {
            for (int i = 0; i < records.length; i++)
            {
                serviceRecords.addElement(records[i]);
            }
        }
    }

    public final void serviceSearchCompleted(int tId, int respCode)
    {
        // The pending flag is cleared first so that retrySearch can start a new search.
        serviceSearchPending = false;
        if (this.alpha == 3 && !stopped)
        {
            // Any record moves on to BtServerThread. No records triggers a retry, with the
            // response code logged.
            if (serviceRecords.size() > 0)
            {
                new BtServerThread(this).start();
            }
            else
            {
                GameMenu.logMessage("ssc no services " + respCode);
                retrySearch();
            }
        }
    }

    private void retrySearch()
    {
        if (!stopped)
        {
            retryCount++;
            // The count is incremented before the test. For example, the first three failures give
            // counts 1 to 3 and search again, while the fourth gives 4, returns to state 2 and
            // reports result 1.
            if (retryCount > 3)
            {
                this.alpha = 2;
                callback.onResult(1);
            }
            else
            {
                statusLog.log("R!");
                searchServices();
            }
        }
    }

    private void closeNotifier()
    {
        try
        {
            // Close errors are ignored, and the field is nulled either way. A call with no
            // notifier also ends quietly, because the resulting exception is caught.
            notifier.close();
        }
        catch (Exception ignored) {}
        notifier = null;
    }

    public final void onRender()
    {
        // stopped and state 7 are set first so callbacks arriving during teardown are ignored. The
        // method then cancels discovery, empties the lists, closes the notifier and connection,
        // and drops every reference.
        stopped = true;
        this.alpha = 7;
        try
        {
            discoveryAgent.cancelInquiry(this);
        }
        catch (Exception ignored) {}
        try
        {
            discoveryAgent.cancelServiceSearch(searchId);
        }
        catch (Exception ignored) {}
        foundDevices.removeAllElements();
        deviceNames.removeAllElements();
        serviceRecords.removeAllElements();
        closeNotifier();
        if (canvasRef != null)
        {
            canvasRef.onStateChanged();
            canvasRef = null;
        }
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception ignored) {}
            connection = null;
        }
        selectedDevice = null;
        self = null;
        statusLog = null;
        callback = null;
    }

    public final int getState()
    {
        // This equals the number of found devices, because the two vectors grow together.
        return deviceNames.size();
    }

    public final void onEnter()
    {
        canvasRef.reset();
    }

    public final void onExit()
    {
        canvasRef.sendSync();
    }

    /**
     * These static accessors let the helper threads, which receive this scanner, read and change
     * its private state.
     */
    static boolean isSearchingServices(BluetoothScanner scanner)
    {
        return scanner.searchingServices;
    }

    static void startServiceSearch(BluetoothScanner scanner)
    {
        scanner.searchServices();
    }

    static boolean isConnecting(BluetoothScanner scanner)
    {
        return scanner.connecting;
    }

    static boolean isStopped(BluetoothScanner scanner)
    {
        return scanner.stopped;
    }

    // always marks the scanner as connecting, whatever the flag passed
    static boolean setConnecting(BluetoothScanner scanner, boolean value)
    {
        scanner.connecting = true;
        return true;
    }

    /**
     * The stored id is returned unchanged; it is the value onRender later cancels.
     */
    static int setSearchId(BluetoothScanner scanner, int id)
    {
        return scanner.searchId = id;
    }

    static RemoteDevice getSelectedDevice(BluetoothScanner scanner)
    {
        return scanner.selectedDevice;
    }

    static BluetoothScanner getSelf(BluetoothScanner scanner)
    {
        return scanner.self;
    }

    static DiscoveryAgent getDiscoveryAgent(BluetoothScanner scanner)
    {
        return scanner.discoveryAgent;
    }

    // always marks a service search as pending, whatever the flag passed
    static boolean setServiceSearchPending(BluetoothScanner scanner, boolean value)
    {
        scanner.serviceSearchPending = true;
        return true;
    }

    static void retryServiceSearch(BluetoothScanner scanner)
    {
        scanner.retrySearch();
    }

    static StreamConnectionNotifier setNotifier(BluetoothScanner scanner, StreamConnectionNotifier s)
    {
        // Stores the notifier that closeNotifier later closes and nulls.
        return scanner.notifier = s;
    }

    static StreamConnectionNotifier getNotifier(BluetoothScanner scanner)
    {
        return scanner.notifier;
    }

    static LocalDevice getLocalDevice(BluetoothScanner scanner)
    {
        return scanner.localDevice;
    }

    // always marks the scanner as stopped, whatever the flag passed
    static boolean setStopped(BluetoothScanner scanner, boolean value)
    {
        scanner.stopped = true;
        return true;
    }

    static Listener getCallback(BluetoothScanner scanner)
    {
        return scanner.callback;
    }

    static Vector getServiceRecords(BluetoothScanner scanner)
    {
        return scanner.serviceRecords;
    }

    static void releaseNotifier(BluetoothScanner scanner)
    {
        scanner.closeNotifier();
    }

    static Transport getStatusLog(BluetoothScanner scanner)
    {
        return scanner.statusLog;
    }

    static StreamConnection setConnection(BluetoothScanner scanner, StreamConnection s)
    {
        // Stores the connection that onRender closes during teardown.
        return scanner.connection = s;
    }
}
