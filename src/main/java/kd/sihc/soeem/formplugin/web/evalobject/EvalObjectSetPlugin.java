/*
 * Lets a user choose the evaluated persons or organisations, and the display attributes, for one
 * content row of a parent task form, and keeps that parent row and this child form's entries in
 * step. The row is found through the custom parameter contententryentityid, and its evaledobjtype
 * value "10" selects the person panel while "20" selects the organisation panel. beforeBindData
 * seeds default attributes and copies the parent's saved rows into the local grid.
 * afterDoOperation opens pickers or mirrors row deletions back to the parent, and closedCallBack
 * merges each picker's result into both places. The three instance lists buffer the current grid
 * rows between deleteEntryData and the rebuild inside one callback, and every write to the parent
 * ends with updateView plus sendFormAction on the parent view.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

/**
 * 考核对象设置
 */
public class EvalObjectSetPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, EvalContentCommonPlugin, EvalObjectSetConstants {

    /**
     * Reads appointment and removal relations in showDepempF7, so that for some scenario
     * categories the inner-person picker offers only employees who hold a current relation.
     */
    private static final HRBaseServiceHelper APPOINTREMOVERL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");
    /**
     * Queries the display-attribute records by name when a content row has no attributes yet;
     * beforeBindData is the only user.
     */
    private static final HRBaseServiceHelper SOEEM_EVALCONT = new HRBaseServiceHelper("soeem_evaledobjdiscont");

    /**
     * Sub-field of a multi-select base data row that holds the selected record id. It is used for
     * both the parent's discontent rows and this form's evaledobjdiscont rows, so the two
     * collections can be copied into each other field by field.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /**
     * Snapshot of every personentryentity row, taken just before deleteEntryData so that
     * depempSetMode and outerSetMode can write the rows back. It is per-instance state and is
     * emptied at the end of those methods' parent-row branch.
     */
    private List<DynamicObject> EVALOBJ_INFOS = new ArrayList<>(10);
    /**
     * Holds only the rows with datasources "1" from the same snapshot. outerSetMode fills it just
     * to size the rebuilt grid, because the outer rows that survive are counted through the
     * returned list instead.
     */
    private List<DynamicObject> EVALDEOBJ_INFOS = new ArrayList<>(10);
    /**
     * Snapshot of the orgentryentity rows taken by orgSetMode before the grid is cleared; the rows
     * are replayed into the first rows of the rebuilt grid.
     */
    private List<DynamicObject> ADMINORG_INFOS = new ArrayList<>(10);
    private static final Log LOG = LogFactory.getLog(EvalObjectSetPlugin.class);

    /**
     * Mirrors a change of the evaledobjdiscont field into the discontent collection of the
     * matching parent content row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        /*考核内容改变，设置考核内容*/
        if (name.equals("evaledobjdiscont")) {
            // Read from the data entity after the change, so the collection already holds the new
            // selection.
            DynamicObjectCollection evaledobjdiscont = this.getView().getModel().
                    getDataEntity(true).getDynamicObjectCollection("evaledobjdiscont");
            // Without this parameter the form is not tied to a parent row, and nothing is written
            // back.
            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                // Long.parseLong throws NumberFormatException if the parameter text is not a whole
                // number.
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");

                // The looked-up row is used only by the assert, which runs only when assertions
                // are enabled; the loop below finds the row again by comparing ids.
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                // Rows are matched on id. With no match the parent's data stays unchanged.
                for (DynamicObject conDot : content) {
                    if (conDot.getLong("id") == contentId) {
                        DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
                        // Clearing first turns the write into a full replacement: deselected
                        // attributes disappear and a re-selected id is not added twice.
                        discontent.clear();
                        conDot.set("discontent", discontent);
                        LOG.info("EvalObjectSetPlugin.propertyChanged evaledobjdiscont:{}", evaledobjdiscont);
                        if (!evaledobjdiscont.isEmpty()) {
                            for (DynamicObject cont : evaledobjdiscont) {
                                // New rows are built from the target collection's own type, so
                                // they carry the parent entity's row structure.
                                DynamicObjectType discontentType = discontent.getDynamicObjectType();
                                DynamicObject paDot = new DynamicObject(discontentType);
                                paDot.set(FBASEDATAID_ID, cont.getLong(FBASEDATAID_ID));
                                discontent.add(paDot);
                            }
                        } else {
                            // An empty selection stores null on the parent row instead of leaving
                            // an empty collection.
                            conDot.set("discontent", null);
                        }
                        /*更新考核任务设置信息*/
                        this.getView().getParentView().updateView("contententryentity");
                        // updateView (on the line above) redraws the parent's content grid, and
                        // sendFormAction pushes the parent view's queued actions out with this
                        // request, so the parent shows the change without its own round trip. This
                        // happens once per matching row, inside the loop.
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
            }
        }
    }

    /**
     * Runs before this form binds. It first seeds default display attributes for every parent
     * content row that still lacks them, then loads the current row's attributes, toolbar and
     * panel visibility, and saved persons or organisations into this form.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /*设置考核对象和考核内容的初始值*/
        IFormView parentView = this.getView().getParentView();
        // The parent view must already be open. The same collection object is read again in the
        // second half, where the defaults seeded here are visible.
        DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");
        /*考核内容公共数据*/
        for (DynamicObject conDot : content) {
            DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
            if (HRStringUtils.isNotEmpty(conDot.getString("evaledobjtype"))) {
                // Type "10" means evaluated persons. Defaults are added only when the row has no
                // attributes, so attributes the user already chose are never overwritten.
                if (discontent.isEmpty() && conDot.getString("evaledobjtype").equals("10")) {
                    /*默认考核内容：姓名、公司、部门为考核内容属性*/
                    DynamicObjectCollection evaledobjdiscont = this.getModel()
                            .getEntryEntity("evaledobjdiscont");
                    // The names are loaded through ResManager so they match the attribute records'
                    // names in the current language; the query then matches records by name rather
                    // than by fixed id.
                    ArrayList<Object> objects = new ArrayList<>(10);
                    ArrayList<Long> idList = new ArrayList<>(10);
                    String name = ResManager.loadKDString("姓名", "EvalObjectSetPlugin_0",
                            "sihc-soeem-formplugin");
                    objects.add(name);
                    String company = ResManager.loadKDString("公司", "EvalObjectSetPlugin_3",
                            "sihc-soeem-formplugin");
                    objects.add(company);
                    String adminorg = ResManager.loadKDString("部门", "EvalObjectSetPlugin_4",
                            "sihc-soeem-formplugin");
                    objects.add(adminorg);
                    QFilter qFilter = new QFilter("name", "in", objects);
                    // Returns one record per attribute whose name matches. A missing or renamed
                    // record just yields fewer defaults, and records that share a name yield
                    // several.
                    DynamicObject[] ids = SOEEM_EVALCONT.query("id,name", qFilter.toArray());
                    // Each found id goes both into the parent row's discontent and into this
                    // form's evaledobjdiscont entry collection, which is appended to once for
                    // every parent row seeded in this loop.
                    for (DynamicObject idDot : ids) {
                        DynamicObjectType discontentType = discontent.getDynamicObjectType();
                        DynamicObject paDot = new DynamicObject(discontentType);
                        paDot.set(FBASEDATAID_ID, idDot.getLong("id"));
                        discontent.add(paDot);

                        DynamicObjectType evaled = evaledobjdiscont.getDynamicObjectType();
                        DynamicObject dynamicObject = new DynamicObject(evaled);
                        dynamicObject.set(FBASEDATAID_ID, idDot.getLong("id"));
                        evaledobjdiscont.add(dynamicObject);
                        idList.add(idDot.getLong("id"));
                    }
                } else if (discontent.isEmpty() && conDot.getString(
                        "evaledobjtype").equals("20")) {
                    /*默认考核内容：组织名称、所属公司为考核内容属性*/
                    DynamicObjectCollection evaledobjdiscont = this.getModel().
                            getEntryEntity("evaledobjdiscont");
                    // Type "20" means evaluated organisations, with two localized attribute names
                    // as defaults instead of three.
                    ArrayList<Object> objects = new ArrayList<>(10);
                    ArrayList<Long> idList = new ArrayList<>(10);
                    String orgnumber = ResManager.loadKDString("组织名称", "EvalObjectSetPlugin_6",
                            "sihc-soeem-formplugin");
                    objects.add(orgnumber);
                    String subcompany = ResManager.loadKDString("所属公司", "EvalObjectSetPlugin_11",
                            "sihc-soeem-formplugin");
                    objects.add(subcompany);
                    QFilter qFilter = new QFilter("name", "in", objects);
                    // Same name-based lookup as in the person branch, over the two organisation
                    // attribute names.
                    DynamicObject[] ids = SOEEM_EVALCONT.query("id,name", qFilter.toArray());
                    for (DynamicObject idDot : ids) {
                        DynamicObjectType discontentType = discontent.getDynamicObjectType();
                        DynamicObject paDot = new DynamicObject(discontentType);
                        paDot.set(FBASEDATAID_ID, idDot.getLong("id"));
                        discontent.add(paDot);

                        DynamicObjectType evaled = evaledobjdiscont.getDynamicObjectType();
                        DynamicObject dynamicObject = new DynamicObject(evaled);
                        dynamicObject.set(FBASEDATAID_ID, idDot.getLong("id"));
                        evaledobjdiscont.add(dynamicObject);
                        idList.add(idDot.getLong("id"));
                    }
                }
            }
        }
        /*更新考核任务设置信息*/
        this.getView().getParentView().updateView("contententryentity");
        // Pushes the seeded defaults to the parent before the current row is handled.
        this.getView().sendFormAction(this.getView().getParentView());

        /*考核对象设置*/
        Object customParam = this.getView().getFormShowParameter()
                .getCustomParam("contententryentityid");
        // Everything below applies only when the form was opened for one particular content row.
        if (!HRObjectUtils.isEmpty(customParam)) {
            // A form opened in VIEW status hides both entry toolbars so rows cannot be added or
            // removed; any other status shows them.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status == OperationStatus.VIEW) {
                this.getView().setVisible(false, "advcontoolbarap1", "advcontoolbarap2");
            } else {
                this.getView().setVisible(true, "advcontoolbarap1", "advcontoolbarap2");
            }
            long contentId = Long.parseLong(customParam.toString());
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            for (DynamicObject conDot : content) {
                // Only the row whose id equals the parameter is loaded into this form.
                if (conDot.getLong("id") == contentId) {
                    DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
                    LOG.info("EvalObjectSetPlugin.beforeBindData discontent:{}", discontent);
                    if (HRStringUtils.isNotEmpty(conDot.getString("evaledobjtype"))) {
                        // When the row still has no attributes, the type-specific default lookup
                        // runs again. This time its ids are also set on this form's field through
                        // setValue.
                        if (discontent.isEmpty()) {
                            if (conDot.getString(
                                    "evaledobjtype").equals("10")) {
                                /*默认考核内容：姓名、公司、部门为考核内容属性*/
                                DynamicObjectCollection evaledobjdiscont = this.getModel()
                                        .getEntryEntity("evaledobjdiscont");
                                // Same default person attributes as in the first half, but the
                                // collected idList is also pushed into the multi-select field so
                                // the control shows the choice.
                                ArrayList<Object> objects = new ArrayList<>(10);
                                ArrayList<Long> idList = new ArrayList<>(10);
                                String name = ResManager.loadKDString("姓名",
                                        "EvalObjectSetPlugin_0", "sihc-soeem-formplugin");
                                objects.add(name);
                                String company = ResManager.loadKDString("公司",
                                        "EvalObjectSetPlugin_3", "sihc-soeem-formplugin");
                                objects.add(company);
                                String adminorg = ResManager.loadKDString("部门",
                                        "EvalObjectSetPlugin_4", "sihc-soeem-formplugin");
                                objects.add(adminorg);
                                QFilter qFilter = new QFilter("name", "in", objects);
                                DynamicObject[] ids = SOEEM_EVALCONT.query("id,name",
                                        qFilter.toArray());
                                for (DynamicObject idDot : ids) {
                                    DynamicObjectType discontentType = discontent
                                            .getDynamicObjectType();
                                    DynamicObject paDot = new DynamicObject(discontentType);
                                    paDot.set(FBASEDATAID_ID, idDot.getLong("id"));
                                    discontent.add(paDot);

                                    DynamicObjectType evaled = evaledobjdiscont
                                            .getDynamicObjectType();
                                    DynamicObject dynamicObject = new DynamicObject(evaled);
                                    dynamicObject.set(FBASEDATAID_ID, idDot.getLong("id"));
                                    evaledobjdiscont.add(dynamicObject);
                                    idList.add(idDot.getLong("id"));
                                }
                                // setValue with the array of ids sets the multi-select base data
                                // field as a whole, and updateView redraws it.
                                this.getModel().setValue("evaledobjdiscont", idList.toArray());
                                this.getView().updateView("evaledobjdiscont");
                                /*更新考核任务设置信息*/
                                this.getView().getParentView().updateView("contententryentity");
                                this.getView().sendFormAction(this.getView().getParentView());
                            } else if (conDot.getString(
                                    "evaledobjtype").equals("20")) {
                                /*默认考核内容：组织名称、所属公司为考核内容属性*/
                                DynamicObjectCollection evaledobjdiscont = this.getModel()
                                        .getEntryEntity("evaledobjdiscont");
                                // Organisation counterpart of the branch above, with the same
                                // setValue and parent refresh at its end.
                                ArrayList<Object> objects = new ArrayList<>(10);
                                ArrayList<Long> idList = new ArrayList<>(10);
                                String orgnumber = ResManager.loadKDString("组织名称",
                                        "EvalObjectSetPlugin_6", "sihc-soeem-formplugin");
                                objects.add(orgnumber);
                                String subcompany = ResManager.loadKDString("所属公司",
                                        "EvalObjectSetPlugin_11", "sihc-soeem-formplugin");
                                objects.add(subcompany);
                                QFilter qFilter = new QFilter("name", "in", objects);
                                DynamicObject[] ids = SOEEM_EVALCONT.query("id,name",
                                        qFilter.toArray());
                                for (DynamicObject idDot : ids) {
                                    DynamicObjectType discontentType = discontent.getDynamicObjectType();
                                    DynamicObject paDot = new DynamicObject(discontentType);
                                    paDot.set(FBASEDATAID_ID, idDot.getLong("id"));
                                    discontent.add(paDot);

                                    DynamicObjectType evaled = evaledobjdiscont
                                            .getDynamicObjectType();
                                    DynamicObject dynamicObject = new DynamicObject(evaled);
                                    dynamicObject.set(FBASEDATAID_ID, idDot.getLong("id"));
                                    evaledobjdiscont.add(dynamicObject);
                                    idList.add(idDot.getLong("id"));
                                }
                                this.getModel().setValue("evaledobjdiscont", idList.toArray());
                                this.getView().updateView("evaledobjdiscont");
                                /*更新考核任务设置信息*/
                                this.getView().getParentView().updateView("contententryentity");
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                        } else {
                            // The row already has attributes, so they are copied in their stored
                            // order into this form's field instead of looking up defaults.
                            DynamicObjectCollection evaledobjdiscont = this.getModel()
                                    .getEntryEntity("evaledobjdiscont");
                            LOG.info("EvalObjectSetPlugin.beforeBindData evaledobjdiscont:{}", evaledobjdiscont);
                            ArrayList<Long> idList = new ArrayList<>(10);
                            for (DynamicObject disDot : discontent) {
                                DynamicObjectType evaled = evaledobjdiscont.getDynamicObjectType();
                                DynamicObject evaledDot = new DynamicObject(evaled);
                                evaledDot.set(FBASEDATAID_ID, disDot.getLong(FBASEDATAID_ID));
                                idList.add(disDot.getLong(FBASEDATAID_ID));
                                evaledobjdiscont.add(evaledDot);
                            }
                            // setValue sets the field from the collected ids, which is the value
                            // the form binds with.
                            this.getModel().setValue("evaledobjdiscont", idList.toArray());
                            this.getView().updateView("evaledobjdiscont");
                        }
                        /*考核对象信息展示*/
                        DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                        // Saved evaluation objects of the row: persons in objinfopersubentry and
                        // organisations in objinfoorgsubentry. Only the collection matching the
                        // row's type is loaded below.
                        DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
                        if (conDot.getString("evaledobjtype").equals("10")) {
                            // The person type shows panel advconap1 and hides the organisation
                            // panel advconap2.
                            this.getView().setVisible(false, "advconap2");
                            this.getView().setVisible(true, "advconap1");
                            if (!objinfoperpanel.isEmpty()) {
                                // Rows are ordered by seq before loading, so the grid follows the
                                // sequence written by the callbacks and deletions rather than the
                                // collection order.
                                List<DynamicObject> objinfoperList = objinfoperpanel.stream().sorted(Comparator.comparing(item -> item.getLong("seq"))).collect(Collectors.toList());
                                int index = 0;
                                // Existing grid rows are dropped and exactly one empty row is
                                // created per saved person, so the index loop writes rows 0 to
                                // size minus 1. For example, three saved persons with seq 2, 0 and
                                // 1 become grid rows 0, 1 and 2 in seq order.
                                this.getModel().deleteEntryData("personentryentity");
                                this.getModel().batchCreateNewEntryRow("personentryentity", objinfoperpanel.size());
                                for (DynamicObject foperDot : objinfoperList) {
                                    // Sub-entry field names differ from the grid's (pernumber
                                    // becomes number, percompany becomes company, and so on). This
                                    // mapping must stay the inverse of the one used in
                                    // afterDoOperation and in the callbacks, or values would shift
                                    // between columns.
                                    this.getModel().setValue("headsculpture", foperDot.getString("headsculpture"), index);
                                    this.getModel().setValue("number", foperDot.getString("pernumber"), index);
                                    this.getModel().setValue("name", foperDot.getString("pername"), index);
                                    this.getModel().setValue("telephone", foperDot.getString("telephone"), index);
                                    this.getModel().setValue("email", foperDot.getString("email"), index);
                                    this.getModel().setValue("gender", foperDot.getString("gender"), index);
                                    this.getModel().setValue("birthday", foperDot.getDate("birthday"), index);
                                    this.getModel().setValue("age", foperDot.getString("age"), index);
                                    this.getModel().setValue("company", foperDot.getString("percompany"), index);
                                    this.getModel().setValue("adminorg", foperDot.getString("peradminorg"), index);
                                    this.getModel().setValue("position", foperDot.getString("perposition"), index);
                                    this.getModel().setValue("stdposition", foperDot.getString("perstdpos"), index);
                                    this.getModel().setValue("job", foperDot.getString("perjob"), index);
                                    this.getModel().setValue("datasources", foperDot.getString("perdatasource"), index);
                                    this.getModel().setValue("cadrecategory", foperDot.getString("cadrecategory"), index);
                                    // depempid, depempfid and id are carried into the grid so a
                                    // later deletion can match the surviving rows back to their
                                    // parent records.
                                    this.getModel().setValue("depempid", foperDot.get("depempid"), index);
                                    this.getModel().setValue("depempfid", foperDot.get("depempfid"), index);
                                    this.getModel().setValue("id", foperDot.get("id"), index);
                                    index++;
                                }
                                this.getView().updateView("personentryentity");
                            }
                        } else if (conDot.getString("evaledobjtype").equals("20")) {
                            // The organisation type shows advconap2 and hides the person panel.
                            this.getView().setVisible(true, "advconap2");
                            this.getView().setVisible(false, "advconap1");
                            if (!objinfoorgpanel.isEmpty()) {
                                // Unlike the person panel, organisation rows are loaded in
                                // collection order, without sorting by seq.
                                this.getModel().deleteEntryData("orgentryentity");
                                this.getModel().batchCreateNewEntryRow("orgentryentity",
                                        objinfoorgpanel.size());
                                int index = 0;
                                LOG.info("EvalObjectSetPlugin.beforeBindData objinfoorgpanel:{}",objinfoorgpanel);
                                for (DynamicObject foorgDot : objinfoorgpanel) {
                                    this.getModel().setValue("orgnumber", foorgDot.getString("orgnumber"), index);
                                    this.getModel().setValue("orgname", foorgDot.getString("orgname"), index);
                                    this.getModel().setValue("institutionaltype", foorgDot.getString("institutionaltype"), index);
                                    this.getModel().setValue("parmanageorg", foorgDot.getString("parmanageorg"), index);
                                    this.getModel().setValue("registerdate", foorgDot.getDate("registerdate"), index);
                                    this.getModel().setValue("subcompany", foorgDot.getString("subcompany"), index);
                                    // admorg is read as the id of the referenced organisation and
                                    // written into the grid's base data field.
                                    this.getModel().setValue("admorg", foorgDot.get("admorg.id"), index);
                                    this.getModel().setValue("admorgfid", foorgDot.get("admorgfid"), index);
                                    index++;
                                }
                                this.getView().updateView("orgentryentity");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches toolbar operations by key. setouterperson, addinnerperson and add open pickers
     * whose results return through closedCallBack, while deleteentry and delete copy the
     * already-applied row removal into the parent row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("setouterperson")) {
            FormShowParameter setOuterPerson = new FormShowParameter();
            // Form for entering outer persons. Its close key equals the form id and is routed to
            // outerSetMode.
            setOuterPerson.setFormId("soeem_setouterperson");
            setOuterPerson.setCloseCallBack(new CloseCallBack(this, "soeem_setouterperson"));
            setOuterPerson.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(setOuterPerson);
        }
        // addinnerperson opens the employee picker, and add opens the organisation picker.
        if (operateKey.equals("addinnerperson")) {
            showDepempF7();
        }
        if (operateKey.equals("add")) {
            showOrgGroupF7();
        }

        // This part runs after every operation key, including the picker ones, but it changes data
        // only for deleteentry and delete.
        Object customParam = this.getView().getFormShowParameter()
                .getCustomParam("contententryentityid");
        if (!HRObjectUtils.isEmpty(customParam)) {
            long contentId = Long.parseLong(customParam.toString());
            IFormView parentView = this.getView().getParentView();
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
            DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
            // deleteentry runs after the platform has removed the selected grid rows, so
            // personentryentity holds only the survivors, and they become the new parent
            // sub-entry.
            if (operateKey.equals("deleteentry")) {
                DynamicObjectCollection personDon = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                if (personDon.isEmpty()) {
                    // When no persons are left, the parent's collection is set to null rather than
                    // rebuilt.
                    entryRowEntity.set("objinfopersubentry", null);
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    // Copies of the old parent rows are taken before clear so their ids can be
                    // reused. Clearing first would lose those ids, and the surviving persons would
                    // no longer carry their old record ids.
                    DynamicObjectCollection foPerClone = new DynamicObjectCollection();
                    for (DynamicObject foper : objinfoperpanel) {
                        DynamicObject foperObj = new DynamicObject(objinfoperpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foper, foperObj);
                        // id is set explicitly after the copy so that each clone keeps the old
                        // primary key.
                        foperObj.set("id", foper.get("id"));
                        foPerClone.add(foperObj);
                    }
                    objinfoperpanel.clear();

                    // seq restarts at 0, so the remaining rows are renumbered without gaps;
                    // deleting the middle of rows with seq 0, 1 and 2 leaves seq 0 and 1.
                    int seq = 0;


                    for (DynamicObject info : personDon) {
                        DynamicObjectType foperType = objinfoperpanel.getDynamicObjectType();
                        DynamicObject foperDot = new DynamicObject(foperType);
                        foperDot.set("headsculpture", info.get("headsculpture"));
                        foperDot.set("pernumber", info.get("number"));
                        foperDot.set("pername", info.get("name"));
                        foperDot.set("telephone", info.get("telephone"));
                        foperDot.set("email", info.get("email"));
                        foperDot.set("gender", info.get("gender"));
                        foperDot.set("birthday", info.getDate("birthday"));
                        foperDot.set("age", info.get("age"));
                        foperDot.set("percompany", info.get("company"));
                        foperDot.set("peradminorg", info.get("adminorg"));
                        foperDot.set("perposition", info.get("position"));
                        foperDot.set("perstdpos", info.get("stdposition"));
                        foperDot.set("perjob", info.get("job"));
                        foperDot.set("perdatasource", info.get("datasources"));
                        foperDot.set("cadrecategory", info.get("cadrecategory"));
                        // Inner persons (datasources "1") take back an old id from a clone with
                        // the same depempid, and outer persons ("2") from a clone with the same
                        // telephone. If several clones match, the last one wins; with no match the
                        // id is not taken from any old row.
                        for (DynamicObject cloneDot : foPerClone) {
                            if (HRObjectUtils.equals(info.get("datasources"), "1") && HRObjectUtils.equals(info.get("depempid"), cloneDot.get("depempid"))) {
                                foperDot.set("id", cloneDot.get("id"));
                            }
                            if (HRObjectUtils.equals(info.get("datasources"), "2") && HRObjectUtils.equals(info.get("telephone"), cloneDot.get("telephone"))) {
                                foperDot.set("id", cloneDot.get("id"));
                            }
                        }
                        foperDot.set("depempid", info.get("depempid"));
                        foperDot.set("depempfid", info.get("depempfid"));
                        foperDot.set("seq", seq);

                        objinfoperpanel.add(foperDot);
                        seq++;
                    }
                    // Only the parent's sub-entry grid is redrawn, and then the parent's actions
                    // are sent.
                    this.getView().getParentView().updateView("objinfopersubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
            // delete is the organisation counterpart: the survivors of orgentryentity replace
            // objinfoorgsubentry, or null is stored when none remain.
            if (operateKey.equals("delete")) {
                DynamicObjectCollection orgDon = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                if (orgDon.isEmpty()) {
                    entryRowEntity.set("objinfoorgsubentry", null);
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    // Same clone-before-clear step as for persons, so that the old ids stay
                    // readable during the rebuild.
                    DynamicObjectCollection foorgClone = new DynamicObjectCollection();
                    for (DynamicObject foorg : objinfoorgpanel) {
                        DynamicObject foorgObj = new DynamicObject(objinfoorgpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foorg, foorgObj);
                        foorgObj.set("id", foorg.get("id"));
                        foorgClone.add(foorgObj);
                    }
                    objinfoorgpanel.clear();

                    int seq = 0;
                    for (DynamicObject adminorgInfo : orgDon) {
                        DynamicObjectType foorType = objinfoorgpanel.getDynamicObjectType();
                        DynamicObject foorDot = new DynamicObject(foorType);
                        foorDot.set("orgnumber", adminorgInfo.get("orgnumber"));
                        foorDot.set("orgname", adminorgInfo.get("orgname"));
                        foorDot.set("institutionaltype", adminorgInfo.get("institutionaltype"));
                        foorDot.set("parmanageorg", adminorgInfo.get("parmanageorg"));
                        foorDot.set("registerdate", adminorgInfo.getDate("registerdate"));
                        foorDot.set("subcompany", adminorgInfo.get("subcompany"));
                        foorDot.set("admorg", adminorgInfo.get("admorg"));
                        foorDot.set("admorgfid", adminorgInfo.get("admorgfid"));
                        for (DynamicObject foorg : foorgClone) {
                            // Organisations are matched by orgnumber only; the last matching clone
                            // supplies the id.
                            if (HRObjectUtils.equals(adminorgInfo.get("orgnumber"), foorg.get("orgnumber"))) {
                                foorDot.set("id", foorg.get("id"));
                            }
                        }
                        // seq follows grid order from 0 without gaps.
                        foorDot.set("seq", seq);
                        objinfoorgpanel.add(foorDot);
                        seq++;
                    }
                    this.getView().getParentView().updateView("objinfoorgsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }

    /*新增人员F7*/
    private void showDepempF7() {
        // Opens the employee tree list picker, built from the hrpi_depempf7querylist list
        // parameters with multi-select requested. Its close key addinnerperson routes the
        // selection to depempSetMode.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_depempf7querylist", true);
        showListForm.setFormId("hrpi_depemptreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setCustomParam("showeffect", "0");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "addinnerperson"));
        DynamicObjectCollection personEntryEntity = this.getModel().getEntryEntity("personentryentity");
        if (!personEntryEntity.isEmpty()) {
            // Only inner persons (datasources "1") carry a depempid, so outer rows are filtered
            // out first. equals is called on the field value, so every grid row must have
            // datasources set.
            List<DynamicObject> insiders = personEntryEntity.stream().filter(dynamicObject -> dynamicObject.get("datasources").equals("1")).collect(Collectors.toList());
            List<Long> depempIds = new ArrayList<>(personEntryEntity.size());
            insiders.forEach(entity -> depempIds.add(entity.getLong("depempid")));
            LOG.info("EvalObjectSetPlugin.afterDoOperation.showDepempF7 depempIds:{}", depempIds);
            // Employees already in the grid are excluded, so the picker cannot add the same person
            // twice. No filter is added when the grid has no inner persons.
            if (depempIds.size() != 0) {
                QFilter existDepempId = new QFilter("id", "not in", depempIds);
                showListForm.getListFilterParameter().getQFilters().add(existDepempId);
            }
        }
        // Data-permission filter on the adminorg field from the helper; a null result means no
        // restriction is added.
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("adminorg");
        LOG.info("EvalObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        if (matchDataRule != null) {
            showListForm.getListFilterParameter().getQFilters().add(matchDataRule);
        }
        // Only records with businessstatus "1" are listed. The same filter object is reused in the
        // relation query below.
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter);

        // The scenario comes from the parent form's evalscen field, and its category name decides
        // whether the extra relation filter applies.
        DynamicObject evalscen = (DynamicObject) this.getView().getParentView().getModel().getValue("evalscen");
        String catName = evalscen.getString("evalscencat.name");
        LOG.info("EvalObjectSetPlugin.afterDoOperation.showDepempF7 catName:{}", catName);
        // For the two category names loaded under keys EvalObjectSetPlugin_9 and
        // EvalObjectSetPlugin_10, the picker is limited to employees who have a current
        // appointment or removal relation.
        if (HRStringUtils.isNotEmpty(catName) && (catName.equals(ResManager.loadKDString("干部监督", "EvalObjectSetPlugin_9",
                "sihc-soeem-formplugin")) || catName.equals(ResManager.loadKDString("干部考核", "EvalObjectSetPlugin_10",
                "sihc-soeem-formplugin")))) {
            // Reads current-version relations with businessstatus "1" and datastatus "0" or "1",
            // keeping only their person and employee ids.
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1"});
            QFilter[] filters = {currentFilter, businessstatusFilter, datastatusFilter};
            DynamicObject[] people = APPOINTREMOVERL_HELPER.query("person.id,employee.id", filters);
            List<Long> personList = new ArrayList<>(people.length);
            for (DynamicObject personDot : people) {
                // Relations without an employee are skipped, so only real employee ids reach the
                // filter.
                if (!HRObjectUtils.isEmpty(personDot.get("employee.id"))) {
                    personList.add(personDot.getLong("employee.id"));
                }
            }
            // Filters the list's employee field against the collected employee ids.
            QFilter appoinPersonFilter = new QFilter("employee", "in", personList);
            LOG.info("EvalObjectSetPlugin.afterDoOperation.showDepempF7 appoinPersonFilter:{}", appoinPersonFilter);
            showListForm.getListFilterParameter().getQFilters().add(appoinPersonFilter);
        }
        this.getView().showForm(showListForm);
    }

    /**
     * Routes each child form's result by the action id given to its CloseCallBack: addinnerperson,
     * soeem_setouterperson, orgentryentity and soeem_evaledobjdiscont. Other ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addinnerperson")) {
            depempSetMode(closedCallBackEvent);
        }
        if (actionId.equals("soeem_setouterperson")) {
            outerSetMode(closedCallBackEvent);
        }
        if (actionId.equals("orgentryentity")) {
            orgSetMode(closedCallBackEvent);
        }
        if (actionId.equals("soeem_evaledobjdiscont")) {
            contSetMode(closedCallBackEvent);
        }
    }

    /*考核内容的设置*/
    private void contSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the attribute picker set up in beforeF7Select. The selected rows replace both
        // the parent row's discontent and this form's evaledobjdiscont.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        LOG.info("EvalObjectSetPlugin.closedCallBack.contSetMode returnData:{}", returnData);
        // Closing the picker without a selection returns no data, which leaves both collections
        // unchanged.
        if (!HRObjectUtils.isEmpty(returnData)) {
            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");
                for (DynamicObject conDot : content) {
                    if (conDot.getLong("id") == contentId) {
                        List<Long> ids = new ArrayList<>(returnData.size());
                        DynamicObjectCollection evaledobjdiscont = this.getModel().
                                getDataEntity(true).getDynamicObjectCollection("evaledobjdiscont");
                        DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
                        // Both collections are cleared first, so the selection replaces the old
                        // attributes instead of being added to them.
                        discontent.clear();
                        evaledobjdiscont.clear();
                        for (ListSelectedRow returnDatum : returnData) {
                            // The cast expects Long primary keys from the list rows. The same key
                            // value feeds both entry rows and the id array used by setValue.
                            ids.add((Long) returnDatum.getPrimaryKeyValue());
                            DynamicObjectType discontentType = discontent.getDynamicObjectType();
                            DynamicObject dynamicObject = new DynamicObject(discontentType);
                            dynamicObject.set(FBASEDATAID_ID, returnDatum.getPrimaryKeyValue());
                            discontent.add(dynamicObject);

                            DynamicObjectType evaled = evaledobjdiscont.getDynamicObjectType();
                            DynamicObject dot = new DynamicObject(evaled);
                            dot.set(FBASEDATAID_ID, returnDatum.getPrimaryKeyValue());
                            evaledobjdiscont.add(dot);
                        }
                        // setValue with the id array sets the field as a whole, and updateView
                        // redraws it.
                        this.getModel().setValue("evaledobjdiscont", ids.toArray());
                        this.getView().updateView("evaledobjdiscont");
                    }
                }
                /*更新考核任务设置信息*/
                this.getView().getParentView().updateView("contententryentity");
                // Sent once after the loop, whether or not a parent row matched.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /*参与机构的设置*/
    private void orgSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // Merges the organisations picked in showOrgGroupF7 into this form's grid and appends them
        // to the parent row's objinfoorgsubentry, keeping the existing grid rows at the top.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        LOG.info("EvalObjectSetPlugin.closedCallBack.orgSetMode returnData:{}", returnData);
        if (!HRObjectUtils.isEmpty(returnData)) {
            List<Long> adminorgIds = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                // The cast expects Long primary keys from the haos_adminorghr list.
                Long adminorgId = (Long) returnDatum.getPrimaryKeyValue();
                adminorgIds.add(adminorgId);
            }
            // One timestamp is used for every lookup, so an organisation and its parent are read
            // as of the same moment.
            Date date = new Date();
            // Calls the haos adminOrgInfoQuery service in one batch. The result is keyed by
            // organisation id as a string, and each value is a map of attributes such as number,
            // name, parentorg, companyname and vid.
            Map<String, Map<String, Object>> adminorgInfos = (Map<String, Map<String, Object>>)
                    HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                            "adminOrgInfoQuery", new Object[]{adminorgIds, date});
            DynamicObjectCollection orgentryentity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("orgentryentity");
            // Rows are buffered before deleteEntryData, which removes them from the model.
            for (DynamicObject adminorg : orgentryentity) {
                ADMINORG_INFOS.add(adminorg);
            }
            this.getModel().deleteEntryData("orgentryentity");
            // Row count equals the returned organisations plus the kept rows. For example, 2
            // existing rows and 3 picked organisations, all found, give 5 rows: the old ones at 0
            // and 1 and the new ones at 2 to 4.
            this.getModel().batchCreateNewEntryRow("orgentryentity",
                    adminorgInfos.size() + ADMINORG_INFOS.size());

            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper
                        .getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection foorgsubentry = entryRowEntity
                        .getDynamicObjectCollection("objinfoorgsubentry");
                // line is the grid row index shared by both loops, and it is also the seq of each
                // new parent row, so seq continues after the kept rows.
                int line = 0;
                //原：机构列表信息
                if (!ADMINORG_INFOS.isEmpty()) {
                    // Old rows are written back to the grid only. The parent's sub-entry already
                    // holds them and is appended to, not rebuilt.
                    for (DynamicObject adminorgInfo : ADMINORG_INFOS) {
                        this.getModel().setValue("orgnumber", adminorgInfo.get("orgnumber"), line);
                        this.getModel().setValue("orgname", adminorgInfo.get("orgname"), line);
                        this.getModel().setValue("institutionaltype", adminorgInfo.get("institutionaltype"), line);
                        this.getModel().setValue("parmanageorg", adminorgInfo.get("parmanageorg"), line);
                        this.getModel().setValue("registerdate", adminorgInfo.getDate("registerdate"), line);
                        this.getModel().setValue("subcompany", adminorgInfo.get("subcompany"), line);
                        this.getModel().setValue("admorg", adminorgInfo.get("admorg"), line);
                        this.getModel().setValue("admorgfid", adminorgInfo.get("admorgfid"), line);
                        line++;
                    }
                }
                //新：组织列表信息
                for (Long adminorgId : adminorgIds) {
                    DynamicObjectType foorType = foorgsubentry.getDynamicObjectType();
                    Map<String, Object> adminorgInfo = adminorgInfos.get(adminorgId.toString());
                    LOG.info("EvalObjectSetPlugin.closedCallBack.orgSetMode adminorgInfo:{}", adminorgInfo);
                    if (!HRObjectUtils.isEmpty(adminorgInfos.get(adminorgId.toString()))) {
                        // Each new organisation is written both to its grid row and to a new
                        // parent sub-entry row, field by field.
                        DynamicObject foorDot = new DynamicObject(foorType);

                        this.getModel().setValue("orgnumber", adminorgInfo.get("number"), line);
                        this.getModel().setValue("orgname", adminorgInfo.get("name"), line);
                        this.getModel().setValue("institutionaltype", adminorgInfo.get("adminorgtypename"), line);

                        foorDot.set("orgnumber", adminorgInfo.get("number"));
                        foorDot.set("orgname", adminorgInfo.get("name"));
                        foorDot.set("institutionaltype", adminorgInfo.get("adminorgtypename"));

                        // The parent organisation's name costs one extra service call per selected
                        // organisation that has a parentorg. Without one, parmanageorg stays
                        // empty.
                        Object parentorg = adminorgInfo.get("parentorg");
                        if (!HRObjectUtils.isEmpty(parentorg)) {
                            List<Long> parentorgList = new ArrayList<>();
                            parentorgList.add((Long) parentorg);
                            Map<String, Map<String, Object>> parentorgMap = (Map<String, Map<String, Object>>)
                                    HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                                            "adminOrgInfoQuery", new Object[]{parentorgList, date});
                            // An empty result leaves parmanageorg unset in both places.
                            if (parentorgMap.size() != 0) {
                                Object name = parentorgMap.get(parentorg.toString()).get("name");
                                this.getModel().setValue("parmanageorg", name, line);
                                foorDot.set("parmanageorg", name);
                            }
                        }
                        this.getModel().setValue("registerdate", adminorgInfo.get("establishmentdate"), line);
                        this.getModel().setValue("subcompany", adminorgInfo.get("companyname"), line);
                        this.getModel().setValue("admorg", adminorgInfo.get("id"), line);

                        foorDot.set("registerdate", adminorgInfo.get("establishmentdate"));
                        foorDot.set("subcompany", adminorgInfo.get("companyname"));
                        // The sub-entry's admorg is a base data reference, so a stub object
                        // carrying only the id is stored instead of a bare id.
                        foorDot.set("admorg", getDObyTypeAndId("haos_adminorghr", (Long) adminorgInfo.get("id")));

                        // vid is stored as admorgfid next to the id in both the grid and the
                        // sub-entry.
                        this.getModel().setValue("admorgfid", adminorgInfo.get("vid"), line);
                        foorDot.set("admorgfid", adminorgInfo.get("vid"));
                        // Each new sub-entry row gets a freshly generated id.
                        foorDot.set("id", ID.genLongId());
                        foorDot.set("seq", line);
                        foorgsubentry.add(foorDot);

                        line++;
                    }
                }
                // Sent once after all organisations are added, followed by a redraw of the
                // parent's sub-entry.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().getParentView().updateView("objinfoorgsubentry");
                // Empties the instance buffer so that the next pick starts from a fresh snapshot.
                ADMINORG_INFOS.clear();
            }
        }
    }

    /**
     * 通过 实体编码 和 主键 返回 主表数据包
     *
     * @param type 实体编码
     * @param id   主键
     * @return DynamicObject
     */
    private static DynamicObject getDObyTypeAndId(String type, Long id) {
        // Builds an unsaved, empty data object of the named entity type and sets only its id. This
        // is enough to act as a reference to an existing record without reading that record.
        DynamicObject typeDO = HRBaseServiceHelper.create(type).generateEmptyDynamicObject();
        typeDO.set("id", id);
        return typeDO;
    }


    /*外部人员设置*/
    private void outerSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the outer-person form's result, a list of maps with id, name, telephone and
        // other fields. Inner persons are kept, outer persons that are still returned are updated,
        // outer persons that are no longer returned are dropped, and new ones are appended, in
        // both the grid and the parent sub-entry.
        List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
        if (!HRObjectUtils.isEmpty(returnData)) {
            // outIds holds the returned ids, oldOutIds the ids of the parent's current outer rows,
            // and newOutIds the ids of existing outer grid rows that are absent from the return.
            List<Object> outIds = new ArrayList<>(returnData.size());
            List<Object> newOutIds = new ArrayList<>(10);
            List<String> oldOutIds = new ArrayList<>(10);
            for (Map<String, String> returnDatum : returnData) {
                outIds.add(returnDatum.get("id"));
            }
            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection("personentryentity");
            for (DynamicObject personentry : personentryentity) {
                EVALOBJ_INFOS.add(personentry);
                // Outer rows go only into EVALOBJ_INFOS. equals is called on datasources, so every
                // grid row needs it set.
                if (personentry.get("datasources").equals("1")) {
                    EVALDEOBJ_INFOS.add(personentry);
                }
            }
            this.getModel().deleteEntryData("personentryentity");
            // Row count is the inner rows plus the returned persons, because every outer person
            // who ends up in the grid comes from the returned list.
            this.getModel().batchCreateNewEntryRow("personentryentity",
                    EVALDEOBJ_INFOS.size() + returnData.size());

            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper
                        .getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity
                        .getDynamicObjectCollection("objinfopersubentry");
                // Old outer ids are read before the sub-entry is cleared; the final loop uses them
                // to tell which returned persons are already written.
                for (DynamicObject foper : fopersubentry) {
                    if (foper.get("perdatasource").equals("2")) {
                        oldOutIds.add(foper.getString("id"));
                    }
                }
                // Unlike orgSetMode, the whole sub-entry is rebuilt from the snapshot and the
                // return, so seq restarts at 0.
                fopersubentry.clear();
                int line = 0;

                if (!EVALOBJ_INFOS.isEmpty()) {
                    for (DynamicObject info : EVALOBJ_INFOS) {
                        // Outer rows are refreshed from the returned entry with the same id, so
                        // edits made in the outer form replace the old values.
                        if (HRObjectUtils.equals(info.get("datasources"), "2")) {
                            if (outIds.contains(info.get("id"))) {
                                for (Map<String, String> returnDatum : returnData) {
                                    if (returnDatum.get("id").equals(info.get("id"))) {
                                        this.getModel().setValue("name", returnDatum.get("name"), line);
                                        this.getModel().setValue("telephone", returnDatum.get("telephone"), line);
                                        this.getModel().setValue("email", returnDatum.get("email"), line);
                                        this.getModel().setValue("company", returnDatum.get("company"), line);
                                        this.getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                                        this.getModel().setValue("position", returnDatum.get("position"), line);
                                        this.getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                                        this.getModel().setValue("job", returnDatum.get("job"), line);
                                        this.getModel().setValue("datasources", "2", line);
                                        this.getModel().setValue("id", returnDatum.get("id"), line);

                                        DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                                        DynamicObject foperDot = new DynamicObject(foperType);
                                        foperDot.set("pername", returnDatum.get("name"));
                                        foperDot.set("telephone", returnDatum.get("telephone"));
                                        foperDot.set("email", returnDatum.get("email"));
                                        foperDot.set("percompany", returnDatum.get("company"));
                                        foperDot.set("peradminorg", returnDatum.get("adminorg"));
                                        foperDot.set("perposition", returnDatum.get("position"));
                                        foperDot.set("perstdpos", returnDatum.get("stdposition"));
                                        foperDot.set("perjob", returnDatum.get("job"));
                                        foperDot.set("perdatasource", "2");
                                        foperDot.set("id", returnDatum.get("id"));
                                        foperDot.set("seq", line);
                                        fopersubentry.add(foperDot);
                                        line++;

                                    }
                                }
                            } else {
                                // An outer row missing from the return is not written to the grid
                                // or the parent; only its id is recorded.
                                newOutIds.add(info.get("id"));
                            }
                        } else {
                            // Inner rows are copied unchanged to the grid and the parent, keeping
                            // their id and depemp references.
                            this.getModel().setValue("headsculpture", info.get("headsculpture"), line);
                            this.getModel().setValue("name", info.get("name"), line);
                            this.getModel().setValue("number", info.get("number"), line);
                            this.getModel().setValue("telephone", info.get("telephone"), line);
                            this.getModel().setValue("email", info.get("email"), line);
                            this.getModel().setValue("gender", info.get("gender"), line);
                            this.getModel().setValue("birthday", info.get("birthday"), line);
                            this.getModel().setValue("age", info.get("age"), line);
                            this.getModel().setValue("company", info.get("company"), line);
                            this.getModel().setValue("adminorg", info.get("adminorg"), line);
                            this.getModel().setValue("position", info.get("position"), line);
                            this.getModel().setValue("stdposition", info.get("stdposition"), line);
                            this.getModel().setValue("job", info.get("job"), line);
                            this.getModel().setValue("datasources", info.get("datasources"), line);
                            this.getModel().setValue("cadrecategory", info.get("cadrecategory"), line);
                            this.getModel().setValue("depempid", info.get("depempid"), line);
                            this.getModel().setValue("depempfid", info.get("depempfid"), line);
                            this.getModel().setValue("id", info.get("id"), line);

                            DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                            DynamicObject foperDot = new DynamicObject(foperType);
                            foperDot.set("headsculpture", info.get("headsculpture"));
                            foperDot.set("pernumber", info.get("number"));
                            foperDot.set("pername", info.get("name"));
                            foperDot.set("telephone", info.get("telephone"));
                            foperDot.set("email", info.get("email"));
                            foperDot.set("gender", info.get("gender"));
                            foperDot.set("birthday", info.get("birthday"));
                            foperDot.set("age", info.get("age"));
                            foperDot.set("percompany", info.get("company"));
                            foperDot.set("peradminorg", info.get("adminorg"));
                            foperDot.set("perposition", info.get("position"));
                            foperDot.set("perstdpos", info.get("stdposition"));
                            foperDot.set("perjob", info.get("job"));
                            foperDot.set("perdatasource", info.get("datasources"));
                            foperDot.set("cadrecategory", info.get("cadrecategory"));
                            foperDot.set("depempid", info.get("depempid"));
                            foperDot.set("depempfid", info.get("depempfid"));
                            foperDot.set("id", info.get("id"));
                            foperDot.set("seq", line);

                            fopersubentry.add(foperDot);
                            line++;
                        }
                    }
                }
                // Appends the returned persons not yet written. Example: the grid has inner A and
                // outer X (id 5), and the parent has X; the return holds X and Y (id 7). A goes to
                // row 0 and X is updated at row 1. This loop skips X because 5 is in oldOutIds and
                // adds Y at row 2, which fills the 3 rows created.
                for (Map<String, String> returnDatum : returnData) {
                    if (newOutIds.contains(returnDatum.get("id")) || !oldOutIds.contains(returnDatum.get("id"))) {
                        this.getModel().setValue("name", returnDatum.get("name"), line);
                        this.getModel().setValue("telephone", returnDatum.get("telephone"), line);
                        this.getModel().setValue("email", returnDatum.get("email"), line);
                        this.getModel().setValue("company", returnDatum.get("company"), line);
                        this.getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                        this.getModel().setValue("position", returnDatum.get("position"), line);
                        this.getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                        this.getModel().setValue("job", returnDatum.get("job"), line);
                        this.getModel().setValue("datasources", "2", line);
                        this.getModel().setValue("id", returnDatum.get("id"), line);

                        DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                        DynamicObject foperDot = new DynamicObject(foperType);
                        foperDot.set("pername", returnDatum.get("name"));
                        foperDot.set("telephone", returnDatum.get("telephone"));
                        foperDot.set("email", returnDatum.get("email"));
                        foperDot.set("percompany", returnDatum.get("company"));
                        foperDot.set("peradminorg", returnDatum.get("adminorg"));
                        foperDot.set("perposition", returnDatum.get("position"));
                        foperDot.set("perstdpos", returnDatum.get("stdposition"));
                        foperDot.set("perjob", returnDatum.get("job"));
                        foperDot.set("perdatasource", "2");
                        foperDot.set("id", returnDatum.get("id"));
                        foperDot.set("seq", line);
                        fopersubentry.add(foperDot);
                        line++;
                    }
                }
                // Sorts by seq and refills the collection. Here seq already rises with line, so
                // the resulting order is the insertion order.
                List<DynamicObject> objinfoperList = fopersubentry.stream().sorted(Comparator.comparing(item -> item.getLong("seq"))).collect(Collectors.toList());
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList) {
                    fopersubentry.add(objinfoper);
                }
                this.getView().getParentView().updateView("objinfopersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                // Both snapshots are emptied only after the parent row has been rebuilt.
                EVALOBJ_INFOS.clear();
                EVALDEOBJ_INFOS.clear();
            }
            // Refreshes the whole form, including all rows written with setValue.
            this.getView().updateView();
        }
    }

    /*设置内部人员*/
    private void depempSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the employee picker. Rows already in the grid stay at the top, and each selected
        // employee is appended to both the grid and the parent's objinfopersubentry, with details
        // gathered through EvalTaskSetObHelper.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!HRObjectUtils.isEmpty(returnData)) {
            List<Long> depempIds = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                Long depempId = (Long) returnDatum.getPrimaryKeyValue();
                depempIds.add(depempId);
            }
            // Looks up, per picked depemp id, the value stored as depempfid, along with the
            // records from which the company, organisation, position and job names are read.
            Map<Long, Object> sourcevids = EvalTaskSetObHelper.getSourcevids(depempIds);
            List<DynamicObject> depempInfos = EvalTaskSetObHelper.getEmpposorgrelsByDepId(depempIds);
            List<Long> personIdList = new ArrayList<>(depempInfos.size());
            List<Long> empposorgrelsIdList = new ArrayList<>(depempInfos.size());
            // Person ids drive the personal and contact lookups, and record ids drive the cadre
            // category lookup; each result map is keyed by the matching id.
            depempInfos.forEach(dynamicObject -> personIdList.add(dynamicObject.getLong("person.id")));
            depempInfos.forEach(dynamicObject -> empposorgrelsIdList.add(dynamicObject.getLong("id")));
            Map<Long, Map<String, Object>> personInfos = EvalTaskSetObHelper.getPersonInfos(personIdList);
            Map<Long, DynamicObject> contactMap = EvalTaskSetObHelper.getPerContact(personIdList);
            Map<Long, Object> relDyn = EvalTaskSetObHelper.getAppointRemoveRelDyn(empposorgrelsIdList);

            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection("personentryentity");
            // Grid rows are buffered before deleteEntryData removes them.
            for (DynamicObject personentry : personentryentity) {
                EVALOBJ_INFOS.add(personentry);
            }
            this.getModel().deleteEntryData("personentryentity");
            // Row count is the existing rows plus the helper's records, which the two loops below
            // fill in that order.
            this.getModel().batchCreateNewEntryRow("personentryentity",
                    depempInfos.size() + EVALOBJ_INFOS.size());

            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper
                        .getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity
                        .getDynamicObjectCollection("objinfopersubentry");
                int line = 0;
                if (!EVALOBJ_INFOS.isEmpty()) {
                    // Existing rows go back to the grid only, because the parent already holds
                    // them.
                    for (DynamicObject info : EVALOBJ_INFOS) {
                        this.getModel().setValue("headsculpture", info.get("headsculpture"), line);
                        this.getModel().setValue("name", info.get("name"), line);
                        this.getModel().setValue("number", info.get("number"), line);
                        this.getModel().setValue("telephone", info.get("telephone"), line);
                        this.getModel().setValue("email", info.get("email"), line);
                        this.getModel().setValue("gender", info.get("gender"), line);
                        this.getModel().setValue("birthday", info.getDate("birthday"), line);
                        this.getModel().setValue("age", info.get("age"), line);
                        this.getModel().setValue("company", info.get("company"), line);
                        this.getModel().setValue("adminorg", info.get("adminorg"), line);
                        this.getModel().setValue("position", info.get("position"), line);
                        this.getModel().setValue("stdposition", info.get("stdposition"), line);
                        this.getModel().setValue("job", info.get("job"), line);
                        this.getModel().setValue("datasources", info.get("datasources"), line);
                        this.getModel().setValue("cadrecategory", info.get("cadrecategory"), line);
                        this.getModel().setValue("depempid", info.get("depempid"), line);
                        this.getModel().setValue("depempfid", info.get("depempfid"), line);
                        this.getModel().setValue("id", info.get("id"), line);
                        line++;
                    }
                }
                // Each helper record yields one new row with its company, organisation, position
                // and job names and its depemp id.
                for (DynamicObject depempInfo : depempInfos) {
                    this.getModel().setValue("company", depempInfo.get("company.name"), line);
                    this.getModel().setValue("adminorg", depempInfo.get("adminorg.name"), line);
                    this.getModel().setValue("position", depempInfo.get("position.name"), line);
                    this.getModel().setValue("stdposition", depempInfo.get("stdposition.name"), line);
                    this.getModel().setValue("job", depempInfo.get("job.name"), line);
                    this.getModel().setValue("depempid", depempInfo.get("depemp.id"), line);
                    this.getModel().setValue("depempfid", sourcevids.get(depempInfo.get("depemp.id")), line);
                    long personId = depempInfo.getLong("person.id");
                    // Expects the helper to return personal data for every person id. These values
                    // fill both the grid row and the new sub-entry row.
                    Map<String, Object> personInfo = personInfos.get(personId);

                    this.getModel().setValue("headsculpture", personInfo.get("headsculpture"), line);
                    this.getModel().setValue("name", personInfo.get("name"), line);
                    this.getModel().setValue("number", personInfo.get("number"), line);
                    this.getModel().setValue("gender", personInfo.get("gender"), line);
                    this.getModel().setValue("birthday", personInfo.get("birthday"), line);
                    this.getModel().setValue("age", personInfo.get("age"), line);
                    // datasources "1" marks an inner person; showDepempF7 and deleteentry both
                    // rely on this value.
                    this.getModel().setValue("datasources", "1", line);

                    DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                    DynamicObject foperDot = new DynamicObject(foperType);
                    DynamicObject perContact = contactMap.get(personId);
                    // Telephone and email are set only when a contact record exists; otherwise
                    // they stay empty.
                    if (!HRObjectUtils.isEmpty(perContact)) {
                        /*联系方式*/
                        this.getModel().setValue("telephone", perContact.get("phone"), line);
                        this.getModel().setValue("email", perContact.get("busemail"), line);

                        foperDot.set("telephone", perContact.get("phone"));
                        foperDot.set("email", perContact.get("busemail"));
                    }
                    foperDot.set("headsculpture", personInfo.get("headsculpture"));
                    foperDot.set("pername", personInfo.get("name"));
                    foperDot.set("pernumber", personInfo.get("number"));
                    foperDot.set("gender", personInfo.get("gender"));
                    foperDot.set("birthday", personInfo.get("birthday"));
                    foperDot.set("age", personInfo.get("age"));
                    foperDot.set("percompany", depempInfo.get("company.name"));
                    foperDot.set("peradminorg", depempInfo.get("adminorg.name"));
                    foperDot.set("perposition", depempInfo.get("position.name"));
                    foperDot.set("perstdpos", depempInfo.get("stdposition.name"));
                    foperDot.set("perjob", depempInfo.get("job.name"));
                    foperDot.set("perdatasource", "1");
                    foperDot.set("depempid", depempInfo.get("depemp.id"));
                    foperDot.set("depempfid", sourcevids.get(depempInfo.get("depemp.id")));

                    long id = depempInfo.getLong("id");
                    // The cadre category is keyed by the record id, not the person id.
                    Object cadrecategory = relDyn.get(id);
                    this.getModel().setValue("cadrecategory", cadrecategory, line);
                    foperDot.set("cadrecategory", cadrecategory);

                    // One generated id is shared by the grid row and the sub-entry row, which
                    // links them for later deletion and reloading.
                    long longId = ID.genLongId();
                    this.getModel().setValue("id", longId, line);
                    foperDot.set("id", longId);
                    // seq equals the grid index and continues after the kept rows; with 2 kept
                    // rows, the first new person gets seq 2.
                    foperDot.set("seq", line);

                    fopersubentry.add(foperDot);
                    line++;
                }
                // Sort-and-refill keeps the sub-entry ordered by seq.
                List<DynamicObject> objinfoperList = fopersubentry.stream().sorted(Comparator.comparing(item -> item.getLong("seq"))).collect(Collectors.toList());
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList) {
                    fopersubentry.add(objinfoper);
                }
                this.getView().getParentView().updateView("objinfopersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                // The snapshot is emptied only after the parent row has been updated.
                EVALOBJ_INFOS.clear();
            }
            this.getView().updateView();
        }
    }

    /*参与组织F7*/
    private void showOrgGroupF7() {
        // Opens a modal, multi-select list of haos_adminorghr organisations. Its close key
        // orgentryentity routes the selection to orgSetMode.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "orgentryentity"));
        listShowParameter.setShowUsed(true);
        // Only records with status "C" are listed.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        DynamicObjectCollection admorgEntity = this.getModel().getEntryEntity("orgentryentity");
        List<Long> excludeParam = new ArrayList<>(admorgEntity.size());
        // Organisations already in the grid are excluded by their admorg value, so the picker
        // cannot add one twice.
        admorgEntity.forEach(entity -> excludeParam.add(entity.getLong("admorg")));
        LOG.info("EvalObjectSetPlugin.afterDoOperation.showOrgGroupF7 excludeParam:{}", excludeParam);
        QFilter qFilter = new QFilter("id", "not in", excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        // Data-permission filter on the organisation id; a null result means no restriction is
        // added.
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("id");
        LOG.info("EvalObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        if (matchDataRule != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(matchDataRule);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Registers this plugin as the before-F7 listener of the evaledobjdiscont base data field, so
     * that beforeF7Select can redirect its picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("evaledobjdiscont");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Redirects the evaledobjdiscont picker to soeem_listf7maxselect with a limit of 10 choices.
     * Only attributes whose evaledobjtype matches the current content row are shown, and the
     * selection returns through contSetMode under the key soeem_evaledobjdiscont.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("evaledobjdiscont".equals(name)) {
            Object customParam = this.getView().getFormShowParameter()
                    .getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper
                        .getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                for (DynamicObject conDot : content) {
                    if (conDot.getLong("id") == contentId) {
                        String evaledobjtype = conDot.getString("evaledobjtype");
                        // When the row has no type, the default picker is left unchanged.
                        if (HRStringUtils.isNotEmpty(evaledobjtype)) {
                            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                            showParameter.setFormId("soeem_listf7maxselect");
                            // The limit is passed as the string "10" under maxSelectNumber.
                            showParameter.setCustomParam("maxSelectNumber", "10");
                            showParameter.setCloseCallBack(new CloseCallBack(this,
                                    "soeem_evaledobjdiscont"));
                            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                            qFilters.add(new QFilter("evaledobjtype", "=", evaledobjtype));
                        }
                    }
                }
            }
        }
    }
}
