/*
 * Builds and parses JT/T 808 frames for a terminal. The create methods lay out a big-endian
 * message body and pass it to createMessage. createMessage prepends the 12-byte header (message
 * ID, attributes carrying the body length, BCD phone number, serial), XORs header and body into a
 * check byte, wraps the result in 0x7E flags and escapes the inner bytes. parseMessage runs the
 * reverse path: unescapeData strips escapes between the first two flags, the header fields are
 * read back in the same order, and reply results are lifted from the body. Every member is static,
 * and the only fields are constants, so the caller supplies each serial number and no state
 * carries over between calls.
 */
package com.lanvomex.rycldw.protocol;

import com.lanvomex.rycldw.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * JT/T 808-2013协议编解码类
 * 协议结构：标志位(0x7E) + 消息头(12字节) + 消息体 + 校验码(1字节) + 标志位(0x7E)
 * 消息头：消息ID(2) + 消息体属性(2) + 终端手机号(6 BCD) + 消息流水号(2)
 */
public class JTT808Protocol {

    // 协议标志位
    public static final byte PROTOCOL_FLAG = 0x7E;
    public static final String PROTOCOL_VERSION = "JTT2013";

    // ========== 消息ID定义 ==========
    public static final int MSG_HEARTBEAT = 0x0002;          // 心跳包
    public static final int MSG_REGISTER = 0x0100;           // 注册请求
    public static final int MSG_REGISTER_REPLY = 0x8100;     // 注册应答
    public static final int MSG_AUTH = 0x0102;                // 鉴权请求
    public static final int MSG_LOCATION_UPLOAD = 0x0200;    // 位置信息汇报
    public static final int MSG_LOCATION_QUERY = 0x0201;      // 位置信息查询
    public static final int MSG_LOCATION_QUERY_REPLY = 0x0202; // 位置信息查询应答
    public static final int MSG_TEMP_LOCATION_TRACK = 0x0203;  // 临时位置跟踪控制
    public static final int MSG_TEMP_LOCATION_TRACK_REPLY = 0x8203; // 临时位置跟踪控制应答
    public static final int MSG_PLATFORM_RESPONSE = 0x8001;   // 平台应答消息

    // ========== 位置状态位 ==========
    public static final int STATUS_DEFAULT = 0x0000;
    /**
     * Bit masks within the 32-bit status word of a location body; the location builders set only
     * the fix, latitude-sign and longitude-sign bits.
     */
    public static final int STATUS_ACC_MASK = 0x0001;        // 车辆ACC状态
    public static final int STATUS_LOCATION_MASK = 0x0002;  // 定位状态
    public static final int STATUS_NORTH_SOUTH_MASK = 0x0004; // 南北纬
    public static final int STATUS_EAST_WEST_MASK = 0x0008;   // 东西经
    public static final int STATUS_OPERATION_MASK = 0x0010;   // 运营状态
    public static final int STATUS_ENCRYPT_MASK = 0x0020;     // 加密标志
    public static final int STATUS_GPRS_MASK = 0x0040;        // GPRS状态

    // ========== 注册结果 ==========
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_DEVICE_EXIST = 1;
    public static final int RESULT_DEVICE_NOT_EXIST = 2;
    public static final int RESULT_PROTOCOL_ERROR = 3;
    public static final int RESULT_SYSTEM_ERROR = 4;

    // 手机号长度（BCD码，6字节）
    public static final int PHONE_NUMBER_LENGTH = 6;

    /**
     * JTT808消息结构
     */
    public static class JTT808Message {
        /**
         * parseMessage fills these fields. result is set only for 0x8100 and 0x8001 replies with
         * long enough bodies; otherwise it stays 0, the same value as RESULT_SUCCESS.
         */
        public int msgId;           // 消息ID
        public int msgSerialNo;    // 消息流水号
        public String deviceId;    // 设备号（手机号）
        public int bodyLength;     // 消息体长度
        public int result;          // 应答结果
        public boolean hasFragment; // 是否分包
        public int encryption;     // 加密标志
        public byte[] body;        // 消息体内容

        @Override
        public String toString() {
            return String.format("JTT808Message[msgId=0x%04X, serial=%d, deviceId=%s, bodyLength=%d]",
                    msgId, msgSerialNo, deviceId, bodyLength);
        }
    }

    /**
     * 位置上报消息及其流水号
     */
    public static class LocationMessageResult {
        /**
         * Pairs the escaped, flag-wrapped frame with the serial number written into its header;
         * the builders pass their serialNo argument through unchanged.
         */
        public final byte[] escapedMessage;
        public final int serialNo;

        public LocationMessageResult(byte[] escapedMessage, int serialNo) {
            this.escapedMessage = escapedMessage;
            this.serialNo = serialNo;
        }
    }

    /**
     * 创建位置上报消息（0x0200），使用指定的消息流水号
     */
    public static LocationMessageResult createLocationUploadMessageWithSerial(String deviceId, double latitude, double longitude,
                                                                     float speed, int heading, float altitude,
                                                                     float mileage, int satelliteCount, int serialNo) {
        // The fixed fields need 28 bytes and the optional satellite item 3 more, so 40 bytes
        // leaves room; only the written part is copied out later.
        ByteBuffer body = ByteBuffer.allocate(40);
        body.order(ByteOrder.BIG_ENDIAN);

        // 报警标志、状态、纬度、经度
        body.putInt(0);          // 报警标志（本实现保留为0）
        // Degrees are scaled by 10^6 and truncated toward zero, for example 39.9 becomes 39900000;
        // the fields are unsigned, and the sign goes into the status bits.
        int latInt = (int)(latitude * 1_000_000);
        int lngInt = (int)(longitude * 1_000_000);
        // The fix bit (STATUS_LOCATION_MASK) is set only when both scaled coordinates are non-zero;
        // south and west set STATUS_NORTH_SOUTH_MASK and STATUS_EAST_WEST_MASK.
        int posState = (latInt == 0 || lngInt == 0) ? 0 : STATUS_LOCATION_MASK;
        // Example: latitude -33.5 scales to -33500000, which sets the south bit, and 33500000 is
        // written below.
        if (latInt < 0) posState |= STATUS_NORTH_SOUTH_MASK;
        if (lngInt < 0) posState |= STATUS_EAST_WEST_MASK;
        body.putInt(posState);
        body.putInt(Math.abs(latInt));
        body.putInt(Math.abs(lngInt));

        // 高度（限制在short范围内）
        int alt = altitude > 32767 ? 32767 : (altitude < -32768 ? -32768 : (int) altitude);
        body.putShort((short) alt);

        // 速度（0.1km/h）
        short sp = (speed >= 0 && speed < 2200) ? (short) (speed * 10) : (short) 0xFFFF;
        body.putShort(sp);

        // 方向
        short dir = (short) ((heading < 0 || heading > 359) ? 0 : heading);
        body.putShort(dir);

        // 时间（BCD，YYMMDDHHMMSS）
        Calendar cal = Calendar.getInstance();
        body.put(bcdByte((byte) (cal.get(Calendar.YEAR) % 100)));
        body.put(bcdByte((byte) (cal.get(Calendar.MONTH) + 1)));
        body.put(bcdByte((byte) cal.get(Calendar.DAY_OF_MONTH)));
        body.put(bcdByte((byte) cal.get(Calendar.HOUR_OF_DAY)));
        body.put(bcdByte((byte) cal.get(Calendar.MINUTE)));
        body.put(bcdByte((byte) cal.get(Calendar.SECOND)));

        // 0x31: GNSS卫星数量（可选）
        if (satelliteCount > 0) {
            addLocationExtraInfo(body, EXT_GNSS_SATELLITES, new byte[]{(byte) satelliteCount});
        }

        // position() is the number of bytes written, 28 or 31, so the copy drops the unused tail
        // of the 40-byte buffer.
        int bodyLen = body.position();
        byte[] bodyBytes = new byte[bodyLen];
        System.arraycopy(body.array(), 0, bodyBytes, 0, bodyLen);

        // createMessage adds the header, check code, flags and escaping; only the low 16 bits of
        // serialNo reach the header.
        byte[] fullMsg = createMessage(deviceId, MSG_LOCATION_UPLOAD, bodyBytes, serialNo);
        return new LocationMessageResult(fullMsg, serialNo); // 直接返回加协议头的完整包
    }

    /**
     * 创建位置上报消息，使用自定义时间戳。
     */
    public static LocationMessageResult createLocationUploadMessageWithSerialAndTimestamp(String deviceId, double latitude, double longitude,
                                                                     float speed, int heading, float altitude,
                                                                     float mileage, int satelliteCount, int serialNo, long timestampMillis) {
        // Same layout as createLocationUploadMessageWithSerial; only the time fields differ, taken
        // from timestampMillis instead of the current clock.
        ByteBuffer body = ByteBuffer.allocate(40);
        body.order(ByteOrder.BIG_ENDIAN);

        body.putInt(0);
        int latInt = (int)(latitude * 1_000_000);
        int lngInt = (int)(longitude * 1_000_000);
        int posState = (latInt == 0 || lngInt == 0) ? 0 : STATUS_LOCATION_MASK;
        if (latInt < 0) posState |= STATUS_NORTH_SOUTH_MASK;
        if (lngInt < 0) posState |= STATUS_EAST_WEST_MASK;
        body.putInt(posState);
        body.putInt(Math.abs(latInt));
        body.putInt(Math.abs(lngInt));

        int alt = altitude > 32767 ? 32767 : (altitude < -32768 ? -32768 : (int) altitude);
        body.putShort((short) alt);

        short sp = (speed >= 0 && speed < 2200) ? (short) (speed * 10) : (short) 0xFFFF;
        body.putShort(sp);

        short dir = (short) ((heading < 0 || heading > 359) ? 0 : heading);
        body.putShort(dir);

        Calendar cal = Calendar.getInstance();
        // The epoch milliseconds are read in the default time zone, so the same timestamp yields
        // different BCD fields under different zone settings.
        cal.setTimeInMillis(timestampMillis);
        body.put(bcdByte((byte) (cal.get(Calendar.YEAR) % 100)));
        body.put(bcdByte((byte) (cal.get(Calendar.MONTH) + 1)));
        body.put(bcdByte((byte) cal.get(Calendar.DAY_OF_MONTH)));
        body.put(bcdByte((byte) cal.get(Calendar.HOUR_OF_DAY)));
        body.put(bcdByte((byte) cal.get(Calendar.MINUTE)));
        body.put(bcdByte((byte) cal.get(Calendar.SECOND)));

        if (satelliteCount > 0) {
            addLocationExtraInfo(body, EXT_GNSS_SATELLITES, new byte[]{(byte) satelliteCount});
        }

        int bodyLen = body.position();
        byte[] bodyBytes = new byte[bodyLen];
        System.arraycopy(body.array(), 0, bodyBytes, 0, bodyLen);
        byte[] fullMsg = createMessage(deviceId, MSG_LOCATION_UPLOAD, bodyBytes, serialNo);
        return new LocationMessageResult(fullMsg, serialNo);
    }

    /**
     * 添加位置补充信息项（TLV格式）
     */
    private static void addLocationExtraInfo(ByteBuffer buffer, int extId, byte[] value) {
        // Each item is written as ID byte, length byte, then value. The buffer must have room for
        // value.length + 2 bytes, or put throws BufferOverflowException.
        buffer.put((byte) extId);   // 附加信息ID
        buffer.put((byte) value.length); // 长度
        buffer.put(value);          // 值
    }

    // 位置补充信息项ID定义
    public static final int EXT_MILEAGE = 0x01;      // 里程（0.1km）
    public static final int EXT_FUEL = 0x02;         // 油量（0.1L）
    public static final int EXT_SPEED = 0x03;         // 行驶记录仪速度（0.1km/h）
    public static final int EXT_ALTITUDE = 0x13;      // 海拔高度（0.1m）
    public static final int EXT_GNSS_SATELLITES = 0x31; // GNSS卫星数量

    /**
     * 创建心跳包消息
     * 终端心跳 (0x0002)
     */
    public static byte[] createHeartbeatMessage(String deviceId, int serialNo) {
        // An empty body gives attributes 0, so the unescaped frame is 15 bytes: flag, 12-byte
        // header, check code, flag.
        byte[] body = new byte[0];
        return createMessage(deviceId, MSG_HEARTBEAT, body, serialNo);
    }

    /**
     * 创建注册消息
     */
    public static byte[] createRegisterMessage(String deviceId, int provinceId, int cityId,
                                               String manufacturerId, String deviceModel,
                                               String deviceIdStr, byte plateColor, String licensePlate,
                                               int serialNo) {
        // The plate is GBK-encoded. A null plate or an encoding failure leaves it empty, which
        // shrinks the body to 37 bytes.
        byte[] plateBytes;
        try {
            if (licensePlate != null) {
                plateBytes = licensePlate.getBytes("GBK");
            } else {
                plateBytes = new byte[0];
            }
        } catch (Exception e) {
            plateBytes = new byte[0];
        }

        ByteBuffer body = ByteBuffer.allocate(2 + 2 + 5 + 20 + 7 + 1 + plateBytes.length);
        body.order(ByteOrder.BIG_ENDIAN);

        // Province takes the value divided by 10000 and city the remainder. For example,
        // provinceId 110000 gives 11 and cityId 110100 gives 100 (0x0064).
        body.putShort((short) (provinceId / 10000 & 0xFFFF));
        body.putShort((short) (cityId % 10000 & 0xFFFF));

        // Manufacturer, model and terminal ID are fixed-width fields of 5, 20 and 7 bytes. Each is
        // encoded with the platform default charset, cut at its width, and right-padded with zero
        // bytes.
        byte[] mfrBytes = new byte[5];
        byte[] mfrData = manufacturerId != null ? manufacturerId.getBytes() : new byte[0];
        System.arraycopy(mfrData, 0, mfrBytes, 0, Math.min(mfrData.length, 5));
        body.put(mfrBytes);

        byte[] modelBytes = new byte[20];
        byte[] modelData = deviceModel != null ? deviceModel.getBytes() : new byte[0];
        System.arraycopy(modelData, 0, modelBytes, 0, Math.min(modelData.length, 20));
        body.put(modelBytes);

        byte[] idBytes = new byte[7];
        byte[] idData = deviceIdStr != null ? deviceIdStr.getBytes() : new byte[0];
        System.arraycopy(idData, 0, idBytes, 0, Math.min(idData.length, 7));
        body.put(idBytes);

        // Plate color comes before the plate, which runs to the end of the body with no length
        // prefix.
        body.put(plateColor);
        body.put(plateBytes);

        int totalLen = body.position();
        byte[] fullBody = new byte[totalLen];
        System.arraycopy(body.array(), 0, fullBody, 0, totalLen);

        return createMessage(deviceId, MSG_REGISTER, fullBody, serialNo);
    }

    // 创建鉴权消息，鉴权码按GBK编码
    public static byte[] createAuthMessage(String deviceId, String authCode, int serialNo) {
        // An auth code that is null, empty or fails to encode yields an empty body. Otherwise its
        // GBK bytes form the whole body, with no terminator or length field.
        byte[] codeBytes;
        try {
            if (authCode != null && !authCode.isEmpty()) {
                codeBytes = authCode.getBytes("GBK");
            } else {
                codeBytes = new byte[0];
            }
        } catch (Exception e) {
            codeBytes = new byte[0];
        }
        return createMessage(deviceId, MSG_AUTH, codeBytes, serialNo);
    }

    /**
     * 创建鉴权消息
     * 鉴权请求消息体: 内容(STRING)
     * 备注：验证码
     */
    public static byte[] createAuthMessage(String deviceId, String authCode, String deviceIdStr, String firmwareVersion, int serialNo) {
        // Delegates to the three-argument form, so the body holds only authCode.
        return createAuthMessage(deviceId, authCode, serialNo);
    }

    /**
     * 构造完整的JTT808消息包（含标志位、转义、校验码）
     * @param deviceId 设备号（手机号，BCD编码，6字节）
     * @param msgId 消息ID
     * @param body 消息体内容
     * @param serialNo 消息流水号
     * @return 完整的消息字节数组（含标志位）
     */
    private static byte[] createMessage(String deviceId, int msgId, byte[] body, int serialNo) {
        // 构建消息头
        ByteBuffer header = ByteBuffer.allocate(2 + 2 + PHONE_NUMBER_LENGTH + 2);
        // The header is 12 bytes: 2 for message ID, 2 for attributes, 6 for the BCD phone number
        // and 2 for the serial, all big-endian.
        header.order(ByteOrder.BIG_ENDIAN);

        // 消息ID
        header.putShort((short) msgId);

        // 消息体属性（低10位：消息体长度，其余位为0：不分包、不加密）
        int attributes = body.length & 0x03FF;
        // For example, a 31-byte location body gives attributes 0x001F.
        header.putShort((short) attributes);

        // 终端手机号（BCD编码，6字节）
        byte[] phoneBytes = phoneNumberToBcd(deviceId);
        // phoneNumberToBcd returns exactly 6 bytes, which keeps the header at its fixed size.
        header.put(phoneBytes);

        // 消息流水号
        header.putShort((short) serialNo);

        // 构建完整消息（不含校验码和标志位）
        ByteBuffer fullMessage = ByteBuffer.allocate(header.position() + body.length);
        // Header and body are joined first because the XOR check covers exactly these two parts.
        fullMessage.put(header.array(), 0, header.position());
        fullMessage.put(body);

        // 计算实际消息长度
        int msgLength = fullMessage.position();
        // msgLength equals 12 plus the body length, since the buffer was sized exactly.
        byte[] msgData = new byte[msgLength];
        System.arraycopy(fullMessage.array(), 0, msgData, 0, msgLength);

        // 计算校验码
        byte checkCode = calculateXorCheckCode(msgData);

        // 构建完整帧（含标志位和校验码）
        byte[] frameBody = new byte[msgLength + 3]; // +3 for flag + checkCode + flag
        // The check code is placed before escaping, so a check byte of 0x7E or 0x7D gets escaped
        // like any other inner byte.
        frameBody[0] = PROTOCOL_FLAG;
        System.arraycopy(msgData, 0, frameBody, 1, msgLength);
        frameBody[frameBody.length - 2] = checkCode;
        frameBody[frameBody.length - 1] = PROTOCOL_FLAG;

        // 转义处理
        return escapeData(frameBody);
    }

    /**
     * 计算异或校验码
     */
    private static byte calculateXorCheckCode(byte[] data) {
        // XOR of every byte: an empty array gives 0, and bytes 0x01, 0x02, 0x04 give 0x07.
        int checkCode = 0;
        for (byte b : data) {
            checkCode ^= (b & 0xFF);
        }
        return (byte) checkCode;
    }

    /**
     * 数据转义处理
     * 0x7E -> 0x7D 0x02
     * 0x7D -> 0x7D 0x01
     */
    private static byte[] escapeData(byte[] data) {
        // 统计需要转义的字节数（跳过起始和结束标志位）
        int escapeCount = 0;
        // The first pass counts inner bytes equal to 0x7E or 0x7D; indexes 0 and length-1 are the
        // frame flags and are never counted.
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i < data.length - 1) {
                if (data[i] == PROTOCOL_FLAG || data[i] == 0x7D) {
                    escapeCount++;
                }
            }
        }

        // With nothing to escape, the input array itself is returned rather than a copy.
        if (escapeCount == 0) {
            return data;
        }

        // Each escaped byte becomes two, so the array gets one extra slot per counted byte. For
        // example, inner bytes 0x30 0x7E 0x7D become 0x30 0x7D 0x02 0x7D 0x01.
        byte[] escaped = new byte[data.length + escapeCount];
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i < data.length - 1) {
                if (data[i] == PROTOCOL_FLAG) {
                    escaped[j++] = 0x7D;
                    escaped[j++] = 0x02;
                } else if (data[i] == 0x7D) {
                    escaped[j++] = 0x7D;
                    escaped[j++] = 0x01;
                } else {
                    escaped[j++] = data[i];
                }
            } else {
                escaped[j++] = data[i];
            }
        }

        return escaped;
    }

    /**
     * 解析消息
     * @param data 接收到的完整数据（含标志位）
     * @return 解析后的消息对象，失败返回null
     */
    public static JTT808Message parseMessage(byte[] data) {
        try {
            // 去转义
            data = unescapeData(data);

            // 标志位 + 消息头 + 校验码 + 标志位
            if (data.length < 1 + 2 + 2 + PHONE_NUMBER_LENGTH + 2 + 1 + 1) {
                // The minimum is 15 bytes: start flag, 12-byte header, check code and end flag,
                // which is a frame with an empty body. The length check and every offset below
                // refer to the unescaped bytes.
                LogUtil.e("JTT808", "数据长度不足: " + data.length);
                return null;
            }

            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.BIG_ENDIAN);

            // 标志位
            byte flag = buffer.get();
            // When unescapeData finds two flags, the frame it returns starts with 0x7E. Otherwise
            // the input comes back unchanged, and this check rejects it if it lacks a leading
            // flag.
            if (flag != PROTOCOL_FLAG) {
                LogUtil.e("JTT808", "起始标志错误");
                return null;
            }

            // 消息ID
            int msgId = buffer.getShort() & 0xFFFF;

            // 消息体属性
            int attributes = buffer.getShort() & 0xFFFF;
            // Bits 0-9 are the body length, bits 10-12 the encryption field and bit 13 the
            // fragment flag. For example, 0x201F gives length 31, fragment true and encryption 0.
            int bodyLength = attributes & 0x03FF;
            boolean hasFragment = (attributes & 0x2000) != 0;
            int encryption = (attributes & 0x1C00) >> 10;

            // 终端手机号
            byte[] phoneBytes = new byte[PHONE_NUMBER_LENGTH];
            buffer.get(phoneBytes);
            // All 12 BCD digits come back with leading zeros kept, so the ID can differ from the
            // string that was packed.
            String deviceId = bcdToPhoneNumber(phoneBytes);

            // 消息流水号
            int serialNo = buffer.getShort() & 0xFFFF;

            // 消息体
            byte[] body = null;
            // A zero length leaves body null. A stated length larger than the remaining bytes
            // makes get throw BufferUnderflowException, which the catch below turns into null.
            if (bodyLength > 0) {
                body = new byte[bodyLength];
                buffer.get(body);
            }

            // 校验码不匹配时仅记录警告，不丢弃该帧
            byte receivedCheckCode = buffer.get();
            // This takes data.length - 3 bytes from index 1. That matches header plus body exactly
            // when the stated body length fills the frame.
            byte[] validData = new byte[data.length - 3]; // 去掉起始标志、校验码、结束标志
            System.arraycopy(data, 1, validData, 0, validData.length);
            byte calculatedCheckCode = calculateXorCheckCode(validData);
            if (receivedCheckCode != calculatedCheckCode) {
                LogUtil.w("JTT808", "校验码不匹配: 收到" + String.format("0x%02X", receivedCheckCode) +
                        ", 计算" + String.format("0x%02X", calculatedCheckCode));
            }

            // 构建消息对象
            JTT808Message message = new JTT808Message();
            message.msgId = msgId;
            message.msgSerialNo = serialNo;
            message.deviceId = deviceId;
            message.bodyLength = bodyLength;
            message.hasFragment = hasFragment;
            message.encryption = encryption;
            message.body = body;
            // 应答结果: 0x8100 注册应答为第3字节, 0x8001 平台通用应答为第5字节
            if (msgId == MSG_REGISTER_REPLY && body != null && body.length >= 3) {
                // The offsets follow the fields that come before the result. 0x8100 starts with a
                // 2-byte reply serial, so the result is body[2]. 0x8001 has a 2-byte reply serial
                // and a 2-byte reply ID, so the result is body[4].
                message.result = body[2] & 0xFF;
            } else if (msgId == MSG_PLATFORM_RESPONSE && body != null && body.length >= 5) {
                message.result = body[4] & 0xFF;
            }

            return message;

        } catch (Exception e) {
            // Any exception raised while parsing is logged here and mapped to null instead of
            // propagating.
            LogUtil.e("JTT808", "解析消息失败", e);
            return null;
        }
    }

    /**
     * 去转义处理
     */
    private static byte[] unescapeData(byte[] data) {
        // 找到消息内容（去掉起始和结束标志）
        int start = -1;
        // start and end mark the first two 0x7E bytes; bytes before the first flag or after the
        // second are discarded.
        int end = -1;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == PROTOCOL_FLAG) {
                if (start == -1) {
                    start = i;
                } else {
                    end = i;
                    break;
                }
            }
        }

        // With fewer than two flags, the data is returned untouched and still escaped.
        if (start == -1 || end == -1) {
            return data;
        }

        // 提取消息内容（包含标志位）
        byte[] content = new byte[end - start + 1];
        System.arraycopy(data, start, content, 0, content.length);

        // 去转义
        ByteBuffer result = ByteBuffer.allocate(content.length);
        // Only bytes between the flags are scanned. The result buffer can be sized to
        // content.length because unescaping never adds bytes.
        for (int i = 1; i < content.length - 1; i++) {
            if (content[i] == 0x7D) {
                // 需要转义
                i++;
                // 0x7D 0x02 yields 0x7E and 0x7D 0x01 yields 0x7D; any other byte after 0x7D is
                // dropped along with it. If 0x7D sits just before the end flag, i moves onto the
                // flag and neither byte is written.
                if (content[i] == 0x02) {
                    result.put((byte) 0x7E);
                } else if (content[i] == 0x01) {
                    result.put((byte) 0x7D);
                }
            } else {
                result.put(content[i]);
            }
        }

        // 添加标志位
        byte[] unescaped = new byte[result.position()];
        System.arraycopy(result.array(), 0, unescaped, 0, unescaped.length);

        // The flags are put back so the caller gets a frame with the same index layout as one
        // received on the wire.
        byte[] finalResult = new byte[unescaped.length + 2];
        finalResult[0] = PROTOCOL_FLAG;
        System.arraycopy(unescaped, 0, finalResult, 1, unescaped.length);
        finalResult[finalResult.length - 1] = PROTOCOL_FLAG;

        return finalResult;
    }

    /**
     * 字节数组转十六进制字符串（用于日志）
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    // ========== BCD编码相关方法 ==========

    /**
     * 将数字转换为BCD编码
     */
    private static byte bcdByte(byte value) {
        // Packs 0-99 as two decimal nibbles, so 59 becomes 0x59. Larger unsigned values are
        // reduced modulo 100 first, so 123 becomes 0x23.
        int val = value & 0xFF;
        if (val > 99) val = val % 100;
        return (byte) (((val / 10) << 4) | (val % 10));
    }

    /**
     * 将字符串转换为BCD字节数组
     * @param str 数字字符串（最多12位，6字节）
     * @return BCD编码字节数组（6字节）
     */
    private static byte[] phoneNumberToBcd(String str) {
        // 去除非数字字符
        str = str.replaceAll("[^0-9]", "");

        // 补齐到12位（6字节）
        StringBuilder sb = new StringBuilder();
        // Digits are left-padded with zeros to 12. For example, 12345678901 becomes 012345678901
        // and packs to 0x01 0x23 0x45 0x67 0x89 0x01. Longer input keeps only its first 12 digits.
        for (int i = str.length(); i < PHONE_NUMBER_LENGTH * 2; i++) {
            sb.append('0');
        }
        sb.append(str);
        str = sb.toString();

        byte[] result = new byte[PHONE_NUMBER_LENGTH];
        for (int i = 0; i < PHONE_NUMBER_LENGTH; i++) {
            int high = str.charAt(i * 2) - '0';
            int low = str.charAt(i * 2 + 1) - '0';
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * BCD编码转手机号
     * @param bcd BCD编码字节数组
     * @return 手机号字符串
     */
    public static String bcdToPhoneNumber(byte[] bcd) {
        // Each byte yields two decimal digits, high nibble first. Input shorter than 6 bytes gives
        // an empty string, and bytes past the sixth are ignored.
        if (bcd == null || bcd.length < PHONE_NUMBER_LENGTH) {
            return "";
        }
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < PHONE_NUMBER_LENGTH && i < bcd.length; i++) {
            sb.append((bcd[i] & 0xF0) >>> 4);
            sb.append(bcd[i] & 0x0F);
        }
        return sb.toString();
    }

    /**
     * BCD编码时间转字符串
     * @param bcd BCD编码字节数组（YY MM DD HH MM SS，6字节）
     * @return 时间字符串 yyyy-MM-dd HH:mm:ss
     */
    public static String bcdTimeToString(byte[] bcd) {
        // Fields are read in the order YY MM DD HH MM SS. The year is printed as 2000 plus the
        // decoded first byte; the other fields are used as decoded.
        if (bcd == null || bcd.length < 6) {
            return "";
        }
        try {
            return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                    2000 + bcdToByte(bcd[0]),
                    bcdToByte(bcd[1]),
                    bcdToByte(bcd[2]),
                    bcdToByte(bcd[3]),
                    bcdToByte(bcd[4]),
                    bcdToByte(bcd[5]));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * BCD字节转数字
     */
    public static byte bcdToByte(byte bcd) {
        // Decodes the two nibbles as tens and units, so 0x59 gives 59. Nibbles above 9 are not
        // rejected: 0x1A gives 20.
        return (byte) (((bcd & 0xF0) >> 4) * 10 + (bcd & 0x0F));
    }
}
