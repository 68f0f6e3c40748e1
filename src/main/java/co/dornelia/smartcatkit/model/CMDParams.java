/*
 * Builds the parameter bytes of commands and parses the parameters of the robot's frames. Builder
 * classes keep their bytes and hand them to Message's cmd methods through package-private
 * getBytes. Parser classes take a reply's params in their constructor. read pads or cuts its input
 * to a fixed size, so short or empty params never throw, and write allocates exactly the size each
 * builder fills.
 */
package co.dornelia.smartcatkit.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The parameters of the robot's commands and reports. Values wider than a byte are little-endian;
 * a report shorter than its size reads as zeros past its end.
 */
public class CMDParams {
    /**
     * For example, SystemVersion reads {2, 5} as 2.5.0 and {} as 0.0.0; bytes past size are
     * ignored.
     */
    private static ByteBuffer read(byte[] bytes, int size) {
        return ByteBuffer.wrap(Arrays.copyOf(bytes, size)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Every builder fills the whole buffer, and array() returns the backing array as it stands.
     */
    private static ByteBuffer write(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Seconds between two reports of one sensor.
     */
    public static class UploadPeriod {
        private final int period;

        public UploadPeriod(int period) {
            this.period = period;
        }

        byte[] getBytes() {
            // Only the low 8 bits are kept: 300 becomes 44.
            return new byte[]{(byte) period};
        }
    }

    public static class SystemVersion {
        private final byte majorVersion;
        private final byte minorVersion;
        private final byte revision;

        public SystemVersion(byte[] bytes) {
            ByteBuffer b = read(bytes, 3);
            majorVersion = b.get();
            minorVersion = b.get();
            revision = b.get();
        }

        public SystemVersion(byte majorVersion, byte minorVersion, byte revision) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
            this.revision = revision;
        }

        public byte getMajorVersion() {
            return majorVersion;
        }

        public byte getMinorVersion() {
            return minorVersion;
        }

        public byte getRevision() {
            return revision;
        }
    }

    /**
     * One LED: its index, mode, a third byte that the callers pass as 2, its colour and its period
     * in milliseconds.
     */
    public static class LED {
        private final byte[] bytes;

        public LED(byte index, byte mode, byte type, byte r, byte g, byte b, int period) {
            // The layout is index, mode, type, r, g, b, then period low byte and high byte: LED(1,
            // 0, 2, -1, 0, 0, 100) gives {1, 0, 2, -1, 0, 0, 100, 0}.
            bytes = write(8).put(index).put(mode).put(type).put(r).put(g).put(b).putShort((short) period).array();
        }

        byte[] getBytes() {
            return bytes;
        }
    }

    public static class SmartCatSpeed {
        private final byte left;
        private final byte right;

        public SmartCatSpeed(byte left, byte right) {
            this.left = left;
            this.right = right;
        }

        byte[] getBytes() {
            return new byte[]{left, right};
        }
    }

    /**
     * action: 0 plays sound id, 1 stops the sound, 2 sets the volume to id.
     */
    public static class Music {
        private final byte action;
        private final byte id;

        public Music(byte action, byte id) {
            this.action = action;
            this.id = id;
        }

        byte[] getBytes() {
            return new byte[]{action, id};
        }
    }

    public static class MusicVolume {
        private final byte volume;

        public MusicVolume(byte[] bytes) {
            // A signed byte, read as it stands.
            volume = read(bytes, 1).get();
        }

        public byte getVolume() {
            return volume;
        }
    }

    /**
     * A distance to move, negative backwards.
     */
    public static class Displacement {
        private final int distance;

        public Displacement(int distance) {
            this.distance = distance;
        }

        byte[] getBytes() {
            // Displacement(300) gives {44, 1} and -1 gives {-1, -1}; values outside -32768..32767
            // wrap to 16 bits.
            return write(2).putShort((short) distance).array();
        }
    }

    public static class FirmwareInfo {
        private final byte[] bytes;

        public FirmwareInfo(int length, byte checksum, byte majorVersion, byte minorVersion, byte revision) {
            // Eight bytes: length as a little-endian int, then checksum, major, minor and
            // revision; a length of 1000 starts {-24, 3, 0, 0}.
            bytes = write(8).putInt(length).put(checksum).put(majorVersion).put(minorVersion).put(revision).array();
        }

        byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * A chunk of firmware at its offset; length is read unsigned.
     */
    public static class BootloaderData {
        private final byte[] bytes;

        public BootloaderData(int offset, byte length, byte[] data) {
            // Five header bytes plus the chunk: (byte) 200 builds 205 bytes. data must hold at
            // least that many bytes, or put throws IndexOutOfBoundsException; extra bytes are
            // ignored.
            bytes = write(5 + (length & 0xff)).putInt(offset).put(length).put(data, 0, length & 0xff).array();
        }

        byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * Battery level in percent.
     */
    public static class SystemEnergy {
        private final byte energy;

        public SystemEnergy(byte[] bytes) {
            energy = read(bytes, 1).get();
        }

        public byte getEnergy() {
            return energy;
        }
    }

    /**
     * Four infrared sensors, bit 0 to bit 3 of one byte.
     */
    public static class InfraredStatus {
        private final boolean[] infrared = new boolean[4];

        public InfraredStatus(byte[] bytes) {
            byte bits = read(bytes, 1).get();
            for (int i = 0; i < infrared.length; i++) {
                // Shift binds tighter than &, so bit i is tested: 9 reads as true, false, false,
                // true.
                infrared[i] = (bits >> i & 1) != 0;
            }
        }

        public InfraredStatus(boolean infrared1, boolean infrared2, boolean infrared3, boolean infrared4) {
            infrared[0] = infrared1;
            infrared[1] = infrared2;
            infrared[2] = infrared3;
            infrared[3] = infrared4;
        }

        public boolean isInfrared1() {
            return infrared[0];
        }

        public boolean isInfrared2() {
            return infrared[1];
        }

        public boolean isInfrared3() {
            return infrared[2];
        }

        public boolean isInfrared4() {
            return infrared[3];
        }
    }

    public static class UltraSonic {
        private final int distance;

        public UltraSonic(byte[] bytes) {
            // A signed little-endian int; a report of {42} is padded to 42.
            distance = read(bytes, 4).getInt();
        }

        public int getDistanceInt() {
            return distance;
        }
    }

    /**
     * Left and right light sensors, 0 to 255.
     */
    public static class PhotoSensitive {
        private final int left;
        private final int right;

        public PhotoSensitive(byte[] bytes) {
            ByteBuffer b = read(bytes, 2);
            // Masked to 0..255, so the byte -56 reads as 200.
            left = b.get() & 0xff;
            right = b.get() & 0xff;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }
    }

    /**
     * The serial number of the RFID card under the robot, 9 bytes.
     */
    public static class RFIDSN {
        private final byte[] sn;

        public RFIDSN(byte[] bytes) {
            // Pads a short serial with zeros and drops bytes past the ninth.
            sn = Arrays.copyOf(bytes, 9);
        }

        public byte[] getSn() {
            return sn;
        }
    }
}
