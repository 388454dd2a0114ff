// Stand-in for the evaluation service's login params of an online evaluation page: the task, its content and who
// evaluates (evaluator type 1: an employee, 2: an outer person, 3: an anonymous account; none for the preview's link).
package kd.hrmp.bes.common.dto;

import java.io.Serializable;

public class LoginParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long evalTaskId;
    private Long evalContentId;
    private Long evaluatorId = 0L;
    private String evaluatorType;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    @Override
    public String toString() {
        return "LoginParamDTO{evalTaskId=" + evalTaskId + ", evalContentId=" + evalContentId + ", evaluatorId="
                + evaluatorId + ", evaluatorType=" + evaluatorType + "}";
    }
}
