package kd.bos.list;

/**
 * Stand-in for the platform's tree of a tree list.
 */
public interface ITreeListView {
    Object getTreeModel();
}
