/*
 * Drives the tracking page for one evaluation task, identified by the "taskid" custom parameter
 * that most handlers read back from the form's show parameter. Before opening, it loads the task
 * name for the caption, or cancels when no id was passed. During binding it queries the task with
 * SELECT_FIELDS, fills the header labels and builds a navigation tree whose node ids put a
 * content-entry id after a prefix. Tree clicks, and the node focused after binding, decide which
 * page appears in the "incontainerpage" container, and the node's digits are cached as "contentId"
 * for the QR-code dialog. Toolbar operations open dialogs, refresh the view or rebuild the tree,
 * and a data-lock query can cancel the relation adjustment while another user holds a modify lock.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.business.domain.track.menu.EvalMenuShowFormHelper;

/**
 * @Description 测评任务跟踪详情页签单据插件
 */
public class EvalTrackListPlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {


    /**
     * Logger used only by preOpenForm, to record whether a task id arrived.
     */
    private static final Log LOG = LogFactory.getLog(EvalTrackListPlugin.class);

    /**
     * Query helper bound to the "bes_evaltask" entity; every task lookup goes through it via
     * getTaskInfoByField.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Per-instance focus target chosen by setTreeInfo and consumed by afterBindData; because
     * beforeBindData builds the tree first, the value is already set when afterBindData reads it.
     */
    private TreeNode FOCUS_TREE_NODE;
    /**
     * Select list for the full task load: the entry and contentname fields let setTreeInfo build
     * one branch per content row, while name, scene, date, reason and anonymity fields feed
     * setHeadInfo.
     */
    private static String SELECT_FIELDS = "id,name,evalscen,planenddate,enddate,terminatersn,realorcryptonym,"
            + "evaltaskstatus,contententryentity,contententryentity.contentname";

    /**
     * Query helper for the platform's "bos_datalock" records, read only by checkHasMutex.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    /**
     * 表单打开之前事件
     *
     * @param args 打开事件对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Read as a plain Object here, while the other handlers cast the same parameter to Long,
        // so callers are expected to pass a Long.
        Object taskId = args.getFormShowParameter().getCustomParam("taskid");
        if (taskId != null) {
            LOG.info("preOpenForm taskId is: {}", taskId);
            // Only "name" is selected because only the caption needs it; if no task matches, the
            // form still opens with its default caption.
            DynamicObject taskDy = getTaskInfoByField("name", taskId);
            if (taskDy != null) {
                String message = ResManager.loadKDString("测评任务", "EvalTrackListPlugin_0",
                        "sihc-soeem-formplugin", new Object[]{});
                args.getFormShowParameter().setCaption(message + "-" + taskDy.getString("name"));
            }
        } else{
            LOG.info("preOpenForm taskId is null");
            // Cancelling stops the page from opening without a task id, so the binding and click
            // handlers are only reached for a page opened with one.
            args.setCancel(true);
        }
    }

    /**
     * 注册事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration treeNodeClick would never receive clicks from the "treeview"
        // control.
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation source is a FormOperate, which is what supplies the
        // operate key.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The lock check runs before the operation so that it can still be cancelled; the other
        // operation keys pass through unchecked.
        if (HRStringUtils.equals(operateKey, "adjustevalrelation")) {
            Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
            handleNetContradition(taskID,args);
        }
    }

    /**
     * 功能描述:后台操作成功事件
     *
     * @param afterDoOperationEventArgs 操作成功事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        BaseShowParameter showParameter;
        switch (operateKey) {
            case "changedeadline": {
                // The end-date dialog goes through showParameter, which also attaches a close
                // callback and forwards the task id.
                String formId = "soeem_adjustenddate";
                //调整结束日期界面弹出。
                showParameter(formId);
                break;
            }
            case "adjustevalrelation": {
                // This dialog gets the task id both as its primary key, so it loads that task
                // record, and as a custom parameter; unlike the other dialogs it registers no
                // close callback.
                showParameter = new BaseShowParameter();
                showParameter.setFormId("soeem_adjustevalrelation");
                Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                showParameter.setPkId(taskID);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("taskid", taskID);
                this.getView().showForm(showParameter);
                break;
            }
            case "evalqrcode": {
                //查看二维码
                String formId = "soeem_evalqrcode";
                showQrParameter(formId);
                break;
            }
            case "refresh": {
                this.getView().updateView();
                break;
            }
            case "refreshtree": {
                // Rebuilds only the tree, not the header, so node captions pick up fresh progress
                // figures; treeNodeClick triggers this after opening an evaluated or evaluator
                // list.
                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                DynamicObject taskDy = getTaskInfoByField(SELECT_FIELDS, taskId);
                if (taskDy != null) {
                    setTreeInfo(taskDy);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 功能描述:多人操作同一条记录 提示
     *
     * @param taskID    任务id
     * @param args    操作事件对象
     */
    private void handleNetContradition(Long taskID, BeforeDoOperationEventArgs args) {
        // A one-element list because checkHasMutex accepts several ids at once.
        ArrayList<Object> taskIdList = new ArrayList<>();
        taskIdList.add(taskID);
        // Looks for modify locks recorded under the "soeem_evaltask" entity key, which differs
        // from the "bes_evaltask" entity queried for the task itself.
        DynamicObject[] dataLockDys = checkHasMutex("soeem_evaltask", taskIdList, "modify");
        // Any matching lock row cancels the operation; with several rows the message names only
        // the user on the first one.
        if (dataLockDys.length > 0) {
            //获取锁定该记录的用户
            String  user = dataLockDys[0].getString("user.name");
            this.getView().showTipNotification(ResManager
                    .loadKDString("%1$s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "EvalTrackListPlugin_11",
                    "sihc-soeem-formplugin", new Object[]{user}));
            args.setCancel(true);
        }
        taskIdList.clear();
    }

    /**
     * @Description 根据实例验证锁表
     * @param entityId         实体
     * @param pkIdLIst         请求数据锁的pkId
     * @param operateKey       操作标识
     * @return: DynamicObject
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst, String operateKey) {
        // The lock table's objectid is compared as text, so each id is converted first, for
        // example Long 1001 becomes "1001".
        List<String> idStrList = new ArrayList<>();
        pkIdLIst.forEach(pkId -> idStrList.add(String.valueOf(pkId)));

        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        // Only the "user" field is selected, and a row must satisfy all three filters to be
        // returned; an empty array means no lock was found.
        return DATA_LOCK_HELPER.query("user",new QFilter[] {objectIdQFilter, operateKeyQFilter, entityKeyQFilter});

    }

    /**
     * @Description 单据打开
     */
    private void showParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption is fixed to the end-date adjustment text whatever formId is passed; the only
        // caller in this class passes "soeem_adjustenddate".
        parameter.setCaption(ResManager.loadKDString("调整结束日期", "EvalTrackListButtonPlugin_19", "sihc-soeem-formplugin", new Object[]{}));
        // The callback's action id is the form id, so a close handler can tell which dialog
        // returned.
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        parameter.setCustomParam("taskid", taskID);
        this.getView().showForm(parameter);
    }

    /**
     * @Description 显示二维码
     */
    private void showQrParameter(String formId) {
        Long taskID = (Long) getView().getFormShowParameter().getCustomParam("taskid");
        // The name is fetched only for the dialog caption; when no task matches, the caption is
        // left unset.
        DynamicObject taskDy = getTaskInfoByField("name", taskID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if(taskDy != null){
            parameter.setCaption(taskDy.getString("name"));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("taskid", taskID);
        // Requires "contentId" to already be in the page cache, which happens only after a
        // prefixed content node was clicked or focused, so that the cached digits parse as a Long.
        parameter.setCustomParam("contententryentityid", Long.valueOf(getPageCache().get("contentId")));
        this.getView().showForm(parameter);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids built in setTreeInfo are strings, so the cast holds for this tree.
        String nodeId = (String) evt.getNodeId();
        if (HRStringUtils.isEmpty(nodeId)) {
            return;
        }
        // Caches the content id only for a prefix followed by digits, for example "evaluator42"
        // caches "42"; clicks on group or content-name nodes keep the previously cached value.
        if (nodeId.matches("(evaluated|evaluator|resultdata)\\d+")) {
            getPageCache().put("contentId", nodeId.replaceAll("\\D", ""));
        }
        if (HRStringUtils.equals("allEvalTask", nodeId)) {
            showAllEvalTaskPage();
        } else if (nodeId.startsWith("evaluated")) {
            // Splitting on the prefix leaves the id as the second element, for example
            // "evaluated42" gives ["", "42"], and the length check skips ids without a suffix.
            String[] split = nodeId.split("evaluated");
            if(split.length == 2) {
                String contentId = split[1];
                // Unboxing to long assumes the task id parameter is present, which preOpenForm
                // ensured.
                long id = (Long) getView().getFormShowParameter().getCustomParam("taskid");
                // The third argument selects the dimension: "1" is passed for evaluated nodes, "2"
                // for evaluator nodes and "3" for result nodes.
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper
                        (id, Long.parseLong(contentId), "1");
                // The task source is forwarded to the evaluated and evaluator lists, but the
                // result branch does not forward it.
                Object source = getView().getFormShowParameter().getCustomParam("tasksource");
                listShowParameter.setCustomParam("tasksource",source);
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }
                // Runs the "refreshtree" operation, which afterDoOperation handles by reloading
                // the task and rebuilding the tree, so progress text in the captions is
                // recalculated.
                this.getView().invokeOperation("refreshtree");

            }
        } else if (nodeId.startsWith("evaluator")) {
            String[] split = nodeId.split("evaluator");
            if(split.length == 2) {
                String contentId = split[1];
                long id = (Long) getView().getFormShowParameter().getCustomParam("taskid");
                Object source = getView().getFormShowParameter().getCustomParam("tasksource");
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper
                        (id, Long.parseLong(contentId), "2");
                listShowParameter.setCustomParam("tasksource",source);
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }
                this.getView().invokeOperation("refreshtree");

            }
        } else if (nodeId.startsWith("resultdata")) {
            String[] split = nodeId.split("resultdata");
            if(split.length == 2) {
                String contentId = split[1];
                long id = (Long) getView().getFormShowParameter().getCustomParam("taskid");
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper
                        (id, Long.parseLong(contentId), "3");
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }

            }
        }
    }

    /**
     * @Description 显示测评任务信息页面
     * @return: void
     */
    private void showAllEvalTaskPage() {

        // Shows the task record itself, loaded by primary key, in the shared container and in
        // read-only view status.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("soeem_evaltaskinfo");
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        showParameter.setPkId(taskID);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("incontainerpage");
        this.getView().showForm(showParameter);
    }

    /**
     * 加载数据合并前事件
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        // If no task matches, neither the header nor the tree is filled, and FOCUS_TREE_NODE stays
        // unset.
        DynamicObject taskDy = getTaskInfoByField(SELECT_FIELDS, taskID);
        if (taskDy != null) {
            // Header first, then tree; setTreeInfo also decides FOCUS_TREE_NODE, which
            // afterBindData reads next.
            setHeadInfo(taskDy);
            setTreeInfo(taskDy);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // Focusing the node alone would not fill the container, so the matching list page is
        // opened here as well, giving the page initial content.
        if (FOCUS_TREE_NODE != null){
            treeView.focusNode(FOCUS_TREE_NODE);
            String nodeId = FOCUS_TREE_NODE.getId();
            // The digits are cached before the empty check, for example "resultdata77" caches
            // "77", so the QR-code dialog has a content id without any click.
            getPageCache().put("contentId", nodeId.replaceAll("\\D", ""));
            if (HRStringUtils.isEmpty(nodeId)){
                return;
            }
            // Only evaluated and resultdata prefixes are handled because setTreeInfo only ever
            // focuses nodes with one of those prefixes.
            if (nodeId.startsWith("evaluated")) {
                String[] split = nodeId.split("evaluated");
                if(split.length == 2) {
                    String contentId = split[1];
                    long id = (Long) getView().getFormShowParameter().getCustomParam("taskid");
                    ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper
                            (id, Long.parseLong(contentId), "1");
                    if (listShowParameter != null) {
                        listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                        Object source = getView().getFormShowParameter().getCustomParam("tasksource");
                        listShowParameter.setCustomParam("tasksource",source);
                        this.getView().showForm(listShowParameter);
                    }

                }
            } else if (nodeId.startsWith("resultdata")) {
                String[] split = nodeId.split("resultdata");
                if(split.length == 2) {
                    String contentId = split[1];
                    long id = (Long) getView().getFormShowParameter().getCustomParam("taskid");
                    ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper
                            (id, Long.parseLong(contentId), "3");
                    if (listShowParameter != null) {
                        listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                        this.getView().showForm(listShowParameter);
                    }
                }
            }
        }
        // Any source other than "1", including null, hides the seven action buttons regardless of
        // task status.
        Object source = getView().getFormShowParameter().getCustomParam("tasksource");
        if (!HRStringUtils.equals((String) source, "1")) {
            //调整期限
            getView().setVisible(Boolean.FALSE, "changedeadline");
            //调整关系
            getView().setVisible(Boolean.FALSE, "adjustevalrelation");
            //转发二维码
            getView().setVisible(Boolean.FALSE, "evalqrcode");
            //暂停
            getView().setVisible(Boolean.FALSE, "suspend");
            //完成
            getView().setVisible(Boolean.FALSE, "complete");
            //终止
            getView().setVisible(Boolean.FALSE, "endevaltask");
            //开始
            getView().setVisible(Boolean.FALSE, "start");
        }

    }

    /**
     * @Description 设置树形结构
     * @param taskDy 任务单据
     * @return: void
     */
    private void setTreeInfo(DynamicObject taskDy) {
        // Reset on every rebuild so a node from an earlier tree is never focused; it stays null
        // when the task has no entries or no status.
        FOCUS_TREE_NODE = null;
        // With no content entries the method does nothing, leaving whatever nodes the tree already
        // shows.
        DynamicObjectCollection contentEntry = taskDy.getDynamicObjectCollection("contententryentity");
        //树结构显示
        if (contentEntry != null && contentEntry.size() != 0) {
            //任务状态
            String status = taskDy.getString("evaltaskstatus");
            //根据任务的状态来设置树结构：已完成、已终止、正常
            boolean isStop = false;
            // An empty status returns before any node is built, so the existing tree is left
            // untouched.
            if (HRStringUtils.isEmpty(status)){
                return;
            }
            if (HRStringUtils.equals("F", status)) {
                //已终止状态
                isStop = true;
            }
            TreeView treeView = (TreeView) this.getView().getControl("treeview");
            //所有树结构数据集合
            List<TreeNode> nodeList = new ArrayList<>(10);
            //根节点
            TreeNode root = new TreeNode("", taskDy.getString("id"), "root");
            root.setIsOpened(true);
            nodeList.add(root);

            //测评创建信息
            String taskInfo = ResManager.loadKDString
                    ("测评创建信息", "EvalTrackListPlugin_2", "sihc-soeem-formplugin", new Object[]{});
            TreeNode taskInfoNode = new TreeNode(taskDy.getString("id"), "taskinfo", taskInfo);
            taskInfoNode.setIsOpened(true);
            nodeList.add(taskInfoNode);
            //测评任务信息
            String allEvalTask = ResManager.loadKDString
                    ("测评任务信息", "EvalTrackListPlugin_3", "sihc-soeem-formplugin", new Object[]{});
            // Its id "allEvalTask" is the exact value treeNodeClick matches to open the task
            // information page.
            TreeNode allEvalTaskNode = new TreeNode("taskinfo", "allEvalTask", allEvalTask);
            nodeList.add(allEvalTaskNode);
            //测评跟踪信息
            String trackInfo = ResManager.loadKDString
                    ("测评跟踪信息", "EvalTrackListPlugin_4", "sihc-soeem-formplugin", new Object[]{});
            TreeNode trackInfoNode = new TreeNode(taskDy.getString("id"), "trackinfo", trackInfo);
            trackInfoNode.setIsOpened(true);
            nodeList.add(trackInfoNode);
            String evaluatedInfo = ResManager.loadKDString
                    ("被测评对象维度", "EvalTrackListPlugin_5", "sihc-soeem-formplugin", new Object[]{});
            String evaluatorInfo = ResManager.loadKDString
                    ("评价者维度", "EvalTrackListPlugin_6", "sihc-soeem-formplugin", new Object[]{});
            // With one content row, the evaluated and evaluator nodes hang directly under the
            // tracking group, with no content-name level.
            if (contentEntry.size() == 1) {
                //只有一个测评内容
                long contentId = ((DynamicObject) contentEntry.get(0)).getLong("id");
                TreeNode firstEvaluatedNode;
                TreeNode firstEvaluatorNode;
                // For a terminated task the captions carry no progress, so the progress helpers
                // are not called.
                if (isStop) {
                    //任务已终止
                    firstEvaluatedNode = new TreeNode("trackinfo", "evaluated" + contentId, evaluatedInfo );
                    firstEvaluatorNode = new TreeNode("trackinfo", "evaluator" + contentId, evaluatorInfo);
                } else {
                    // The caption is the dimension label followed by the helper's progress text;
                    // for content id 55 the node id is "evaluated55".
                    firstEvaluatedNode = new TreeNode("trackinfo", "evaluated" + contentId, evaluatedInfo +
                            EvalTrackListHelper.getEvalProgressByEvaluated(taskDy.getLong("id"),contentId));
                    firstEvaluatorNode = new TreeNode("trackinfo", "evaluator" + contentId, evaluatorInfo +
                            EvalTrackListHelper.getEvalProgressByEvaluator(taskDy.getLong("id"),contentId));
                }
                nodeList.add(firstEvaluatedNode);
                nodeList.add(firstEvaluatorNode);
                //如果是已结束，不设置树焦点
                if (!HRStringUtils.equals("E", status)) {
                    // Focus goes to the evaluated node unless status is "E", where the result node
                    // takes it instead.
                    FOCUS_TREE_NODE = firstEvaluatedNode;
                }

            } else if (contentEntry.size() > 1) {
                //多个测评内容
                int index = 0;
                // With several rows, each content gets a parent node whose id is the bare content
                // id; such an id carries no prefix, so clicking it matches no branch in
                // treeNodeClick.
                for (DynamicObject entry : contentEntry) {
                    String contentId = entry.getString("id");
                    TreeNode contentNode = new TreeNode("trackinfo", contentId, entry.getString("contentname"));
                    contentNode.setIsOpened(true);
                    nodeList.add(contentNode);

                    TreeNode firstEvaluatedNode;
                    TreeNode firstEvaluatorNode;
                    if (isStop) {
                        //任务已终止
                        firstEvaluatedNode = new TreeNode(contentId, "evaluated" + contentId, evaluatedInfo );
                        firstEvaluatorNode = new TreeNode(contentId, "evaluator" + contentId, evaluatorInfo);
                    } else {
                        firstEvaluatedNode = new TreeNode(contentId, "evaluated" + contentId, evaluatedInfo +
                                EvalTrackListHelper.getEvalProgressByEvaluated(taskDy.getLong("id"),entry.getLong("id")));
                        firstEvaluatorNode = new TreeNode(contentId, "evaluator" + contentId, evaluatorInfo +
                                EvalTrackListHelper.getEvalProgressByEvaluator(taskDy.getLong("id"),entry.getLong("id")));
                    }
                    /*如果是已结束，则不设置树焦点*/
                    if (index == 0 && !HRStringUtils.equals("E", status)) {
                        // Only the first content row, where index is 0, can become the focus
                        // target.
                        FOCUS_TREE_NODE = firstEvaluatedNode;
                    }
                    nodeList.add(firstEvaluatedNode);
                    nodeList.add(firstEvaluatorNode);
                    index++;
                }
            }
            //测评结果信息
            String resultInfo = ResManager.loadKDString
                    ("测评结果信息", "EvalTrackListPlugin_7", "sihc-soeem-formplugin", new Object[]{});
            // The result group is built after the tracking group, so in the tree it comes after
            // the tracking branches.
            TreeNode resultInfoNode = new TreeNode(taskDy.getString("id"), "resultinfo", resultInfo);
            resultInfoNode.setIsOpened(true);
            nodeList.add(resultInfoNode);
            // One content row gives a single node with the fixed task-result caption; several rows
            // give one node per content captioned with its content name.
            if (contentEntry.size() == 1) {
                String resultData = ResManager.loadKDString
                        ("测评任务结果", "EvalTrackListPlugin_8", "sihc-soeem-formplugin", new Object[]{});
                long contentId = ((DynamicObject) contentEntry.get(0)).getLong("id");
                TreeNode firstEvaluatedNode = new TreeNode("resultinfo", "resultdata" + contentId, resultData);
                nodeList.add(firstEvaluatedNode);
                //如果是已结束，则设置树焦点到这
                if (HRStringUtils.equals("E", status)) {
                    // Because the tracking section skipped focus for "E", at most one focus
                    // candidate exists: the result node for "E", otherwise the first evaluated
                    // node.
                    FOCUS_TREE_NODE = firstEvaluatedNode;
                }
            } else if (contentEntry.size() > 1) {
                int index = 0;
                for (DynamicObject entry : contentEntry) {
                    TreeNode firstEvaluatedNode = new TreeNode("resultinfo", "resultdata" + entry.getLong("id"),
                            entry.getString("contentname"));
                    if (index == 0 && HRStringUtils.equals("E", status)) {
                        FOCUS_TREE_NODE = firstEvaluatedNode;
                    }
                    nodeList.add(firstEvaluatedNode);
                    index++;
                }
            }

            // Clearing before adding lets a "refreshtree" rebuild replace the nodes instead of
            // duplicating them.
            treeView.deleteAllNodes();
            treeView.addNodes(nodeList);
            // Hiding the root makes the three group nodes appear as the top level.
            treeView.setRootVisible(false);
        }
    }

    /**
     * @Description 设置头部显示
     * @param taskDy 测评任务信息
     * @return: void
     */
    private void setHeadInfo(DynamicObject taskDy) {
        //任务状态
        String status = taskDy.getString("evaltaskstatus");
        //名称
        Label name = (Label) this.getView().getControl("name");
        name.setText(taskDy.getString("name"));
        //测评场景
        Label scene = (Label) this.getView().getControl("evalscen");
        scene.setText(taskDy.getString("evalscen.name"));
        // Dates are shown in year-month-day form, for example 2024-03-05 rather than a full
        // timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        //终止代码信息、终止结束时间
        if (HRStringUtils.equals("F", status)) {
            //终止原因
            String endReason = taskDy.getString("terminatersn");
            // The reason label is only overwritten when a reason text exists.
            if (HRStringUtils.isNotEmpty(endReason)) {
                Label endReasonLabel = (Label) this.getView().getControl("terminatersn");
                endReasonLabel.setText(endReason);
            }
            // Both "F" and "E" show the actual end date; every other status shows the planned end
            // date.
            Label endDataLabel = (Label) this.getView().getControl("enddate");
            Date date = taskDy.getDate("enddate");
            endDataLabel.setText(format.format(date));

        } else if (HRStringUtils.equals("E", status)) {
            //实际结束时间
            Label endDataLabel = (Label) this.getView().getControl("enddate");
            Date date = taskDy.getDate("enddate");
            endDataLabel.setText(format.format(date));
        } else {
            //计划结束时间
            Label dataLabel = (Label) this.getView().getControl("planenddate");
            Date date = taskDy.getDate("planenddate");
            dataLabel.setText(format.format(date));
        }
        //署名、匿名
        String evalWay = taskDy.getString("realorcryptonym");
        //匿名展示
        if (HRStringUtils.isNotEmpty(evalWay) && HRStringUtils.equals("2", evalWay)) {
            // When the value is "2", the anonymity label is set and the relation-adjustment button
            // is hidden as well.
            Label evalWayLabel = (Label) this.getView().getControl("realorcryptonym");
            evalWayLabel.setText(ResManager.loadKDString("匿名"
                    , "EvalTrackListPlugin_1", "sihc-soeem-formplugin", new Object[]{}));
            getView().setVisible(Boolean.FALSE, "adjustevalrelation");
        }
        //不同任务状态控制界面，
        if (HRStringUtils.equals("D", status)) {
            //草稿：隐藏进行中、已完成、已终止标识，隐藏实际结束时间、终止原因代码、完成时间， 显示计划结束时间、暂停标识。
            getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap", "completelabelap", "endlabelap", "suspend"});
            // The draft branch hides the end-date and termination-reason area and shows the
            // planned date and the start button.
            getView().setVisible(Boolean.FALSE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline"});
            getView().setVisible(Boolean.TRUE, new String[]{"planenddatelabelap", "planenddate","suspendlabelap","start"});
        } else if (HRStringUtils.equals("E", status)) {
            //已结束：隐藏进行中，暂停，已终止时间标识,隐藏操作栏，隐藏计划结束时间、终止原因代码,显示已完成标识，完成时间、实际结束时间。
            getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap", "suspendlabelap", "endlabelap"});
            // Both closed states ("E" and "F") hide the same seven action buttons that
            // afterBindData hides for a non-"1" source; afterBindData never sets them visible, so
            // status-hidden buttons stay hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"changedeadline","adjustevalrelation","evalqrcode", "suspend", "complete", "endevaltask","start"});
            getView().setVisible(Boolean.FALSE, new String[]{"planenddatelabelap", "planenddate", "endreasonlabelap", "terminatersn","divideline"});
            getView().setVisible(Boolean.TRUE, new String[]{"enddatelabelap", "enddate", "completelabelap"});
        } else if (HRStringUtils.equals("F", status)) {
            //已终止：隐藏进行中、暂停、已完成标识，隐藏操作栏，隐藏计划结束时间，显示已终止标识、终止原因代码、终止结束时间。
            getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap", "suspendlabelap", "completelabelap"});
            getView().setVisible(Boolean.FALSE, new String[]{"changedeadline","adjustevalrelation","evalqrcode", "suspend", "complete", "endevaltask","start"});
            getView().setVisible(Boolean.FALSE, new String[]{"planenddatelabelap", "planenddate"});
            getView().setVisible(Boolean.TRUE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline","endlabelap"});
        } else {
             //进行中：隐藏已完成、已终止标识，隐藏实际结束时间、终止原因代码 显示计划结束时间、进行中标识、暂停标识。
            getView().setVisible(Boolean.FALSE, new String[]{"suspendlabelap", "completelabelap", "endlabelap", "start"});
            getView().setVisible(Boolean.FALSE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline"});
            // Any status other than "D", "E" or "F" lands in this branch.
            getView().setVisible(Boolean.TRUE, new String[]{"planenddatelabelap", "planenddate","inprogresslabelap","suspend"});
        }
    }

    /**
     * @Description 获得测评任务的字段
     * @param field 需要获取的字段
     */
    private DynamicObject getTaskInfoByField(String field, Object taskId) {
        // An empty field list or a null id returns null without querying, and every caller checks
        // for null before use.
        if(!HRStringUtils.isEmpty(field) && taskId != null) {
            QFilter filter = new QFilter("id", "=", taskId);
            // The field argument is a comma-separated select list such as "name" or SELECT_FIELDS,
            // and the filter matches the task's primary key.
            return TASK_HELPER.queryOne(field, new QFilter[]{filter});
        }
        return null;
    }

}
