/*
 * An ActionLoop that polls GET_MOVE_STATE and ends at the first reply whose first parameter is 0.
 */
package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Over once the robot has stopped moving.
 */
public class DisplacementLoop extends ActionLoop {
    @Override
    protected void query(Message message) {
        message.cmdGetMoveState();
    }
}
