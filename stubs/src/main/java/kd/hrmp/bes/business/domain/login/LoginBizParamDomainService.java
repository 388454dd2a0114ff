// Stand-in for the evaluation service's login params of the online evaluation pages: the stored params of a message's
// link (rows of bes_loginbizparam), the named evaluator's tracking row of the participation list, or the task and
// content given to the page with the anonymous account signing in.
package kd.hrmp.bes.business.domain.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;

import host.DataStore;

public class LoginBizParamDomainService {

    private static final LoginBizParamDomainService INSTANCE = new LoginBizParamDomainService();

    public static LoginBizParamDomainService getInstance() {
        return INSTANCE;
    }

    /** The stored params of a message's link: evaltaskid, evalcontentid, evaluatorid, evaluatortype. */
    public DynamicObject queryOne(Object id) {
        return DataStore.query("bes_loginbizparam", new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }

    /**
     * The login params of a page: those of the message's link it was opened from ("bizCustomParam"), those of the named
     * evaluator's tracking row it was opened from ("evaltaskrealid": its task, content and evaluator), else its "taskId"
     * and "contentId" with the anonymous account that signed in ("account" and "password" of a row of the content's
     * anonymous evaluators; a wrong pair signs no one in), or with the named evaluator evaluated for ("ispoxyrecord" 1,
     * "employeeId", "evaluatorsource").
     */
    public LoginParamDTO getLoginParam(FormShowParameter parameter) {
        LoginParamDTO loginParam = new LoginParamDTO();
        Object bizCustomParamId = parameter.getCustomParam("bizCustomParam");
        if (bizCustomParamId != null) {
            DynamicObject bizCustom = queryOne(bizCustomParamId);
            if (bizCustom != null) {
                loginParam.setEvalTaskId(bizCustom.getLong("evaltaskid"));
                loginParam.setEvalContentId(bizCustom.getLong("evalcontentid"));
                loginParam.setEvaluatorId(bizCustom.getLong("evaluatorid"));
                loginParam.setEvaluatorType(bizCustom.get("evaluatortype") == null ? "1" : bizCustom.getString("evaluatortype"));
            }
            return loginParam;
        }
        Object evalTaskRealId = parameter.getCustomParam("evaltaskrealid");
        if (evalTaskRealId != null) {
            DataStore.query("bes_trackevaluatorreal", new QFilter("id", "=", evalTaskRealId)).stream().findFirst()
                    .ifPresent(track -> {
                        boolean outer = "2".equals(track.getString("evaluatorsource"));
                        loginParam.setEvalTaskId(track.getLong("evaltask"));
                        loginParam.setEvalContentId(track.getLong("taskcontentid"));
                        loginParam.setEvaluatorId(track.getLong(outer ? "evaloutsiderentryid" : "evalinternalper"));
                        loginParam.setEvaluatorType(outer ? "2" : "1");
                    });
            return loginParam;
        }
        loginParam.setEvalTaskId(toLong(parameter.getCustomParam("taskId")));
        loginParam.setEvalContentId(toLong(parameter.getCustomParam("contentId")));
        if ("1".equals(parameter.getCustomParam("ispoxyrecord"))) {
            // evaluating on behalf of the named evaluator given
            loginParam.setEvaluatorId(toLong(parameter.getCustomParam("employeeId")));
            loginParam.setEvaluatorType("2".equals(parameter.getCustomParam("evaluatorsource")) ? "2" : "1");
            return loginParam;
        }
        Object account = parameter.getCustomParam("account");
        if (account != null && loginParam.getEvalTaskId() != null && loginParam.getEvalContentId() != null) {
            DynamicObject content = new EvalViewDomainServiceImpl().getEvalContentById(loginParam.getEvalTaskId(),
                    loginParam.getEvalContentId());
            Object password = parameter.getCustomParam("password");
            if (content != null) {
                content.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                        .filter(anon -> account.toString().equals(anon.getString("accountanon"))
                                && password != null && password.toString().equals(anon.getString("passwordanon")))
                        .findFirst().ifPresent(anon -> {
                            loginParam.setEvaluatorId(anon.getLong("id"));
                            loginParam.setEvaluatorType("3");
                        });
            }
        }
        return loginParam;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }
}
