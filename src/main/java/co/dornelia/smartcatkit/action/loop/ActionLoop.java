/*
 * Polls the robot on its own thread until an action ends. run sends a fresh state query every
 * INTERVAL ms, the reply callback tests the reply with isOver, and finish clears looping and calls
 * the ActionCallback once. Subclasses choose the query and may change the test. Replies arrive
 * through MessageClient callbacks rather than on the loop's thread, so looping is volatile and
 * finish is synchronized.
 */
package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.action.ActionCallback;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;

/**
 * While looping, asks the robot for its state every INTERVAL ms; the first reply that shows the
 * action is over ends the loop and calls onActionFinish once.
 */
public abstract class ActionLoop extends Thread {
    private static final long INTERVAL = 200;
    private volatile boolean looping = true;
    /**
     * Read only by finish, so set it before start() or a finish that comes first calls nobody.
     */
    private ActionCallback actionCallback;

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Passing false stops polling within one INTERVAL without calling onActionFinish, and any
     * later reply then finds looping false and finish does nothing.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Makes message the state query.
     */
    protected abstract void query(Message message);

    /**
     * A state reply of 0: the robot no longer runs the action.
     */
    protected boolean isOver(Message reply) {
        // Empty params never end the action; {0} ends it, {1} does not.
        return reply.getParams().length > 0 && reply.getParams()[0] == 0;
    }

    @Override
    public void run() {
        // The flag is checked once per round, so a query may still be in flight after finish; its
        // reply then finds looping false.
        while (looping) {
            // A new Message each round, because MessageClient holds each sent message in its wait
            // list until that message's reply or timeout.
            Message message = new Message();
            query(message);
            message.setCallback(new MessageCallback() {
                @Override
                public void onMsgReply(MsgState state, Message reply) {
                    // Timeouts and send failures are ignored here, and polling simply goes on.
                    if (state == MsgState.MSG_REPLY && isOver(reply)) {
                        finish();
                    }
                }
            });
            MessageClient.Instance().sendMessage(message);
            try {
                // With 200 ms rounds and MessageClient's 1000 ms reply timeout, up to five queries
                // can be waiting at once; each reply goes to the oldest one.
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends polling without calling onActionFinish.
                return;
            }
        }
    }

    /**
     * The synchronized check means two replies that arrive together still produce exactly one
     * onActionFinish.
     */
    private synchronized void finish() {
        if (looping) {
            looping = false;
            if (actionCallback != null) {
                actionCallback.onActionFinish();
            }
        }
    }
}
