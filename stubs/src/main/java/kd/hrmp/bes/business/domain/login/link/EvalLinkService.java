// Stand-in for the evaluation service's evaluation links: the mobile page's address on this host (the setting host.url)
// with the link's params.
package kd.hrmp.bes.business.domain.login.link;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringJoiner;

import kd.bos.url.UrlService;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;

public class EvalLinkService {

    public String genEvalLink(GenEvalLinkParam param) {
        String prefix = UrlService.getDomainContextUrl();
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        StringJoiner query = new StringJoiner("&", prefix + "/mobile.html?form=" + param.getMobilePage() + "&", "");
        param.getLinkParams().forEach((key, value) -> {
            if (value != null) {
                query.add(key + "=" + encode(value.toString()));
            }
        });
        return query.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
