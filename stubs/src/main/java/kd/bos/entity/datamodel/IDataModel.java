package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's form model: the members that plug-ins call. The host's implementation is
 * kd.bos.mvc.bill.BillModel.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    /**
     * The data entity, with its entries when includeEntry.
     */
    default DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    /**
     * Removes every row of the entry.
     */
    void deleteEntryData(String entryKey);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void beginInit();

    void endInit();
}
