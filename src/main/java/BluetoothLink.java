/*
 * Runs one Bluetooth link on a worker thread, either as a server that advertises a service under
 * serviceUuid and accepts a single peer, or as a client that finds devices offering that service
 * and connects to one. start launches run, which sets up the chosen side over L2CAP (transportType
 * 0) or a serial stream (transportType 1). run retries after a failure, then trades the whole
 * sendBuffer and receiveBuffer with the peer in a short handshake and a steady exchange loop. On
 * every exchange the server sends first and the client receives first, so the two sides never both
 * wait to read. The flags established, connected, cancelled and stopRequested are shared between
 * the worker and callers of cancel, reset and start.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothLink implements Runnable {

    /**
     * True only while a server is blocked in acceptAndOpen; cleared once the peer is accepted or
     * setup fails.
     */
    boolean accepting = false;

    /**
     * Set by init to portNumber + 1 as a byte, so portNumber 127 wraps to -128.
     */
    byte channel = 0;

    /**
     * Used both in the server notifier URLs and, as a long-form UUID, in the client's service
     * search, so both ends must hold the same value.
     */
    String serviceUuid = "1020304050d0708093a1b121d1e1f109";

    /**
     * Both streams are opened only for the stream transport; L2CAP exchanges go through
     * l2capConnection directly.
     */
    OutputStream outputStream = null;

    InputStream inputStream = null;

    StreamConnection streamConnection = null;

    L2CAPConnection l2capConnection = null;

    /**
     * Closed as soon as one client is accepted, so a stream server takes one peer per setup.
     */
    StreamConnectionNotifier streamNotifier = null;

    /**
     * Mirrors established once the handshake succeeds and keeps run's exchange loop going; reset
     * and cancel clear it.
     */
    boolean connected = false;

    /**
     * Set by start; discovery and retry loops in run continue only while it is true.
     */
    boolean running = false;

    /**
     * Written by cancel from another thread and read by the worker's loops, hence volatile; run
     * clears it at the start of each run.
     */
    volatile boolean cancelled = false;

    /**
     * Cleared by start; when set, discovery stops searching further devices and the exchange loop
     * returns without closing the link.
     */
    volatile boolean stopRequested;

    /**
     * Set together with status -1 when setup or the handshake ends without an established link.
     */
    boolean failed = false;

    /**
     * True from start until the worker finishes a pass; cancel only stops an inquiry while it is
     * true.
     */
    boolean workerActive = false;

    int retryCount = 0;

    /**
     * All four buffers are allocated by init with the same bufferSize; sendBuffer and
     * receiveBuffer are always sent or filled whole, and sendBuffer's length also sets the L2CAP
     * server's TransmitMTU.
     */
    byte[] receiveBuffer;
    byte[] sendBuffer;
    byte[] scratchBuffer;
    byte[] tempBuffer;

    /**
     * Set after each completed exchange; cleared by init, reset, sendServerInfo, receiveServerInfo
     * and just before the exchange loop starts.
     */
    boolean responded;

    /**
     * Milliseconds taken by the most recent send-and-receive pair in the exchange loop, including
     * the wait for the peer.
     */
    long roundTripMillis;

    /**
     * When true at the start of run, the worker only discovers devices and then ends; the client
     * path also sets it during its own discovery.
     */
    boolean searching;
    DiscoveryAgent discoveryAgent;
    LocalDevice localDevice;
    ServiceRecord serviceRecord;
    LocalDevice device;

    /**
     * 0 while running, 1 after a successful handshake, -1 after a failure.
     */
    byte status;

    String deviceName;

    byte state;

    /**
     * Zeroed by discoverDevices and run, then read as the number of filled entries in
     * serviceListener.services.
     */
    int deviceCount;

    String friendlyName;

    /**
     * When null the servers advertise the local friendly name; init and reset both clear it.
     */
    String customName;

    Thread worker;

    /**
     * Host names of the discovered services, indexed like connectionUrls.
     */
    String[] deviceNames;

    /**
     * Index into connectionUrls that connectToSelected opens; discoverDevices points it at the
     * last entry found.
     */
    int selectedIndex;

    L2CAPConnectionNotifier l2capNotifier;

    /**
     * Client URLs from discovery, or on the server a single shortened entry; null means a client
     * must discover again before connecting.
     */
    String[] connectionUrls;

    Enumeration deviceEnumeration;

    InquiryListener inquiryListener;
    ServiceDiscoveryListener serviceListener;

    String lastName;

    /**
     * Chooses the server path in run and whether a retry swaps the transport.
     */
    boolean serverMode;

    /**
     * True once a peer is attached, before the server info is sent or received; any reset clears
     * it, which ends the handshake and exchange loops.
     */
    boolean established;

    /**
     * True while a server is being set up, up to building its connection URL; if setup fails
     * before that point run does not retry.
     */
    boolean opening;

    /**
     * 0 selects L2CAP and 1 the stream transport; connectToSelected derives it from the URL and
     * run flips it between server retries.
     */
    int transportType = 0;

    /**
     * Both defaults, 1 and 48, are replaced by init from the local device's properties when those
     * are present and numeric.
     */
    static byte maxConnectedDevices = 1;

    static short receiveMtu = 48;

    /**
     * Holds the single attribute ID, 256, under which the servers store the advertised name and
     * which discovery requests.
     */
    int[] attributeIds;

    /**
     * All setup goes through init with port number 0, so channel becomes 1.
     */
    public BluetoothLink(int bufferSize){
        init(bufferSize,(byte)0);
    }

    /**
     * Makes the device discoverable, opens a btspp notifier, stores the advertised name in its
     * service record, then blocks until one client connects and sends it the server info. Any
     * exception clears accepting, connected and established; opening stays true if the failure
     * came before the URL was built, which run uses to skip the retry.
     */
    void startStreamServer(){
        try {
            opening = true;
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            streamNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + this.serviceUuid);
            serviceRecord = localDevice.getRecord(streamNotifier);
            friendlyName = this.customName == null ? localDevice.getFriendlyName() : this.customName;
            // Names the service with customName or, when that is null, the device's friendly name.
            serviceRecord.setAttributeValue(attributeIds[ 0 ], new DataElement(DataElement.STRING, friendlyName));
            deviceName = friendlyName;
            connectionUrls = new String[1];
            // Keeps the text after the first ten characters up to the first ';'; with no ';'
            // indexOf gives -1, substring throws and setup fails through the catch.
            connectionUrls[ 0 ] = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true).substring(10);
            connectionUrls[ 0 ] = connectionUrls[ 0 ].substring(0, connectionUrls[ 0 ].indexOf(";"));
            opening = false;

            StringHistory.push("version: " + localDevice.getProperty("bluetooth.api.version"));
            StringHistory.push("Accept");
            accepting = true;
            // Blocks the worker until a client connects; accepting stays true meanwhile.
            streamConnection = streamNotifier.acceptAndOpen();
            StringHistory.push("Accept ok");
            outputStream = streamConnection.openOutputStream();
            inputStream = streamConnection.openInputStream();
            StringHistory.push("Accept out in ok");
            try {
                // The notifier is closed right after the first accept; a failed close is ignored
                // because the connection is already open.
                streamNotifier.close();
            } catch (Exception e) {
            }
            accepting = false;
            StringHistory.push("Accept server ok");
            // The server speaks first, so the client's receiveServerInfo must run before this
            // exchange completes; a failed send resets the link, which clears established again.
            established = true;
            sendServerInfo();
            StringHistory.push("Accept send info ok");

            StringHistory.push("Wait...");
        } catch (Exception ex) {
            accepting = false;
            connected = false;
            established = false;
        }
    }

    /**
     * Same steps as startStreamServer over L2CAP: the notifier URL asks for a transmit MTU equal
     * to sendBuffer's length, and no streams are opened because L2CAP exchanges whole packets
     * through l2capConnection.
     */
    void startL2capServer(){
        try {

            opening = true;
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            l2capNotifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + this.serviceUuid + ";TransmitMTU=" + sendBuffer.length);
            serviceRecord = localDevice.getRecord(l2capNotifier);
            friendlyName = this.customName == null ? localDevice.getFriendlyName() : this.customName;
            serviceRecord.setAttributeValue(attributeIds[ 0 ], new DataElement(DataElement.STRING, friendlyName));
            deviceName = friendlyName;
            connectionUrls = new String[1];
            connectionUrls[ 0 ] = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true).substring(10);
            connectionUrls[ 0 ] = connectionUrls[ 0 ].substring(0, connectionUrls[ 0 ].indexOf(";"));
            opening = false;

            StringHistory.push("version: " + localDevice.getProperty("bluetooth.api.version"));
            StringHistory.push("Accept");
            accepting = true;
            l2capConnection = l2capNotifier.acceptAndOpen();
            StringHistory.push("Accept ok");
            StringHistory.push("Accept out in ok");

            try {
                l2capNotifier.close();
            } catch (Exception e) {
            }

            accepting = false;
            StringHistory.push("Accept server ok");
            established = true;
            sendServerInfo();
            StringHistory.push("Accept send info ok");

            StringHistory.push("Wait...");

        } catch (Exception ex) {
            connected = false;
            established = false;
            accepting = false;
        }

    }

    /**
     * Reads device limits, derives channel and clears every discovery and connection field before
     * allocating four buffers of bufferSize bytes. A missing Bluetooth stack or unparsable
     * property is ignored and the previous static values stay. Example: bufferSize 64 gives four
     * 64-byte buffers, so every packet sent carries 64 bytes.
     */
    public void init(int bufferSize, byte portNumber) {
        StringHistory.setCapacity(16);

        try {
            device = LocalDevice.getLocalDevice();
            if (device.getProperty("bluetooth.connected.devices.max") != null) {
                // Casting to byte keeps only the low eight bits, so a reported maximum of 300
                // would become 44.
                maxConnectedDevices = (byte) Integer.parseInt(device.getProperty("bluetooth.connected.devices.max"));
            }
            if (device.getProperty("bluetooth.l2cap.receiveMTU.max") != null) {
                receiveMtu = (short) Integer.parseInt(device.getProperty("bluetooth.l2cap.receiveMTU.max"));
            }
        } catch (Exception e) {
        }

        channel = (byte) (portNumber + 1);

        attributeIds = new int[1];
        attributeIds[ 0 ] = 256;

        customName = null;

        serviceRecord = null;
        localDevice = null;

        inquiryListener = null;
        serviceListener = null;

        lastName = null;
        // The handle used for the property reads is dropped again; discoverDevices fetches its
        // own.
        device = null;
        discoveryAgent = null;

        deviceEnumeration = null;

        worker = null;

        connectionUrls = null;

        responded = false;

        searching = false;

        receiveBuffer = new byte[bufferSize];
        sendBuffer = new byte[bufferSize];
        scratchBuffer = new byte[bufferSize];
        tempBuffer = new byte[bufferSize];
    }

    /**
     * Opens connectionUrls[selectedIndex], so discovery must have filled it and selectedIndex must
     * be in range; an out-of-range index or a bad URL ends in the catch with the link cleared. For
     * the stream transport it also opens both streams before reading the server info.
     */
    void connectToSelected() {
        try {
            StringHistory.push("Co" + connectionUrls[ selectedIndex ]);
            // URLs starting with "btl2cap" use L2CAP, others a stream connection
            if (connectionUrls[ selectedIndex ].charAt(2) == 'l') {
                transportType = 0;
            } else {
                transportType = 1;
            }
            if (transportType == 1) {
                streamConnection = (StreamConnection) Connector.open(connectionUrls[ selectedIndex ]);
            } else {
                l2capConnection = (L2CAPConnection) Connector.open(connectionUrls[ selectedIndex ]);
            }

            StringHistory.push("Connect ok");

            if (transportType == 1) {
                outputStream = streamConnection.openOutputStream();
                inputStream = streamConnection.openInputStream();
            }
            StringHistory.push("Stream ok");
            // The client reads the server's first packet before the handshake, mirroring
            // sendServerInfo; a failed read resets the link, which clears established again.
            established = true;
            receiveServerInfo();
        } catch (Exception e) {
            connected = false;
            established = false;
        }
    }

    void discoverDevices() {

        // Reset before each inquiry so results from an earlier search are not counted.
        deviceCount = 0;
        selectedIndex = 0;
        try {

            device = LocalDevice.getLocalDevice();
            discoveryAgent = device.getDiscoveryAgent();
            inquiryListener = new InquiryListener(this);
            UUID[] uuidSet;
            int[] attrIDs;

            device.setDiscoverable(DiscoveryAgent.GIAC);

            // The lock is taken before startInquiry so inquiryCompleted, which must hold the same
            // lock to notify, cannot signal before wait has released it; otherwise the
            // notification could be lost and the worker would wait forever.
            synchronized (inquiryListener) {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
                try {
                    inquiryListener.wait();
                } catch (InterruptedException ex) {
                    connected = false;
                    established = false;
                    return;
                }

            }
            // cancel sets this flag; once the inquiry ends the search stops here and the link is
            // torn down.
            if (cancelled) {
                reset();
                return;
            }

            deviceEnumeration = inquiryListener.devices.elements();
            uuidSet = new UUID[1];
            // false makes the library read the string as a full 128-bit UUID.
            uuidSet[ 0 ] = new UUID(serviceUuid, false);
            attrIDs = new int[1];
            attrIDs[ 0 ] = 256;
            serviceListener = new ServiceDiscoveryListener(this);
            // Room for up to ten service records.
            serviceListener.services = new ServiceRecord[10];
            // search each discovered device for the service, one at a time
            while (deviceEnumeration.hasMoreElements() && !cancelled && !stopRequested) {

                // Same lock-before-start order as the inquiry, one device per search, so each
                // search completes before the next starts.
                synchronized (serviceListener) {
                    discoveryAgent.searchServices(attrIDs, uuidSet, (RemoteDevice) deviceEnumeration.nextElement(), serviceListener);

                    try {
                        serviceListener.wait();

                    } catch (InterruptedException ex) {
                        connected = false;
                        established = false;
                        return;
                    }

                }

            }



        } catch (BluetoothStateException bluetoothStateException) {
            established = false;
            connected = false;
            return;
        }
        // With no record found connectionUrls stays as it was, which after a reset is null, so
        // run's loop searches again.
        if (serviceListener.services == null || serviceListener.services[ 0 ] == null) {
            return;
        }
        try {
            // Example: two matching services give deviceCount 2, two names, two URLs and
            // selectedIndex 1, so the last one found is connected unless the caller picks another.
            // getFriendlyName(true) asks the remote device and can throw; the catch then returns.
            deviceNames = new String[deviceCount];
            for (int i = 0; i < deviceCount; ++i) {
                deviceNames[ i ] = serviceListener.services[ i ].getHostDevice().getFriendlyName(true);
            }


            connectionUrls = new String[deviceCount];
            for (int i = 0; i < deviceCount; ++i) {

                connectionUrls[ i ] = serviceListener.services[ i ].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }

            selectedIndex = deviceCount - 1;
            StringHistory.push("" + connectionUrls[ 0 ]);
        } catch (Exception e) {
            return;
        }
        StringHistory.push("o = " + deviceCount);

    }

    /**
     * Stops the link from another thread: the flag is set first so worker loops see it, then each
     * stream, connection and notifier is closed in its own try so a null field or failed close
     * does not skip the rest. Unlike reset it keeps the field references and discovery state.
     */
    void cancel() {
        cancelled = true;
        try {
            inputStream.close();
        } catch (Exception e) {
        }

        try {
            outputStream.close();
        } catch (Exception e) {
        }

        try {
            l2capConnection.close();
        } catch (Exception e) {
        }

        try {
            streamConnection.close();
        } catch (Exception e) {
        }

        try {
            streamNotifier.close();
        } catch (Exception e) {
        }

        try {
            l2capNotifier.close();
        } catch (Exception e) {
        }

        connected = false;
        established = false;

        // The inquiry is cancelled only while the worker is searching.
        if (searching && workerActive) {
            try {
                if (discoveryAgent != null) {
                    discoveryAgent.cancelInquiry(inquiryListener);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads one packet from the server and takes byte 0 as GameScreen.sessionId and byte 1 as
     * GameScreen.recordCount, the layout written by sendServerInfo. Any exception, including a
     * buffer shorter than two bytes, resets the link.
     */
    void receiveServerInfo() {
        responded = false;

        try {
            if (transportType == 0) {
                l2capConnection.receive(receiveBuffer);
            } else {
                inputStream.read(receiveBuffer);
            }

            GameScreen.sessionId = receiveBuffer[ 0 ];

            GameScreen.recordCount = receiveBuffer[ 1 ];
        } catch (Exception ex) {
            StringHistory.push("receive_server_info error");
            reset();
        }
    }

    /**
     * A restart loop repeats setup after a failed attempt; inside it the searching path only
     * discovers, while the connect path sets up the server or client, handshakes, then exchanges
     * packets until the link drops.
     */
    public final void run() {
        opening = false;
        cancelled = false;
        status = 0;
        failed = false;
        workerActive = true;
        boolean restart = true;
        while (restart) {
            restart = false;
            deviceCount = 0;

            if (searching) {
                // Repeats discovery until a URL list exists or the link is cancelled, stopped or
                // no longer running; exceptions from a single pass are ignored.
                do {
                    try {
                        discoverDevices();
                    } catch (Exception ex) {
                    }
                } while (connectionUrls == null && !cancelled && running && !stopRequested);
                // The devices found are kept for the player to pick; the worker ends here.
                searching = false;
                workerActive = false;
                return;
            } else {

                state = 1;
                if (serverMode) {
                    if (transportType == 1) {
                        startStreamServer();
                    } else {
                        startL2capServer();
                    }
                } else {
                    // A client whose URLs are already known connects directly; otherwise it
                    // discovers first.
                    if (connectionUrls == null) {
                        searching = true;
                        do {
                            try {
                                discoverDevices();
                            } catch (Exception ex) {
                            }
                        } while (connectionUrls == null && !cancelled && running && !stopRequested);
                        searching = false;
                    }
                    connectToSelected();
                }

                // While running and neither cancelled nor stopped, a failed client always retries,
                // and a failed server retries only if setup got past opening. Example: an L2CAP
                // server whose accept fails switches to transportType 1, so the next pass calls
                // startStreamServer. Retrying clears connectionUrls, so a client discovers again.
                if (!established && running && !cancelled && !stopRequested && (!serverMode || !opening)) {

                    connectionUrls = null;

                    // retry the server with the other transport
                    if (serverMode) {
                        if (transportType == 0) {
                            transportType = 1;
                        } else {
                            transportType = 0;
                        }

                    }

                    try {
                        Thread.sleep(7);
                    } catch (Exception ex) {
                    }

                    restart = true;

                    continue;
                }
                // Reached with no link when no retry applies, for example after cancel or a server
                // setup that failed early.
                if (!established) {
                    status = -1;
                    failed = true;
                }

                if (established) {
                    int read = 0;
                    // initial handshake exchanges
                    for (int i = 0; i < 7; ++i) {
                        if (!established) {
                            break;
                        }
                        try {
                            Thread.sleep(7);
                            // Server sends then receives while the client receives then sends, the
                            // same order as the server info and the exchange loop.
                            if (serverMode) {

                                if (transportType == 0) {
                                    l2capConnection.send(sendBuffer);
                                    l2capConnection.receive(receiveBuffer);
                                } else {
                                    outputStream.write(sendBuffer);
                                    outputStream.flush();
                                    read = inputStream.read(receiveBuffer);
                                    // A read of -1 means the peer closed the stream, which is
                                    // treated as a lost link.
                                    if (read == -1) {
                                        reset();
                                        break;
                                    }

                                }
                            } else {
                                if (transportType == 0) {
                                    l2capConnection.receive(receiveBuffer);
                                    l2capConnection.send(sendBuffer);
                                } else {
                                    read = inputStream.read(receiveBuffer);
                                    if (read == -1) {
                                        reset();
                                        break;
                                    }
                                    outputStream.write(sendBuffer);
                                    outputStream.flush();
                                }
                            }
                        } catch (Exception ex) {
                            reset();
                            break;
                        }
                    }


                    // Same retry rule as after setup, except that opening is not checked here.
                    if (!established && running && !cancelled && !stopRequested) {

                        connectionUrls = null;
                        if (serverMode) {
                            if (transportType == 0) {
                                transportType = 1;
                            } else {
                                transportType = 0;
                            }
                        }

                        try {
                            Thread.sleep(7);
                        } catch (Exception ex) {
                        }

                        restart = true;

                        continue;
                    }
                    if (!established) {
                        status = -1;
                        failed = true;
                    } else {
                        status = 1;
                    }


                    // connected stays true until a reset, cancel or failed exchange clears it.
                    connected = established;
                    responded = false;
                    while (connected) {
                        // Returns at once, leaving the connection open and workerActive set.
                        if (stopRequested) {
                            return;
                        }
                        try {
                            Thread.sleep(7);
                        } catch (Exception ex) {
                            // An interrupted sleep also drops the link; continue then re-tests
                            // connected and leaves the loop.
                            reset();
                            continue;
                        }

                        // While responded is true the loop only idles every 7 ms; another exchange
                        // runs only after it is set back to false.
                        if (responded) {
                            continue;
                        }


                        long pingedAt = System.currentTimeMillis();
                        if (serverMode) {
                            try {
                                if (transportType == 0) {
                                    l2capConnection.send(sendBuffer);
                                    l2capConnection.receive(receiveBuffer);
                                } else {
                                    outputStream.write(sendBuffer);
                                    outputStream.flush();
                                    read = inputStream.read(receiveBuffer);
                                    if (read == -1) {
                                        reset();
                                        continue;
                                    }

                                }
                                responded = true;
                            } catch (Exception ex) {
                                StringHistory.push("server error");
                                reset();
                                continue;
                            }

                        } else {
                            try {
                                if (transportType == 0) {
                                    l2capConnection.receive(receiveBuffer);
                                    l2capConnection.send(sendBuffer);
                                } else {
                                    read = inputStream.read(receiveBuffer);
                                    if (read == -1) {
                                        reset();
                                        continue;
                                    }
                                    outputStream.write(sendBuffer);
                                    outputStream.flush();
                                }
                                responded = true;
                            } catch (Exception ex) {
                                StringHistory.push("client error");

                                reset();
                                continue;
                            }

                        }

                        // Example: a send at 1000 ms with the reply read by 1012 ms stores 12;
                        // failed exchanges skip this through continue, so the last good value
                        // stays.
                        roundTripMillis = System.currentTimeMillis() - pingedAt;

                    }
                }
                // After the link drops or the handshake fails everything is closed; restart is
                // false here, so the outer loop ends.
                reset();
                connected = false;
                searching = false;


            }
            searching = false;
            workerActive = false;

        }



    }

    /**
     * Writes sessionId into byte 0 and recordCount, cut to a byte, into byte 1, so a count of 300
     * arrives as 44, then sends the whole buffer. These bytes stay in sendBuffer and are sent
     * again by the handshake unless overwritten. A failed send resets the link.
     */
    void sendServerInfo() {
        responded = false;
        sendBuffer[ 0 ] = GameScreen.sessionId;
        sendBuffer[ 1 ] = (byte) GameScreen.recordCount;


        try {
            if (transportType == 0) {
                l2capConnection.send(sendBuffer);
            } else {
                outputStream.write(sendBuffer);
                outputStream.flush();
            }
        } catch (Exception ex) {
            StringHistory.push("send_server_info error");
            reset();
        }

    }

    /**
     * Prepares flags for a fresh attempt and starts a new worker thread running run. serverMode,
     * searching, transportType and connectionUrls are left as set, so callers choose the mode
     * before calling; cancelled is cleared by run, not here.
     */
    public void start() {
        stopRequested = false;
        opening = false;
        failed = false;

        worker = null;

        established = false;
        connected = false;

        status = 0;
        failed = false;
        running = true;

        worker = new Thread(this);

        workerActive = true;
        worker.start();
    }

    /**
     * Closes all streams, connections and notifiers, each in its own try so a null or already
     * closed one does not stop the rest, then drops the references. Clearing established and
     * connected ends the handshake and exchange loops in run, and clearing connectionUrls makes a
     * client discover again before its next connect.
     */
    public void reset() {
        established = false;
        connected = false;

        try {
            inputStream.close();
        } catch (Exception e) {
        }

        try {
            outputStream.close();
        } catch (Exception e) {
        }

        try {
            l2capConnection.close();
        } catch (Exception e) {
        }

        try {
            streamConnection.close();
        } catch (Exception e) {
        }

        try {
            l2capNotifier.close();
        } catch (Exception e) {
        }

        try {
            streamNotifier.close();
        } catch (Exception e) {
        }

        try {
            l2capConnection.close();
        } catch (Exception e) {
        }

        try {
            streamConnection.close();
        } catch (Exception e) {
        }

        l2capConnection = null;
        streamConnection = null;

        searching = false;
        responded = false;


        l2capNotifier = null;
        streamNotifier = null;

        customName = null;

        serviceRecord = null;
        localDevice = null;

        inquiryListener = null;
        serviceListener = null;

        lastName = null;
        device = null;
        discoveryAgent = null;

        deviceEnumeration = null;

        connectionUrls = null;

    }

}
