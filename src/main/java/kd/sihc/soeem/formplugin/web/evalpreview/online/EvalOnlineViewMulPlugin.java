/*
 * Shows one indicator answered for several evaluated objects, with one card-entry row per object.
 * On creation it decodes the indicator, its options, the object rows and the discontent map from
 * Base64 custom parameters. For each object it appends a row holding the object and indicator ids,
 * shows the perinfoflex or orginfoflex panel depending on the type parameter, and builds the
 * answer control for the indicator type. Saved answers are then matched to rows through the
 * evnlonobjid field, and a total score is set when the parent view's page cache holds one. Clicks,
 * post-backs and property changes go to the form services, but nothing is sent to the parent view
 * on change.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

public class EvalOnlineViewMulPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(SIN_SELECTS);
        this.addClickListeners(MUL_SELECTS);
        this.addClickListeners(SIN_SELECTS_DIRE);
        this.addClickListeners(MUL_SELECTS_DIRE);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
        }

        String groupName = (String)this.getView().getFormShowParameter().getCustomParam("groupname");
        String num = (String)this.getView().getFormShowParameter().getCustomParam("num");
        DynamicObject indicator = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("indicator"));
        // One option list serves every row, since all rows answer the same indicator.
        List<DynamicObject> option = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("option"));
        EVAL_VIEW_FORM_SERVICE.setMulIndicatorInfo(this.getView(), indicator, num, groupName);
        List<DynamicObject> subEntry = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("subentry"));
        int scoreAccuracy = (Integer)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        // A Boolean-keyed map of name lists, passed unchanged to setPerInfo or setOrgInfo for each
        // row.
        Map<Boolean, List<String>> discontentNameList = (Map<Boolean, List<String>>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("discontent"));
        String evalObjType = (String)this.getView().getFormShowParameter().getCustomParam("type");

        // Each pass appends one row, so index addresses the row just created only while the entry
        // starts empty. An empty subentry list adds no rows, but the saved-result and total-score
        // steps below still run.
        for(int index = 0; index < subEntry.size(); ++index) {
            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            this.getView().getModel().createNewEntryRow("entryentity");
            // evnlonobjid keeps the object's id on its row, and setPageEntryValue later uses it to
            // find each row's saved answer.
            this.getView().getModel().setValue("evnlonobjid", subEntry.get(index).getLong("id"), index);
            this.getView().getModel().setValue("indicatorid", indicator.getLong("id"), index);
            // Type "10" shows perinfoflex and hides orginfoflex, and "20" does the reverse. Any
            // other type toggles neither panel and fills no object info, and a null type throws
            // NullPointerException.
            switch (evalObjType) {
                case "10":
                    cardEntry.setChildVisible(true, index, new String[]{"perinfoflex"});
                    cardEntry.setChildVisible(false, index, new String[]{"orginfoflex"});
                    EVAL_VIEW_FORM_SERVICE.setPerInfo(this.getView(), "entryentity", subEntry.get(index), discontentNameList, index);
                    break;
                case "20":
                    cardEntry.setChildVisible(true, index, new String[]{"orginfoflex"});
                    cardEntry.setChildVisible(false, index, new String[]{"perinfoflex"});
                    EVAL_VIEW_FORM_SERVICE.setOrgInfo(this.getView(), "entryentity", subEntry.get(index), discontentNameList, index);
            }
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            String indicatorType = indicator.getString("indicatortype");
            // The same dispatch as the group plugin, without the type label. A and B build buttons
            // from the shared option list using pclayout, C builds a numeric field at
            // scoreAccuracy, D builds a text answer, and other types get no control.
            switch (indicatorType) {
                case "A":
                    EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), indicator.getString("pclayout"), option, cardEntry, index);
                    break;
                case "B":
                    EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), indicator.getString("pclayout"), option, cardEntry, index);
                    break;
                case "C":
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
            }

            // Each row passes its own object id, while the option list and indicator are the same
            // for every row.
            EVAL_VIEW_FORM_SERVICE.setPageHideField(this.getView(), option, subEntry.get(index).getLong("id"), index, indicator, indicatorType);

        }

        // Applied once after all rows exist, because setPageEntryValue matches results to rows by
        // the evnlonobjid values written in the loop.
        if (this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
            Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
            EVAL_ONLINE_FORM_SERVICE.setPageEntryValue(this.getView(), indicator.getString("pclayout"), evalSubResultEntry, "evnlonobjid");
        }

        // Only the presence of totalscore in the parent's page cache is checked here, and this
        // method never reads its value.
        if (this.getView().getParentView().getPageCache().get("totalscore") != null) {
            EVAL_ONLINE_FORM_SERVICE.mulPerTotalScoreSetValue(this.getView());
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Every registered click is handled by the service using only the control's key.
        EVAL_VIEW_FORM_SERVICE.setButtonClick(this.getView(), key);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(this.getView(), beforeFieldPostBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only visibility is updated, and no result is forwarded to the parent view.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(this.getView(), args);
    }

    @Override
    public void afterBindData(EventObject evt) {
        // A missing scoreaccuracy parameter throws NullPointerException when unboxed.
        int scoreAccuracy = (Integer)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(this.getView(), scoreAccuracy);
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(this.getView(), scoreAccuracy);
    }
}
