/*
 * Firmware update notifications that LogicAPI raises: start, per-chunk progress percentage, and
 * finish.
 */
package co.dornelia.smartcatkit.action;

public interface UpdateCallback {
    void updateStart();
    void updateProgress(float progress);
    void updateFinish();
}
