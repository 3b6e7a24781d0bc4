/*
 * Sends raw bytes over a MIDP socket and receives framed packets, each an optional signature
 * (ConfigTables.signBytes) followed by a 13-byte header and a body. The int at header offset 0 is
 * the total packet size including the header, and receive returns header plus body in one array.
 * In blocking mode receive waits for a whole packet; in non-blocking mode it returns null until
 * enough calls have gathered one, keeping progress in dataSize and recvBuffer between calls. close
 * clears isConnectOK, which stops read loops and turns failures during shutdown into null returns
 * or silence.
 */
package com.evnenex.net;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.ConfigTables;
import com.evnenex.util.BufferedLogger;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * <p>Title: 采用socket来收发包</p>
 */

public final class PacketSocket {
    private Logger logger = Logger.forClass(getClass());

    private SocketConnection socketConn;
    private OutputStream dataOutput;
    private InputStream dataInput;
    private String url;
    /**
     * Total size of the packet being read, taken from its header; 0 between packets.
     */
    private int readSize = 0;
    private int dataSize = 0; //后续数据的大小
    /**
     * Gathers the header and body bytes of the packet in progress.
     */
    private ByteArrayOutputStream recvBuffer;

    /**
     * Cleared only by close; read loops run, and errors are thrown, only while it is true.
     */
    private boolean isConnectOK = true;

    /*是否采用非阻塞方式 */
    private boolean nonBlocking = false;
    /**
     * Taken from the last accepted header; receive resets both after returning a packet.
     */
    private int packSize = 0;
    private byte packType = -1;
    /**
     * Header layout: int size at offset 0, type at offset 4, and a byte at offset 12 that
     * verifyDataPack checks.
     */
    private final static int NET_HEAD_SIZE = 13;
    /* 读取数据体时每次使用的缓冲区大小 */
    private final static int RECV_CHUNK_SIZE = 1024;

    public PacketSocket(String url, boolean nonBlocking) {
        recvBuffer = new ByteArrayOutputStream();
        this.url = url;
        this.nonBlocking = nonBlocking;
    }

    /**
     * 建立连接
     * @throws Exception
     */
    public final void connect() throws Exception {
        logger.debug("Now Start connect: " + url);
        // Opens read-write without timeout exceptions. DELAY 0 turns off the small-write delay
        // (Nagle) and KEEPALIVE 0 turns off keep-alive.
        socketConn = (SocketConnection) Connector.open(url, Connector.READ_WRITE,
                false);
        socketConn.setSocketOption(SocketConnection.DELAY, 0);
        socketConn.setSocketOption(SocketConnection.KEEPALIVE, 0);
        dataInput = socketConn.openInputStream();
        dataOutput = socketConn.openOutputStream();
        // Re-arms the flag so a socket closed earlier can connect again.
        isConnectOK = true;
    }

    /**
     * 采用非阻塞的方式获取数据
     * @throws Exception
     */
    private byte[] getUnBlockingData() throws Exception {
        if (socketConn == null || dataInput == null) {
            return null;
        }
        // Returns at once when no byte is waiting, but once one is there, the signature and header
        // are read with blocking reads.
        if (dataInput.available() <= 0) {
            return null;
        }
        byte[] recvBuffer;

        // dataSize 0 means no packet is in progress, so a new header is expected.
        if (dataSize == 0) {
            skipToSign(dataInput);

            //读入数据头
            recvBuffer = new byte[NET_HEAD_SIZE];
            readFully(dataInput, recvBuffer);

            //校验包头数据正确性
            if (!verifyDataPack(recvBuffer)) { //发现包头数据错误的处理
                resetWriteBuffer();
                dataSize = 0;
            }
            else {
                this.recvBuffer.write(recvBuffer, 0, recvBuffer.length);
            }
        }

        //然后读入数据体数据
        if (dataSize > 0) {
            // Reads only what is both available and still owed, so a body can arrive over several
            // calls; this local readSize is not the field.
            recvBuffer = new byte[Math.min(dataInput.available(),
                    dataSize)];
            int readSize = dataInput.read(recvBuffer, 0, recvBuffer.length);
            this.recvBuffer.write(recvBuffer, 0, readSize);
            dataSize -= readSize;
        }
        // A packet is complete when nothing is owed and bytes were gathered; a 13-byte packet has
        // an empty body and is returned in the same call as its header.
        if (dataSize == 0 && this.recvBuffer.size() > 0) {
            return this.recvBuffer.toByteArray();
        }
        else {
            return null;
        }
    }

    /**
     * 验证数据包的有效性
     * @param recvBuffer byte[]
     */
    private boolean verifyDataPack(byte[] recvBuffer) {
        packSize = CommonUtil.readInt(recvBuffer, 0);
        logger.debug("VerifyDataPack packSize = " + packSize + "," +
                     System.currentTimeMillis());

        boolean canceled = false;
        // Rejects sizes below the header length or below the header plus the byte at offset 12;
        // e.g. if that byte is 5, packSize must be at least 18.
        if (packSize < NET_HEAD_SIZE + recvBuffer[12] ||
            packSize < NET_HEAD_SIZE) { //检测收取到的数据是否正确
            canceled = true;
        }

        if (!canceled) {
            updateReceiveDataInfo();
            packType = recvBuffer[4];
            // The game screen is notified as soon as the header is accepted, before the body is
            // read.
            if (packType == 4) { //包类型为4时通知游戏画面
                MainMIDlet.getGameScreen().dispatchKey((byte) 1);
            }

        }
        else {
            readSize = 0;
            dataSize = 0;
        }
        return !canceled;
    }

    /**
     * Returns -1 once a packet has been returned, since receive resets it.
     */
    public final int getPacketType() {
        return packType;
    }

    /*找到标志位*/
    private void skipToSign(InputStream dataInput) throws Exception {
        // Drops any partial packet before looking for a new one.
        resetWriteBuffer();
        if (ConfigTables.signBytes.length == 0) {
            return;
        }

        byte[] nextBytes = new byte[ConfigTables.signBytes.length];
        int dataRead = 0;
        boolean rightSign = false;
        // Keeps the last signBytes.length bytes read in nextBytes, shifting left by one per byte,
        // until they equal signBytes. E.g. with a two-byte signature S1 S2 and input X S1 S2, the
        // window becomes [X, S1] and then [S1, S2], which matches. The signature is consumed and
        // not stored.
        do {
            byte[] temp = new byte[1];
            if ( (dataRead = dataInput.read(temp)) == -1) { //当返回-1时，说明已经到达了末尾
                throw new Exception("SOCKET_ABNORMITY");
            }
            if (dataRead > 0) {
                System.arraycopy(nextBytes, 1, nextBytes, 0,
                                 ConfigTables.signBytes.length - 1);
                nextBytes[nextBytes.length - 1] = temp[0];
                int findCount = 0;
                for (int i = 0; i < ConfigTables.signBytes.length; i++) {
                    if (nextBytes[i] == ConfigTables.signBytes[i]) {
                        findCount++;
                    }
                    else {
                        break;
                    }
                }
                if (findCount == ConfigTables.signBytes.length) {
                    rightSign = true;
                }
            }
        }
        while (!rightSign);
    }

    /**
     * 阻塞的方式获取数据
     * @throws Exception
     */
    private byte[] getBlockingData() throws Exception {
        try {
            skipToSign(dataInput);

            long startTime = System.currentTimeMillis();

            //读入数据头
            byte[] recvBuffer = new byte[NET_HEAD_SIZE];
            readFully(dataInput, recvBuffer);

            if (!verifyDataPack(recvBuffer)) { //发现包头数据错误的处理
                return null;
            }

            this.recvBuffer.write(recvBuffer, 0, recvBuffer.length);
            // The body is read in chunks of at most 1024 bytes. E.g. packSize 3000 leaves 2987
            // body bytes, read as 1024, 1024 and 939 when each read fills its request; a
            // header-only packet gives a zero-length chunk and skips the loop.
            recvBuffer = new byte[Math.min(dataSize, RECV_CHUNK_SIZE)];
            while (dataSize > 0 && isConnectOK) {
                int readLength = dataInput.read(recvBuffer, 0,
                        Math.min(recvBuffer.length, dataSize));
                if (readLength == -1) {
                    throw new Exception("SOCKET_ABNORMITY");
                }
                this.recvBuffer.write(recvBuffer, 0, readLength);
                dataSize -= readLength;
            }
            long reciveTime = System.currentTimeMillis() - startTime;
            BufferedLogger.debug("recvDataTime:" + reciveTime);
            return this.recvBuffer.toByteArray();
        }
        catch (Exception e) {
            // After close, errors caused by the closed stream become a null result.
            if (isConnectOK) {
                throw e;
            }
            else {
                return null;
            }
        }
    }

    private void readFully(InputStream dataInput, byte[] dataArray) throws Exception {
        int readLength = 0;
        int reciveCount = 0;

        while (reciveCount < dataArray.length && isConnectOK) {
            if ( (readLength = dataInput.read(dataArray, reciveCount,
                                              dataArray.length - reciveCount)) == -1) {
                throw new Exception("SOCKET_ABNORMITY");
            }
            reciveCount += readLength;
            // Only counts against dataSize when a body length is already owed.
            if (dataSize > 0) {
                dataSize -= readLength;
            }
        }
    }

    /**
     * dataSize is the body length, packSize minus the 13-byte header.
     */
    private void updateReceiveDataInfo() {
        readSize = packSize;
        dataSize = packSize - NET_HEAD_SIZE;
    }

    /**
     * 接收数据
     * @return byte[]
     * @throws Exception
     */
    public final byte[] receive() throws Exception {
        byte[] recvBuffer;
        if (nonBlocking) {
            recvBuffer = getUnBlockingData();
        }
        else {
            recvBuffer = getBlockingData();
        }
        // On a full packet the buffer and counters are cleared for the next one; a null result
        // keeps them so a non-blocking read can continue.
        if (recvBuffer != null) {
            resetWriteBuffer();
            readSize = 0;
            dataSize = 0;
            packType = -1;
        }
        return recvBuffer;
    }

    private void resetWriteBuffer() throws Exception {
        // Replaces the buffer only when it holds bytes, so an empty buffer is reused.
        if (recvBuffer == null) {
            recvBuffer = new ByteArrayOutputStream();
        }
        else {
            if (recvBuffer.size() > 0) {
                recvBuffer.close();
                recvBuffer = new ByteArrayOutputStream();
            }
        }
    }

    public final int getReceivedLength() {
        return readSize;
    }

    public final int getRemaining() {
        // Clamped so callers never see a negative count.
        return dataSize < 0 ? 0 : dataSize;
    }

    /**
     * 发送数据
     * @param data byte[]
     * @param dataLength 发送的字节数
     * @throws Exception
     */
    public final void send(byte[] data, int dataLength) throws Exception {
        try {
            dataOutput.write(data, 0, dataLength);
            dataOutput.flush();
        }
        catch (Exception e) {
            if (isConnectOK) { //如果不是关闭连接的情况下才抛出异常
                throw e;
            }
        }
    }

    public final void close() {
        try {
            // The flag is cleared first so that reads and sends failing on the closing streams
            // stop or stay quiet instead of throwing.
            isConnectOK = false;
            if (socketConn != null) {
                socketConn.close();
                socketConn = null;
            }
            if (dataInput != null) {
                dataInput.close();
                dataInput = null;
            }
            if (dataOutput != null) {
                dataOutput.close();
                dataOutput = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
