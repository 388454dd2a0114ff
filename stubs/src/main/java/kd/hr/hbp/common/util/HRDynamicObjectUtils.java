// Stand-in for the HR base app's data object helpers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every property of one row onto another. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.toMap().forEach(target::set);
    }
}
