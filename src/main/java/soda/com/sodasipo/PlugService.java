/*
 * Drives a plug over the MLDP characteristics of a Bluetooth LE link: it logs in after each
 * connect, frames commands, writes them in 20-byte pieces and hands each framed answer to the
 * callback of the command that asked for it. Public request methods call send, which frames the
 * command and adds it to sendQueue; processSendQueue takes one entry, stores its callback, and
 * addToQueue with writeNext push its bytes out one characteristic write at a time. The broadcast
 * receiver ties this to GATT events: write confirmations advance writeNext, and incoming data goes
 * to processIncomingPacket, which completes the answer, calls the stored callback and then starts
 * the next queued command. A queued command therefore normally leaves only after the answer to the
 * one before, and a callback that sends again queues behind what already waits. A disconnect
 * clears both queues, the pending callback and isLoggedIn, which also ends the keep-alive loop.
 */
package soda.com.sodasipo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.Helpers.Helper;
import soda.com.sodasipo.Model.LogData;
import soda.com.sodasipo.Model.MeteringEnergy;
import soda.com.sodasipo.Model.MeteringPower;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.Value4;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Communicate with the sipo plug.
 */
public class PlugService extends BluetoothLeService {
    // UUIDs of the MLDP profile
    private static final String MLDP_PRIVATE_SERVICE      = "00035b03-58e6-07dd-021a-08123a000300";
    /**
     * Matched in findMldpGattService against the lowercase string form of each characteristic
     * UUID; every command and answer travels through the characteristic found for it.
     */
    private static final String MLDP_DATA_PRIVATE_CHAR    = "00035b03-58e6-07dd-021a-08123a000301";
    /**
     * Matched the same way; the characteristic found for it gets notifications or indications
     * enabled like every other characteristic of the MLDP service.
     */
    private static final String MLDP_CONTROL_PRIVATE_CHAR = "00035b03-58e6-07dd-021a-08123a0003ff";

    /**
     * Broadcast through broadcastUpdate when the login chain ends; listeners tell success from
     * failure only by the action string.
     */
    public static final String ACTION_GATT_LOGIN_SUCCESS = "com.microchip.android.btle.example.ACTION_GATT_LOGIN_SUCCESS";
    public static final String ACTION_GATT_LOGIN_FAILED = "com.microchip.android.btle.example.ACTION_GATT_LOGIN_FAILED";
    /**
     * Broadcast by notifyDisconnect when the plug answers with SCMD_CONNECT_TIMEOUT, and by
     * announceAndDisconnect.
     */
    public static final String ACTION_GATT_DISCONNECTED_BY_SIPO = "com.microchip.android.btle.example.ACTION_GATT_DISCONNECTED_BY_SIPO";

    private static final String TAG = "PlugService";

    /**
     * Handed to every binding client; LocalBinder gives direct access to this instance, which
     * works only for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * A single thread, shared by all instances because it is static, runs the delayed login
     * attempts and delayed connects in the order they were scheduled. These tasks run off the
     * thread that receives the GATT broadcasts, and send and the queue methods they reach are
     * synchronized on the service.
     */
    static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Guards unregisterReceiver, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiverRegisterd = false;

    /**
     * Set by findMldpGattService; while it is null, writeNext holds back every chunk.
     */
    private BluetoothGattCharacteristic mDataMLDP; // used to communicate
    private BluetoothGattCharacteristic mControlMLDP;

    /**
     * Lets a bound client in the same process call the service methods directly.
     */
    public class LocalBinder extends Binder {
        public PlugService getService() {
            return PlugService.this;
        }
    }

    /**
     * Unregisters at most once per registration; onBind sets the flag again.
     */
    public void unregisterReceiver() {
        if(isReceiverRegisterd) {
            unregisterReceiver(mGattUpdateReceiver);
            isReceiverRegisterd = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The receiver stays registered from binding until unregisterReceiver is called; onUnbind
        // does not unregister it.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        isReceiverRegisterd = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops every pending keep-alive run from the handler before close tears the connection
        // down.
        keepConnectionAliveHandler.removeCallbacksAndMessages(null);
        close();
        return super.onUnbind(intent);
    }

    /**
     * Set by the answer to the clock command in login; cleared on disconnect, by sendDisconnect
     * and by notifyDisconnect. keepConnectionAlive reschedules itself only while it is true.
     */
    private boolean isLoggedIn = false;

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Set and cleared by the connect and disconnect broadcasts and cleared by notifyDisconnect;
     * send, sendHex and sendRaw refuse to queue while it is false, and writeNext holds chunks
     * back.
     */
    boolean isConnected = false;

    public Boolean isConnected() {
        return isConnected;
    }

    /**
     * Counts login retries while the link is down; shared across connects and reset only when the
     * retry path reconnects.
     */
    int numTries = 0;

    /**
     * Registered in onBind and removed by unregisterReceiver; onReceive runs on the main thread,
     * as it does for receivers registered without a handler.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_GATT_CONNECTED.equals(action)) {
                isConnected = true;
                // A disconnect meanwhile clears currentDevice; the retry below logs in to this one.
                final PhysicalDevice device = currentDevice;

                Log.v(TAG, "ACTION_GATT_CONNECTED");

                // log in once connected, otherwise retry and reconnect after several attempts
                Runnable loginTask = new Runnable() {
                    @Override
                    public void run() {
                        // Each run comes one second after the previous one. Trace while the link
                        // stays down: runs 1 to 6 raise numTries from 0 to 6, and run 7 sees 6 > 5
                        // and reconnects, about seven seconds after the connect broadcast.
                        if (isConnected) {
                            login(new ObjectCallback<Boolean>() {
                                @Override
                                public void onAnswer(Boolean success) {
                                    // success is false only when the unlock answer fails
                                    // isSuccess; otherwise login reports true after the device
                                    // list arrived.
                                    if(success) {
                                        broadcastUpdate(ACTION_GATT_LOGIN_SUCCESS);
                                        Log.v(TAG, "ACTION_GATT_LOGIN_SUCCESS");
                                    } else {
                                        broadcastUpdate(ACTION_GATT_LOGIN_FAILED);
                                        Log.v(TAG, "ACTION_GATT_LOGIN_FAILED");
                                    }
                                }
                            });
                        } else if (numTries > 5) {
                            // Reset before reconnecting, so the next connect broadcast gets its
                            // full set of retries.
                            numTries = 0;
                            currentDevice = device;
                            // Calls the base-class connect with the stored address, so
                            // connect(PhysicalDevice) and its equality check are bypassed.
                            connect(mBluetoothDeviceAddress);
                        } else {
                            numTries++;
                            // Reschedules this same runnable, so every retry keeps the device
                            // captured at the connect broadcast.
                            worker.schedule(this, 1, TimeUnit.SECONDS);
                        }
                    }
                };
                // The first attempt waits one second after the connect broadcast and runs on the
                // worker thread.
                worker.schedule(loginTask, 1, TimeUnit.SECONDS);

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.v(TAG, "ACTION_GATT_DISCONNECTED");

                isConnected = false;

                // Nothing that was sent or queued is answered any more, and the plug is logged
                // out, which ends the keep-alive loop. The next login starts from an empty queue.
                synchronized (PlugService.this) {
                    isLoggedIn = false;
                    callback = null;
                    incomingMessage = "";
                    sendQueue.clear();
                    toSend.clear();
                    writeComplete = true;
                }

                // Cleared so that connect(PhysicalDevice) treats the next device, even the same
                // one, as new.
                currentDevice = null;

            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Runs on every discovery broadcast and replaces the data characteristic each
                // time.
                findMldpGattService(getSupportedGattServices());
                // Chunks queued before discovery found the data characteristic go out now.
                writeNext();

            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // Each notification adds one piece; the answer is handled only once its last piece
                // has arrived.
                processIncomingPacket(intent.getByteArrayExtra(EXTRA_DATA));

            } else if (ACTION_DATA_WRITTEN.equals(action)) {
                // The write of one chunk finished, so the next one may go out.
                writeComplete = true;
                writeNext();
            }
        }
    };

    /**
     * One queued request: command holds a complete hex string built by send or sendHex, rawData
     * holds unframed bytes from sendRaw. Each constructor sets only one of the two, and
     * processSendQueue checks command first.
     */
    class CommandAndCallback {
        String command;
        Callback callback;
        byte[] rawData;

        public CommandAndCallback(String _command, Callback _callback) {
            this.command = _command;
            this.callback = _callback;
        }

        public CommandAndCallback(byte[] _rawData, Callback _callback) {
            this.rawData = _rawData;
            this.callback = _callback;
        }
    }

    /**
     * Four-character command codes; send turns each into ASCII hex with Helper before framing it,
     * and processIncomingPacket compares decoded answers with SCMD_CONNECT_TIMEOUT.
     */
    public final String
            SCMD_UNLOCK = "0000",
            SCMD_LOCK = "0001",
            SCMD_DISCONNECT = "0002",
            SCMD_CONNECT_TIMEOUT = "0003",
            SCMD_UPDATE_SAM = "000D",
            SCMD_UPDATE_RN = "000E",

            SCMD_NOP = "000F",

    SCMD_RESET_SIPO = "0F00",
    SCMD_FACTORY_RESET = "0F0F",

    SCMD_GET_SIPO_ID = "0100",
            SCMD_GET_SIPO_NAME = "0101",
            SCMD_SET_SIPO_NAME = "0201",

    SCMD_GET_SIPO_TYPE = "0102",

    SCMD_GET_SIPO_HW_VERSION = "0103",
            SCMD_GET_SIPO_FW_VERSION = "0104",
            SCMD_GET_SIPO_RN_VERSION = "0105",
            SCMD_GET_SIPO_SP_VERSION = "0106",

            SCMD_GET_ALARM_DURATION = "0109",
            SCMD_SET_ALARM_DURATION = "0209",

            SCMD_GET_SIPO_DATETIME = "0107",
            SCMD_SET_SIPO_DATETIME = "0207",

            SCMD_GET_SIPO_MODE = "0108",
            SCMD_SET_SIPO_MODE = "0208",

            SCMD_GET_METERING_POWER = "0110",
            SCMD_GET_METERING_ENERGY = "0111",
            SCMD_GET_METERING_STATUS = "011F",

            SCMD_GET_DEVICES = "01A0",
            SCMD_DELETE_DEVICE = "03A0",
            SCMD_GET_DEVICE_TYPE = "01A1",
            SCMD_GET_DEVICE_NAME = "01A2",
            SCMD_SET_DEVICE_NAME = "02A2",

            SCMD_GET_RULE = "01B0",
            SCMD_SET_RULE = "02B0",
            SCMD_DELETE_RULE = "03B0",

            SCMD_GET_HISTORY = "01C0",
            SCMD_GET_HISTORY_LAST_ITEM = "01C1",
            SCMD_GET_HISTORY_LAST_INDEX = "01C2",
            SCMD_GET_HISTORY_FIRST_INDEX = "01C4",
            SCMD_GET_HISTORY_FILE_SIZE = "01C3",
            SCMD_DELETE_HISTORY = "03C0",

            SCMD_SET_RELAIS = "020C",
            SCMD_GET_RELAIS = "010C",

            SCMD_GET_SAM_SN = "F140",

            SCMD_GET_BRANDING = "010A";


    /**
     * Hex pairs that wrap every framed message: send and sendHex put them around outgoing
     * commands, and processIncomingPacket waits for answer hex ending in POSTFIX and then strips
     * PREFIX.length() and POSTFIX.length() characters from the two ends.
     */
    public final String
            PREFIX = "02",
            POSTFIX = "03";

    /**
     * Callback of the command whose answer is awaited; processIncomingPacket calls it and clears
     * it. While it is non-null, send only queues and the coming answer starts the next command.
     */
    private Callback callback = null;

    /**
     * Commands waiting their turn. Only processSendQueue takes from it, under the service lock and
     * after checking its size, so take does not block there.
     */
    LinkedBlockingQueue<CommandAndCallback> sendQueue = new LinkedBlockingQueue<>();

    /**
     * Running total of raw bytes taken from the queue, only logged.
     */
    int rawBytesSend = 0;

    /**
     * Typed result given to callers of the request methods, which parse the answer text first.
     */
    public interface ObjectCallback<T> {
        void onAnswer(T obj);
    }

    /**
     * Receives the answer as decoded text with the framing stripped.
     */
    public interface Callback {
        void onAnswer(String data);
    }

    /**
     * defines a an datatype and the value for the command to switch the relais option
     * in the sipo
     */
    public enum RelaisValue {
        /**
         * Each constant carries the Value1 whose hex setRelaisValue sends as the data of
         * SCMD_SET_RELAIS.
         */
        ON(new Value1(1)),
        OFF(new Value1(0)),
        ON_FOR_ALARMDURATION(new Value1(2)),
        BLINK_FOR_ALAMRDURATION(new Value1(3));

        private final Value1 v;

        RelaisValue(Value1 v) {
            this.v = v;
        }

        public String toHexString() {
            return this.v.toHexString();
        }
    }

    /**
     * Find the MLDP data and control characteristics
     */
    private void findMldpGattService(List<BluetoothGattService> gattServices) {
        // Discovery can hand over no list; the stored characteristics then stay as they were.
        if (gattServices == null) {
            Log.d(TAG, "findMldpGattService found no Services");
            return;
        }

        // Only the data characteristic is cleared, so a service list without it ends in the toast
        // below and writeNext keeps holding chunks until a later discovery finds one.
        mDataMLDP = null;

        // Loops through available GATT Services and Characteristics
        for (BluetoothGattService gattService : gattServices) {

            // UUID.toString yields lowercase hex, which is the form the constants are written in.
            if (gattService.getUuid().toString().equals(MLDP_PRIVATE_SERVICE)) {

                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                // Loops through available Characteristics
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();

                    if (uuid.equals(MLDP_DATA_PRIVATE_CHAR)) { //data
                        mDataMLDP = gattCharacteristic;
                        Log.d(TAG, "findMldpGattService found MLDP data characteristics");
                    } else if (uuid.equals(MLDP_CONTROL_PRIVATE_CHAR)) { //control
                        mControlMLDP = gattCharacteristic;
                        Log.d(TAG, "findMldpGattService found MLDP control characteristics");
                    }

                    // Every characteristic of the MLDP service, not only data and control, gets
                    // the notify, indicate and write settings below.
                    final int charaProp = gattCharacteristic.getProperties();

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        setCharacteristicNotification(gattCharacteristic, true);
                        Log.d(TAG, "findMldpGattService PROPERTY_NOTIFY");
                    }

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        setCharacteristicIndication(gattCharacteristic, true);
                        Log.d(TAG, "findMldpGattService PROPERTY_INDICATE");
                    }

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        Log.d(TAG, "findMldpGattService PROPERTY_WRITE");
                    }

                    // Checked after PROPERTY_WRITE, so a characteristic that supports both ends up
                    // with WRITE_TYPE_NO_RESPONSE.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        Log.d(TAG, "findMldpGattService PROPERTY_WRITE_NO_RESPONSE");
                    }
                }

                // Only the first matching service is used.
                break;
            }
        }

        if (mDataMLDP == null) {
            Toast.makeText(this, R.string.mldp_not_supported, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "findMldpGattService found no MLDP service");
        }
    }

    /**
     * Subscribes to the five base-class broadcasts that onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_DATA_WRITTEN);
        return intentFilter;
    }

    /**
     * Hex of the answer collected so far; emptied after each complete answer and on disconnect.
     */
    private String incomingMessage = "";

    /**
     * Only flips the two flags and broadcasts; the queues stay as they are until the disconnect
     * broadcast is handled.
     */
    private void notifyDisconnect() {
        isLoggedIn = false;
        isConnected = false;
        broadcastUpdate(ACTION_GATT_DISCONNECTED_BY_SIPO);
    }

    /**
     * Packets can split an answer, so hex accumulates until it ends with POSTFIX; an answer that
     * arrives in two notifications is kept after the first and handled after the second. The
     * stored callback runs while this method holds the lock and this.callback is still set, so any
     * send it makes only queues; the finally then clears the state and starts the next queued
     * command. A failing conversion or callback is swallowed, but the finally still moves the
     * queue on.
     */
    private synchronized void processIncomingPacket(byte[] input) {
        String hex = Helper.bytesToHex(input);
        incomingMessage = incomingMessage.concat(hex);
        if (!incomingMessage.endsWith(POSTFIX)) {
            return;
        }

        try {
            Log.v(getClass().getSimpleName(), incomingMessage);
            // Strips two characters from each end on the assumption that the answer began with
            // PREFIX; its start is not checked.
            incomingMessage = incomingMessage.substring(PREFIX.length());
            incomingMessage = incomingMessage.substring(0, incomingMessage.length() - POSTFIX.length());

            // Turns the hex back into text, which is what every Callback receives.
            incomingMessage = Helper.stringFromASCIIHexString(incomingMessage);

            if (callback != null) {
                callback.onAnswer(incomingMessage);
            }

            // a SCMD_CONNECT_TIMEOUT answer means the plug ends the connection
            if (incomingMessage.equals(SCMD_CONNECT_TIMEOUT)) {
                notifyDisconnect();
            }

        } catch (Exception e) {

        } finally {
            Log.v(TAG, "Did send and received an answer");
            callback = null;
            incomingMessage = "";
            processSendQueue();
        }
    }


    /**
     * Counters for sendRaw calls, only logged; they are raised before the connection check, so
     * refused calls are counted too.
     */
    int bytesSend = 0;
    int sendRawCalled = 0;

    /**
     * Queues the bytes with neither framing nor conversion. The queue starts here only when this
     * entry is alone and no answer is awaited; otherwise the next answer picks it up.
     */
    public synchronized void sendRaw(@NonNull byte[] rawBytes, @Nullable Callback callback) {
        sendRawCalled++;
        bytesSend += rawBytes.length;

        Log.v(TAG, "sendRawCalled: " + sendRawCalled);
        Log.v(TAG, "bytesSend: " + bytesSend);

        try {
            if (!isConnected()) {
                Log.e(TAG, "trying end send while service isnt connected.");
                return;
            }

            sendQueue.add(new CommandAndCallback(rawBytes, callback));
            if (sendQueue.size() == 1 && this.callback == null) {
                processSendQueue();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends the head of sendQueue: stores its callback as the one the next answer goes to,
     * converts a command with Helper.hexToBytes or takes raw bytes as they are, and hands them to
     * addToQueue. It is started by send, sendHex and sendRaw when the queue was idle, and by
     * processIncomingPacket after every answer.
     */
    private synchronized void processSendQueue() {
        try {

            if (sendQueue.size() > 0) {
                CommandAndCallback cac = sendQueue.take();
                callback = cac.callback;

                byte[] toSend = null;
                if (cac.command != null) {
                    Log.v(TAG, "-> " + cac.command);
                    Log.v(TAG, "-> " + Helper.stringFromASCIIHexString(cac.command));

                    toSend = Helper.hexToBytes(cac.command);
                } else {
                    toSend = cac.rawData;

                    Log.v(TAG, "-> [bytes] " + Helper.bytesToHex(cac.rawData));
                    rawBytesSend += cac.rawData.length;
                    Log.v(TAG, "rawBytesSend : " + rawBytesSend);
                }

                addToQueue(toSend);

                // Any dequeued command counts as activity, so keepConnectionAlive waits another
                // full interval before it sends a NOP.
                timeOfLastSend = new Date();
            }
        } catch (Exception e) {
            // The failing entry has already left the queue, so the retry moves on to the next one
            // and stops once the queue is empty.
            processSendQueue();
        }
    }

    /**
     * Chunks waiting to be written; writeNext removes one per completed write.
     */
    Queue<byte[]> toSend = new LinkedBlockingQueue<>();
    /**
     * Largest chunk per characteristic write; addToQueue cuts every message to this size.
     */
    final int maxLength = 20;
    /**
     * True while no write is in flight; cleared by writeNext, set again by the written broadcast
     * and on disconnect.
     */
    private boolean writeComplete = true;

    /**
     * Splits the bytes into packets of at most maxLength bytes and queues them for writing
     */
    private synchronized void addToQueue(byte[] bytes) {
        try {
            // Example with 45 bytes: indexes 0 and 20 give two chunks of 20, index 40 would end at
            // 60, so its length is 45 % 20 = 5. With exactly 40 bytes the loop stops at 40 and the
            // modulo branch is never taken; an empty array queues nothing.
            for (int index = 0; index < bytes.length; index += maxLength) {
                int length = maxLength;
                if ((index + maxLength) > bytes.length) {
                    length = bytes.length % maxLength;
                }
                byte[] bytesToSend = Arrays.copyOfRange(bytes, index, index + length);
                toSend.add(bytesToSend);
            }

            // Starts a write if none is in flight; otherwise the written broadcast continues the
            // chain.
            writeNext();
        } catch (Exception e) {

        }
    }

    /**
     * Only one characteristic write is outstanding at a time. writeComplete is cleared here and
     * set again by ACTION_DATA_WRITTEN, which calls writeNext for the following chunk. Until
     * service discovery has found mDataMLDP the chunks wait, and discovery calls writeNext.
     */
    private synchronized void writeNext() {
        if (toSend.size() > 0 && writeComplete && isConnected() && mDataMLDP != null) {
            writeComplete = false;

            byte[] data = toSend.remove();
            mDataMLDP.setValue(data);
            writeCharacteristic(mDataMLDP);
        }
    }

    /**
     * Drops every character outside 0x00-0x7F, so "Küche" goes out as "Kche"; null passes through
     * unchanged.
     */
    private String filterDataString(@Nullable String data) {
        if (data != null) {
            data = data.replaceAll("[^\\x00-\\x7F]", "");
        }
        return data;
    }

    /**
     * Like send, but data is appended as given and must already be hex; only the command is
     * converted to ASCII hex, and both are framed with PREFIX and POSTFIX. Non-ASCII characters
     * are still filtered out of the data.
     */
    public synchronized void sendHex(@NonNull String command, @Nullable String _data, @Nullable Callback callback) {
        try {
            if (!isConnected()) {
                Log.e(TAG, "trying end send while service isnt connected.");
                return;
            }

            String data = "";
            if (_data != null) {
                data = _data;
            }
            data = filterDataString(data);

            String completeCommand = PREFIX;
            completeCommand += Helper.stringToASCIIHexString(command);
            completeCommand += data;
            completeCommand += POSTFIX;
            sendQueue.add(new CommandAndCallback(completeCommand, callback));

            if (sendQueue.size() == 1 && this.callback == null) {
                processSendQueue();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Frames command and data as ASCII hex between PREFIX and POSTFIX, unless addPrefixAndSuffix
     * is false, queues the result with its callback and starts the queue when it is idle. Null
     * data becomes an empty string, so only the command is encoded.
     */
    public synchronized void send(@NonNull String command, @Nullable String _data, @Nullable Callback callback, Boolean addPrefixAndSuffix) {
        try {
            if (!isConnected()) {
                Log.e(TAG, "trying end send while service isnt connected.");
                return;
            }

            String data = "";
            if (_data != null) {
                data = _data;
            }
            data = filterDataString(data);

            String completeCommand = "";
            // A null flag fails the unboxing here; the exception is logged and nothing is queued.
            if (addPrefixAndSuffix) {
                completeCommand += PREFIX;
            }
            completeCommand += Helper.stringToASCIIHexString(command);
            completeCommand += Helper.stringToASCIIHexString(data);
            if (addPrefixAndSuffix) {
                completeCommand += POSTFIX;
            }
            sendQueue.add(new CommandAndCallback(completeCommand, callback));

            if (sendQueue.size() == 1 && this.callback == null) {
                processSendQueue();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The framed form that every request method below uses.
     */
    public void send(@NonNull String command, @Nullable String _data, @Nullable Callback callback) {
        send(command, _data, callback, true);
    }


    /**
     * Updated by processSendQueue; keepConnectionAlive measures the idle time from it.
     */
    private Date timeOfLastSend = new Date();
    /**
     * Bound to the looper of the thread that constructs the service; every keep-alive run happens
     * there.
     */
    private Handler keepConnectionAliveHandler = new Handler();
    private int keepConnectionAliveTime = 10000; // in ms

    /**
     * Runs every ten seconds while logged in: sends SCMD_NOP only when nothing was dequeued for
     * more than ten seconds, then schedules itself again. Example: last send at 0 s, so a run at 5
     * s skips and the run at 15 s sends. Once isLoggedIn is false a run neither sends nor
     * reschedules, which ends the loop.
     */
    public void keepConnectionAlive() {
        if (isLoggedIn) {

            Date keepAliveDue = new Date(timeOfLastSend.getTime() + keepConnectionAliveTime);
            Date now = new Date();

            if (now.after(keepAliveDue)) {
                send(SCMD_NOP, "", new Callback() {
                    @Override
                    public void onAnswer(String data) {
                        // do nothing.
                    }
                });
            }

            keepConnectionAliveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    keepConnectionAlive();
                }
            }, keepConnectionAliveTime);
        }
    }

    /**
     * Listeners get the same action as when the plug ends the link, before disconnect starts.
     */
    public void announceAndDisconnect() {
        broadcastUpdate(ACTION_GATT_DISCONNECTED_BY_SIPO);
        disconnect();
    }

    SharedPreferences preferences = null;

    /**
     * Opened on first use and cached afterwards.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences("SipoStore", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Connects only when the device differs from currentDevice by equals; the same device is
     * ignored until the disconnect broadcast clears currentDevice. The runnable reads
     * currentDevice when it runs half a second later, so a second call within that time decides
     * which address is used.
     */
    public void connect(PhysicalDevice device) {
        if (currentDevice == null || !currentDevice.equals(device)) {
            currentDevice = device;

            ValueFactory.sharedInstance().setCurrentPhysicalDevice(device);

            Runnable connectNow = new Runnable() {
                @Override
                public void run() {
                    connect(currentDevice.getAddress());
                }
            };

            worker.schedule(connectNow, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Device whose password login sends; set by connect, cleared on disconnect and restored by the
     * login retry path.
     */
    PhysicalDevice currentDevice;

    /**
     * True only when the answer, turned back into ASCII hex, is exactly "06"; any longer or
     * different answer counts as failure.
     */
    private Boolean isSuccess(String data) {
        data = Helper.stringToASCIIHexString(data);
        return data.equals("06") ? true : false;
    }

    /**
     * Unlocks with the stored password, using command SCMD_UNLOCK. On an
     * answer of "06" it queues setting the plug clock and then fetching the device list. Both go
     * through the queue in that order, so the clock answer, which sets isLoggedIn, arrives before
     * the device-list answer that starts keepConnectionAlive. That method does nothing unless
     * isLoggedIn is already true.
     */
    final void login(final ObjectCallback<Boolean> callback) {
        // currentDevice must be set, as connect does, because its password is read here.
        send(SCMD_UNLOCK, currentDevice.getPassword(), new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                if (!isSuccess(data)) {
                    callback.onAnswer(false);
                    return;
                }
                Log.v(TAG, "Did set password");
                Time time = new Time();
                send(SCMD_SET_SIPO_DATETIME, time.toHexString(),
                        new PlugService.Callback() {
                            @Override
                            public void onAnswer(String data) {
                                Log.v(TAG, "did set time");
                                ValueFactory.sharedInstance().addToPairedDevices(getApplicationContext(), currentDevice);
                                isLoggedIn = true;
                            }
                        });

                getDevices(new ObjectCallback<List<Device>>() {
                    @Override
                    public void onAnswer(List<Device> devices) {

                        // The list is stored before the keep-alive starts and before the caller
                        // hears of success.
                        ValueFactory.sharedInstance().setConnectedDevices(devices, getApplicationContext());

                        // One keep-alive loop per service: the loop of an earlier login ends here.
                        keepConnectionAliveHandler.removeCallbacksAndMessages(null);
                        keepConnectionAlive();

                        callback.onAnswer(true);
                    }
                });
            }
        });
    }

    /**
     * Any answer counts: isLoggedIn is cleared, so the next keep-alive run ends the loop, and the
     * raw answer goes to the optional callback.
     */
    public void sendDisconnect(@Nullable final Callback callback) {
        send(SCMD_DISCONNECT, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                isLoggedIn = false;
                if (callback != null) {
                    callback.onAnswer(data);
                }
            }
        });
    }

    /**
     * Requests the device list with data "0000" and parses the answer with Device.toList; the list
     * reaches the callback after each entry is logged.
     */
    public void getDevices(final ObjectCallback<List<Device>> callback) {
        send(SCMD_GET_DEVICES, "0000", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                List<Device> devices = Device.toList(data);

                Device d = null;
                for (Device device : devices) {
                    Log.v(TAG, device.getName());
                    Log.v(TAG, device.getType().toHexString());
                    Log.v(TAG, device.getId().toHexString());

                    d = device;
                }

                Boolean forDebugging = false;
                if (d != null && forDebugging) {
                    // for testing
                    Device dc = new Device(new Value8("EFAF1234"), d.getType(), d.getName() + "2", d.getLinkstatus());
                    devices.add(0, dc);
                }

                callback.onAnswer(devices);
            }
        });
    }

    /**
     * Same request as getDevices, but hands over the unparsed answer.
     */
    public void getDevicesRaw(final ObjectCallback<String> callback) {
        send(SCMD_GET_DEVICES, "0000", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {

                callback.onAnswer(data);
            }
        });
    }

    /**
     * Data is the id value and the new name joined by a colon; the answer is parsed as a device
     * list, as in getDevices.
     */
    public void renameDevice(Device device, final ObjectCallback<List<Device>> callback) {
        String data = device.getId().getValue() + ":" + device.getName();
        send(SCMD_SET_DEVICE_NAME, data, new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                List<Device> devices = Device.toList(data);

                for (Device device : devices) {
                    Log.v(TAG, device.getName());
                    Log.v(TAG, device.getType().toHexString());
                    Log.v(TAG, device.getId().toHexString());
                }

                callback.onAnswer(devices);
            }
        });
    }

    /**
     * Sends only the id value; the answer is parsed as a device list, as in getDevices.
     */
    public void deleteDevice(Device device, final ObjectCallback<List<Device>> callback) {
        String data = device.getId().getValue();
        send(SCMD_DELETE_DEVICE, data, new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                List<Device> devices = Device.toList(data);

                for (Device device : devices) {
                    Log.v(TAG, device.getName());
                    Log.v(TAG, device.getType().toHexString());
                    Log.v(TAG, device.getId().toHexString());
                }

                callback.onAnswer(devices);
            }
        });
    }

    /**
     * Asks for the first index, then from its answer queues the request for the last index with
     * the same device id, so both answers arrive in order; the callback gets them as a Value8
     * pair, first then last.
     */
    public void getHistoryIndexRange(Device device, final ObjectCallback<Value8[]> callback) {
        final String commandData = device.getId().toHexString();

        send(SCMD_GET_HISTORY_FIRST_INDEX, commandData, new Callback() {
            @Override
            public void onAnswer(final String data_first) {
                send(SCMD_GET_HISTORY_LAST_INDEX, commandData, new Callback() {
                    @Override
                    public void onAnswer(String data_last) {
                        callback.onAnswer(new Value8[]{new Value8(data_first), new Value8(data_last)});
                    }
                });
            }
        });
    }

    public void cancelHistory() {
        // Drops every queued command, not only history parts. The part already sent still gets its
        // answer; if the last part was dropped, callbackFinish of getHistory is never called.
        sendQueue.clear();
    }

    /**
     * @param callbackFinish    called once, when the answer to the last part arrived
     * @param callbackProgress  called for each part of the result
     */
    public void getHistory(Device device, Integer firstIndex, Integer lastIndex, final ObjectCallback<Boolean> callbackFinish, final ObjectCallback<List<LogData>> callbackProgress) {

        List<String> datas = new ArrayList<>();
        // Count of entries between the two indices; ValueFactory decides how many parts it is
        // split into.
        Integer numData = (lastIndex - firstIndex);
        Integer numParts = ValueFactory.sharedInstance().get_history_num_parts(numData);
        Integer packageMaxSize = numData / numParts;
        // At least one, so the loop below always advances even when numData is smaller than
        // numParts.
        packageMaxSize = Math.max(packageMaxSize, 1);

        // Example: first 0, last 100 and three parts give packageMaxSize 33 and the ranges 0-32,
        // 33-65, 66-98 and 99-100, so four requests; the integer division leaves a remainder, and
        // only the final range ends at lastIndex itself.
        if (numParts > 1) {

            // the history didnt fit into the maximal package size -> split it in more then one
            // request
            for (Integer i = firstIndex; i < lastIndex; i += packageMaxSize) {
                String data = "";
                data += device.getId().toHexString();
                data += ":";
                data += new Value8(i).toHexString();
                data += ":";
                if (i + packageMaxSize < lastIndex) {
                    data += new Value8((i + packageMaxSize) - 1).toHexString();
                } else {
                    data += new Value8(lastIndex).toHexString();
                }

                datas.add(data);
            }
        } else {
            // get history all at once

            String data = "";
            data += device.getId().toHexString();
            data += ":";
            data += new Value8(firstIndex).toHexString();
            data += ":";
            data += new Value8(lastIndex).toHexString();
            datas.add(data);
        }

        // All parts are queued at once; answers come back in queue order, so the part with
        // lastSendIndex answers last and only its callback reports the finish.
        final Integer lastSendIndex = (datas.size() - 1);
        for (Integer i = 0; i <= lastSendIndex; i++) {
            final Integer sendIndex = i;
            String data = datas.get(i);

            send(SCMD_GET_HISTORY, data, new Callback() {
                @Override
                public void onAnswer(String data) {
                    List<LogData> logData = ValueFactory.parseLogData(data);
                    callbackProgress.onAnswer(logData);

                    if (sendIndex.equals(lastSendIndex)) {
                        callbackFinish.onAnswer(true);
                    }
                }
            });
        }
    }

    /**
     * Asks with data "0000" and parses every rule through ValueFactory.parseRules.
     */
    public void getRules(final ObjectCallback<List<Rule>> callback) {
        send(SCMD_GET_RULE, "0000", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                List<Rule> rules = ValueFactory.parseRules(data);
                callback.onAnswer(rules);
            }
        });
    }

    /**
     * Same request as getRules, handing over the unparsed answer.
     */
    public void getRulesRaw(final ObjectCallback<String> callback) {
        send(SCMD_GET_RULE, "0000", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    /**
     * Sets the clock, ignores that answer and reads the clock back, so the callback gets the time
     * as the plug now reports it.
     */
    public void setTime(Time time, final ObjectCallback<Time> callback) {
        send(SCMD_SET_SIPO_DATETIME, time.toHexString(),
                new PlugService.Callback() {
                    @Override
                    public void onAnswer(String data) {
                        getTime(new PlugService.ObjectCallback<Time>() {
                            @Override
                            public void onAnswer(Time newTime) {
                                callback.onAnswer(newTime);
                            }
                        });
                    }
                });
    }

    public void getAlarmDuration(final ObjectCallback<Integer> callback) {
        send(SCMD_GET_ALARM_DURATION, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // The answer text is parsed as a hex number by Helper.hexToInt.
                Integer duration = Helper.hexToInt(data);
                callback.onAnswer(duration);
            }
        });
    }

    public void setAlarmDuration(Integer duration, final ObjectCallback<Boolean> callback) {
        // The duration goes out as four hex digits from Helper.intToHex; the callback gets true
        // only on the success answer.
        send(SCMD_SET_ALARM_DURATION, Helper.intToHex(duration, 4),
                new PlugService.Callback() {
                    @Override
                    public void onAnswer(String data) {
                        callback.onAnswer(isSuccess(data));
                    }
                });
    }

    public void getTime(final ObjectCallback<Time> callback) {
        send(SCMD_GET_SIPO_DATETIME, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // Time is built directly from the answer text.
                Time time = new Time(data);
                callback.onAnswer(time);
            }
        });
    }

    /**
     * The callback gets the plug's answer text unchanged, not a parsed name.
     */
    public void setSipoName(String name, final ObjectCallback<String> callback) {
        send(SCMD_SET_SIPO_NAME, name, new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    public void getSipoName(final ObjectCallback<String> callback) {
        send(SCMD_GET_SIPO_NAME, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    public void getSipoSN(final ObjectCallback<String> callback) {
        send(SCMD_GET_SAM_SN, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    public void getSipoBranding(final ObjectCallback<String> callback) {
        send(SCMD_GET_BRANDING, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    public void setRule(@NonNull Rule rule, @Nullable final Callback callback) {
        String hexRule = rule.toHexString();
        // The caller's callback receives the unparsed answer.
        send(SCMD_SET_RULE, hexRule, callback);
    }

    /**
     * Any answer leads to a fresh getRules, so the callback gets the rule list as read after the
     * delete.
     */
    public void deleteRuleWithId(Value4 id, final ObjectCallback<List<Rule>> callback) {
        String positionHex = id.toHexString();

        send(SCMD_DELETE_RULE, positionHex, new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                getRules(callback);
            }
        });
    }

    public void setSipoMode(Value1 newMode, final ObjectCallback<Boolean> callback) {
        // The mode goes out as the hex of the Value1; true only on the success answer.
        send(SCMD_SET_SIPO_MODE, newMode.toHexString(), new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(isSuccess(data));
            }
        });
    }

    public void getSipoFwVersion(final ObjectCallback<String> callback) {
        send(SCMD_GET_SIPO_FW_VERSION, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    public void getSipoHwVersion(final ObjectCallback<String> callback) {
        send(SCMD_GET_SIPO_HW_VERSION, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(data);
            }
        });
    }

    /**
     * Reported after each accepted chunk: bytesSend is the chunk offset plus the chunk size, which
     * for a short last chunk can exceed bytesToSend.
     */
    public class FirmwareUpdateProgress {
        long bytesSend;
        long bytesToSend;

        FirmwareUpdateProgress(long _bytesSend, long _bytesToSend) {
            bytesSend = _bytesSend;
            bytesToSend = _bytesToSend;
        }
    }

    /**
     * Running total of accepted firmware chunk sizes, only logged; it is not reset between
     * updates.
     */
    int firmwareBytesSend = 0;

    /**
     * Announces the file size with SCMD_UPDATE_SAM. Only after an answer of "06" is the file read
     * again from the start in chunks of up to 128 bytes, each queued by sendRaw. addToQueue then
     * cuts every chunk into 20-byte writes: 128 bytes gives six writes of 20 and one of 8. The
     * next chunk goes out only after the previous one is answered. callbackFinish gets true once
     * the last chunk is answered, and false when the file can't be read or the plug refuses.
     */
    public void sendFirmwareUpdate(final String file, final ObjectCallback<Boolean> callbackFinish, final ObjectCallback<FirmwareUpdateProgress> callbackProgress) {
        // Shadows the field of the same name inside this method and its callbacks; it is the size
        // of one sendRaw call.
        final int maxLength = 128;
        FileInputStream in = null;
        try {
            Log.e(TAG, "Beginning firmware upload " + file);

            in = new FileInputStream(file);
            final long bytes = in.getChannel().size();
            in.close();


            // The file size is cast to int before Value8 encodes it.
            send(SCMD_UPDATE_SAM, new Value8((int) bytes).toHexString(), new Callback() {
                @Override
                public void onAnswer(String data) {
                    if (isSuccess(data)) {
                        long bytesRemaining = bytes;
                        try {
                            FileInputStream in = new FileInputStream(file);

                            // Fixed for the whole loop, so every chunk is counted as this many
                            // bytes, even a short last one. Example with 300 bytes: chunks of 128,
                            // 128 and 44 at offsets 0, 128 and 256 report 128, 256 and 384, and
                            // 384 >= 300 finishes.
                            int byteCount = Math.min((int) bytesRemaining, maxLength);
                            byte[] buffer = new byte[byteCount];
                            int byteOffset = 0;// global offset
                            int read = in.read(buffer);
                            int index = 0;

                            // Every chunk is queued in this loop at once; they go out one by one
                            // as answers arrive.
                            while (read != -1) {

                                byte[] bufferToSend;
                                final int sendNumber = index + 1;
                                Log.v(TAG, "SendNumber: " + sendNumber);
                                index++;

                                bufferToSend = Arrays.copyOf(buffer, buffer.length);
                                // A short read sends only the bytes actually read.
                                if (read < maxLength) {
                                    bufferToSend = Arrays.copyOfRange(buffer, 0, read);
                                }

                                // Copied per chunk because the callback needs this chunk's offset,
                                // not the value the loop ends with.
                                final int _byteOffset = byteOffset;

                                Log.v(TAG, "Filling send buffer : " + (_byteOffset + byteCount));

                                sendRaw(bufferToSend, new Callback() {
                                    @Override
                                    public void onAnswer(String data) {
                                        if (isSuccess(data)) {
                                            firmwareBytesSend += byteCount;

                                            Log.v(TAG, "SendNumber: " + sendNumber);
                                            Log.v(TAG, "Firmwareupdate did send " + byteCount + " bytes.");
                                            Log.v(TAG, "Firmwareupdate did send " + firmwareBytesSend + " bytes total.");
                                            Log.v(TAG, "Firmwareupdate will send " + bytes + " bytes total.");

                                            callbackProgress.onAnswer(new FirmwareUpdateProgress(_byteOffset + byteCount, bytes));
                                            if ((_byteOffset + byteCount) >= bytes) {
                                                callbackFinish.onAnswer(true);
                                            }
                                        } else {
                                            Log.v(TAG, "Error Firmwareupdate did send bytes : " + (_byteOffset + byteCount));
                                            // The update failed: the chunks still queued are dropped.
                                            sendQueue.clear();
                                            callbackFinish.onAnswer(false);
                                        }
                                    }
                                });


                                byteOffset += byteCount;
                                bytesRemaining -= byteCount;

                                read = in.read(buffer);
                            }
                            in.close();

                        } catch (Exception e) {
                            // A read error after some chunks were queued still reports false; the
                            // chunks already queued stay in sendQueue.
                            e.printStackTrace();
                            callbackFinish.onAnswer(false);
                        }
                    } else {
                        callbackFinish.onAnswer(false);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            // Opening or sizing the file failed before anything was sent.
            e.printStackTrace();
            callbackFinish.onAnswer(false);
        } catch (IOException e) {
            e.printStackTrace();
            callbackFinish.onAnswer(false);
        }
    }

    public void getSipoMode(final ObjectCallback<Value1> callback) {
        send(SCMD_GET_SIPO_MODE, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // Value1 is built from the answer text.
                Value1 value = new Value1(data);
                callback.onAnswer(value);
            }
        });
    }

    public void getRelaisValue(final ObjectCallback<Value1> callback) {
        send(SCMD_GET_RELAIS, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // Value1 is built from the answer text of the relais query.
                Value1 value = new Value1(data);
                callback.onAnswer(value);
            }
        });
    }

    public void setRelaisValue(RelaisValue value, final ObjectCallback<Boolean> callback) {
        // Sends the Value1 hex of the chosen RelaisValue; true only on the success answer.
        send(SCMD_SET_RELAIS, value.toHexString(), new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                callback.onAnswer(isSuccess(data));
            }
        });
    }

    public void isMeteringAvaiable(final ObjectCallback<Boolean> callback) {
        // send turns the null data into an empty string; only the exact answer "1" counts as
        // available.
        send(SCMD_GET_METERING_STATUS, null, new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                if ("1".equals(data)) {
                    callback.onAnswer(true);
                } else {
                    callback.onAnswer(false);
                }
            }
        });
    }

    public void getMeteringPower(final ObjectCallback<MeteringPower> callback) {
        send(SCMD_GET_METERING_POWER, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // MeteringPower parses the answer text itself.
                MeteringPower power = new MeteringPower(data);
                callback.onAnswer(power);
            }
        });
    }

    public void getMeteringEnergy(final ObjectCallback<MeteringEnergy> callback) {
        send(SCMD_GET_METERING_ENERGY, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // MeteringEnergy parses the answer text itself.
                MeteringEnergy energy = new MeteringEnergy(data);
                callback.onAnswer(energy);
            }
        });
    }

    public void factoryReset(final ObjectCallback<Boolean> callback) {
        send(SCMD_FACTORY_RESET, "", new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
                // True only when the answer passes isSuccess.
                callback.onAnswer(isSuccess(data));
            }
        });
    }
}
