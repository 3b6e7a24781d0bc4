/*
 * Connects to a packet socket on a background ConnectThread with retries, then runs itself on a
 * new thread as a receive loop that polls every 50 ms and hands each non-empty message to the
 * GameScreen listener's onPacket. Outgoing byte arrays wait in sendQueue: in synchronous mode the
 * receive loop sends them, otherwise a SendThread drains them and is woken through notify on lock.
 * The status field records closed, connecting or connected and is raised for the length of each
 * receive and send. checkTimeouts does its timing work only when called and is not called from
 * within this class; it queues keep-alive packets and reports failures through onNetTimeout, while
 * errors reach onNetError.
 */
package com.evnenex.net;

import com.evnenex.GameScreen;
import com.evnenex.protocol.GmlCodec;
import com.evnenex.util.Logger;

import java.util.Vector;

public final class SocketClient implements Runnable {
    private Logger logger;
    private PacketSocket socket;
    private String address;
    private int timeoutMillis;
    /**
     * Number of connect attempts one ConnectThread makes before it reports failure.
     */
    private int maxRetries;
    /**
     * Set to 1 when an attempt starts and raised after every try, including a successful one, so
     * after success on the first try it reads 2.
     */
    private int connectAttempts;
    // -2: closed, -1: connecting, >= 0: connected (raised by 2 while receiving, by 4 while sending)
    private int status;
    private boolean running;
    private Vector sendQueue;
    /**
     * Holds the packet currently being sent, taken off the front of sendQueue.
     */
    private byte[] pendingData;
    private ConnectThread connectThread;
    private SendThread sendThread;
    private boolean synchronous;
    /**
     * Start time of the current idle period, compared with timeoutMillis in checkTimeouts.
     */
    private long lastActiveTime;
    /**
     * True while idle timing is active; checkTimeouts does nothing while it is false.
     */
    private boolean timing;
    private boolean idleTimerRunning;
    /**
     * Reset to the current time on connection and on every received message; the ping and
     * 90-second thresholds count from it.
     */
    private long lastPingTime;
    /**
     * Number of keep-alive pings sent since the last received message, from 0 to 2.
     */
    private int pingCount;
    private long elapsedSeconds;
    private boolean keepAlive;
    /**
     * An empty array used only as a monitor, guarding sendQueue and carrying the wait and notify
     * between queueData and SendThread.
     */
    private final byte[] lock;
    private GameScreen listener;

    public SocketClient(String address, GameScreen listener) {
        // Uses 90 seconds as the timeout, giving 90000 ms, and 3 connect attempts.
        this(address, 90, 3, listener);
    }

    private SocketClient(String address, int seconds, int retries, GameScreen listener) {
        this.logger = Logger.forClass(this.getClass());
        this.socket = null;
        this.running = false;
        this.sendQueue = new Vector();
        this.pendingData = null;
        this.connectThread = null;
        this.sendThread = null;
        this.synchronous = true;
        this.timing = false;
        this.idleTimerRunning = false;
        this.pingCount = 0;
        this.keepAlive = false;
        this.lock = new byte[0];
        this.address = address;
        // Example: 90 seconds gives 90000 ms. A value of 0 or less turns off markActivity,
        // stopIdleTimer and stopTiming, because each one checks for a positive value.
        this.timeoutMillis = seconds * 1000;
        this.maxRetries = retries;
        this.listener = listener;
        this.status = -2;
    }

    /**
     * Takes effect on the next connect: ConnectThread passes this flag to the PacketSocket, and
     * run() reads it once at its start to decide whether to start a SendThread.
     */
    public final void setSynchronous(boolean sync) {
        this.synchronous = sync;
    }

    public final int getInputCount() {
        return this.socket != null ? this.socket.getReceivedLength() : 0;
    }

    public final int getOutputCount() {
        return this.socket != null ? this.socket.getRemaining() : 0;
    }

    public final int getConnectionId() {
        // Returns -1 when no socket is installed.
        return this.socket != null ? this.socket.getPacketType() : -1;
    }

    // Sends queued data in its own thread when the client is not synchronous.
    private final class SendThread extends Thread {
        private boolean active = true;

        public final void terminate() {
            this.active = false;
        }

        /**
         * Takes the first queued packet under the lock, then sends it outside the lock so
         * queueData is not blocked during a slow send. It waits only when the queue is empty.
         */
        public final void run() {
            while(this.active) {
                if (!SocketClient.this.sendQueue.isEmpty()) {
                    synchronized(SocketClient.this.lock) {
                        SocketClient.this.pendingData = (byte[])SocketClient.this.sendQueue.elementAt(0);
                        SocketClient.this.sendQueue.removeElementAt(0);
                    }

                    SocketClient.this.sendBytes(SocketClient.this.pendingData, SocketClient.this.pendingData.length);
                    SocketClient.this.pendingData = null;
                }

                synchronized(SocketClient.this.lock) {
                    if (SocketClient.this.sendQueue.size() == 0) {
                        try {
                            // The wait releases the lock, and the notify in queueData or connect
                            // ends it. After terminate, the thread leaves only once that notify
                            // arrives.
                            SocketClient.this.lock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }

        }
    }

    public final void run() {
        // A loop serves only the socket installed when it started. Without this, a loop whose
        // connection broke kept running (and reading) once a quick reconnect set running again.
        PacketSocket own = this.socket;
        // A new SendThread is started for each receive loop, and only in asynchronous mode.
        if (!this.synchronous) {
            this.sendThread = new SendThread();
            this.sendThread.start();
        }

        while(this.running && own == this.socket) {
            try {
                byte[] message;
                // receiveData returns null when the client is not connected or the receive failed,
                // and empty arrays are skipped, so neither one resets the ping timing.
                if ((message = this.receiveData()) != null && message.length > 0) {
                    // Any real message clears pingCount, so the 45/67/90-second countdown in
                    // checkTimeouts starts again.
                    this.resetPingTime(System.currentTimeMillis());
                    if (this.listener != null) {
                        this.listener.onPacket(message);
                    }
                }

                // In synchronous mode at most one queued packet goes out per 50 ms pass. It is sent
                // under the lock, as disconnect's flush sends, so the two never share pendingData.
                if (this.synchronous && this.sendQueue.size() > 0) {
                    synchronized(this.lock) {
                        this.pendingData = (byte[])this.sendQueue.elementAt(0);
                        this.sendQueue.removeElementAt(0);
                        this.sendBytes(this.pendingData, this.pendingData.length);
                        this.pendingData = null;
                    }
                }

                Thread.sleep(50L);
            } catch (Exception ex) {
                // Exceptions, including ones thrown by the listener, are only logged, and the loop
                // goes on.
                this.logger.error("Run error : " + ex.getMessage());
            }
        }

    }

    private void notifyError(String errMsg) {
        if (this.listener != null) {
            this.listener.onNetError(this, new Exception(errMsg));
        }

    }

    private void notifyConnected() {
        if (this.listener != null) {
            this.listener.onConnectSuccess(this);
        }

    }

    public final int getStatus() {
        return this.status;
    }

    // Opens the socket, retrying up to maxRetries times, then starts the receive loop.
    private final class ConnectThread extends Thread {
        SocketClient owner = null;
        boolean active = true;

        {
            // Keeps the enclosing client so it can be installed and run as the Runnable of the
            // receive thread.
            this.owner = SocketClient.this;
        }

        public final void terminate() {
            this.active = false;
        }

        public final void run() {
            // One PacketSocket is built per attempt series and reused for every retry.
            PacketSocket newSocket = new PacketSocket(SocketClient.this.address, SocketClient.this.synchronous);
            SocketClient.this.connectAttempts = 1;

            while(SocketClient.this.connectAttempts <= SocketClient.this.maxRetries && this.active) {
                try {
                    SocketClient.this.logger.debug("Now start connect");
                    // Starts the idle timer, so a connect that blocks longer than timeoutMillis is
                    // caught by checkTimeouts, which disconnects while status is -1.
                    SocketClient.this.markActivity();
                    SocketClient.this.status = -1;
                    newSocket.connect();
                    SocketClient.this.stopIdleTimer();
                    SocketClient.this.logger.debug("Now end connect");
                    // Only a status still at -1 counts as success. If another call changed it
                    // while connect blocked, as disconnect does by setting -2, this pass does not
                    // break out.
                    if (SocketClient.this.status == -1) {
                        SocketClient.this.status = 0;
                        break;
                    }
                } catch (Exception ex) {
                    SocketClient.this.logger.debug("connect error : " + ex.getMessage() + " Times: " + SocketClient.this.connectAttempts);
                    SocketClient.this.stopIdleTimer();
                    // With maxRetries 3, failures on attempts 1 and 2 each sleep 1 s and retry. A
                    // failure on attempt 3 marks the client closed, reports SOCKET_ABNORMITY and
                    // returns.
                    if (SocketClient.this.connectAttempts >= SocketClient.this.maxRetries && this.active) {
                        SocketClient.this.status = -2;
                        SocketClient.this.notifyError("SOCKET_ABNORMITY");
                        SocketClient.this.logger.debug("Socket Connect Failed!");
                        return;
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (Exception sleepEx) {
                    }
                } finally {
                    SocketClient.this.connectAttempts++;
                }
            }

            // A terminated attempt closes the socket it opened instead of installing it.
            if (this.active) {
                if (SocketClient.this.status == 0) {
                    // The socket is installed before running is set and the thread is started,
                    // because run() captures this.socket as its own when it begins.
                    this.owner.socket = newSocket;
                    // Starts the keep-alive countdown from the moment of connection.
                    SocketClient.this.resetPingTime(System.currentTimeMillis());
                    SocketClient.this.running = true;
                    Thread th = new Thread(this.owner);
                    th.start();
                    SocketClient.this.notifyConnected();
                    SocketClient.this.logger.info("Socket Connect OK.");
                } else {
                    // Reached when the attempts ran out without success and without going through
                    // the failure return, for example when the status was moved away from -1.
                    SocketClient.this.logger.debug("Socket Connect Failed.");
                }
            } else {
                newSocket.close();
            }

            // Only this attempt's own reference is cleared: a newer connect() has put its own there.
            if (SocketClient.this.connectThread == this) {
                SocketClient.this.connectThread = null;
            }
        }
    }

    /**
     * A running attempt is told to stop but is not waited for. The old socket is closed and the old
     * SendThread stopped before the new attempt starts; the old receive loop ends with its socket.
     */
    public final void connect() {
        if (this.connectThread != null && this.connectThread.isAlive()) {
            this.connectThread.terminate();
        }

        // The notify wakes a SendThread that is waiting on the lock, so it sees that it was
        // terminated and leaves its loop.
        if (this.sendThread != null) {
            this.sendThread.terminate();
            synchronized(this.lock) {
                this.lock.notify();
            }
        }

        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }

        // Every call starts a fresh ConnectThread, and its retry count starts at 1 again.
        this.connectThread = new ConnectThread();
        this.connectThread.start();
    }

    public final boolean isConnected() {
        // Also true for the raised values 2, 4 and 6 that are set while I/O is in progress.
        return this.status >= 0 && this.socket != null;
    }

    private byte[] receiveData() {
        if (!this.isConnected()) {
            return null;
        } else {
            byte[] message = null;

            try {
                // Example: 0 goes to 2 during the receive, or to 6 if a send is also running. The
                // finally block undoes this unless a failure set -2 in the meantime. The receive
                // loop, SendThread and disconnect change status only while holding this client.
                synchronized(this) {
                    this.status += 2;
                }
                // Starts the idle timer for this receive, so a receive that blocks past
                // timeoutMillis is reported by checkTimeouts.
                this.markActivity();
                long start = System.currentTimeMillis();
                message = this.socket.receive();
                this.logger.debug("recvDataTime:" + (System.currentTimeMillis() - start));
                // In synchronous mode the idle timer keeps running while the socket still reports
                // remaining bytes, which is the count getOutputCount returns.
                if (!this.synchronous || this.socket.getRemaining() == 0) {
                    this.stopIdleTimer();
                }
            } catch (Exception ex) {
                this.stopIdleTimer();
                // The exception message selects which error code the listener gets. A failed
                // receive, unlike a failed send, does not set the status to -2 itself.
                if ("PACKAGE_ILLEGIMATE".equals(ex.getMessage())) {
                    this.notifyError("PACKAGE_ILLEGIMATE");
                } else {
                    this.notifyError("SOCKET_ABNORMITY");
                }
            } finally {
                // Leaves a status that a failure (-2) or the reconnect it started from onNetBreak
                // (-1, 0) set meanwhile as it is: lowering those spoilt the new connection.
                synchronized(this) {
                    if (this.status > 1) {
                        this.status -= 2;
                    }
                }

            }

            return message;
        }
    }

    public final void queueData(byte[] data) {
        // Synchronous mode accepts data even before connecting, and the receive loop sends it once
        // it starts. Asynchronous mode drops data while not connected, and null data is always
        // ignored.
        if (this.synchronous || this.isConnected()) {
            if (data != null) {
                synchronized(this.lock) {
                    this.sendQueue.addElement(data);
                    // Only SendThread waits on the lock. In synchronous mode the receive loop
                    // polls the queue instead, so no notify is needed.
                    if (!this.synchronous) {
                        this.lock.notify();
                    }

                }
            }
        } else {
            this.logger.info("Socket is not available.");
        }
    }

    private boolean sendBytes(byte[] data, int size) {
        // Callers have already removed the packet from the queue, so a false result here means the
        // packet is lost.
        if (!this.isConnected()) {
            this.logger.info("Socket is not available.");
            return false;
        } else {
            try {
                synchronized(this) {
                    // Example: 0 goes to 4, or to 6 while a receive is also running; the finally
                    // block takes the 4 off again only if the status is still above 3.
                    this.status += 4;
                }
                this.socket.send(data, size);
                this.logger.info("Socket sent data " + size + " bytes.");
            } catch (Exception ex) {
                // A failed send marks the client closed. The finally block then leaves -2 (or a
                // reconnect's -1 or 0) as it is, and later sends and receives return early.
                synchronized(this) {
                    this.status = -2;
                }
                this.stopIdleTimer();
                this.notifyError("SOCKET_ABNORMITY");
                this.logger.info("Socket send data failed.");
                return false;
            } finally {
                synchronized(this) {
                    if (this.status > 3) {
                        this.status -= 4;
                    }
                }

            }

            return true;
        }
    }

    /**
     * Stops any connect attempt, then in synchronous mode sends every queued packet under the
     * lock, while in asynchronous mode it stops the SendThread and the queue is cleared unsent. It
     * then ends the timing and the receive loop, closes the socket, and in the finally block
     * always leaves the status at -2 with an empty queue.
     */
    public final void disconnect() {
        try {
            this.logger.debug("...Socket cleanup");
            if (this.connectThread != null && this.connectThread.isAlive()) {
                this.connectThread.terminate();
            }

            if (this.synchronous) {
                synchronized(this.lock) {
                    while(this.sendQueue.size() > 0) {
                        this.pendingData = (byte[])this.sendQueue.elementAt(0);
                        this.sendQueue.removeElementAt(0);
                        // Once one send fails and sets the status to -2, each later sendBytes
                        // returns false at once, so the rest of the queue is drained without being
                        // sent.
                        this.sendBytes(this.pendingData, this.pendingData.length);
                        this.pendingData = null;
                    }
                }
            } else if (this.sendThread != null) {
                this.sendThread.terminate();
            }

            this.stopTiming();
            // Clearing running ends the receive loop at its next check, even when the socket has
            // not changed.
            this.running = false;
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            synchronized(this.lock) {
                // Wakes a waiting SendThread so that its terminate takes effect.
                this.lock.notify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            synchronized(this) {
                this.status = -2;
            }
            this.sendQueue.removeAllElements();
        }

    }

    /**
     * lastActiveTime is set only the first time while it is still 0. startIdleTimer then restamps
     * it only if the idle timer is not already running, so overlapping calls keep the earliest
     * start.
     */
    public final void markActivity() {
        if (this.timeoutMillis > 0) {
            if (!this.timing) {
                this.timing = true;
                if (this.lastActiveTime == 0L) {
                    this.lastActiveTime = System.currentTimeMillis();
                }
            }

            this.startIdleTimer();
        }

    }

    public final void stopIdleTimer() {
        if (this.timeoutMillis > 0) {
            this.clearIdleTimer();
        }

    }

    private void stopTiming() {
        if (this.timeoutMillis > 0) {
            this.clearTiming();
        }

    }

    /**
     * When connected, only onNetTimeout is reported. While connecting (status -1), the client is
     * disconnected, and onNetTimeout follows only if the attempt count has reached maxRetries. Any
     * other status does nothing.
     */
    private void handleFailure() {
        if (this.isConnected()) {
            if (this.listener != null) {
                this.listener.onNetTimeout(this);
            }
        } else if (this.status == -1) {
            this.disconnect();
            // Example with maxRetries 3: a connect that hangs on attempt 3 has connectAttempts 3,
            // so the timeout is reported; one that hangs on attempt 1 is only disconnected.
            if (this.connectAttempts >= this.maxRetries && this.listener != null) {
                this.listener.onNetTimeout(this);
            }
        }

    }

    private void resetPingTime(long time) {
        this.lastPingTime = time;
        this.pingCount = 0;
    }

    /**
     * Passing 0 leaves the time unchanged and only reads it, which is how checkTimeouts uses it.
     */
    private long setLastActiveTime(long time) {
        if (time != 0L) {
            this.lastActiveTime = time;
        }

        return this.lastActiveTime;
    }

    private void startIdleTimer() {
        if (!this.idleTimerRunning) {
            this.idleTimerRunning = true;
            this.setLastActiveTime(System.currentTimeMillis());
        }

    }

    private void clearIdleTimer() {
        this.idleTimerRunning = false;
    }

    private void clearTiming() {
        this.timing = false;
    }

    // Sends keep-alive pings after 45 and 67 seconds of silence and fails after 90 seconds.
    public final void checkTimeouts() {
        if (this.status != -2) {
            if (this.timing) {
                if (this.isConnected()) {
                    if (this.keepAlive) {
                        // With keepAlive set, a ping goes out every 45 seconds, and lastPingTime
                        // moves forward with each one.
                        this.elapsedSeconds = (System.currentTimeMillis() - this.lastPingTime) / 1000L;
                        if (this.elapsedSeconds >= 45L) {
                            this.sendCommand(2);
                            this.lastPingTime = System.currentTimeMillis();
                        }
                    } else if (this.pingCount < 2) {
                        this.elapsedSeconds = (System.currentTimeMillis() - this.lastPingTime) / 1000L;
                        // lastPingTime is not moved here, so all thresholds count from the last
                        // received message. At 45 s with no ping sent, the first ping goes out; at
                        // 67 s after one ping, the second; and after two pings, 90 s of silence
                        // leads to handleFailure.
                        if (this.elapsedSeconds < 45L || this.pingCount != 0) {
                            if (this.elapsedSeconds >= 67L && this.pingCount == 1) {
                                this.sendCommand(2);
                                ++this.pingCount;
                            }
                        } else {
                            this.sendCommand(2);
                            ++this.pingCount;
                        }
                    } else {
                        long elapsed = (System.currentTimeMillis() - this.lastPingTime) / 1000L;
                        if (elapsed >= 90L) {
                            this.handleFailure();
                            this.stopIdleTimer();
                            this.timing = false;
                            this.pingCount = 0;
                            return;
                        }
                    }
                }

                // This check is separate from the pings. An idle timer started by a connect or a
                // receive that has run longer than timeoutMillis, for example 90001 ms against the
                // 90000 default, is reported as a failure.
                if (this.idleTimerRunning && System.currentTimeMillis() - this.setLastActiveTime(0L) > this.timeoutMillis) {
                    this.handleFailure();
                    this.stopIdleTimer();
                    this.timing = false;
                    this.pingCount = 0;
                }

            }
        }
    }

    public final void sendCommand(int cmdType) {
        // Goes through queueData, so the same rule applies: while not connected in asynchronous
        // mode the command is dropped.
        this.queueData(GmlCodec.emptyPacket(cmdType));
    }
}
