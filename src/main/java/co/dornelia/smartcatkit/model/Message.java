/*
 * Holds one frame and converts it to and from the wire form: commandID, a length byte, then
 * params. A request is built by creating a Message and calling one cmd method, which replaces both
 * fields. MessageClient reads the callback to decide whether to wait for a reply, while fromBytes
 * builds the robot's frames, which never carry a callback.
 */
package co.dornelia.smartcatkit.model;

import java.util.Arrays;

/**
 * One frame to or from the robot: command ID, parameter length, parameters. A reply carries the
 * command ID of its request; the robot's periodic reports come with the ID after the one that sets
 * their period.
 */
public class Message {
    /**
     * The upload-period IDs step by two, so each report ID falls between them: setting the energy
     * period with 0xC8 brings reports with 0xC9.
     */
    public static final byte GET_SYSTEM_VERSION = 0x01;
    public static final byte SET_IDLE = 0x10;
    public static final byte SET_AVOID_OBSTACLE = 0x11;
    public static final byte SET_FOLLOW_LINE = 0x12;
    public static final byte SET_FOLLOW_LIGHT = 0x13;
    public static final byte SET_LED = 0x20;
    public static final byte SET_SPEED = 0x21;
    public static final byte SET_DISPLACEMENT = 0x22;
    public static final byte GET_MOVE_STATE = 0x23;
    public static final byte SET_MUSIC = 0x30;
    public static final byte GET_MUSIC_VOLUME = 0x31;
    public static final byte GET_MUSIC_STATE = 0x32;
    public static final byte SET_SYSTEM_ENERGY_UPLOAD_PERIOD = (byte) 0xC8;
    public static final byte SET_INFRARED_STATUS_UPLOAD_PERIOD = (byte) 0xCA;
    public static final byte SET_ULTRASONIC_UPLOAD_PERIOD = (byte) 0xCC;
    public static final byte SET_PHOTOSENSITIVE_UPLOAD_PERIOD = (byte) 0xCE;
    public static final byte SET_RFIDSN_UPLOAD_PERIOD = (byte) 0xD0;
    public static final byte BOOTLOADER_START = (byte) 0xF0;
    public static final byte BOOTLOADER_DATA = (byte) 0xF1;
    public static final byte BOOTLOADER_STOP = (byte) 0xF2;

    private byte commandID;
    /**
     * Starts empty, so a fresh Message encodes as {0, 0}.
     */
    private byte[] params = new byte[0];
    private MessageCallback callback;

    public Message() {
    }

    public Message(byte commandID, byte[] params) {
        set(commandID, params);
    }

    /**
     * Reads one frame; null when it is shorter than its parameter length says.
     */
    public static Message fromBytes(byte[] frame) {
        // The length byte is read unsigned (0 to 255): {0x01, 3, 2, 5, 9} parses as ID 1 with
        // params {2, 5, 9}, and {0x01, 3, 2} returns null.
        if (frame == null || frame.length < 2 || frame.length < 2 + (frame[1] & 0xff)) {
            return null;
        }
        // Bytes past the stated length are dropped.
        return new Message(frame[0], Arrays.copyOfRange(frame, 2, 2 + (frame[1] & 0xff)));
    }

    public byte[] toBytes() {
        // A speed {50, -50} encodes as {0x21, 2, 50, -50}.
        byte[] frame = new byte[2 + params.length];
        frame[0] = commandID;
        frame[1] = (byte) params.length;
        System.arraycopy(params, 0, frame, 2, params.length);
        return frame;
    }

    private void set(byte commandID, byte[] params) {
        this.commandID = commandID;
        // Keeps the array itself, so changing it later changes the frame.
        this.params = params;
    }

    public byte getCommandID() {
        return commandID;
    }

    public byte[] getParams() {
        return params;
    }

    public MessageCallback getCallback() {
        return callback;
    }

    /**
     * A non-null callback makes MessageClient hold the message until its reply, a timeout or a
     * send failure.
     */
    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Each cmd method overwrites both commandID and params, so only the last one called on a
     * message is sent.
     */
    public void cmdGetSystemVersion() {
        set(GET_SYSTEM_VERSION, new byte[0]);
    }

    public void cmdSetIdle() {
        set(SET_IDLE, new byte[0]);
    }

    public void cmdSetAvoidObstacle() {
        set(SET_AVOID_OBSTACLE, new byte[0]);
    }

    public void cmdSetFollowLine() {
        set(SET_FOLLOW_LINE, new byte[0]);
    }

    public void cmdSetFollowLight() {
        set(SET_FOLLOW_LIGHT, new byte[0]);
    }

    public void cmdSetLED(CMDParams.LED led) {
        set(SET_LED, led.getBytes());
    }

    public void cmdSetSpeed(CMDParams.SmartCatSpeed speed) {
        set(SET_SPEED, speed.getBytes());
    }

    public void cmdSetDisplacement(CMDParams.Displacement displacement) {
        set(SET_DISPLACEMENT, displacement.getBytes());
    }

    public void cmdGetMoveState() {
        set(GET_MOVE_STATE, new byte[0]);
    }

    public void cmdSetMusic(CMDParams.Music music) {
        set(SET_MUSIC, music.getBytes());
    }

    public void cmdGetMusicVolume() {
        set(GET_MUSIC_VOLUME, new byte[0]);
    }

    public void cmdGetMusicState() {
        set(GET_MUSIC_STATE, new byte[0]);
    }

    public void cmdSetSystemEnergyUploadPeriod(CMDParams.UploadPeriod period) {
        set(SET_SYSTEM_ENERGY_UPLOAD_PERIOD, period.getBytes());
    }

    public void cmdSetInfraredStatusUploadPeriod(CMDParams.UploadPeriod period) {
        set(SET_INFRARED_STATUS_UPLOAD_PERIOD, period.getBytes());
    }

    public void cmdSetUltraSonicValueUploadPeriod(CMDParams.UploadPeriod period) {
        set(SET_ULTRASONIC_UPLOAD_PERIOD, period.getBytes());
    }

    public void cmdSetPhotoSensitiveValueUploadPeriod(CMDParams.UploadPeriod period) {
        set(SET_PHOTOSENSITIVE_UPLOAD_PERIOD, period.getBytes());
    }

    public void cmdSetRFIDSNUploadPeriod(CMDParams.UploadPeriod period) {
        set(SET_RFIDSN_UPLOAD_PERIOD, period.getBytes());
    }

    public void cmdBootloaderStart(CMDParams.FirmwareInfo firmwareInfo) {
        set(BOOTLOADER_START, firmwareInfo.getBytes());
    }

    public void cmdBootloaderDataWithOffset(CMDParams.BootloaderData data) {
        set(BOOTLOADER_DATA, data.getBytes());
    }

    public void cmdBootloaderStop() {
        set(BOOTLOADER_STOP, new byte[0]);
    }
}
