/*
 * Lets the current user pick which of their scan points to use, and optionally make it their
 * default. initData lists the user's scan points as entry rows, marks the default, selects the
 * current one, and stores that row index in the page cache so afterBindData can select it again.
 * Either button returns the chosen scan point's id to the parent and closes the window.
 * btnok_set_default first saves the choice to the user's bds_user_scan_spot record, creating one
 * when none exists.
 */
package kd.imc.bds.formplugin.config;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.service.ScanSpotService;

import org.apache.commons.lang3.StringUtils;

public class ScanSpotSwitchPlugin extends LicenseFormPlugin implements RowClickEventListener {

    private static final String ENTITY_KEY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok_set_default", "btnok");
        EntryGrid cardEntry = this.getView().getControl(ENTITY_KEY);
        cardEntry.addRowClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void afterBindData(EventObject e) {
        String currentIndex = this.getPageCache().get("currentIndex");
        // The cache holds the index as text, so it is parsed before selecting. An empty value
        // means initData stored nothing.
        if(StringUtils.isNotEmpty(currentIndex))
        {
            EntryGrid entryGrid = this.getView().getControl(ENTITY_KEY);
            entryGrid.selectRows(Integer.parseInt(currentIndex));
        }
    }

    private void initData()
    {
        Long currentScanSpot = (Long)this.getView().getFormShowParameter().getCustomParam("currentScanSpot");
        List<Long> userScanSpots = ScanSpotService.getScanSpotByUser(Long.valueOf(RequestContext.get().getUserId()));
        // With no scan points the user sees a tip and the entry stays empty. Nothing is cached, so
        // afterBindData selects no row.
        if(userScanSpots == null || userScanSpots.isEmpty())
        {
            this.getView().showTipNotification("当前用户没有配置任何扫描点");
            return;
        }
        // A null or zero id both mean no current scan point, and the same rule applies to the
        // default below.
        if(currentScanSpot !=null && currentScanSpot!=0L)
        {
            DynamicObject scanSpot = ScanSpotService.getScanSpotObj(currentScanSpot);
            if(scanSpot !=null)
            {
                this.getModel().setValue("message","当前扫描点：" + scanSpot.getString("name"));
            }
        }
        Long defaultScanSpot = ScanSpotService.getDefaultScanSpotId();
        // The prompt to choose is shown only when neither a current nor a default scan point is
        // known.
        if((currentScanSpot == null || currentScanSpot == 0L) && (defaultScanSpot==null || defaultScanSpot==0L))
        {
            this.getModel().setValue("message","系统检测到你绑定了多个扫描点，并且没有设置默认扫描点，请选择本次操作扫描点");
        }

        int currentIndex = -1;
        //列表定值
        for(Long userScanSport: userScanSpots)
        {
            if(userScanSport == null) continue;
            int index = this.getModel().createNewEntryRow(ENTITY_KEY);
            this.getModel().setValue("scan_spot_name",userScanSport, index);
            if(defaultScanSpot !=null && defaultScanSpot!=0L && defaultScanSpot.equals(userScanSport))
            {
                this.getModel().setValue("default_scan_spot","1", index);
                if(currentIndex == -1)
                    currentIndex = index;
            }
            else
                this.getModel().setValue("default_scan_spot","0", index);
            if(currentScanSpot!=null && currentScanSpot!=0L && currentScanSpot.equals(userScanSport))
                currentIndex = index;
        }
        // -1 is stored when neither the default nor the current spot is among the rows.
        this.getPageCache().put("currentIndex",String.valueOf(currentIndex));
        if(currentIndex !=-1)
        {
            EntryGrid entryGrid = this.getView().getControl(ENTITY_KEY);
            entryGrid.selectRows(currentIndex);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Both buttons act on the entry's current row. A row without a scan point stops here with
        // a tip, and the window stays open.
        int index = this.getModel().getEntryCurrentRowIndex(ENTITY_KEY);
        DynamicObject scanSpot = (DynamicObject)this.getModel().getValue("scan_spot_name", index);
        if(scanSpot == null)
        {
            this.getView().showTipNotification("请选择扫描点");
            return;
        }
        Long scanSpotId = scanSpot.getLong("id");
        if ("btnok_set_default".equals(key))
        {
            // The user's existing default record is updated in place; otherwise a new one is
            // created for the request's user with its creation time. In both cases the modify time
            // and the chosen scan point are set before saving.
            DynamicObject userDefaultScanSpot = ScanSpotService.getDefaultScanSpot();
            if(userDefaultScanSpot == null)
            {
                userDefaultScanSpot = BusinessDataServiceHelper.newDynamicObject("bds_user_scan_spot");
                userDefaultScanSpot.set("userfield", RequestContext.get().getUserId());
                userDefaultScanSpot.set("createtime", new Date());
            }
            userDefaultScanSpot.set("modifytime", new Date());
            userDefaultScanSpot.set("scan_spot", this.getModel().getValue("scan_spot_name", index));
            SaveServiceHelper.save(new DynamicObject[]{userDefaultScanSpot});
            this.getView().returnDataToParent(scanSpotId);
            this.getView().close();
        }
        else if("btnok".equals(key))
        {
            this.getView().returnDataToParent(scanSpotId);
            this.getView().close();
        }

    }

}
