/*
 * Fills a QR code control and a hyperlink control with guest links to the mobile and PC online
 * evaluation forms in imitate mode. afterCreateNewData reads the content entry id and evaluation
 * task id from the show parameters; if either is empty, both controls keep their defaults.
 * Otherwise genMobileLink and genPCLink each fill a MessageFormat template with the domain prefix
 * from getLinkSystemPrefix, a form id, both ids and the imitate flag "1".
 */
package kd.sihc.soeem.formplugin.web.evalpreview.imitate;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

public class EvalGenerateLinkPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        Object contentObj = this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        Object evalTaskObj=this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        if (HRObjectUtils.isEmpty(contentObj) ||  HRObjectUtils.isEmpty(evalTaskObj)) {
         return;
        }
        // Both ids must be numeric strings; Long.parseLong throws on anything else.
        long contentId = Long.parseLong(contentObj.toString());
        long evalTaskId=Long.parseLong(evalTaskObj.toString());
        QRCode qrCodeAp = this.getView().getControl("qrcodeap");
        qrCodeAp.setUrl(genMobileLink(contentId,evalTaskId));
        Hyperlink hyperlink=this.getView().getControl("hyperlinkap");
        hyperlink.setUrl(genPCLink(contentId,evalTaskId));
    }

    public String genMobileLink(Long contentId,Long evalTaskId) {
        String url = "{0}/mobile.html?userId=Guest&form={1}&taskId={2}&contentId={3}&imitate={4}";
        // The ids are passed as strings because MessageFormat would format a Long with grouping
        // separators, turning 1234567 into "1,234,567" and breaking the query value.
        url = MessageFormat.format(url, getLinkSystemPrefix(),"soeem_evalonlinepc_mobile", evalTaskId.toString(),contentId.toString(),"1");
        return url;
    }

    public String genPCLink(Long contentId,Long evalTaskId) {
        // The PC page takes the form id as "formId", while the mobile page uses "form".
        String url = "{0}/index.html?userId=Guest&formId={1}&taskId={2}&contentId={3}&imitate={4}";
        url = MessageFormat.format(url, getLinkSystemPrefix(),"soeem_evalonlinepc", evalTaskId.toString(),contentId.toString(),"1");
        return url;
    }

    // 去掉域名上下文地址末尾的"/"
    private String getLinkSystemPrefix() {
        String domainContextUrl = UrlService.getDomainContextUrl();
        // A prefix such as "abc/" becomes "abc", so appending "/index.html" gives no doubled
        // slash; an empty or null prefix is returned unchanged.
        if (HRStringUtils.isNotEmpty(domainContextUrl) && domainContextUrl.endsWith("/")) {
            return domainContextUrl.substring(0, domainContextUrl.length() - 1);
        }
        return domainContextUrl;
    }
}
