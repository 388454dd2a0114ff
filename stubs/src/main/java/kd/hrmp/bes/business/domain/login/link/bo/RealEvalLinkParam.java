// Stand-in for the evaluation service's params of a named evaluation link: the kind of evaluator it is for.
package kd.hrmp.bes.business.domain.login.link.bo;

import java.util.Map;

import kd.hrmp.bes.common.enums.EvaluatorType;

public class RealEvalLinkParam extends GenEvalLinkParam {

    private EvaluatorType evaluatorType;

    public void setEvaluatorType(EvaluatorType evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    @Override
    public Map<String, Object> getLinkParams() {
        Map<String, Object> params = super.getLinkParams();
        params.put("evaluatorType", evaluatorType == null ? null : evaluatorType.getCode());
        return params;
    }
}
