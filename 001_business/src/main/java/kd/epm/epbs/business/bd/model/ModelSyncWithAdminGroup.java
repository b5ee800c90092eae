/*
 * Declares an empty subclass of ModelSyncBaseImpl that adds nothing of its own.
 */
package kd.epm.epbs.business.bd.model;

public class ModelSyncWithAdminGroup extends ModelSyncBaseImpl {
}
