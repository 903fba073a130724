/*
 * Receives raw bytes from the device link, assembles framed packets byte by byte, and acts on each
 * frame's command number. SetECGData runs a receive state machine whose state, checksum and
 * partial payload persist across calls, so a frame may be split over several buffers. A frame
 * whose checksum sums to zero is handed to dispatchCommand. Command 17 carries compressed
 * eight-channel samples: they are decoded into preSample, checked against a range derived from the
 * manager's adScale, and passed with per-group masks to the data callback. Commands 48 and 49
 * carry text key/value replies, parsed by parseDeviceInfo and parseConfig into a shared
 * DeviceInfoEntity, and each issues the next request on CommonSocket.
 */
package dalretra;

import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Implements ECGDao so received bytes arrive through SetECGData. All decoding state lives in
 * instance fields, so one instance must see its byte stream in order.
 */
final class EcgDataProcessor implements ECGDao {
    /**
     * Receives the group count, limits and masks computed for each data packet, and supplies
     * adScale and the flag bits used to build the masks.
     */
    private CommonSocket manager;
    /**
     * First letter of the two-letter key being matched by parseConfig or parseDeviceInfo.
     */
    private char ch;
    /**
     * Running byte sum from the command byte through the checksum byte, kept across SetECGData
     * calls; a valid frame sums to 0 modulo 256.
     */
    private int checksum;
    /**
     * Command number of the frame being received, read by dispatchCommand once the checksum
     * passes.
     */
    private int comID;
    private IGetInfoCallBack infoCallback;
    private Context mActivity;
    /**
     * Receives decoded samples; when null, packets are still decoded but nothing is delivered.
     */
    private IGetDataCallBack mCallback;
    /**
     * Payload length from the frame, low byte first. Because it is a short, a high byte of 0x80 or
     * more makes it negative, and SetECGData then treats the frame as having no payload.
     */
    private short packetLen;
    // current channel within a compressed frame
    private int channelIndex = 0;
    /**
     * Counts config replies without a usable sample rate. Commands 16, 17, 19 and 33 reset it, and
     * the third miss in a row closes the device.
     */
    private int mWaitStartCount = 0;
    /**
     * Set false after the first decoded data packet, so ACTION_DRAW is broadcast only once per
     * instance.
     */
    private boolean mIsDraw = true;
    // frame receive state in SetECGData
    private int recvState = 0;
    // field parser state in parseConfig / parseDeviceInfo
    private int state = 0;
    /**
     * Created fresh by each parseConfig call; parseDeviceInfo adds its fields to that same object.
     */
    private DeviceInfoEntity infoEntity = null;
    private String hardwareType = "";
    private String serialNumber = "";
    private String versionNumber = "";
    private String timeValue = "";
    private String battery = "";
    private String channelNum = null;
    private String channelMark = null;
    private String adDataBite = null;
    private String adValue = null;
    private String gainValue = null;
    private String baseValue = null;
    private String sampleRate = null;
    private String recordTime = null;
    private String transferRate = null;
    private String skippedValue = null;
    private String unusedValue = null;
    private int bufferSize = 5000;
    private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.bufferSize);
    /**
     * Payload of the current frame, allocated to packetLen once both length bytes have arrived.
     */
    private byte[] dataPacket = null;
    /**
     * Number of payload bytes stored so far in dataPacket.
     */
    private int m_nPackLen = 0;
    /**
     * Last decoded value of each of the 8 channels within one packet. Deltas are added to it, and
     * it is dropped after each packet.
     */
    private int[] m_nECGData = null;
    /**
     * Decoded output in groups of nine ints: eight channel values followed by one 16-bit value.
     */
    private int[] preSample = null;
    private int sampleValue = 0;
    /**
     * Packet counter of the current data packet; preNum keeps the previous one so gaps can be
     * detected.
     */
    private int packetNum = 0;
    private int preNum = 0;
    private int mBufSize = 90000;
    private IntBuffer intBuffer = IntBuffer.allocate(this.mBufSize);

    /**
     * Registers with the CommonSocket singleton as the data listener. All field writes below
     * go to the manager passed in here.
     */
    protected EcgDataProcessor(CommonSocket manager, Context activity, IGetDataCallBack cb) {
        this.manager = manager;
        this.mActivity = activity;
        this.mCallback = cb;
        this.mWaitStartCount = 0;
        CommonSocket.getInstance().setEcgDataListener(this);
    }

    protected final void setInfoCallback(IGetInfoCallBack ic) {
        this.infoCallback = ic;
    }

    private void dispatchCommand() {
        switch (this.comID) {
            case 16:
                this.mWaitStartCount = 0;
                this.mActivity.sendBroadcast(new Intent("com.bi.www.stop"));
                return;
            case 17:
                // 4-byte packet number, 8 channels of 3 bytes and one 16-bit value
                if (this.dataPacket == null || this.packetLen < 30 || this.dataPacket.length < this.packetLen) {
                    return;
                }
                // Every value after the header takes at least 2 bytes, so packetLen / 2 slots are
                // allocated. For example, 30 bytes give 15 slots, and the first group uses 9. The
                // bound check in the loop stops decoding if the array fills.
                this.preSample = new int[this.packetLen / 2];
                this.m_nECGData = new int[8];
                int pos = 0;
                int sampleIndex = 0;
                // The packet number is 4 bytes, little-endian. Each mask keeps the sign extension
                // of a shifted byte from spilling into the higher bits.
                this.packetNum = this.dataPacket[pos++] & 255;
                this.packetNum = ((this.dataPacket[pos++] << 8) & 65280) | this.packetNum;
                this.packetNum = ((this.dataPacket[pos++] << 16) & 16711680) | this.packetNum;
                this.packetNum = ((this.dataPacket[pos++] << 24) & (-16777216)) | this.packetNum;
                // A gap of more than one reports the raw difference: previous 10 and current 13
                // broadcast dataMiss 3. The first packet is compared with 0, and a difference of
                // zero or below reports nothing.
                int missed = this.packetNum - this.preNum;
                if (missed > 1) {
                    Intent dataIntent = new Intent(BIECGDeviceInterface.ACTION_DATA_MISS);
                    dataIntent.putExtra("dataMiss", missed);
                    this.mActivity.sendBroadcast(dataIntent);
                }
                this.preNum = this.packetNum;
                // first sample of every channel is a full signed 24-bit value
                for (int channel = 0; channel < this.m_nECGData.length; channel++) {
                    int value = this.dataPacket[pos++] & 255;
                    value = ((this.dataPacket[pos++] << 8) & 65280) | value;
                    value = ((this.dataPacket[pos++] << 16) & 16711680) | value;
                    // Sign-extends a 24-bit two's-complement value. For 0xFFFFFE, bit 23 is set;
                    // XOR with 0xFFFFFF gives 1, adding one gives 2, and negating gives -2.
                    if ((value & 8388608) > 0) {
                        value ^= 16777215;
                        value++;
                        value = -value;
                    }
                    this.m_nECGData[sampleIndex] = value;
                    this.preSample[sampleIndex] = value;
                    sampleIndex++;
                }
                // After the eight channels comes one unsigned 16-bit value, stored as the ninth
                // slot of the first group.
                int extra = this.dataPacket[pos++] & 255;
                extra = ((this.dataPacket[pos++] << 8) & 65280) | extra;
                this.preSample[sampleIndex++] = extra;
                // Counts channels within the current group; the value 8 means the next item is the
                // group's trailing 16-bit value.
                this.channelIndex = 0;
                // following samples: bit 0 set means a full 24-bit value, otherwise a 16-bit delta;
                // after every 8 channels comes one plain 16-bit value
                while (pos < this.packetLen) {
                    // The flag is taken from the low byte before it is consumed. It does not apply
                    // to the trailing value, which always takes 2 bytes.
                    int flagIndex = this.dataPacket[pos] & 1;
                    int needed = (this.channelIndex != 8 && flagIndex == 1) ? 3 : 2;
                    // A value truncated at the end of the payload, or a full output array, ends
                    // decoding; the samples decoded so far are kept.
                    if (pos + needed > this.packetLen || sampleIndex >= this.preSample.length) {
                        break;
                    }
                    int low = this.dataPacket[pos++] & 255;
                    if (this.channelIndex == 8) {
                        // The trailing value is read as unsigned and stored as is, not as a delta.
                        this.sampleValue = low;
                        this.sampleValue |= (this.dataPacket[pos++] & 255) << 8;
                        this.preSample[sampleIndex++] = this.sampleValue;
                        this.channelIndex = 0;
                    } else if (flagIndex == 1) {
                        int value = low | ((this.dataPacket[pos++] << 8) & 65280);
                        value = value | ((this.dataPacket[pos++] << 16) & 16711680);
                        if ((value & 8388608) > 0) {
                            value ^= 16777215;
                            value++;
                            value = -value;
                        }
                        this.preSample[sampleIndex] = value;
                        this.m_nECGData[this.channelIndex] = value;
                        sampleIndex++;
                        this.channelIndex++;
                    } else {
                        // A delta is the signed 16-bit little-endian word. Its bit 0 is the clear
                        // flag, so deltas are even. For example, bytes FC FF give -4, which is
                        // added to that channel's previous value.
                        this.sampleValue = (short) (((this.dataPacket[pos++] & 255) << 8) | low);
                        this.preSample[sampleIndex] = this.m_nECGData[this.channelIndex] + this.sampleValue;
                        this.m_nECGData[this.channelIndex] = this.preSample[sampleIndex];
                        sampleIndex++;
                        this.channelIndex++;
                    }
                }
                // Only complete groups of nine count, so a partial last group gets no mask. For
                // example, 21 decoded values give 2 groups.
                this.manager.groupCount = sampleIndex / 9;
                this.manager.flagMasks = new int[this.manager.groupCount];
                // Range limit is ±adScale × 400. adScale comes from the AD field of the
                // last config reply, so 5 gives ±2000.
                this.manager.upperLimit = this.manager.adScale * 400;
                this.manager.lowerLimit = (-this.manager.adScale) * 400;
                for (int j = 0; j < this.manager.groupCount; j++) {
                    // Each group's mask is rebuilt from zero, with one flag per channel whose
                    // value lies outside the limits. The ninth value of a group is not checked.
                    this.manager.outOfRangeMask = 0;
                    if (this.preSample[j * 9] > this.manager.upperLimit || this.preSample[j * 9] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag1;
                    }
                    if (this.preSample[(j * 9) + 1] > this.manager.upperLimit || this.preSample[(j * 9) + 1] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag2;
                    }
                    if (this.preSample[(j * 9) + 2] > this.manager.upperLimit || this.preSample[(j * 9) + 2] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag4;
                    }
                    if (this.preSample[(j * 9) + 3] > this.manager.upperLimit || this.preSample[(j * 9) + 3] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag8;
                    }
                    if (this.preSample[(j * 9) + 4] > this.manager.upperLimit || this.preSample[(j * 9) + 4] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag16;
                    }
                    if (this.preSample[(j * 9) + 5] > this.manager.upperLimit || this.preSample[(j * 9) + 5] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag32;
                    }
                    if (this.preSample[(j * 9) + 6] > this.manager.upperLimit || this.preSample[(j * 9) + 6] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag64;
                    }
                    if (this.preSample[(j * 9) + 7] > this.manager.upperLimit || this.preSample[(j * 9) + 7] < this.manager.lowerLimit) {
                        this.manager.outOfRangeMask |= this.manager.flag128;
                    }
                    this.manager.flagMasks[j] = this.manager.outOfRangeMask;
                }
                // The callback gets the whole array plus the count of valid entries, which can be
                // less than the array's length.
                if (this.mCallback != null && sampleIndex != 0) {
                    this.mCallback.GetDataCallBack(this.preSample, sampleIndex, this.manager.flagMasks);
                }
                // Dropped so the next packet starts again from full 24-bit values.
                this.m_nECGData = null;
                this.mWaitStartCount = 0;
                if (this.mIsDraw) {
                    this.mActivity.sendBroadcast(new Intent(BIECGDeviceInterface.ACTION_DRAW));
                    this.mIsDraw = false;
                    return;
                }
                return;
            case 19:
                this.mWaitStartCount = 0;
                this.mActivity.sendBroadcast(new Intent("com.bi.www.stop.answer"));
                return;
            // Command 33 answers by requesting record info again.
            case 33:
                this.mWaitStartCount = 0;
                CommonSocket.getInstance().requestRecordInfo();
                return;
            case 48:
                CommonSocket.authKey = "qwertyuiop123";
                // Device-info reply: it is parsed into the entity from the last config reply,
                // reported to the info callback, and then acquisition is started.
                this.infoEntity = parseDeviceInfo(this.dataPacket);
                if (this.infoCallback != null) {
                    this.infoCallback.GetDeviceInfo(this.infoEntity);
                }
                CommonSocket.getInstance().requestStart();
                return;
            case 49:
                // Config reply: the parsed sample rate decides the next step.
                parseConfig(this.dataPacket);
                // Above 500, a USB serial device is closed, while other links ask for device info.
                // getSamplingRate parses text, so a non-numeric SR value throws out of SetECGData.
                if (getSamplingRate() > 500) {
                    if (DeviceType.UsbSerialPort == CommonSocket.deviceType) {
                        this.mActivity.sendBroadcast(new Intent(BIECGDeviceInterface.ACTION_DEVICE_CLOSE));
                        return;
                    } else {
                        CommonSocket.getInstance().requestDeviceInfo();
                        return;
                    }
                }
                if (getSamplingRate() != 0 && getSamplingRate() <= 500) {
                    this.mActivity.sendBroadcast(new Intent("com.bi.www.isBI"));
                    CommonSocket.getInstance().getRecordInfoCMD();
                    return;
                }
                // No usable rate (SR absent, zero or below) retries record info twice, sleeping 2
                // s each time on the calling thread. The sleep also stalls the rest of the buffer
                // in SetECGData. The third miss closes the device.
                this.mWaitStartCount++;
                if (this.mWaitStartCount < 3) {
                    CommonSocket.getInstance().requestRecordInfo();
                    try {
                        Thread.sleep(2000L);
                        return;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                this.mActivity.sendBroadcast(new Intent(BIECGDeviceInterface.ACTION_DEVICE_CLOSE));
                return;
            // Command 53 and any unknown command are ignored.
            case 53:
            default:
                return;
        }
    }

    /**
     * Clears the int buffer and drops the decode arrays and the direct buffer. Command 17
     * allocates fresh decode arrays for each packet, so decoding can continue after this call.
     */
    protected final void release() {
        if (this.intBuffer != null) {
            this.intBuffer.clear();
        }
        if (this.m_nECGData != null) {
            this.m_nECGData = null;
        }
        if (this.preSample != null) {
            this.preSample = null;
        }
        if (this.byteBuffer != null) {
            this.byteBuffer = null;
        }
        this.sampleValue = 0;
    }

    /**
     * Reads the reply one byte per char: it skips to the first '.', then reads a two-letter key
     * and its value up to '\n'. The next key starts right after the '\n', with no further '.'. For
     * example, ".SR500\nAD5\n" stores sampleRate "500" and sets adScale to 5. A value without a
     * closing '\n' stays in its field but is not stored in the entity.
     */
    private boolean parseConfig(byte[] bs) {
        // Cleared so that values from an earlier reply cannot stand in for a key this reply lacks.
        // If SR is absent, getSamplingRate then returns 0.
        this.adDataBite = null;
        this.adValue = null;
        this.gainValue = null;
        this.baseValue = null;
        this.sampleRate = null;
        this.recordTime = null;
        this.transferRate = null;
        this.channelNum = null;
        this.channelMark = null;
        this.state = 0;
        this.infoEntity = new DeviceInfoEntity();
        for (int i = 0; i < bs.length; i++) {
            // Bytes of 0x80 or more sign-extend into chars of 0xFF80 and up, so they match no key
            // letter.
            char c = (char) bs[i];
            switch (this.state) {
                case 0:
                    if (c == '.') {
                        this.state++;
                    }
                    break;
                case 1:
                    this.ch = c;
                    this.state++;
                    break;
                case 2:
                    // An unmatched pair leaves state at 2 and ch unchanged, so the following
                    // characters are tested against that same first letter until one pairs with
                    // it.
                    if (this.ch == 'C' && c == 'D') {
                        this.state = 3;
                    } else if (this.ch == 'D' && c == 'L') {
                        this.state = 4;
                    } else if (this.ch == 'A' && c == 'D') {
                        this.state = 5;
                    } else if (this.ch == 'G' && c == 'N') {
                        this.state = 6;
                    } else if (this.ch == 'B' && c == 'L') {
                        this.state = 7;
                    } else if (this.ch == 'T' && c == 'R') {
                        this.state = 8;
                    } else if (this.ch == 'S' && c == 'R') {
                        this.state = 9;
                    } else if (this.ch == 'R' && c == 'T') {
                        this.state = 10;
                    } else if (this.ch == 'S' && c == 'T') {
                        this.state = 11;
                    } else if (this.ch == 'E' && c == 'D') {
                        this.state = 12;
                    } else if (this.ch == 'C' && c == 'N') {
                        this.state = 13;
                    }
                    break;
                case 3:
                    // The first value character is taken as is, even a '\n', so every stored value
                    // has at least one character. The same holds for every field below.
                    if (this.channelMark == null) {
                        this.channelMark = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setChannelMark(this.channelMark);
                        this.state = 1;
                    } else {
                        this.channelMark += c;
                    }
                    break;
                case 4:
                    if (this.adDataBite == null) {
                        this.adDataBite = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setaDDataBite(this.adDataBite);
                        this.state = 1;
                    } else {
                        this.adDataBite += c;
                    }
                    break;
                case 5:
                    if (this.adValue == null) {
                        this.adValue = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setaDValue(this.adValue);
                        // Non-numeric text throws NumberFormatException here. adScale only
                        // changes when the AD value ends with '\n'.
                        this.manager.adScale = Integer.parseInt(this.adValue);
                        this.state = 1;
                    } else {
                        this.adValue += c;
                    }
                    break;
                case 6:
                    if (this.gainValue == null) {
                        this.gainValue = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setGainValue(this.gainValue);
                        this.state = 1;
                    } else {
                        this.gainValue += c;
                    }
                    break;
                case 7:
                    if (this.baseValue == null) {
                        this.baseValue = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setBaseValue(this.baseValue);
                        this.state = 1;
                    } else {
                        this.baseValue += c;
                    }
                    break;
                case 8:
                    if (this.transferRate == null) {
                        this.transferRate = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setTR(this.transferRate);
                        this.state = 1;
                    } else {
                        this.transferRate += c;
                    }
                    break;
                case 9:
                    if (this.sampleRate == null) {
                        this.sampleRate = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setSampleRate(this.sampleRate);
                        LogUtil.log(getClass().getName(), "采样率：" + this.sampleRate);
                        this.state = 1;
                    } else {
                        this.sampleRate += c;
                    }
                    break;
                case 10:
                    if (this.recordTime == null) {
                        this.recordTime = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setRecordTime(this.recordTime);
                        this.state = 1;
                    } else {
                        this.recordTime += c;
                    }
                    break;
                case 11:
                    if (this.skippedValue == null) {
                        this.skippedValue = String.valueOf(c);
                    } else if (c == '\n') {
                        this.state = 1;
                    } else {
                        this.skippedValue += c;
                    }
                    break;
                case 12:
                    if (this.unusedValue == null) {
                        this.unusedValue = String.valueOf(c);
                    } else if (c == '\n') {
                        this.state = 1;
                    } else {
                        this.unusedValue += c;
                    }
                    break;
                case 13:
                    if (this.channelNum == null) {
                        this.channelNum = String.valueOf(c);
                    } else if (c == '\n') {
                        this.infoEntity.setChannelNum(this.channelNum);
                        this.state = 1;
                    } else {
                        this.channelNum += c;
                    }
                    break;
            }
        }
        // Reset so that a later parse begins by searching for '.' again.
        this.state = 0;
        return true;
    }

    /**
     * Uses the same key/value scan as parseConfig, with the keys TP, SN, VN, TV and BT. Empty
     * strings, not null, mark that no value has been read yet. Fields are written into the
     * infoEntity from the last parseConfig, and that same object is returned.
     */
    private DeviceInfoEntity parseDeviceInfo(byte[] bs) {
        this.hardwareType = "";
        this.serialNumber = "";
        this.versionNumber = "";
        this.timeValue = "";
        this.battery = "";
        this.state = 0;
        this.ch = (char) 0;
        for (int i = 0; i < bs.length; i++) {
            char c = (char) bs[i];
            switch (this.state) {
                case 0:
                    if (c == '.') {
                        this.state++;
                    }
                    break;
                case 1:
                    this.ch = c;
                    this.state++;
                    break;
                case 2:
                    if (this.ch == 'T' && c == 'P') {
                        this.state = 3;
                    } else if (this.ch == 'S' && c == 'N') {
                        this.state = 4;
                    } else if (this.ch == 'V' && c == 'N') {
                        this.state = 5;
                    } else if (this.ch == 'T' && c == 'V') {
                        this.state = 6;
                    } else if (this.ch == 'B' && c == 'T') {
                        this.state = 7;
                    }
                    break;
                case 3:
                    if (this.hardwareType.equals("")) {
                        this.hardwareType += c;
                    } else if (c == '\n') {
                        this.infoEntity.setTp(this.hardwareType);
                        this.state = 1;
                    } else {
                        this.hardwareType += c;
                    }
                    break;
                case 4:
                    if (this.serialNumber.equals("")) {
                        this.serialNumber += c;
                    } else if (c == '\n') {
                        this.infoEntity.setSn(this.serialNumber);
                        this.state = 1;
                    } else {
                        this.serialNumber += c;
                    }
                    break;
                case 5:
                    if (this.versionNumber.equals("")) {
                        this.versionNumber += c;
                    } else if (c == '\n') {
                        this.infoEntity.setVn(this.versionNumber);
                        this.state = 1;
                    } else {
                        this.versionNumber += c;
                    }
                    break;
                case 6:
                    if (this.timeValue.equals("")) {
                        this.timeValue += c;
                    } else if (c == '\n') {
                        this.infoEntity.setTv(this.timeValue);
                        this.state = 1;
                    } else {
                        this.timeValue += c;
                    }
                    break;
                case 7:
                    if (this.battery.equals("")) {
                        this.battery += c;
                    } else if (c == '\n') {
                        this.infoEntity.setBt(this.battery);
                        this.state = 1;
                    } else {
                        this.battery += c;
                    }
                    break;
            }
        }
        return this.infoEntity;
    }

    /**
     * Returns 0 when no SR value was read. Otherwise it parses the text, so a value that is not an
     * integer throws NumberFormatException to the caller.
     */
    private int getSamplingRate() {
        if (this.sampleRate == null) {
            return 0;
        }
        return Integer.parseInt(this.sampleRate);
    }

    /**
     * Feeds len bytes of bs through the frame state machine. States 0 to 3 match the four header
     * bytes, and any mismatch returns to state 0. States 4 to 6 read the command and length, state
     * 7 the payload, and state 8 the checksum byte.
     */
    @Override
    public final void SetECGData(byte[] bs, int len) {
        // frame: header 7D 23 7C 06, command, 16-bit length, payload, checksum
        for (int i = 0; i < len; i++) {
            switch (this.recvState) {
                case 0:
                    if (bs[i] == 125) {
                        this.recvState++;
                        break;
                    } else {
                        this.recvState = 0;
                        break;
                    }
                case 1:
                    if (bs[i] == 35) {
                        this.recvState++;
                        break;
                    } else {
                        this.recvState = 0;
                        break;
                    }
                case 2:
                    if (bs[i] == 124) {
                        this.recvState++;
                        break;
                    } else {
                        this.recvState = 0;
                        break;
                    }
                case 3:
                    if (bs[i] == 6) {
                        this.recvState++;
                        break;
                    } else {
                        this.recvState = 0;
                        break;
                    }
                case 4:
                    // The command byte is the first byte added to the checksum, which is 0 here
                    // after both successful and failed frames.
                    this.comID = bs[i] & 255;
                    this.checksum += bs[i] & 255;
                    this.recvState++;
                    break;
                case 5:
                    this.packetLen = (short) (bs[i] & 255);
                    this.checksum += bs[i] & 255;
                    this.recvState++;
                    break;
                case 6:
                    this.packetLen |= (bs[i] & 255) << 8;
                    this.checksum += bs[i] & 255;
                    // A zero or negative length skips straight to the checksum byte.
                    if (this.packetLen > 0) {
                        this.recvState++;
                        // Sized to this frame's length; state 7 fills it until m_nPackLen reaches
                        // packetLen.
                        this.dataPacket = new byte[this.packetLen];
                        this.m_nPackLen = 0;
                        break;
                    } else {
                        this.recvState = 8;
                        break;
                    }
                case 7:
                    this.dataPacket[this.m_nPackLen] = bs[i];
                    this.checksum += bs[i] & 255;
                    this.m_nPackLen++;
                    if (this.m_nPackLen >= this.packetLen) {
                        this.recvState++;
                        break;
                    } else {
                        break;
                    }
                case 8:
                    // The checksum byte makes the sum of the command, both length bytes, the
                    // payload and itself 0 modulo 256. For example, command 0x11 with length 00 00
                    // needs checksum 0xEF.
                    this.checksum += bs[i] & 255;
                    this.checksum &= 255;
                    // On failure the sum is cleared so the next frame starts from 0; on success it
                    // is already 0.
                    if (this.checksum != 0) {
                        this.recvState = 0;
                        this.checksum = 0;
                        LogUtil.log(" ", "PCECG校验失败" + this.comID);
                        this.packetLen = 0;
                        break;
                    } else {
                        // State is reset before dispatch, so frames later in the same buffer are
                        // parsed normally once the command has been handled.
                        this.recvState = 0;
                        dispatchCommand();
                        break;
                    }
            }
        }
    }
}
