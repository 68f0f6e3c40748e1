/*
 * Contract for the device-control facade that LogicAPI implements: motion and music commands, mode
 * switches that combine idle, LED and tone commands, accessors for sensor readings cached from
 * device replies, and firmware updates from a byte array or a file.
 */
package co.dornelia.smartcatkit.action;

import co.dornelia.smartcatkit.model.CMDParams.Displacement;
import co.dornelia.smartcatkit.model.CMDParams.InfraredStatus;
import co.dornelia.smartcatkit.model.CMDParams.PhotoSensitive;
import co.dornelia.smartcatkit.model.CMDParams.RFIDSN;
import co.dornelia.smartcatkit.model.CMDParams.SystemEnergy;
import co.dornelia.smartcatkit.model.CMDParams.SystemVersion;
import co.dornelia.smartcatkit.model.CMDParams.UltraSonic;

/**
 * In LogicAPI the get methods only return the last snapshot received and never query the device,
 * and updateFirmwareWithFileUrl opens fileUrl as a local file path.
 */
public interface LogicAPIInterface {
    /**
     * 移动指定距离
     */
    void cmdSetDisplacement(ActionCallback actionCallback, Displacement displacement);

    /**
     * 调整音量大小
     */
    void cmdSetMusicVolume(byte volume);

    /**
     * 开始播放
     */
    void cmdSetStartPlayMusic(final ActionCallback actionCallback, byte musicID);

    /**
     * 停止播放
     */
    void cmdSetStopPlayMusic();

    /**
     * 进入编程模式
     */
    void enterProgramMode();

    /**
     * 进入rfid模式
     */
    void enterRFIDMode();

    /**
     * 进入遥控模式
     */
    void enterRemoteControlMode();

    /**
     * 进入待机模式
     */
    void enterStandbyMode();

    //获取红外传感器状态
    InfraredStatus getInfraredStatus();

    //获取光感传感器状态
    PhotoSensitive getPhotoSensitive();

    //获取rfid信息
    RFIDSN getRfidsn();

    //获取超声测距信息
    UltraSonic getSonic();

    //获取当前电量信息
    SystemEnergy getSystemEnergy();

    //蓝牙连接提示音
    void playBLEConnectedMusic();

    //待机模式提示音
    void playEnterStandbyMusic();


    /**
     * 升级固件
     */
    void updateFirmwareWithData(byte[] firmwareData, SystemVersion sysVersion, UpdateCallback updateCallback);

    /**
     * 升级固件
     */
    void updateFirmwareWithFileUrl(String fileUrl,SystemVersion sysVersion,UpdateCallback updateCallback);
}
