/*
 * Builds the evaluation-link QR codes shown on this popup before its data is bound. beforeBindData
 * reads the task id and content-row id from the custom params, loads the task, picks the content
 * row and hides every flexpanel. It then branches on realorcryptonym: "1" takes the real-name
 * path, "2" the anonymous path, and any other value leaves all panels hidden. Each path branches
 * again on specificevaluator, fills an AnonyEvalLinkParam or RealEvalLinkParam, gets a URL from
 * EvalLinkService and writes it into a qrcodeapN control. Panels, labels and QR controls pair up
 * by the same numeric suffix N.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvaluatorType;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

/**
 * @Description 生成考核链接
 **/
public class EvalShowQrCodePlugin extends AbstractFormPlugin implements ClickListener {

    private static final String KEY_MYFIELDCONTAINER = "myfieldcontainer";

    /**
     * Shared across all instances of the plugin; beforeBindData uses it to load the task by id.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * One service instance shared by every plugin instance; every QR link in this class is
     * produced through it.
     */
    private static final EvalLinkService EVALLINKSERVICE = new EvalLinkService();

    private static Log LOG = LogFactory.getLog(EvalShowQrCodePlugin.class);

    /**
     * 此处处理匿名考核，考核内容模式为【匿名】或【当前匿名，上级实名】,当前匿名
     *
     * @param contentDy     考核内容实体
     * @param taskId 考核任务id
     */
    private void setAnonQrCode(DynamicObject contentDy, Long taskId) {

        // Only "10" (evaluators specified) and "20" (not specified) are acted on; any other value
        // leaves every flexpanel hidden, as set by setVisable.
        String specificEvaluator = contentDy.getString("specificevaluator");

        // 若指定考核人标识为是，则根据考核主体查找考核人，然后生成二维码
        if (HRStringUtils.equals(specificEvaluator, "10")) {
            setAnonMainBody(contentDy, taskId);
        }

        // 若指定考核人标识为否，则直接生成二维码
        if (HRStringUtils.equals(specificEvaluator, "20")) {

            // A single QR code is shown, and its label is hidden because there is no evaluation
            // body name to put on it.
            getView().setVisible(true, new String[] {"flexpanelap1"});
            getView().setVisible(false, new String[] {"labelap1"});

            // 获取二维码参数对象
            AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
                {
                    setMobilePage("soeem_evalonlinepc_mobile");
                    setEvalTaskId(taskId.toString());
                    setLoginConfigNumber("soeem_eval");
                    setEvalContentId(contentDy.getString("id"));
                    setHasEvaluator(false);
                    setOpenFormType("2");
                    setUrlSource("1");
                }
            };

            genSetUrl(anonyEvalLinkParam);
        }

    }

    /**
     * 匿名，当前考核主体与考核人的关系有值情况
     *
     * @param contentDy  考核内容实体
     * @param taskId 考核任务id
     */
    private void setAnonMainBody(DynamicObject contentDy, Long taskId) {
        // 考核主体去重
        List<String> anonMainBodyList = Lists.newArrayListWithExpectedSize(10);
        // 获取考核内容的无考核人实体
        DynamicObjectCollection anonEvalutorCol = contentDy.getDynamicObjectCollection("evaluatoranonsubentry");
        // 遍历无考核人实体， 把考核主体加出来
        for (DynamicObject anonEvalutar : anonEvalutorCol) {
            // The same string serves both as the label text and as the evalBodyId of the link.
            String anonMainBody = anonEvalutar.getString("evalbodynameanon");
            // A list rather than a set keeps first-seen order, so the i-th distinct body goes to
            // panel i. For example, rows with bodies A, B, A give [A, B], which fills panels 1 and
            // 2.
            if (!anonMainBodyList.contains(anonMainBody)) {
                anonMainBodyList.add(anonMainBody);
            }
        }
        // 如果无考核人实体没有数据
        if (anonMainBodyList.isEmpty()) {
            // With no subentry rows, a single link is made with hasEvaluator true but no body id.
            setNoNeedMainBodyUrl(taskId, contentDy);
        } else {
            // 获取当前匿名类型，是否需要登录
            Boolean isNeedLogin = setIsNeedLogin(contentDy);
            // 如果匿名考核人分录有考核人数据
            // 显示控件
            for (int i = 1; i <= anonMainBodyList.size(); i++) {
                // 显示flexpanel控件，个数与考核人个数相关
                getView().setVisible(true, new String[] {"flexpanelap" + i});
            }
            // 生成二维码及考核主体标签
            for (int index = 1; index <= anonMainBodyList.size(); index++) {
                // 标签赋值
                Label label = getView().getControl("labelap" + index);
                // Controls are numbered from 1 while the list is indexed from 0, hence index - 1.
                label.setText(anonMainBodyList.get(index - 1));
                // The loop variable changes on each pass, so the anonymous initializer needs this
                // effectively final copy.
                final int finalIndex = index;
                // 获取当前考核内容，考核主体的考核链接
                AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
                    {
                        setMobilePage("soeem_evalonlinepc_mobile");
                        setEvalTaskId(taskId.toString());
                        setEvalContentId(contentDy.getString("id"));
                        setLoginConfigNumber("soeem_eval");
                        setEvalBodyId(anonMainBodyList.get(finalIndex - 1));
                        setHasEvaluator(true);
                        setOpenFormType("2");
                        setUrlSource("1");
                        setNeedLogin(isNeedLogin);
                    }
                };
                // 调用接口，生成考核链接
                String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);
                // 指定二维码控件并赋值
                QRCode qrCodeAp = getView().getControl("qrcodeap" + index);
                // Each body gets its own link carrying its own evalBodyId in its own QR control.
                qrCodeAp.setUrl(annoUrl);
            }
        }
    }

    /**
     * 说明当前无需考核主体
     */
    private void setNoNeedMainBodyUrl(Long taskId, DynamicObject contentDy) {
        // 将flexpanel打开，label关闭
        getView().setVisible(true, new String[] {"flexpanelap1"});
        // Label 1 is hidden because the single QR code has no body name to show.
        getView().setVisible(false, new String[] {"labelap1"});
        // 设置当前匿名类型是否需要登录
        Boolean isNeedLogin = setIsNeedLogin(contentDy);
        AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
            {
                setMobilePage("soeem_evalonlinepc_mobile");
                setEvalTaskId(taskId.toString());
                setEvalContentId(contentDy.getString("id"));
                setHasEvaluator(true);
                setLoginConfigNumber("soeem_eval");
                setOpenFormType("2");
                setUrlSource("1");
                setNeedLogin(isNeedLogin);
            }
        };

        // 生成链接
        genSetUrl(anonyEvalLinkParam);
    }

    /**
     * 判断当前匿名类型
     * @param contentDy 考核内容（包含匿名与实名的数据，核心是设置内容匿名方式）
     * @return 是否需要登录
     */
    private Boolean setIsNeedLogin(DynamicObject contentDy) {
        // anonmode "20" means no login is needed; any other value, including empty, yields true.
        final String anonMode = contentDy.getString("anonmode");
        // 匿名方式为20时无需登录，其余均需登录
        if (HRStringUtils.equals("20", anonMode)) {
            return false;
        }
        return true;
    }

    /**
     * 生成链接
     *
     * @param anonyEvalLinkParam 考核参数对象
     */
    private void genSetUrl(GenEvalLinkParam anonyEvalLinkParam) {
        // Always writes to qrcodeap1, so it is used only by the paths that show one QR code.
        String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);

        // 指定二维码控件并赋值
        QRCode qrCodeAp = getView().getControl("qrcodeap1");
        qrCodeAp.setUrl(annoUrl);
    }

    /**
     * 生成链接
     * @param anonyEvalLinkParam 考核参数对象
     */
    private void genRealSetUrl(GenEvalLinkParam anonyEvalLinkParam, String qrCodeControlId) {
        // Same as genSetUrl, except the caller chooses the target QR control.
        String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);

        // 指定二维码控件并赋值
        QRCode qrCodeAp = getView().getControl(qrCodeControlId);
        qrCodeAp.setUrl(annoUrl);
    }

    /**
     * 判定是否存在外部考核人
     * @param evalRealColl 能力实名实体
     * @param contentDy 考核内容
     * @return 是否为外部考核人
     */
    private boolean isHaveOuterEval(DynamicObjectCollection evalRealColl, final DynamicObject contentDy) {
        // 建立outerIdList归纳该考核内容的外部考核人
        final List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);

        // 将该内容外部考核人加入outerIdList
        final DynamicObjectCollection realOuterCol = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        for (final DynamicObject realOuterModelDy : realOuterCol) {
            // Collects the ids of this content's real-name outside-evaluator rows, to match
            // against the tags below.
            outerIdList.add(realOuterModelDy.getLong("id"));
        }

        // 遍历能力实名考核人，得出是否存在外部考核人
        for (final DynamicObject evalRealDy : evalRealColl) {
            // 能力外部人id，若无则为空字符
            final String evalRealOutString = evalRealDy.getString("outevaluator_tag");
            // 不为空是比较是否存在于该考核内容的外部考核人里
            if (!evalRealOutString.isEmpty()) {
                // outevaluator_tag holds comma-separated ids, each parsed as a long. For example,
                // "101,205" checks 101 and then 205, returning true on the first match. A segment
                // with spaces or non-digits makes Long.parseLong throw NumberFormatException.
                final String[] outEvaluatorIds = evalRealOutString.split(",");
                // 遍历考核人id，判断是否存在于外部考核人
                for (final String id : outEvaluatorIds) {
                    // 存在则返回true
                    if (outerIdList.contains(Long.parseLong(id))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有系统内考核人
     * @param evalRealColl 能力实名模型
     * @return 是否存在系统内考核人
     */
    private boolean isHaveInnerEval(DynamicObjectCollection evalRealColl) {
        // Short-circuits on the first row whose inevaluator collection is non-empty; an empty
        // evalRealColl gives false.
        return evalRealColl.stream()
            .anyMatch(
                evalReal -> {
                    // 若内部考核人字段不为空，则说明有系统内考核人，返回true
                    return !evalReal.getDynamicObjectCollection("inevaluator").isEmpty();
                }
            );
    }

    /**
     * 设置实名时的二维码
     * @param contentDy 考核内容
     * @param taskId 考核任务
     */
    private void setRealQrCode(DynamicObject contentDy, Long taskId) {

        String specificEvaluator = contentDy.getString("specificevaluator");

        // 指定考核人
        if (HRStringUtils.equals(specificEvaluator, "10")) {
            setHaveEvaluator(contentDy, taskId);
        }

        // 非指定考核人
        if (HRStringUtils.equals(specificEvaluator, "20")) {

            getView().setVisible(true, new String[] {"flexpanelap1"});
            getView().setVisible(false, new String[] {"labelap1"});

            // 获取二维码参数对象
            RealEvalLinkParam realEvalLinkParam = new RealEvalLinkParam() {
                {
                    setMobilePage("soeem_evalonlinepc_mobile");
                    setEvalTaskId(taskId.toString());
                    setLoginConfigNumber("soeem_eval");
                    setEvalContentId(contentDy.getString("id"));
                    setHasEvaluator(false);
                    setOpenFormType("2");
                    setUrlSource("1");
                }
            };

            // genSetUrl takes the GenEvalLinkParam base type, so the real-name param goes through
            // the same single-QR route.
            genSetUrl(realEvalLinkParam);
        }
    }

    /**
     * 指定考核人时，按系统内、系统外考核人分别生成二维码
     */
    private void setHaveEvaluator(DynamicObject contentDy, Long taskId) {
        // 二维码显示的数量
        int flexNum = 0;

        // Both checks below scan this same subentry: inner evaluators by the inevaluator field,
        // outer ones by outevaluator_tag.
        DynamicObjectCollection evalRealColl = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        boolean isHaveInnerEval = isHaveInnerEval(evalRealColl);
        boolean isHaveOuterEval = isHaveOuterEval(evalRealColl, contentDy);

        // 判断存在系统内考核人
        if (isHaveInnerEval) {
            getView().setVisible(true, new String[] {"flexpanelap1"});
            // Slots are fixed: inner evaluators use panel/QR 1 and outer ones panel/QR 2, so an
            // outer-only case shows panel 2 alone.
            setRealUrl(contentDy, taskId, EvaluatorType.SYSTEM_IN, "qrcodeap1");
            flexNum += 1;
        }
        // 判断存在系统外考核人
        if (isHaveOuterEval) {
            getView().setVisible(true, new String[] {"flexpanelap2"});
            setRealUrl(contentDy, taskId, EvaluatorType.SYSTEM_OUT, "qrcodeap2");
            flexNum += 1;
        }
        // 当二维码数量仅为1时关闭标签
        if (flexNum == 1) {
            getView().setVisible(false, new String[] {"labelap1"});
            getView().setVisible(false, new String[] {"labelap2"});
        }
    }

    /**
     * 设置考核链接
     * @param contentDy 考核内容
     * @param taskId 考核任务
     * @param evaluatorType 考核人类型
     * @param qrCodeControlId 二维码
     */
    private void setRealUrl(DynamicObject contentDy, Long taskId, EvaluatorType evaluatorType, String qrCodeControlId) {
        // evaluatorType is what makes the inner and outer links differ; needLogin is not set on
        // real-name links.
        RealEvalLinkParam realEvalLinkParam = new RealEvalLinkParam() {
            {
                setMobilePage("soeem_evalonlinepc_mobile");
                setEvalTaskId(taskId.toString());
                setEvalContentId(contentDy.getString("id"));
                setEvaluatorType(evaluatorType);
                setLoginConfigNumber("soeem_eval");
                setHasEvaluator(true);
                setOpenFormType("2");
                setUrlSource("1");
            }
        };

        genRealSetUrl(realEvalLinkParam, qrCodeControlId);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom param must arrive as a Long; any other type fails this cast with
        // ClassCastException.
        Long taskId = (Long) formShowParameter.getCustomParam("taskid");

        LOG.info("EvalShowQrCodePlugin beforeBindData:{}", taskId);

        // 获取考核任务DY
        DynamicObject taskDy = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
        // 得到插入行的id
        Long entryRowId = (Long) formShowParameter.getCustomParam("contententryentityid");
        // 获取考核内容的entity
        final DynamicObjectCollection contentCol = taskDy.getDynamicObjectCollection("contententryentity");
        // 获取当前行的内容实体
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, entryRowId);
        // 获取匿名标识
        String anonymousFlag = taskDy.getString("realorcryptonym");

        // 设置界面显示
        setVisable();

        // 按实名、匿名分别生成二维码
        if (HRStringUtils.equals(anonymousFlag, "1")) {
            // 实名时
            setRealQrCode(contentDy, taskId);
        }
        // The two checks are independent; a flag other than "1" or "2" generates no QR code at
        // all.
        if (HRStringUtils.equals(anonymousFlag, "2")) {
            // 匿名时
            setAnonQrCode(contentDy, taskId);
        }
    }

    /**
     * @Description 隐藏标签和二维码
     */
    private void setVisable() {
        // Resets panels 1 to 8 so each path only shows the ones it fills; labels are not reset
        // here.
        for (int index = 1; index <= 8; index++) {
            getView().setVisible(false, new String[] {"flexpanelap" + index});
        }
    }
}
