// Stand-in for the HR base app's image address helper: a stored image's path under the host's address.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
