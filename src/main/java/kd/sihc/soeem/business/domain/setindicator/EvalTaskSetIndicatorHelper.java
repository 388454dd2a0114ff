package kd.sihc.soeem.business.domain.setindicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 测评任务的指标设置：评价内容分录（contententryentity）中的评价内容行
 */
public final class EvalTaskSetIndicatorHelper {

    private EvalTaskSetIndicatorHelper() {
    }

    /**
     * 测评任务界面上 ID 为 contentId 的评价内容行，没有时为空
     */
    public static DynamicObject getContentEntryRowEntity(IFormView evalTaskView, Long contentId) {
        if (evalTaskView == null || contentId == null) {
            return null;
        }
        return evalTaskView.getModel().getEntryEntity("contententryentity").stream()
                .filter(content -> content.getLong("id") == contentId).findFirst().orElse(null);
    }
}
