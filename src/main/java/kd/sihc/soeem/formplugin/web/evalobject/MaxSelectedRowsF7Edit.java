/*
 * Limits how many rows may be picked in an F7 selection list before "btnok" confirms it. Clicks on
 * "btnok" are registered so beforeClick runs; it cancels the click when the "billlistap" list has
 * more selected rows than the "maxSelectNumber" show parameter allows (10 when that parameter is
 * absent), or when no row is selected. The upper-limit check is a public static method that works
 * on any list plugin having a "billlistap" control.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表F7选择行数限制
 */
public class MaxSelectedRowsF7Edit extends AbstractListPlugin {
    private static final String BTN_OK = "btnok";
    private static final String KEY_MAXSELECTNUMBER = "maxSelectNumber";

    @Override
    public void registerListener(EventObject ee) {
        super.registerListener(ee);
        // Without this registration beforeClick would not be raised for the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        //超过最多可选数量（未传参数时默认10个）则取消
        if (this.isCancel(ctrl)) {
            evt.setCancel(true);
        }
        //最少选择1个
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("最少不能低于1个字段。", "MaxSelectedRowsF7Edit_1", "sihc-soeem-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    private boolean isCancel(Control ctrl) {
        if (BTN_OK.equals(ctrl.getKey())) {
            Object maxSelectNumberObj = this.getView().getFormShowParameter().getCustomParam(KEY_MAXSELECTNUMBER);
            if (maxSelectNumberObj != null) {
                // The parameter is parsed from its string form; with "5" passed and 6 rows
                // selected, the click is cancelled.
                int maxSelectNumber = Integer.parseInt(maxSelectNumberObj.toString());
                return handleOutMaxSelectNum(this, maxSelectNumber);
            }
            return handleOutMaxSelectNum(this, 10);
        } else {
            return false;
        }
    }

    /**
     * 超过最大数量时提示，并返回true
     */
    public static boolean handleOutMaxSelectNum(AbstractListPlugin listPlugin, int maxSelectedNums) {
        // The limit is strict: selecting exactly maxSelectedNums rows passes, and one more shows
        // the tip and returns true.
        BillList billList = listPlugin.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > maxSelectedNums) {
            listPlugin.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("最多不能超过%s个字段。", "MaxSelectedRowsF7Edit_0", "sihc-soeem-formplugin", new Object[0]), maxSelectedNums));
            return true;
        }
        return false;

    }

}
