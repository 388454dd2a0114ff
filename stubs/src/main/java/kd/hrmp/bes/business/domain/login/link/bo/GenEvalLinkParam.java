// Stand-in for the evaluation service's params of an evaluation link: the page, the task and content it opens and how.
package kd.hrmp.bes.business.domain.login.link.bo;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GenEvalLinkParam {

    private String mobilePage;
    private String evalTaskId;
    private String evalContentId;
    private String loginConfigNumber;
    private boolean hasEvaluator;
    private String openFormType;
    private String urlSource;

    public String getMobilePage() {
        return mobilePage;
    }

    public void setMobilePage(String mobilePage) {
        this.mobilePage = mobilePage;
    }

    public void setEvalTaskId(String evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public void setEvalContentId(String evalContentId) {
        this.evalContentId = evalContentId;
    }

    public void setLoginConfigNumber(String loginConfigNumber) {
        this.loginConfigNumber = loginConfigNumber;
    }

    public void setHasEvaluator(boolean hasEvaluator) {
        this.hasEvaluator = hasEvaluator;
    }

    public void setOpenFormType(String openFormType) {
        this.openFormType = openFormType;
    }

    public void setUrlSource(String urlSource) {
        this.urlSource = urlSource;
    }

    /** The params the link carries, in order (those of its kind of evaluator last); a param not set is left out. */
    public Map<String, Object> getLinkParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("loginConfig", loginConfigNumber);
        params.put("taskId", evalTaskId);
        params.put("contentId", evalContentId);
        params.put("hasEvaluator", hasEvaluator);
        params.put("openFormType", openFormType);
        params.put("urlSource", urlSource);
        return params;
    }
}
