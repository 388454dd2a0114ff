// Stand-in for the evaluation service's indicator-order-in-group service.
package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

public interface ISetIndicatorGroupSeqService {

    void setEvalTaskIndicatorGroupSeq(IFormView taskView);
}
