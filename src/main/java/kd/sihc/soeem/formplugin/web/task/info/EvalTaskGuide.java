/*
 * Models a step-by-step guide over the pages of one Tab control as a doubly linked list of nodes,
 * with a list in the same order for lookups and bulk work. Each node ties a tab page key to two
 * clickable controls, an index and a title. Their look is set through updateControlMetadata with
 * one of three style maps per control kind: current step, done step, and step still ahead. Callers
 * build the guide with addGuideNode and register the controls with registerNodeClickListener. They
 * then route clicks through invokeNodeClick, which runs the node's optional callback via
 * activityTab and switches the tab only when the callback returns true. Edit mode disables the
 * controls; view mode enables them all.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class EvalTaskGuide implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key of the Tab control whose pages the guide switches.
     */
    private final String tabApKey;
    /**
     * head and tail track the ends of the chain so appending needs no walk. guideNodeList holds
     * the same nodes in the same order.
     */
    private GuideNode head;
    private GuideNode tail;
    private final List<GuideNode> guideNodeList = new ArrayList<>(10);

    public EvalTaskGuide(String tabApKey) {
        this.tabApKey = tabApKey;
    }

    /**
     * Appends a node and numbers it one past the tail, so indexes run 0, 1, 2 in call order. Tab
     * keys are not checked for duplicates, and lookups return the first match.
     */
    public GuideNode addGuideNode(String guideTabKey, String guideIndexKey, String guideTitleKey) {
        GuideNode guideNode = new GuideNode(guideTabKey, guideIndexKey, guideTitleKey);
        if (head == null) {
            guideNode.setGuideIndex(0);
            head = guideNode;
            tail = guideNode;
        } else {
            GuideNode prev = tail;
            prev.next = guideNode;
            guideNode.prev = prev;
            tail = guideNode;
            guideNode.guideIndex = prev.guideIndex + 1;
        }
        guideNodeList.add(guideNode);
        return guideNode;

    }

    /**
     * The callback runs whenever this node's tab is activated through activityTab. A false result
     * keeps the Tab control on its current page.
     */
    public void addGuideNode(String guideTabKey, String guideIndexKey, String guideTitleKey, Function<IFormView,Boolean> function){
        GuideNode guideNode = addGuideNode(guideTabKey, guideIndexKey, guideTitleKey);
        guideNode.activeNodeFun = function;
    }

    /**
     * A null status is treated as view mode. An unknown focus tab leaves every control as it is.
     */
    public void initGuideNodeStyle(@NotNull IFormView formView, String currFocusTab, OperationStatus status) {
        Objects.requireNonNull(formView);
        if(status == null){
            status = OperationStatus.VIEW;
        }
        GuideNode guideNode = getNodeByTabKey(currFocusTab);
        if(guideNode == null){
            return;
        }
        if(status == OperationStatus.VIEW) {
            initGuidNodeStyleInView(formView, guideNode);
        } else {
            initGuidNodeStyleInEdit(formView, guideNode);
        }

    }

    /**
     * Restyles only the two nodes in a switch, and both keys must name registered nodes. In view
     * mode the page being left is marked done. In edit mode it is marked done when moving forward,
     * e.g. index 1 to 2. It gets the not-yet-done style when moving back, e.g. 2 to 1.
     */
    public void setGuideNodeStyle(@NotNull IFormView formView, String oldTabKey, String newTabKey, OperationStatus status) {
        Objects.requireNonNull(formView);
        GuideNode newNode = getNodeByTabKey(newTabKey);
        setTabIndexStyle(formView, newNode, EvalTaskGuide.DEFAULT_TABINDEX_THEME_STYLE);
        setTabTitleStyle(formView, newNode, EvalTaskGuide.DEFAULT_TABTITLE_THEME_STYLE);
        GuideNode oldNode = getNodeByTabKey(oldTabKey);
        if(status == OperationStatus.VIEW) {
            setTabIndexStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABINDEX_DONE_STYLE);
            setTabTitleStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABTITLE_DONE_STYLE);
        }else {
            if (newNode.guideIndex > oldNode.guideIndex) {
                setTabIndexStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABINDEX_DONE_STYLE);
                setTabTitleStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABTITLE_DONE_STYLE);
            } else {
                setTabIndexStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABINDEX_UNDO_STYLE);
                setTabTitleStyle(formView, oldNode, EvalTaskGuide.DEFAULT_TABTITLE_UNDO_STYLE);
            }
        }
    }

    /**
     * With no node or no callback the result stays true and the tab switches unconditionally. The
     * access flag is written before the callback runs, so the callback sees this visit already
     * recorded.
     */
    public Boolean activityTab(@NotNull IFormView formView, String focusGuideTab) {
        Objects.requireNonNull(formView);
        GuideNode node = getNodeByTabKey(focusGuideTab);
        Boolean executeActiveFunResult = Boolean.TRUE;
        if(node != null && node.activeNodeFun != null) {
            setFirstAccessNodeFlagToPageCache(formView, node);
            executeActiveFunResult = node.activeNodeFun.apply(formView);
        }
        if(executeActiveFunResult) {
            Tab tab = formView.getControl(tabApKey);
            tab.activeTab(focusGuideTab);
            tab.selectTab(focusGuideTab);
        }
        return executeActiveFunResult;
    }

    /**
     * Keeps a page-cache flag under "accessTab" plus the tab key, skipped in view mode. The first
     * visit stores true. A later visit keeps true only while the next step has no entry; once it
     * has one, the flag becomes false and stays false, because a false flag returns before
     * writing. Example: visiting A, B, then A again sets A to false. Only nodes with a callback
     * get entries, since activityTab calls this only for them.
     */
    private void setFirstAccessNodeFlagToPageCache(IFormView formView, GuideNode node) {
        OperationStatus status = formView.getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            return;
        }
        String accessCachePrevKey = "accessTab";
        String currAccessTabCacheKey = accessCachePrevKey + node.guideTabKey;
        IPageCache pageCache = formView.getPageCache();
        String accessFlag = pageCache.get(currAccessTabCacheKey);
        if (HRStringUtils.isEmpty(accessFlag)) {
            pageCache.put(currAccessTabCacheKey, String.valueOf(true));
            return;
        }
        boolean currAccessFlag = Boolean.parseBoolean(accessFlag);
        if (!currAccessFlag) {
            return;
        }
        GuideNode nextNode = node.next;
        if (nextNode != null) {
            String nextNodeAccessTabCacheKey = accessCachePrevKey + nextNode.guideTabKey;
            String nextAccessFlagStr = pageCache.get(nextNodeAccessTabCacheKey);
            if (HRStringUtils.isNotEmpty(nextAccessFlagStr)) {
                currAccessFlag = false;
            }
        }
        formView.getPageCache().put(accessCachePrevKey + node.guideTabKey, String.valueOf(currAccessFlag));
    }

    public void registerNodeClickListener(AbstractFormPlugin formPlugin){
        if(formPlugin == null){
            return;
        }
        // Index and title controls of every node are registered, so invokeNodeClick can resolve a
        // click on either one.
        formPlugin.addClickListeners(guideNodeList.stream().map(node -> node.guideIndexKey).toArray(String[]::new));
        formPlugin.addClickListeners(guideNodeList.stream().map(node -> node.guideTitleKey).toArray(String[]::new));
    }

    /**
     * Looks the key up among index controls first, then among title controls. On successful
     * activation the guide gets the view-mode styling whatever the form's status, and the result
     * is (true, tab key). Otherwise the result is (false, "").
     */
    public Pair<Boolean, String> invokeNodeClick(IFormView formView, String key){
        AtomicBoolean hitFlag = new AtomicBoolean(Boolean.FALSE);
        AtomicReference<String> tabKey = new AtomicReference<>("");
        Optional<GuideNode> nodeOptional = guideNodeList.stream().filter(node -> HRStringUtils.equals(key, node.guideIndexKey)).findFirst();
        if(!nodeOptional.isPresent()){
            nodeOptional = guideNodeList.stream().filter(node -> HRStringUtils.equals(key, node.guideTitleKey)).findFirst();
        }
        //首先尝试执行引导节点的回调方法，
        if(nodeOptional.isPresent()){
            GuideNode node = nodeOptional.get();
            Boolean activityResult = activityTab(formView, node.guideTabKey);
            if(activityResult){
                initGuidNodeStyleInView(formView, node);
                hitFlag.set(Boolean.TRUE);
                tabKey.set(node.guideTabKey);
            }
        }
        return Pair.of(hitFlag.get(), tabKey.get());
    }

    private void initGuidNodeStyleInEdit(IFormView formView, GuideNode guideNode) {
        // In edit mode every index and title control is disabled. The current node is themed,
        // earlier nodes are done and later nodes are not yet done.
        formView.setEnable(Boolean.FALSE, guideNodeList.stream().map(node -> node.guideIndexKey).toArray(String[]::new));
        formView.setEnable(Boolean.FALSE, guideNodeList.stream().map(node -> node.guideTitleKey).toArray(String[]::new));
        setTabIndexStyle(formView, guideNode, EvalTaskGuide.DEFAULT_TABINDEX_THEME_STYLE);
        setTabTitleStyle(formView, guideNode, EvalTaskGuide.DEFAULT_TABTITLE_THEME_STYLE);
        GuideNode prevNode = guideNode.prev;
        while(prevNode != null){
            setTabIndexStyle(formView, prevNode, EvalTaskGuide.DEFAULT_TABINDEX_DONE_STYLE);
            setTabTitleStyle(formView, prevNode, EvalTaskGuide.DEFAULT_TABTITLE_DONE_STYLE);
            prevNode = prevNode.prev;
        }
        GuideNode nextNode = guideNode.next;
        while(nextNode != null){
            setTabIndexStyle(formView, nextNode, EvalTaskGuide.DEFAULT_TABINDEX_UNDO_STYLE);
            setTabTitleStyle(formView, nextNode, EvalTaskGuide.DEFAULT_TABTITLE_UNDO_STYLE);
            nextNode = nextNode.next;
        }
    }

    private void initGuidNodeStyleInView(IFormView formView, GuideNode guideNode) {
        // Same walk as edit mode, but all controls are enabled and every other node, before or
        // after, gets the done style.
        formView.setEnable(Boolean.TRUE, guideNodeList.stream().map(node -> node.guideIndexKey).toArray(String[]::new));
        formView.setEnable(Boolean.TRUE, guideNodeList.stream().map(node -> node.guideTitleKey).toArray(String[]::new));
        setTabIndexStyle(formView, guideNode, EvalTaskGuide.DEFAULT_TABINDEX_THEME_STYLE);
        setTabTitleStyle(formView, guideNode, EvalTaskGuide.DEFAULT_TABTITLE_THEME_STYLE);
        GuideNode prevNode = guideNode.prev;
        while(prevNode != null){
            setTabIndexStyle(formView, prevNode, EvalTaskGuide.DEFAULT_TABINDEX_DONE_STYLE);
            setTabTitleStyle(formView, prevNode, EvalTaskGuide.DEFAULT_TABTITLE_DONE_STYLE);
            prevNode = prevNode.prev;
        }
        GuideNode nextNode = guideNode.next;
        while(nextNode != null){
            setTabIndexStyle(formView, nextNode, EvalTaskGuide.DEFAULT_TABINDEX_DONE_STYLE);
            setTabTitleStyle(formView, nextNode, EvalTaskGuide.DEFAULT_TABTITLE_DONE_STYLE);
            nextNode = nextNode.next;
        }
    }

    /**
     * Returns null when no node has this tab key; a null key throws NullPointerException.
     */
    public GuideNode getNodeByTabKey(String tabKey){
        Objects.requireNonNull(tabKey);
        Objects.requireNonNull(guideNodeList);
        return guideNodeList.stream().filter(node -> Objects.equals(tabKey, node.guideTabKey)).findFirst().orElse(null);
    }

    /**
     * The key must belong to a registered node. The last node yields an empty string.
     */
    public String getNextTabByTabKey(String tabKey){
        Objects.requireNonNull(tabKey);
        Objects.requireNonNull(guideNodeList);
        GuideNode node = getNodeByTabKey(tabKey);
        return node.next == null ? "" : node.next.guideTabKey;
    }

    public boolean haveNextTabByTabKey(String tabKey){
        Objects.requireNonNull(tabKey);
        Objects.requireNonNull(guideNodeList);
        GuideNode node = getNodeByTabKey(tabKey);
        return node.next != null;
    }

    /**
     * Mirrors getNextTabByTabKey towards the head, so the first node yields an empty string.
     */
    public String getPrevNodeByTabKey(String tabKey) {
        Objects.requireNonNull(tabKey);
        Objects.requireNonNull(guideNodeList);
        GuideNode node = getNodeByTabKey(tabKey);
        return node.prev == null ? "" : node.prev.guideTabKey;
    }

    public boolean havePrevNodeByTabKey(String tabKey) {
        Objects.requireNonNull(tabKey);
        Objects.requireNonNull(guideNodeList);
        GuideNode node = getNodeByTabKey(tabKey);
        return node.prev != null;
    }

    /**
     * Dropping head and tail as well means the next addGuideNode starts numbering at 0 again.
     */
    public void clear(){
        guideNodeList.clear();
        head = null;
        tail = null;
    }

    @Override
    public String toString() {
        return "EvalTaskGuide{" + guideNodeList + '}';
    }

    /**
     * Link in the guide chain. guideIndex is the position fixed at append time; setGuideNodeStyle
     * compares it to tell forward moves from backward ones.
     */
    private static class GuideNode {
        private GuideNode prev;
        private GuideNode next;

        private final String guideTabKey;
        private final String guideIndexKey;
        private final String guideTitleKey;
        private int guideIndex;

        private Function<IFormView, Boolean> activeNodeFun;

        public GuideNode(String guideTabKey, String guideIndexKey, String guideTitleKey) {
            this.guideTabKey = guideTabKey;
            this.guideIndexKey = guideIndexKey;
            this.guideTitleKey = guideTitleKey;
        }

        public int getGuideIndex() {
            return guideIndex;
        }

        public void setGuideIndex(int guideIndex) {
            this.guideIndex = guideIndex;
        }

        @Override
        public String toString() {
            return "GuideNode{" +
                    "guideTabKey='" + guideTabKey + '\'' +
                    ", guideIndexKey='" + guideIndexKey + '\'' +
                    ", guideTitleKey='" + guideTitleKey + '\'' +
                    ", guideIndex=" + guideIndex +
                    '}';
        }
    }


    /**
     * Maps passed unchanged to updateControlMetadata, each giving values for the "bc" and "fc"
     * keys. THEME is for the current step, DONE for completed or viewed steps, and UNDO for steps
     * ahead.
     */
    private static final Map<String, Object> DEFAULT_TABINDEX_THEME_STYLE = ImmutableMap.of("bc","themeColor","fc","#ffffff");
    private static final Map<String, Object> DEFAULT_TABINDEX_DONE_STYLE = ImmutableMap.of("fc","#212121","bc","#ffffff");
    private static final Map<String, Object> DEFAULT_TABINDEX_UNDO_STYLE = ImmutableMap.of("fc","#999999","bc","#ffffff");
    private static final Map<String, Object> DEFAULT_TABTITLE_THEME_STYLE = ImmutableMap.of("fc","themeColor","bc","");
    private static final Map<String, Object> DEFAULT_TABTITLE_DONE_STYLE = ImmutableMap.of("fc","#212121","bc","");
    private static final Map<String, Object> DEFAULT_TABTITLE_UNDO_STYLE = ImmutableMap.of("fc","#999999","bc","");

    /**
     * The index and title helpers differ only in which of the node's control keys receives the
     * style.
     */
    private void setTabIndexStyle(IFormView formView, GuideNode guideNode, Map<String, Object> style){
        formView.updateControlMetadata(guideNode.guideIndexKey, style);
    }

    private void setTabTitleStyle(IFormView formView, GuideNode guideNode, Map<String, Object> style) {
        formView.updateControlMetadata(guideNode.guideTitleKey, style);
    }

}
