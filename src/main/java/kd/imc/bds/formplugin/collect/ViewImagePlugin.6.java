/*
 * Builds, at run time, the form metadata for one collapsible group of image-file cards, one card
 * per row map in the supplied list. Each card shows either a no-permission notice or the file
 * name, a type icon with a count, a row of status tag images and optional file labels. A running
 * display number is read from and written back to the caller's JSON object, so several groups
 * built one after another are numbered as one continuous sequence. A class-wide static field
 * records the serial number of the first row of the group built with num 1.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CommonUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin that registers as a listener for tab selection, hyperlink clicks, row clicks and
 * search entry; the code here only assembles panel metadata.
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {

	/**
	 * Two HTML non-breaking-space entities placed between a card's running number and its text, so
	 * number 3 and file a.pdf display as "3&nbsp;&nbsp;a.pdf".
	 */
	private static final String SPLIT = "&nbsp;&nbsp;";

	/**
	 * Icon font classes for the attachment-count vector that each readable card builds.
	 */
	private static final String FJ_ICON = "kdfont kdfont-fujian";

	/**
	 * Static, so one value is shared by every plugin instance; each call with num 1 and a
	 * non-empty list overwrites it with that list's first serial_no.
	 */
	private static String defaultTypeId=null;

	/**
	 * Returns a new group panel and has the side effect of advancing "index" in indexJson by one
	 * for every row in groupList. Callers that build several groups must pass the same indexJson
	 * in display order so the numbering continues. For example, index 5 with three rows labels the
	 * cards 5, 6 and 7 and stores 8.
	 */
	private FlexPanelAp createListGroupPanel(final int num, int billIndex, String grouName, List<Map<String, String>> groupList, final String pageId, JSONObject indexJson) {
		FlexPanelAp taxArchivesGroup = new FlexPanelAp();// 标签组
		// The key joins billIndex and num with no separator, so billIndex 1 with num 2 gives
		// "groupflexpanel12".
		taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
		taxArchivesGroup.setName(new LocaleString(grouName));
		taxArchivesGroup.setCollapsible(true);

		taxArchivesGroup.setDirection("column");
		taxArchivesGroup.setAlignItems("stretch");
		taxArchivesGroup.setGrow(0);
		Style style1 = new Style();
		Border border1 = new Border();
		border1.setTop("1px solid #e2e7ef");
		style1.setBorder(border1);
		Padding padding1 = new Padding();
		padding1.setRight("0px");
		style1.setPadding(padding1);
		Margin margin1 = new Margin();
		margin1.setLeft("-30px");
		style1.setMargin(margin1);


		taxArchivesGroup.setStyle(style1);

		taxArchivesGroup.setOverflow("scroll");

		taxArchivesGroup.setCollapsible(true);

		taxArchivesGroup.setDefaultcollapse(false);

		// fastjson's getIntValue yields 0 when the key is absent, so numbering then starts at 0.
		int index = indexJson.getIntValue("index");
		// A null or empty list gives an empty group, and the counter is written back unchanged.
		if (!ObjectUtils.isEmpty(groupList)) {
			boolean groupFlexOne = true;
			Style styleLeft = null;
			for (Map<String, String> pictureRow : groupList) {
				String typeid = pictureRow.get("serial_no");

				String invoiceTypeStr = pictureRow.get("invoice_type");
				String checkStatus = pictureRow.get("checkStatus");
				String otherAttach = pictureRow.get("otherAttach");
				String containKeyWord = pictureRow.get("containKeyWord");
				String innerFlag = pictureRow.get("innerFlag");
				String rescanStatus = pictureRow.get("rescanStatus");
				// The flag makes only the first row count, and only for the group with num 1;
				// later groups leave the static value alone.
				if(groupFlexOne && num == 1){
					defaultTypeId = typeid;
					groupFlexOne = false;
				}
				String type = pictureRow.get("type");
				String typename = pictureRow.get("typename");
				String count = pictureRow.get("count");
				// Built before the permission check, but only the readable branch displays it; the
				// no-permission notice uses the same number prefix.
				String fileName = index + SPLIT + pictureRow.get("fileName");
				String typepicture = pictureRow.get("picture");
				String verify = pictureRow.get("verify");
				String typeName = "";
				// Type "2" and type "3" each select their own icon path; any other type gets no
				// image path.
				if ("2".equals(type)) {
					typeName = "/icons/pc/label/fpy_dp.png";
				} else if ("3".equals(type)) {
					typeName = "/icons/pc/label/fpy_zp.png";
				}
				// serial_no must be present and at least six characters long, or substring throws
				// and the whole group fails to build.
				String serialNo = typeid.substring(6);
				CommonUtils.getMultiValues(serialNo);
				int attachCount = 0;

				// Outer card for this row; this key and every child key embed serial_no, so keys
				// stay distinct only while serial_no values are distinct within the form.
				FlexPanelAp typeFlexAp = new FlexPanelAp();
				typeFlexAp.setKey("typeflexpanel1_" + typeid);
				typeFlexAp.setCollapsible(false);
				typeFlexAp.setDirection("row");
				typeFlexAp.setWidth(new LocaleString("196px"));
				typeFlexAp.setGrow(0);
				Style style = new Style();
				Border border = new Border();
				border.setTop("1px solid #e2e7ef");

				style.setBorder(border);
				Padding padding = new Padding();
				padding.setTop("8px");
				padding.setBottom("8px");
				style.setPadding(padding);
				Margin margin = new Margin();
				margin.setLeft("54px");
				style.setMargin(margin);

				typeFlexAp.setStyle(style);
				typeFlexAp.setOverflow("scroll");
				typeFlexAp.setAlignItems("center");
				typeFlexAp.setAlignContent("center");
				typeFlexAp.setWrap(false);
				typeFlexAp.setClickable(true);
				typeFlexAp.setGrow(1);
				typeFlexAp.setShrink((float) 0);

				// Column that fills the card and holds either the notice or the stacked up, down,
				// tag and label panels.
				FlexPanelAp typeFlexApRight = new FlexPanelAp();
				typeFlexApRight.setKey("typeflexpanel3_" + typeid);
				typeFlexApRight.setCollapsible(false);
				typeFlexApRight.setDirection("column");
				typeFlexApRight.setWidth(new LocaleString("100%"));
				typeFlexApRight.setHeight(new LocaleString("100%"));

				typeFlexApRight.setAlignSelf("stretch");
				typeFlexApRight.setOverflow("scroll");
				typeFlexApRight.setAlignItems("center");
				typeFlexApRight.setJustifyContent("center");
				typeFlexApRight.setClickable(true);

				typeFlexApRight.setGrow(1);
				typeFlexApRight.setShrink((float) 0);

				String noPermission = pictureRow.get("noPermission");

				// Rows flagged "1" get only a grey notice label, with no file name, icons or tags.
				if ("1".equals(noPermission)) {

					LabelAp noPermLabel = new LabelAp();
					noPermLabel.setKey("typelabel_noperm_" + typeid);
					noPermLabel.setName(new LocaleString(index + SPLIT + "您无权查看该影像文件内容，请联系管理员，授予对应权限"));

					noPermLabel.setFontSize(12);
					Style noPermStyle = new Style();
					Margin noPermMargin = new Margin();
					noPermMargin.setTop("4px");
					noPermMargin.setLeft("4px");
					noPermStyle.setMargin(noPermMargin);
					noPermLabel.setStyle(noPermStyle);
					noPermLabel.setForeColor("#666666");

					typeFlexApRight.getItems().add(noPermLabel);


					typeFlexAp.getItems().add(typeFlexApRight);

					// The counter advances in both branches, so hidden files still use up a number
					// and the sequence has no gaps.
					index++;

				} else {

					// Upper half of the card: the numbered file name and, when present, the
					// other-attachment badge.
					FlexPanelAp typeFlexApUp = new FlexPanelAp();
					typeFlexApUp.setKey("typeflexpanel4_" + typeid);
					typeFlexApUp.setCollapsible(false);
					typeFlexApUp.setDirection("column");
					typeFlexApUp.setWidth(new LocaleString("100%"));
					typeFlexApUp.setHeight(new LocaleString("50%"));
					typeFlexApUp.setAlignSelf("stretch");
					typeFlexApUp.setOverflow("scroll");
					typeFlexApUp.setJustifyContent("default");
					typeFlexApUp.setAlignItems("left");
					typeFlexApUp.setGrow(0);
					typeFlexApUp.setShrink(0f);
					Style style2 = new Style();
					Margin marginlabel2 = new Margin();
					style2.setMargin(marginlabel2);
					typeFlexApUp.setStyle(style2);
					typeFlexApUp.setClickable(true);

					// Lower half of the card: the type image and the count label, added only when
					// count is non-empty.
					FlexPanelAp typeFlexApDown = new FlexPanelAp();
					typeFlexApDown.setKey("typeflexpanel5_" + typeid);
					typeFlexApDown.setCollapsible(false);
					typeFlexApDown.setDirection("row");
					typeFlexApDown.setWidth(new LocaleString("100%"));
					typeFlexApDown.setHeight(new LocaleString("50%"));
					typeFlexApDown.setOverflow("scroll");
					typeFlexApDown.setJustifyContent("default");
					typeFlexApDown.setAlignItems("center");
					Style style3 = new Style();
					Margin marginlabel3 = new Margin();
					style3.setMargin(marginlabel3);
					typeFlexApDown.setStyle(style3);
					typeFlexApDown.setClickable(true);

					LabelAp labelAp = new LabelAp();
					labelAp.setKey("typelabel6_" + typeid);
					labelAp.setName(new LocaleString(count));
					labelAp.setFontSize(12);
					Style stylelabel = new Style();
					Margin marginlabel = new Margin();
					marginlabel.setTop("4px");
					marginlabel.setLeft("4px");
					stylelabel.setMargin(marginlabel);
					labelAp.setStyle(stylelabel);

					labelAp.setForeColor("#3598FF");

					// 扫描文件附件数量图标
					VectorAp vectorAp = new VectorAp();
					vectorAp.setKey("vectorAp_" + typeid);
					vectorAp.setfontClass(FJ_ICON);
					Style vectorStyle = new Style();
					Margin marginvector = new Margin();
					marginvector.setTop("4px");
					marginvector.setLeft("2px");
					marginvector.setRight("4px");
					vectorStyle.setMargin(marginvector);
					vectorAp.setStyle(vectorStyle);

					ImageAp imageAp = new ImageAp();
					imageAp.setKey("typeimage2_" + typeid);
					imageAp.setWidth(new LocaleString("24px"));
					imageAp.setHeight(new LocaleString("14px"));
					imageAp.setName(new LocaleString(typename));
					Margin marginlabeImage = new Margin();
					marginlabeImage.setLeft("4px");
					marginlabeImage.setTop("4px");

					Style styleImage = new Style();
					styleImage.setMargin(marginlabeImage);
					imageAp.setStyle(styleImage);
					imageAp.setImageZoom(true);
					imageAp.setClickable(true);
					imageAp.setImageKey(typeName);

					// Row of status tag images; it is always added to a readable card, even when
					// no tag qualifies.
					FlexPanelAp typeFlexTest = new FlexPanelAp();
					typeFlexTest.setKey("typeflexpanel6_" + typeid);
					typeFlexTest.setCollapsible(false);
					typeFlexTest.setDirection("row");
					typeFlexTest.setWidth(new LocaleString("100%"));
					typeFlexTest.setHeight(new LocaleString("50%"));
					typeFlexTest.setOverflow("scroll");
					typeFlexTest.setJustifyContent("default");
					typeFlexTest.setAlignItems("center");
					Style style4 = new Style();
					Margin marginlabel4 = new Margin();
					style4.setMargin(marginlabel4);
					typeFlexTest.setStyle(style4);
					typeFlexTest.setClickable(true);

					// isDigits keeps Long.valueOf from seeing letters, though a digit string
					// longer than a long can hold would still throw. The verified tag needs all
					// three conditions: numeric type, a type that needs checking, and checkStatus
					// "1".
					if (NumberUtils.isDigits(invoiceTypeStr) && InputInvoiceTypeEnum.needCheck(Long.valueOf(invoiceTypeStr)) && StringUtils.equals("1", checkStatus)) {
						ImageAp invoiceLabelAp = createImageApByPicture(index, "已验", "/icons/pc/label/fpy_dataxf.png");
						typeFlexTest.getItems().add(invoiceLabelAp);
					}
					// The literal text "null" is treated like an absent invoice type, and a null
					// label return is skipped.
					if (StringUtils.isNotEmpty(invoiceTypeStr) && !StringUtils.equals(invoiceTypeStr, "null")) {
						ImageAp invoiceLabelAp = checkAndCreateLabel(invoiceTypeStr, index);
						if (invoiceLabelAp != null) {
							typeFlexTest.getItems().add(invoiceLabelAp);
						}
					}
					if ("YES".equals(containKeyWord)) {//关键字
						ImageAp imageAp1 = createImageApByPicture(index, "关键字", "/kingdee/imc/images/pc/icons/label/fpy_gjz.png");
						typeFlexTest.getItems().add(imageAp1);
					}
					if ("1".equals(innerFlag)) {//内部交易
						ImageAp imageAp1 = createImageApByPicture(index, "内部交易", "/kingdee/imc/images/pc/icons/label/fpy_inner_invoice.png");
						typeFlexTest.getItems().add(imageAp1);
					}
					// Exactly one of the three rescan tags is always added: "2" and "1" select
					// their own tags, and any other value, including null, falls to the last one.
					String rescanLabelKey = "typelabel8_" + typeid;
					// This key and the next two pass false and a fixed key to the overload, unlike
					// the other tags.
					if ("2".equals(rescanStatus)) {//已退扫
						ImageAp imageAp1 = createImageApByPicture(index, "已退扫", "/kingdee/imc/images/pc/icons/label/fpy_yts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					} else if ("1".equals(rescanStatus)) {//需退扫
						ImageAp imageAp1 = createImageApByPicture(index, "需退扫", "/kingdee/imc/images/pc/icons/label/fpy_xts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					} else {//无退扫
						ImageAp imageAp1 = createImageApByPicture(index, "无退扫", "/kingdee/imc/images/pc/icons/label/fpy_wts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					}
					String hasWarning =  pictureRow.get("hasWarning");
                    if ("1".equals(hasWarning)) {//是否警示
						ImageAp warningAp = createImageApByPicture(index, "警示", "/kingdee/imc/images/pc/icons/label/fpy_warning.png");
						typeFlexTest.getItems().add(warningAp);
					}

					LabelAp labelApFj = new LabelAp();
					labelApFj.setKey("typelabelFj_" + typeid);
					labelApFj.setName(new LocaleString(String.valueOf(attachCount)));
					labelApFj.setFontSize(12);
					labelApFj.setStyle(stylelabel);
					labelApFj.setForeColor("#666666");

					LabelAp labelAp2 = new LabelAp();
					labelAp2.setKey("typelabel7_" + typeid);
					labelAp2.setName(new LocaleString(fileName));
					labelAp2.setFontSize(12);
					labelAp2.setStyle(stylelabel);
					labelAp2.setForeColor("#666666");
					typeFlexApUp.getItems().add(labelAp2);
					//字段其他附件 begin
					if (StringUtils.isNotEmpty(otherAttach)) {
						LabelAp invoiceLabelAp = createLabelApByCode(index, otherAttach, "#ffffff", "#ff991c", "#ff991c");
						typeFlexApUp.getItems().add(invoiceLabelAp);
					}
					//字段其他附件 end
					if (!StringUtils.isEmpty(count)) {
						typeFlexApDown.getItems().add(imageAp);
						typeFlexApDown.getItems().add(labelAp);
						if(attachCount > 0){
							typeFlexApDown.getItems().add(vectorAp);
							typeFlexApDown.getItems().add(labelApFj);
						}
						typeFlexApRight.getItems().add(typeFlexApUp);
						typeFlexApRight.getItems().add(typeFlexApDown);
					} else {
						typeFlexApRight.getItems().add(typeFlexApUp);
					}
					typeFlexApRight.getItems().add(typeFlexTest);
					//标签
					String fileLabels = pictureRow.get("fileLabels");
					// Labels go into a fixed 160px panel with overflow hidden, so long label text
					// is cut off, not wrapped.
					if(StringUtils.isNotEmpty(fileLabels)){
						FlexPanelAp fileLabelFlexAp = new FlexPanelAp();
						fileLabelFlexAp.setKey("typeflexpanel_label_" + typeid);
						fileLabelFlexAp.setCollapsible(false);
						fileLabelFlexAp.setDirection("row");
						fileLabelFlexAp.setWidth(new LocaleString("160px"));
						fileLabelFlexAp.setAlignSelf("stretch");
						fileLabelFlexAp.setOverflow("hidden");
						fileLabelFlexAp.setJustifyContent("default");
						fileLabelFlexAp.setAlignItems("left");
						fileLabelFlexAp.setGrow(0);
						fileLabelFlexAp.setShrink(0f);

						LabelAp fileLabelAp = new LabelAp();
						fileLabelAp.setKey("typelabel_filelabel_" + typeid);
						fileLabelAp.setName(new LocaleString("标签："+fileLabels));
						fileLabelAp.setFontSize(12);
						Style fileLabelStyle=new Style();
						Margin fileLabelMargin=new Margin();
						fileLabelMargin.setTop("4px");
						fileLabelMargin.setLeft("4px");
						fileLabelStyle.setMargin(fileLabelMargin);
						fileLabelAp.setStyle(fileLabelStyle);
						fileLabelAp.setForeColor("#3598FF");

						fileLabelFlexAp.getItems().add(fileLabelAp);
						typeFlexApRight.getItems().add(fileLabelFlexAp);						
					}
					
					typeFlexAp.getItems().add(typeFlexApRight);
					index++;

				}
				// Every row adds a card, including no-permission rows, so the card count always
				// equals the list size.
				taxArchivesGroup.getItems().add(typeFlexAp);

			}
		}
		// Writes the advanced counter back so the caller's next group continues from here.
		indexJson.put("index", index);
		return taxArchivesGroup;
	}
}
