/*
 * Drives a preview form with three tabs in a listbox: PC view, mobile view and an offline printed
 * sheet. Per-session values are read from the "soeem_evaltemppreview" app cache under keys made of
 * the global session id plus a suffix, so each session sees only its own task, content and
 * template ids. The PC and mobile tabs open an embedded form in "flexpanelap4". The offline tab
 * first copies the content id into the "bos_manageprinttpl" cache, where the print plugins below
 * read it. It then prints the task to PDF and shows the download URL in an iframe.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * @Description: 评价模板预览
 */
public class EvalTempPreviewPlugin extends AbstractFormPlugin implements ListboxClickListener {
    @Override
    public void registerListener(EventObject eventObject) {
        // The listbox must be bound here so that user tab clicks reach listboxClick below.
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentid");
        // Stops before any tab is built when neither a "contentid" show parameter nor both cached
        // "pkid" and "contentId" values exist for this session, so the view stays empty.
        if (Objects.isNull(contentId) && (Objects.isNull(iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class))
                || Objects.isNull(iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class)))) {
            return;
        }
        ListboxItem listBoxItemOne = new ListboxItem("key_one", ResManager.loadKDString("PC端", "EvalTempPreviewPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        ListboxItem listBoxItemTwo = new ListboxItem("key_two", ResManager.loadKDString("移动端", "EvalTempPreviewPlugin_1", "sihc-soeem-formplugin", new Object[0]));
        ListboxItem listBoxItemThree = new ListboxItem("key_three", ResManager.loadKDString("线下表", "EvalTempPreviewPlugin_2", "sihc-soeem-formplugin", new Object[0]));
        // Item keys "key_one", "key_two" and "key_three" must match the strings tested in
        // listboxClick.
        List<ListboxItem> itemList = new ArrayList<>(10);
        itemList.add(listBoxItemOne);
        itemList.add(listBoxItemTwo);
        itemList.add(listBoxItemThree);
        Listbox listBox = this.getView().getControl("listboxap");
        listBox.addItems(itemList);
        listBox.activeItem("key_one");
        listBox.listboxClick("key_one");
        //刷新Listbox选中事件
        Listbox listbox = this.getControl("listboxap");
        listbox.listboxClick("key_one");
        listbox.activeItem("key_one");
        // Calls the handler directly, not only through the control, so the PC preview is rendered
        // as soon as the form opens.
        ListboxEvent listboxEvent = new ListboxEvent("1", "key_one");
        listboxClick(listboxEvent);
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Each key is checked on its own, so an unknown key shows nothing and leaves the current
        // panels as they are.
        String key = listboxEvent.getItemId();
        if (key.equals("key_one")) {
            this.offlineTableOnePreview();
        }
        if (key.equals("key_two")) {
            this.offlineTableTwoPreview();
        }
        if (key.equals("key_three")) {
            this.offlineTablePreview();
        }
    }

    /**
     * 移动端
     */
    private void offlineTableTwoPreview() {
        // Hides the PDF iframe and the empty-template panel first, so that only the embedded
        // mobile form is visible.
        this.getView().setVisible(false, "iframeap");
        this.getView().setVisible(false, "flexpanelap");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        // The record id comes only from the session cache here; the offline tab also accepts a
        // "pkid" show parameter.
        Long pkId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evalpcview_groupm");
        // Opens the same kind of group view as the PC tab, but with form "soeem_evalpcview_groupm"
        // and type "mob".
        showParameter.setCustomParam("pkid", pkId);
        showParameter.setCustomParam("type", "mob");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().setVisible(true, "flexpanelap4");
        showParameter.getOpenStyle().setTargetKey("flexpanelap4");
        this.getView().showForm(showParameter);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // Every custom event, whatever its key or data, triggers the "refresh" operation on this
        // view.
        this.getView().invokeOperation("refresh");
    }

    /**
     * PC端
     */
    private void offlineTableOnePreview() {
        this.getView().setVisible(false, "iframeap");
        this.getView().setVisible(false, "flexpanelap");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        // As for mobile, pkid is read from the session cache, and a missing value is passed on as
        // null.
        Long pkId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evalpcview_group");
        showParameter.setCustomParam("pkid", pkId);
        showParameter.setCustomParam("type", "pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().setVisible(true, "flexpanelap4");
        showParameter.getOpenStyle().setTargetKey("flexpanelap4");
        this.getView().showForm(showParameter);
    }

    /**
     * 线下表
     */
    private void offlineTablePreview() {
        // The show parameters take priority; each null value falls back to the session cache.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentid");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        Long printTpl = (Long) this.getView().getFormShowParameter().getCustomParam("printtpl");
        if (Objects.isNull(printTpl)) {
            printTpl = iAppCache.get(RequestContext.get().getGlobalSessionId() + "printtpl", Long.class);
        }
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("pkid");
        if (Objects.isNull(pkId)) {
            // The cache fallback for the printed record uses the "taskid" suffix, not "pkid".
            pkId = iAppCache.get(RequestContext.get().getGlobalSessionId() + "taskid", Long.class);
        }
        IAppCache tplCache = AppCache.get("bos_manageprinttpl");
        // Puts the content id into the print-template cache under this session's key.
        // TaskCadreSelectPrintfPlugin and TaskDemoAppraisalPrintfPlugin read it back there in
        // afterLoadData, so this has to happen before execPrint.
        if (Objects.nonNull(contentId)) {
            tplCache.put(RequestContext.get().getGlobalSessionId() + "contentId", contentId);
        } else {
            tplCache.put(RequestContext.get().getGlobalSessionId() + "contentId", iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class));
        }
        String printfId = "";
        // Maps the template record id to its "printtplid" field. If no row matches, including when
        // printTpl is null, the else branch shows "flexpanelap".
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_manageprinttpl", "printtplid", new QFilter[]{new QFilter("id", "=", printTpl)});
        this.getView().setVisible(false, "flexpanelap4");
        if (Objects.nonNull(queryOne)) {
            printfId = queryOne.get("printtplid").toString();
            IFrame iFrame = this.getControl("iframeap");
            PrintTask printTask = new PrintTask();
            printTask.setTplId(printfId);
            // Prints exactly one record, pkId, with one template in the "pdf" format and the
            // user's language.
            printTask.setPkIds(Collections.singletonList(pkId));
            PrintWork printWork = new PrintWork();
            printWork.setTaskList(ImmutableList.of(printTask));
            printWork.setPrintLang(RequestContext.get().getLang().toString());
            printWork.setExpType("pdf");
            printWork.setPageId(this.getView().getPageId());
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            // The URL is filled with the print task id and the first attachment's id; only that
            // first attachment is shown.
            url = String.format(url, prtAttach.getTaskId(), (prtAttach.getAttachDetail().get(0)).getAttachId());
            iFrame.setSrc(url);
            this.getView().setVisible(false, "flexpanelap");
            this.getView().setVisible(true, "iframeap");
        } else {
            this.getView().setVisible(false, "iframeap");
            this.getView().setVisible(true, "flexpanelap");
        }
    }
}
