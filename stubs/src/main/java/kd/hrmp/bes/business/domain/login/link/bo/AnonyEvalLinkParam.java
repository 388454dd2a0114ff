// Stand-in for the evaluation service's params of an anonymous evaluation link: the evaluation subject, the login.
package kd.hrmp.bes.business.domain.login.link.bo;

import java.util.Map;

public class AnonyEvalLinkParam extends GenEvalLinkParam {

    private String evalBodyId;
    private Boolean needLogin;

    public void setEvalBodyId(String evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public void setNeedLogin(Boolean needLogin) {
        this.needLogin = needLogin;
    }

    @Override
    public Map<String, Object> getLinkParams() {
        Map<String, Object> params = super.getLinkParams();
        params.put("evalBodyId", evalBodyId);
        params.put("needLogin", needLogin);
        return params;
    }
}
