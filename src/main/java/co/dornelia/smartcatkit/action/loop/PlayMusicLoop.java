/*
 * An ActionLoop that polls GET_MUSIC_STATE and ends at the first reply whose first parameter is 0.
 */
package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Over once the robot plays no sound.
 */
public class PlayMusicLoop extends ActionLoop {
    @Override
    protected void query(Message message) {
        message.cmdGetMusicState();
    }
}
