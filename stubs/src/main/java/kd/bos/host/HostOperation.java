package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * The host stand-in's operation runner: for an operation of an entity it creates the operation plug-ins
 * the metadata names, lets them prepare fields and add validators, runs the validators (any error stops
 * the operation), fires beforeExecuteOperationTransaction, then writes the data entities: delete removes
 * them; save, submit, audit, unaudit, enable, disable and the operations the metadata declares save
 * them; any other writes nothing.
 */
public final class HostOperation {
    private HostOperation() {
    }

    /**
     * The validation errors; empty when the operation ran.
     */
    public static List<String> execute(String operationKey, List<String> pluginClasses, DynamicObject[] dataEntities, boolean declared) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : pluginClasses) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(extended);
            v.validate();
            errors.addAll(v.getErrors());
        }
        if (!errors.isEmpty() || dataEntities.length == 0) {
            return errors;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            return errors;
        }
        switch (operationKey) {
            case "delete":
                for (DynamicObject obj : dataEntities) {
                    DataStore.delete(obj.getEntityName(), row -> row.getPkValue().equals(obj.getPkValue()));
                }
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                declared = true;
                break;
            default:
                break;
        }
        for (int i = 0; declared && !"delete".equals(operationKey) && i < dataEntities.length; i++) {
            DataStore.save(dataEntities[i]);
        }
        return errors;
    }
}
