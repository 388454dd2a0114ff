/*
 * Backs a popup that expands selected evaluator-relationship rows into one grid row per individual
 * evaluator, lets the user pick some, and returns the picks to the opening form. Before binding,
 * it finds the evaluation content row in the grandparent form and clears either a person-column
 * entry or an org-column entry. It then fills that entry with internal employees loaded from
 * hrpi_employee and hrpi_percontact and with external evaluators matched from the content row.
 * After binding it shows or hides controls according to the content settings and the
 * evaluated-object type. On confirm it rejects an empty selection, then sends a list of maps
 * describing each chosen row back to the parent view.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 撤销评估关系
 */
public class DeleteEvaluatorPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin, EvaluatorRealCommonPlugin, EvaluationConstants {
    /**
     * Maps a display-mode key to a pair: the left set holds control keys to show and the right set
     * holds keys to hide. afterBindData picks the key, and only this static block writes to the
     * map, so the three keys below are the only ones. In each pair the two sets share no key.
     */
    private final static Map<String, Pair<Set<String>, Set<String>>> visibleIdMap = Maps.newHashMapWithExpectedSize(16);
    static {
        // Mode for a specific evaluator with evaluation body "10". The evaluation body columns of
        // both entries and setevalbody are shown, and the maximum-count and no-specific-evaluator
        // panels are hidden. evalmainbody and evalorinfoflex are in neither set, so they keep
        // whatever visibility the form gives them.
        visibleIdMap.put("one_one", Pair.of(Sets.newHashSet("evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",  "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg"),
                Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex")));
        // Mode for a specific evaluator with any other evaluation body value. Only evalmainbody
        // and evalorinfoflex are shown, and every evaluation body column and setevalbody is hidden
        // along with the count and no-specific-evaluator panels.
        visibleIdMap.put("one_zero", Pair.of(Sets.newHashSet("evalmainbody", "evalorinfoflex"),
                Sets.newHashSet("evaluatornummax", "evalbodynamereal", "evalbodyweightreal",
                        "evalbodydesreal", "setevalbody", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg", "nospecificevaluatorflex")));
        // Mode without a specific evaluator. Only the maximum-count field and the
        // no-specific-evaluator panel are shown, and everything tied to evaluation bodies or
        // evaluator info is hidden.
        visibleIdMap.put("zero", Pair.of(Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex"),
                Sets.newHashSet("evalmainbody", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal",
                        "evalbodydesreal", "setevalbody", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg")));
    }

    /**
     * Rebuilds the evaluator entry before binding so that each selected relationship row becomes
     * one grid row per evaluator. Control splits first on the evaluated-object type and then on
     * the evaluation body value, giving four branches with the same loop shape. For each
     * relationship row, its internal evaluators are appended first, as data source "1", and then
     * its external evaluators, as data source "2".
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject contentDy = getContentDy();
        //评估主体
        Object evalmainbody = contentDy.get("evalmainbody");
        //被评估对象类型
        Object evaledobjtype = contentDy.get("evaledobjtype");
        // Required custom parameter holding indices into the content row's evaluatorrealsubentry.
        // If the parameter is absent this throws NullPointerException, and an index past the end
        // throws IndexOutOfBoundsException. For example, [0, 2] collects the first and third
        // relationship rows, in that order.
        List<Integer> selectRows = (List<Integer>) this.getView().getFormShowParameter().getCustomParam("selectRows");
        // Relationship rows on the content row. Each one carries evaledobj, the inevaluator
        // multi-value field, the outevaluator_tag id list and evalbody.
        DynamicObjectCollection evaluatorrealsubentry = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        List<DynamicObject> selectDot = new ArrayList<>(selectRows.size());
        for (int selectRow : selectRows) {
            selectDot.add(evaluatorrealsubentry.get(selectRow));
        }
        // Both values are compared by calling equals on the stored object, so evaledobjtype and
        // evalmainbody must be set. A value other than "10" or "20" skips all work and leaves both
        // entries as loaded.
        if(evaledobjtype.equals("10")){
            // Evaluated persons of the content row. Each relationship row's evaledobj must match
            // one of their ids, or the evaledObjMap.get calls below return null and the getString
            // on it throws.
            DynamicObjectCollection objInfoPerSubEntry = contentDy.getDynamicObjectCollection("objinfopersubentry");
            if (evalmainbody.equals("10")){
                // The entry is cleared first so repeated binding does not stack rows. Every
                // batchCreateNewEntryRow below appends to it, one batch per source per
                // relationship row.
                this.getView().getModel().deleteEntryData("entryentity");
                // Indexes evaluated persons by row id. Collectors.toMap throws
                // IllegalStateException if two rows share an id.
                Map<Long, DynamicObject> evaledObjMap = objInfoPerSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                for (DynamicObject evaluator : selectDot) {
                    Object evaledobj = evaluator.get("evaledobj");
                    // External evaluators belong to the whole content row, not to the
                    // relationship. outevaluator_tag below picks among them by id.
                    DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
                    // Multi-value base-data field. Each element wraps the referenced employee
                    // under fbasedataid, whose id is collected next.
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
                        // Loads all internal evaluator employees of this relationship in one
                        // query. The result is sorted right after, so the order the query returns
                        // does not matter.
                        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
                        // Arrays.asList gives a fixed-size list backed by the array. sort works in
                        // place on it, but add or remove would throw
                        // UnsupportedOperationException.
                        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
                        // 使用Comparator排序
                        innerDyList.sort(Comparator.comparing(obj -> {
                            // Sorts by employee number compared as text, and a missing number
                            // counts as the empty string, so such employees come first. For
                            // example, "E010" sorts before "E9" because the comparison goes
                            // character by character.
                            Object empNumber = obj.get("empnumber");
                            return empNumber != null ? empNumber.toString() : "";
                        }));

                        // Each loop pass adds one value to every field, so the n-th values of all
                        // fields form the n-th new row. Each field must get exactly one value per
                        // pass or later rows shift.
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        for (DynamicObject object : innerDyList) {
                            String name = object.getString("person.name");
                            String number = object.getString("empnumber");
                            long personId = object.getLong("person.id");
                            // Runs one contact query per employee. With no contact record the
                            // phone stays null, and with several records the first one returned is
                            // used.
                            DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
                            Object phone = percontact.length != 0 ? percontact[0].get("phone") : null;
                            tableValueSetter.addField("evaluatortele", phone);
                            tableValueSetter.addField("evaluator", name);
                            tableValueSetter.addField("evaluatornumber", number);
                            // Links the row to its evaluated object. afterDoOperation returns this
                            // value as evaledobj.
                            tableValueSetter.addField("perobjrowid", evaledobj);
                            tableValueSetter.addField("pername", evaledObjMap.get(evaledobj).getString("pername"));
                            tableValueSetter.addField("pernumber", evaledObjMap.get(evaledobj).getString("pernumber"));
                            tableValueSetter.addField("pertele", evaledObjMap.get(evaledobj).getString("telephone"));
                            // Copies the relationship's evaluation body. Only the evalmainbody
                            // "10" branches fill evalbody and its name.
                            tableValueSetter.addField("evalbodynamereal", evaluator.get("evalbody.name"));
                            tableValueSetter.addField("evalbody", evaluator.get("evalbody.id"));
                            // For internal rows employeeid is the hrpi_employee id, while for
                            // external rows below it is the external evaluator row id.
                            // perdatasource, "1" here and "2" there, is the only column telling
                            // the two apart.
                            tableValueSetter.addField("employeeid", object.get("id"));
                            tableValueSetter.addField("perdatasource", "1");
                        }
                        // The setter holds only this relationship's internal evaluators. An empty
                        // inevaluator skips this block, so no empty batch is created. The grid is
                        // refreshed after each batch.
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
                        this.getView().updateView("entryentity");
                    }
                    // External evaluators are stored as a comma-separated id list. getString is
                    // followed by isEmpty, so the value must not be null.
                    if (!evaluatorRealString.isEmpty()) {
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        String[] outerIds = evaluatorRealString.split(",");
                        List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                        // If the first piece is blank, the whole tag counts as holding no ids and
                        // nothing below matches. Otherwise every piece is trimmed and parsed:
                        // "101, 205" gives [101, 205], and a piece that is not a number throws
                        // NumberFormatException.
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                        // New rows follow the order of realoutsidersubentry, not the order of ids
                        // in the tag. An id with no matching row adds nothing.
                        for (DynamicObject dynamicObject : realOutsiderSubEntry) {
                            if (outerList.contains(dynamicObject.getLong("id"))) {
                                String name = dynamicObject.getString("evaloroutname");
                                String phone = dynamicObject.getString("evalorouttel");
                                tableValueSetter.addField("evaluator", name);
                                tableValueSetter.addField("evaluatortele", phone);
                                tableValueSetter.addField("perobjrowid", evaledobj);
                                tableValueSetter.addField("pername", evaledObjMap.get(evaledobj).getString("pername"));
                                tableValueSetter.addField("pernumber", evaledObjMap.get(evaledobj).getString("pernumber"));
                                tableValueSetter.addField("pertele", evaledObjMap.get(evaledobj).getString("telephone"));
                                tableValueSetter.addField("evalbodynamereal", evaluator.get("evalbody.name"));
                                tableValueSetter.addField("evalbody", evaluator.get("evalbody.id"));
                                tableValueSetter.addField("employeeid", dynamicObject.getLong("id"));
                                // External rows take name and phone from the external evaluator
                                // row instead of the employee and contact records, and they set no
                                // evaluator number.
                                tableValueSetter.addField("perdatasource", "2");
                            }
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
                        this.getView().updateView("entryentity");
                    }
                }
            }else if (evalmainbody.equals("20")){
                //如果是评估人，没有评估主体
                this.getView().getModel().deleteEntryData("entryentity");
                // Same expansion as the branch above, except that evalbody and evalbodynamereal
                // are never filled. The rows then differ only by evaluated object, evaluator and
                // data source.
                Map<Long, DynamicObject> evaledObjMap = objInfoPerSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                for (DynamicObject evaluator : selectDot) {
                    Object evaledobj = evaluator.get("evaledobj");
                    DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
                        // Collects the referenced employee ids, just as in the evaluation body
                        // "10" branch.
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
                        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
                        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
                        // 使用Comparator排序
                        innerDyList.sort(Comparator.comparing(obj -> {
                            Object empNumber = obj.get("empnumber");
                            return empNumber != null ? empNumber.toString() : "";
                        }));

                        TableValueSetter tableValueSetter = new TableValueSetter();
                        for (DynamicObject object : innerDyList) {
                            String name = object.getString("person.name");
                            String number = object.getString("empnumber");
                            long personId = object.getLong("person.id");
                            // Per-employee contact lookup. The phone stays null when the person
                            // has no contact record.
                            DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
                            Object phone = percontact.length != 0 ? percontact[0].get("phone") : null;
                            tableValueSetter.addField("evaluatortele", phone);
                            tableValueSetter.addField("evaluator", name);
                            tableValueSetter.addField("evaluatornumber", number);
                            tableValueSetter.addField("perobjrowid", evaledobj);
                            tableValueSetter.addField("pername", evaledObjMap.get(evaledobj).getString("pername"));
                            tableValueSetter.addField("pernumber", evaledObjMap.get(evaledobj).getString("pernumber"));
                            tableValueSetter.addField("pertele", evaledObjMap.get(evaledobj).getString("telephone"));
                            // The internal employee id and data source "1" are the values returned
                            // to the parent for this row.
                            tableValueSetter.addField("employeeid", object.get("id"));
                            tableValueSetter.addField("perdatasource", "1");
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
                        this.getView().updateView("entryentity");
                    }
                    if (!evaluatorRealString.isEmpty()) {
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        String[] outerIds = evaluatorRealString.split(",");
                        List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                        // Blank first piece means no external ids. Each other piece must parse as
                        // a long.
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                        for (DynamicObject dynamicObject : realOutsiderSubEntry) {
                            if (outerList.contains(dynamicObject.getLong("id"))) {
                                String name = dynamicObject.getString("evaloroutname");
                                String phone = dynamicObject.getString("evalorouttel");
                                tableValueSetter.addField("evaluator", name);
                                tableValueSetter.addField("evaluatortele", phone);
                                tableValueSetter.addField("perobjrowid", evaledobj);
                                tableValueSetter.addField("pername", evaledObjMap.get(evaledobj).getString("pername"));
                                tableValueSetter.addField("pernumber", evaledObjMap.get(evaledobj).getString("pernumber"));
                                tableValueSetter.addField("pertele", evaledObjMap.get(evaledobj).getString("telephone"));
                                // External evaluator row id stored as employeeid, with data source
                                // "2".
                                tableValueSetter.addField("employeeid", dynamicObject.getLong("id"));
                                tableValueSetter.addField("perdatasource", "2");
                            }
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
                        this.getView().updateView("entryentity");
                    }
                }
            }
        }else if (evaledobjtype.equals("20")){
            // Org branch: evaluated objects come from objinfoorgsubentry and rows go to
            // entryentityorg, whose columns carry org names. The per-relationship expansion
            // matches the person branches.
            DynamicObjectCollection objInfoOrgSubEntry = contentDy.getDynamicObjectCollection("objinfoorgsubentry");
            if (evalmainbody.equals("10")){
                // Only the org entry is cleared. entryentity keeps its loaded rows, and
                // afterBindData hides it for this type.
                this.getView().getModel().deleteEntryData("entryentityorg");
                // Indexes evaluated organisations by row id. Duplicate ids make toMap throw
                // IllegalStateException.
                Map<Long, DynamicObject> evaledObjMap = objInfoOrgSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                for (DynamicObject evaluator : selectDot) {
                    Object evaledobj = evaluator.get("evaledobj");
                    DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
                        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
                        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
                        // 使用Comparator排序
                        innerDyList.sort(Comparator.comparing(obj -> {
                            Object empNumber = obj.get("empnumber");
                            return empNumber != null ? empNumber.toString() : "";
                        }));

                        // One value per field per pass keeps the org rows aligned, as in the
                        // person entry.
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        for (DynamicObject object : innerDyList) {
                            String name = object.getString("person.name");
                            String number = object.getString("empnumber");
                            long personId = object.getLong("person.id");
                            DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
                            Object phone = percontact.length != 0 ? percontact[0].get("phone") : null;
                            tableValueSetter.addField("evaluatororgtele", phone);
                            tableValueSetter.addField("evaluatororg", name);
                            tableValueSetter.addField("evaluatororgnumber", number);
                            tableValueSetter.addField("orgobjrowid", evaledobj);
                            // Evaluated organisations supply only name and number, so unlike the
                            // person entry no telephone is filled for the evaluated side.
                            tableValueSetter.addField("orgname", evaledObjMap.get(evaledobj).getString("orgname"));
                            tableValueSetter.addField("orgnumber", evaledObjMap.get(evaledobj).getString("orgnumber"));
                            // Evaluation body id and name go to the org-specific columns
                            // evalbodyorg and evalbodynamerealorg.
                            tableValueSetter.addField("evalbodyorg", evaluator.get("evalbody.id"));
                            tableValueSetter.addField("evalbodynamerealorg", evaluator.get("evalbody.name"));
                            tableValueSetter.addField("orgemployeeid", object.get("id"));
                            // orgdatasource uses the same coding as perdatasource: "1" for
                            // internal, "2" for external. afterDoOperation returns it under the
                            // perdatasource key.
                            tableValueSetter.addField("orgdatasource", "1");
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
                        this.getView().updateView("entryentityorg");
                    }
                    if (!evaluatorRealString.isEmpty()) {
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        String[] outerIds = evaluatorRealString.split(",");
                        List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                        // Same tag parsing as above: a blank first piece yields no ids, and a
                        // non-numeric piece throws.
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                        for (DynamicObject dynamicObject : realOutsiderSubEntry) {
                            if (outerList.contains(dynamicObject.getLong("id"))) {
                                String name = dynamicObject.getString("evaloroutname");
                                String phone = dynamicObject.getString("evalorouttel");
                                tableValueSetter.addField("evaluatororg", name);
                                tableValueSetter.addField("evaluatororgtele", phone);
                                tableValueSetter.addField("orgobjrowid", evaledobj);
                                tableValueSetter.addField("orgname", evaledObjMap.get(evaledobj).getString("orgname"));
                                tableValueSetter.addField("orgnumber", evaledObjMap.get(evaledobj).getString("orgnumber"));
                                tableValueSetter.addField("evalbodynamerealorg",  evaluator.get("evalbody.name"));
                                tableValueSetter.addField("evalbodyorg", evaluator.get("evalbody.id"));
                                tableValueSetter.addField("orgemployeeid", dynamicObject.getLong("id"));
                                // Data source "2" marks rows built from the content row's external
                                // evaluators.
                                tableValueSetter.addField("orgdatasource", "2");
                            }
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
                        this.getView().updateView("entryentityorg");
                    }
                }
            }else if (evalmainbody.equals("20")){
                //如果是评估人，没有评估主体
                this.getView().getModel().deleteEntryData("entryentityorg");
                // Org entry without the evaluation body columns. It is the same as the org branch
                // above except that evalbodyorg and evalbodynamerealorg stay empty.
                Map<Long, DynamicObject> evaledObjMap = objInfoOrgSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                for (DynamicObject evaluator : selectDot) {
                    Object evaledobj = evaluator.get("evaledobj");
                    DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
                        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
                        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
                        // 使用Comparator排序
                        innerDyList.sort(Comparator.comparing(obj -> {
                            Object empNumber = obj.get("empnumber");
                            return empNumber != null ? empNumber.toString() : "";
                        }));

                        TableValueSetter tableValueSetter = new TableValueSetter();
                        for (DynamicObject object : innerDyList) {
                            String name = object.getString("person.name");
                            String number = object.getString("empnumber");
                            long personId = object.getLong("person.id");
                            DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
                            Object phone = percontact.length != 0 ? percontact[0].get("phone") : null;
                            tableValueSetter.addField("evaluatororgtele", phone);
                            tableValueSetter.addField("evaluatororg", name);
                            tableValueSetter.addField("evaluatororgnumber", number);
                            tableValueSetter.addField("orgobjrowid", evaledobj);
                            tableValueSetter.addField("orgname", evaledObjMap.get(evaledobj).getString("orgname"));
                            tableValueSetter.addField("orgnumber", evaledObjMap.get(evaledobj).getString("orgnumber"));
                            // The internal employee id is stored in orgemployeeid for return on
                            // confirm.
                            tableValueSetter.addField("orgemployeeid", object.get("id"));
                            tableValueSetter.addField("orgdatasource", "1");
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
                        this.getView().updateView("entryentityorg");
                    }
                    if (!evaluatorRealString.isEmpty()) {
                        TableValueSetter tableValueSetter = new TableValueSetter();
                        String[] outerIds = evaluatorRealString.split(",");
                        List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                        // An empty or blank tag start means no external evaluators are matched for
                        // this relationship.
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                        for (DynamicObject dynamicObject : realOutsiderSubEntry) {
                            if (outerList.contains(dynamicObject.getLong("id"))) {
                                String name = dynamicObject.getString("evaloroutname");
                                String phone = dynamicObject.getString("evalorouttel");
                                tableValueSetter.addField("evaluatororg", name);
                                tableValueSetter.addField("evaluatororgtele", phone);
                                tableValueSetter.addField("orgobjrowid", evaledobj);
                                tableValueSetter.addField("orgname", evaledObjMap.get(evaledobj).getString("orgname"));
                                tableValueSetter.addField("orgnumber", evaledObjMap.get(evaledobj).getString("orgnumber"));
                                // External evaluator row id stands in the employee id column for
                                // external rows.
                                tableValueSetter.addField("orgemployeeid", dynamicObject.getLong("id"));
                                tableValueSetter.addField("orgdatasource", "2");
                            }
                        }
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                        model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
                        this.getView().updateView("entryentityorg");
                    }
                }
            }
        }
    }

    /**
     * Sets control visibility after binding. It reads the content row through the inherited
     * getCurEvalContDynObj on the parent view, not through getContentDy. specificevaluator "10"
     * with evalmainbody "10" selects one_one, specificevaluator "10" with any other body value
     * selects one_zero, and any other specificevaluator selects zero.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView().getParentView());
        String bodyIsVisableKey;
        if(HRStringUtils.equals("10",contentEntry.getString("specificevaluator"))){
            if (HRStringUtils.equals("10",contentEntry.getString("evalmainbody"))){
                bodyIsVisableKey= "one_one";
            }else {
                bodyIsVisableKey= "one_zero";
            }
        }else{
            bodyIsVisableKey = "zero";
        }
        Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get(bodyIsVisableKey);
        // The left set is shown before the right set is hidden. The sets of each key do not
        // overlap, so the order does not change the outcome.
        this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
        this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));

        //被评估对象类型
        String evaledObjType = contentEntry.getString("evaledobjtype");
        // Exactly one of the two evaluator grids is shown, matching the entry beforeBindData
        // filled. A type other than "10" or "20" leaves both grids as the form defines them.
        if(HRStringUtils.equals(evaledObjType,"10")){
            this.getView().setVisible(true, new String[]{"entryentity"});
            this.getView().setVisible(false, new String[]{"entryentityorg"});
        }
        if(HRStringUtils.equals(evaledObjType,"20")){
            this.getView().setVisible(true, new String[]{"entryentityorg"});
            this.getView().setVisible(false, new String[]{"entryentity"});
        }
    }

    /**
     * Guards the confirm button. When the grid that holds the rows has no selection, it shows a
     * tip and cancels the operation. Other operation keys pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("btnok")) {
            DynamicObject contentDy = getContentDy();
            // Picks the grid with the same rule that decided which entry beforeBindData filled, so
            // the selection is read from the grid that holds data.
            EntryGrid entryGrid = (EntryGrid) this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * On confirm, turns each selected grid row into a map and hands the list to the parent with
     * returnDataToParent. Both grids map to the same keys, so the parent reads them alike. For
     * example, a selected entryentity row with perobjrowid 7, employeeid 42 and perdatasource "2"
     * returns {evaledobj=7, employeeid=42, perdatasource="2"}, plus evalbody only when
     * evalmainbody is "10".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("btnok")) {
            DynamicObject contentDy = getContentDy();
            EntryGrid entryGrid = (EntryGrid) this.getControl(getEntryName(contentDy));
            // Relies on beforeDoOperation having cancelled the operation for an empty selection.
            // The selection is not checked again here.
            int[] selectRows = entryGrid.getSelectRows();
            String entryName = getEntryName(contentDy);
            // Grid selection indices are used directly as positions in this entry collection of
            // the form's data entity.
            DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
            List<Map<Object,Object>> objects = new ArrayList<>(selectRows.length);
            Object evalmainbody = contentDy.get("evalmainbody");
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(selectRow);
                HashMap<Object, Object> map = new HashMap<>(16);
                if(entryName.equals("entryentity")){
                    map.put("evaledobj",dynamicObject.get("perobjrowid"));
                    map.put("employeeid",dynamicObject.get("employeeid"));
                    map.put("perdatasource",dynamicObject.get("perdatasource"));
                    // evalmainbody is compared with equals, so it must be set. For any value other
                    // than "10", evalbody is left out and the map holds only the three base keys.
                    if (evalmainbody.equals("10")){
                        map.put("evalbody",dynamicObject.get("evalbody"));
                    }
                    objects.add(map);
                }else if(entryName.equals("entryentityorg")){
                    map.put("evaledobj",dynamicObject.get("orgobjrowid"));
                    map.put("employeeid",dynamicObject.get("orgemployeeid"));
                    // The org data source goes out under the perdatasource key, so the parent
                    // handles both grids with one key set.
                    map.put("perdatasource",dynamicObject.get("orgdatasource"));
                    if (evalmainbody.equals("10")){
                        map.put("evalbody",dynamicObject.get("evalbodyorg"));
                    }
                    objects.add(map);
                }
            }
            // Rows are returned in the order the grid reports them as selected.
            this.getView().returnDataToParent(objects);
        }
    }

    /**
     * Maps evaluated-object type "10" to entryentity and any other value to entryentityorg. This
     * is the same split beforeBindData and afterBindData make.
     */
    private String getEntryName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            return "entryentity";
        } else {
            return "entryentityorg";
        }
    }

    /**
     * Finds the evaluation content row this popup works on. The parent of the popup's parent view
     * holds contententryentity, and the contententryentityid custom parameter picks the row
     * through TaskAddevalIndicatorHelper.getContentDy. The popup therefore has to be opened two
     * levels below the form that holds the content entry.
     */
    private DynamicObject getContentDy() {
        IFormView parentView = this.getView().getParentView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        // The cast requires the parameter to be stored as a Long. Another numeric type stored
        // there throws ClassCastException.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        //获取评估内容分录
        DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
        return TaskAddevalIndicatorHelper.getContentDy(contententryEntity, contentId);
    }
}
