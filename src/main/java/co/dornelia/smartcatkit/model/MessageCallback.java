/*
 * Outcome listener for a sent message: msg is the robot's reply on MSG_REPLY and the message sent
 * otherwise.
 */
package co.dornelia.smartcatkit.model;

/**
 * Hears the outcome of a sent message: the robot's reply, no reply in time, or a frame that could
 * not be sent.
 */
public interface MessageCallback {
    enum MsgState {
        MSG_REPLY, MSG_TIMEOUT, MSG_SEND_FAIL
    }

    void onMsgReply(MsgState state, Message msg);
}
