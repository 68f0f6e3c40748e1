/*
 * Drives LogicAPI and MessageClient against the simulated robot and checks the robot's state and
 * the order of the callbacks. Callbacks append to heard, so each test compares one list of what
 * the kit reported. action() also records whether the robot was moving or playing at that moment,
 * which shows whether a start came after the command took effect and a finish after it ended. Most
 * tests connect first; one checks framing with no link at all, and one checks a send made before
 * connecting.
 */
package co.dornelia.bluetoothtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.dornelia.smartcatkit.action.ActionCallback;
import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.action.UpdateCallback;
import co.dornelia.smartcatkit.client.ConnectType;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.model.Message;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The kit's moves, sounds, modes and firmware upload through LogicAPI, then the rules they rest on.
 */
public class KitTest extends HostTest {
    /**
     * Filled by callbacks, which may run on the app's threads while the test thread reads it; the
     * copy-on-write list keeps those reads consistent.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Hears each call with whether the robot still moves or plays. */
    private ActionCallback action() {
        return new ActionCallback() {
            @Override
            public void onActionStart() {
                // sound >= 0 means a sound is playing, since the robot holds -1 for none.
                heard.add("start " + (robot.moving || robot.sound >= 0));
            }

            @Override
            public void onActionFinish() {
                heard.add("finish " + (robot.moving || robot.sound >= 0));
            }
        };
    }

    /**
     * Records each update callback by name and each progress value as its float text, such as
     * 50.0, so a whole upload reads as one list.
     */
    private UpdateCallback updates() {
        return new UpdateCallback() {
            @Override
            public void updateStart() {
                heard.add("updateStart");
            }

            @Override
            public void updateProgress(float progress) {
                heard.add(String.valueOf(progress));
            }

            @Override
            public void updateFinish() {
                heard.add("updateFinish");
            }
        };
    }

    @Test
    public void displacementStartsOnAckAndFinishesWhenMoveEnds() throws Exception {
        connect();
        // A move of 100 units keeps the robot moving for 100 × 10 = 1000 ms. "start true" means
        // the start came while it moved, and "finish false" means the finish came after it
        // stopped.
        LogicAPI.Instance().cmdSetDisplacement(action(), new CMDParams.Displacement(100));
        await(() -> heard.contains("finish false"));
        assertEquals(Arrays.asList("start true", "finish false"), heard);
        heard.clear();
        // These two moves go back to back, and the robot restarts its 500 ms end timer (50 × 10)
        // on the second. The test expects a start for each move but only one finish, given once
        // neither move runs.
        LogicAPI.Instance().cmdSetDisplacement(action(), new CMDParams.Displacement(50));
        LogicAPI.Instance().cmdSetDisplacement(action(), new CMDParams.Displacement(50));
        await(() -> heard.contains("finish false"));
        assertEquals(Arrays.asList("start true", "start true", "finish false"), heard);
    }

    @Test
    public void soundsPlayToTheirEndStopAndSetVolume() throws Exception {
        connect();
        LogicAPI api = LogicAPI.Instance();
        // Sound 9 plays for the robot's 1500 ms, after which sound returns to -1, so the finish
        // must come after that.
        api.cmdSetStartPlayMusic(action(), (byte) 9);
        await(() -> heard.contains("finish false"));
        assertEquals(Arrays.asList("start true", "finish false"), heard);
        // The robot reads a SET_MUSIC frame by its first parameter byte: 0 plays, 1 stops,
        // anything else sets the volume; the calls below use each case.
        api.cmdSetMusicVolume((byte) 4);
        api.playBLEConnectedMusic();
        host.run(100);
        assertEquals(4, robot.volume);
        assertEquals(0xCA, robot.sound);
        api.cmdSetStopPlayMusic();
        host.run(100);
        assertEquals(-1, robot.sound);
        api.playEnterStandbyMusic();
        host.run(100);
        assertEquals(101, robot.sound);
    }

    @Test
    public void modesIdleRobotLightStandbyLedsAndPlayTheirSound() throws Exception {
        connect();
        LogicAPI api = LogicAPI.Instance();
        Runnable[] modes = {api::enterProgramMode, api::enterRFIDMode, api::enterRemoteControlMode, api::enterStandbyMode};
        // The last entry, -1, expects standby mode to start no sound.
        int[] sounds = {103, 105, 104, -1};
        for (int i = 0; i < modes.length; i++) {
            // Puts the robot in line following with no LEDs and no sound before each mode, so each
            // assertion can pass only from that mode's own frames.
            robot.mode = Message.SET_FOLLOW_LINE;
            robot.leds.clear();
            robot.sound = -1;
            modes[i].run();
            host.run(100);
            assertEquals(Message.SET_IDLE, robot.mode);
            // The robot keeps parameter bytes 1 to 7 of a SET_LED frame under byte 0: mode, third
            // byte, r, g, b, then the period little-endian, A0 0F = 0x0FA0 = 4000. LED 1 differs
            // from LED 6 only in its mode byte.
            assertArrayEquals(new byte[]{2, 2, 0, -52, -1, (byte) 0xA0, 0x0F}, robot.leds.get(1));
            assertArrayEquals(new byte[]{0, 2, 0, -52, -1, (byte) 0xA0, 0x0F}, robot.leds.get(6));
            assertEquals(sounds[i], robot.sound);
        }
    }

    @Test
    public void sensorGetterAndFirmwareUpdateFromFile() throws Exception {
        robot.setDistance(120);
        connect();
        // The robot sends a distance report only after the app sets its upload period, and then
        // every whole number of seconds, so 1500 ms allows one report at a one-second period.
        host.run(1500);
        assertEquals(120, LogicAPI.Instance().getSonic().getDistanceInt());
        byte[] firmware = new byte[300];
        new Random(3).nextBytes(firmware);
        File file = File.createTempFile("smartcat", ".bin");
        Files.write(file.toPath(), firmware);
        LogicAPI.Instance().updateFirmwareWithFileUrl(file.getPath(), new CMDParams.SystemVersion((byte) 3, (byte) 1, (byte) 4), updates());
        // The robot drops the link 300 ms after the start frame and can send nothing until a new
        // connection, so this wait also covers a reconnect.
        await(() -> heard.contains("updateFinish"));
        assertEquals(Arrays.asList("updateStart", "0.0", "50.0", "100.0", "updateFinish"), heard);
        assertArrayEquals(firmware, robot.firmware);
        // The robot takes bytes 5 to 7 of the start frame as its version only if every byte was
        // written and the byte sum equals byte 4, so {3, 1, 4} shows that both length and checksum
        // agreed.
        assertArrayEquals(new byte[]{3, 1, 4}, robot.version);
    }

    @Test
    public void framesAndReportsReadBack() {
        Message led = new Message();
        // The period 4000 is packed as two little-endian bytes, 0x0FA0, giving A0 0F after the six
        // byte fields.
        led.cmdSetLED(new CMDParams.LED((byte) 1, (byte) 2, (byte) 2, (byte) 3, (byte) 4, (byte) 5, 4000));
        Message read = Message.fromBytes(led.toBytes());
        assertEquals(Message.SET_LED, read.getCommandID());
        assertArrayEquals(new byte[]{1, 2, 2, 3, 4, 5, (byte) 0xA0, 0x0F}, read.getParams());
        // A three-byte array that starts like an LED frame is expected to give null rather than a
        // message.
        assertNull(Message.fromBytes(new byte[]{Message.SET_LED, 3, 1}));
        // Little-endian: 44 + 1 × 256 = 300.
        assertEquals(300, new CMDParams.UltraSonic(new byte[]{44, 1, 0, 0}).getDistanceInt());
        // 200 is stored as the signed byte -56, so getLeft must read it unsigned to give 200.
        CMDParams.PhotoSensitive light = new CMDParams.PhotoSensitive(new byte[]{(byte) 200, 7});
        assertEquals(200, light.getLeft());
        assertEquals(7, light.getRight());
        // 0b0110 sets bits 1 and 2, which the robot's setInfrared uses for sensors 2 and 3.
        CMDParams.InfraredStatus infrared = new CMDParams.InfraredStatus(new byte[]{0b0110});
        assertFalse(infrared.isInfrared1());
        assertTrue(infrared.isInfrared2() && infrared.isInfrared3());
        assertFalse(infrared.isInfrared4());
        // An empty report is expected to give volume 0 rather than throw.
        assertEquals(0, new CMDParams.MusicVolume(new byte[0]).getVolume());
    }

    private void askVersion() {
        Message query = new Message();
        query.cmdGetSystemVersion();
        // Records the state name with the reply's parameter count: 0 on failure or timeout, 3 for
        // the robot's version bytes.
        query.setCallback((state, reply) -> heard.add(state + " " + reply.getParams().length));
        MessageClient.Instance().sendMessage(query);
    }

    @Test
    public void replyReachesRequestSilenceTimesOutAndNoLinkFails() throws Exception {
        askVersion();
        // With no link, the failure is reported at once, before any looper time passes.
        assertEquals(Arrays.asList("MSG_SEND_FAIL 0"), heard);
        connect();
        robot.unanswered.add(Message.GET_SYSTEM_VERSION);
        askVersion();
        // The robot swallows this query. Nothing is heard after 900 ms, and the timeout is
        // expected by 1100 ms.
        host.run(900);
        assertEquals(1, heard.size());
        host.run(200);
        // unanswered held the ID only once, so this query gets the three version bytes.
        askVersion();
        host.run(100);
        assertEquals(Arrays.asList("MSG_SEND_FAIL 0", "MSG_TIMEOUT 0", "MSG_REPLY 3"), heard);
    }

    @Test
    public void autoConnectReconnectsAfterDropWhileNormalReportsIt() throws Exception {
        connect();
        MessageClient.Instance().setConnectType(ConnectType.CONNECT_AUTO);
        // drop() reports a disconnection through Robolectric's GATT shadow, as if the robot had
        // ended the link.
        robot.drop();
        host.run(500);
        assertFalse(page("disconnect", ""));
        // Counting the didConnect from connect(), a second one shows that the automatic reconnect
        // reached the page.
        assertEquals(2, Collections.frequency(host.view.scripts, "javascript:responseMsgCallback('didConnect', '')"));
        MessageClient.Instance().setConnectType(ConnectType.CONNECT_NORMAL);
        robot.drop();
        host.run(500);
        assertTrue(page("disconnect", ""));
    }

    @Test
    public void chunkUploadSendsShortLastChunkAndResendsAfterTimeout() throws Exception {
        connect();
        // The robot reads the first data frame but does not answer it, so the kit must resend
        // offset 0 after its timeout.
        robot.unanswered.add(Message.BOOTLOADER_DATA);
        byte[] firmware = new byte[1000];
        new Random(5).nextBytes(firmware);
        LogicAPI.Instance().updateFirmwareWithData(firmware, new CMDParams.SystemVersion((byte) 1, (byte) 2, (byte) 3), updates());
        await(() -> heard.contains("updateFinish"));
        List<String> chunks = new ArrayList<>();
        for (Message message : robot.received) {
            if (message.getCommandID() == Message.BOOTLOADER_DATA) {
                // Each data frame's parameters start with a little-endian int offset and an
                // unsigned length byte, followed by that many firmware bytes, as the robot reads
                // them.
                ByteBuffer params = ByteBuffer.wrap(message.getParams()).order(ByteOrder.LITTLE_ENDIAN);
                chunks.add(params.getInt() + "+" + (params.get() & 0xff));
            }
        }
        // 1000 bytes in 128-byte chunks: offset 0 twice because of the resend, full chunks from
        // 128 to 768, then 896 with the last 1000 − 896 = 104 bytes.
        assertEquals("[0+128, 0+128, 128+128, 256+128, 384+128, 512+128, 640+128, 768+128, 896+104]", chunks.toString());
        // The robot writes each chunk at its offset, so the resent chunk overwrites itself and the
        // array still matches.
        assertArrayEquals(firmware, robot.firmware);
    }
}
