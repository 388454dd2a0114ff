/*
 * Applies the shared indicator-panel logic to an evaluation task, where indicators and options
 * live in the indicatorsubentry and optsubentry of one contententryentity row rather than in a
 * template. The panel's parent view is the content page and its grandparent is the task page. The
 * content row is found on the task page by the id passed as contententryentityid. The three sync
 * methods have the same signatures as those in SetIndicatorHelper, and since they are static they
 * hide rather than override them, so the class named in the call decides which pages are written.
 */
package kd.sihc.soeem.business.domain.setindicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 测评任务的指标设置：与测评模板的指标设置相同（生成面板分录、批量设置、原因必填），指标及选项的同步取自测评任务
 * 评价内容行（contententryentity）的指标子分录（indicatorsubentry）及选项子分录（optsubentry）；
 * 设置面板的上级为评价内容界面，再上级为测评任务界面
 */
public final class EvalTaskSetIndicatorHelper extends SetIndicatorHelper {

    /**
     * Private constructor, because the class offers only static helpers.
     */
    private EvalTaskSetIndicatorHelper() {
    }

    /**
     * 测评任务界面上 ID 为 contentId 的评价内容行，没有时为空
     */
    public static DynamicObject getContentEntryRowEntity(IFormView evalTaskView, Long contentId) {
        if (evalTaskView == null || contentId == null) {
            return null;
        }
        // Comparing getLong with the Long parameter unboxes it, so rows match by numeric value.
        return evalTaskView.getModel().getEntryEntity("contententryentity").stream()
                .filter(content -> content.getLong("id") == contentId).findFirst().orElse(null);
    }

    /**
     * 设置面板所属的评价内容行
     */
    private static DynamicObject content(IFormView view) {
        IFormView contentView = view.getParentView();
        // Returns null when the panel has no parent; a missing task view or id also yields null
        // through getContentEntryRowEntity.
        return contentView == null ? null : getContentEntryRowEntity(contentView.getParentView(),
                view.getFormShowParameter().getCustomParam("contententryentityid"));
    }

    private static DynamicObjectCollection[] contentEntries(IFormView view) {
        DynamicObject content = content(view);
        // Index 0 holds the indicators and index 1 the options, which is the layout that
        // syncIndicator, syncOption and syncOptionScore expect.
        return content == null ? null : new DynamicObjectCollection[]{
                content.getDynamicObjectCollection("indicatorsubentry"), content.getDynamicObjectCollection("optsubentry")};
    }

    private static IFormView taskView(IFormView view) {
        return view.getParentView() == null ? null : view.getParentView().getParentView();
    }

    /**
     * 评价内容的分值精度
     */
    public static int getAccuracy(IFormView view) {
        DynamicObject content = content(view);
        // Without a content row the precision falls back to 0.
        return content == null ? 0 : content.getInt("scoreaccuracy");
    }

    /**
     * 评价内容的均分权重取整方式
     */
    public static String getCarryType(IFormView view) {
        DynamicObject content = content(view);
        return content == null ? null : content.getString("carrytype");
    }

    public static void syncIndicatorToParent(IFormView view, String parentField, ChangeData changeData) {
        // The task view, not the content view, is the one refreshed after writing.
        SetIndicatorHelper.syncIndicator(view, taskView(view), contentEntries(view), parentField, changeData);
    }

    public static void syncOptionToParent(IFormView view, String parentField, ChangeData changeData) {
        SetIndicatorHelper.syncOption(view, taskView(view), contentEntries(view), parentField, changeData);
    }

    public static void syncOptionScoreToParent(IFormView view, String parentField, ChangeData changeData,
            String fieldName) {
        SetIndicatorHelper.syncOptionScore(view, taskView(view), contentEntries(view), parentField, changeData,
                fieldName);
    }
}
