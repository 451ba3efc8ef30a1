/*
 * Drives one BLE Wi-Fi provisioning exchange with a device as a step machine keyed by the field
 * step. Notifications come in through onDataReceived. Data from the B003 characteristic goes to
 * onReceiveData, which answers each ack or command by building the next packet with buildPacket
 * and sending it through writePacket, split to the MTU when needed. Data from B006 goes to
 * onReceiveModelLog, which reassembles module log chunks. The usual order is connect confirm,
 * connect reply, SSID, password, an optional device info packet, then a search phase in which a
 * SearchTask is scheduled and the device's search reply, possibly spread over several
 * notifications, is parsed and handed to BleConfigManager. setConfigInfo must supply credentials
 * before the SSID step, and reset returns the step and the third-model flags to their start.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BleConfigSession {

    private static final String TAG = "BleConfigSession";

    /**
     * Sixteen-bit short IDs of the GATT service and characteristics. The getters expand them with
     * toFullUuid, so A00A becomes 0000A00A-0000-1000-8000-00805f9b34fb.
     */
    private final String serviceShortId = "A00A";
    private final String writeShortId = "B002";
    private final String notifyShortId = "B003";
    private final String readShortId = "B006";

    /**
     * Step values double as packet type codes for buildPacket, and their numeric order matters.
     * retryConfig compares step against STEP_PASSWORD or STEP_DEVICE_INFO, and connection-status
     * reports are forwarded only once step is above STEP_PASSWORD.
     */
    private final int STEP_IDLE = 0;
    private final int STEP_CONNECT_CONFIRM = 1;
    private final int STEP_CONNECT_REPLY = 2;
    private final int STEP_SSID = 3;
    private final int STEP_PASSWORD = 4;
    private final int STEP_DEVICE_INFO = 5;
    private final int STEP_QUERY = 6;
    final int STEP_SEARCH = 7;
    private final int STEP_SEARCH_ACK = 8;
    private final int STEP_CONN_STATUS = 9;
    /**
     * Type code for the module log request. buildPacket turns it into command byte 0x0a, while
     * incoming log headers are checked against this value itself.
     */
    private final int CMD_MODEL_LOG = 26;
    private final int STEP_LOG_TRANSFER = 10;

    /**
     * Current protocol step. reset sets it to -1, below every constant, so retryConfig treats that
     * state like any early step and restarts.
     */
    private int step;
    /**
     * Taken from bytes 3 and 4 of the connect confirm; configType 1 enables the third-party model
     * handling.
     */
    private byte configType;
    private byte encryptType;

    /**
     * Five-character model read from bytes 5 to 9 of the connect confirm. thirdModelReceived marks
     * that it was present and switches the flow to send a device info packet after the password.
     */
    private String thirdModel;
    private boolean thirdModelReceived = false;

    private final int SHORT_UUID_LEN = 4;
    private final int FULL_UUID_LEN = 8;
    private final String UUID_PREFIX_16 = "0000";
    private final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private final int HEADER_LEN_A = 17;
    private final int HEADER_LEN_B = 19;

    /**
     * Credentials stored by setConfigInfo and encoded only when their packet is built, so a change
     * takes effect on the next SSID or password packet.
     */
    private String ssid;
    private String password;
    /**
     * Model and PIN supplied through sendDeviceModelInfo. They are needed to build the device info
     * packet; without them buildPacket reports CONFIG_FAIL.
     */
    private DeviceModelInfo deviceModelInfo;
    /**
     * Model, timestamp and flags encoded into search packets. Its timestamp is copied into the
     * parsed search reply.
     */
    private SearchRequest searchRequest = new SearchRequest();

    /**
     * Model used to fill the search request in sendDeviceSearch. setConfigInfo leaves it unset
     * when the third-party model is in use, and sendDeviceModelInfo fills it later.
     */
    private String deviceModel;

    /**
     * Single-thread executor running the periodic SearchTask. It is shut down and dropped once a
     * search reply is parsed, on reset, and before a new search is scheduled.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private final int PACKET_LEN_A = 12;
    private final int PACKET_LEN_B = 18;

    /**
     * Reassembly state for a search reply that does not fit in one notification. The buffer is
     * sized from the reply's length byte, receivedLength counts the bytes stored so far, and
     * lastSequence is the sequence byte of the last accepted continuation.
     */
    private byte[] receiveBuffer;
    private int receivedLength;
    private int lastSequence;

    /**
     * When true, a connect confirm with config type 1 must report a third-party model, or
     * DEVICE_MODEL_ERROR is sent.
     */
    private boolean useThirdPartyModel = false;

    /**
     * Last payload byte of a long enough connect confirm. The value 1 makes the ack to the connect
     * reply skip the SSID and password steps and go straight to success and search.
     */
    private byte gotSsid;

    /**
     * Module log reassembly state. The header chunk gives the total length, each chunk's payload
     * length is added to logCurrentLength, and chunks are keyed by their index byte, with the
     * header chunk at 0.
     */
    private int logTotalLength = 0;
    private int logCurrentLength = 0;
    private HashMap<Integer, String> logChunks = new HashMap<>();

    public BleConfigSession() {
    }

    /**
     * Decodes a complete search reply laid out as marker, command, length, id length, id, model
     * length, model, three bytes not read here, key length and key. With id length 3 and model
     * length 2, the id sits at 4 to 6, the model length at 7, the model at 8 and 9, the key length
     * at 13, and the key starts at 14. Each length is checked before use; a failed check only logs
     * and returns, leaving the search executor running.
     */
    private void parseDeviceInfo(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        byte len = bytes[2];
        if (bytes.length < len + 3) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        byte idLen = bytes[3];
        int modelLenIndex = idLen + 4;
        if (idLen < 0 || modelLenIndex >= bytes.length) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        byte modelLen = bytes[modelLenIndex];
        int keyLenIndex = idLen + modelLen + 8;
        if (modelLen < 0 || keyLenIndex >= bytes.length) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        byte keyLen = bytes[keyLenIndex];
        if (keyLen < 0 || bytes.length < keyLenIndex + 1 + keyLen) {
            Logger.debug(TAG, "包长度错误");
            return;
        }

        // A valid reply ends the periodic search before the result is reported.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        String deviceId = new String(bytes, 4, idLen);  //deviceId
        String model = new String(bytes, idLen + 5, modelLen);
        byte[] keyBytes = new byte[keyLen];
        System.arraycopy(bytes, idLen + modelLen + 9, keyBytes, 0, keyLen);
        // The key bytes pass through KeyEncoder before being stored on the result.
        String key = KeyEncoder.encode(keyBytes);
        DeviceSearchRspInfo deviceSearchRspInfo = new DeviceSearchRspInfo();
        deviceSearchRspInfo.setDeviceId(deviceId);
        deviceSearchRspInfo.setDeviceModel(model);
        deviceSearchRspInfo.setKey(key);
        deviceSearchRspInfo.setTimestamp(searchRequest.getTimestamp());
        Logger.debug(TAG, "接收到的设备信息 ： " + deviceSearchRspInfo.toString());
        // Reports the device and stops the configuration, then clears the reassembly state so a
        // later reply starts fresh.
        BleConfigManager.instance().onReceiveDeviceInfo(deviceSearchRspInfo);
        BleConfigManager.instance().stopConfig();
        receiveBuffer = null;
        lastSequence = 0;
        receivedLength = 0;
    }

    /**
     * Requests module logs with a bare 0x0a command. The log data comes back on the read
     * characteristic and is handled by onReceiveModelLog.
     */
    private boolean sendModelLogCommand() {
        //发送获取模块日志的指令
        byte[] command = buildPacket(CMD_MODEL_LOG);
        return BleConfigManager.instance().sendReceiveModelLogData(command);
    }

    /**
     * Enters the search phase. It fills the search request with flags 0, the current time in whole
     * seconds and the known model. It then replaces any running executor with a new one that runs
     * SearchTask after 100 ms and every second after that. No search packet is written directly
     * here.
     */
    private void sendDeviceSearch() {
        Logger.debug(TAG, "sendDeviceSearch : ");
        step = STEP_SEARCH;
        searchRequest.setFlags((short) 0);
        searchRequest.setTimestamp((int) (System.currentTimeMillis() / 1000));
        if (deviceModel != null) {
            searchRequest.setDeviceModel(deviceModel);
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new SearchTask(this), 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public String getServiceUuid() {
        return toFullUuid(serviceShortId);
    }

    public String getWriteUuid() {
        return toFullUuid(writeShortId);
    }

    public String getReadUuid() {
        return toFullUuid(readShortId);
    }

    public String getNotifyUuid() {
        return toFullUuid(notifyShortId);
    }

    /**
     * Stops the search executor and clears the step, third-model and SSID flags so the next
     * connect confirm starts a new exchange. Credentials, deviceModel and the reassembly buffer
     * are kept.
     */
    public void reset() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (searchRequest != null) {
            searchRequest.reset();
        }
        step = -1;
        thirdModelReceived = false;
        deviceModelInfo = null;
        useThirdPartyModel = false;
        gotSsid = 0;

    }

    /**
     * Restarts the configuration only while step is below the last credential step of the current
     * flow: STEP_DEVICE_INFO when a third-party model was received, STEP_PASSWORD otherwise. A
     * failed SSID write at step 3 in the plain flow restarts. Because step is set before
     * writePacket runs, a failed password write at step 4 does not.
     */
    public void retryConfig() {
        if (thirdModelReceived) {
            if (step < STEP_DEVICE_INFO) {
                BleConfigManager.instance().reStartConfig();
            }
        } else {
            if (step < STEP_PASSWORD) {
                BleConfigManager.instance().reStartConfig();
            }
        }
    }

    /**
     * Adds one continuation notification to receiveBuffer. Byte 0 is a sequence number that must
     * be exactly one above the last accepted one, and the remaining bytes are appended only if
     * they fit; other packets are dropped silently. Once the buffer is full it is parsed. With a
     * 30-byte buffer, a first packet of 20 bytes plus a continuation of 11 bytes (sequence 1 and
     * 10 data bytes) complete it.
     */
    private void appendPacketData(byte[] bytes) {
        if (receiveBuffer == null) {
            return;
        }
        if (bytes != null && bytes.length > 1) {
            byte sequence = bytes[0];
            if (sequence == (lastSequence + 1) && (receiveBuffer.length >= (receivedLength + bytes.length - 1))) {
                lastSequence = sequence;
                System.arraycopy(bytes, 1, receiveBuffer, receivedLength, bytes.length - 1);
                receivedLength += bytes.length - 1;
            }
        }
        if (receivedLength >= receiveBuffer.length) {
            parseDeviceInfo(receiveBuffer);
        }
    }

    /**
     * Stores credentials and model before the exchange. With useThirdPartyModel set, the model
     * goes only into the search request, and deviceModel stays unchanged until
     * sendDeviceModelInfo.
     */
    public void setConfigInfo(String ssid, String pwd, String model, boolean useThirdPartyModel) {
        Logger.debug(TAG, "ssid, setConfigInfo deviceModel: " + ssid + "," + model + "," + useThirdPartyModel);
        this.ssid = ssid;
        this.password = pwd;
        this.searchRequest.setDeviceModel(model);
        this.useThirdPartyModel = useThirdPartyModel;
        if (!useThirdPartyModel) {
            this.deviceModel = model;
        }

    }

    /**
     * Reassembles module log text from read-characteristic data. A chunk whose first byte is 0 is
     * a header: byte 1 must equal CMD_MODEL_LOG, byte 2 is the total length, and the rest is chunk
     * 0; a header clears any earlier chunks. Any other first byte is the chunk index, and the rest
     * is its text. For a total of 30, a 20-byte header adds 17 and a 14-byte chunk 1 adds 13,
     * reaching 30 and triggering assembly.
     */
    public void onReceiveModelLog(byte[] logData) {
        if (logData == null || logData.length <= 0) {
            return;
        }
        byte type = logData[0];
        if (type == 0) {
            if (logData.length < 3) {
                Logger.error(TAG, "接收到的模块日志数据错误");
                return;
            }
            byte cmd = logData[1];
            if (cmd != CMD_MODEL_LOG) {
                Logger.error(TAG, "接收到的模块日志指令类型错误");
                return;
            }
            byte totalLength = logData[2];
            // Masked with 0xff so totals from 128 to 255 stay positive.
            logTotalLength = totalLength & 0xff;
            logCurrentLength = logData.length - 3;
            logChunks.clear();
            logChunks.put(0, new String(logData, 3, logData.length - 3, Charset.forName("utf-8")));
            Logger.debug(TAG, "接收到的模块日志总长度 ： " + logTotalLength);
        } else {
            logCurrentLength = logCurrentLength + (logData.length - 1);
            logChunks.put((int) type, new String(logData, 1, logData.length - 1, Charset.forName("utf-8")));
        }
        // Nothing is assembled until a header has set a nonzero total.
        if (logTotalLength > 0 && logTotalLength <= logCurrentLength) {
            int size = logChunks.size();
            StringBuilder builder = new StringBuilder();
            // Chunks are joined in index order from 0 to one less than the number stored, each
            // decoded separately as UTF-8.
            for (int i = 0; i < size; i++) {
                Logger.debug(TAG, "mModelLogDataMap i ： " + logChunks.get(i));
                builder.append(logChunks.get(i));
            }
            builder.append("\r\n");
            String log = builder.toString();
            Logger.debug(TAG, "接收到的模块日志 ： " + log);
            ModelLogRecorder.instance().record(log);
            logChunks.clear();
            logTotalLength = 0;
            // With the total at 0 and the current length at -1, no further assembly happens until
            // the next header resets both.
            logCurrentLength = -1;
        } else {
            Logger.debug(TAG, "接收到的模块日志总长度,当前长度 ： " + logTotalLength + "," + logCurrentLength);
        }
    }

    /**
     * Sends a packet in one write when it fits the MTU reported by the manager, calling
     * retryConfig if that write returns false. Longer packets are split with splitPackets and
     * written as a list whose outcome is not checked here.
     */
    public void writePacket(byte[] packet) {
        // buildPacket returns null after reporting CONFIG_FAIL (empty SSID, missing model info)
        if (packet == null) {
            return;
        }
        int mtu = BleConfigManager.instance().getMtuSize();
        if (packet.length <= mtu) {
            boolean result = BleConfigManager.instance().writeData(packet);
            if (!result) {
                this.retryConfig();
            }
        } else {
            List<byte[]> packets = this.splitPackets(packet, mtu);
            BleConfigManager.instance().writeData(packets);
        }
    }

    /**
     * During the search phase with a reply partly received, each notification is treated as a
     * continuation. Otherwise byte 1 is the command and byte 2 the payload length, and anything
     * under 3 bytes reports CONFIG_FAIL.
     */
    public void onReceiveData(byte[] bytes) {
        if (bytes == null) {
            Logger.debug(TAG, "onReceiveData 数据为空");
            return;
        }
        Logger.debug(TAG, "parseData data : " + HexUtil.toHexString(bytes));
        if (step == STEP_SEARCH && receiveBuffer != null) {
            appendPacketData(bytes);
        } else {
            if (bytes.length < 3) {
                Logger.debug(TAG, "onReceiveData 数据长度错误 : " + bytes.length);
                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                return;
            }
            byte cmd = bytes[1];
            switch (cmd) {
                case 0x00:
                    Logger.debug(TAG, "接收到 ack");
                    // The ack's meaning depends on the step just sent. Each branch sets the next
                    // step before writing its packet, so the following ack is matched to it.
                    if (step == STEP_CONNECT_REPLY) {
                        // The log request goes out on every ack to the connect reply, before the
                        // flow branches.
                        sendModelLogCommand();
                        if (gotSsid == 1) {
                            BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                            // 配置完成后，检查设备是否在线
                            sendDeviceSearch();
                        } else if (thirdModelReceived) {
                            // No packet is written on this branch. sendDeviceModelInfo later sets
                            // step to STEP_SSID and writes the SSID packet.
                            Logger.debug(TAG, "调用getDeviceModelInfoByThirdModel");
                            BleConfigManager.instance().getDeviceModelInfoByThirdModel(thirdModel);
                        } else {
                            Logger.debug(TAG, "发送ssid");
                            step = STEP_SSID;
                            writePacket(buildPacket(STEP_SSID));
                        }
                    } else if (step == STEP_SSID) {
                        Logger.debug(TAG, "发送pwd");
                        step = STEP_PASSWORD;
                        writePacket(buildPacket(STEP_PASSWORD));
                    } else if (step == STEP_PASSWORD) {
                        // In the third-party flow, the password ack leads to the device info
                        // packet instead of success.
                        if (thirdModelReceived) {
                            Logger.debug(TAG, "发送设备信息包");
                            step = STEP_DEVICE_INFO;
                            writePacket(buildPacket(STEP_DEVICE_INFO));
                        } else {
                            // 配置完成后，检查设备是否在线
                            Logger.debug(TAG, "发送数据完成");
                            BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                            sendDeviceSearch();
                        }
                    } else if (step == STEP_DEVICE_INFO) {
                        Logger.debug(TAG, "发送数据完成");
                        // 配置完成后，检查设备是否在线
                        BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                        sendDeviceSearch();
                    }
                    break;

                case 0x01:
                    Logger.debug(TAG, "接收到 连接确认包，发送连接确认回复");
                    // In the connect confirm, bytes 3 and 4 are the config and encryption types.
                    // Bytes 5 to 9 hold a third-party model, counted as present if any of those
                    // five bytes is nonzero. When the declared length is at least 8, the last
                    // payload byte, at index len + 2, is the SSID flag; for len 8 in an 11-byte
                    // packet, that is bytes[10].
                    int len = bytes[2];
                    if (len >= 2 && bytes.length >= 5) {
                        configType = bytes[3];
                        encryptType = bytes[4];
                        StringBuilder thirdModelBuilder = new StringBuilder();
                        boolean hasThirdModel = false;
                        if (len >= 7 && bytes.length >= 10) {
                            int index;
                            for (index = 0; index < 5; index++) {
                                if (bytes[5 + index] != 0) {
                                    hasThirdModel = true;
                                    break;
                                }
                            }
                            if (hasThirdModel) {
                                for (index = 0; index < 5; index++) {
                                    // Each byte is cast straight to a char, so the model is read
                                    // as single-byte characters, zero bytes included.
                                    char c = (char) bytes[5 + index];
                                    thirdModelBuilder.append(c);
                                }
                            }
                            if (len >= 8 && len + 3 - 1 < bytes.length) {
                                gotSsid = bytes[len + 3 - 1];
                            }
                        }
                        Logger.debug(TAG, "配置类型，加密类型，第三方型号, mGotSsid：" + configType + "," + encryptType + "," + thirdModelBuilder.toString() + "," + gotSsid);
                        // With config type 1 and no model reported, a session expecting a
                        // third-party model reports DEVICE_MODEL_ERROR and returns without sending
                        // the connect reply.
                        if (configType == 1) {
                            if (hasThirdModel) {
                                thirdModelReceived = true;
                                thirdModel = thirdModelBuilder.toString();
                            } else if (this.useThirdPartyModel) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR);
                                return;
                            }
                        }
                        if (configType == 1 && hasThirdModel) {
                            thirdModelReceived = true;
                            thirdModel = thirdModelBuilder.toString();
                        }
                    }
                    // The connect reply is sent even when the payload was too short to read the
                    // config fields, which then keep their earlier values.
                    step = STEP_CONNECT_REPLY;
                    writePacket(buildPacket(STEP_CONNECT_REPLY));
                    break;

                case 0x08:
                    Logger.debug(TAG, "接收到 设备发现回复");
                    // A search reply longer than one notification starts reassembly: the buffer is
                    // sized to the declared payload plus the 3 header bytes and holds this first
                    // packet. The check at the top of this method then routes later notifications
                    // to appendPacketData. A reply that arrives whole is parsed at once.
                    if (step == STEP_SEARCH) {
                        int dataLen = bytes[2];
                        if (bytes.length < dataLen + 3) {
                            receiveBuffer = new byte[dataLen + 3];
                            lastSequence = 0;
                            receivedLength = bytes.length;
                            System.arraycopy(bytes, 0, receiveBuffer, 0, bytes.length);
                        } else {
                            parseDeviceInfo(bytes);
                        }
                    }
                    break;

                case 0x09:
                    // Connection status needs a payload of at least one byte. Statuses 0, 1 and 2
                    // are forwarded only after the password step; other values are only logged.
                    if (bytes[2] >= 1 && bytes.length >= 4) {
                        byte status = bytes[3];
                        Logger.debug(TAG, "接收到 设备连接状态 : " + status);
                        if (step > STEP_PASSWORD) {
                            if (status == 0) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONNING_WIFI);
                            } else if (status == 1) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONNING_SERVER);
                            } else if (status == 2) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS);
                            }
                        }
                    }
                    break;
                case 0x0a:
                    Logger.debug(TAG, "模块已接收到传输日志的指令");
                    break;
            }
        }
    }


    /**
     * 通知数据按特征值分发：B003 为配网数据，B006 为模组日志
     */
    public void onDataReceived(String uuid, byte[] bytes) {
        // Comparison ignores case, so UUID strings in either case match.
        if (getNotifyUuid().equalsIgnoreCase(uuid)) {
            onReceiveData(bytes);
        } else if (getReadUuid().equalsIgnoreCase(uuid)) {
            onReceiveModelLog(bytes);
        }
    }

    /**
     * 配网信息已发送完成（CONFIG_SUCCESS 之后进入设备搜索）
     */
    public boolean isConfigEnd() {
        return step == STEP_SEARCH;
    }

    /**
     * Writes the empty 0x06 query packet without changing step.
     */
    public void sendQuery() {
        writePacket(buildPacket(STEP_QUERY));
    }

    /**
     * Reverses the order of two-character pairs, turning A1B2C3 into C3B2A1, so an address can be
     * matched in either byte order. Empty or null input gives null.
     */
    private String reverseHexPairs(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = input.length() - 1; i >= 0; i -= 2) {
            sb.append(input.charAt(i - 1));
            sb.append(input.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Builds a packet as 0x80, a command byte and a payload length byte, followed by the payload.
     * It returns null for codes it does not handle and for cases whose data is missing.
     */
    public byte[] buildPacket(int type) {
        byte[] data = null;
        byte subDataLen;
        switch (type) {
            case STEP_CONNECT_REPLY: // 2
                data = new byte[4];
                data[0] = (byte) 0x80;
                data[1] = 0x02;
                data[2] = 0x01;
                int packSize = BleConfigManager.instance().getMtuSize();
                // The MTU is sent as one byte, so only its low 8 bits reach the device.
                data[3] = (byte) packSize;
                break;

            case STEP_SSID: // 3
                byte[] retData;
                if (!TextUtils.isEmpty(ssid)) {
                    try {
                        Logger.debug(TAG, "createData mSSID  : " + ssid);
                        retData = ssid.getBytes("utf-8");
                    } catch (Exception exception) {
                        Logger.error(TAG, "createData PT_SSID_DATA error : " + exception.getMessage());
                        retData = ssid.getBytes();
                    }
                    int totalLen = retData.length + 3;
                    data = new byte[totalLen];
                    data[0] = (byte) 0x80;
                    data[1] = 0x03;
                    data[2] = (byte) retData.length;
                    System.arraycopy(retData, 0, data, 3, retData.length);
                    Logger.debug(TAG, "createData mSSID retData : " + HexUtil.toHexString(data));
                } else {
                    Logger.debug(TAG, "createData ssid 为空");
                    BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;
            case STEP_PASSWORD: // 4
                if (!TextUtils.isEmpty(password)) {
                    try {
                        retData = password.getBytes("utf-8");
                    } catch (Exception exception) {
                        Logger.error(TAG, "createData PT_PSW_DATA error : " + exception.getMessage());
                        retData = password.getBytes();
                    }
                    subDataLen = (byte) retData.length;
                    data = new byte[retData.length + 3];
                    data[0] = (byte) 0x80;
                    data[1] = 0x04;
                    data[2] = subDataLen;
                    System.arraycopy(retData, 0, data, 3, retData.length);
                    Logger.debug(TAG, "createData pd retData length : " + data.length);
                } else {
                    // An empty password is still sent, as a packet with payload length zero.
                    data = new byte[3];
                    data[0] = (byte) 0x80;
                    data[1] = 0x04;
                    data[2] = 0;
                }
                break;
            case CMD_MODEL_LOG:
                data = new byte[3];
                data[0] = (byte) 0x80;
                data[1] = 0x0a;
                data[2] = 0;
                break;
            case STEP_DEVICE_INFO:  // 5
                if (deviceModelInfo != null) {
                    String deviceModel = deviceModelInfo.getDeviceModel();
                    String devicePin = deviceModelInfo.getDevicePin();
                    if (!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(devicePin)) {
                        // Model and PIN are placed back to back with no separator. Lengths come
                        // from String.length() and bytes from the default charset.
                        subDataLen = (byte) (deviceModel.length() + devicePin.length());
                        data = new byte[deviceModel.length() + devicePin.length() + 3];
                        data[0] = (byte) 0x80;
                        data[1] = 0x05;
                        data[2] = subDataLen;
                        System.arraycopy(deviceModel.getBytes(), 0, data, 3, deviceModel.length());
                        System.arraycopy(devicePin.getBytes(), 0, data, 3 + deviceModel.length(), devicePin.length());
                    } else {
                        Logger.debug(TAG, "deviceModel 或者 devicePin为空");
                        BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                    }
                } else {
                    Logger.debug(TAG, "mDeviceModelInfo为空");
                    BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;
            case STEP_QUERY: // 6
                data = new byte[3];
                data[0] = (byte) 0x80;
                data[1] = 0x06;
                data[2] = 0;
                break;
            case STEP_SEARCH: // 7
                if (searchRequest != null) {
                    String model = searchRequest.getDeviceModel();
                    int timestamp = searchRequest.getTimestamp();
                    short flags = searchRequest.getFlags();
                    int len;
                    // For model AB12, len is 11 and the packet is 14 bytes, with the model at 4 to
                    // 7, the timestamp from HexUtil.intToBytes at 8 to 11, and the flags high byte
                    // first at 12 and 13. With no model, len is 7 and byte 3 is 0.
                    if (!TextUtils.isEmpty(model)) {
                        // model length byte + model + 4-byte timestamp + 2-byte flags
                        len = model.length() + 1 + 4 + 2;
                    } else {
                        len = 4 + 3;
                    }
                    data = new byte[len + 3];
                    data[0] = (byte) 0x80;
                    data[1] = 0x07;
                    data[2] = (byte) len;
                    Logger.debug(TAG, "发送搜索 deviceModel: " + model);
                    if (!TextUtils.isEmpty(model)) {
                        data[3] = (byte) model.length();
                        System.arraycopy(model.getBytes(), 0, data, 4, model.length());
                        System.arraycopy(HexUtil.intToBytes(timestamp), 0, data, 4 + model.length(), 4);
                        data[4 + model.length() + 4] = (byte) ((flags >> 8) & 0xff);
                        data[4 + model.length() + 5] = (byte) (flags & 0xff);
                    } else {
                        data[3] = 0;
                        System.arraycopy(HexUtil.intToBytes(timestamp), 0, data, 4, 4);
                        data[4 + 4] = (byte) ((flags >> 8) & 0xff);
                        data[4 + 5] = (byte) (flags & 0xff);
                    }

                }

                break;
        }
        return data;
    }

    /**
     * Resumes the third-party flow. It stores model and PIN for the device info packet, uses the
     * model for later searches, and starts the SSID step.
     */
    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        Logger.debug(TAG, "sendDeviceModelInfo 发送ssid");
        this.deviceModel = deviceModelInfo.getDeviceModel();
        searchRequest.setDeviceModel(deviceModelInfo.getDeviceModel());
        this.deviceModelInfo = deviceModelInfo;
        step = STEP_SSID;
        writePacket(buildPacket(STEP_SSID));
    }

    /**
     * Replaces the search request, so a later parsed reply carries this request's timestamp. It
     * then sets the search step and writes one search packet.
     */
    public void sendSearchRequest(final SearchRequest searchRequest) {
        Logger.debug(TAG, "发送设备搜索 : " + searchRequest.getDeviceModel() + "," + searchRequest.getTimestamp());
        this.searchRequest = searchRequest;
        step = STEP_SEARCH;
        writePacket(buildPacket(STEP_SEARCH));
    }

    /**
     * Expands a 4- or 8-hex-digit ID onto the Bluetooth base UUID, padding a 4-digit ID with 0000
     * first. Any other length, or null, gives an empty string.
     */
    public String toFullUuid(String shortUuid) {
        if (shortUuid == null) {
            return "";
        }
        if (shortUuid.length() == SHORT_UUID_LEN) {
            return UUID_PREFIX_16 + shortUuid + BASE_UUID_SUFFIX;
        }
        if (shortUuid.length() == FULL_UUID_LEN) {
            return shortUuid + BASE_UUID_SUFFIX;
        }
        return "";
    }

    /**
     * The first fragment is the first mtu bytes unchanged, header included; each later fragment
     * carries a serial byte and up to mtu - 1 bytes. For mtu 20 and a 50-byte packet, that gives
     * bytes 0 to 19, then serial 1 with bytes 20 to 38, then serial 2 with bytes 39 to 49.
     */
    private List<byte[]> splitPackets(byte[] bytes, int mtu) {
        List<byte[]> result = new ArrayList<>();
        byte[] data = new byte[mtu];
        System.arraycopy(bytes, 0, data, 0, mtu);
        result.add(data);

        for (int index = mtu; index < bytes.length; index = mtu - 1 + index) {
            byte[] packet = this.makeSubPacket(bytes, index, (index - 1) / (mtu - 1), mtu - 1);
            result.add(packet);
        }
        return result;
    }

    /**
     * Copies at most maxPacketLen bytes from start behind a serial byte, fewer for the tail.
     * Serial numbers above 31 are not encoded and return null.
     */
    private byte[] makeSubPacket(byte[] input, int start, int serialNum , int maxPacketLen) {
        if (serialNum > 31) {
            Logger.debug(TAG, "子包序号超出 ：" + serialNum);
            return null;
        }
        int newLen = maxPacketLen;
        if ((input.length - start) < maxPacketLen) {
            newLen = input.length - start;
        }
        newLen += 1;
        byte[] result = new byte[newLen];
        result[0] = (byte) serialNum;
        System.arraycopy(input, start, result, 1, result.length - 1);
        return result;
    }

    /**
     * Looks up the given address in an advertising record, in either byte order, and returns as
     * spaceless hex the 6 bytes found 12 bytes after the match. The first attempt checks only the
     * start of the first manufacturer-specific (type 0xFF) structure; the fallback searches the
     * whole record's hex text. Returns null when neither finds a match with enough bytes after it.
     */
    public String getWifiMac(byte[] scanRecord, String macAddr) {
        if (scanRecord == null || macAddr == null || scanRecord.length <= 0) {
            Logger.debug(TAG, "getWifiMac 数据错误");
            return null;
        }
        macAddr = macAddr.replace(":", "");
        macAddr = macAddr.replace(" ", "");
        String reverse = reverseHexPairs(macAddr);
        Logger.debug(TAG, "getWifiMac deviceMac reverse : " + macAddr + "," + reverse);
        int startIndex = 0;
        int index = 0;
        // Walks advertising structures, each a length byte followed by that many bytes starting
        // with the type, until one has type 0xFF. startIndex then points at its data, so 0 means
        // none was found.
        while (index < scanRecord.length) {
            if (((index + 1) < scanRecord.length) && (scanRecord[index + 1] == (byte) 0xff)) {
                startIndex = index + 2;
                break;
            } else {
                index += scanRecord[index] + 1;
            }
        }
        String result = null;
        // 18 bytes are needed: the 6 matched bytes, 6 skipped bytes and the 6 returned.
        if (startIndex > 0 && (startIndex + 18) <= scanRecord.length) {
            byte[] macBytes = new byte[6];
            System.arraycopy(scanRecord, startIndex, macBytes, 0, 6);
            String macStr = HexUtil.toHexString(macBytes);
            macStr = macStr.replaceAll(" ", "");
            if (macStr.equalsIgnoreCase(reverse) || macStr.equalsIgnoreCase(macAddr)) {
                startIndex += 12;
                System.arraycopy(scanRecord, startIndex, macBytes, 0, 6);
                macStr = HexUtil.toHexString(macBytes);
                result = macStr.replaceAll(" ", "");
                Logger.debug(TAG, "getWifiMac 1 : " + result);
            }
        }
        if (result == null) {
            String scanStr = HexUtil.toHexString(scanRecord);
            scanStr = scanStr.replaceAll(" ", "");
            if (scanStr.toUpperCase().contains(reverse.toUpperCase())) {
                // Dividing the hex-text position by 2 turns a character offset into a byte offset.
                startIndex = scanStr.indexOf(reverse.toUpperCase()) / 2;
            } else if (scanStr.toUpperCase().contains(macAddr.toUpperCase())) {
                startIndex = scanStr.indexOf(macAddr.toUpperCase()) / 2;
            } else {
                startIndex = -1;
            }
            if (startIndex != -1 && (startIndex + 18) <= scanRecord.length) {
                byte[] macBytes = new byte[6];
                startIndex += 12;
                System.arraycopy(scanRecord, startIndex, macBytes, 0, 6);
                String macStr = HexUtil.toHexString(macBytes);
                result = macStr.replaceAll(" ", "");
                Logger.debug(TAG, "getWifiMac 2 : " + result);
            }

        }
        if (result == null) {
            Logger.debug(TAG, "getWifiMac 数据错误");
        }
        return result;
    }

}
