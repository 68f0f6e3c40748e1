/*
 * Drives a device over MessageClient: each command builds a Message, may attach a reply callback,
 * and sends it. Motion and music commands start an action loop only once the device replies, and
 * they first stop any earlier loop of the same kind. A shared callback registered in the
 * constructor caches sensor readings from replies, and the getters return those readings. A
 * firmware update runs in stages: a start command, then a loop whose finish triggers chunked
 * sending on a single-thread executor, one reply at a time, then a stop command that reports
 * completion and restores the normal connect type.
 */
package co.dornelia.smartcatkit.action;

import android.os.Handler;
import android.util.Log;

import co.dornelia.smartcatkit.action.loop.ActionLoop;
import co.dornelia.smartcatkit.action.loop.DisplacementLoop;
import co.dornelia.smartcatkit.action.loop.FirmwareUpdateLoop;
import co.dornelia.smartcatkit.action.loop.PlayMusicLoop;
import co.dornelia.smartcatkit.client.ConnectType;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams.BootloaderData;
import co.dornelia.smartcatkit.model.CMDParams.Displacement;
import co.dornelia.smartcatkit.model.CMDParams.FirmwareInfo;
import co.dornelia.smartcatkit.model.CMDParams.InfraredStatus;
import co.dornelia.smartcatkit.model.CMDParams.LED;
import co.dornelia.smartcatkit.model.CMDParams.Music;
import co.dornelia.smartcatkit.model.CMDParams.PhotoSensitive;
import co.dornelia.smartcatkit.model.CMDParams.RFIDSN;
import co.dornelia.smartcatkit.model.CMDParams.SystemEnergy;
import co.dornelia.smartcatkit.model.CMDParams.SystemVersion;
import co.dornelia.smartcatkit.model.CMDParams.UltraSonic;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogicAPI implements LogicAPIInterface {
    private final static String TAG = "LogicAPI";
    private Handler handler = new Handler();
    /**
     * Chunk size in bytes; both the offset step and the progress divisor use it.
     */
    private final static int packetSize = 128;
    /**
     * Lets only the first finish of the firmware loop start the chunk transfer; it is cleared when
     * the stop command is acknowledged.
     */
    private volatile boolean updating = false;
    private static LogicAPI instance;
    private ActionCallback displacementCallback;
    private ActionCallback playMusicCallback;
    /**
     * A single worker thread, so chunk sends never overlap; each reply schedules the next task.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private UpdateCallback updateCallback;
    //固件提前读取进内存
    private byte[] firmwareData;
    /**
     * Index of the chunk being sent; startSending resets it, and only a reply advances it.
     */
    private int chunkIndex = 0;
    /**
     * Holds the start time in milliseconds during the transfer, and is overwritten with the
     * elapsed whole seconds once stop is acknowledged.
     */
    private long time = 0;
    private DisplacementLoop displacementLoop;
    private PlayMusicLoop playMusicLoop;
    private FirmwareUpdateLoop firmwareLoop;
    /**
     * Zero-filled defaults, which the getters return until a matching reply arrives.
     */
    private SystemEnergy systemEnergy = new SystemEnergy(new byte[]{0});
    private InfraredStatus infraredStatus = new InfraredStatus(false, false, false, false);
    private UltraSonic ultraSonic = new UltraSonic(new byte[]{0, 0, 0, 0});
    private PhotoSensitive photoSensitive = new PhotoSensitive(new byte[]{0, 0});
    private RFIDSN rfidsn = new RFIDSN(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});

    /**
     * Lazily creates the shared instance under the class lock; the constructor is public, so other
     * instances can exist and each one registers its own reply callback.
     */
    public static synchronized LogicAPI Instance() {
        if (null == instance) {
            instance = new LogicAPI();
        }
        return instance;
    }

    public LogicAPI() {
        // messageCallback is set by a field initializer, so it is already assigned when this body
        // runs.
        MessageClient.Instance().addMessageCallback(messageCallback);
    }

    /**
     * Sends one chunk per run in stop-and-wait fashion, and its reply callback decides whether to
     * advance or resend.
     */
    private class SendDataTask implements Runnable {
        @Override
        public synchronized void run() {
            Log.i(TAG, "Thread:" + Thread.currentThread().getName() + " State:" + Thread.currentThread().getState());
            // Example with a 1000-byte image: chunks 0 to 6 send 128 bytes each, chunk 7 at offset
            // 896 sends the last 104 bytes, and chunk 8 at offset 1024 exceeds the length, so the
            // stop command is sent.
            int offset = chunkIndex * packetSize;
            int length = firmwareData.length;
            if (offset > length) {
                stopBootloader();
            } else {
                Log.i(TAG, "length:" + length + "  index:" + chunkIndex + "  offset:" + offset);
                // length / packetSize is integer division before Math.ceil, so for 1000 bytes the
                // divisor is 7 and chunk 7 reports 100.
                float progress = (float) (chunkIndex * 100) / (float) Math.ceil(length / packetSize);
                if (updateCallback != null) {
                    updateCallback.updateProgress(progress);
                }
                // The final chunk is trimmed to the bytes that remain, so arraycopy stays within
                // firmwareData.
                boolean realDataCompleted = (length - offset) <= packetSize;
                byte[] realData;
                if (realDataCompleted) {
                    realData = new byte[length - offset];
                } else {
                    realData = new byte[packetSize];
                }
                System.arraycopy(firmwareData, offset, realData, 0, realData.length);
                Message message = new Message();
                message.cmdBootloaderDataWithOffset(new BootloaderData(offset, (byte) realData.length, realData));
                message.setCallback(new MessageCallback() {
                    @Override
                    public void onMsgReply(MsgState state, Message message) {
                        // A reply advances to the next chunk, a timeout resends the same chunk at
                        // once, and any other state resends it after two seconds; there is no
                        // retry count.
                        if (state == MsgState.MSG_REPLY) {
                            Log.i(TAG, "Reply");
                            chunkIndex++;
                            executor.schedule(new SendDataTask(), 0, TimeUnit.SECONDS);
                        } else {
                            if (state == MsgState.MSG_TIMEOUT) {
                                Log.i(TAG, "TimeOut");
                                executor.schedule(new SendDataTask(), 0, TimeUnit.SECONDS);
                            } else {
                                executor.schedule(new SendDataTask(), 2, TimeUnit.SECONDS);
                            }
                        }
                    }
                });
                MessageClient.Instance().sendMessage(message);
            }
        }
    }

    /**
     * Always restarts the transfer from the first chunk.
     */
    private synchronized void startSending() {
        chunkIndex = 0;
        executor.schedule(new SendDataTask(), 0, TimeUnit.SECONDS);
    }

    /**
     * Clears the looping flag and then interrupts the loop; a null loop is ignored.
     */
    private void stopLoop(ActionLoop loop) {
        if (null != loop) {
            if (loop.isLooping()) {
                loop.setLooping(false);
            }
            loop.interrupt();
        }
    }

    /**
     * First stage of an update: stop any previous firmware loop, prepare a new one whose finish
     * starts chunk sending, and send the start command carrying size, checksum and version.
     */
    private void startFirmwareUpdate(final FirmwareInfo firmwareInfo) {
        stopLoop(firmwareLoop);
        firmwareLoop = new FirmwareUpdateLoop();
        firmwareLoop.setActionCallback(new ActionCallback() {
            @Override
            public void onActionStart() {

            }

            @Override
            public void onActionFinish() {
                Log.i(TAG, "loop version action finish");
                // Only the first finish starts chunk sending, and the loop is stopped once it has
                // fired.
                if (!updating) {
                    updating = true;
                    stopLoop(firmwareLoop);
                    time = System.currentTimeMillis();
                    Log.i(TAG, "start update");
                    startSending();
                }
            }
        });
        // Captured locally so the reply starts the loop built by this call, even if a later update
        // has replaced the field.
        final FirmwareUpdateLoop loop = firmwareLoop;
        Message message = new Message();
        message.cmdBootloaderStart(firmwareInfo);
        message.setCallback(new MessageCallback() {
            @Override
            public void onMsgReply(MsgState state, Message message) {
                if (state == MsgState.MSG_REPLY) {
                    // The connect type switches to automatic for the transfer, and stopBootloader
                    // switches it back to normal.
                    MessageClient.Instance().setConnectType(ConnectType.CONNECT_AUTO);
                    if (updateCallback != null) {
                        updateCallback.updateStart();
                    }
                    loop.start();
                }
            }
        });
        MessageClient.Instance().sendMessage(message);
    }

    /**
     * Registered with MessageClient in the constructor; on a reply, the command ID selects which
     * cached reading is replaced by one parsed from the reply's params, and any other ID is
     * ignored.
     */
    private MessageCallback messageCallback = new MessageCallback() {
        @Override
        public void onMsgReply(MsgState state, Message msg) {
            if (state == MsgState.MSG_REPLY) {
                switch (msg.getCommandID()) {
                    case (byte) 0xCB:
                        // The setters go through LogicAPI.Instance(), so readings land on the
                        // shared instance whichever object registered this callback.
                        LogicAPI.Instance().setInfraredStatus(new InfraredStatus(msg.getParams()));
                        break;
                    case (byte) 0xCD:
                        LogicAPI.Instance().setSonic(new UltraSonic(msg.getParams()));
                        break;
                    case (byte) 0xCF:
                        LogicAPI.Instance().setPhotoSensitive(new PhotoSensitive(msg.getParams()));
                        break;
                    case (byte) 0xD1:
                        LogicAPI.Instance().setRfidsn(new RFIDSN(msg.getParams()));
                        break;
                    case (byte) 0xC9:
                        LogicAPI.Instance().setSystemEnergy(new SystemEnergy(msg.getParams()));
                        break;
                }
            }
        }
    };

    private void setInfraredStatus(InfraredStatus infraredStatus) {
        this.infraredStatus = infraredStatus;
    }

    private void setPhotoSensitive(PhotoSensitive photoSensitive) {
        this.photoSensitive = photoSensitive;
    }

    private void setRfidsn(RFIDSN rfidsn) {
        this.rfidsn = rfidsn;
    }

    private void setSystemEnergy(SystemEnergy systemEnergy) {
        this.systemEnergy = systemEnergy;
    }

    private void setSonic(UltraSonic ultraSonic) {
        this.ultraSonic = ultraSonic;
    }

    /**
     * Returns null for a null file or a short read, and throws IOException if the file cannot be
     * opened or read; once opened, the stream is closed in finally.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        if (null == file) {
            return null;
        }
        InputStream is = new FileInputStream(file);
        int len = (int) file.length();
        if (len > Integer.MAX_VALUE)
            return null;
        byte[] b = new byte[len];
        int offset;
        try {
            // read may return fewer bytes than requested, so the loop repeats until the buffer is
            // full or the stream ends.
            for (offset = 0; offset < b.length; ) {
                int readlen = is.read(b, offset, b.length - offset);
                if (readlen < 0) {
                    break;
                } else {
                    offset += readlen;
                }
            }
        } finally {
            is.close();
        }
        // A file that shrank between length() and reading leaves the buffer short, which yields
        // null.
        if (offset < b.length) {
            Log.e(TAG, "file length is error");
            return null;
        }
        return b;
    }

    /**
     * Last update stage: on reply, turns time into elapsed seconds, reports finish, restores the
     * normal connect type and clears updating so a new update can start chunk sending.
     */
    private void stopBootloader() {
        Message message = new Message();
        message.cmdBootloaderStop();
        message.setCallback(new MessageCallback() {
            @Override
            public void onMsgReply(MsgState state, Message message) {
                if (state == MsgState.MSG_REPLY) {
                    time = (System.currentTimeMillis() - time) / 1000;
                    if (updateCallback != null) {
                        updateCallback.updateFinish();
                    }
                    MessageClient.Instance().setConnectType(ConnectType.CONNECT_NORMAL);
                    updating = false;
                }
            }
        });
        MessageClient.Instance().sendMessage(message);
    }

    private void playRemoteControlMusic() {
        cmdSetStartPlayMusic(null, (byte) 104);
    }

    private void playProgramMusic() {
        cmdSetStartPlayMusic(null, (byte) 103);
    }

    private void playRfidMusic() {
        cmdSetStartPlayMusic(null, (byte) 105);
    }

    /**
     * Sent without a callback, so neither success nor failure is observed.
     */
    private void setIdle() {
        Message message = new Message();
        message.cmdSetIdle();
        MessageClient.Instance().sendMessage(message);
    }

    /**
     * 待机灯效显示
     */
    private void setStandbyLeds() {
        // Two LED commands go out back to back without callbacks, with their arguments passed
        // through unchanged.
        Message message = new Message();
        message.cmdSetLED(new LED((byte) 1, (byte) 2, (byte) 2, (byte) 0, (byte) 0xCC, (byte) 0xFF, 4000));
        MessageClient.Instance().sendMessage(message);

        message = new Message();
        message.cmdSetLED(new LED((byte) 6, (byte) 0, (byte) 2, (byte) 0, (byte) 0xCC, (byte) 0xFF, 4000));
        MessageClient.Instance().sendMessage(message);
    }

    @Override
    public void cmdSetDisplacement(final ActionCallback actionCallback, Displacement displacement) {
        // The previous displacement loop is stopped first, and each call's own loop starts only on
        // its reply. The callback lives in a field, so a newer call replaces it even for an earlier
        // pending reply.
        displacementCallback = actionCallback;
        stopLoop(displacementLoop);
        displacementLoop = new DisplacementLoop();
        displacementLoop.setActionCallback(displacementCallback);
        final DisplacementLoop loop = displacementLoop;
        Message message = new Message();
        message.cmdSetDisplacement(displacement);
        message.setCallback(new MessageCallback() {
            @Override
            public void onMsgReply(MsgState state, Message message) {
                if (state == MsgState.MSG_REPLY) {
                    if (null != displacementCallback) {
                        displacementCallback.onActionStart();
                    }
                    loop.start();
                }
            }
        });
        MessageClient.Instance().sendMessage(message);
    }

    @Override
    public void cmdSetMusicVolume(byte volume) {
        Music music = new Music((byte) 2, volume);
        Message message = new Message();
        message.cmdSetMusic(music);
        message.setCallback(new MessageCallback() {
            @Override
            public void onMsgReply(MsgState state, Message msg) {
                if (state == MsgState.MSG_REPLY) {
                    Log.i(TAG, "set music volume success");
                } else {
                    Log.i(TAG, "set music volume fail");
                }
            }
        });
        MessageClient.Instance().sendMessage(message);
    }

    @Override
    public void cmdSetStartPlayMusic(final ActionCallback actionCallback, byte musicID) {
        // Same pattern as cmdSetDisplacement: the previous music loop stops, the new loop starts
        // only on reply, and the callback used at reply time is whatever the field holds then.
        playMusicCallback = actionCallback;
        stopLoop(playMusicLoop);
        playMusicLoop = new PlayMusicLoop();
        playMusicLoop.setActionCallback(playMusicCallback);
        final PlayMusicLoop loop = playMusicLoop;
        Music music = new Music((byte) 0, musicID);
        Message message = new Message();
        message.cmdSetMusic(music);
        message.setCallback(new MessageCallback() {
            @Override
            public void onMsgReply(MsgState state, Message msg) {
                if (state == MsgState.MSG_REPLY) {
                    if (null != playMusicCallback) {
                        playMusicCallback.onActionStart();
                    }
                    loop.start();
                }

            }
        });
        MessageClient.Instance().sendMessage(message);

    }

    @Override
    public void cmdSetStopPlayMusic() {
        // Sent without a callback, and playMusicLoop is left as it is.
        Music music = new Music((byte) 1, (byte) 0);
        Message message = new Message();
        message.cmdSetMusic(music);
        MessageClient.Instance().sendMessage(message);
    }

    @Override
    public void enterProgramMode() {
        // Each mode switch sends idle, then the standby LEDs, then a mode tone, in that order
        // through MessageClient; enterStandbyMode sends only the first two.
        setIdle();
        setStandbyLeds();
        playProgramMusic();
    }

    @Override
    public void enterRFIDMode() {
        setIdle();
        setStandbyLeds();
        playRfidMusic();
    }

    @Override
    public void enterRemoteControlMode() {
        setIdle();
        setStandbyLeds();
        playRemoteControlMusic();
    }

    @Override
    public void enterStandbyMode() {
        setIdle();
        setStandbyLeds();
    }

    /**
     * Each getter returns the last cached reading, or the zero default if no reply has arrived
     * yet.
     */
    @Override
    public InfraredStatus getInfraredStatus() {
        return infraredStatus;
    }

    @Override
    public PhotoSensitive getPhotoSensitive() {
        return photoSensitive;
    }

    @Override
    public RFIDSN getRfidsn() {
        return rfidsn;
    }

    @Override
    public UltraSonic getSonic() {
        return ultraSonic;
    }

    @Override
    public SystemEnergy getSystemEnergy() {
        return systemEnergy;
    }


    @Override
    public void playBLEConnectedMusic() {
        cmdSetStartPlayMusic(null, (byte) 0xCA);
    }


    @Override
    public void playEnterStandbyMusic() {
        cmdSetStartPlayMusic(null, (byte) 101);
    }

    @Override
    public void updateFirmwareWithData(final byte[] firmwareData, final SystemVersion sysVersion, UpdateCallback updateCallback) {
        // The callback is stored even when firmwareData is null; in that case nothing is sent and
        // no callback fires.
        this.updateCallback = updateCallback;
        if (null != firmwareData) {
            this.firmwareData = firmwareData;
            // The checksum is the byte sum truncated to eight bits: 0x7F plus 0x02 gives 129,
            // which casts to (byte) 0x81. Sign extension of each byte does not change the low
            // eight bits.
            int sum = 0;
            for (byte data : firmwareData) {
                sum += data;
            }
            byte checksum = (byte) sum;
            // sysVersion is dereferenced here, so it must be non-null whenever firmwareData is.
            startFirmwareUpdate(new FirmwareInfo(firmwareData.length, checksum, sysVersion.getMajorVersion(), sysVersion.getMinorVersion(), sysVersion.getRevision()));
        }
    }

    @Override
    public void updateFirmwareWithFileUrl(String fileUrl, SystemVersion sysVersion, UpdateCallback updateCallback) {
        // Read errors are printed and swallowed, so the caller's UpdateCallback gets no signal
        // that anything failed.
        try {
            byte[] firmwareData = readFileBytes(new File(fileUrl));
            updateFirmwareWithData(firmwareData, sysVersion, updateCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
