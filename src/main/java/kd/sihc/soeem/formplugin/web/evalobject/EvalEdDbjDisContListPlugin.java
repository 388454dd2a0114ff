/*
 * Applies the base list filter, then orders preset records first and the rest by ascending
 * creation time.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

public class EvalEdDbjDisContListPlugin extends QueryListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //设置列表默认排序，预置数据置顶，再按创建时间排序（正序）
        e.setOrderBy("issyspreset desc,createtime asc");
    }
}
