/*
 * Test form that bulk-creates evaluation tasks from the values entered on it, and runs the
 * "finish" or "suspend" operation on the tasks chosen in its evaltask field. Creation builds num
 * task records, each with one content row. Each content row gets a copy of the chosen template's
 * area, group, indicator and option entries under new ids, one evaluated-object row per selected
 * id, and evaluator relation rows when specificevaluator is "10". All records are saved in a
 * single call at the end. The only shared state is the static repository bound to bes_evaltask,
 * which is used for creating, loading, saving and naming that entity.
 */
package kd.sihc.soeem.formplugin.web.xhperf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.id.ID;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;

public class EvalTaskXhperfPlugin extends HRDynamicFormBasePlugin {

    private static final HRBaseServiceHelper EVAL_TASK_REPOSITORY = HRBaseServiceHelper.create("bes_evaltask");


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // These keys must match the ones compared in click; the three branches are independent
        // ifs, so only the matching one runs.
        this.addClickListeners("buttonap", "buttonap1", "buttonap11");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if (HRStringUtils.equals(key, "buttonap")) {
            // The notification appears only after createEvalTask returns, so an exception during
            // building or saving skips it.
            createEvalTask();
            this.getView().showSuccessNotification("success");
        }
        if (HRStringUtils.equals(key, "buttonap1")) {
            startEvalTask();
        }
        if (HRStringUtils.equals(key, "buttonap11")) {
            pauseEvalTask();
        }
    }

    private void createEvalTask() {
        Object numObj = getModel().getValue("num");
        // An empty num means one task; a non-numeric value throws NumberFormatException, and zero
        // or a negative value creates no tasks, so an empty array is saved.
        int num = numObj == null ? 1 : Integer.parseInt(String.valueOf(numObj));
        List<DynamicObject> dynamicObjectList = new ArrayList<>(num);
        for (int index = 0; index < num; index++) {

            DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.generateEmptyDynamicObject();
            // The object is added to the list before it is filled; the list holds the same
            // reference, so every later set reaches the saved record.
            dynamicObjectList.add(evalTaskDO);

            // The number comes from the coding rule for the entity; if it is empty, the current
            // time in milliseconds is used instead.
            String number = CodeRuleServiceHelper.getNumber(EVAL_TASK_REPOSITORY.getEntityName(), evalTaskDO, null);
            if (HRStringUtils.isEmpty(number)) {
                number = String.valueOf(System.currentTimeMillis());
            }
            evalTaskDO.set("number", number);
            // Names end with the loop index, for example evaltask-xhperf-0 through
            // evaltask-xhperf-2 when num is 3.
            evalTaskDO.set("name", "evaltask-xhperf-" + index);
            evalTaskDO.set("org", 100000L);
            evalTaskDO.set("adminorg", 100000L);

            evalTaskDO.set("evalscen", 1913947012844301312L);
            evalTaskDO.set("realorcryptonym",getModel().getValue("realorcryptonym"));
            evalTaskDO.set("autostart", "0");
            evalTaskDO.set("autoend", "0");
            evalTaskDO.set("planenddate", HRDateTimeUtils.getSysMaxDate());
            evalTaskDO.set("responsemode", "1");
            evalTaskDO.set("responsemode", "1");
            evalTaskDO.set("allow", "1");
            evalTaskDO.set("processmode", "1");
            evalTaskDO.set("evaltaskstatus", "A");

            evalTaskDO.set("status", "C");
            evalTaskDO.set("evalcat", "1010");
            evalTaskDO.set("enable", "1");
            evalTaskDO.set("tasksource", "1");

            // Every task gets exactly one content row, created here and filled by the steps below.
            DynamicObjectCollection contentEntry = evalTaskDO.getDynamicObjectCollection("contententryentity");
            DynamicObject contentDO = contentEntry.addNew();
            contentDO.set("contentcode", "CPNR01");
            contentDO.set("contentname", "CPNR01");
            contentDO.set("evaledobjtype",getModel().getValue("evaledobjtype"));

            DynamicObject evalTempDO = (DynamicObject) getModel().getValue("evaltemp");
            // The template is loaded again on every pass, so each task copies from a freshly
            // loaded object and not from one whose entry ids were already rewritten by
            // evalTaskTplInfoSetValue; a null evaltemp value throws here.
            evalTempDO = HRBaseServiceHelper.create("bes_evaltemp").queryOne(evalTempDO.getLong("id"));
            evalTaskTplInfoSetValue(evalTempDO, contentDO);

            // specificevaluator decides the branch below: "20" copies evaluatornummax into the
            // content row, and "10" builds evaluator relation rows.
            String hasEvaluator = (String) getModel().getValue("specificevaluator");
            contentDO.set("specificevaluator", hasEvaluator);
            String hasBody = (String) getModel().getValue("evalmainbody");
            contentDO.set("evalmainbody", hasBody);
            contentDO.set("setouterevaluator", "20");
            if (HRStringUtils.equals(hasEvaluator, "20")) {
                contentDO.set("evaluatornummax", getModel().getValue("evaluatornummax"));
            }
            // evalobj is a multi-select field whose rows carry the selected ids in fbasedataid_id;
            // genInEvalObjData treats them as depemp ids.
            DynamicObjectCollection evalobjEntry = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("evalobj");
            List<Long> depEmpIdList = evalobjEntry.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            genInEvalObjData(contentDO, depEmpIdList);

            // Three fixed discontent entries are added to every content row.
            DynamicObjectCollection discontent = contentDO.getDynamicObjectCollection("discontent");
            DynamicObject dynamicObject = discontent.addNew();
            dynamicObject.set("fbasedataid_id", 1935672094771680256L);
            DynamicObject dynamicObject1 = discontent.addNew();
            dynamicObject1.set("fbasedataid_id", 1936924083031673856L);
            DynamicObject dynamicObject2 = discontent.addNew();
            dynamicObject2.set("fbasedataid_id", 1936925858765769728L);
            // 内部评估人信息 评估关系分录
            if (HRStringUtils.equals(hasEvaluator, "10")) {

                DynamicObjectCollection evalRelationEntry = contentDO.getDynamicObjectCollection("evaluatorrealsubentry");
                DynamicObjectCollection objinfopersubentry = contentDO.getDynamicObjectCollection("objinfopersubentry");
                // One relation row is built per evaluated-object row, and evaledobj points to that
                // row's generated id. genInEvalObjData therefore has to run before this loop.
                for (DynamicObject evalObj : objinfopersubentry) {
                    DynamicObject evalRelationDO = evalRelationEntry.addNew();
                    evalRelationDO.set("id", ID.genLongId());
                    evalRelationDO.set("evaledobj", evalObj.get("id"));
                    evalRelationDO.set("evaledobjtypereal", "1");
                    // Every relation row receives the same full evaluator list from the form.
                    DynamicObjectCollection evaluator = (DynamicObjectCollection)getModel().getValue("evaluator");
                    DynamicObjectCollection inevaluatorCol = evalRelationDO.getDynamicObjectCollection("inevaluator");
                    // Clearing first ensures the collection holds only the evaluators copied
                    // below.
                    inevaluatorCol.clear();
                    evaluator.forEach(dy->{
                       DynamicObject dynamicObject3 = inevaluatorCol.addNew();
                       dynamicObject3.set("fbasedataid_id",dy.getLong("fbasedataid_id"));
                    });
                }
            }
        }
        // All tasks are saved together, after the loop has finished building them.
        EVAL_TASK_REPOSITORY.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }


    private void startEvalTask() {
        DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("evaltask");
        // Task ids come from the multi-select rows; an empty selection gives an empty array.
        Object[] evalTaskIdArr = value.stream().map(dy -> dy.getLong("fbasedataid_id")).toArray();
        DynamicObject[] dynamicObjects = EVAL_TASK_REPOSITORY.loadDynamicObjectArray(evalTaskIdArr);
        // Runs the "finish" operation with the options below and shows the result under the title
        // "start".
        OperationResult operationResult = OperationServiceHelper.executeOperate("finish", EVAL_TASK_REPOSITORY.getEntityName(), dynamicObjects, getOption());
        this.getView().showOperationResult(operationResult, "start");
    }

    private OperateOption getOption() {
        OperateOption operateOption = OperateOption.create();
        // These variables travel with the operation and are read by its handlers; this method only
        // sets them.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skip_task_source_validate", "1");
        return operateOption;
    }

    private void pauseEvalTask() {
        DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("evaltask");
        Object[] evalTaskIdArr = value.stream().map(dy -> dy.getLong("fbasedataid_id")).toArray();
        DynamicObject[] dynamicObjects = EVAL_TASK_REPOSITORY.loadDynamicObjectArray(evalTaskIdArr);
        // Same flow as startEvalTask, but it runs "suspend" and titles the result "pause".
        OperationResult operationResult = OperationServiceHelper.executeOperate("suspend", EVAL_TASK_REPOSITORY.getEntityName(), dynamicObjects, getOption());
        this.getView().showOperationResult(operationResult, "pause");
    }


    /**
     * For each depemp id in input order, this method finds the first employment relation whose
     * depemp.id matches and takes its person.id, using 0 when there is no match. It then fills one
     * objinfopersubentry row from that person's name, number and contact. If personInfo has no
     * entry for the id, person is null and reading name throws.
     */
    public void genInEvalObjData(DynamicObject contentDO, List<Long> depEmpIdList) {
        List<DynamicObject> empPosOrgDOList = EvalTaskSetObHelper.getEmpposorgrelsByDepId(depEmpIdList);
        List<Long> personIdList = empPosOrgDOList.stream().map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> personInfo = EvalTaskSetObHelper.getPersonInfos(personIdList);
        Map<Long, DynamicObject> contactInfo = EvalTaskSetObHelper.getPerContact(personIdList);
        DynamicObjectCollection evalObjEntry = contentDO.getDynamicObjectCollection("objinfopersubentry");
        for (Long depEmpId : depEmpIdList) {
            DynamicObject evalObj = evalObjEntry.addNew();
            Long personId = empPosOrgDOList.stream().filter(dy -> depEmpId == dy.getLong("depemp.id")).map(dy -> dy.getLong("person.id")).findFirst().orElse(0L);
            Map<String, Object> person = personInfo.get(personId);
            evalObj.set("pername", person.get("name"));
            evalObj.set("pernumber", person.get("number"));
            DynamicObject perContactDO = contactInfo.get(personId);
            // Contact data is optional; without it, telephone and email stay unset.
            if (perContactDO != null) {
                evalObj.set("telephone", perContactDO.getString("phone"));
                evalObj.set("email", perContactDO.getString("busemail"));
            }
            evalObj.set("depempid", depEmpId);
            // depempid and evalobjid both hold the selected depemp id.
            evalObj.set("evalobjid", depEmpId);
            // The generated id is what the evaluator relation rows later store in evaledobj.
            evalObj.set("id", ID.genLongId());
        }
    }

    /**
     * Copies a loaded template into a content row in three steps. First it gives every area,
     * group, indicator and option entry a new id and repoints the references to the old ids. Then
     * it copies header values, and finally it copies each entry property by property into the
     * matching sub-entry. Renaming runs first so that the copied ids and references match one
     * another.
     */
    public void evalTaskTplInfoSetValue(DynamicObject tplDO, DynamicObject evalContentDO) {
        for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
            Long areaeNewId = ID.genLongId();
            Long areaeOldId = (Long) areaentryentityDO.getLong("id");
            areaentryentityDO.set("id", areaeNewId);
            // For example, if area 11 becomes 99, every indicator whose area was 11 now holds 99.
            refIndicatorAreaInfo(tplDO, areaeNewId, areaeOldId);
        }
        for (DynamicObject groupsubentryDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
            Long groupNewId = ID.genLongId();
            Long groupOldId = (Long) groupsubentryDO.getLong("id");
            groupsubentryDO.set("id", groupNewId);
            // Group references in indicators are repointed the same way as area references.
            refIndicatorGroupInfo(tplDO, groupNewId, groupOldId);
        }
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            Long indicatorNewId = ID.genLongId();
            Long inicatorOldId = (Long) indicator.getLong("id");
            indicator.set("id", indicatorNewId);
            // Indicators are renamed after their area and group fields were updated, and the
            // options pointing to each old indicator id are moved to the new one.
            refOptentryInfo(tplDO, indicatorNewId, inicatorOldId);
        }
        for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
            Long optentryNewId = ID.genLongId();
            Long optentryOldId = (Long) optentry.getLong("id");
            // Option entries get new ids, but nothing in this method refers to option ids.
            optentry.set("id", optentryNewId);
        }
        evalContentDO.set("contentname", "CPNR01");
        evalContentDO.set("contentcode", "CPNR01");
        evalContentDO.set("evaltemp", tplDO.getLong("id"));
        // These header values are read with getLong before being set on the content row.
        evalContentDO.set("indicatorevaltype", tplDO.getLong("indicatorevaltype"));
        evalContentDO.set("score", tplDO.getLong("score"));
        evalContentDO.set("scoreaccuracy", tplDO.getLong("scoreaccuracy"));
        evalContentDO.set("carrytype", tplDO.getLong("carrytype"));
        for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
            DynamicObject areasubentryDO = evalContentDO.getDynamicObjectCollection("areasubentry").addNew();
            // Every property is copied by name, including the regenerated id, except
            // multilanguagetext; the sub-entry therefore keeps the new ids and the updated
            // cross-references.
            for (IDataEntityProperty property : areaentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (HRStringUtils.equals(name, "multilanguagetext")) {
                    continue;
                }
                areasubentryDO.set(name, areaentryentityDO.get(name));
            }
        }
        for (DynamicObject groupentryentityDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
            DynamicObject groupentryDO = evalContentDO.getDynamicObjectCollection("groupsubentry").addNew();
            for (IDataEntityProperty property : groupentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (HRStringUtils.equals(name, "multilanguagetext")) {
                    continue;
                }
                groupentryDO.set(name, groupentryentityDO.get(name));
            }
        }
        for (DynamicObject indicatorentryentityDO : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            DynamicObject indicatorsubentryDO = evalContentDO.getDynamicObjectCollection("indicatorsubentry").addNew();
            for (IDataEntityProperty property : indicatorentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (HRStringUtils.equals(name, "multilanguagetext")) {
                    continue;
                }
                indicatorsubentryDO.set(name, indicatorentryentityDO.get(name));
            }
        }
        for (DynamicObject optentryentityDO : tplDO.getDynamicObjectCollection("optentryentity")) {
            DynamicObject optsubentryDO = evalContentDO.getDynamicObjectCollection("optsubentry").addNew();
            for (IDataEntityProperty property : optentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (HRStringUtils.equals(name, "multilanguagetext")) {
                    continue;
                }
                optsubentryDO.set(name, optentryentityDO.get(name));
            }
        }
    }


    /**
     * Scans every indicator and replaces an area equal to the old id with the new one.
     */
    private void refIndicatorAreaInfo(DynamicObject tplDO, Long areaeNewId, Long areaeOldId) {
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            if (indicator.getLong("area") == areaeOldId) {
                indicator.set("area", areaeNewId);
            }
        }
    }

    /**
     * Scans every indicator and replaces a group equal to the old id with the new one.
     */
    private void refIndicatorGroupInfo(DynamicObject tplDO, Long groupNewId, Long groupOldId) {
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            if (indicator.getLong("group") == groupOldId) {
                indicator.set("group", groupNewId);
            }
        }
    }

    /**
     * Scans every option entry and replaces an indicator equal to the old id with the new one.
     */
    private void refOptentryInfo(DynamicObject tplDO, Long indicatorNewId, Long indicatorOldId) {
        for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
            if (optentry.getLong("indicator") == indicatorOldId) {
                optentry.set("indicator", indicatorNewId);
            }
        }
    }
}
