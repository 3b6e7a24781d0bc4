package com.evnenex.mtk;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Background thread that sends a text payload to a local socket endpoint and
 * reads the reply.
 */
final class SocketSender extends Thread {

    /** Payload to transmit; defaults to an empty string. */
    String text = "";


    public SocketSender(String text) {
        this.text = text;
    }

    public final void run() {
		try{
			// The target is the loopback address on port 8100, opened without timeout exceptions.
			String url="socket://127.0.0.1:8100";
			SocketConnection conn = (SocketConnection)Connector.open(url, Connector.READ_WRITE, false);
			OutputStream os = conn.openOutputStream();
			InputStream  is = conn.openInputStream();
			
			// Uses the platform default encoding.
			byte[] bytes = text.getBytes();
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();

			byte[] buffer = new byte[256];
            // This is a single read of at most 256 bytes. If nothing arrives, -1 makes the String
            // constructor throw into the catch below. The reply is not used further.
            int bytesRead = is.read(buffer);
            String resp = new String(buffer, 0, bytesRead);
			is.close();
			conn.close();
			
		} catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
