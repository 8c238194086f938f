package experiment;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNull;

import config.DeviceIdHelper;

import engine.core.SdkCore;

import event.store.EventDbManager;
import event.store.RemoteConfig;

import java.util.List;

/**
 * Keeps the rows of a remote-config answer: every parameter in se_remote_config, and one se_shunt
 * record per experiment group the device was put in.
 */
public final class ExperimentStore {

    /** Row type of an experiment parameter; type 1 is a plain remote-config parameter. */
    public static final int TYPE_EXPERIMENT = 2;

    private static final ExperimentStore INSTANCE = new ExperimentStore();

    private ExperimentStore() {
    }

    public static ExperimentStore getInstance() {
        return INSTANCE;
    }

    public void saveAll(List<RemoteConfig> records) {
        // A null list stores nothing.
        if (isNull(records)) {
            return;
        }
        EventDbManager db = EventDbManager.getInstance();
        for (RemoteConfig record : records) {
            // Rows with no name are skipped, since name is the table key.
            if (isNull(record) || isEmpty(record.name)) {
                continue;
            }
            // Every named row is saved, experiment or not. Only experiment rows with a group also
            // get a shunt record.
            db.saveRemoteConfig(record);
            if (record.type == TYPE_EXPERIMENT && !isEmpty(record.groupId)) {
                saveShunt(db, record);
            }
        }
    }

    private void saveShunt(EventDbManager db, RemoteConfig record) {
        // The subject is the one the server split on, else this device.
        String subjectId = isEmpty(record.subjectValue) ? DeviceIdHelper.getInstance().getDeviceId() : record.subjectValue;
        String appKey = SdkCore.getInstance().getAppKey();
        // Nulls become "" so the lookup and the insert compare the same values. A device id of
        // null is stored as "".
        subjectId = isNull(subjectId) ? "" : subjectId;
        String entityId = isNull(record.entityId) ? "" : record.entityId;
        appKey = isNull(appKey) ? "" : appKey;
        // se_shunt has no key, so this check is what keeps one record per subject, group, entity
        // and app key.
        if (!db.hasShuntRecord(subjectId, record.groupId, entityId, appKey)) {
            db.insertShuntRecord(subjectId, record.groupId, entityId, appKey);
        }
    }
}
