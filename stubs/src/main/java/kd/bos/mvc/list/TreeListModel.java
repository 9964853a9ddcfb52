package kd.bos.mvc.list;

/**
 * Stand-in for the platform's tree list model: the focused node.
 */
public class TreeListModel {
    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
