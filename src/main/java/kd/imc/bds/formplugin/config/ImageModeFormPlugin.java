/*
 * Handles the image mode form. The org_advconap list is shown only while scope is false, both when
 * data is first bound and whenever scope changes. The org picker for orgid is filtered in three
 * ways. It leaves out orgs already in this form's org entry and orgs referenced by any bds_mode
 * record. It also keeps only orgs the current user has permission for, unless the user has
 * permission on all orgs.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;

import org.apache.commons.compress.utils.Lists;

public class ImageModeFormPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("orgid");
        // Registers this plugin as the F7 listener, so beforeF7Select runs when the orgid picker
        // opens.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        if ("orgid".equals(control.getKey())) {
            initOrgCustomerFilters(beforeF7SelectEvent);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // scope is cast to Boolean and negated: true hides the list and false shows it.
        Boolean scope = !(Boolean) (this.getModel().getDataEntity().get("scope"));
        setOrgNapVisible(scope);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("scope".equals(e.getProperty().getName())) {
            // Reads the new value from the first change set entry only.
            Boolean scope = !(Boolean) e.getChangeSet()[0].getNewValue();
            setOrgNapVisible(scope);
        }
    }

    /**
     * 是否显示单位信息列表
     */
    private void setOrgNapVisible(Boolean flag) {
        this.getView().setVisible(flag, "org_advconap");
    }

    private void initOrgCustomerFilters(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> list = Lists.newArrayList();

        DynamicObjectCollection orgEntryEntity = getModel().getEntryEntity("org");
        if (!CollectionUtils.isEmpty(orgEntryEntity)) {
            // Rows whose orgid is still empty are skipped, so they add nothing to the exclusion
            // list.
            List<Object> orgPkList = orgEntryEntity.stream().filter(
                    item -> null != item.getDynamicObject("orgid")
            ).map(
                    item -> item.getDynamicObject("orgid").getPkValue()
            ).collect(Collectors.toList());
            QFilter filter2 = new QFilter("id", "not in", orgPkList);
            list.add(filter2);
        }

        // 排除已在影像模式中使用的组织
        DynamicObjectCollection collection = QueryServiceHelper.query("bds_mode", "org.orgid as id", new QFilter[]{});
        if (!CollectionUtils.isEmpty(collection)) {
            List<Long> orgIdList = collection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            list.add(new QFilter("id", "not in", orgIdList));
        }
        //过滤出有权限的作用单位
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        // The "in" filter is added only without all-org permission; with full permission no
        // restriction applies.
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            List<Long> orgIdList = userHasPermOrgs.getHasPermOrgs();
            QFilter filter = new QFilter("id", "in", orgIdList);
            list.add(filter);
        }
        // All collected filters are passed to the picker together; with none collected, the list
        // is empty.
        beforeF7SelectEvent.setCustomQFilters(list);
    }
}
