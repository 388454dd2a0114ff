// Stand-in for the Cosmic platform's address service: the host's own address, by a setting that points at this machine.
package kd.bos.url;

public class UrlService {

    /** The setting "host.url" (a system property), else this machine. */
    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://localhost/host");
    }
}
