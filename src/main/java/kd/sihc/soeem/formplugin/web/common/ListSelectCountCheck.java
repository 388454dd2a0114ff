/*
 * A mixin for list plug-ins whose default method stops an operation before it runs when no rows
 * are selected.
 */
package kd.sihc.soeem.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 列表操作前校验已选数据：未选择数据时提示并取消操作
 */
public interface ListSelectCountCheck {

    default void listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args,
            ListSelectedRowCollection selectedRows) {
        // A null collection counts as no selection, so callers may pass what the list gives
        // without checking it first.
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ListSelectCountCheck_0",
                    "sihc-soeem-formplugin", new Object[0]));
            // Cancelling the event stops the operation after the tip is shown; with at least one
            // row selected the method does nothing.
            args.setCancel(true);
        }
    }
}
