/*
 * An ActionLoop that polls the system version and ends at its first reply.
 */
package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Over at the first version reply: the robot answers again once it runs its bootloader.
 */
public class FirmwareUpdateLoop extends ActionLoop {
    @Override
    protected void query(Message message) {
        message.cmdGetSystemVersion();
    }

    /**
     * Ignores the parameters, so even an empty version reply ends the loop.
     */
    @Override
    protected boolean isOver(Message reply) {
        return true;
    }
}
