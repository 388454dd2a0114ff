/*
 * Shows, read-only, the answers one evaluator gave for one evaluated object in one evaluation
 * task. Custom parameters from the opening form identify the object, task, task content and
 * evaluator, and afterBindData builds a filter from them to load the matching soeem_evalsubtask
 * record. Each entry row of that record becomes a ResultObjectDTO keyed by indicator id. These
 * answers go to EvalViewFormService along with the content's indicator groups, options and score
 * accuracy, and the service renders the view.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

public class EvalDetailedReviewPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * Static, so a single domain service instance is shared by every instance of this plugin.
     */
    private static final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();


    @Override
    public void afterBindData(EventObject eventObject) {
        // evaluatedentryid arrives as a String and must parse as a long, or NumberFormatException
        // is thrown before anything is loaded.
        Long evalObjId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("evaluatedentryid"));
        Long evalTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("evaltask");
        Long evalContentId = (Long)this.getView().getFormShowParameter().getCustomParam("taskcontentid");
        String evaluatorSource = (String)this.getView().getFormShowParameter().getCustomParam("evaluatorsource");
        String evaluatorId = (String)this.getView().getFormShowParameter().getCustomParam("evaluatorid");
        // The task is read only for its evaluated object type, which decides which field holds the
        // object id in the filter below.
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        String evalObjType = evalTask.getString("evaledobjtype");
        String filed = " objinfoorgentryid";
        // Type "10" matches the object on objinfoperentryid, and any other type keeps
        // objinfoorgentryid.
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = " objinfoperentryid";
        }

        QFilter qFilter = new QFilter(filed, "=", evalObjId);
        qFilter.and(new QFilter("evaltask.id", "=", evalTaskId));
        qFilter.and(new QFilter("taskcontentid", "=", evalContentId));
        // Each evaluator source code matches evaluatorId against a different field. Codes 10, 11
        // and 12 parse it as a long id, while 22 and 21 compare it as a string. Any other code
        // adds no evaluator condition.
        if (HRStringUtils.equals("10", evaluatorSource)) {
            qFilter.and(new QFilter("evalinternalper.id", "=", Long.parseLong(evaluatorId)));
        } else if (HRStringUtils.equals("11", evaluatorSource)) {
            qFilter.and(new QFilter("evaloutsiderentryid", "=", Long.parseLong(evaluatorId)));
        } else if (HRStringUtils.equals("12", evaluatorSource)) {
            qFilter.and(new QFilter("user.id", "=", Long.parseLong(evaluatorId)));
        } else if (HRStringUtils.equals("22", evaluatorSource)) {
            qFilter.and(new QFilter("evaluatornumber", "=", evaluatorId));
        } else if (HRStringUtils.equals("21", evaluatorSource)) {
            qFilter.and(new QFilter("accountanon", "=", evaluatorId));
        }

        // The content supplies the grouped indicators and each indicator's options, keyed by
        // indicator id, plus the score accuracy that is passed on to the renderer.
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
        int scoreAccuracy = evalContent.getInt("scoreaccuracy");
        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);

        // Keyed by evalindicatorentryid. If two entry rows share an indicator id, the later row
        // replaces the earlier one.
        Map<Long, ResultObjectDTO> listMap = new HashMap<>(16);
        DynamicObject evalTaskDyn = new HRBaseServiceHelper("soeem_evalsubtask").loadDynamicObject(qFilter);
        // When no subtask matches the filter, handleSinEntryRowClick is never called and this
        // method puts nothing on the form.
        if (Objects.nonNull(evalTaskDyn)) {
            DynamicObjectCollection evalColl = evalTaskDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject eval : evalColl) {
                ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                resultObjectDTO.setIndicatorId(eval.getLong("evalindicatorentryid"));
                resultObjectDTO.setIndicatorType(eval.getString("indicatortype"));
                resultObjectDTO.setIndicatorClassify(eval.getString("indicatorclassify"));
                resultObjectDTO.setSingleChoice(eval.getString("singlechoice"));
                resultObjectDTO.setMultipleChoice(eval.getString("multiplechoice"));
                resultObjectDTO.setNumerical(eval.getBigDecimal("numerical"));
                resultObjectDTO.setEvaluate(eval.getString("shortanswer"));
                resultObjectDTO.setReason(eval.getString("reason"));
                listMap.put(eval.getLong("evalindicatorentryid"), resultObjectDTO);
            }

            // The answers map is passed wrapped in an Object array as the trailing argument, and
            // the group rows are opened in VIEW status.
            new EvalViewFormService().handleSinEntryRowClick(this.getView(), "soeem_evalonlinepc_group",
                OperationStatus.VIEW, indList, optionMap, evalObjId, scoreAccuracy, new Object[]{listMap});
        }

    }

}
