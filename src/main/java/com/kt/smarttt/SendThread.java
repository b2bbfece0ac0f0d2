/*
 * Sends one encoded message to a remote server over a TCP socket on a background thread, then
 * posts the decoded reply line back to a Handler. Callers must call setMsg before start(), because
 * run reads the handler and text stored there. The reply goes into mResult and is delivered in a
 * Message bundle under the recv_data key, with what set to 1.
 */
package com.kt.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.kt.DataEncode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class SendThread extends Thread {

	private final String TAG = "smarttt.SendThread";
	private final String RECEIVE_DATA = "recv_data";
	private final int RECEIVE_MSG = 1;
	private Handler handler = null;

	String mMsg = null;
	String mResult;

	public void setMsg(Handler h, String msg) {
		handler = h;
		mMsg = msg;
	}

	public void run() {
		Socket socket = null;
		try {
			// send msg to server
			Log.d(TAG, "send msg: " + mMsg);
			try {
				// encode replaces mMsg in place; if it throws, the trace is printed and the
				// unencoded text is sent instead.
				mMsg = DataEncode.encode(mMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			InetAddress IPAddress = InetAddress.getByName("app.example");
			socket = new Socket(IPAddress, 9885);
			OutputStream ops = socket.getOutputStream();
			byte[] bytes = mMsg.getBytes();
			// frame: 0xaa header byte followed by the encoded message
			byte[] data = new byte[mMsg.length() + 1];
			data[0] = (byte)0xaa;
			// The payload is copied in after the header byte, starting at index 1.
			System.arraycopy(bytes, 0, data, 1, bytes.length);
			ops.write(data);
			ops.flush();
			// listen server for response
			BufferedReader buf = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			// readLine blocks until the server sends a line or closes the stream; a null at end of
			// stream skips decoding.
			mResult = buf.readLine();
			if (mResult != null) {
				try {
					mResult = DataEncode.decode(mResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			buf.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			// closing the socket also closes its reader
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// The message is built even after an I/O error, so a non-null handler hears back once per
		// run; in that case the data is whatever mResult already held, null on a first run.
		Message msg = new Message();  
	    Bundle bundle = new Bundle();  
	    bundle.putString(RECEIVE_DATA, mResult);  
	    msg.setData(bundle);  
	    msg.what = RECEIVE_MSG;
		if (handler != null) {
			handler.sendMessage(msg);
		}

		super.run();
	}
}
