// Stand-in for the Cosmic platform's address service: the host's own address.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return "http://localhost/host";
    }
}
