// Stand-in for the Cosmic platform's object helpers.
package kd.bos.dataentity.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return HRObjectUtils.isEmpty(value);
    }
}
