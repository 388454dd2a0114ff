/*
 * Builds a results panel for one group of indicators within a task's evaluation content. It loads
 * the task from the "taskId" parameter and finds the content entry that matches "contentId". Then
 * it picks indicators according to "overAll": "1" keeps indicators whose area equals groupId, "0"
 * keeps those whose group equals groupId and labels the panel with that group's name, and "3"
 * keeps every indicator whose area code is not "2". Any other value leaves the label and the panel
 * empty. The chosen indicators are sorted by "indicgroupseq", and each is shown in its own
 * embedded "soeem_evalresultindicator" form that receives the opening parameters.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

public class EvalResultGroupPlugin extends AbstractFormPlugin implements EvaluatorDetailConstant {

    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();

    private static final EvalDetailFormService evalDetailFormService = new EvalDetailFormService();

    private static final Log LOG = LogFactory.getLog(EvalResultGroupPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        LOG.info("EvalResultGroupPlugin beforeBindData customParams is {} ", customParams);

        // These parameters are only read here and are passed on unchanged to every embedded
        // indicator form.
        Object taskId = customParams.get("taskId");

        Object contentId = customParams.get("contentId");

        Object groupId = customParams.get("groupId");

        Object overAll = customParams.get("overAll");

        Object pkValue = customParams.get("id");

        Object realAnonymous = customParams.get("realAnonymous");

        Object evalObjType = customParams.get("evalObjType");

        Object objInfoEntryId = customParams.get("objinfoentryid");

        // 任务
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);

        // 评价内容分录
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");

        // 当前评价内容
        DynamicObject content = contentEntryEntity.stream()
                .filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId))
                .findAny().get();

        // 指标组
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");

        // 指标组名称
        Label groupLabel = getView().getControl("groupname");

        // In this mode groupId is compared with each indicator's "area" value, not with its group,
        // and the label is a fixed "overall evaluation" text.
        if ("1".equals(overAll)) {
            groupLabel.setText(ResManager.loadKDString("总体评价", "TrackEvalGroupPlugin_1",
                    "sihc-soeem-formplugin", new Object[0]));

            // 获取指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream()
                    .filter(dynamicObject -> groupId.equals(dynamicObject.get("area")))
                    .collect(Collectors.toList());

            // Sorts ascending by "indicgroupseq"; the sort is stable, so indicators with equal
            // values keep their entry order.
            indicatorCollect = indicatorCollect.stream()
                    .sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());

            // 遍历指标
            loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect);

        } else if ("0".equals(overAll)) {

            // 指标组
            DynamicObject group = (DynamicObject)groupEntry.stream()
                    .filter(dynamicObject -> dynamicObject.get("id").equals(groupId))
                    .findAny().get();

            // The group is looked up by id among the content's group rows, and findAny().get()
            // throws if no group matches groupId.
            groupLabel.setText(group.getString("groupname"));

            // 获取指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream()
                    .filter(dynamicObject -> groupId.equals(dynamicObject.get("group")))
                    .collect(Collectors.toList());

            indicatorCollect = indicatorCollect.stream()
                    .sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());

            // 遍历指标
            loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect);

        } else if ("3".equals(overAll)) {
            // This mode ignores groupId and keeps every indicator except those with area code "2",
            // under a fixed "item indicator results" label.
            groupLabel.setText(ResManager.loadKDString("分项指标结果信息", "TrackEvalGroupPlugin_0",
                    "sihc-soeem-formplugin", new Object[0]));

            // 获取指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream()
                    .filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode")))
                    .collect(Collectors.toList());

            indicatorCollect = indicatorCollect.stream()
                    .sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());

            // 遍历指标
            loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect);

        }

    }

    /**
     * 遍历指标
     */
    private void loopIndicatorCollect(Object taskId, Object contentId, Object pkValue, Object realAnonymous, Object evalObjType, Object objInfoEntryId, List<DynamicObject> indicatorCollect) {

        // The sequence passed to each child is the position in the sorted list, starting at 1, not
        // the stored value: stored values 2, 5 and 9 are passed as "1", "2" and "3".
        int i = 1;

        // 遍历指标
        for (DynamicObject indicator : indicatorCollect) {
            FlexPanelAp flexPanelAp = new FlexPanelAp();

            // Each indicator gets its own container inside "indicatorflex", keyed by the indicator
            // id, so each embedded form is placed in a separate panel.
            evalDetailFormService.buildContainer("indicatorflex", getView(), indicator.getString("id"), flexPanelAp);

            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);

            paramMap.put("taskId", taskId);

            paramMap.put("contentId", contentId);

            paramMap.put("indicatorId", indicator.get("id"));

            paramMap.put("id", pkValue);

            paramMap.put("realAnonymous", realAnonymous);

            paramMap.put("evalObjType", evalObjType);

            paramMap.put("objinfoentryid", objInfoEntryId);

            paramMap.put("indicgroupseq", String.valueOf(i ++));

            // Opens the result form inside the container just built; the parameter map is a new
            // map for each indicator, so no values carry over between indicators.
            evalDetailFormService.showResAnalyForm("soeem_evalresultindicator", getView(), flexPanelAp, paramMap);
        }
    }

}
