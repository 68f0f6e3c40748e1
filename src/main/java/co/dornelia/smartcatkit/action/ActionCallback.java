/*
 * Start and finish notifications for an action; LogicAPI fires onActionStart when a command gets
 * its reply.
 */
package co.dornelia.smartcatkit.action;

public interface ActionCallback {
    void onActionStart();
    void onActionFinish();
}
