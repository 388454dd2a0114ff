/*
 * Renders the indicator list for one evaluation content of a tracked evaluation task.
 * beforeBindData reads the ids passed in the form's custom parameters, loads the task and finds
 * the content entry. It then picks indicators by overAll: "1" selects by area, "0" by indicator
 * group, and "3" takes every indicator whose areacode is not "2". Each chosen indicator gets its
 * own panel inside indicatorflex, and a soeem_trackevalindicator form opens in that panel with the
 * task, content, indicator, id, realOrAnon and a running position. sortByAreaIndicator reorders
 * the "3" case by area.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import com.google.common.collect.Maps;

import java.util.ArrayList;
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
import kd.bos.util.CollectionUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

/**
 * 跟踪测评详情-指标组插件
 * 测评详情表单逻辑
 */
public class TrackEvalGroupPlugin extends AbstractFormPlugin implements EvaluatorDetailConstant {

    private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();
    private static final EvalDetailFormService EVAL_DETAIL_FORM_SERVICE = new EvalDetailFormService();
    private static final Log LOG = LogFactory.getLog(TrackEvalGroupPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // All later lookups depend on these custom parameters. taskId, contentId and groupId must
        // be present and of the same type as the stored keys, because matching below uses equals,
        // and a Long never equals a String holding the same digits.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOG.info("TrackEvalGroupPlugin beforeBindData customParams is {} ", customParams);
        Object taskId = customParams.get("taskId");
        Object contentId = customParams.get("contentId");
        Object groupId = customParams.get("groupId");
        Object overAll = customParams.get("overAll");
        Object id = customParams.get("id");
        Object realOrAnon = customParams.get("realOrAnon");
        //获取测评任务及测评内容数据
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // findAny().get() throws NoSuchElementException when no content row has contentId as its
        // primary key, so the form cannot be built for an unknown content.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        //指标组
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        //测评范围
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        // overAll decides which indicators are shown; any value other than "1", "0" or "3" leaves
        // both the heading and indicatorflex untouched.
        if ("1".equals(overAll)) {
            Label groupLabel = this.getView().getControl("groupname");
            groupLabel.setText(ResManager.loadKDString("总体评价", "TrackEvalGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            //测评范围对应指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("area"))).collect(Collectors.toList());
            // In the overall case groupId carries an area id, matched against each indicator's
            // area field. The kept indicators are then ordered by their stored indicgroupseq,
            // ascending.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            //遍历指标，每个指标在indicatorflex容器下新建一个容器，动态加载指标表单
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                // index is the 1-based display position sent as indicgroupseq, not the stored
                // value: stored sequences 3, 7 and 10 are sent as "1", "2" and "3".
                int index = 1;
                for (DynamicObject indicator : indicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    // A new panel keyed by the indicator id is built first, because
                    // showResAnalyForm then opens the child form inside that panel.
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }
        } else if ("0".equals(overAll)) {
            //获取当前指标组
            DynamicObject group = groupEntry.stream().filter(dynamicObject -> dynamicObject.get("id").equals(groupId)).findAny().get();
            // The group row comes from findAny().get() on groupsubentry, which throws when groupId
            // matches no group; its groupname becomes the heading.
            Label groupLabel = this.getView().getControl("groupname");
            groupLabel.setText(group.getString("groupname"));
            //指标组对应指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("group"))).collect(Collectors.toList());
            // Here groupId is matched against each indicator's group field rather than area, then
            // sorted by stored indicgroupseq as in the overall case.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                int index = 1;
                for (DynamicObject indicator : indicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }

        } else if ("3".equals(overAll)) {
            Label groupLabel = this.getView().getControl("groupname");
            groupLabel.setText(ResManager.loadKDString("分项指标结果信息", "TrackEvalGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            //测评范围编码不为2的指标
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode"))).collect(Collectors.toList());
            // Indicators with areacode "2" are excluded. The rest are sorted by indicgroupseq
            // before regrouping, so the area regrouping keeps that order within each area.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                // Only newIndicatorCollect is rendered, so an indicator whose areacode matches no
                // acode in areaEntry is not shown.
                List<DynamicObject> newIndicatorCollect = sortByAreaIndicator(areaEntry, indicatorCollect);
                int index = 1;
                for (DynamicObject indicator : newIndicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }
        }
    }

    /**
     * Regroups indicators into areaEntry order while keeping their incoming order inside each
     * area. One pass buckets indicators by areacode, and the buckets are then concatenated in
     * areaEntry's acode order. Example: areas A then B with input x(B), y(A), z(B) gives A:[y] and
     * B:[x, z], so the result is y, x, z.
     */
    private List<DynamicObject> sortByAreaIndicator(DynamicObjectCollection areaEntry, List<DynamicObject> indicatorCollect) {
        // 构建一个map对象，key为area的acode，value为当前area的indicatorCollect
        Map<String, List<DynamicObject>> areaToIndicatorsMap = Maps.newHashMapWithExpectedSize(16);

        // 遍历indicatorCollect集合，按areacode将指标分组添加到map中
        for (DynamicObject indicator : indicatorCollect) {
            String areacode = indicator.getString("areacode");
            // getOrDefault followed by put creates the bucket the first time an areacode is seen
            // and appends to it afterwards, preserving input order.
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.getOrDefault(areacode, new ArrayList<>());
            areaIndicators.add(indicator);
            areaToIndicatorsMap.put(areacode, areaIndicators);
        }

        // 构建一个新的list对象，按照areaEntry的顺序，将每个area下的indicator依次添加到list中
        List<DynamicObject> sortedIndicators = new ArrayList<>();
        for (DynamicObject area : areaEntry) {
            String acode = area.getString("acode");
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.get(acode);
            // An area with no indicators has no bucket, so its null lookup is skipped.
            if (areaIndicators != null) {
                sortedIndicators.addAll(areaIndicators);
            }
        }
        return sortedIndicators;
    }

}
