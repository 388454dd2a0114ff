// Stand-in for the evaluation service's category filter: the templates of this app's evaluation category (1010).
package kd.hrmp.bes.business.domain.common.entityservice;

import kd.bos.orm.query.QFilter;

public class EvalCatQFilterService {

    public static QFilter getSIHCEvalCatQFilter() {
        return new QFilter("evalcat", "=", "1010");
    }
}
