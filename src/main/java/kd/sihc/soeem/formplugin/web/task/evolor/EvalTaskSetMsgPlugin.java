/*
 * Edits the notification settings of an evaluation task in a child form. The settings arrive as a
 * Base64-serialized DynamicObject in the custom parameter "cont". beforeBindData copies them into
 * the model, and afterBindData fills the email rich-text editor and sets which panels and tab
 * pages are visible. propertyChanged keeps those panels and the channel checkboxes in step with
 * the notice switch and the chosen message template, and beforeF7Select narrows which templates
 * can be picked. After a successful save the form validates, packs the checked channels into one
 * string and returns the whole data entity to the parent view before closing.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class EvalTaskSetMsgPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Channel codes are kept in "sendchannel" as one comma-joined string and found with contains,
     * so ",0,2" means email and system messages.
     */
    private static final String EMAILSENDCHANNEL="0";
    private static final String SMSSENDCHANNEL="1";
    private static final String SYSSENDCHANNEL="2";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The same "cont" parameter is deserialized again in afterBindData, and both places expect
        // it to be present.
        String cont = (String)this.getView().getFormShowParameter().getCustomParam("cont");
        DynamicObject contDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(cont);
        setEvaluatorData(contDy);
    }

    /**
     * 设置消息通知数据
     * @param cont 表单参数
     */
    private void setEvaluatorData(DynamicObject cont) {
        IDataModel model=this.getView().getModel();
        // Channels named in the incoming string are only ever set to true here; a channel that is
        // not named keeps its model default.
        String sendChannel = cont.getString("sendchannel");
        if(HRStringUtils.isNotEmpty(sendChannel)){
            if(sendChannel.contains(EMAILSENDCHANNEL)){
                this.getModel().setValue("emailsendchannel", true);
            }
            if(sendChannel.contains(SMSSENDCHANNEL)){
                this.getModel().setValue("smssendchannel", true);
            }
            if(sendChannel.contains(SYSSENDCHANNEL)){
                this.getModel().setValue("syssendchannel", true);
            }
        }
        // The incoming flag counts as on only when its string is exactly "1". Later code reads the
        // model's boolean back as the string "true".
        model.setValue("evalnoticemsg",HRStringUtils.equals(cont.getString("evalnoticemsg"), "1"));
        model.setValue("emailtheme", cont.get("emailtheme"));
        model.setValue("smstemplate", cont.get("smstemplate"));
        model.setValue("systemplate", cont.get("systemplate"));
        model.setValue("msgtemplate", cont.get("msgtemplate"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Nothing below runs unless the operation result exists and succeeded, so a failed
        // operation leaves the window open and returns no data.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // Validation and copying the email text happen only for "save". Other successful
            // operations go straight to packing the channels and closing.
            if(HRStringUtils.equals("save", operateKey)){
                if(HRStringUtils.equals(this.getModel().getDataEntity().getString("evalnoticemsg"), "true")){
                    // The checks run in order: template, at least one channel, email subject, then
                    // bodies. The first failure shows a tip and returns, so the form stays open
                    // and nothing reaches the parent.
                    if(Objects.isNull(this.getModel().getValue("msgtemplate"))){//校验消息模板
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“消息模板”。", "EvalTaskSetMsgPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                        return;
                    }
                    boolean emailBool = this.getView().getModel().getDataEntity().getBoolean("emailsendchannel");
                    boolean smsBool = this.getView().getModel().getDataEntity().getBoolean("smssendchannel");
                    boolean sysBool = this.getView().getModel().getDataEntity().getBoolean("syssendchannel");
                    if(!emailBool && !smsBool && !sysBool){//校验至少选一个通知方式
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“通知方式”。", "EvalTaskSetMsgPlugin_1", "sihc-soeem-formplugin", new Object[0]));
                        return;
                    }
                    String message;
                    if(emailBool && HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("emailtheme"))){
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“邮件主题”。", "EvalTaskSetMsgPlugin_5", "sihc-soeem-formplugin", new Object[0]));
                        return;
                    }
                    RichTextEditor email = (RichTextEditor)this.getView().getControl("emailtemplate");
                    String sms = this.getView().getModel().getDataEntity().getString("smstemplate");
                    String sys = this.getView().getModel().getDataEntity().getString("systemplate");
                    // flag marks any checked channel with an empty body, and num counts them. For
                    // example, email and SMS checked with both bodies empty gives num=2 and the
                    // numbered message; a single empty body gives the plain message.
                    boolean flag=false;
                    int num=0;
                    // The email body is read from the editor control rather than the model, and a
                    // missing control counts as empty.
                    if(emailBool && (email == null || HRStringUtils.isEmpty(email.getText()))){
                        flag=true;
                        num++;
                    }
                    if(smsBool && HRStringUtils.isEmpty(sms)){
                        flag=true;
                        num++;
                    }
                    if(sysBool && HRStringUtils.isEmpty(sys)){
                        flag=true;
                        num++;
                    }
                    if(flag){
                        if(num>1){
                            message=String.format(ResManager.loadKDString("请按要求填写“正文（%s）”。", "EvalTaskSetMsgPlugin_2", "sihc-soeem-formplugin", new Object[0]),num);
                        }else {
                            message=ResManager.loadKDString("请按要求填写“正文”。", "EvalTaskSetMsgPlugin_3", "sihc-soeem-formplugin", new Object[0]);
                        }
                        this.getView().showTipNotification(message);
                        return;
                    }
                }
                // This runs on every save, even with notice off. Text over 10000 characters blocks
                // the save; otherwise it is copied into emailrichtext_tag so the returned entity
                // carries the editor's content.
                RichTextEditor emailRichText = (RichTextEditor)this.getView().getControl("emailtemplate");
                if(Objects.nonNull(emailRichText) && HRStringUtils.isNotEmpty(emailRichText.getText())){
                    if(emailRichText.getText().length()>10000){
                        this.getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。", "EvalTaskSetMsgPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                        return;
                    }
                    this.getModel().setValue("emailrichtext_tag",emailRichText.getText());
                }

            }
            //处理窗口间数据传递 赋值 提交数据 关闭页面
            String sendChannel = "";
            // The string starts empty and each checked channel adds a comma and its code, so email
            // plus SMS gives ",0,1" and no channel gives "". Readers use contains, so the leading
            // comma does no harm.
            if(this.getModel().getDataEntity().getBoolean("emailsendchannel")){
                sendChannel=sendChannel+","+EMAILSENDCHANNEL;
            }
            if(this.getModel().getDataEntity().getBoolean("smssendchannel")){
                sendChannel=sendChannel+","+SMSSENDCHANNEL;
            }
            if(this.getModel().getDataEntity().getBoolean("syssendchannel")){
                sendChannel=sendChannel+","+SYSSENDCHANNEL;
            }
            this.getModel().setValue("sendchannel",sendChannel);
            // The parent receives the whole data entity, including sendchannel and
            // emailrichtext_tag set above, and then the form closes.
            this.getView().returnDataToParent(getModel().getDataEntity());
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String cont = (String)this.getView().getFormShowParameter().getCustomParam("cont");
        DynamicObject contDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(cont);
        RichTextEditor emailRichText = (RichTextEditor)this.getView().getControl("emailtemplate");
        // The editor is filled from the passed-in object's emailrichtext_tag, the counterpart of
        // the copy made on save.
        String emailRichTextString = contDy.getString("emailrichtext_tag");
        emailRichText.setText(emailRichTextString);
        // Marks the model unchanged, so the values loaded during binding are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
        // With notice on, the content panel is shown directly without checking for a template,
        // unlike propertyChanged, which shows notemflex when no template is set.
        if(HRStringUtils.equals(this.getModel().getDataEntity().getString("evalnoticemsg"), "true")){
            this.getView().setVisible(true,"contflex","msgtemplate","sendchannelflex");
            this.getView().setVisible(false,"nomsgflex","notemflex");
        }else{
            this.getView().setVisible(true,"nomsgflex");
            this.getView().setVisible(false,"contflex","notemflex","msgtemplate","sendchannelflex");
        }
        // Each channel's tab page is shown only while its checkbox is ticked.
        this.getView().setVisible(this.getModel().getDataEntity().getBoolean("emailsendchannel"),"ematabpage");
        this.getView().setVisible(this.getModel().getDataEntity().getBoolean("smssendchannel"),"smstabpage");
        this.getView().setVisible(this.getModel().getDataEntity().getBoolean("syssendchannel"),"systabpage");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The notice and channel properties are matched with contains, so any property name
        // holding that text triggers them. msgtemplate is matched exactly.
        String changeProperty = e.getProperty().toString();
        if(changeProperty.contains("evalnoticemsg")){
            if(HRStringUtils.equals(this.getModel().getDataEntity().getString("evalnoticemsg"), "true")){
                // With notice on but no template, the hint panel appears and the channel
                // checkboxes are disabled until a template is chosen.
                if(Objects.isNull(this.getModel().getValue("msgtemplate"))) {
                    this.getView().setVisible(true, "notemflex","msgtemplate","sendchannelflex");
                    this.getView().setVisible(false, "nomsgflex","contflex");
                    this.getView().setEnable(false, "emailsendchannel", "smssendchannel", "syssendchannel");
                }else {
                    this.getView().setVisible(true, "contflex","msgtemplate","sendchannelflex");
                    this.getView().setVisible(false, "nomsgflex","notemflex");
                    this.getView().setEnable(true, "emailsendchannel","smssendchannel","syssendchannel");
                }

            }else{
                // Turning notice off hides the template field and channel panel but leaves their
                // values in the model, and they are still returned on save.
                this.getView().setVisible(true,"nomsgflex");
                this.getView().setVisible(false,"contflex","notemflex","msgtemplate","sendchannelflex");
            }
        }
        if(changeProperty.contains("emailsendchannel")){
            this.getView().setVisible(this.getModel().getDataEntity().getBoolean("emailsendchannel"),"ematabpage");
        }
        if(changeProperty.contains("smssendchannel")){
            this.getView().setVisible(this.getModel().getDataEntity().getBoolean("smssendchannel"),"smstabpage");
        }
        if(changeProperty.contains("syssendchannel")){
            this.getView().setVisible(this.getModel().getDataEntity().getBoolean("syssendchannel"),"systabpage");
        }
        if (HRStringUtils.equals(changeProperty, "msgtemplate")) {
            DynamicObject msgTemp=(DynamicObject) this.getModel().getValue("msgtemplate");
            if(Objects.nonNull(msgTemp)){
                //消息模板不为空
                String sendChannel = msgTemp.getString("sendchannel");
                if(HRStringUtils.isNotEmpty(sendChannel)){
                    // A picked template can only switch channels on; channels that were already
                    // ticked stay ticked.
                    if(sendChannel.contains(EMAILSENDCHANNEL)){
                        this.getModel().setValue("emailsendchannel", true);
                        // The email body is fetched by template id through the IEvalMsgTempService
                        // getMsgTemps service. The first row's emailrichtext_tag is written to
                        // both the model and the editor, or null when no row comes back.
                        QFilter idQF =new QFilter("id","=",msgTemp.getLong("id"));
                        DynamicObject[] result=(DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs", "IEvalMsgTempService",
                                "getMsgTemps", new Object[]{idQF});
                        String emailText=result.length>0?result[0].getString("emailrichtext_tag"):null;
                        this.getModel().setValue("emailrichtext_tag", emailText);
                        RichTextEditor emailRichText = (RichTextEditor)this.getView().getControl("emailtemplate");
                        emailRichText.setText(emailText);
                    }
                    if(sendChannel.contains(SMSSENDCHANNEL)){
                        this.getModel().setValue("smssendchannel", true);
                    }
                    if(sendChannel.contains(SYSSENDCHANNEL)){
                        this.getModel().setValue("syssendchannel", true);
                    }
                }
                // Tab visibility is refreshed here because the channel values were just set in
                // code.
                this.getView().setVisible(this.getModel().getDataEntity().getBoolean("emailsendchannel"),"ematabpage");
                this.getView().setVisible(this.getModel().getDataEntity().getBoolean("smssendchannel"),"smstabpage");
                this.getView().setVisible(this.getModel().getDataEntity().getBoolean("syssendchannel"),"systabpage");
                // The subject and the SMS and system bodies are overwritten from the template,
                // replacing anything typed before.
                this.getModel().setValue("emailtheme", msgTemp.get("emailtheme"));
                this.getModel().setValue("smstemplate", msgTemp.get("smstemplate"));
                this.getModel().setValue("systemplate", msgTemp.get("systemplate"));
                this.getView().setVisible(true,"contflex","msgtemplate","sendchannelflex");
                this.getView().setVisible(false,"nomsgflex","notemflex");
                this.getView().setEnable(true, "emailsendchannel","smssendchannel","syssendchannel");
            }else{
                // Clearing the template shows the hint panel and disables the channel checkboxes,
                // but their ticked values are kept.
                this.getView().setVisible(true,"notemflex","msgtemplate","sendchannelflex");
                this.getView().setVisible(false,"nomsgflex","contflex");
                this.getView().setEnable(false, "emailsendchannel","smssendchannel","syssendchannel");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit msgTemplate=(BasedataEdit)this.getView().getControl("msgtemplate");
        // Without this registration beforeF7Select would not run, and the template picker would
        // list templates unfiltered.
        msgTemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit=(BasedataEdit)beforeF7SelectEvent.getSource();
        String key=basedataEdit.getKey();
        // Only the template picker is narrowed: it requires status "C", and when the parent view
        // has its own parent, it also adds the base-data filter of soebs_msgtemplate for the
        // current org id.
        if(HRStringUtils.equals("msgtemplate", key)){
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            QFilter statusQFilter = new QFilter("status", "=", "C");
            customQFilters.add(statusQFilter);
            if(Objects.nonNull(this.getView().getParentView().getParentView())) {
                long createOrg=RequestContext.get().getOrgId();
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", createOrg);
                customQFilters.add(orgFilter);
            }
        }
    }
}
