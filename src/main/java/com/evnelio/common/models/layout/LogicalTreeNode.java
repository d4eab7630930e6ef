/*
 * Recursive Gson model: each node holds a BaseComponent and a list of child nodes of the same
 * type.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A node of the logical layout tree: its component and its child nodes. numberOfChilds is the
 * child count the server reports, childIds the ids of all children (also those not sent).
 */
public class LogicalTreeNode {

    @Expose
    @SerializedName("data")
    private BaseComponent data;

    @Expose
    @SerializedName("children")
    private List<LogicalTreeNode> children;

    @Expose
    @SerializedName("numberOfChilds")
    private int numberOfChilds;

    @Expose
    @SerializedName("childIds")
    private List<Long> childIds;

    public BaseComponent getData() {
        return data;
    }

    public List<LogicalTreeNode> getChildren() {
        return children;
    }

    public int getNumberOfChilds() {
        return numberOfChilds;
    }

    /**
     * Returns 0 when childIds is absent. The result can differ from getNumberOfChilds and from the
     * size of children, which may hold fewer nodes.
     */
    public int getChildIdsSize() {
        return childIds == null ? 0 : childIds.size();
    }
}
