/*
 * Previews one indicator across every evaluated object. The indicator, its options, the list of
 * objects and the content-item map arrive Base64-serialized as custom parameters. Group name,
 * sequence number, score accuracy and object type arrive alongside them. The indicator header is
 * set once. Then each object gets one card row showing either a person or an organization panel,
 * followed by the same indicator layout and reason area.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.pc;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @description: 任务-点评岗分组多选
 */
public class EvalTaskViewMulPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * Helper that writes every header, panel and layout value below.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE= new EvalViewFormService();


    @Override
    public void afterCreateNewData(EventObject evt) {
        String groupName = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
        String num = (String) this.getView().getFormShowParameter().getCustomParam("num");
        DynamicObject indicator = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicator"));
        List<DynamicObject> option = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("option"));
        // The header is filled once from the indicator, its num and the group name, and does not
        // vary per row.
        EVAL_VIEW_FORM_SERVICE.setMulIndicatorInfo(this.getView(),indicator,num,groupName);

        List<DynamicObject> subEntry = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("subentry"));
        // Unboxing cast: the parameter must be stored as an int, and a missing one fails here.
        int scoreAccuracy = (int)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        Map<Boolean, List<String>> discontentNameList= SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("discontent"));
        String evalObjType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // Builds one row per evaluated object, and index is the row just created; for example, the
        // second object (index 1) fills row 1.
        for (int index = 0; index < subEntry.size(); index++) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            this.getView().getModel().createNewEntryRow("entryentity");
            // "10" shows the person panel and hides the organization one, and "20" does the
            // reverse; any other code leaves both panels as they are and fills no object info.
            switch (evalObjType) {
                case "10":
                    cardEntry.setChildVisible(true, index, "perinfoflex");
                    cardEntry.setChildVisible(false, index, "orginfoflex");
                    EVAL_VIEW_FORM_SERVICE.setPerInfo(this.getView(), "entryentity", subEntry.get(index), discontentNameList, index);
                    break;
                case "20":
                    cardEntry.setChildVisible(true, index, "orginfoflex");
                    cardEntry.setChildVisible(false, index, "perinfoflex");
                    EVAL_VIEW_FORM_SERVICE.setOrgInfo(this.getView(), "entryentity", subEntry.get(index), discontentNameList, index);
                    break;
                default:
                    break;
            }
            // 处理指标布局
            String indicatorType = indicator.getString("indicatortype");
            switch (indicatorType) {
                case "A":
                    // Every row uses the same option list, since all rows show the one indicator.
                    EVAL_VIEW_FORM_SERVICE.handleSingle(this.getView(), indicator.getString("pclayout"), option, cardEntry, index);
                    break;
                case "B":
                    EVAL_VIEW_FORM_SERVICE.handleMultiple(this.getView(), indicator.getString("pclayout"), option, cardEntry, index);
                    break;
                case "C":
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
                default:
                    break;
            }
            // Runs for every row whatever the indicator type, including unknown types that got no
            // layout.
            EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, index);
        }

    }
}
