package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/**
 * Stand-in for the platform's list plug-in base: the list's selected and focused rows, and the
 * hyperlink event, and the events of loading the list (setFilter, beforeCreateListDataProvider,
 * packageData per cell). On a plain form (no list) the selection is empty.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof ListView ? ((BillList) getView().getControl(ListView.LIST_KEY)).getSelectedRows()
                : new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        if (!(getView() instanceof ListView)) {
            return null;
        }
        ListSelectedRow focus = ((BillList) getView().getControl(ListView.LIST_KEY)).getCurrentSelectedRowInfo();
        return focus == null ? null : focus.getPrimaryKeyValue();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
