/*
 * Talks to an ID card reader over a Bluetooth RFCOMM socket. connectBt registers a receiver for
 * link events, opens the socket and its streams, then checks the reader with a short 64-byte
 * version query whose first version byte must be 0x18. readCert sends a command framed by eight
 * 0x55 bytes, reads a length-prefixed reply and returns a map with resultFlag, errorMsg, mac and
 * Base64 resultContent. Sends and reads lock on the instance, and disconnectBt nulls the streams
 * afterwards. setCallBack is expected before connecting, since the receiver and disconnectBt call
 * mCallBack without a null check.
 */
package com.Evtator.iDRCtLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BtReaderClient 
{
	private static final String 	TAG = "BtReaderClient";
        /**
         * The well-known Serial Port Profile service UUID.
         */
        private static final UUID       SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        private BluetoothSocket 	mSocket;
	private BluetoothDevice 	mDevice;
        private InputStream 		mInStream; 
        private OutputStream 		mOutStream; 
        /**
         * Each type-A frame is sent as a full 64-byte buffer, and each read is made into 64 bytes.
         */
        private static final int        reportSize = 64;   
	private static final byte       resultOk = (byte)0x90;
	private static final byte[]     packetHead = {0x55,0x55,0x55,0x55,0x55,0x55,0x55,0x55};
        private static final byte[]     typeAHead = {0x55,(byte)0xAA};
        /**
         * One map is reused: readCert clears and refills it, so earlier returned results change
         * too.
         */
        private Map<String,Object> 	mIDCardInfo;
	private IClientCallBack 	mCallBack;
	private boolean 		mRegistered;
	
    private static native int dewlt(byte[] wltdata, byte[] bmpdata);
  
    private Context mContext;
    
    public BtReaderClient(Context context){
    	mContext = context;
    	mIDCardInfo = new HashMap<String, Object>();
    	
    }
    
    public Boolean connectBt(String bt_mac){
    	
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	IntentFilter filter = new IntentFilter();  
      	
    	filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);  
    	filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);  
    	mContext.registerReceiver(mReceiver, filter); 
    	// Lets disconnectBt unregister the receiver only once.
    	mRegistered = true;
    	
		// a "0B" in the fourth address byte is replaced by "0E"
		if(bt_mac.substring(6, 8).equals("0B")){
			bt_mac = bt_mac.substring(0,6) + "0E" +bt_mac.substring(8);
		}
		mDevice = adapter.getRemoteDevice(bt_mac);
        if(mDevice == null){
        	Log.e(TAG, "device is null");
        	return false;
        }
		try {
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create failed", e);
			return false;
		}
		try {
			mSocket.connect();
		} catch (IOException e) {
			Log.e(TAG, "connect failed", e);
			return false;
		}
		try {
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "get stream failed", e);
			return false;
		}
    	// Filled from bytes 2 to 4 of the version reply payload.
    	byte[] version = new byte[3];
    	int ret = typeAReadVersion(version);
        if(ret < 0)
        	return false;
        if(version[0] != 0x18)
        	return false;
		return true;
    }
    
    public void setCallBack(IClientCallBack callBack)
    {
    	mCallBack = callBack;
    }
    
    /**
     * Nulling the streams makes later sends and reads return -1. Both paths report false to the
     * callback and unregister the receiver if it is registered.
     */
    public Boolean disconnectBt()
    {
		try {
			if(mInStream != null)
				mInStream.close();
			if(mOutStream != null)
				 mOutStream.close();			
			if(mSocket != null)
				mSocket.close();	
			mInStream = null;
			mOutStream = null;
			mSocket = null;
			mCallBack.onBtState(false);
	    	if(mRegistered)
	    		mContext.unregisterReceiver(mReceiver); 
	    	mRegistered = false;
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
			mCallBack.onBtState(false);
	    	if(mRegistered)
	    		mContext.unregisterReceiver(mReceiver); 
	    	mRegistered = false;
			return false;
		}
		return true;

    }

    /**
     * Forwards link events of any device, since no device is checked.
     */
    private final BroadcastReceiver     mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();  
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {    
               mCallBack.onBtState(true);
            }else{
               if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	   mCallBack.onBtState(false);
               }
            }
		}
    };    
    
	/**
	 * Returns the byte count, -1 when not connected, or -2 on a write error.
	 */
	private int sendData(byte[] data) {
		synchronized (this){
			if (mOutStream == null)
				return -1;
			try {
				mOutStream.write(data);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
				return -2;
			}
			return data.length;			
		}
	}
	
	/**
	 * One read may return fewer bytes than the buffer holds; end of stream also gives -1.
	 */
	private int recvData(byte[] data) {
		synchronized (this){
			if (mInStream == null)
				return -1;
			int ret = 0;
			try {
				ret = mInStream.read(data);
			} catch (IOException e) {
				Log.e(TAG, "Exception during read", e);
				return -2;
			}
			return ret;			
		}
	}
	
	/**
	 * XOR of the bytes, e.g. 0x55 ^ 0xAA = 0xFF.
	 */
	private byte calcCheckSum(byte[] packets, int offset, int length)
	{  
		byte checkSum = 0;  
		
		for (int i = 0; i < length; i++) {		 
		   checkSum ^= packets[offset + i];
		}

		return checkSum;
	}
	
	/**
	 * 发送桢
	 * 
	 * @param buff frame payload, sent after the packet head
	 * @return 0 on success, -1 on send failure
	 */
	private int sendFrame(byte[] buff) {
		// No checksum is added here; the payload is sent as given.
		ByteBuffer sendBuf = ByteBuffer.allocate(packetHead.length+buff.length);
		sendBuf.put(packetHead, 0, packetHead.length);
		sendBuf.put(buff, 0, buff.length);
        int len = sendData(sendBuf.array());
        
		if(len < 0)
			return -1;
		else
			return 0;
	}
	
    /**
     * A reply is 8 head bytes, one byte, a 2-byte length, pktLen payload bytes and one more byte;
     * only the payload is copied out. Returns pktLen, -1 on a read error, -2 on a bad head or -3
     * on a bad length. With a 1024-byte destBuf, pktLen can be at most 1012.
     */
    private int recvFrame(byte[] destBuf)
    {
 
    	int bufLen = 0;
    	ByteBuffer buffer = ByteBuffer.allocate(destBuf.length);
    	byte[] temp = new byte[reportSize];
    	int len = 0;

		// read until head, one byte and the little-endian length are available
		do{
			len = recvData(temp);
			if(len < 0)
				return -1;
			// Bytes past the buffer capacity are dropped so the copy stays in range.
			len = Math.min(len, buffer.capacity() - bufLen);
			System.arraycopy(temp, 0, buffer.array(), 0+bufLen, len);
			bufLen += len;
		}while(bufLen < (9+2));      	
    	byte[] head = new byte[packetHead.length];

    	// Only affects getShort, e.g. bytes 0x20 0x01 read as 0x0120 = 288.
    	buffer.order(ByteOrder.LITTLE_ENDIAN);              
		buffer.get(head, 0, head.length);	
		if(ByteBuffer.wrap(head).compareTo(ByteBuffer.wrap(packetHead)) != 0)
			return -2;
		buffer.get();
		short pktLen = buffer.getShort();
		// A high length byte of 0x80 or more makes pktLen negative.
		if(pktLen < 0 || 9+2+pktLen+1 > buffer.capacity() || pktLen > destBuf.length)
			return -3;
		while(bufLen < 9+2+pktLen+1){
			len = recvData(temp);
			if(len < 0)
				return -1;
			len = Math.min(len, buffer.capacity() - bufLen);
			System.arraycopy(temp, 0, buffer.array(), 0+bufLen, len);
			bufLen += len;
		}
		// Copies from offset 11, right after the length field.
		buffer.get(destBuf, 0, pktLen);		
		return pktLen;
	}  
    
	public Map<String, Object> readCert() {
		byte[] command = new byte[9];
		byte[] respData = new byte[1024];
		mIDCardInfo.clear();
		command[0] = (byte)0xA5;
		command[1] = 0x05;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x0A;
		command[5] = 0x04;
		command[6] = 0x00;
		command[7] = 0x00;
		command[8] = 0x06;

		int ret = sendFrame(command);
		if (ret < 0){
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "发送命令失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		ret = recvFrame(respData);
		if (ret < 0){
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "接收数据失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		// The fourth payload byte is a status that must be 0; ret < 6 keeps the content size from
		// going negative.
		ByteBuffer buffer = ByteBuffer.wrap(respData);
		buffer.get();
		buffer.get();
		buffer.get();
		if(buffer.get() != 0 || ret < 6){
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "读身份证失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		// Skips the last two payload bytes, e.g. ret 200 takes bytes 4 to 197.
		byte[] content = new byte[ret-6];
		buffer.get(content);
		
		mIDCardInfo.put("resultFlag", 0);
		mIDCardInfo.put("errorMsg", "读身份证成功");
		mIDCardInfo.put("mac", mDevice.getAddress());
		// NO_WRAP keeps the result on one line.
		String result = Base64.encodeToString(content, Base64.NO_WRAP);
		mIDCardInfo.put("resultContent", result);

		return mIDCardInfo;
	}
	
	/**
	 * buff[0] gives how many bytes of buff to send, itself included. The version command 04 30 FF
	 * FF gives 55 AA 04 30 FF FF CB, the checksum being the XOR of all six bytes, then zero
	 * padding to 64. Returns -1 unless all 64 bytes were written.
	 */
	private int typeASendFrame(byte[] buff) {
		ByteBuffer sendBuf = ByteBuffer.allocate(reportSize);
		sendBuf.put(typeAHead);
		sendBuf.put(buff,0,buff[0]);
		byte checkSum = calcCheckSum(sendBuf.array(), 0, typeAHead.length+buff[0]);
		sendBuf.put(checkSum);
        int len = sendData(sendBuf.array());
        
		if(len < reportSize)
			return -1;
		else
			return 0;
	}
	
	/**
	 * Uses a single read with no retry. Returns 0, -2 on a read error, -3 on a bad head or -4 on a
	 * bad length or checksum; the payload starts at offset 3.
	 */
	private int typeARecvFrame(byte[] destBuf)
	{
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
	

		int len = recvData(buffer.array());
		if(len < 0)
			return -2;
		
		byte[] head = new byte[typeAHead.length];

		buffer.get(head, 0, head.length);	
		if(ByteBuffer.wrap(head).compareTo(ByteBuffer.wrap(typeAHead)) != 0)
			return -3;
		// The length byte is signed, so 0x80 or more reads as negative and is rejected.
		short pktLen = buffer.get();
		if(pktLen < 0 || typeAHead.length+1+pktLen > buffer.capacity() || pktLen > destBuf.length)
			return -4;
		
		// XOR over head, length and payload including the checksum byte must be 0
		if(calcCheckSum(buffer.array(),0,typeAHead.length+1+pktLen) != 0)
			return -4;
		
		buffer.get(destBuf, 0, pktLen);
		return 0;
	}
	
	/**
	 * The reply payload must echo 0x30 and 0xFF before the three version bytes. Returns 0, -1 on a
	 * send error, the receive error code, or -5 on a mismatch.
	 */
	private int typeAReadVersion(byte[] version) {
		
		// Only the first four bytes are sent, as cmd[0] is 4.
		byte[] cmd = new byte[16];
		byte[] respData = new byte[reportSize];
		cmd[0] = 0x04;
		cmd[1] = 0x30;
		cmd[2] = (byte)0xff;
		cmd[3] = (byte)0xff;
		int ret = typeASendFrame(cmd);
		if (ret < 0)
			return -1;

		ret = typeARecvFrame(respData);
		if (ret < 0){
			return ret;
		}
		
		if((respData[0] == 0x30)&&(respData[1] == (byte)0xff)){
			System.arraycopy(respData, 2, version, 0, 3);
			return 0;
		}
		return -5;
	}
}
