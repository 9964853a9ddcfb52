package kd.imc.bds.formplugin.collect.viewimagefilter;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IFormView;

/**
 * Returns nothing, so any filtering must act on the passed ids array or on the view.
 */
public interface IViewImageFilter {
	/**
	 * 过滤查看影像单据id
	 * @param view
	 * @param key
	 * @param ids
	 */
	void filter(IFormView view, final String key, final JSONArray ids);
}
